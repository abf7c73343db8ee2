/*
 * Ties moderator (chair) controls into the conference window: the main-menu and popup items route
 * through actionPerformed, which checks the current participant selection and hands the work to
 * ChairBean's removeParticipants, giveChair or takeChair. configure(Client, Frame) must run first,
 * because it creates the bean, fills the client and clients fields and subscribes to client-list
 * properties. Chair, lock and label property changes then update the lock checkbox and menu texts,
 * and each one triggers updateUI, which recomputes which items are enabled and shown. The
 * recursive flag is shared by itemStateChanged and the checkbox sync so that a programmatic
 * checkbox change is not written back as a user action. ChairBean calls back into
 * postModeratorGranted when the local user gains the chair.
 */
package com.dormelio.groupware.chair.module;

import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.LabelProps;
import com.dormelio.groupware.ModuleAdapter;
import com.dormelio.groupware.ModuleInapplicableException;
import com.dormelio.groupware.ParticipantSelectionEvent;
import com.dormelio.groupware.ParticipantSelectionListener;
import com.dormelio.groupware.ParticipantSelector;
import com.dormelio.groupware.imps.TelephonyAPI;
import com.dormelio.gui.swing.CCheckBoxMenuItem;
import com.dormelio.gui.swing.CMenuItem;
import com.dormelio.gui.ModalDialog;
import com.dormelio.imps.Imps;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.VersionManager;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

/**
 * The ChairModule handles processing of various mod mode
 * operations within a conference.
 *
 */
public class ChairModule
    extends ModuleAdapter
    implements ActionListener, ItemListener, PropertyChangeListener,
               ParticipantSelectionListener
{
    /**
     * Timeout used when posting the moderator granted notification.
     */
    private static final int         CHAIR_CONFIRM_TIMEOUT = 8;

    /**
     * Internationalization helper
     */
    I18n                             i18n             = new I18n(this);

    /**
     * Menu item: Remove participant
     */
    JMenuItem                        remove           = new CMenuItem();

    /**
     * Menu item: Give chair
     */
    JMenuItem                        give             = new CMenuItem();

    /**
     * Menu item: Take chair
     */
    JMenuItem                        take             = new CMenuItem();

    /**
     * Popup menu item
     */
    JMenuItem                        removePopup      = new CMenuItem();

    /**
     * Popup menu item
     */
    JMenuItem                        givePopup        = new CMenuItem();

    /**
     * Popup menu item
     */
    JMenuItem                        takePopup        = new CMenuItem();

    /**
     * Unlocked session check menu
     */
    JCheckBoxMenuItem                unlocked         = new CCheckBoxMenuItem();

    /**
     * The ChairBean handling actions from the module
     */
    ChairBean                        chairBean        = null;

    /**
     * The jinx client representing the conference connection.
     */
    Client                           client           = null;

    /**
     * Client list associated with the client
     */
    ClientList                       clients          = null;

    /**
     * Current module title
     */
    String                           title            = i18n.getString("ChairModule.title"); //$NON-NLS-1$

    /**
     * Participant selection support
     */
    ParticipantSelector              selector         = null;

    /**
     * Recursive flag
     */
    boolean                          recursive        = false;

    /**
     * Notification to be posted when this user is promoted to moderator
     */
    private final String             MODERATOR_GRANTED_NOTIFICATION = i18n.getString("ChairModule.moderatorGrantedNotification"); //$NON-NLS-1$

    /**
     * Create the chair module
     */
    public ChairModule()
    {
        super("Chair"); //$NON-NLS-1$

        VersionManager.getInstance().registerComponent(this);
        registerModuleType(1);
        registerTitleAndMnemonic(title);
        registerSelectionListener(this);

        // All six menu items share this listener, and actionPerformed tells them apart by event
        // source, so a main-menu item and its popup twin run the same branch.
        remove.addActionListener(this);
        give.addActionListener(this);
        take.addActionListener(this);

        removePopup.addActionListener(this);
        givePopup.addActionListener(this);
        takePopup.addActionListener(this);

        // The checkbox is set to checked before this module registers as its item listener, so
        // this initial state change does not reach itemStateChanged; propertyChange later brings
        // it in line with the real "chair.locked" value.
        unlocked.setState(true);
        unlocked.addItemListener(this);

        // Registers the same key that postModeratorGranted later posts under, so the notification
        // must be registered here before any chair change can arrive.
        registerNotification(MODERATOR_GRANTED_NOTIFICATION, true);
    }

    /**
     * System-level configuration method is vetoed since we need connection
     * and frame references for our configuration work.
     */
    public void configure()
        throws ModuleInapplicableException
    {
        // Always throws, so the module only becomes usable through configure(Client, Frame), where
        // it receives a connection and frame.
        throw new ModuleInapplicableException("The " + getClass().getName()  //$NON-NLS-1$
                                              + " module is irrelevant outside of a conference."); //$NON-NLS-1$
    }

    /**
     * Configure the module for the given conference connection and frame.
     */
    public void configure(Client client, Frame top)
    {
        // The bean receives the frame and connection before it is handed to setBean, so its
        // confirm dialogs have a parent and its chair lookups have a client.
        chairBean = new ChairBean(this);
        chairBean.setAppFrame(top);
        chairBean.setClient(client);
        setBean(chairBean);

        // Both fields stay null until this point, and actionPerformed, itemStateChanged and
        // updateUI all dereference them, so none of those should run before configure.
        this.client = client;
        clients = client.getClientList();
        // "chair" and "chair.locked" changes lead to the checkbox sync and updateUI, while the
        // four label keys lead to updateLabels; all of them end in updateUI inside propertyChange.
        clients.addPropertyChangeListener("chair", this);
        clients.addPropertyChangeListener("chair.locked",
                                          this);
        clients.addPropertyChangeListener("Label.Moderator", this);
        clients.addPropertyChangeListener("Label.Participants",
                                          this);
        clients.addPropertyChangeListener("Label.Participant",
                                          this);
        clients.addPropertyChangeListener("Label.Session",
                                          this);

        // Fills every menu text and the module title once from the current client-list labels,
        // because label listeners only fire on later changes.
        updateLabels();
    }

    /**
     * Return the current module title
     *
     * @return  the module title
     */
    public String getTitle()
    {
        return title;
    }

    /**
     * Set the module title.
     *
     * @param  newTitle    the new module title
     */
    public void setTitle(String newTitle)
    {
        // The title is stored even when no application is attached yet, so getTitle reflects it
        // and the host receives it once app is set.
        title = newTitle;

        if (app != null)
        {
            app.setModuleTitle(this, title);
        }
    }

    /**
     * An action has occurred.
     *
     * @param  e    the action event to process
     */
    public void actionPerformed(ActionEvent e)
    {
        ClientInfo[]        who = null;
        Object              src = e.getSource();
        // Participants in the chair of record can neither be removed nor lose the chair; this set
        // is read fresh on every action so those checks reflect the current session.
        Chair               ofRecord = ChairProtocol.getChairOfRecord(clients);

        // With no selector registered the selection is treated as empty; for example, choosing
        // remove then gives length 0 and shows the "select a participant" dialog instead of
        // calling the bean.
        if (selector == null)
        {
            who = new ClientInfo[0];
        }
        else
        {
            who = selector.getSelectedParticipants();
        }

        // Any selected participant who is the local user or belongs to the chair of record aborts
        // the whole removal with one dialog; only when every entry passes is the full array passed
        // on, and the bean then confirms each participant separately.
        if (src == remove || src == removePopup)
        {
            if (who.length == 0)
            {
                ModalDialog
                          .showMessageDialogAsync(-1,
                                                  remove,
                                                  i18n.getString("ChairModule.removeSelectReqd", LabelProps.get(clients, "Label.participant")), //$NON-NLS-1$
                                                  i18n.getString("ChairModule.removeTitle", LabelProps.get(clients, "Label.participant")), //$NON-NLS-1$
                                                  0);

                return;
            }

            for (int i = 0; i < who.length; i++)
            {
                if (who[i].isMe())
                {
                    ModalDialog
                              .showMessageDialogAsync(-1,
                                                      remove,
                                                      i18n.getString("ChairModule.selfRemove"), //$NON-NLS-1$
                                                      i18n.getString("ChairModule.removeTitle", LabelProps.get(clients, "Label.participant")), //$NON-NLS-1$
                                                      0);

                    return;
                }
                else if (ofRecord.contains(who[i].getAddress()))
                {
                    ModalDialog
                              .showMessageDialogAsync(-1,
                                                      remove,
                                                      i18n.getString("ChairModule.removeChairOfRecord", LabelProps.get(clients, "Label.moderator"), who[i].getDisplayName()), //$NON-NLS-1$
                                                      i18n.getString("ChairModule.removeTitle", LabelProps.get(clients, "Label.moderator")), //$NON-NLS-1$
                                                      0);

                    return;
                }
            }

            chairBean.removeParticipants(who, true);
        }
        else if (src == give || src == givePopup)
        {
            // Giving the chair needs exactly one selected participant; for example, two selected
            // gives length 2, so the dialog appears and nothing reaches the bean.
            if (who.length != 1)
            {
                ModalDialog
                          .showMessageDialogAsync(-1,
                                                  remove,
                                                  i18n.getString("ChairModule.giveSelectReqd", LabelProps.get(clients, "Label.moderator"), LabelProps.get(clients, "Label.participant")), //$NON-NLS-1$
                                                  i18n.getString("ChairModule.giveTitle", LabelProps.get(clients, "Label.moderator")), //$NON-NLS-1$
                                                  0);

                return;
            }

            // The bean acts only when the local user currently holds the chair and the
            // confirmation dialog returns 0.
            chairBean.giveChair(who[0], true);
        }
        else if (src == take || src == takePopup)
        {
            // Taking the chair also needs exactly one participant who is not in the chair of
            // record; takeChair repeats the chair-of-record check before removing the address.
            if (who.length != 1)
            {
                ModalDialog
                          .showMessageDialogAsync(-1,
                                                  remove,
                                                  i18n.getString("ChairModule.takeSelectReqd", LabelProps.get(clients, "Label.moderator"), LabelProps.get(clients, "Label.participant")), //$NON-NLS-1$
                                                  i18n.getString("ChairModule.takeTitle", LabelProps.get(clients, "Label.moderator")), //$NON-NLS-1$
                                                  0);

                return;
            }
            else if (ofRecord.contains(who[0].getAddress()))
            {
                ModalDialog
                          .showMessageDialogAsync(-1,
                                                  remove,
                                                  i18n.getString("ChairModule.takeChairOfRecord", LabelProps.get(clients, "Label.moderator"), who[0].getDisplayName()), //$NON-NLS-1$
                                                  i18n.getString("ChairModule.takeTitle", LabelProps.get(clients, "Label.moderator")), //$NON-NLS-1$
                                                  0);

                return;
            }

            chairBean.takeChair(who[0]);
        }
    }

    /**
     * An item state has changed, process it
     *
     * @param  e    the item event
     */
    public void itemStateChanged(ItemEvent e)
    {
        // The flag is true while propertyChange is setting the checkbox programmatically, so the
        // item event it causes returns here without writing the property back.
        if (recursive)
        {
            return;
        }

        recursive = true;

        // A checked box means the session is open, so the locked value is its negation; a missing
        // "chair.locked" property counts as unlocked. Example: the user unchecks the box, so
        // getState is false and newLocked is true; if wasLocked is false the property is set to
        // true.
        boolean             newLocked = !unlocked.getState();
        boolean             wasLocked = clients.getProperty("chair.locked", false);

        // The property is written only when it differs, so a checkbox event that matches the
        // session state sends no update.
        if (newLocked != wasLocked)
        {
            clients.setProperty("chair.locked", newLocked);
        }

        recursive = false;
    }

    /**
     * A property has changed - update the UI if necessary.
     *
     * @param  e    the property change event
     */
    public void propertyChange(PropertyChangeEvent e)
    {
        String              nm = e.getPropertyName();

        if (nm.equals("chair.locked"))
        {
            // The open state is read on the calling thread while the checkbox update is posted to
            // the Swing thread, and the flag wraps setState there so itemStateChanged ignores the
            // resulting event.
            final boolean       open = !clients.getProperty("chair.locked", false);

            Debug.swingInvokeLater(new Runnable()
            {
                public void run()
                {
                    recursive = true;
                    unlocked.setState(open);
                    recursive = false;
                }
            });
        }
        else if (nm.equals("Label.Moderator") ||
                 nm.equals("Label.Participants") ||
                 nm.equals("Label.Participant") ||
                 nm.equals("Label.Session"))
        {
            updateLabels();
        }

        // Every property this module receives, including "chair" itself, refreshes the menus, and
        // the event is then also given to the ModuleAdapter handling.
        updateUI();
        super.propertyChange(e);
    }

    /**
     * Handle a selection event.
     *
     * @param  e    the selection event
     */
    public void participantSelectionChanged(ParticipantSelectionEvent e)
    {
        // Type 1 stores the event's selector and type 2 clears it; any other type leaves the
        // selector as it was but still refreshes the UI.
        switch (e.getType())
        {
            case 1:
                selector = e.getParticipantSelector();

                break;

            case 2:
                selector = null;

                break;
        }

        updateUI();
    }

    /**
     * Update menu item states and interface items for the current chair
     * and selection.
     */
    public void updateUI()
    {
        // The work runs later on the Swing thread, so selection and chair state are read when the
        // runnable executes, not when updateUI is called.
        Debug.swingInvokeLater(new Runnable()
        {
            public void run()
            {
                Chair               chair = ChairProtocol.getChair(client);
                Chair               ofRecord = ChairProtocol.getChairOfRecord(clients);
                boolean             hasBridge = false;
                ClientInfo[]        who = ((selector != null) ? selector.getSelectedParticipants()
                                                             : new ClientInfo[0]);

                // A selector that returns null is treated as an empty selection, so the length
                // checks below cannot fail on it.
                if (who == null)
                {
                    who = new ClientInfo[0];
                }

                // When a telephony implementation is found, the scan stops at the first selected
                // participant whose audio mode equals 3; that result disables give and remove for
                // the whole selection.
                TelephonyAPI        telephony = (TelephonyAPI) Imps.findBest(TelephonyAPI.class);

                if (telephony != null && who != null)
                {
                    int                 ix = 0;

                    while (!hasBridge && ix < who.length)
                    {
                        hasBridge = telephony.getAudioMode(who[ix].getAddress()) == 3;
                        ix++;
                    }
                }

                // Example: one selected participant not in the chair, with no audio mode 3, gives
                // canGive true and canTake false; canRemove additionally needs the local user to
                // hold the chair.
                boolean             canGive = ((who.length == 1) && !hasBridge && !chair.contains(who[0].getAddress()));
                boolean             canTake = ((who.length == 1) && chair.contains(who[0].getAddress()) && !ofRecord.contains(who[0].getAddress()));
                boolean             canRemove = ((who.length > 0) && !hasBridge && chair.isMe());

                if (canRemove)
                {
                    // Removal is refused for the whole selection if it includes the local user or
                    // anyone in the chair of record, matching the checks actionPerformed performs
                    // before calling the bean.
                    for (int i = 0; i < who.length; i++)
                    {
                        if (who[i].isMe() || ofRecord.contains(who[i].getAddress()))
                        {
                            canRemove = false;

                            break;
                        }
                    }
                }

                remove.setEnabled(who.length > 0);
                give.setEnabled(canGive);
                take.setEnabled(canTake);
                // This call sets the enabled state again after the one above, so the remove item
                // ends up enabled only when canRemove holds.
                remove.setEnabled(canRemove);

                // Without a host application, only the enabled states are updated and no items are
                // placed or removed.
                if (app == null)
                {
                    return;
                }

                // Only a user in the chair gets the four main-menu items, and the module title
                // switches to the moderator label; everyone else has those items withdrawn.
                if (chair.isMe())
                {
                    String              chairDesc = LabelProps.get(clients,"Label.Moderator");

                    app.addInterfaceItem(ChairModule.this, 1,
                                         2,
                                         give);
                    app.addInterfaceItem(ChairModule.this, 1,
                                         2, take);
                    app.addInterfaceItem(ChairModule.this, 1,
                                         2,
                                         remove);
                    app.addInterfaceItem(ChairModule.this, 1,
                                         2,
                                         unlocked);

                    // The host title is changed directly, not through setTitle, so the title field
                    // and getTitle keep their previous value.
                    app.setModuleTitle(ChairModule.this, chairDesc);
                }
                else
                {
                    app.removeInterfaceItem(ChairModule.this,
                                            1,
                                            2, give);
                    app.removeInterfaceItem(ChairModule.this,
                                            1,
                                            2, take);
                    app.removeInterfaceItem(ChairModule.this,
                                            1,
                                            2,
                                            remove);
                    app.removeInterfaceItem(ChairModule.this,
                                            1,
                                            2,
                                            unlocked);
                }

                // The give and take popup items appear only when the local user holds the chair
                // and the action is valid for the current selection; canGive alone does not check
                // the local user's chair status.
                if (chair.isMe() && canGive)
                {
                    app.addInterfaceItem(ChairModule.this,
                                         3,
                                         2, givePopup);
                }
                else
                {
                    app.removeInterfaceItem(ChairModule.this,
                                            3,
                                            2,
                                            givePopup);
                }

                if (chair.isMe() && canTake)
                {
                    app.addInterfaceItem(ChairModule.this,
                                         3,
                                         2, takePopup);
                }
                else
                {
                    app.removeInterfaceItem(ChairModule.this,
                                            3,
                                            2,
                                            takePopup);
                }

                // The remove popup is always withdrawn first and then added back only when
                // canRemove holds, so it appears only while removal is valid.
                app.removeInterfaceItem(ChairModule.this,
                                        3,
                                        2,
                                        removePopup);

                if (canRemove)
                {
                    app.addInterfaceItem(ChairModule.this,
                                         3,
                                         2,
                                         removePopup);
                }
            }
        }
        );
    }

    /**
     * Update labels in the UI
     */
    private void updateLabels()
    {
        // Menu texts are built from the client-list labels, so a renamed "Moderator" or
        // "Participant" label flows into every item and into the module title.
        Runnable run = new Runnable()
        {
            @Override
            public void run()
            {
                setTitle(LabelProps.get(clients, "Label.Moderator"));
                remove.setText(i18n.getString("ChairModule.removeMenu", LabelProps.get(clients, "Label.Participant")));
                give.setText(i18n.getString("ChairModule.giveChairMenu", LabelProps.get(clients, "Label.Moderator")));
                take.setText(i18n.getString("ChairModule.takeChairMenu", LabelProps.get(clients, "Label.Moderator")));
                removePopup.setText(i18n.getString("ChairModule.removeMenu", LabelProps.get(clients, "Label.Participant")));
                givePopup.setText(i18n.getString("ChairModule.giveChairMenu", LabelProps.get(clients, "Label.Moderator")));
                takePopup.setText(i18n.getString("ChairModule.takeChairMenu", LabelProps.get(clients, "Label.Moderator")));
                // The checkbox text combines the plural participants label with the session label,
                // unlike the other items, which use the singular labels.
                unlocked.setText(i18n.getString("ChairModule.allowNewParticipants", LabelProps.get(clients, "Label.Participants"), LabelProps.get(clients, "Label.Session")));
            }
        };
        
        // configure and property events may arrive on other threads; the texts are applied at once
        // on the event dispatch thread and otherwise posted to it.
        if (SwingUtilities.isEventDispatchThread())
        {
            run.run();
        }
        else
        {
            Debug.swingInvokeLater(run);
        }
    }

    /**
     * Post a chair notification telling the user he has become the chair
     *
     *
     * @param title  title of notification
     * @param message message of notification
     */
    void postModeratorGranted(String title, String message)
    {
        // Called by ChairBean when the chair passes to the local user; it posts under the key
        // registered in the constructor, with a timeout of CHAIR_CONFIRM_TIMEOUT, which is 8.
        postNotification(MODERATOR_GRANTED_NOTIFICATION, title,
                         message, CHAIR_CONFIRM_TIMEOUT);
    }
}

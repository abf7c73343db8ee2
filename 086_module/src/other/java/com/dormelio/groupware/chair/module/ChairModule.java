/*
 * Builds the chair-control menus (remove participants, give chair, take chair, and a toggle that
 * allows new participants) and drives a ChairBean from them, showing the controls only while the
 * local user holds the chair. configure(Client, Frame) must run first: it creates the bean, stores
 * the client and client list that every later handler reads, and subscribes to chair, lock and
 * label properties. actionPerformed checks the current participant selection and hands valid
 * requests to the bean. participantSelectionChanged keeps the selector, and propertyChange keeps
 * the labels, the lock check box and the menu placement current. The recursive flag is shared by
 * itemStateChanged and propertyChange so the check box and the chair.locked property can mirror
 * each other without echoing.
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
import com.dormelio.jinx.AbstractPropertyStore;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.Connection;
import com.dormelio.jinx.PropertyStore;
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
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * This module provides a user interface for the use of the client Chair bean.
 * The set of enabled controls in the interface is dependent upon whether the
 * user is seated in the chair.
 */
public class ChairModule
        extends ModuleAdapter
        implements ActionListener, ItemListener, PropertyChangeListener,
        ParticipantSelectionListener
{
    /** The localizer for this class. */
    I18n i18n = new I18n(this);

    /** Menu item to remove selected participants from the communication */
    JMenuItem remove = new JMenuItem();

    /** Menu item to give the selected participant the chair */
    JMenuItem give = new JMenuItem();

    /** Menu item to take the chair from the selected participant */
    JMenuItem take = new JMenuItem();

    /** Menu item to remove selected participants from the communication */
    JMenuItem removePopup = new JMenuItem();

    /** Menu item to give the selected participant the chair */
    JMenuItem givePopup = new JMenuItem();

    /** Menu item to take the chair from the selected participant */
    JMenuItem takePopup = new JMenuItem();

    /** Check box to enable/disable new participants */
    JCheckBoxMenuItem unlocked = new JCheckBoxMenuItem();

    /** Chair bean for communication with peers */
    ChairBean chairBean = null;

    /** Client connection for server services */
    Client client = null;

    /** Client list for determining ownership of chair */
    ClientList clients = null;

    /** Module title to be used in the interface */
    String title = i18n.getString("ChairModule.title");

    /** Participant selector, which tracks user selection in some way */
    ParticipantSelector selector = null;

    /** Suppresses feedback between the lock check box and the lock property */
    boolean recursive = false;


    /**
     * Creates an instance of Chair module.
     */
    public ChairModule()
    {
        // The selection listener registered below is how participantSelectionChanged receives the
        // selector that actionPerformed and updateUI later read.
        super("Chair");
    // Register for version information
        VersionManager.getInstance().registerComponent(this);
    // Register our content using the module framework
        super.registerModuleType(1);

    // Ask to be informed about changes
        super.registerSelectionListener(this);
        // All six menu items share this module as their listener; actionPerformed tells them apart
        // by comparing the event source with each field, so a menu-bar item and its popup twin
        // behave identically.
        remove.addActionListener(this);
        give.addActionListener(this);
        take.addActionListener(this);
        removePopup.addActionListener(this);
        givePopup.addActionListener(this);
        takePopup.addActionListener(this);
        // The box is checked, meaning new participants are allowed, before the listener is
        // attached, so this initial state never reaches itemStateChanged or writes chair.locked.
        unlocked.setState(true);
        unlocked.addItemListener(this);
    }


    /**
     * This form always throws, reporting that the module needs a conference; only
     * configure(Client, Frame) sets the module up.
     */
    public void configure()
            throws ModuleInapplicableException
    {
        throw new ModuleInapplicableException("The "
                + getClass().getName()
                + " module is irrelevant outside of a conference.");
    }


    /**
     * Creates the ChairBean and passes it the frame and client (setClient also subscribes the bean
     * to label changes), then stores the client and client list used by actionPerformed,
     * itemStateChanged and updateUI, and subscribes this module to chair, lock and label
     * properties.
     */
    public void configure(Client client, Frame top)
    {
        this.chairBean = new ChairBean();
        this.chairBean.setAppFrame(top);
        this.chairBean.setClient(client);
        super.setBean(chairBean);
        this.client = client;
        // The casts here and in the other handlers require the client to be a Connection and its
        // client list to be both a PropertyStore and an AbstractPropertyStore.
        this.clients = ((Connection)client).getClientList();
        ((PropertyStore)this.clients).addPropertyChangeListener("chair", this);
        ((PropertyStore)this.clients).addPropertyChangeListener("chair.locked", this);
        ((PropertyStore)this.clients).addPropertyChangeListener("Label.Moderator", this);
        ((PropertyStore)this.clients).addPropertyChangeListener("Label.Participants", this);
        ((PropertyStore)this.clients).addPropertyChangeListener("Label.Participant", this);
        ((PropertyStore)this.clients).addPropertyChangeListener("Label.Session", this);
        // Fills in the title and all menu texts now rather than waiting for the first label
        // property change.
        updateLabels();
    }


    public String getTitle()
    {
        return (this.title);
    }


    /**
     * Set the title of the module to the specified text.
     *
     * @param   newTitle     the new title
     */
    public void setTitle(String newTitle)
    {
        this.title = newTitle;

        // The title is always stored, but it is pushed to the application only once super.app is
        // set; until then only getTitle sees it.
        if (super.app != null)
        {
            super.app.setModuleTitle(this, this.title);
        }
    }


    public void actionPerformed(ActionEvent e)
    {
    // Get the participant selection, and the buttons, if any, pressed.
        ClientInfo[] who = null;
        Object src = e.getSource();

    // Get the chair of record data
        Chair chairOfRecord = ChairProtocol.getChairOfRecord(clients);

        // With no selector, the selection counts as empty, so remove reports that a selection is
        // required and give or take report that exactly one participant is needed.
        if (selector == null)
        {
            who = new ClientInfo[0];
        }
        else
        {
            who = selector.getSelectedParticipants();
        }

    // Check which of the remove, give or take items was used
        if (src == remove || src == removePopup)
        {
            // Remove accepts one or more participants; an empty selection only shows an error
            // dialog and sends nothing.
            if (who.length == 0)
            {
                JOptionPane.showMessageDialog(remove, i18n
                        .getString("ChairModule.removeSelectReqd",
                                LabelProps
                                        .get(clients, "Label.participant")),
                        i18n.getString("ChairModule.removeTitle",
                                LabelProps.get(clients,
                                        "Label.participant")),
                        JOptionPane.ERROR_MESSAGE);

                return;
            }

        // Verify that none of the selected are us
            for (int i = 0; i < who.length; i++)
            {
                // The whole request is rejected if any selected participant is the local user,
                // even when the others are valid.
                if (who[i].isMe())
                {
                    JOptionPane.showMessageDialog(remove, i18n
                            .getString("ChairModule.selfRemove"), i18n
                            .getString("ChairModule.removeTitle",
                                    LabelProps.get(clients,
                                            "Label.participant")),
                            JOptionPane.ERROR_MESSAGE);

                    return;
                }
            }

            // ChairBean prompts once per participant: No skips that one, Cancel stops the rest,
            // and nothing is sent unless the local user is in the chair.
            chairBean.removeParticipants(who, true /*confirm*/);
        }
        else if (src == give || src == givePopup)
        {
            // Give and take need exactly one selected participant; for example, selecting two
            // shows the select-required error.
            if (who.length != 1)
            {
                JOptionPane.showMessageDialog(remove, i18n
                        .getString("ChairModule.giveSelectReqd",
                                LabelProps
                                        .get(clients, "Label.moderator"),
                                LabelProps
                                        .get(clients, "Label.participant")),
                        i18n.getString("ChairModule.giveTitle",
                                LabelProps.get(clients, "Label.moderator")),
                        JOptionPane.ERROR_MESSAGE);

                return;
            }

            // After a yes/no prompt, giveChair adds the participant's address to the chair, so the
            // chair is shared rather than handed over.
            chairBean.giveChair(who[0], true /*confirm*/);
        }
        else if (src == take || src == takePopup)
        {
            if (who.length != 1)
            {
                JOptionPane.showMessageDialog(remove, i18n
                        .getString("ChairModule.takeSelectReqd",
                                LabelProps.get(clients, "Label.moderator"),
                                LabelProps.get(clients,
                                        "Label.participant")), i18n
                        .getString("ChairModule.takeTitle",
                                LabelProps.get(clients, "Label.moderator")),
                        JOptionPane.ERROR_MESSAGE);

                return;
            }

            // ChairBean.takeChair also refuses a chair-of-record member, but silently; checking
            // here lets the user see why nothing happens.
            if (chairOfRecord.contains(who[0].getAddress()))
            {
                JOptionPane.showMessageDialog(remove, i18n
                        .getString("ChairModule.takeChairOfRecord",
                                LabelProps
                                        .get(clients, "Label.moderator"),
                                who[0].getName()),
                        i18n.getString("ChairModule.takeTitle",
                                LabelProps.get(clients, "Label.moderator")),
                        JOptionPane.ERROR_MESSAGE);

                return;
            }

            // Taking the chair has no confirmation prompt; the bean removes the address only if
            // the local user is in the chair.
            chairBean.takeChair(who[0]);
        }
    }


    /**
     * Writes the check box state into chair.locked; a checked box means unlocked, so the stored
     * value is the inverse of the box.
     */
    public void itemStateChanged(ItemEvent e)
    {
        // Set while propertyChange applies a lock change to the box, so that programmatic setState
        // is not written back as a new property value.
        if (recursive)
        {
            return;
        }

        recursive = true;

        boolean newLocked = !unlocked.getState();
        boolean wasLocked = ((AbstractPropertyStore)clients).
                getProperty("chair.locked", false);

        // Writing only on a real change avoids a property event when box and property already
        // agree, e.g. box checked and chair.locked false.
        if (newLocked != wasLocked)
        {
        // Set the property in the appropriate properties store.
            ((AbstractPropertyStore)clients).
                    setProperty("chair.locked", newLocked);
        }

        recursive = false;
    }


    /**
     * Handles property change notification from the client connection
     */
    public void propertyChange(PropertyChangeEvent e)
    {
        String propertyName = e.getPropertyName();

        if (propertyName.equals("chair.locked"))
        {
            // Read from the store rather than from the event and inverted to match the check box,
            // where checked means open to new participants.
            final boolean open = !((AbstractPropertyStore)clients).
                    getProperty("chair.locked", false);

            // The box is updated inside a Runnable given to Debug.swingInvokeLater, and the
            // recursive flag around setState stops itemStateChanged from storing the same value
            // again.
            Debug.swingInvokeLater(new Runnable()
            {
                @Override
                public void run()
                {
                    recursive = true;
                    unlocked.setState(open);
                    recursive = false;
                }
            });
        }
        else if (propertyName.equals("Label.Moderator")
                || propertyName.equals("Label.Participants")
                || propertyName.equals("Label.Participant")
                || propertyName.equals("Label.Session"))
        {
            // A label change rebuilds every menu text and the module title.
            updateLabels();
        }

    // update menus
        updateUI();

        // Every event, including a chair change, which has no branch of its own, refreshes the
        // menus and is then passed on to ModuleAdapter.
        super.propertyChange(e);
    }


    /**
     * Handle updates in the user selection.
     */
    public void participantSelectionChanged(ParticipantSelectionEvent e)
    {
        ChairProtocol.getChair(client);
        ChairProtocol.getChairOfRecord(client);

        // Type 1 records the selector that now owns the selection and type 2 clears it; any other
        // type keeps the current selector but still refreshes the menus.
        switch (e.getType())
        {
            case 1:
                selector = e.getParticipantSelector();
                break;

            case 2:
                selector = null;
                break;

            default:
                break;
        }

        updateUI();
    }


    /**
     * Updates the user interface to reflect current state.
     */
    public void updateUI()
    {
        // Enabling and placement run in one Runnable given to Debug.swingInvokeLater, so the
        // selector and chair state are read when it runs, not when updateUI is called.
        Debug.swingInvokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                // With no selector the count stays 0, which disables all three menu-bar actions.
                int selectedCount = 0;
                final Chair chair = ChairProtocol.getChair(client);

                if (selector != null)
                {
                    selectedCount = selector.getSelectedParticipantCount();
                }

                // Remove needs at least one selected participant, give and take exactly one; for
                // example, selecting three enables only remove.
                remove.setEnabled(selectedCount > 0);
                give.setEnabled(selectedCount == 1);
                take.setEnabled(selectedCount == 1);

                // Interface location 1 is the menu bar, 3 the participant menu
                if (chair.isMe())
                {
                    // The module title follows the moderator label only while the local user holds
                    // the chair; otherwise it keeps its last value.
                    final String chairDesc = LabelProps.get(clients,
                            "Label.Moderator");

                    // While in the chair the four menu-bar items are added on each refresh; once
                    // the chair is lost the else branch takes all four off again.
                    app.addInterfaceItem(ChairModule.this,
                            1, 2,
                            give);
                    app.addInterfaceItem(ChairModule.this,
                            1, 2,
                            take);
                    app.addInterfaceItem(ChairModule.this,
                            1, 2,
                            remove);
                    app.addInterfaceItem(ChairModule.this,
                            1, 2,
                            unlocked);
                    app.setModuleTitle(ChairModule.this, chairDesc);
                }
                else
                {
                    app.removeInterfaceItem(ChairModule.this,
                            1, 2,
                            give);
                    app.removeInterfaceItem(ChairModule.this,
                            1, 2,
                            take);
                    app.removeInterfaceItem(ChairModule.this,
                            1, 2,
                            remove);
                    app.removeInterfaceItem(ChairModule.this,
                            1, 2,
                            unlocked);
                }

                // The popup items follow the same counts as the menu-bar rules, but they are shown
                // only to the chair: give and take for exactly one selected participant, remove
                // for one or more.
                if (chair.isMe() && selectedCount == 1)
                {
                    app.addInterfaceItem(ChairModule.this,
                            3,
                            2, givePopup);
                    app.addInterfaceItem(ChairModule.this,
                            3,
                            2, takePopup);
                }
                else
                {
                    app.removeInterfaceItem(ChairModule.this,
                            3,
                            2, givePopup);
                    app.removeInterfaceItem(ChairModule.this,
                            3,
                            2, takePopup);
                }

                if (chair.isMe() && selectedCount > 0)
                {
                    app.addInterfaceItem(ChairModule.this,
                            3,
                            2, removePopup);
                }
                else
                {
                    app.removeInterfaceItem(ChairModule.this,
                            3,
                            2, removePopup);
                }
            }
        });
    }


    /**
     * Updates the menu labels to reflect current state.
     */
    private void updateLabels()
    {
        // Labels are looked up when the Runnable runs, so the texts reflect the latest label
        // values; each popup item gets the same text as its menu-bar twin.
        Runnable run = new Runnable()
        {
            @Override
            public void run()
            {
                // setTitle also forwards the title to the application once it is attached.
                setTitle(LabelProps.get(clients, "Label.Moderator"));

                remove.setText(i18n.getString(
                        "ChairModule.removeMenu", LabelProps.get(
                                clients, "Label.Participant")));
                give.setText(i18n.getString(
                        "ChairModule.giveChairMenu", LabelProps.get(
                                clients, "Label.Moderator")));
                take.setText(i18n.getString(
                        "ChairModule.takeChairMenu", LabelProps.get(
                                clients, "Label.Moderator")));
                removePopup.setText(i18n.getString(
                        "ChairModule.removeMenu", LabelProps.get(
                                clients, "Label.Participant")));
                givePopup.setText(i18n.getString(
                        "ChairModule.giveChairMenu", LabelProps.get(
                                clients, "Label.Moderator")));
                takePopup.setText(i18n.getString(
                        "ChairModule.takeChairMenu", LabelProps.get(
                                clients, "Label.Moderator")));
                // The lock toggle text combines two labels: the plural participant label and the
                // session label.
                unlocked.setText(i18n.getString(
                        "ChairModule.allowNewParticipants", LabelProps.get(
                                clients, "Label.Participants"),
                        LabelProps.get(clients, "Label.Session")));
            }
        };

    // update the label in the swing thread
        if (SwingUtilities.isEventDispatchThread())
        {
            // On the event dispatch thread the texts change at once, so a caller there sees them
            // immediately; from any other thread the update is queued.
            run.run();
        }
        else
        {
            Debug.swingInvokeLater(run);
        }
    }
}

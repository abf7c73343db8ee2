package com.dormelio.groupware.chair.module;

import com.dormelio.groupware.Application;
import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.LabelProps;
import com.dormelio.groupware.ModuleAdapter;
import com.dormelio.groupware.ModuleInapplicableException;
import com.dormelio.groupware.ParticipantSelectionEvent;
import com.dormelio.groupware.ParticipantSelectionListener;
import com.dormelio.groupware.ParticipantSelector;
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
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Desktop Conferencing module that provides a graphical interface to the
 * {@link ChairBean}. <code>ChairModule</code>'s provide the following features:
 *
 * <DL COMPACT>
 * <DT>Give Chair Role</DT>
 * <DD>Gives the Chair role to the selected participant on query.</DD>
 * <DT>Remove from Meeting</DT>
 * <DD>Removes the selected participant(s) from the conference room on query.</DD>
 * <DT>Open/Lock Conference Room</DT>
 * <DD>Allows the chair to open or lock the conference room - locked rooms
 *    won't let any new users in - only the owner and chair of record can.</DD>
 * </DL>
 *
 */
public class
ChairModule
    extends ModuleAdapter
    implements ActionListener,
               ItemListener,
               PropertyChangeListener,
               ParticipantSelectionListener
{

    /**
     * The bundle for this class's localized resources.
     */
    I18n        i18n = new I18n(this);

    /**
     * The menu-bar and popup variants share one action listener and are told apart by source in
     * actionPerformed.
     */
    JMenuItem          remove = new JMenuItem();
    JMenuItem          give = new JMenuItem();
    JMenuItem          take = new JMenuItem();
    JMenuItem          removePopup = new JMenuItem();
    JMenuItem          givePopup = new JMenuItem();
    JMenuItem          takePopup = new JMenuItem();
    JCheckBoxMenuItem  unlocked = new JCheckBoxMenuItem();

    ChairBean          chairBean = null;
    Client             client = null;
    ClientList         clients = null;
    String             title = i18n.getString("ChairModule.title");
    ParticipantSelector        selector = null;
    /**
     * Set while itemStateChanged writes "chair.locked", so re-entrant item events are ignored.
     */
    boolean                recursive = false;

    /**
     * Create a basic in-line Chair module.
     */
    public 
    ChairModule()
    {
        super("Chair");

        VersionManager.getInstance().registerComponent(this);

        registerModuleType(1);
        registerSelectionListener(this);

        remove.addActionListener(this);
        give.addActionListener(this);
        take.addActionListener(this);

        removePopup.addActionListener(this);
        givePopup.addActionListener(this);
        takePopup.addActionListener(this);

        // Starts checked, meaning open, until the first "chair.locked" change synchronises it.
        unlocked.setState(true);
        unlocked.addItemListener(this);
    }

    /**
     * <p>Create, configure, and return a new instance of this module with a
     * consistent configuration for the conference room context. A
     * <code>ModuleInapplicableException</code> will be thrown if this is not a
     * module applicable for this context.</p>
     *
     * @throws  ModuleInapplicableException if this module is inappropriate
     *          for the applicable context.
     */
    public void
    configure() throws ModuleInapplicableException
    {
        // This module works only with a Client, so the no-argument form always refuses.
        throw new ModuleInapplicableException("The " +
            getClass().getName() + " module is irrelevant outside of a " +
            "conference.");
    }

    /**
     * <p>Configure this module with context relevant parameters from the given
     * <code>Client</code> and, if appropriate, the applicable
     * <code>Frame</code>.</p>
     *
     * @param  client   the <code>Client</code> providing parameters
     *                 relevant to this module.
     * @param  top     the <code>Frame</code> used by this module if it needs
     *                 one.
     */
    public void
    configure(Client client, Frame top)
    {        
        chairBean = new ChairBean();
        chairBean.setAppFrame(top);
        chairBean.setClient(client);
        setBean(chairBean);

        this.client = client;
        // Must be set before updateLabels and before any property event, since both read from the
        // client list.
        clients = client.getClientList();

        //want to be notified if any of our dependent props get changed
        clients.addPropertyChangeListener("chair", this);
        clients.addPropertyChangeListener("chair.locked", this);
        clients.addPropertyChangeListener("Label.Moderator", this);
        clients.addPropertyChangeListener("Label.Participants", this);
        clients.addPropertyChangeListener("Label.Participant", this);
        clients.addPropertyChangeListener("Label.Session", this);

        updateLabels();
    }

    /**
     * Implementation of {@link ModuleInfo#getTitle()} which returns the module's
     * internationalized name.
     *
     * @return  the module's descriptor.
     */
    public String
    getTitle()
    {
        return title;
    }

    /**
     * Implementation of {@link ModuleInfo#setTitle( String )} which calls
     * {@link Application#setModuleTitle( Module, String )}.
     *
     * @param  newTitle the new title to be set.
     */
    public void
    setTitle( String newTitle )
    {
        title = newTitle;

        // Before the module is attached to an application, the title is only stored.
        if ( app != null ) app.setModuleTitle( this, title );
    }

    /**
     * Handle Action events from the various available options.
     *
     * @param  e the Action that triggered this notification.
     */
    public void
    actionPerformed(ActionEvent e)
    {
        ClientInfo []   who = null;
        Object          src = e.getSource();
        Chair           ofRecord = ChairProtocol.getChairOfRecord(clients);

        // Without a selector, an empty selection makes each action show its "selection required"
        // error rather than failing.
        if(selector == null) {
            who = new ClientInfo[0];
        } else {
            who = selector.getSelectedParticipants();
        }

        if(src == remove || src == removePopup) {

            if(who.length == 0) {
                // Error dialogs are parented on the menu-bar remove item, whichever item was used.
                JOptionPane.showMessageDialog(remove,
                i18n.getString("ChairModule.removeSelectReqd",
                LabelProps.get(clients, "Label.participant")),
                i18n.getString("ChairModule.removeTitle",
                LabelProps.get(clients, "Label.participant")),
                JOptionPane.ERROR_MESSAGE);
                return;
            }

            // If the local user is in the selection, the whole batch is refused and nothing is
            // sent.
            for(int i = 0; i < who.length; i++) {
                if(who[i].isMe()) {
                    JOptionPane.showMessageDialog(remove,
                        i18n.getString("ChairModule.selfRemove"),
                        i18n.getString("ChairModule.removeTitle",
                        LabelProps.get(clients, "Label.participant")),
                        JOptionPane.ERROR_MESSAGE);
                    return;
                }
            }

            chairBean.removeParticipants(who, true);

        } else if(src == give || src == givePopup) {

            // Giving the chair needs exactly one selected participant; zero or several give an
            // error.
            if(who.length != 1) {
                JOptionPane.showMessageDialog(remove,
                i18n.getString("ChairModule.giveSelectReqd",
                LabelProps.get(clients, "Label.moderator"),
                LabelProps.get(clients, "Label.participant")),
                i18n.getString("ChairModule.giveTitle",
                LabelProps.get(clients, "Label.moderator")),
                JOptionPane.ERROR_MESSAGE);
                return;
            }

            chairBean.giveChair(who[0], true);

        } else if(src == take || src == takePopup) {

            if(who.length != 1) {
                JOptionPane.showMessageDialog(remove,
                i18n.getString("ChairModule.takeSelectReqd",
                LabelProps.get(clients, "Label.moderator"),
                LabelProps.get(clients, "Label.participant")),
                i18n.getString("ChairModule.takeTitle",
                LabelProps.get(clients, "Label.moderator")),
                JOptionPane.ERROR_MESSAGE);
                return;
            }

            // The chair of record cannot lose the chair. The user gets an explanation here, while
            // ChairBean.takeChair silently repeats the same check.
            if(ofRecord.contains(who[0].getAddress())) {
                JOptionPane.showMessageDialog(remove,
                i18n.getString("ChairModule.takeChairOfRecord",
                LabelProps.get(clients, "Label.moderator"),
                who[0].getName()),
                i18n.getString("ChairModule.takeTitle",
                LabelProps.get(clients, "Label.moderator")),
                JOptionPane.ERROR_MESSAGE);
                return;
            }

            chairBean.takeChair(who[0]);
        }
    }

    /**
     * Update the proper property, according to the state of the checkbox.
     *
     * @param  e the ItemEvent which triggered this notification.
     */
    public void
    itemStateChanged(ItemEvent e)
    {
        if(recursive) {
            return;
        }

        recursive = true;
        // A checked box means open, so the locked value is its inverse.
        boolean newLocked = !unlocked.getState();
        boolean wasLocked = clients.getProperty("chair.locked", false);

        // Comparing the values stops an echo. propertyChange later sets the box to the same state,
        // and the item event that follows finds nothing to write.
        if(newLocked != wasLocked) {
            clients.setProperty("chair.locked", newLocked);
        }

        recursive = false;
    }

    /**
     * Pass on the properties we'd like to watch for changes to the updateUI method.
     *
     * @param  e the PropertyChangeEvent which triggered this notification.
     */
    public void
    propertyChange(PropertyChangeEvent e)
    {
        String nm = e.getPropertyName();

        if(nm.equals("chair.locked")) {

            // Reads the current property rather than the event value, then updates the checkbox on
            // the Swing thread.
            final boolean open = !clients.getProperty("chair.locked", false);

            Debug.swingInvokeLater(new Runnable() {
                public void run()
                {
                    unlocked.setState(open);
                }
            });

        } else if(nm.equals("Label.Moderator")
               || nm.equals("Label.Participants")
               || nm.equals("Label.Participant")
               || nm.equals("Label.Session")) {

            updateLabels();
        }

        // Every watched property, including "chair", refreshes the menus before the adapter sees
        // the event.
        updateUI();
        super.propertyChange(e);
    }

    //
    // ParticipantSelectionListener
    //
    public void
    participantSelectionChanged(ParticipantSelectionEvent e)
    {
        Chair         chair = ChairProtocol.getChair(client);
        Chair         record = ChairProtocol.getChairOfRecord(client);

        // Type 1 stores the event's selector and type 2 clears it; any other type keeps the
        // current one but still refreshes.
        switch(e.getType()) {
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
     * Update the GUI based on the current state of the chair.
     */
    public void
    updateUI()
    {
        // The chair and the selection count are read when the Swing task runs, not when updateUI
        // is called.
        Debug.swingInvokeLater(new Runnable() {
            public void
            run()
            {                
                int             n = 0;

                Chair         chair = ChairProtocol.getChair(client);

                if(selector != null) {
                    n = selector.getSelectedParticipantCount();
                }

                // Enabled states follow the selection count even while the items are not
                // installed.
                remove.setEnabled(n > 0);
                give.setEnabled(n == 1);
                take.setEnabled(n == 1);

                // The menu-bar items are installed only while the local user holds the chair, and
                // removed as soon as they do not.
                if(chair.isMe()) {

                    String chairDesc = LabelProps.get(clients, "Label.Moderator");

                    app.addInterfaceItem(ChairModule.this, 1, 2, give);
                    app.addInterfaceItem(ChairModule.this, 1, 2, take);
                    app.addInterfaceItem(ChairModule.this, 1, 2, remove);
                    app.addInterfaceItem(ChairModule.this, 1, 2, unlocked);

                    app.setModuleTitle(ChairModule.this, chairDesc);

                } else {

                    app.removeInterfaceItem(ChairModule.this, 1, 2, give);
                    app.removeInterfaceItem(ChairModule.this, 1, 2, take);
                    app.removeInterfaceItem(ChairModule.this, 1, 2, remove);
                    app.removeInterfaceItem(ChairModule.this, 1, 2, unlocked);
                }

                // The give and take popups need the chair and exactly one selected participant.
                if(chair.isMe() && n == 1) {

                    //only enable these when we have the chair
                    app.addInterfaceItem(ChairModule.this, 3, 2, givePopup);
                    app.addInterfaceItem(ChairModule.this, 3, 2, takePopup);

                } else {

                    app.removeInterfaceItem(ChairModule.this, 3, 2, givePopup);
                    app.removeInterfaceItem(ChairModule.this, 3, 2, takePopup);
                }

                // The remove popup needs the chair and at least one selected participant.
                if(chair.isMe() && n > 0) {

                    app.addInterfaceItem(ChairModule.this, 3, 2, removePopup);

                } else {
                    
                    app.removeInterfaceItem(ChairModule.this, 3, 2, removePopup);
                }
            }
        });
    }

    /**
     * Update all of our labels.
     */
    private void updateLabels()
    {
        //HARDCODED: all these labels should be i18n'd & put into the properties file w/default labels
        Runnable run = new Runnable() {
            public void run()
            {
                String				locked = LabelProps.get(clients,
                                            "Label.locked", "locked");
                String				unlock = LabelProps.get(clients,
                                            "Label.unlocked", "unlocked");
                String				notallowed = LabelProps.get(clients,
                                            "Label.notallowed", "not allowed in");
                String				inlower = LabelProps.get(clients,
                                            "Label.inlower", "in");
                String              chairDesc = LabelProps.get(clients,
                                            "Label.moderator");
                String              participantDesc = LabelProps.get(clients,
                                            "Label.participant");
                String              groupsDesc = LabelProps.get(clients,
                                            "Label.participants");
                String              groupDesc = LabelProps.get(clients,
                                            "Label.session");

				remove.setText(LabelProps.get(clients,
                                        "Label.removeSelected", "Remove"));
				give.setText(LabelProps.get(clients,
                                        "Label.novice.ChairModule", chairDesc));

				// If the moderator label is "Moderator" and no "Label.take" is set, this reads
				// "Take Moderator".
				take.setText(LabelProps.get(clients,
                                        "Label.take", "Take") + " " + chairDesc);
				// Product name, session label and unlocked word, joined by spaces.
				unlocked.setText(Application.getProductName() +
                                        " " + groupDesc + " " + unlock);

				removePopup.setText(LabelProps.get(clients,
                                        "Label.removePopup", "Remove from") + " " + groupDesc);
				givePopup.setText(LabelProps.get(clients,
                                        "Label.giveChairPopup", "Give") + " " + chairDesc);
				takePopup.setText(LabelProps.get(clients,
                                        "Label.takeChairPopup", "Take") + " " + chairDesc);

				remove.setToolTipText(LabelProps.get(clients,
                                        "Label.removeSelected.toolTip", "Remove selected participant from ") + groupDesc);
				give.setToolTipText(LabelProps.get(clients,
                                        "Label.giveChair.toolTip", "Give") + " " + chairDesc);
				take.setToolTipText(LabelProps.get(clients,
                                        "Label.takeChair.toolTip", "Take") + " " + chairDesc + " " +
				                        LabelProps.get(clients, "Label.back", "back"));
				unlocked.setToolTipText(Application.getProductName() + " " +
                                        LabelProps.get(clients, "Label.is",
                                        "is") + " " + locked + " " + inlower + groupDesc);
				removePopup.setToolTipText(LabelProps.get(clients,
                                        "Label.removeSelected.toolTip", "Remove selected participant from ") + groupDesc);
				// The moderator label is part of the fallback text only, so a configured tooltip
				// is used exactly as stored.
				givePopup.setToolTipText(LabelProps.get(clients,
                                        "Label.giveChair.toolTip",
                                        "Give" + " " + chairDesc));
				takePopup.setToolTipText(LabelProps.get(clients,
                                        "Label.takeChair.toolTip",
                                        "Take" + " " + chairDesc + " " +
				                        LabelProps.get(clients, "Label.back", "back")));
            }
        };

        // On the Swing thread the labels are set at once, so configure returns with them filled
        // in; otherwise the update is queued.
        if(SwingUtilities.isEventDispatchThread()) {
            run.run();
        } else {
            Debug.swingInvokeLater(run);
        }
    }
}

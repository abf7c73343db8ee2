/*
 * Builds a breakout menu and a matching context popup, and wires every item to an action on a
 * BreakoutBean that joins, creates, closes, renames or rejoins groups. configure(Client, Frame)
 * must run before the actions or updates are used, because it creates the bean, fetches the client
 * list and registers this object for chair, label and group events. Chair changes and selection
 * changes both run updateUI, which shows or hides items from the chair status and the current
 * selection. Label changes run updateLabels, which rewrites every item text. Group create, delete
 * and rename events keep the join menus sorted, and the three fixed entries at their head are
 * never touched.
 */
package com.dormelio.groupware.breakout.module;

import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.LabelProps;
import com.dormelio.groupware.ModuleAdapter;
import com.dormelio.groupware.ModuleInapplicableException;
import com.dormelio.groupware.ParticipantSelectionEvent;
import com.dormelio.groupware.ParticipantSelectionListener;
import com.dormelio.groupware.ParticipantSelector;
import com.dormelio.groupware.breakout.BreakoutDebug;
import com.dormelio.groupware.imps.TelephonyAPI;
import com.dormelio.gui.swing.CMenu;
import com.dormelio.gui.swing.CMenuItem;
import com.dormelio.gui.ModalDialog;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientGroup;
import com.dormelio.jinx.ClientGroupEvent;
import com.dormelio.jinx.ClientGroupListener;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.VersionManager;

import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Iterator;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * The breakout group support module.
 */
public class BreakoutModule extends ModuleAdapter
                            implements ParticipantSelectionListener,
                                       PropertyChangeListener,
                                       ClientGroupListener
{
    /** Languagised resources */
    private I18n i18n = new I18n(this);

    /** The number of fixed entries on the join menu */
    private static final int N_FIXED_ENTRIES = 3;
    /**
     * Longest group name, after trimming, that doCreateRoom and doRenameRoom accept; a longer name
     * gets an error dialog and the request is dropped.
     */
    private static final int MAX_NAME_LENGTH = 128;

    /** Current participant selector, if any */
    private ParticipantSelector selector = null;

    // main UI
    private JMenu      joinMenu;
    /**
     * Each main menu item has a twin in the popup set below, with the same text and action, so
     * updateUI and updateLabels always change both sets together.
     */
    private JMenuItem  joinMainMenu;
    private JMenuItem  joinPrivMenu;
    private JMenuItem  openMenu;
    private JMenuItem  closeMenu;
    private JMenuItem  renameMenu;
    private JMenuItem  rejoinMenu;
    private JMenuItem  distMenu;

    // popup
    private JMenu      joinPopup;
    /**
     * Popup twins of the main menu items; they take the same actions and visibility rules but are
     * registered with the application under a different first argument.
     */
    private JMenuItem  joinMainPopup;
    private JMenuItem  joinPrivPopup;
    private JMenuItem  openPopup;
    private JMenuItem  closePopup;
    private JMenuItem  renamePopup;
    private JMenuItem  rejoinPopup;
    private JMenuItem  distPopup;

    /**
     * Font for the group entries that addItem inserts; the constructor builds it from the
     * private-room item's font, keeping the font name and size.
     */
    private Font         italic           = null;
    /**
     * The frame, client, client list and bean stay null until configure(Client, Frame) sets them;
     * the dialogs use frame as their parent.
     */
    private Frame        frame            = null;
    private Client       client           = null;
    private ClientList   clients          = null;
    /**
     * Carries out every group operation the menus trigger. It is created anew on each configure
     * call and passed to setBean.
     */
    private BreakoutBean breakout         = null;
    /**
     * Built on the first doDistribute call and then reused.
     */
    private Distributor  dist             = null;

    /**
     * Creates the module, constructing the menu items.
     */
    public BreakoutModule()
    {
        // Gives the superclass the module name; the title shown to the user is set separately at
        // the end of the constructor.
        super("Breakout");

        // No client list exists yet, so the labels are looked up with a null list. updateLabels
        // replaces these texts once configure has supplied the real list.
        String rm   = LabelProps.get(null, "Label.Group");

        String rms  = LabelProps.get(null, "Label.Groups");

        String part = LabelProps.get(null, "Label.Participants");

        /* Register with version manager. */

        VersionManager.getInstance().registerComponent(this);

        /* Create the main menu items. */

        joinMenu = new CMenu(i18n.getString("BreakoutModule.joinMenu", rm));

        // The main-room and private-room items, followed by the separator, make up the
        // N_FIXED_ENTRIES leading entries of joinMenu.
        joinMainMenu = new CMenuItem(i18n.getString("BreakoutModule.mainRoom"));

        joinMainMenu.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(final ActionEvent e)
                { doJoinMain(); }
        });

        joinPrivMenu = new CMenuItem(i18n.getString("BreakoutModule.privRoom",
                    rm));

        joinPrivMenu.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(final ActionEvent e)
                { doJoinPriv(); }
        });

        // The join menu must be built in this order, two items and then a separator, because
        // addItem and removeItem skip exactly the first three positions.
        joinMenu.add(joinMainMenu);

        joinMenu.add(joinPrivMenu);

        joinMenu.addSeparator();

        openMenu = new CMenuItem(i18n.getString("BreakoutModule.createRoom",
                    rm));

        openMenu.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(final ActionEvent e)
                { doCreateRoom(); }
        });

        closeMenu = new CMenuItem(i18n.getString("BreakoutModule.close", rm));

        closeMenu.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(final ActionEvent e)
                { doDeleteRoom(); }
        });

        renameMenu = new CMenuItem(i18n.getString("BreakoutModule.renameRoom",
                    rm));

        renameMenu.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(final ActionEvent e)
                { doRenameRoom(); }
        });

        rejoinMenu = new CMenuItem(i18n.getString("BreakoutModule.rejoin", rm));

        // Calls the bean directly, so it depends on configure(Client, Frame) having created the
        // bean; the item is shown only to the chair once configured.
        rejoinMenu.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(final ActionEvent e)
                { breakout.rejoin(); }
        });

        distMenu  = new CMenuItem(i18n.getString("BreakoutModule.distribute",
                    rms, part));

        distMenu.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(final ActionEvent e)
                { doDistribute(); }
        });

        /* Create context menu. */

        joinPopup = new CMenu(i18n.getString("BreakoutModule.joinMenu", rm));

        // The popup repeats the main menu structure, so joinPopup also starts with the same three
        // fixed entries that addItem and removeItem skip.
        joinMainPopup = new CMenuItem(i18n.getString("BreakoutModule.mainRoom"));

        joinMainPopup.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(final ActionEvent e)
                { doJoinMain(); }
        });

        joinPrivPopup = new CMenuItem(i18n.getString("BreakoutModule.privRoom",
                    rm));

        joinPrivPopup.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(final ActionEvent e)
                { doJoinPriv(); }
        });

        // Same order as in joinMenu, so N_FIXED_ENTRIES holds for both menus.
        joinPopup.add(joinMainPopup);

        joinPopup.add(joinPrivPopup);

        joinPopup.addSeparator();

        openPopup = new CMenuItem(i18n.getString("BreakoutModule.createRoom",
                    rm));

        openPopup.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(final ActionEvent e)
                { doCreateRoom(); }
        });

        closePopup = new CMenuItem(i18n.getString("BreakoutModule.close", rm));

        closePopup.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(final ActionEvent e)
                { doDeleteRoom(); }
        });

        renamePopup = new CMenuItem(i18n.getString(
                    "BreakoutModule.renameRoom", rm));

        renamePopup.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(final ActionEvent e)
                { doRenameRoom(); }
        });

        rejoinPopup = new CMenuItem(i18n.getString("BreakoutModule.rejoin", rm));

        rejoinPopup.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(final ActionEvent e)
                { breakout.rejoin(); }
        });

        distPopup  = new CMenuItem(i18n.getString("BreakoutModule.distribute",
                    rms, part));

        distPopup.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(final ActionEvent e)
                { doDistribute(); }
        });

        /* Create italic font for sub-room menu items. */

        Font menuFont = joinPrivMenu.getFont();

        // Reuses the menu font's name and size and changes only the style, so group entries match
        // the fixed entries apart from the italics.
        italic = new Font(menuFont.getName(), Font.ITALIC, menuFont.getSize());

        /* Register this as a module. */

        registerModuleType(1);

        // After this call participantSelectionChanged receives selection events, which keep the
        // selector field current.
        registerSelectionListener(this);

        registerTitleAndMnemonic(i18n.getString("BreakoutModule.title"));
    }

    /* ==================================================================
     * Mux command definitions.
     */

    static Class createRoomCmdClass;
    /**
     * Each field caches the Class of one command; getCommandClasses fills it on the first call and
     * reuses it on later calls.
     */
    static Class returnAllToMainRoomCmdClass;
    static Class returnAllToPreviousRoomsCmdClass;
    static Class createRoomsAndDistributeCmdClass;
    static Class createRoomsAndSplitCmdClass;
    static Class closeRoomCmdClass;
    static Class closeAllRoomsCmdClass;

    @Override
    public Class[] getCommandClasses()
        {
            // Each entry is looked up by its full name only while its cache field is null. A
            // missing class reaches the caller as NoClassDefFoundError from classForName. The
            // array always holds the seven classes in the same order.
            return new Class[] { (createRoomCmdClass == null)?
                                    (createRoomCmdClass = classForName(
                                        "com.dormelio.groupware." +
                                        "breakout.module.CreateRoomCmd")) :
                                     createRoomCmdClass,
                                 (returnAllToMainRoomCmdClass == null)?
                                    (returnAllToMainRoomCmdClass = classForName(
                                        "com.dormelio.groupware." +
                                        "breakout.module." +
                                        "ReturnAllToMainRoomCmd")) :
                                     returnAllToMainRoomCmdClass,
                                 (returnAllToPreviousRoomsCmdClass == null)?
                                    (returnAllToPreviousRoomsCmdClass = 
                                       classForName(
                                        "com.dormelio.groupware." +
                                        "breakout.module." +
                                        "ReturnAllToPreviousRoomsCmd")) :
                                     returnAllToPreviousRoomsCmdClass,
                                 (createRoomsAndDistributeCmdClass == null)?
                                    (createRoomsAndDistributeCmdClass = 
                                       classForName(
                                        "com.dormelio.groupware." +
                                        "breakout.module." +
                                        "CreateRoomsAndDistributeCmd")) :
                                     createRoomsAndDistributeCmdClass,
                                 (createRoomsAndSplitCmdClass == null)?
                                    (createRoomsAndSplitCmdClass = 
                                       classForName(
                                        "com.dormelio.groupware." +
                                        "breakout.module." +
                                        "CreateRoomsAndSplitCmd")) :
                                     createRoomsAndSplitCmdClass,
                                 (closeRoomCmdClass == null)?
                                    (closeRoomCmdClass = 
                                       classForName(
                                        "com.dormelio.groupware." +
                                        "breakout.module." +
                                        "CloseRoomCmd")) :
                                     closeRoomCmdClass,
                                 (closeAllRoomsCmdClass == null)?
                                    (closeAllRoomsCmdClass = 
                                       classForName(
                                        "com.dormelio.groupware." +
                                        "breakout.module." +
                                        "CloseAllRoomsCmd")) :
                                     closeAllRoomsCmdClass
            };
        }

    /* ==================================================================
     * Breakout module definitions.
     */

    /**
     * This module requires a configuration of some sort for it to be useful.
     */
    
    @Override
    public void configure() throws ModuleInapplicableException
        {
            // Without a connected client there are no groups to work with, so the no-argument form
            // always refuses the module.
            throw new ModuleInapplicableException("The breakout module is "
                    + "irrelevant outside of a conference.");
        }

    /**
     * Configures the module for a conference.
     *
     * @param  theClient       The connected client object.
     * @param  top             The application frame, for hosting dialogs.
     */
    
    @Override
    public void configure(final Client theClient, final Frame top)
        {
            /* Record the configured components. */

            this.frame     = top;

            // The bean gets the client and frame before setBean is called, so it is fully set up
            // when it is published.
            breakout       = new BreakoutBean();

            breakout.setClient(theClient);

            breakout.setAppFrame(top);

            setBean(breakout);

            client         = theClient;

            // All later label lookups, the chair query and group lookups go through this list.
            clients        = client.getClientList();

            // Chair changes reach propertyChange, which refreshes visibility through updateUI.
            clients.addPropertyChangeListener("chair", this);

            // Group create, delete and rename events arrive through the ClientGroupListener
            // methods below.
            client.addClientGroupListener(this);

            // Both lower- and upper-case forms of the group, groups and participants labels are
            // watched. Any change to one of them makes propertyChange run updateLabels.
            clients.addPropertyChangeListener("Label.group", this);
            clients.addPropertyChangeListener("Label.Group", this);
            clients.addPropertyChangeListener("Label.groups", this);
            clients.addPropertyChangeListener("Label.Groups", this);
            clients.addPropertyChangeListener("Label.participants", this);
            clients.addPropertyChangeListener("Label.Participants", this);

            /* Update the UI labels. */

            updateLabels();
        }

    /* ==================================================================
     * ParticipantSelectionListener definitions
     */

    @Override
    public void participantSelectionChanged(final ParticipantSelectionEvent e)
        {
            // A type 1 event stores the event's selector and a type 2 event clears it. Any other
            // type leaves the selector as it was, but updateUI still runs.
            switch (e.getType())
                {
                case 1:

                    selector = e.getParticipantSelector();
                    break;

                case 2:

                    selector = null;
                    break;

                default:

                    /* ignore */
                    break;
                }

            updateUI();
        }

    /* ==================================================================
     * Chair and session label update handler
     */

    /**
     * The chair or one of the session labels has changed.
     *
     * @param  e               The property change event.
     */
    
    @Override
    public void propertyChange(final PropertyChangeEvent e)
        {
            // Only "chair" refreshes visibility. Every other property name, which means the label
            // properties registered in configure, refreshes the texts. Both updates are handed to
            // Debug.swingInvokeLater rather than run in the listener's call.
            if (e.getPropertyName().equals("chair"))
                {
                    Debug.swingInvokeLater(new Runnable()
                    {
                        @Override
                        public void run()
                            { updateUI(); }
                    });
                }
            else
                {
                    Debug.swingInvokeLater(new Runnable()
                    {
                        @Override
                        public void run()
                            { updateLabels(); }
                    });
                }
        }

    /**
     * Update the user interface components based on their current
     * state.  This includes turning them on or off appropriately
     * and updating the close and distribute texts.
     */
    
    public void updateUI()
        {
            // sanity check
            if (clients == null)
                {
                    // Before configure there is no client list to ask for the chair or the labels,
                    // so nothing is changed.
                    return;
                }

            Chair   chair      = ChairProtocol.getChair(clients);

            int     nUsers     = 0;
            int     nGroups    = 0;
            boolean isTransient = false;

            if (selector != null)
                {
                    // With no selector all counts stay zero, so only the chair-wide items can
                    // show.
                    nUsers = selector.getSelectedParticipantCount();
                    ClientGroup[] groups = selector.getSelectedGroups();
                    nGroups = groups.length;
                    // Only the first selected group decides whether the selection counts as
                    // transient.
                    if( nGroups > 0 )
                        isTransient = groups[0].isTransient();
                }

            // Example: the chair selects two participants and no groups, so join shows while close
            // and rename stay hidden. One non-transient group with no participants shows close and
            // rename. One participant together with one group shows neither join nor close. Create
            // needs a selector; distribute and rejoin need only the chair.
            boolean showChair  = chair.isMe();
            boolean showMenu   = chair.isMe() && (selector != null);
            boolean showJoin   = chair.isMe() && nUsers > 0 && nGroups == 0;
            boolean showClose  = chair.isMe() && nUsers == 0 && nGroups > 0;
            boolean showRename = chair.isMe() && nUsers == 0
                                              && nGroups == 1 && !isTransient;

            // main
            app.setInterfaceItemVisible(this, 1, 2, openMenu, showMenu);

            app.setInterfaceItemVisible(this, 1, 2, distMenu, showChair);

            app.setInterfaceItemVisible(this, 1, 2, rejoinMenu, showChair);

            app.setInterfaceItemVisible(this, 1, 2, closeMenu, showClose);

            app.setInterfaceItemVisible(this, 1, 2, joinMenu, showJoin);

            app.setInterfaceItemVisible(this, 1, 2, renameMenu, showRename);

            // popup
            app.setInterfaceItemVisible(this, 3, 2, openPopup, showMenu);

            app.setInterfaceItemVisible(this, 3, 2, distPopup, showChair);

            app.setInterfaceItemVisible(this, 3, 2, rejoinPopup, showChair);

            app.setInterfaceItemVisible(this, 3, 2, closePopup, showClose);

            app.setInterfaceItemVisible(this, 3, 2, joinPopup, showJoin);

            app.setInterfaceItemVisible(this, 3, 2, renamePopup, showRename);

            // close text - plural when several groups are selected
            String desc;
            // Selecting two or more groups makes the close text use the plural label, and one
            // group or none uses the singular label. updateLabels makes the same choice from the
            // selector's group count.
            if ( nGroups > 1)
                {
                    desc = LabelProps.get(clients, "Label.Groups");
                }
            else
                {
                    desc = LabelProps.get(clients, "Label.Group");
                }

            // The distribute text is rewritten here too, so a label change that arrives before
            // this call still shows up.
            String rms  = LabelProps.get(clients, "Label.Groups");
            String part = LabelProps.get(clients, "Label.Participants");

            closePopup.setText(i18n.getString("BreakoutModule.close", desc));
            closeMenu.setText(i18n.getString("BreakoutModule.close", desc));
            distPopup.setText(i18n.getString("BreakoutModule.distribute",
                        rms, part));
            distMenu.setText(i18n.getString("BreakoutModule.distribute",
                        rms, part));
        }

    /**
     * Handles the case where the session label has changed and the UI
     * has to reflect the change.
     */

    private void updateLabels()
        {
            // Starts at 1 so that, with no selector, the close text uses the singular label.
            int nGroups = 1;

            // fetch the needed name changes
            String rm   = LabelProps.get(clients, "Label.Group");

            String rms  = LabelProps.get(clients, "Label.Groups");

            String part = LabelProps.get(clients, "Label.Participants");

            if( selector != null )
                {
                    // Uses the selector's own group count, not the array that updateUI reads.
                    nGroups = selector.getSelectedGroupCount();
                }

            // main
            joinMenu.setText(i18n.getString("BreakoutModule.joinMenu", rm));

            joinPrivMenu.setText(i18n.getString("BreakoutModule.privRoom", rm));

            openMenu.setText(i18n.getString("BreakoutModule.createRoom", rm));

            rejoinMenu.setText(i18n.getString("BreakoutModule.rejoin", rm));

            distMenu.setText(i18n.getString("BreakoutModule.distribute", rms, part));

            renameMenu.setText(i18n.getString("BreakoutModule.renameRoom", rm));

            // popup
            joinPopup.setText(i18n.getString("BreakoutModule.joinMenu", rm));

            joinPrivPopup.setText(i18n.getString("BreakoutModule.privRoom", rm));

            openPopup.setText(i18n.getString("BreakoutModule.createRoom", rm));

            rejoinPopup.setText(i18n.getString("BreakoutModule.rejoin", rm));

            distPopup.setText(i18n.getString("BreakoutModule.distribute", rms, part));

            renamePopup.setText(i18n.getString("BreakoutModule.renameRoom", rm));

            // close text - plural when several groups are selected
            if ( nGroups > 1 )
                {
                    closePopup.setText(i18n.getString("BreakoutModule.close", rms));
                    closeMenu.setText(i18n.getString("BreakoutModule.close", rms));
                }
            else
                {
                    closePopup.setText(i18n.getString("BreakoutModule.close", rm));
                    closeMenu.setText(i18n.getString("BreakoutModule.close", rm));
                }

            // app
            if (app != null)
                {
                    // The module title follows the plural group label. The check for null app
                    // keeps label updates working before the module has an application to report
                    // to.
                    app.setModuleTitle(this, rms);
                }
        }

    /**
     * Move the selected participants to the main room.
     */
    
    private void doJoinMain()
        {
            // Uses the selector without checking for null. This item is visible only when updateUI
            // found participants selected, which needs a selector.
            ClientInfo[] who = selector.getSelectedParticipants();

            if (who.length == 0)
                {
                    return;
                }

            // Group ID 0 is taken to be the main room. The group event handlers skip ID 0 for the
            // same reason, so it never appears among the group entries.
            breakout.join(clients.getClientGroup((short) 0),
                          who);
        }

    /**
     * Create a private room.
     */
    
    private void doJoinPriv()
        {
            ClientInfo[] who = selector.getSelectedParticipants();

            if (who.length == 0)
                {
                    return;
                }

            // A null name and a true flag ask the bean for a private group holding the selected
            // participants; the bean chooses the name.
            breakout.create(null, who, true); // priv
        }

    /**
     * Join a breakout room.
     *
     * @param  e               The event, containing the name of the room.
     */
    
    private void doJoin(final ActionEvent e)
        {
            // Runs from the group entries built by addItem, whose action command is the group
            // name.
            ClientInfo[]  who = selector.getSelectedParticipants();

            if (who.length == 0)
                {
                    return;
                }

            try
                {
                    // Looks up the target group by the name that addItem stored as the action
                    // command.
                    ClientGroup grp = clients.getClientGroup(e.getActionCommand());
                    // Any warning is shown first, and the join still goes ahead afterwards,
                    // because the warning method returns without stopping the move.
                    warnOnTelephonyError(grp, who);
                    breakout.join(grp, who);
                }
            catch (Exception ex)
                {
                    // A failed lookup or join is logged through Debug and not shown to the user.
                    Debug.exception(this, "doJoin", ex, true);
                }
        }

    /**
     * Warn the user if the 'move' operation too likely to make telephony
     * unbalanced.
     * 
     * @param grp The ClientGroup that the clients are moving to.
     * @param who The Clients that are moving to this group.
     */
    protected void warnOnTelephonyError(ClientGroup grp, ClientInfo[] who)
    {
        if( who.length == 0 )
            return;

        // With no telephony API, or with it disabled, no audio modes can be checked, so no warning
        // is shown.
        TelephonyAPI api = breakout.getTelephonyAPI();

        if( api == null || !api.isEnabled() )
            return;
        
        // Count the bridges and telephony clients being moved.
        // If there are none, this is not something we are interested in.
        int clientBridge = 0;
        int clientTelephony = 0;
        ClientInfo bridgeCI = null;
        // Counts bridges and telephony clients among those moving. bridgeCI ends up as the last
        // bridge found and is used only by the final check.
        for( int i=0; i<who.length; i++ )
        {
            int mode = api.getAudioMode(who[i].getAddress());
            if( mode == 3 ) // bridge
            {
                clientBridge++;
                bridgeCI = who[i];
            }
            else if( mode == 2 ) // telephony
            {
                clientTelephony++;
            }
        }
        
        if( clientBridge == 0 && clientTelephony == 0 )
            return;

        int grpBridges = 0;
        int grpTelephonyClients = 0;

        // A null target group leaves both group counts at zero, so the first two checks then
        // depend only on the movers.
        if( grp != null )
        {
            Iterator i = grp.visibleIterator();
            while( i.hasNext() )
            {
                ClientInfo info = (ClientInfo)i.next();
                int mode = api.getAudioMode(info.getAddress());
                if( mode == 3 )
                {
                    grpBridges++;
                }
                else if( mode == 2 )
                {
                    grpTelephonyClients++;
                }
            }
        }

        // A Telephony client without a bridge is likely a user error, give warning.
        if( clientTelephony > 0 && 
            clientBridge == 0 && 
            grpBridges == 0 )
        {
            // Example: one telephony client and no bridge moving into a group that has no bridge;
            // there is no bridge on either side, so this warning fires and the other checks are
            // skipped.
            ModalDialog.showMessageDialog(
                frame,
                i18n.getString("BreakoutModule.movingTelephonyClientIntoGrpWithNoBrdge"),
                i18n.getString("BreakoutModule.distributionTelephonyWarnTitle"), 
                2);
            return;
        }

        // a bridge with no telephony clients on the grp is probably
        // an issue of not having everyone checked, warn the user
        if( clientTelephony == 0 && 
            clientBridge > 0 && 
            grpTelephonyClients == 0 )
        {
            // Example: a bridge moving alone into a group with no telephony client; the bridge
            // would serve no one there, which suggests some participants were left out of the
            // move.
            ModalDialog.showMessageDialog(
                frame,
                i18n.getString("BreakoutModule.movingTelephonyBridgeIntoGrpWithNoTelephonyClients"),
                i18n.getString("BreakoutModule.distributionTelephonyWarnTitle"), 
                2);
            return;
        }

        // Here we are moving a bridge out of a grp, some clients may stay behind
        // where they are who will not have access to the bridge.  Warn
        // user if any clients are left behind.
        if( bridgeCI != null )
        {
            // Only the original group of the last bridge found among the movers is checked for
            // telephony clients that would lose it.
            short grpID = bridgeCI.getGroupID();
            ClientGroup oldGrp = clients.getClientGroup(grpID);

            if( oldGrp != null )
            {
                Iterator i = oldGrp.visibleIterator();
                while( i.hasNext() )
                {
                    ClientInfo info = (ClientInfo)i.next();
                    int mode = api.getAudioMode(info.getAddress());
                    // a client is left back with a telephony connection, warn
                    if( mode == 2 )
                    {
                        // A telephony client that moves along with the bridge keeps its bridge, so
                        // only clients missing from who count. The first one found triggers the
                        // warning.
                        boolean foundInMoveList = false;
                        for( int count=0; count<who.length; count++ )
                        {
                            if( info.equals( who[count] ) )
                            {
                                foundInMoveList = true;
                            }
                        }

                        if( !foundInMoveList )
                        {
                            ModalDialog.showMessageDialog(
                                frame,
                                i18n.getString("BreakoutModule.movingTelephonyBridgeOutOfGrpWithTelephonyClients"),
                                i18n.getString("BreakoutModule.distributionTelephonyWarnTitle"), 
                                2);
                            // Each check returns after its dialog, so one call shows at most one
                            // warning.
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Create a new breakout room.
     */
    
    private void doCreateRoom()
        {
            // The dialog returns null when cancelled, which ends the request.
            String name = ModalDialog.showInputDialog(frame,
                    i18n.getString("BreakoutModule.createPrompt",
                        LabelProps.get(clients, "Label.group")),
                    i18n.getString("BreakoutModule.createTitle",
                        LabelProps.get(clients, "Label.Group")),
                    -1);

            if (name == null)
                {
                    return;
                }

            // Trimming comes before both checks, so a name of only spaces counts as empty, and the
            // length limit applies to the trimmed text.
            name = name.trim();

            // An empty name is dropped without a message.
            if (name.equals(""))
                {
                    return;
                }

            // Example: a 130-character name exceeds the 128 limit, so the user sees the too-long
            // dialog and no group is created.
            if (name.length() > MAX_NAME_LENGTH)
                {
                    ModalDialog.showMessageDialog(frame,
                        i18n.getString("BreakoutModule.tooLongMsg"),
                        i18n.getString("BreakoutModule.tooLongTitle"),
                        0);

                    return;
                }

            // A public group is created empty, and participants join it later through the join
            // menus.
            ClientInfo[] who = new ClientInfo[0];

            breakout.create(name, who, false); // pub
        }

    /**
     * Close the selected rooms.
     */
    
    private void doDeleteRoom()
        {
            // The close item is visible only when groups are selected, but an empty selection
            // still returns here before reaching the bean.
            ClientGroup[] which = selector.getSelectedGroups();

            if (which.length == 0)
                {
                    return;
                }

            // All selected groups are passed to the bean in one call.
            breakout.delete(which);
        }

    /**
     * The room is being renamed.
     */
    
    private void doRenameRoom()
        {
            // Reads which[0] without checking the length. Rename is visible only when updateUI
            // finds exactly one non-transient group and no participants selected.
            ClientGroup[] which = selector.getSelectedGroups();

            String        oldName = which[0].getName();
            // The dialog opens with the current name filled in, so a small edit keeps the rest of
            // the name.
            String        name = ModalDialog.showInputDialog(frame,
                    i18n.getString("BreakoutModule.renamePrompt",
                        LabelProps.get(clients, "Label.group")),
                    i18n.getString("BreakoutModule.renameTitle",
                        LabelProps.get(clients, "Label.Group")),
                    -1,
                    oldName);

            if (name == null)
                {
                    return;
                }

            // Uses the same trim, empty and length rules as doCreateRoom.
            name = name.trim();

            if (name.equals(""))
                {
                    return;
                }

            if (name.length() > MAX_NAME_LENGTH)
                {
                    ModalDialog.showMessageDialog(frame,
                        i18n.getString("BreakoutModule.tooLongMsg"),
                        i18n.getString("BreakoutModule.tooLongTitle"),
                        0);

                    return;
                }

            // The group is passed as a ClientGroup, so the rename does not depend on looking it up
            // by its old name.
            breakout.rename(which[0], name);
        }

    /**
     * Open the distribution dialog, creating it if necessary.
     */
    
    private void doDistribute()
        {
            // Packing and centering happen only when the dialog is first built, so later calls
            // show it again wherever it was left.
            if (dist == null)
                {
                    // The dialog gets this module and the client list.
                    dist = new Distributor(frame,
                            i18n.getString("Distributor.title"), this,
                            clients);

                    // size the dialog to its contents
                    dist.pack();

                    // center the dialog over the application frame
                    dist.setLocationRelativeTo(frame);
                }

            dist.show();
        }

    /**
     * A new group has been created. Add it to the menu.
     *
     * @param e Information about this group.
     */
    
    @Override
    public void clientGroupCreated(final ClientGroupEvent e)
        {
            // The name is read before deferring, so the Swing task uses the name from this event.
            final String name = e.getGroupName();

            // The main room is reached through the fixed entry, so it is never added as a group
            // entry.
            if (e.getGroupID() == 0)
                {
                    return;
                }

            // addItem must run on the Swing thread, so the insert into both menus is deferred.
            Debug.swingInvokeLater(new Runnable()
            {
                @Override
                public void run()
                    {
                        addItem(joinMenu, name);
                        addItem(joinPopup, name);
                    }
            });
        }

    /**
     * A group has been deleted. Remove it from the menu.
     *
     * @param e Information about this group.
     */
    
    @Override
    public void clientGroupDeleted(final ClientGroupEvent e)
        {
            final String name = e.getGroupName();

            // Mirrors the creation handler, so the main room, which was never added, is never
            // looked for.
            if (e.getGroupID() == 0)
                {
                    return;
                }

            // Removes the entry from both menus on the Swing thread, as removeItem requires.
            Debug.swingInvokeLater(new Runnable()
            {
                @Override
                public void run()
                    {
                        removeItem(joinMenu, name);
                        removeItem(joinPopup, name);
                    }
            });
        }

    /**
     * A group has been renamed.
     *
     * @param e Information about this group.
     */
    
    @Override
    public void clientGroupRenamed(final ClientGroupEvent e)
        {
            // Both names are captured before deferring, because the Swing task needs the old name
            // to find the entry.
            final String oldName = e.getPreviousGroupName();

            final String newName = e.getGroupName();

            if (e.getGroupID() == 0)
                {
                    return;
                }

            Debug.swingInvokeLater(new Runnable()
            {
                @Override
                public void run()
                    {
                        // Removing and then adding, instead of changing the text in place, puts
                        // the renamed entry at its sorted position again.
                        removeItem(joinMenu, oldName);
                        removeItem(joinPopup, oldName);
                        addItem(joinMenu, newName);
                        addItem(joinPopup, newName);
                    }
            });
        }

    /**
     * One or more groups have had their parameters changed.
     *
     * @param e Information about the change.
     */
    
    @Override
    public void clientGroupChanged(final ClientGroupEvent e)
        {
            /*
             * Not used by this module.
             */
        }

    /**
     * Add a single item to a menu.  The item is inserted in alphabetical
     * order.  This method must be invoked within the Swing thread.
     *
     * @param  menu            The menu to add to.
     * @param  name            The entry to add.
     */
    private void addItem(JMenu menu, String name)
        {
            // The search range covers only group entries: lo starts just past the fixed entries
            // and hi at the last item.
            JMenuItem item = new JMenuItem(name);
            int       hi = menu.getItemCount() - 1;
            int       lo = N_FIXED_ENTRIES;

            // doJoin turns this action command back into a group through the client list.
            item.setActionCommand(name);

            item.setFont(italic);

            item.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(final ActionEvent e)
                    { doJoin(e); }
            });

            // binary search works on menus the same as arrays
            while (lo <= hi)
                {
                    // The search finds the first position whose text does not sort before name.
                    // Example: entries "Alpha" at 3 and "Delta" at 4, inserting "Bravo". mid=3
                    // moves lo to 4, mid=4 moves hi to 3, and the new item goes in at 4. A name
                    // equal to an existing one lands before it, and compareTo sorts upper case
                    // before lower case.
                    int     mid  = (hi + lo) >> 1;
                    // JMenu.getItem returns null for a separator. The separator sits at index 2,
                    // below lo, so it is never probed here.
                    JMenuItem test = menu.getItem(mid);
                    int     cmp  = name.compareTo(test.getText());

                    if (cmp > 0)
                        {
                            lo = mid + 1;
                        }
                    else
                        {
                            hi = mid - 1;
                        }
                }

            // If lo is past the last item, the name sorts after every entry and the item is
            // appended; an empty group list also ends here, because lo starts at the item count.
            if (lo >= menu.getItemCount())
                {
                    if (BreakoutDebug.UI.show())
                        {
                            Debug.message(
                                this,
                                "addItem",
                                "Add '" + item.getText() + "' at end of " +
                                "menu (" + menu.getItemCount() + " items)");
                        }

                    menu.add(item);
                }
            else
                {
                    if (BreakoutDebug.UI.show())
                        {
                            Debug.message(this, "addItem",
                                "Insert '" + item.getText() + "' at position " +
                                lo + " of menu (" + menu.getItemCount() +
                                " items)");
                        }

                    // Inserting at lo keeps the entries after the fixed ones sorted, which the
                    // next binary search relies on.
                    menu.insert(item, lo);
                }
        }

    /**
     * Remove a specified room from a menu.  This method must be invoked within
     * the Swing thread.
     *
     * @param  menu            The menu to remove from.
     * @param  name            The room to remove.
     */
    private void removeItem(JMenu menu, String name)
        {
            // A linear scan over the group entries only. The fixed entries and the separator,
            // where getItem would return null, are skipped.
            for (int i = N_FIXED_ENTRIES; i < menu.getItemCount(); i++)
                {
                    JMenuItem item = menu.getItem(i);

                    if (name.equals(item.getText()))
                        {
                            // Only the first matching entry goes, so if two groups share a name
                            // each delete event removes one entry.
                            menu.remove(i);

                            return;
                        }
                }
        }

    /**
     * Lookup a class, throwing a more useful error if it fails
     * so it doesn't look like a premature class loading failure.
     *
     * @param className
     * @return Class lookup
     */
    
    static Class classForName(String className)
        {
            try
                {
                    // Turning ClassNotFoundException into NoClassDefFoundError gives an unchecked
                    // Error carrying the class name. getCommandClasses can therefore build its
                    // array inline without a throws clause.
                    return Class.forName(className);
                }
            catch (ClassNotFoundException e)
                {
                    throw new NoClassDefFoundError(e.getMessage());
                }
        }
}

package com.dormelio.groupware.breakout.module;

import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.LabelProps;
import com.dormelio.groupware.ModuleAdapter;
import com.dormelio.groupware.ModuleInapplicableException;
import com.dormelio.groupware.ParticipantSelectionEvent;
import com.dormelio.groupware.ParticipantSelectionListener;
import com.dormelio.groupware.ParticipantSelector;
import com.dormelio.groupware.imps.ParticipantMotionAPI;
import com.dormelio.groupware.imps.TelephonyAPI;
import com.dormelio.gui.swing.CCheckBoxMenuItem;
import com.dormelio.gui.swing.CMenu;
import com.dormelio.gui.swing.CMenuItem;
import com.dormelio.gui.ModalDialog;
import com.dormelio.imps.Imps;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientGroup;
import com.dormelio.jinx.ClientGroupEvent;
import com.dormelio.jinx.ClientGroupListener;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.VersionManager;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/**
 * This class forms the GUI interface to the breakout feature. The visual
 * elements in the GUI are menus and a dialog. The logic to communicate with
 * the server is factored out to the {@link BreakoutBean}.
 */
public class BreakoutModule extends ModuleAdapter
        implements ParticipantSelectionListener, PropertyChangeListener,
        ClientGroupListener, ParticipantMotionAPI.ParticipantMotionListener {

    private I18n i18n = new I18n(this);

    static final int MAX_NAME_LENGTH = 128;

    private ParticipantSelector selector = null;

    private JMenu joinMenu;
    private JMenuItem joinMainMenu;
    private JMenuItem joinPrivMenu;

    private JMenu selfMenu;
    private JMenuItem selfMainMenu;

    private JMenuItem openMenu;
    private JMenuItem closeMenu;
    private JMenuItem renameMenu;
    private JMenuItem rejoinMenu;
    private JMenuItem distMenu;

    private JCheckBoxMenuItem selfModeMenu;

    private JMenu joinPopup;
    private JMenuItem joinMainPopup;
    private JMenuItem joinPrivPopup;

    private JMenuItem openPopup;
    private JMenuItem closePopup;
    private JMenuItem renamePopup;
    private JMenuItem rejoinPopup;
    private JMenuItem distPopup;

    private Frame frame = null;
    private Client client = null;
    private ClientList clients = null;
    private BreakoutBean breakout = null;
    private Distributor dist = null;

    private ArrayList breakoutRooms = new ArrayList();

    private static final int MAX_MENU_COUNT_DEFAULT = 10;
    private boolean maxMenuOverride = false;

    private ParticipantMotionAPI motionAPI = null;

    /**
     * Constructor
     */
    public BreakoutModule() {
        super("Breakout");

        String rm = LabelProps.get(null, "Label.Group");
        String rms = LabelProps.get(null, "Label.Groups");
        String part = LabelProps.get(null, "Label.Participants");

        VersionManager.getInstance().registerComponent(this);

        joinMenu = new CMenu(i18n.getString(StringsProperties.BREAKOUTMODULE_JOINMENU, new Object[]{rm}));
        joinMainMenu = new CMenuItem(i18n.getString(StringsProperties.BREAKOUTMODULE_MAINROOM));
        joinMainMenu.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                doJoinMain();
            }
        });
        joinPrivMenu = new CMenuItem(i18n.getString(StringsProperties.BREAKOUTMODULE_PRIVROOM, new Object[]{rm}));
        joinPrivMenu.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                doJoinPriv();
            }
        });
        joinMenu.add(joinMainMenu);
        joinMenu.add(joinPrivMenu);

        selfMenu = new CMenu(i18n.getString(StringsProperties.BREAKOUTMODULE_SELFMENU, new Object[]{rm}));
        selfMainMenu = new CMenuItem(i18n.getString(StringsProperties.BREAKOUTMODULE_MAINROOM));
        selfMainMenu.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                doJoinMainSelf();
            }
        });
        selfMenu.add(selfMainMenu);

        openMenu = new CMenuItem(i18n.getString(StringsProperties.BREAKOUTMODULE_CREATEROOM, new Object[]{rm}));
        openMenu.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                doCreateRoom();
            }
        });

        closeMenu = new CMenuItem(i18n.getString(StringsProperties.BREAKOUTMODULE_CLOSE, new Object[]{rm}));
        closeMenu.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                doDeleteRoom();
            }
        });

        renameMenu = new CMenuItem(i18n.getString(StringsProperties.BREAKOUTMODULE_RENAMEROOM, new Object[]{rm}));
        renameMenu.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                doRenameRoom();
            }
        });

        rejoinMenu = new CMenuItem(i18n.getString(StringsProperties.BREAKOUTMODULE_REJOIN, new Object[]{rm}));
        rejoinMenu.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                breakout.rejoin();
            }
        });

        distMenu = new CMenuItem(i18n.getString(StringsProperties.BREAKOUTMODULE_DISTRIBUTE, new Object[]{rms, part}));
        distMenu.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                doDistribute();
            }
        });

        selfModeMenu = new CCheckBoxMenuItem();
        selfModeMenu.setText(i18n.getString(StringsProperties.BREAKOUTMODULE_SELFMOVEMODE, new Object[]{part, rms}));
        selfModeMenu.setEnabled(false);
        selfModeMenu.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                doToggleSelfMoveMode();
            }
        });

        joinPopup = new CMenu(i18n.getString(StringsProperties.BREAKOUTMODULE_JOINMENU, new Object[]{rm}));
        joinMainPopup = new CMenuItem(i18n.getString(StringsProperties.BREAKOUTMODULE_MAINROOM));
        joinMainPopup.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                doJoinMain();
            }
        });
        joinPrivPopup = new CMenuItem(i18n.getString(StringsProperties.BREAKOUTMODULE_PRIVROOM, new Object[]{rm}));
        joinPrivPopup.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                doJoinPriv();
            }
        });
        joinPopup.add(joinMainPopup);
        joinPopup.add(joinPrivPopup);

        openPopup = new CMenuItem(i18n.getString(StringsProperties.BREAKOUTMODULE_CREATEROOM, new Object[]{rm}));
        openPopup.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                doCreateRoom();
            }
        });

        closePopup = new CMenuItem(i18n.getString(StringsProperties.BREAKOUTMODULE_CLOSE, new Object[]{rm}));
        closePopup.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                doDeleteRoom();
            }
        });

        renamePopup = new CMenuItem(i18n.getString(StringsProperties.BREAKOUTMODULE_RENAMEROOM, new Object[]{rm}));
        renamePopup.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                doRenameRoom();
            }
        });

        rejoinPopup = new CMenuItem(i18n.getString(StringsProperties.BREAKOUTMODULE_REJOIN, new Object[]{rm}));
        rejoinPopup.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                breakout.rejoin();
            }
        });

        distPopup = new CMenuItem(i18n.getString(StringsProperties.BREAKOUTMODULE_DISTRIBUTE, new Object[]{rms, part}));
        distPopup.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                doDistribute();
            }
        });

        registerModuleType(1);
        registerSelectionListener(this);
        registerTitleAndMnemonic(i18n.getString(StringsProperties.BREAKOUTMODULE_TITLE));
    }

    public Class[] getCommandClasses() {
        return new Class[]{
                    CreateRoomCmd.class,
                    ReturnAllToMainRoomCmd.class,
                    ReturnAllToPreviousRoomsCmd.class,
                    CreateRoomsAndDistributeCmd.class,
                    CreateRoomsAndSplitCmd.class,
                    CloseRoomCmd.class,
                    CloseAllRoomsCmd.class
                };
    }

    /**
     * Configuration
     */
    public void configure() throws ModuleInapplicableException {
        // This module works only with a Client, so the no-argument form always declines.
        throw new ModuleInapplicableException(
                "The breakout module is irrelevant outside of a conference.");
    }

    /**
     * Configuration
     */
    public void configure(Client theClient, Frame top) {
        // The bean must be set before updateRejoinMenus runs, since its deferred task calls
        // breakout.areAllClientsInMainRoom.
        frame = top;
        breakout = new BreakoutBean();
        breakout.setClient(theClient);
        breakout.setAppFrame(top);
        setBean(breakout);

        client = theClient;
        clients = client.getClientList();
        // Chair and auto-mobile changes refresh visibility. The three label properties registered
        // below, in both capitalisations, refresh text only.
        clients.addPropertyChangeListener("chair", this);
        clients.addPropertyChangeListener("breakout.autoMobile", this);

        client.addClientGroupListener(this);
        clients.addPropertyChangeListener("Label.group", this);
        clients.addPropertyChangeListener("Label.Group", this);
        clients.addPropertyChangeListener("Label.groups", this);
        clients.addPropertyChangeListener("Label.Groups", this);
        clients.addPropertyChangeListener("Label.participants", this);
        clients.addPropertyChangeListener("Label.Participants", this);
        updateLabels();

        updateRejoinMenus();
    }

    /**
     * Start-up
     */
    public void start() {
        //
        // Get the participant motion API if it's available
        //
        try {
            // If the lookup fails, motionAPI stays null and drag-and-drop moves are not handled.
            // The listener itself is attached later, in updateUI.
            motionAPI = (ParticipantMotionAPI) Imps.findBest(ParticipantMotionAPI.class);
        } catch (Throwable t) {
            motionAPI = null;
            Debug.exception(this, "start", t, true);
        }
    }

    /**
     * Shutdown
     */
    public void stop() {
        // Clearing motionAPI also stops updateUI from attaching the listener again.
        if (motionAPI != null) {
            motionAPI.removeParticipantMotionListener(this);
            motionAPI = null;
        }
    }

    /**
     * Respond to selection changes
     */
    public void participantSelectionChanged(ParticipantSelectionEvent e) {
        switch (e.getType()) {
            case 1:
                // A type-1 event supplies the current selector and a type-2 event clears it.
                // Either way the menus are refreshed.
                selector = e.getParticipantSelector();
                break;
            case 2:
                selector = null;
                break;
            default:
                // Nothing to do...
                break;
        }
        updateUI();
    }

    /**
     * Confirm that a drag'n'drop participant or group move is allowed. The
     * user must be the chair, or be auto-mobile and moving only themself.
     *
     * @param ev the event describing the proposed move operation
     * @return <code>true</code> if the move is allowed
     */
    public boolean isMoveAllowed(ParticipantMotionAPI.ParticipantMotionEvent ev) {
        ParticipantSelector sel = ev.getSelected();
        ClientGroup dst = ev.getDestination();

        ClientInfo[] who = sel.getSelectedParticipants();
        if ((who == null) || (who.length < 1)) {
            // Special case - nothing selected!
            return (false);
        }

        // This is a two-phase check. While the drag is still in progress, only permission is
        // tested: the chair may move anyone, and an auto-mobile user may move only themself. Once
        // the drop is complete, the move is allowed only if there is a destination and at least
        // one selected participant or group member is not already in it.
        if (!ev.isComplete()) {
            Chair chair = ChairProtocol.getChair(clients);

            if (chair.isMe()) {
                // If the user is the chair - just go for it
                //
                return (true);
            }

            // If the user is auto-mobile then move them if user is the selection
            //
            boolean moveSelf = clients.getProperty("breakout.autoMobile", false);

            // Auto-mobile users may drag a selection of exactly one participant, and that
            // participant must be themself.
            if (moveSelf && ((who.length == 1) && who[0].isMe())) {
                return (true);
            }

            //
            // No moving for you ...
            //
            return (false);
        }

        if (dst == null) {
            // Moving _to_ an unknown locations is right out!
            return (false);
        }

        //
        // Make sure that we are actually moving some of the participants
        // into the breakout. Ignore "moves" of participants already there.
        //
        boolean ok = false;

        for (int wix = 0; wix < who.length; wix++) {
            if (who[wix].getGroupID() != dst.getGroupID()) {
                ok = true;
            }
        }

        ClientGroup[] grp = sel.getSelectedGroups();
        for (int gix = 0; gix < grp.length; gix++) {
            if (grp[gix].getGroupID() == dst.getGroupID()) {
                // Ignore the destination group
                continue;
            }

            who = grp[gix].getMembers();

            if (who == null) {
                // This group has no members - try the next one
                continue;
            }

            for (int wix = 0; wix < who.length; wix++) {
                if (who[wix].getGroupID() != dst.getGroupID()) {
                    ok = true;
                }
            }
        }

        return (ok);
    }

    /**
     * Respond to drag'n'drop participant or group move requests and move the
     * selected clients that are not already in the destination group.
     *
     * @param ev the event describing the proposed move operation.
     */
    public void participantsMoved(ParticipantMotionAPI.ParticipantMotionEvent ev) {
        if (ev.isConsumed()) {
            // Someone is already going to deal with this...
            return;
        }

        ParticipantSelector sel = ev.getSelected();
        ClientGroup dst = ev.getDestination();

        if (dst == null) {
            return;
        }

        //
        // Build a list of all unique participants that need moving.
        //
        HashSet<ClientInfo> toMove = new HashSet<>(64);

        ClientInfo[] who = sel.getSelectedParticipants();
        for (int wix = 0; wix < who.length; wix++) {
            if (who[wix].getGroupID() != dst.getGroupID()) {
                toMove.add(who[wix]);
            }
        }

        ClientGroup[] grp = sel.getSelectedGroups();
        for (int gix = 0; gix < grp.length; gix++) {
            if (grp[gix].getGroupID() == dst.getGroupID()) {
                // Ignore the destination group
                continue;
            }

            who = grp[gix].getMembers();

            if (who == null) {
                // This group has no members - try the next one
                continue;
            }

            for (int wix = 0; wix < who.length; wix++) {
                if (who[wix].getGroupID() != dst.getGroupID()) {
                    toMove.add(who[wix]);
                }
            }
        }

        //
        // Perform any necessary moves
        //
        if (toMove.size() > 0) {
            // The event is consumed only when someone actually moves. A drop where everyone is
            // already in the destination stays unconsumed.
            ev.consume();

            doJoin(toMove.toArray(new ClientInfo[toMove.size()]), dst);
        }
    }

    /**
     * Respond to property changes
     */
    public void propertyChange(PropertyChangeEvent e) {
        // Any other event is one of the label properties registered in configure, so it only
        // refreshes menu text. Both kinds of update are deferred through swingInvokeLater instead
        // of running on the notifying thread.
        if (e.getPropertyName().equals("chair")
                || e.getPropertyName().equals("breakout.autoMobile")) {
            Debug.swingInvokeLater(new Runnable() {

                @Override
                public void run() {
                    updateUI();
                }
            });
        } else {
            Debug.swingInvokeLater(new Runnable() {

                @Override
                public void run() {
                    updateLabels();
                }
            });
        }
    }

    /**
     * Update the GUI appropriately.
     */
    public void updateUI() {
        // Nothing is updated before configure has supplied the client list or while no app is
        // attached.
        if (clients == null) {
            return;
        }
        if (this.app == null) {
            return;
        }

        Chair chair = ChairProtocol.getChair(clients);
        int nUsers = 0;
        int nGroups = 0;
        boolean isTransient = false;
        boolean moveSelf = clients.getProperty("breakout.autoMobile", false);

        boolean selfSelected = false;

        if (selector != null) {
            ClientInfo[] users = selector.getSelectedParticipants();
            nUsers = users.length;
            ClientGroup[] groups = selector.getSelectedGroups();
            nGroups = groups.length;

            if (nGroups > 0) {
                // Only the first selected group's transiency is read. Rename is also limited to a
                // single selected group.
                isTransient = groups[0].isTransient();
            }

            // This is true only when the selection is exactly the local user and no groups.
            selfSelected = (nUsers == 1)
                    && (nGroups == 0)
                    && (users[0].isMe());
        }

        boolean showChair = chair.isMe();
        boolean showMenu = chair.isMe() && (selector != null);
        boolean showJoin = chair.isMe() && (nUsers > 0) && (nGroups == 0);
        // Close needs at least one selected group and no selected participants. Join needs at
        // least one selected participant and no groups.
        boolean showClose = chair.isMe() && (nUsers == 0) && (nGroups > 0);
        boolean showRename = chair.isMe()
                && (nUsers == 0) && (nGroups == 1) && !isTransient;

        // Dynamically establish a drop/motion listener if the user is the
        // chair or in "all moves" mode...
        //
        if (motionAPI != null) {
            if (!showChair && !moveSelf) {
                motionAPI.removeParticipantMotionListener(this);
            } else {
                motionAPI.addParticipantMotionListener(this);
            }
        }

        selfModeMenu.setEnabled(showChair);
        selfModeMenu.setSelected(moveSelf);

        // This block sets the visibility of the menu-bar items. The block after it does the same
        // for the matching popup items.
        app.setInterfaceItemVisible(this,
                1,
                2,
                selfModeMenu, showChair);
        app.setInterfaceItemVisible(this,
                1,
                2,
                openMenu, showMenu);
        app.setInterfaceItemVisible(this,
                1,
                2,
                distMenu, showChair);
        app.setInterfaceItemVisible(this,
                1,
                2,
                rejoinMenu, showChair);
        app.setInterfaceItemVisible(this,
                1,
                2,
                closeMenu, showClose);
        // The menu-bar join menu is hidden when the user selects only themself. The popup join
        // below is shown in that case when self-moves are on.
        app.setInterfaceItemVisible(this,
                1,
                2,
                joinMenu, showJoin && !(selfSelected));
        app.setInterfaceItemVisible(this,
                1,
                2,
                selfMenu, showChair || moveSelf);
        app.setInterfaceItemVisible(this,
                1,
                2,
                renameMenu, showRename);

        app.setInterfaceItemVisible(this,
                3,
                2,
                openPopup, showMenu);
        app.setInterfaceItemVisible(this,
                3,
                2,
                distPopup, showChair);
        app.setInterfaceItemVisible(this,
                3,
                2,
                rejoinPopup, showChair);
        app.setInterfaceItemVisible(this,
                3,
                2,
                closePopup, showClose);
        app.setInterfaceItemVisible(this,
                3,
                2,
                joinPopup, showJoin || (moveSelf && selfSelected));
        app.setInterfaceItemVisible(this,
                3,
                2,
                renamePopup, showRename);

        // Kinda a hack, but how else to detect a multi-selected group ?
        String desc;
        if (nGroups > 1) {
            desc = LabelProps.get(clients, "Label.Groups");
        } else {
            desc = LabelProps.get(clients, "Label.Group");
        }
        String rms = LabelProps.get(clients, "Label.Groups");
        String part = LabelProps.get(clients, "Label.Participants");
        closePopup.setText(i18n.getString(StringsProperties.BREAKOUTMODULE_CLOSE, new Object[]{desc}));
        closeMenu.setText(i18n.getString(StringsProperties.BREAKOUTMODULE_CLOSE, new Object[]{desc}));
        distPopup.setText(i18n.getString(StringsProperties.BREAKOUTMODULE_DISTRIBUTE, new Object[]{rms, part}));
        distMenu.setText(i18n.getString(StringsProperties.BREAKOUTMODULE_DISTRIBUTE, new Object[]{rms, part}));

        // Room menus are rebuilt on every UI refresh, because which fixed items appear depends on
        // whether the user is chair.
        updateRejoinMenus();

        // rebuild the room menus
        rebuildRoomMenus();
    }

    /**
     * Update menu labels
     */
    private void updateLabels() {
        // With no selector, the close items use the singular label.
        int nGroups = 1;
        String rm = LabelProps.get(clients, "Label.Group");
        String rms = LabelProps.get(clients, "Label.Groups");
        String part = LabelProps.get(clients, "Label.Participants");

        if (selector != null) {
            nGroups = selector.getSelectedGroupCount();
        }

        joinMenu.setText(i18n.getString(StringsProperties.BREAKOUTMODULE_JOINMENU, new Object[]{rm}));
        joinPrivMenu.setText(i18n.getString(StringsProperties.BREAKOUTMODULE_PRIVROOM, new Object[]{rm}));
        selfMenu.setText(i18n.getString(StringsProperties.BREAKOUTMODULE_SELFMENU, new Object[]{rm}));
        openMenu.setText(i18n.getString(StringsProperties.BREAKOUTMODULE_CREATEROOM, new Object[]{rm}));
        rejoinMenu.setText(i18n.getString(StringsProperties.BREAKOUTMODULE_REJOIN, new Object[]{rm}));
        distMenu.setText(i18n.getString(StringsProperties.BREAKOUTMODULE_DISTRIBUTE, new Object[]{rms, part}));
        renameMenu.setText(i18n.getString(StringsProperties.BREAKOUTMODULE_RENAMEROOM, new Object[]{rm}));
        selfModeMenu.setText(i18n.getString(StringsProperties.BREAKOUTMODULE_SELFMOVEMODE, new Object[]{part, rms}));

        joinPopup.setText(i18n.getString(StringsProperties.BREAKOUTMODULE_JOINMENU, new Object[]{rm}));
        joinPrivPopup.setText(i18n.getString(StringsProperties.BREAKOUTMODULE_PRIVROOM, new Object[]{rm}));
        openPopup.setText(i18n.getString(StringsProperties.BREAKOUTMODULE_CREATEROOM, new Object[]{rm}));
        rejoinPopup.setText(i18n.getString(StringsProperties.BREAKOUTMODULE_REJOIN, new Object[]{rm}));
        distPopup.setText(i18n.getString(StringsProperties.BREAKOUTMODULE_DISTRIBUTE, new Object[]{rms, part}));
        renamePopup.setText(i18n.getString(StringsProperties.BREAKOUTMODULE_RENAMEROOM, new Object[]{rm}));

        if (nGroups > 1) {
            closePopup.setText(i18n.getString(StringsProperties.BREAKOUTMODULE_CLOSE, new Object[]{rms}));
            closeMenu.setText(i18n.getString(StringsProperties.BREAKOUTMODULE_CLOSE, new Object[]{rms}));
        } else {
            closePopup.setText(i18n.getString(StringsProperties.BREAKOUTMODULE_CLOSE, new Object[]{rm}));
            closeMenu.setText(i18n.getString(StringsProperties.BREAKOUTMODULE_CLOSE, new Object[]{rm}));
        }

        if (app != null) {
            app.setModuleTitle(this, rms);
        }
    }

    /**
     * Move the selected participants to the main room
     */
    private void doJoinMain() {
        ClientInfo[] who = selector.getSelectedParticipants();
        if (who.length == 0) {
            return;
        }

        // Group 0 is the room the main-room items join. Group events with ID 0 are skipped, so it
        // never appears among the room names.
        breakout.join(clients.getClientGroup((short) 0), who);
    }

    /**
     * Move oneself to the main room
     */
    private void doJoinMainSelf() {
        if (clients == null) {
            return;
        }

        ClientInfo[] who = new ClientInfo[]{clients.getMyClient()};
        breakout.join(clients.getClientGroup((short) 0), who);
    }

    /**
     * Join a private room
     */
    private void doJoinPriv() {
        ClientInfo[] who = selector.getSelectedParticipants();
        if (who.length == 0) {
            return;
        }

        // A null name with no other arguments goes to the bean, which creates a room holding the
        // selected participants.
        breakout.create(null, who, true);
    }

    /**
     * Generic join
     *
     * @param e the ActionEvent that triggered the request
     */
    private void doJoin(ActionEvent e) {
        JMenuItem src = (JMenuItem) e.getSource();
        Object parent = src.getParent();
        while (parent instanceof JPopupMenu && parent != selfMenu.getPopupMenu()) {
            Object inv = ((JPopupMenu) parent).getInvoker();
            parent = (inv instanceof JMenu) ? ((JMenu) inv).getParent() : null;
        }
        ClientInfo[] who = null;

        // Only items in the self menu, including its "More..." submenus, move the local user. Any
        // other room item moves the participants currently selected in the list.
        if (parent == selfMenu.getPopupMenu()) {
            // Self-move request
            //
            if (clients == null) {
                return;
            }

            who = new ClientInfo[]{clients.getMyClient()};
        } else {
            // Participant list move request
            //
            who = selector.getSelectedParticipants();
            if (who.length == 0) {
                return;
            }
        }

        try {
            // The action command is the room name set in addItemToMenu, so the group is found by
            // name.
            ClientGroup grp = clients.getClientGroup(e.getActionCommand());

            warnOnTelephonyError(grp, who);
            breakout.join(grp, who);
        } catch (Exception ex) {
            Debug.exception(this, "doJoin", ex, true);
        }
    }

    /**
     * Participant move handler
     *
     * @param who the clients that are to be moved
     * @param grp the room into which the clients will be moved
     */
    private void doJoin(ClientInfo[] who, ClientGroup grp) {
        // An empty move list returns before any telephony check or join.
        if (who.length == 0) {
            return;
        }

        try {
            warnOnTelephonyError(grp, who);
            breakout.join(grp, who);
        } catch (Exception ex) {
            Debug.exception(this, "doJoin", ex, true);
        }
    }

    /**
     * Checks for potential telephony problems that thwart this breakout
     * request. This is invoked prior to every attempt to move someone into a
     * breakout room. If the request seems to be without problems the method
     * simply returns. Otherwise the user is presented with a notification
     * explaining the problem.
     *
     * @param grp the room into which the clients will be moved
     * @param who the clients that are to be moved
     */
    protected void warnOnTelephonyError(ClientGroup grp, ClientInfo[] who) {
        if (who.length == 0) {
            return;
        }

        TelephonyAPI api = breakout.getTelephonyAPI();
        if ((api == null) || !api.isEnabled()) {
            return;
        }

        //
        // Check the client request for telephony bridge (mode 3) or
        // telephony client (mode 2) members. Count each type.
        //
        int clientBridge = 0;
        int clientTelephony = 0;

        ClientInfo bridgeCI = null;

        // Each mover is counted by audio mode. bridgeCI ends up holding the last bridge in the
        // list, and only that bridge's current room is checked further down.
        for (int i = 0; i < who.length; i++) {
            int mode = api.getAudioMode(who[i].getAddress());

            if (mode == 3) {
                clientBridge++;
                bridgeCI = who[i];
            } else if (mode == 2) {
                clientTelephony++;
            }
        }

        //
        // The most common path through this method will be when no
        // bridges or telephony clients are being moved - so fail fast.
        //
        if ((clientBridge == 0) && (clientTelephony == 0)) {
            return;
        }

        //
        // Check the target group for telephony bridge or client members.
        // Count each type.
        //
        int grpBridges = 0;
        int grpTelephonyClients = 0;

        // With a null target both group counts stay zero, so moving telephony clients alone always
        // trips the first warning.
        if (grp != null) {
            for (Iterator i = grp.visibleIterator(); i.hasNext(); /* nothing */) {
                Object infoObj = i.next();
                ClientInfo info = (ClientInfo) infoObj;
                int mode = api.getAudioMode(info.getAddress());

                if (mode == 3) {
                    grpBridges++;
                } else if (mode == 2) {
                    grpTelephonyClients++;
                }
            }
        }

        //
        // We have some logic problems to figure out. These inform the
        // user that while the breakout might technically succeed for
        // application and video - that every telephony does not _really_ make
        // the move. So rooms should be homogenous!
        //
        // We the action is known to cause trouble, display the warn and bail.
        //
        if ((clientTelephony > 0)
                && (clientBridge == 0)
                && (grpBridges == 0)) {
            // Trying to move a conventional telephone client without a bridge
            // Which is at the destination.
            //
            ModalDialog.showMessageDialog(frame,
                    i18n.getString(StringsProperties.BREAKOUTMODULE_MOVINGTELEPHONYCLIENTINTOGRPWITHNOBRDGE),
                    i18n.getString(StringsProperties.BREAKOUTMODULE_DISTRIBUTIONTELEPHONYWARNTITLE),
                    JOptionPane.WARNING_MESSAGE);
            return;
        } else if ((clientTelephony == 0)
                && (clientBridge > 0)
                && (grpTelephonyClients == 0)) {
            // Trying to move a _BRIDGE_ without client and with no telephony
            // client in the destination group.
            //
            ModalDialog.showMessageDialog(frame,
                    i18n.getString(StringsProperties.BREAKOUTMODULE_MOVINGTELEPHONYBRIDGEINTOGRPWITHNOTELEPHONYCLIENTS),
                    i18n.getString(StringsProperties.BREAKOUTMODULE_DISTRIBUTIONTELEPHONYWARNTITLE),
                    JOptionPane.WARNING_MESSAGE);
            return;
        } else if (bridgeCI != null) {
            // Moving a bridge out of a breakout room possibly leaving an
            // isolated telephone client behind. Prohibit moving a bridge if
            // a telephony client in it's current room and the bridge is
            // not part of the move.
            //
            short grpID = bridgeCI.getGroupID();
            // The room is looked up from the bridge's current group ID. A warning is raised only
            // for a telephony client there that is not also in the move list.
            ClientGroup srcGrp = clients.getClientGroup(grpID);

            for (Iterator i = srcGrp.visibleIterator(); i.hasNext();) {
                Object infoObj = i.next();
                ClientInfo info = (ClientInfo) infoObj;
                int mode = api.getAudioMode(info.getAddress());

                if (mode == 2) {
                    boolean foundInMoveList = false;

                    for (int count = 0; count < who.length; count++) {
                        if (info.equals(who[count])) {
                            foundInMoveList = true;
                        }
                    }

                    if (!foundInMoveList) {
                        ModalDialog.showMessageDialog(frame,
                                i18n.getString(StringsProperties.BREAKOUTMODULE_MOVINGTELEPHONYBRIDGEOUTOFGRPWITHTELEPHONYCLIENTS),
                                i18n.getString(StringsProperties.BREAKOUTMODULE_DISTRIBUTIONTELEPHONYWARNTITLE),
                                JOptionPane.WARNING_MESSAGE);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Create a room
     */
    private void doCreateRoom() {
        String name = ModalDialog.showInputDialog(frame,
                i18n.getString(StringsProperties.BREAKOUTMODULE_CREATEPROMPT, new Object[]{LabelProps.get(clients, "Label.group")}),
                i18n.getString(StringsProperties.BREAKOUTMODULE_CREATETITLE, new Object[]{LabelProps.get(clients, "Label.Group")}),
                JOptionPane.PLAIN_MESSAGE);

        if (name == null) {
            return;
        }

        // Soften it up ...
        name = name.trim();
        if (name.equals("")) {
            return;
        } else if (name.length() > MAX_NAME_LENGTH) {
            ModalDialog.showMessageDialog(frame,
                    i18n.getString(StringsProperties.BREAKOUTMODULE_TOOLONGMSG),
                    i18n.getString(StringsProperties.BREAKOUTMODULE_TOOLONGTITLE),
                    JOptionPane.ERROR_MESSAGE);
            return;
        }

        ClientInfo[] who = new ClientInfo[0];
        // The room is created with no members.
        breakout.create(name, who, false);
    }

    /**
     * Delete a room
     */
    private void doDeleteRoom() {
        ClientGroup[] which = selector.getSelectedGroups();
        if (which.length == 0) {
            return;
        }

        breakout.delete(which);
    }

    /**
     * Rename a room
     */
    private void doRenameRoom() {
        ClientGroup[] which = selector.getSelectedGroups();
        String oldName = which[0].getName();

        String name = ModalDialog.showInputDialog(frame,
                i18n.getString(StringsProperties.BREAKOUTMODULE_RENAMEPROMPT, new Object[]{LabelProps.get(clients, "Label.group")}),
                i18n.getString(StringsProperties.BREAKOUTMODULE_RENAMETITLE, new Object[]{LabelProps.get(clients, "Label.Group")}),
                JOptionPane.PLAIN_MESSAGE, oldName);
        if (name == null) {
            return;
        }

        // Soften it up ...
        name = name.trim();
        if (name.equals("")) {
            return;
        } else if (name.length() > MAX_NAME_LENGTH) {
            ModalDialog.showMessageDialog(frame,
                    i18n.getString(StringsProperties.BREAKOUTMODULE_TOOLONGMSG),
                    i18n.getString(StringsProperties.BREAKOUTMODULE_TOOLONGTITLE),
                    JOptionPane.ERROR_MESSAGE);
            return;
        }

        // The original name is offered as the default text. The same trim and length rules as for
        // creation apply.
        breakout.rename(which[0], name);
    }

    /**
     * Pop-up the Distribution/Split dialog
     */
    private void doDistribute() {
        //
        // The Distributor dialog is created lazily on first use.
        //
        if (dist == null) {
            // The dialog is built once and reused, so its title keeps the participants label that
            // was current when it was first opened.
            String parts = LabelProps.get(clients, "Label.Participants");

            dist = new Distributor(frame,
                    i18n.getString(StringsProperties.DISTRIBUTOR_TITLE, new Object[]{parts}),
                    this, clients);
            dist.pack();
            dist.setLocationRelativeTo(frame);
        }

        dist.show();
    }

    /**
     * Toggle the "all moves are allowed" mode for breakout rooms. In this
     * mode participants may move themselves between rooms without the
     * chair. Only the chair can change the mode.
     */
    public void doToggleSelfMoveMode() {
        // By the time the action fires, the checkbox has already flipped, so its state is the
        // requested mode. The shared property is written only by the chair, and only when it
        // differs. updateUI later syncs the checkbox back to the property.
        boolean selected = selfModeMenu.isSelected();
        boolean current = clients.getProperty("breakout.autoMobile", false);

        // Verify again that the user is the chair
        //
        Chair chair = ChairProtocol.getChair(clients);
        if (!chair.isMe()) {
            return;
        }

        // Only act if the intended state is _different_ than the current state
        //
        if (current == selected) {
            return;
        }

        clients.setProperty("breakout.autoMobile", selected);
    }

    /**
     * @param e the event indicating that an additional ClientGroup has been
     * added to the system.
     */
    public void clientGroupCreated(ClientGroupEvent e) {
        final String name = e.getGroupName();

        // The main room is never listed among the room items.
        if (e.getGroupID() == 0) {
            return;
        }

        Debug.swingInvokeLater(new Runnable() {

            public void run() {
                addItem(name);

                // rebuild menus
                rebuildRoomMenus();
            }
        });
    }

    /**
     * @param e the event indicating that an existing ClientGroup has been
     * removed from the system.
     */
    public void clientGroupDeleted(ClientGroupEvent e) {
        final String name = e.getGroupName();

        if (e.getGroupID() == 0) {
            return;
        }

        Debug.swingInvokeLater(new Runnable() {

            public void run() {
                removeItem(name);

                // rebuild menus
                rebuildRoomMenus();
            }
        });
    }

    /**
     * @param e the event indicating that an existing ClientGroup has been
     * renamed.
     */
    public void clientGroupRenamed(ClientGroupEvent e) {
        final String oldName = e.getPreviousGroupName();
        final String newName = e.getGroupName();

        if (e.getGroupID() == 0) {
            return;
        }

        Debug.swingInvokeLater(new Runnable() {

            public void run() {
                // Rooms are tracked by name, so a rename is handled as a remove followed by an
                // add, which keeps the list sorted.
                removeItem(oldName);
                addItem(newName);

                rebuildRoomMenus();
            }
        });
    }

    /**
     * @param e the event indicating that an existing ClientGroup has been
     * changed somehow: properties, group transiency, ACL.
     */
    public void clientGroupChanged(ClientGroupEvent e) {
        // No deferral is needed here, because updateRejoinMenus already queues its work for later.
        updateRejoinMenus();
    }

    /**
     * Turn the rejoin menus on and off depending on whether any clients are
     * outside the main room
     */
    private void updateRejoinMenus() {
        // The check runs later on the event thread, so it reflects group state at that time.
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                boolean clientsToMove = !breakout.areAllClientsInMainRoom();

                // The menu-bar item is only enabled or disabled, while the popup item is shown or
                // hidden.
                rejoinMenu.setEnabled(clientsToMove);
                rejoinPopup.setVisible(clientsToMove);
            }
        });
    }

    /**
     * Calculate the number of menu items to stuff in the menu before creating
     * a sub-menu of similar type.
     */
    private int getMaxMenuItems(JMenu menu) {
        if (menu == null || maxMenuOverride) {
            // by default, just return max menu count default
            return MAX_MENU_COUNT_DEFAULT;
        }

        Toolkit tk = Toolkit.getDefaultToolkit();
        Dimension screenSize = tk.getScreenSize();
        int fontHeight = menu.getFont().getSize() * 2;

        // The room list may fill up to half the screen height, with each item counted as twice the
        // font size. For example, a 1080-pixel screen and a 12-point font give (int) 540 / 24 = 22
        // items before a "More..." submenu begins.
        int itemCount = (int) (screenSize.height * 0.5) / fontHeight;

        return itemCount;
    }

    /**
     * Recursively build menu
     */
    private void buildMenu(JMenu parent, List menuItems, int maxCount) {
        // A null menu or list, or a limit below 1, adds nothing, so the recursion cannot loop on a
        // zero limit.
        if (parent == null || menuItems == null || maxCount < 1) {
            return;
        }

        if (menuItems.size() <= maxCount) {
            // add all menu items
            for (Iterator iterator = menuItems.iterator(); iterator.hasNext();) {
                String name = (String) iterator.next();
                addItemToMenu(parent, name);
            }

            // done with algorithm for this iteration
            return;
        }

        // divide sub-list
        List subset = menuItems.subList(0, maxCount);
        List remaining = menuItems.subList(maxCount, menuItems.size());

        // add menus for sub list to current menu
        for (Iterator iterator = subset.iterator(); iterator.hasNext();) {
            String name = (String) iterator.next();

            addItemToMenu(parent, name);
        }

        // create More... menu
        JMenu submenu = new CMenu(i18n.getString(StringsProperties.BREAKOUTMODULE_MORESUBMENU));
        parent.add(submenu);

        // recurse to add more subsets for "More..." menu
        buildMenu(submenu, remaining, maxCount);
    }

    private void addItemToMenu(JMenu menu, String name) {
        JMenuItem item = new CMenuItem(name);
        item.setActionCommand(name);
        // Each room item routes through doJoin with its name as the action command.
        item.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                doJoin(e);
            }
        });

        menu.add(item);

    }

    /**
     * Add and remove menu items
     */
    private void rebuildRoomMenus() {
        // All three room menus are built from the same sorted list of names.
        rebuildMenu(joinMenu, breakoutRooms);
        rebuildMenu(selfMenu, breakoutRooms);
        rebuildMenu(joinPopup, breakoutRooms);
    }

    private void rebuildMenu(JMenu menu, List menuItems) {
        int maxCount = getMaxMenuItems(menu);
        Chair chair = ChairProtocol.getChair(clients);
        boolean isChair = chair.isMe();

        // All items are cleared and rebuilt, including the room items and their listeners.
        menu.removeAll();

        // Add back other options
        if (menu == joinPopup) {
            menu.add(joinMainPopup);
            if (isChair) {
                menu.add(joinPrivPopup);
            }
        } else if (menu == joinMenu) {
            menu.add(joinMainMenu);
            if (isChair) {
                menu.add(joinPrivMenu);
            }
        } else if (menu == selfMenu) {
            menu.add(selfMainMenu);
        }

        // A separator is added only when there are both fixed items and room names.
        if (menu.getItemCount() != 0) {
            if (menuItems != null && menuItems.size() != 0) {
                // Separate the fixed items from the room list
                menu.addSeparator();
            }
        }

        buildMenu(menu, menuItems, maxCount);
    }

    /**
     * Null, empty and duplicate names are ignored. The list is kept in sorted order for the menus.
     */
    private void addItem(String name) {
        if (name != null
                && !"".equals(name)
                && !breakoutRooms.contains(name)) {
            breakoutRooms.add(name);
            Collections.sort(breakoutRooms);
        }
    }

    private void removeItem(String name) {
        if (name != null
                && !"".equals(name)
                && breakoutRooms.contains(name)) {
            breakoutRooms.remove(name);
            Collections.sort(breakoutRooms);
        }
    }
}

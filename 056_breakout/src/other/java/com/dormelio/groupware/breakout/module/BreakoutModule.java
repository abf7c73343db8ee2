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
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientGroup;
import com.dormelio.jinx.ClientGroupEvent;
import com.dormelio.jinx.ClientGroupListener;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.VersionManager;

import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

/**
 * A module implementation that adds breakout related user interface to the
 * chair tools.
 */
public class BreakoutModule extends ModuleAdapter
        implements ParticipantSelectionListener,
                PropertyChangeListener,
                ClientGroupListener {
    private I18n i18n = new I18n(this);

    private ParticipantSelector selector = null;

    /** Session menu entry: join a group by name */
    JMenu joinMenu;

    /** Session menu entry: join the main room */
    private JMenuItem joinMainMenu;

    /** Session menu entry: create a private room */
    private JMenuItem joinPrivMenu;

    /** Session menu entry: open a new room */
    private JMenuItem openMenu;

    /** Session menu entry: close one or more rooms */
    private JMenuItem closeMenu;

    /** User popup entry: join a group by name */
    JMenu joinPopup;

    /** User popup entry: join the main room */
    private JMenuItem joinMainPopup;

    /** User popup entry: create a private room */
    private JMenuItem joinPrivPopup;

    /** User popup entry: open a new room */
    private JMenuItem openPopup;

    /** User popup entry: close one or more rooms */
    private JMenuItem closePopup;

    /** Typeface for group entries in the join menus */
    private Font italic = null;

    /** Frame for modal dialog boxes */
    private Frame frame = null;

    /** Client proxy */
    private Client client = null;

    /** Client list for session the module is operating in */
    private ClientList clients = null;

    /** Breakout bean */
    private BreakoutBean breakout = null;

    /** Number of fixed entries at the top of the join menus */
    private final static int N_FIXED_ENTRIES = 3;

    /**
     * Construct a breakout module.
     */
    public BreakoutModule() {
        super("Breakout");
        // Read with no client list, since none exists yet; updateLabels replaces these texts once
        // a session is configured.
        String rm = LabelProps.get(null, "Label.Group");
        VersionManager.getInstance().registerComponent(this);

        joinMenu = new JMenu(i18n.getString("BreakoutModule.joinMenu", rm));
        joinMainMenu = new JMenuItem(i18n.getString("BreakoutModule.mainRoom"));
        joinMainMenu.addActionListener(
                new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    doJoinMain();
                }
            });
        joinPrivMenu = new JMenuItem(
                i18n.getString("BreakoutModule.privRoom", rm));
        joinPrivMenu.addActionListener(
                new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    doJoinPriv();
                }
            });
        joinMenu.add(joinMainMenu);
        joinMenu.add(joinPrivMenu);
        joinMenu.addSeparator();
        openMenu = new JMenuItem(
                i18n.getString("BreakoutModule.createRoom", rm));
        openMenu.addActionListener(
                new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    doCreateRoom();
                }
            });
        closeMenu = new JMenuItem(i18n.getString("BreakoutModule.close", rm));
        closeMenu.addActionListener(
                new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    doDeleteRoom();
                }
            });

        joinPopup = new JMenu(i18n.getString("BreakoutModule.joinMenu", rm));
        joinMainPopup = new JMenuItem(i18n.getString("BreakoutModule.mainRoom"));
        joinMainPopup.addActionListener(
                new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    doJoinMain();
                }
            });
        joinPrivPopup = new JMenuItem(
                i18n.getString("BreakoutModule.privRoom", rm));
        joinPrivPopup.addActionListener(
                new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    doJoinPriv();
                }
            });
        joinPopup.add(joinMainPopup);
        joinPopup.add(joinPrivPopup);
        joinPopup.addSeparator();
        openPopup = new JMenuItem(
                i18n.getString("BreakoutModule.createRoom", rm));
        openPopup.addActionListener(
                new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    doCreateRoom();
                }
            });
        closePopup = new JMenuItem(i18n.getString("BreakoutModule.close", rm));
        closePopup.addActionListener(
                new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    doDeleteRoom();
                }
            });

        // Group entries reuse the default menu font's name and size, in italic, to set them apart
        // from the fixed entries.
        Font menuFont = joinPrivMenu.getFont();
        italic = new Font(menuFont.getName(), Font.ITALIC, menuFont.getSize());

        registerModuleType(1);
        registerSelectionListener(this);
    }

    /**
     * Note that the module cannot be configured outside of the context of
     * a conference.
     *
     * @throws ModuleInapplicableException indicating that the module is
     *     irrelevant outside of a conference.
     */
    public void configure() throws ModuleInapplicableException {
        // Always thrown; this module only works inside a session.
        throw new ModuleInapplicableException(
                "The breakout module is irrelevant outside of a conference.");
    }

    /**
     * Configure the module for a new session. The user interface for the module
     * is initially empty until user selections are received.
     *
     * @param theClient the inter-client proxy
     * @param top the top level AWT frame of the overall application
     */
    public void configure(Client theClient, Frame top) {
        frame = top;

        // The bean gets its client and frame before it is handed to setBean.
        breakout = new BreakoutBean();
        breakout.setClient(theClient);
        breakout.setAppFrame(top);
        setBean(breakout);

        client = theClient;

        // clients must be set before updateLabels runs, since the labels are looked up in this
        // list.
        clients = client.getClientList();
        clients.addPropertyChangeListener("chair", this);

        client.addClientGroupListener(this);
        // Both the singular and plural labels appear in menu texts, so a change to either
        // refreshes them.
        clients.addPropertyChangeListener("Label.Group", this);
        clients.addPropertyChangeListener("Label.Groups", this);

        // Replaces the default texts from construction with the session's own labels.
        updateLabels();
    }

    /**
     * Update the user interface for the new selected state of the participant
     * selection.
     *
     * @param e the event
     */
    public void participantSelectionChanged(ParticipantSelectionEvent e) {
        // Type 1 stores the new selector and type 2 drops it; any other type keeps the current
        // one, but the UI is still refreshed.
        switch (e.getType()) {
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
     * On a change to the chair, the enabled state of the user interface
     * components needs to be adjusted; on a change to the group labels, the
     * menu texts are updated.
     *
     * @param e the event
     */
    public void propertyChange(PropertyChangeEvent e) {
        if (e.getPropertyName().equals("chair")) {
            // Property events may arrive off the Swing thread, so menu changes are deferred to it.
            // A chair change affects enabled state; a label change affects text.
            Debug.swingInvokeLater(
                    new Runnable() {
                    public void run() {
                        updateUI();
                    }
                });
        } else {
            Debug.swingInvokeLater(
                    new Runnable() {
                    public void run() {
                        updateLabels();
                    }
                });
        }
    }

    /**
     * Update the specific enabled state of all the components based on the
     * chair and user's matching and number of selected participants.
     */
    public void updateUI() {
        // Nothing can be shown before configure has set the client list.
        if (clients == null) {
            return;
        }

        Chair chair = ChairProtocol.getChair(clients);
        int nUsers = 0;
        int nGroups = 0;
        if (selector != null) {
            nUsers = selector.getSelectedParticipantCount();
            nGroups = selector.getSelectedGroupCount();
        }

        boolean showMenu = chair.isMe() && (selector != null);
        // Join needs users and no groups selected, and close needs groups and no users, so a mixed
        // selection enables neither.
        boolean showJoin = chair.isMe() && (nUsers > 0) && (nGroups == 0);
        boolean showClose = chair.isMe() && (nUsers == 0) && (nGroups > 0);

        // The main join menu's visibility stands in for all six items, which are only ever added
        // or removed together, so they stay in step.
        if (showMenu != super.app.isInterfaceItemVisible(this, joinMenu)) {
            if (showMenu) {
                super.app.addInterfaceItem(this, 1, 2, openMenu);
                super.app.addInterfaceItem(this, 1, 2, closeMenu);
                super.app.addInterfaceItem(this, 1, 2, joinMenu);
                super.app.addInterfaceItem(this, 3, 2, joinPopup);
                super.app.addInterfaceItem(this, 3, 2, openPopup);
                super.app.addInterfaceItem(this, 3, 2, closePopup);
            } else {
                super.app.removeInterfaceItem(this, 1, 2, openMenu);
                super.app.removeInterfaceItem(this, 1, 2, closeMenu);
                super.app.removeInterfaceItem(this, 1, 2, joinMenu);
                super.app.removeInterfaceItem(this, 3, 2, joinPopup);
                super.app.removeInterfaceItem(this, 3, 2, openPopup);
                super.app.removeInterfaceItem(this, 3, 2, closePopup);
            }
        }

        if (Platform.checkJREVersion("1.3+")) {
            closePopup.setVisible(showClose);
        } else {
            closePopup.setVisible(showClose);
        }
        closeMenu.setEnabled(showClose);

        // Popup entries are hidden when not applicable, while the session menu entries stay in
        // place and are only disabled.
        joinPopup.setVisible(showJoin);

        joinMenu.setEnabled(showJoin);

        String desc;
        // The close text uses the plural label only for two or more groups; zero or one selected
        // group uses the singular.
        if (nGroups > 1) {
            desc = LabelProps.get(clients, "Label.Groups");
        } else {
            desc = LabelProps.get(clients, "Label.Group");
        }
        closePopup.setText(i18n.getString("BreakoutModule.close", desc));
        closeMenu.setText(i18n.getString("BreakoutModule.close", desc));
    }

    /**
     * Update all the labels given by the user.
     */
    final void updateLabels() {
        // Defaults to 1 so the singular label is used when there is no selector.
        int nGroups = 1;

        String desc = LabelProps.get(clients, "Label.Group");
        if (selector != null) {
            nGroups = selector.getSelectedGroupCount();
        }

        joinMenu.setText(i18n.getString("BreakoutModule.joinMenu", desc));
        joinPrivMenu.setText(i18n.getString("BreakoutModule.privRoom", desc));
        openMenu.setText(i18n.getString("BreakoutModule.createRoom", desc));

        joinPopup.setText(i18n.getString("BreakoutModule.joinMenu", desc));
        joinPrivPopup.setText(i18n.getString("BreakoutModule.privRoom", desc));
        openPopup.setText(i18n.getString("BreakoutModule.createRoom", desc));

        if (nGroups > 1) {
            desc = LabelProps.get(clients, "Label.Groups");
        }
        closePopup.setText(i18n.getString("BreakoutModule.close", desc));
        closeMenu.setText(i18n.getString("BreakoutModule.close", desc));

        // Guards against super.app not being set.
        if (super.app != null) {
            super.app.setModuleTitle(this,
                    LabelProps.get(clients, "Label.Groups"));
        }
    }

    /**
     * Join all the selected users to the main room if there is at least one
     * user selected.
     */
    final void doJoinMain() {
        // Reached only from menu items, which are added only while a selector is held.
        ClientInfo[] who = selector.getSelectedParticipants();
        if (who.length == 0) {
            return;
        }

        // A null group joins the selected users to the main room.
        breakout.join(null, who);
    }

    /**
     * Create a new private room and join all the
     * selected users if there is at least one user selected.
     */
    final void doJoinPriv() {
        ClientInfo[] who = selector.getSelectedParticipants();
        if (who.length == 0) {
            return;
        }

        // A null name with the private flag makes an unnamed private room holding the selected
        // users.
        breakout.create(null, who, true);
    }

    /**
     * Join all the selected users to the indicated group if there is at
     * least one user selected.
     *
     * @param e the action event representing the click
     */
    final void doJoin(ActionEvent e) {
        ClientInfo[] who = selector.getSelectedParticipants();
        if (who.length == 0) {
            return;
        }

        try {
            // The action command is the group name set in addItem. Any failure here is logged, not
            // thrown to the menu.
            ClientGroup grp = clients.getClientGroup(e.getActionCommand());
            breakout.join(grp, who);

        } catch (Exception ex) {
            Debug.exception(this, "doJoin", ex, true);
        }
    }

    /**
     * Create a new room.  Prompt the user for a name of the room.
     */
    final void doCreateRoom() {
        String desc = LabelProps.get(clients, "Label.group");
        String name = JOptionPane.showInputDialog(frame,
                i18n.getString("BreakoutModule.createPrompt", desc),
                i18n.getString("BreakoutModule.createTitle", desc),
                JOptionPane.PLAIN_MESSAGE);

        // The dialog returns null on cancel; a blank or all-space name is also ignored.
        if (name == null) {
            return;
        }

        name = name.trim();

        if (name.equals("")) {
            return;
        }

        // The new room is created with no members.
        ClientInfo[] who = new ClientInfo[0];
        breakout.create(name, who, false);
    }

    /**
     * Close all the selected rooms.
     */
    final void doDeleteRoom() {
        ClientGroup[] which = selector.getSelectedGroups();
        // Nothing is sent when no group is selected.
        if (which.length == 0) {
            return;
        }

        breakout.delete(which);
    }

    /**
     * Add items for newly created groups.
     *
     * @param e the event
     */
    public void clientGroupCreated(ClientGroupEvent e) {
        ClientGroup grp = e.getGroup();
        final String name = grp.getName();

        // The group name is read on the calling thread and only the menu changes run on the Swing
        // thread.
        Debug.swingInvokeLater(
                new Runnable() {
                public void run() {
                    addItem(joinMenu, name);
                    addItem(joinPopup, name);
                }
            });
    }

    /**
     * Remove items for deleted groups.
     *
     * @param e the event
     */
    public void clientGroupDeleted(ClientGroupEvent e) {
        ClientGroup grp = e.getGroup();
        final String name = grp.getName();

        Debug.swingInvokeLater(
                new Runnable() {
                public void run() {
                    removeItem(joinMenu, name);
                    removeItem(joinPopup, name);
                }
            });
    }

    /**
     * This method is empty.  It is only declared because the ClientGroupListener
     * interface requires it.
     *
     * @param e the event
     */
    public void clientGroupChanged(ClientGroupEvent e) {
    }

    /**
     * Add a group menu item, keeping the group entries sorted by name.
     *
     * @param menu the menu to get the entry
     * @param name the group name
     */
    final void addItem(JMenu menu, String name) {
        // The item text doubles as the sort key and as the removal key in removeItem.
        JMenuItem item = new JMenuItem(name);
        int hi = menu.getItemCount() - 1;
        // Group entries start after join main room, join private room and the separator, so
        // N_FIXED_ENTRIES must change if fixed entries are added to either join menu.
        int lo = N_FIXED_ENTRIES;

        item.setActionCommand(name);
        item.setFont(italic);
        item.addActionListener(
                new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    doJoin(e);
                }
            });

        // Binary search over the group entries only, starting past the fixed ones so the separator
        // is never compared. A name equal to an existing entry moves hi down, so it goes before
        // that entry. With "A" at 3 and "C" at 4, adding "B" gives lo=4, so it is inserted between
        // them.
        while (lo <= hi) {
            int mid = (hi + lo) >> 1;
            JMenuItem test = menu.getItem(mid);
            int cmp = name.compareTo(test.getText());

            if (cmp > 0) {
                lo = mid + 1;
            } else {
                hi = mid - 1;
            }
        }

        // lo equals the item count when the name sorts after every entry, so the item is appended
        // rather than inserted.
        if (lo >= menu.getItemCount()) {
            if (BreakoutDebug.UI.show()) {
                Debug.message(this, "addItem",
                        ("Add '" + item.getText() + "' at end of menu (" +
                        menu.getItemCount() + " items)"));
            }
            menu.add(item);
        } else {
            if (BreakoutDebug.UI.show()) {
                Debug.message(this, "addItem",
                        ("Insert '" + item.getText() +
                        "' at position " + lo + " of menu (" +
                        menu.getItemCount() + " items)"));
            }
            menu.insert(item, lo);
        }
    }

    /**
     * Remove a group menu item.
     *
     * @param menu the menu to remove the entry from
     * @param name the group name
     */
    final void removeItem(JMenu menu, String name) {
        // Matches on the displayed text and removes only the first match, so a duplicate name
        // leaves its other entries in place.
        for (int i = N_FIXED_ENTRIES; i < menu.getItemCount(); i++) {
            JMenuItem item = menu.getItem(i);
            if (name.equals(item.getText())) {
                menu.remove(i);
                return;
            }
        }
    }
}

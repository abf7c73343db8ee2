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
 *  The user interface module for the breakout controller.
 */
public class BreakoutModule
		extends ModuleAdapter
		implements ParticipantSelectionListener, PropertyChangeListener, ClientGroupListener {

	/**
	 *  Localization support.
	 */
	private I18n i18n = new I18n(this);

	/**
	 *  Number of entries in the group menu that are "fixed" - they are not
	 *  collected as private group names.
	 */
	private final static int N_FIXED_ENTRIES = 3;

	/**
	 *  The current participant selector.
	 */
	private ParticipantSelector selector = null;

	/**
	 * Main menu for joining main/private group
	 */
	JMenu joinMenu;

	/**
	 * Menu item for joining Main Room
	 */
	private JMenuItem joinMainMenu;

	/**
	 * Menu item for joining Private Group
	 */
	private JMenuItem joinPrivMenu;

	/**
	 * Menu item for creating/opening Private Group
	 */
	private JMenuItem openMenu;

	/**
	 * Menu item for closing group
	 */
	private JMenuItem closeMenu;

	/**
	 * Popup menu for joining Main/private group
	 */
	JMenu joinPopup;

	/**
	 * Popup Menu item for joining Main Room
	 */
	private JMenuItem joinMainPopup;

	/**
	 * Popup Menu item for joining Private Group
	 */
	private JMenuItem joinPrivPopup;

	/**
	 * Popup Menu item for creating/opening Private Group
	 */
	private JMenuItem openPopup;

	/**
	 * Popup Menu item for closing group
	 */
	private JMenuItem closePopup;

	/**
	 * Holds italic font for creating room items
	 */
	private Font italic = null;

	/**
	 *  The applicaton's top-level frame - for dialog purposes.
	 */
	private Frame frame = null;

	/**
	 *  The conference client.
	 */
	private Client client = null;

	/**
	 *  Client information about conference participants.
	 */
	private ClientList clients = null;

	/**
	 *  The breakout bean that implements back-end protocol operations.
	 */
	private BreakoutBean breakout = null;

	/**
	 *  Construct a breakout module enabling UI elements and listeners where
	 *  appropriate.
	 */
	public BreakoutModule() {
		// Builds a menu-bar set and a popup set of the same items with the same actions, so both
		// stay in step.
		super("Breakout");
		String rm = LabelProps.get(null, "Label.Group");

		VersionManager.getInstance().registerComponent(this);

		joinMenu = new JMenu(i18n.getString("BreakoutModule.joinMenu", rm));

		joinMainMenu = new JMenuItem(i18n.getString("BreakoutModule.mainRoom"));
		joinMainMenu.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doJoinMain();
			}
		});

		joinPrivMenu = new JMenuItem(i18n.getString("BreakoutModule.privRoom", rm));
		joinPrivMenu.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doJoinPriv();
			}
		});

		joinMenu.add(joinMainMenu);
		joinMenu.add(joinPrivMenu);
		// Main room, private room and this separator are the N_FIXED_ENTRIES (3) fixed entries of
		// both join menus. Adding or removing a fixed entry means changing that constant, or
		// addItem and removeItem will sort into or skip the wrong range.
		joinMenu.addSeparator();
		//
		// Add a special item to create a new room with a name on the fly.  If
		// no name or an empty name is given, the create request will be
		// ignored.
		//
		openMenu = new JMenuItem(i18n.getString("BreakoutModule.createRoom", rm));
		openMenu.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doCreateRoom();
			}
		});

		closeMenu = new JMenuItem(i18n.getString("BreakoutModule.close", rm));
		closeMenu.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doDeleteRoom();
			}
		});

		joinPopup = new JMenu(i18n.getString("BreakoutModule.joinMenu", rm));

		joinMainPopup = new JMenuItem(i18n.getString("BreakoutModule.mainRoom"));
		joinMainPopup.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doJoinMain();
			}
		});

		joinPrivPopup = new JMenuItem(i18n.getString("BreakoutModule.privRoom", rm));
		joinPrivPopup.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doJoinPriv();
			}
		});

		joinPopup.add(joinMainPopup);
		joinPopup.add(joinPrivPopup);
		joinPopup.addSeparator();

		openPopup = new JMenuItem(i18n.getString("BreakoutModule.createRoom", rm));
		openPopup.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doCreateRoom();
			}
		});

		closePopup = new JMenuItem(i18n.getString("BreakoutModule.close", rm));
		closePopup.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doDeleteRoom();
			}
		});

		Font menuFont = joinPrivMenu.getFont();
		// Group entries added by addItem use this italic copy of the menu font so they stand apart
		// from the fixed entries.
		italic = new Font(menuFont.getName(), Font.ITALIC, menuFont.getSize());

		registerModuleType(1);
		registerSelectionListener(this);
	}

	/**
	 *  Override for module base class; this module only applies to a live
	 *  session.
	 *
	 *@exception  ModuleInapplicableException  Thrown to indicate that this
	 *      module may not be configured except from a live session.
	 */
	public void configure() throws ModuleInapplicableException {
		throw new ModuleInapplicableException("The breakout module is irrelevant outside of a conference.");
	}

	/**
	 *  Override for module base class, configures listeners on a live client
	 *  object.
	 *
	 *@param  theClient  The live client.
	 *@param  top        A frame that may be used to parent dialogs.
	 */
	public void configure(Client theClient, Frame top) {
		frame = top;
		breakout = new BreakoutBean();
		breakout.setClient(theClient);
		breakout.setAppFrame(top);
		setBean(breakout);
		client = theClient;
		clients = client.getClientList();
		// A "chair" change refreshes visibility; any other listened property (the group labels)
		// refreshes the texts.
		clients.addPropertyChangeListener("chair", this);
		client.addClientGroupListener(this);
		clients.addPropertyChangeListener("Label.Group", this);
		clients.addPropertyChangeListener("Label.Groups", this);
		// The selector is usually still null here, so the singular group label is used.
		updateLabels();
	}

	/**
	 *  Called when the selection status of the group changes.  Register the
	 *  selection and adjust the appearance of the UI if necessary.
	 *
	 *@param  e  Information about the cause of the selection notification.
	 */
	public void participantSelectionChanged(ParticipantSelectionEvent e) {
		// Other event types keep the current selector but still refresh the UI.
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
	 *  Called when a property on the client list changes - a chair change
	 *  updates the user interface, any other change updates the labels.
	 *
	 *@param  e  Information about the underlying property change.
	 */
	public void propertyChange(PropertyChangeEvent e) {
		// Both paths defer the update through Debug.swingInvokeLater instead of touching the menus
		// directly.
		if (e.getPropertyName().equals("chair")) {
			Debug.swingInvokeLater(new Runnable() {
				public void run() {
					updateUI();
				}
			});
		} else {
			Debug.swingInvokeLater(new Runnable() {
				public void run() {
					updateLabels();
				}
			});
		}
	}

	/**
	 *  Update user interface elements to reflect our chairman status.
	 */
	public void updateUI() {
		// Selection events can arrive before configure(Client, Frame) has set clients.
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

		// Join needs participants and no groups selected; close needs groups and no participants.
		// A mixed selection disables both.
		boolean showMenu = chair.isMe() && (selector != null);
		boolean showJoin = chair.isMe() && (nUsers > 0) && (nGroups == 0);
		boolean showClose = chair.isMe() && (nUsers == 0) && (nGroups > 0);

		// The six items are added and removed together, so joinMenu's visibility stands for all of
		// them.
		if (showMenu != app.isInterfaceItemVisible(this, joinMenu)) {
			if (showMenu) {
				//
				// If the items are not currently in the display, add them.
				//
				app.addInterfaceItem(this, 1, 2, openMenu);
				app.addInterfaceItem(this, 1, 2, closeMenu);
				app.addInterfaceItem(this, 1, 2, joinMenu);
				app.addInterfaceItem(this, 3, 2, joinPopup);
				app.addInterfaceItem(this, 3, 2, openPopup);
				app.addInterfaceItem(this, 3, 2, closePopup);
			} else {
				//
				// If the items are currently in the display, remove them.
				//
				app.removeInterfaceItem(this, 1, 2, openMenu);
				app.removeInterfaceItem(this, 1, 2, closeMenu);
				app.removeInterfaceItem(this, 1, 2, joinMenu);
				app.removeInterfaceItem(this, 3, 2, joinPopup);
				app.removeInterfaceItem(this, 3, 2, openPopup);
				app.removeInterfaceItem(this, 3, 2, closePopup);
			}
		}

		if (Platform.checkJREVersion("1.3+")) {
			closePopup.setVisible(showClose);
		} else {
			closePopup.setVisible(showClose);
		}

		closeMenu.setEnabled(showClose);

		joinPopup.setVisible(showJoin);
		joinMenu.setEnabled(showJoin);

		String desc;
		// The plural label is used only when more than one group is selected.
		if (nGroups > 1) {
			desc = LabelProps.get(clients, "Label.Groups");
		} else {
			desc = LabelProps.get(clients, "Label.Group");
		}

		closePopup.setText(i18n.getString("BreakoutModule.close", desc));

		closeMenu.setText(i18n.getString("BreakoutModule.close", desc));

	}

	/**
	 *  Update label-dependent user interface labels.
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

		// app can still be null when the constructor-time listeners fire before the module is
		// attached.
		if (app != null) {
			app.setModuleTitle(this, LabelProps.get(clients, "Label.Groups"));
		}
	}

	/**
	 *  Deliver the current selection to the main room.
	 */
	final void doJoinMain() {
		// The selector is not null-checked; these actions are reachable only from items updateUI
		// shows while a selector exists.
		ClientInfo[] who = selector.getSelectedParticipants();
		if (who.length == 0) {
			return;
		}
		breakout.join(null, who);
	}

	/**
	 *  Deliver the current selection to a private room.
	 */
	final void doJoinPriv() {
		ClientInfo[] who = selector.getSelectedParticipants();
		if (who.length == 0) {
			return;
		}
		// A transient room with a null name takes the bean's localized private room name. If a
		// group with that name exists, the bean refuses the request.
		breakout.create(null, who, true);
	}

	/**
	 *  Deliver the current selection to the given group.
	 *
	 *@param  e  Information about the menu item selection event.
	 */
	final void doJoin(ActionEvent e) {
		ClientInfo[] who = selector.getSelectedParticipants();
		if (who.length == 0) {
			return;
		}
		try {
			// The action command is the group name set in addItem. Lookup failures are logged, not
			// shown.
			ClientGroup grp = clients.getClientGroup(e.getActionCommand());
			breakout.join(grp, who);
		} catch (Exception ex) {
			Debug.exception(this, "doJoin", ex, true);
		}
	}
	
	/**
	 * Create a persistent named breakout room.
	 */
	final void doCreateRoom() {
		String desc = LabelProps.get(clients, "Label.group");
		String name = JOptionPane.showInputDialog(frame,
				i18n.getString("BreakoutModule.createPrompt", desc),
				i18n.getString("BreakoutModule.createTitle", desc),
				JOptionPane.PLAIN_MESSAGE);
		// Cancel gives null; names that are blank after trimming are ignored.
		if (name == null) return;
		name = name.trim();
		if (name.equals("")) return;
		//
		// When creating a persistent room, no participants are sent along with
		// the request.
		//
		ClientInfo[] who = new ClientInfo[0];
		// false requests a permanent room; the protocol prints false as "permanent".
		breakout.create(name, who, false);
	}

	/**
	 *  Delete all selected groups.
	 */
	final void doDeleteRoom() {
		ClientGroup[] which = selector.getSelectedGroups();
		if (which.length == 0) {
			return;
		}
		breakout.delete(which);
	}

	/**
	 *  If a new client group is created, add its name to the users' menu lists.
	 *
	 *@param  e  Information about a group lifecycle change.
	 */
	public void clientGroupCreated(ClientGroupEvent e) {
		ClientGroup grp = e.getGroup();
		final String name = grp.getName();
		// Menu edits run later on the Swing thread, not in the group listener's caller.
		Debug.swingInvokeLater(new Runnable() {
			public void run() {
				addItem(joinMenu, name);
				addItem(joinPopup, name);
			}
		});
	}

	/**
	 *  If a client group is deleted, remove its name from the users' menu
	 *  lists.
	 *
	 *@param  e  Information about a group lifecycle change.
	 */
	public void clientGroupDeleted(ClientGroupEvent e) {
		ClientGroup grp = e.getGroup();
		final String name = grp.getName();
		Debug.swingInvokeLater(new Runnable() {
			public void run() {
				removeItem(joinMenu, name);
				removeItem(joinPopup, name);
			}
		});
	}

	/**
	 *  Called when the state of a group changes.
	 *
	 *@param  e  Information about a group state change.
	 */
	public void clientGroupChanged(ClientGroupEvent e) {
	}

	/**
	 *  Insert the given item into a menu.  This arcane logic ensures that all
	 *  dynamic listings appear in sorted order, just after the last fixed item
	 *  in the list (which is specified by N_FIXED_ENTRIES).
	 *
	 *@param  menu  The menu to alter.
	 *@param  name  The menu item to add.
	 */
	final void addItem(JMenu menu, String name) {
		// Binary search over the dynamic range [N_FIXED_ENTRIES, count) finds the first item whose
		// text is not less than name, so a duplicate goes before its equal. Example: "Alpha" at 3
		// and "Gamma" at 4, adding "Beta": mid 3 gives lo=4, mid 4 gives hi=3, so it is inserted
		// at 4. compareTo is case-sensitive, so uppercase names sort first.
		JMenuItem item = new JMenuItem(name);
		int hi = menu.getItemCount() - 1;
		int lo = N_FIXED_ENTRIES;

		item.setActionCommand(name);
		item.setFont(italic);

		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doJoin(e);
			}
		});

		// lo starts past the separator, which matters because JMenu.getItem returns null for a
		// separator.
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

		// lo equals the item count when name sorts after every entry, and insert would not append
		// there.
		if (lo >= menu.getItemCount()) {
			if (BreakoutDebug.UI.show()) {
				Debug.message(this, "addItem", "Add '" + item.getText() +
						"' at end of menu (" + menu.getItemCount() + " items)");
			}
			menu.add(item);
		} else {
			if (BreakoutDebug.UI.show()) {
				Debug.message(this, "addItem", "Insert '" + item.getText() +
						"' at position " + lo + " of menu (" +
						menu.getItemCount() + " items)");
			}
			menu.insert(item, lo);
		}
	}

	/**
	 *  Find and remove a given item from a menu.
	 *
	 *@param  menu  The menu to alter.
	 *@param  name  The menu item to remove.
	 */
	final void removeItem(JMenu menu, String name) {
		// Fixed entries are skipped, so a group named like a fixed item never removes it. Only the
		// first match is removed.
		for (int i = N_FIXED_ENTRIES;i < menu.getItemCount();i++) {
			JMenuItem item = menu.getItem(i);
			if (name.equals(item.getText())) {
				menu.remove(i);
				break;
			}
		}
	}
}

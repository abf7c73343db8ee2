/*
 * Client-side breakout-room control: the chair, and other participants when self-move is allowed,
 * can create, rename, close, fill and empty groups. Guice setters collect the collaborators.
 * setupUI builds the broker features and Swing popup items, attach binds a BreakoutBean and
 * listeners to the client list, and start registers the room commands with the conferencing
 * engine. Group create, delete and rename events keep a sorted list of room names, from which the
 * enumerated join features and the join popup are rebuilt. Selection and property changes drive
 * updateUI, which decides what is published. Every user action ends as a call on the bean, usually
 * after a telephony check.
 */
package com.dormelio.groupware.breakout.module;

import com.dormelio.classroom.client.messaging.ModulePublisherInfo;
import com.dormelio.engine.ConferencingEngine;
import com.dormelio.framework.feature.AbstractFeature;
import com.dormelio.framework.feature.ActionFeature;
import com.dormelio.framework.feature.ActionFeatureEvent;
import com.dormelio.framework.feature.ActionFeatureListener;
import com.dormelio.framework.feature.ActionParameterDescriptor;
import com.dormelio.framework.feature.BooleanFeature;
import com.dormelio.framework.feature.EnumeratedFeature;
import com.dormelio.framework.feature.FeatureBroker;
import com.dormelio.framework.feature.MetaDataEvent;
import com.dormelio.framework.feature.MetaDataListener;
import com.dormelio.framework.feature.StringFeature;
import com.dormelio.framework.imps.Imps;
import com.dormelio.framework.session.CRParticipant;
import com.dormelio.framework.session.CRRoom;
import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.LabelProps;
import com.dormelio.groupware.breakout.BreakoutProtocol;
import com.dormelio.groupware.imps.ParticipantSelectionListener;
import com.dormelio.groupware.imps.ParticipantSelectorAPI;
import com.dormelio.groupware.imps.TelephonyAPI;
import com.dormelio.groupware.module.AbstractClientModule;
import com.dormelio.gui.ModalDialog;
import com.dormelio.gui.swing.CMenu;
import com.dormelio.gui.swing.CMenuItem;
import com.dormelio.gui.swing.DialogParentProvider;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientEvent;
import com.dormelio.jinx.ClientGroup;
import com.dormelio.jinx.ClientGroupEvent;
import com.dormelio.jinx.ClientGroupListener;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.ClientListener;
import com.dormelio.jinx.provider.ClientProvider;
import com.dormelio.util.ComponentRegistrar;
import com.dormelio.util.I18n;
import com.dormelio.util.log.LogSupport;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

/**
 * Acts as its own selection, property and group listener, so selection changes, chair or self-move
 * changes, label changes and group events all arrive as callbacks on this instance.
 */
public class BreakoutModule extends AbstractClientModule implements
		ParticipantSelectionListener, ModulePublisherInfo,
		PropertyChangeListener, ClientGroupListener
{
	private final I18n i18n = I18n.create(this);
	/**
	 * Fixed, untranslated module identifier returned by getNameOfModule; the user-visible title
	 * comes from i18n instead.
	 */
	private static final String MODULE_NAME = "Breakout";
	private DialogParentProvider parentProvider;
	private ClientProvider clientProvider;
	/**
	 * Upper bound on a trimmed room name, checked by both doCreateRoom and doRenameRoom before the
	 * bean is called; a 128-character name passes and a 129-character one is rejected.
	 */
	static final int MAX_NAME_LENGTH = 128;
	/**
	 * Notification id announced in setupUI and sent by the group listener in attach when this
	 * client lands in a different group.
	 */
	private final static String MOVE_TO_ROOM = "/breakout/notice/moveToRoom";
	private FeatureBroker broker;
	private BooleanFeature allowSelfMoveFeature;
	private ActionFeature distributeFeature;
	private ActionFeature returnFromBORFeature;
	private ActionFeature returnAllFromBORFeature;
	private ActionFeature redistributeFeature;
	private ActionFeature closeBORFeature;
	private ActionFeature closeAllBORFeature;
	private ActionFeature renameBORFeature;
	/**
	 * Value is a room name or the "_main" sentinel; this field is replaced by a fresh feature each
	 * time buildSendSelf runs.
	 */
	private EnumeratedFeature<String> sendSelfToBORFeature;
	/**
	 * Value is a room name or one of the "_main" and "_priv" sentinels; this field is replaced by
	 * a fresh feature each time buildSendTo runs.
	 */
	private EnumeratedFeature<String> sendToBORFeature;
	private ActionFeature moveParameterizedFeature;
	private ActionFeature enterFeature;
	private StringFeature currentRoomFeature;
	/**
	 * Stays null until setupUI finds a selector; while it is null the selection helpers return
	 * empty arrays and updateUI treats the selection as empty.
	 */
	private ParticipantSelectorAPI selector = null;
	private JMenu joinPopup;
	private JMenuItem joinMainPopup;
	private JMenuItem joinPrivPopup;
	private JMenuItem openPopup;
	private JMenuItem closePopup;
	private JMenuItem renamePopup;
	private JMenuItem rejoinPopup;
	private JMenuItem distPopup;
	/**
	 * Set in attach; updateUI returns immediately while it is still null.
	 */
	private ClientList clients = null;
	/**
	 * Created fresh from beanProvider in each attach and bound to the current client there; every
	 * room operation goes through it.
	 */
	private BreakoutBean breakout = null;
	private Provider<BreakoutBean> beanProvider;
	/**
	 * Remembers the last distribute dialog's moderator choice, so doRedistribute repeats the same
	 * setting; false until a distribution has been confirmed.
	 */
	private boolean includeMods = false;
	private Imps imps = null;
	/**
	 * True only while this client is in the client list, as tracked by the client listener in
	 * attach; it gates the move-to-room notification.
	 */
	private boolean doNotify = false;
	/**
	 * Held in updateUI while the two enumerated features are recreated and then published, so a
	 * second updateUI cannot publish a feature that is halfway through replacement.
	 */
	private Object rebuildLock = new Object();
	/**
	 * Sorted names of every non-main group. It is copy-on-write: addItem and removeItem build a
	 * new list and swap the reference, so a reader that copies it gets a consistent snapshot.
	 */
	private List<String> breakoutRooms = new ArrayList<String>();
	/**
	 * Guards the read-modify-swap in addItem and removeItem; plain readers only copy the current
	 * reference.
	 */
	private Object breakoutRoomsLock = new Object();
	/**
	 * Items per menu level used when no menu is given or the override is set; otherwise
	 * getMaxMenuItems derives the count from screen height.
	 */
	private static final int MAX_MENU_COUNT_DEFAULT = 10;
	// When set, menus always use the default item count instead of one based on screen size.
	private boolean maxMenuOverride = false;
	private ConferencingEngine confEngine;
	private Provider<CloseAllRoomsCmd> closeAllRoomsCmd;
	private Provider<CloseRoomCmd> closeRoomCmd;
	private Provider<CreateRoomCmd> createRoomCmd;
	private Provider<CreateRoomsAndDistributeCmd> createRoomsAndDistributeCmd;
	private Provider<CreateRoomsAndSplitCmd> createRoomsAndSplitCmd;
	private Provider<ReturnAllToMainRoomCmd> returnAllToMainRoomCmd;
	private Provider<ReturnAllToPreviousRoomsCmd> returnAllToPreviousRoomsCmd;

	@Inject
	public void initFeatureBroker(FeatureBroker broker)
	{
		this.broker = broker;
	}

	@Inject
	public void initClientProvider(ClientProvider clientProvider)
	{
		this.clientProvider = clientProvider;
	}

	@Inject
	public void initComponentRegistrar(ComponentRegistrar cr)
	{
		// Registers this module instance with the registrar at injection time, before any
		// lifecycle method runs.
		cr.registerComponent(this);
	}

	@Inject
	public void initBreakoutBeanProvider(Provider<BreakoutBean> bp)
	{
		beanProvider = bp;
	}

	@Inject
	public void initParentProvider(DialogParentProvider parentProvider)
	{
		this.parentProvider = parentProvider;
	}

	@Inject
	public void initImps(Imps imps)
	{
		this.imps = imps;
	}

	@Inject
	public void initConferencingEngine(ConferencingEngine ce)
	{
		confEngine = ce;
	}

	@Inject
	public void initCloseAllRoomsCmd(Provider<CloseAllRoomsCmd> cp)
	{
		this.closeAllRoomsCmd = cp;
	}

	@Inject
	public void initCloseRoomCmd(Provider<CloseRoomCmd> cp)
	{
		this.closeRoomCmd = cp;
	}

	@Inject
	public void initCreateRoomCmd(Provider<CreateRoomCmd> cp)
	{
		this.createRoomCmd = cp;
	}

	@Inject
	public void initCreateRoomsAndDistributeCmd(
			Provider<CreateRoomsAndDistributeCmd> cp)
	{
		this.createRoomsAndDistributeCmd = cp;
	}

	@Inject
	public void initCreateRoomsAndSplitCmd(Provider<CreateRoomsAndSplitCmd> cp)
	{
		this.createRoomsAndSplitCmd = cp;
	}

	@Inject
	public void initReturnAllToMainRoomCmd(
			Provider<ReturnAllToMainRoomCmd> cp)
	{
		this.returnAllToMainRoomCmd = cp;
	}

	@Inject
	public void initReturnAllToPreviousRoomsCmd(
			Provider<ReturnAllToPreviousRoomsCmd> cp)
	{
		this.returnAllToPreviousRoomsCmd = cp;
	}

	/**
	 * Injectable no-argument constructor; all dependencies arrive through the setter injectors
	 * above.
	 */
	@Inject
	public BreakoutModule()
	{
	}

	public String getNameOfModule()
	{
		return MODULE_NAME;
	}

	public String getDisplayNameOfModule()
	{
		return i18n.getString(StringsProperties.BREAKOUTMODULE_TITLE);
	}

	public Icon getModuleIcon()
	{
		return i18n.getIcon("Breakout.icon");
	}

	/**
	 * setupMenus must come first, because updateLabels and updateRejoinMenus write to the features
	 * and popup items it creates. The selector is looked up afterwards, so this first updateLabels
	 * sees no selector and its nGroups stays 1, giving the singular close label.
	 */
	public void setupUI()
	{
		setupMenus();
		updateLabels();
		updateRejoinMenus();
		selector = imps.findBest(ParticipantSelectorAPI.class);
		if (selector != null)
		{
			selector.addSelectionListener(this);
		}
		// Declares the notification id under which the group listener in attach later calls
		// sendNotification.
		broker.announceNotification(this, MOVE_TO_ROOM);
	}

	public void cleanupUI()
	{
	}

	/**
	 * Binds a new bean to the current client and hooks the client list. Chair and self-move
	 * changes lead to updateUI, label changes lead to updateLabels, and group events reach both
	 * this instance and an anonymous listener that only sends notifications.
	 */
	public void attach()
	{
		Client theClient = clientProvider.get();
		breakout = beanProvider.get();
		breakout.setClient(theClient);
		clients = theClient.getClientList();
		clients.addPropertyChangeListener("chair", this);
		clients.addPropertyChangeListener("breakout.autoMobile",
				this);
		theClient.addClientGroupListener(this);
		// Label keys are watched in both lower- and capitalised form, because menu text is built
		// from both; propertyChange sends each of them to updateLabels.
		clients.addPropertyChangeListener("Label.group",
				this);
		clients.addPropertyChangeListener("Label.Group",
				this);
		clients.addPropertyChangeListener("Label.groups",
				this);
		clients.addPropertyChangeListener("Label.Groups",
				this);
		clients.addPropertyChangeListener(
				"Label.participants", this);
		clients.addPropertyChangeListener(
				"Label.Participants", this);
		// Keeps doNotify true only while this client's own entry is present, so no move notice is
		// sent before it is listed or after it is removed.
		clients.addClientListener(new ClientListener() {
			public void onAddClient(ClientEvent e)
			{
				if (e.isMe())
				{
					doNotify = true;
				}
			}

			public void onRemoveClient(ClientEvent e)
			{
				if (e.isMe())
				{
					doNotify = false;
				}
			}
		});
		theClient.addClientGroupListener(new ClientGroupListener() {
			public void clientGroupCreated(ClientGroupEvent event)
			{
			}

			public void clientGroupDeleted(ClientGroupEvent event)
			{
			}

			public void clientGroupRenamed(ClientGroupEvent event)
			{
			}

			public void clientGroupChanged(ClientGroupEvent event)
			{
				ClientInfo who = event.getClient();
				// The list's connection is cast to Client so that the notification can carry the
				// session time.
				Client client = (Client) who.getClientList().getConnection();

				if (who.isMe())
				{
					if (doNotify)
					{
						String roomName = event.getGroupName();
						// Group 0 is the main room and gets the localized default group name. A
						// named group whose name is null or empty falls back to the session label.
						if (event.getGroupID() == 0)
						{
							roomName = i18n
									.getString(StringsProperties.BREAKOUTMODULE_DEFAULTGROUPNAME);
						}
						else
						{
							if (roomName == null || roomName.length() == 0)
							{
								roomName = LabelProps.get(
										BreakoutModule.this.clients,
										"Label.session");
							}
						}

						final String msg1 = i18n.getString(
								StringsProperties.BREAKOUTMODULE_MOVETOROOM,
								roomName);
						// Sends the localized "moved to" text, stamped with the client's session
						// time, under the id announced in setupUI.
						broker.sendNotification(this, MOVE_TO_ROOM, msg1,
								client.getSessionTime());
					}
				}
			}
		});
	}

	/**
	 * Subclasses and package code reach the bean here; it is null until attach has run.
	 */
	protected BreakoutBean getBean()
	{
		return breakout;
	}

	/**
	 * Builds the enumerated feature that moves this client itself. The caller's list is copied and
	 * sorted without case, then the main sentinel is put in front. For example, input
	 * ["beta","Alpha"] becomes ["_main","Alpha","beta"]. The initial value is the room this client
	 * is currently in.
	 */
	private void buildSendSelf(final List menuItems)
	{
		String rm = LabelProps.get(null,
				"Label.Group");

		final String TXT_MAIN_ROOM = i18n
				.getString(StringsProperties.BREAKOUTMODULE_MAINROOM);
		// Sentinel value for the main room; setValueText below shows the localized main-room text
		// in its place, and the listener compares against this same string.
		final String VAL_MAIN_ROOM = "_main";

		String initialValue = VAL_MAIN_ROOM;
		ClientInfo info = clients.getMyClient();
		// With no client entry, no group, or group 0, the initial value stays the main sentinel.
		if (info != null)
		{
			ClientGroup grp = info.getGroup();
			if (grp != null)
			{
				if (grp.getGroupID() != 0)
				{
					initialValue = grp.getName();
				}
			}
		}

		List allMenuItems = new ArrayList(menuItems);
		Collections.sort(allMenuItems, ignoreCaseComparator);

		if (BreakoutProtocol.DEBUG.show())
		{
			System.out.println("breakout: buildSendSelf ("
					+ allMenuItems.size() + " items + main)");
		}

		// Inserted after sorting, so the main room is first whatever the room names are.
		allMenuItems.add(0, VAL_MAIN_ROOM);

		sendSelfToBORFeature = broker.createEnumeratedFeature(this,
				"/breakout/sendSelfTo", String.class, true,
				initialValue, allMenuItems, i18n
						.getString(StringsProperties.BREAKOUTMODULE_SELFMENU,
								rm), i18n.getString(
						StringsProperties.BREAKOUTMODULE_SELFMENU, rm));
		sendSelfToBORFeature.setValueText(VAL_MAIN_ROOM, TXT_MAIN_ROOM);
		// Choosing the main sentinel calls doJoinMainSelf; any room name calls doFeatureJoin with
		// self=true, so only this client is moved.
		sendSelfToBORFeature.addValueChangeListener(new MetaDataListener() {
			public void metaDataChanged(MetaDataEvent event)
			{
				if (BreakoutProtocol.DEBUG.show())
				{
					System.out.println("breakout: sendSelfToBOR clicked.  id = '"
							+ event.getID()
							+ "'  new sendSelf value = '"
							+ event.getNewValue() + "'");
				}
				if (event.getNewValue().equals(VAL_MAIN_ROOM))
				{
					doJoinMainSelf();
				}
				else
				{
					doFeatureJoin(true, (String) event.getNewValue());
				}
			}
		});

		sendSelfToBORFeature.setEnabled(true);
	}

	/**
	 * Builds the enumerated feature that moves the selected participants. The initial value is the
	 * room of the first selected participant that has a group, with main mapped to "_main" and
	 * duplicates skipped. For example, selections in main, Red and Red give rooms ["_main","Red"]
	 * and the initial value "_main".
	 */
	private void buildSendTo(final List<?> menuItems)
	{
		String rm = LabelProps.get(null,
				"Label.Group");

		final String TXT_SNDTO_MAIN_ROOM = i18n
				.getString(StringsProperties.BREAKOUTMODULE_MAINROOM);
		final String TXT_SNDTO_PRIV_ROOM = i18n.getString(
				StringsProperties.BREAKOUTMODULE_PRIVROOM, rm);

		final String VAL_SNDTO_MAIN_ROOM = "_main";
		final String VAL_SNDTO_PRIV_ROOM = "_priv";

		// Chair status is read once at build time, so the private-room option only tracks chair
		// changes because updateUI rebuilds this feature through rebuildRoomMenus.
		Chair chair = ChairProtocol.getChair(clients);
		boolean isChair = chair.isMe();

		List<String> rooms = new ArrayList<String>();
		for (ClientInfo info : getSelectedParticipants())
		{
			ClientGroup grp = info.getGroup();
			if (grp != null)
			{
				String name;
				if (grp.getGroupID() == 0)
				{
					name = VAL_SNDTO_MAIN_ROOM;
				}
				else
				{
					name = grp.getName();
				}

				if (!rooms.contains(name))
				{
					rooms.add(name);
				}
			}
		}

		String initialValue;
		// With nothing selected, or no selected participant in a group, the menu opens on the main
		// room.
		if (!rooms.isEmpty())
		{
			initialValue = rooms.get(0);
		}
		else
		{
			initialValue = VAL_SNDTO_MAIN_ROOM;
		}

		List allMenuItems = new ArrayList(menuItems);

		if (BreakoutProtocol.DEBUG.show())
		{
			System.out.println("breakout: buildSendTo ("
					+ allMenuItems.size() + " items + main + priv)");
		}

		Collections.sort(allMenuItems, ignoreCaseComparator);

		allMenuItems.add(0, VAL_SNDTO_MAIN_ROOM);
		// Adding at index size appends, so the private-room option sits after the sorted rooms and
		// is offered only to the chair.
		if (isChair)
		{
			allMenuItems.add(allMenuItems.size(), VAL_SNDTO_PRIV_ROOM);
		}

		sendToBORFeature = broker.createEnumeratedFeature(this,
				"/breakout/sendTo", String.class, true,
				initialValue, allMenuItems, i18n
						.getString(StringsProperties.BREAKOUTMODULE_JOINMENU,
								rm), i18n.getString(
						StringsProperties.BREAKOUTMODULE_JOINMENU, rm));
		sendToBORFeature.setValueText(VAL_SNDTO_MAIN_ROOM, TXT_SNDTO_MAIN_ROOM);
		if (isChair)
		{
			sendToBORFeature.setValueText(VAL_SNDTO_PRIV_ROOM,
					TXT_SNDTO_PRIV_ROOM);
		}
		// "_main" moves the selection to the main room, "_priv" creates a private room for it, and
		// any other value is taken as a room name for doFeatureJoin.
		sendToBORFeature.addValueChangeListener(new MetaDataListener() {
			public void metaDataChanged(MetaDataEvent event)
			{

				if (BreakoutProtocol.DEBUG.show())
				{
					System.out.println("breakout: sendToBOR clicked.  id = '"
							+ event.getID()
							+ "'  new sendTo value = '"
							+ event.getNewValue() + "'");
				}
				if (event.getNewValue().equals(VAL_SNDTO_MAIN_ROOM))
				{
					doJoinMain();
				}
				else if (event.getNewValue().equals(VAL_SNDTO_PRIV_ROOM))
				{
					doJoinPriv();
				}
				else
				{
					doFeatureJoin(false, (String) event.getNewValue());
				}
			}
		});

		sendToBORFeature.setEnabled(true);
	}

	/**
	 * Creates every broker feature and Swing popup item once. The label text here comes from
	 * LabelProps with no client list; updateLabels and updateUI later set it again from the
	 * attached list.
	 */
	private void setupMenus()
	{
		String rm = LabelProps.get(null,
				"Label.Group");
		String rms = LabelProps.get(null,
				"Label.Groups");
		String parts = LabelProps.get(null,
				"Label.Participants");

		if (BreakoutProtocol.DEBUG.show())
		{
			System.out.println("breakout: setupMenus");
		}

		allowSelfMoveFeature = broker
				.createBooleanFeature(this,
						"/breakout/allowSelfMove", true, true,
						i18n.getString(
								StringsProperties.BREAKOUTMODULE_SELFMOVEMODE,
								parts, rms), i18n.getString(
								StringsProperties.BREAKOUTMODULE_SELFMOVEMODE,
								parts, rms));
		allowSelfMoveFeature.setValue(false);
		allowSelfMoveFeature.setTrueText(i18n.getString(
				StringsProperties.BREAKOUTMODULE_SELFMOVEMODE, parts, rms));
		allowSelfMoveFeature.setFalseText(i18n.getString(
				StringsProperties.BREAKOUTMODULE_SELFMOVEMODE, parts, rms));
		// Any value change goes to doToggleSelfMoveMode, which writes the shared property only for
		// the chair and only when the value differs.
		allowSelfMoveFeature.addValueChangeListener(new MetaDataListener() {
			public void metaDataChanged(MetaDataEvent ev)
			{
				if (BreakoutProtocol.DEBUG.show())
				{
					System.out.println("breakout: allowSelfMoveFeature clicked <==== [ HANDLING THIS ]");
				}
				doToggleSelfMoveMode();
			}
		});

		distributeFeature = broker.createActionFeature(this,
				"/breakout/distribute", i18n.getString(
						StringsProperties.BREAKOUTMODULE_DISTRIBUTE, rms), i18n
						.getString(StringsProperties.BREAKOUTMODULE_DISTRIBUTE,
								rms));
		distributeFeature.setInteractive(true);
		distributeFeature.addActionFeatureListener(new ActionFeatureListener() {
			public void actionPerformed(ActionFeatureEvent event)
			{
				if (BreakoutProtocol.DEBUG.show())
				{
					System.out.println("breakout: distributeFeature clicked <==== [ HANDLING THIS ]");
				}
				doDistribute();
			}
		});

		returnFromBORFeature = broker.createActionFeature(this,
				"/breakout/return", i18n
						.getString(StringsProperties.BREAKOUTMODULE_REJOIN), i18n
						.getString(StringsProperties.BREAKOUTMODULE_REJOIN));
		returnFromBORFeature.addActionFeatureListener(new ActionFeatureListener() {
			public void actionPerformed(ActionFeatureEvent event)
			{
				if (BreakoutProtocol.DEBUG.show())
				{
					System.out.println("breakout: returnFromBORFeature clicked <==== [ HANDLING THIS ]");
				}
				doJoinMainFromRooms();
			}
		});

		returnAllFromBORFeature = broker.createActionFeature(this,
				"/breakout/returnAll", i18n
						.getString(StringsProperties.BREAKOUTMODULE_REJOINALL), i18n
						.getString(StringsProperties.BREAKOUTMODULE_REJOINALL));
		returnAllFromBORFeature.addActionFeatureListener(new ActionFeatureListener() {
			public void actionPerformed(ActionFeatureEvent event)
			{
				if (BreakoutProtocol.DEBUG.show())
				{
					System.out.println("breakout: returnAllFromBORFeature clicked <==== [ HANDLING THIS ]");
				}
				// Returning everyone is left entirely to the bean's rejoin.
				breakout.rejoin();
			}
		});

		redistributeFeature = broker.createActionFeature(this,
				"/breakout/redistribute", i18n
						.getString(StringsProperties.BREAKOUTMODULE_REDISTRIBUTE,
								rms), i18n.getString(
						StringsProperties.BREAKOUTMODULE_REDISTRIBUTE, rms));
		redistributeFeature.addActionFeatureListener(new ActionFeatureListener() {
			public void actionPerformed(ActionFeatureEvent event)
			{
				if (BreakoutProtocol.DEBUG.show())
				{
					System.out.println("breakout: redistributeFeature clicked <==== [ HANDLING THIS ]");
				}
				doRedistribute();
			}
		});

		closeBORFeature = broker.createActionFeature(this,
				"/breakout/close", i18n.getString(
						StringsProperties.BREAKOUTMODULE_CLOSE, rm), i18n
						.getString(StringsProperties.BREAKOUTMODULE_CLOSE, rm));
		closeBORFeature.addActionFeatureListener(new ActionFeatureListener() {
			public void actionPerformed(ActionFeatureEvent event)
			{
				if (BreakoutProtocol.DEBUG.show())
				{
					System.out.println("breakout: closeBORFeature clicked <==== [ ALMOST HANDLING THIS (can't select room) ]");
				}
				// Passes false, so only the selected groups are closed; the close-all feature
				// passes true, which means every non-main group.
				doDeleteRooms(false);
			}
		});

		closeAllBORFeature = broker.createActionFeature(this,
				"/breakout/closeAll", i18n.getString(
						StringsProperties.BREAKOUTMODULE_CLOSEALL, rm), i18n
						.getString(StringsProperties.BREAKOUTMODULE_CLOSEALL, rm));
		closeAllBORFeature.addActionFeatureListener(new ActionFeatureListener() {
			public void actionPerformed(ActionFeatureEvent event)
			{
				if (BreakoutProtocol.DEBUG.show())
				{
					System.out.println("breakout: closeAllBORFeature clicked <==== [ HANDLING THIS ]");
				}
				doDeleteRooms(true);
			}
		});

		renameBORFeature = broker.createActionFeature(this,
				"/breakout/rename", i18n.getString(
						StringsProperties.BREAKOUTMODULE_RENAMEROOM, rm), i18n
						.getString(StringsProperties.BREAKOUTMODULE_RENAMEROOM, rm));
		renameBORFeature.setInteractive(true);
		renameBORFeature.addActionFeatureListener(new ActionFeatureListener() {
			public void actionPerformed(ActionFeatureEvent event)
			{
				if (BreakoutProtocol.DEBUG.show())
				{
					System.out.println("breakout: renameBORFeature clicked <==== [ ALMOST HANDLING THIS (can't select room) ]");
				}
				doRenameRoom();
			}
		});

		// The descriptors declare one or more participants, up to Integer.MAX_VALUE, and exactly
		// one room. The listener reads them back under these same names, so the names must stay in
		// step.
		ArrayList<ActionParameterDescriptor> paramDescs = new ArrayList<ActionParameterDescriptor>();
		paramDescs.add(new ActionParameterDescriptor("participants",
				ActionParameterDescriptor.Type.PARTICIPANT, 1, Integer.MAX_VALUE));
		paramDescs.add(new ActionParameterDescriptor("room", ActionParameterDescriptor.Type.ROOM, 1, 1));
		moveParameterizedFeature = broker.createActionFeature(this,
				"/breakout/moveParameterized", paramDescs, null,
				null);
		moveParameterizedFeature.addActionFeatureListener(new ActionFeatureListener() {
			public void actionPerformed(ActionFeatureEvent e)
			{
				if (BreakoutProtocol.DEBUG.show())
				{
					System.out.println("breakout: moveFeature invoked <==== [ HANDLING THIS ]");
				}

				Collection<CRParticipant> ps = e
						.getParameterAsCollectionOf(CRParticipant.class,
								"participants");
				CRRoom r = e.getParameterAs(CRRoom.class, "room");

				boolean success = doJoinParameterized(ps, r);
				// The caller learns whether any move was requested; doJoinParameterized returns
				// false when no participant was eligible, the room was unknown, or the join threw.
				e.setComplete(success);
			}
		});

		enterFeature = broker.createActionFeature(this,
				"/breakout/enter", i18n.getString(
						StringsProperties.BREAKOUTMODULE_ENTERROOM, rm), i18n
						.getString(StringsProperties.BREAKOUTMODULE_ENTERROOM, rm));
		enterFeature.addActionFeatureListener(new ActionFeatureListener() {
			public void actionPerformed(ActionFeatureEvent event)
			{
				if (BreakoutProtocol.DEBUG.show())
				{
					System.out.println("breakout: enterFeature clicked <==== [ HANDLING THIS ]");
				}
				doJoinRoomSelf();
			}
		});

		// Its name shows this client's current room. It starts as the main-room name and is
		// updated by clientGroupChanged.
		currentRoomFeature = broker.createStringFeature(this,
				"/breakout/currentRoom", false, null, i18n
						.getString(StringsProperties.BREAKOUTMODULE_MAINROOMNAME),
				null);

		// Empty lists make both enumerated features exist before the first group event, because
		// rebuildFeatureMenu needs a current instance to remove.
		buildSendSelf(new ArrayList());
		buildSendTo(new ArrayList());

		// These calls only set enabled state; whether each feature is shown is decided by the
		// setFeaturePublished calls in updateUI.
		allowSelfMoveFeature.setEnabled(false);
		distributeFeature.setEnabled(true);
		returnFromBORFeature.setEnabled(true);
		returnAllFromBORFeature.setEnabled(true);
		redistributeFeature.setEnabled(true);
		closeBORFeature.setEnabled(true);
		closeAllBORFeature.setEnabled(true);
		renameBORFeature.setEnabled(true);
		moveParameterizedFeature.setEnabled(true);
		enterFeature.setEnabled(true);
		currentRoomFeature.setEnabled(true);

		// The join popup starts with the main and private items; rebuildMenu clears it each time,
		// adds back main, adds private only for the chair, then appends the rooms.
		joinPopup = new CMenu(i18n.getString(
				StringsProperties.BREAKOUTMODULE_JOINMENU, rm));
		joinMainPopup = new CMenuItem(i18n
				.getString(StringsProperties.BREAKOUTMODULE_MAINROOM));
		joinMainPopup.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				doJoinMain();
			}
		});
		joinPrivPopup = new CMenuItem(i18n.getString(
				StringsProperties.BREAKOUTMODULE_PRIVROOM, rm));
		joinPrivPopup.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				doJoinPriv();
			}
		});
		joinPopup.add(joinMainPopup);
		joinPopup.add(joinPrivPopup);

		openPopup = new CMenuItem(i18n.getString(
				StringsProperties.BREAKOUTMODULE_CREATEROOM, rm));
		openPopup.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				doCreateRoom();
			}
		});

		closePopup = new CMenuItem(i18n.getString(
				StringsProperties.BREAKOUTMODULE_CLOSE, rm));
		closePopup.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				// Passes true, so this popup item closes every breakout group, not just the
				// selected ones as closeBORFeature does.
				doDeleteRooms(true);
			}
		});

		renamePopup = new CMenuItem(i18n.getString(
				StringsProperties.BREAKOUTMODULE_RENAMEROOM, rm));
		renamePopup.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				doRenameRoom();
			}
		});

		rejoinPopup = new CMenuItem(i18n
				.getString(StringsProperties.BREAKOUTMODULE_REJOIN));
		rejoinPopup.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				breakout.rejoin();
			}
		});

		// The popup label uses the participants term, while distributeFeature is labelled with the
		// groups term.
		distPopup = new CMenuItem(i18n.getString(
				StringsProperties.BREAKOUTMODULE_DISTRIBUTE, parts));
		distPopup.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				doDistribute();
			}
		});
	}

	/**
	 * Removes the named property listeners and this instance as group listener, matching those
	 * registrations in attach.
	 */
	public void detach()
	{
		clients.removePropertyChangeListener("chair", this);
		clients.removePropertyChangeListener("breakout.autoMobile",
				this);
		clientProvider.get().removeClientGroupListener(this);
		clients.removePropertyChangeListener("Label.group",
				this);
		clients.removePropertyChangeListener("Label.Group",
				this);
		clients.removePropertyChangeListener("Label.groups",
				this);
		clients.removePropertyChangeListener(
				"Label.Groups", this);
		clients.removePropertyChangeListener(
				"Label.participants", this);
		clients.removePropertyChangeListener(
				"Label.Participants", this);
	}

	/**
	 * Registers all seven room commands with the conferencing engine each time the module starts.
	 */
	public void start()
	{
		confEngine.registerCommand(closeAllRoomsCmd);
		confEngine.registerCommand(closeRoomCmd);
		confEngine.registerCommand(createRoomCmd);
		confEngine.registerCommand(createRoomsAndDistributeCmd);
		confEngine.registerCommand(createRoomsAndSplitCmd);
		confEngine.registerCommand(returnAllToMainRoomCmd);
		confEngine.registerCommand(returnAllToPreviousRoomsCmd);
	}

	public void stop()
	{
	}

	/**
	 * Any selection change can alter which actions apply, so the whole publish state is worked out
	 * again.
	 */
	public void participantSelectionChanged()
	{
		if (BreakoutProtocol.DEBUG.show())
		{
			System.out.println("breakout: participantSelectionChanged");
		}
		updateUI();
	}

	public void propertyChange(PropertyChangeEvent e)
	{
		if (BreakoutProtocol.DEBUG.show())
		{
			System.out.println("breakout: propertyChange");
		}
		// Chair and self-move changes alter who may act, so they need the full updateUI. Every
		// other watched property is a label, which only needs new text.
		if ((e.getPropertyName().equals("chair"))
				|| (e.getPropertyName().equals("breakout.autoMobile")))
		{
			updateUI();
		}
		else
		{ // any other watched property is one of the label strings
			updateLabels();
		}
	}

	/**
	 * Works out the selection counts, then derives what to publish. For example, a chair with two
	 * participants and no groups selected gets showJoin true and showClose false. A chair with one
	 * non-transient group and no participants gets showRename true, and enterFeature is published.
	 */
	public void updateUI()
	{
		if (BreakoutProtocol.DEBUG.show())
		{
			System.out.println("breakout: updateUI");
		}

		// Before attach there is no client list to read the chair or properties from.
		if (clients == null)
		{
			return;
		}

		Chair chair = ChairProtocol.getChair(clients);
		int nUsers = 0;
		int nGroups = 0;
		boolean isTransient = false;
		boolean moveSelf = clients.getProperty(
				"breakout.autoMobile", false);
		boolean selfSelected = false;

		if (selector != null)
		{
			List<CRParticipant> users = selector.getSelectedParticipants();
			nUsers = users.size();
			List<ClientGroup> groups = selector.getSelectedGroups();
			nGroups = groups.size();
			if (nGroups > 0)
			{
				// Only the first selected group is checked; this matters just for rename, which
				// already requires exactly one group.
				isTransient = groups.get(0).isTransient();
			}

			selfSelected = ((nUsers == 1) && (nGroups == 0) && users.get(0)
					.isMe());
		}

		boolean showChair = chair.isMe();
		boolean showMenu = chair.isMe() && (selector != null);
		boolean showJoin = chair.isMe() && (nUsers > 0) && (nGroups == 0);
		boolean showClose = chair.isMe() && (nUsers == 0) && (nGroups > 0);
		boolean showRename = chair.isMe() && (nUsers == 0) && (nGroups == 1)
				&& !isTransient;

		if (BreakoutProtocol.DEBUG.show())
		{
			System.out.println("breakout: showChair = " + showChair);
			System.out.println("breakout: showMenu = " + showMenu);
			System.out.println("breakout: showJoin = " + showJoin);
			System.out.println("breakout: moveSelf = " + moveSelf);
			System.out.println("breakout: chair.isMe() = " + chair.isMe());
			System.out.println("breakout: nUsers = " + nUsers);
			System.out.println("breakout: nGroups = " + nGroups);
			System.out.println("breakout: selfSelected = " + selfSelected);
			System.out.println("breakout: isTransient = " + isTransient);
			System.out.println("breakout: selector!=null = "
					+ (selector != null));
		}

		allowSelfMoveFeature.setEnabled(showChair);
		allowSelfMoveFeature.setValue(moveSelf);
		// A snapshot, so every room-count test below sees one list even if a group event swaps
		// breakoutRooms meanwhile.
		List rooms = new ArrayList(breakoutRooms);
		broker.setFeaturePublished(allowSelfMoveFeature, showChair);
		broker.setFeaturePublished(distributeFeature, showChair);
		broker.setFeaturePublished(returnFromBORFeature, showChair
				&& (nGroups > 0));
		broker.setFeaturePublished(returnAllFromBORFeature, showChair
				&& (!rooms.isEmpty()));
		broker.setFeaturePublished(redistributeFeature, showChair
				&& (!rooms.isEmpty()));
		broker.setFeaturePublished(closeBORFeature, showClose);
		broker.setFeaturePublished(closeAllBORFeature, showChair
				&& (!rooms.isEmpty()));

		// Publishing must follow the rebuild, because rebuildFeatureMenu removes the old send
		// features and assigns new instances to the fields read here.
		synchronized (rebuildLock)
		{
			rebuildRoomMenus();
			broker.setFeaturePublished(sendToBORFeature, showJoin);
			// The self-move menu needs at least one breakout room and either chair rights or
			// self-move enabled.
			broker.setFeaturePublished(sendSelfToBORFeature, (rooms.size() > 0)
					&& (showChair || moveSelf));
		}
		broker.setFeaturePublished(currentRoomFeature, (rooms.size() > 0));
		broker.setFeaturePublished(renameBORFeature, showRename);
		broker.setFeaturePublished(moveParameterizedFeature, (showChair || moveSelf)
				&& rooms.size() > 0);
		broker.setFeaturePublished(enterFeature, (showChair || moveSelf)
				&& nGroups == 1);

		// Chooses the plural group label when more than one group is selected; with 2 selected,
		// "Label.Groups" is used.
		String desc = nGroups > 1 ? LabelProps.get(clients,
				"Label.Groups")
				: LabelProps.get(clients,
						"Label.Group");

		String rms = LabelProps.get(clients,
				"Label.Groups");
		String parts = LabelProps.get(clients,
				"Label.Participants");

		closePopup.setText(i18n.getString(StringsProperties.BREAKOUTMODULE_CLOSE,
				desc));
		closeBORFeature.setName(i18n.getString(
				StringsProperties.BREAKOUTMODULE_CLOSE, desc));
		closeAllBORFeature.setName(i18n.getString(
				StringsProperties.BREAKOUTMODULE_CLOSEALL, LabelProps.get(
						clients, "Label.Groups")));
		distPopup.setText(i18n.getString(
				StringsProperties.BREAKOUTMODULE_DISTRIBUTE, parts));
		distributeFeature.setName(i18n.getString(
				StringsProperties.BREAKOUTMODULE_DISTRIBUTE, rms));
		redistributeFeature.setName(i18n.getString(
				StringsProperties.BREAKOUTMODULE_REDISTRIBUTE, LabelProps.get(
						clients, "Label.Groups")));

		// Rejoin visibility depends on whether anyone is outside the main room, which any update
		// may have changed.
		updateRejoinMenus();
	}

	/**
	 * Refreshes every label from the attached list. nGroups starts at 1 so that, without a
	 * selector, the close label is singular. The send-to feature is rebuilt here, so its caption
	 * and private-room text pick up the new labels.
	 */
	private void updateLabels()
	{
		int nGroups = 1;
		String rm = LabelProps.get(clients,
				"Label.Group");
		String rms = LabelProps.get(clients,
				"Label.Groups");
		String parts = LabelProps.get(clients,
				"Label.Participants");

		if (BreakoutProtocol.DEBUG.show())
		{
			System.out.println("breakout: updateLabels <===== FIXME: SUBSEQUENT setName()s NOT YET HANDLED BY APP SHELL");
		}

		if (selector != null)
		{
			nGroups = selector.getSelectedRoomCount();
		}

		// Passes the live room list; buildSendTo copies it before sorting, so breakoutRooms itself
		// is left unchanged.
		rebuildFeatureMenu(sendToBORFeature, breakoutRooms);

		sendSelfToBORFeature.setName(i18n.getString(
				StringsProperties.BREAKOUTMODULE_SELFMENU, rm));
		distributeFeature.setName(i18n.getString(
				StringsProperties.BREAKOUTMODULE_DISTRIBUTE, rms));
		renameBORFeature.setName(i18n.getString(
				StringsProperties.BREAKOUTMODULE_RENAMEROOM, rm));
		enterFeature.setName(i18n.getString(
				StringsProperties.BREAKOUTMODULE_ENTERROOM, rm));
		allowSelfMoveFeature.setName(i18n.getString(
				StringsProperties.BREAKOUTMODULE_SELFMOVEMODE, parts, rms));

		joinPopup.setText(i18n.getString(StringsProperties.BREAKOUTMODULE_JOINMENU,
				rm));
		joinPrivPopup.setText(i18n.getString(
				StringsProperties.BREAKOUTMODULE_PRIVROOM, rm));
		openPopup.setText(i18n.getString(
				StringsProperties.BREAKOUTMODULE_CREATEROOM, rm));
		distPopup.setText(i18n.getString(
				StringsProperties.BREAKOUTMODULE_DISTRIBUTE, parts));
		renamePopup.setText(i18n.getString(
				StringsProperties.BREAKOUTMODULE_RENAMEROOM, rm));

		// For example, a selector reporting 3 selected rooms switches both close labels to the
		// plural group term.
		if (nGroups > 1)
		{
			closePopup.setText(i18n.getString(
					StringsProperties.BREAKOUTMODULE_CLOSE, rms));
			closeBORFeature.setName(i18n.getString(
					StringsProperties.BREAKOUTMODULE_CLOSE, rms));
		}
		else
		{
			closePopup.setText(i18n.getString(
					StringsProperties.BREAKOUTMODULE_CLOSE, rm));
			closeBORFeature.setName(i18n.getString(
					StringsProperties.BREAKOUTMODULE_CLOSE, rm));
		}
	}

	/**
	 * Moves the selected participants into group 0. With nothing selected it does nothing, and no
	 * telephony warning is shown.
	 */
	private void doJoinMain()
	{
		if (BreakoutProtocol.DEBUG.show())
		{
			System.out.println("breakout: doJoinMain");
		}

		ClientInfo[] who = getSelectedParticipants();
		if (who.length == 0)
		{
			return;
		}
		breakout.join(clients.getClientGroup((short) 0), who);
	}

	/**
	 * Moves only this client into group 0.
	 */
	private void doJoinMainSelf()
	{
		if (BreakoutProtocol.DEBUG.show())
		{
			System.out.println("breakout: doJoinMainSelf");
		}
		if (clients == null)
		{
			return;
		}
		ClientInfo[] who = new ClientInfo[1];

		who[0] = clients.getMyClient();
		// No telephony warning when joining the main room.
		breakout.join(clients.getClientGroup((short) 0), who);
	}

	/**
	 * Moves this client into the selected group, but only when exactly one group is selected; no
	 * telephony check is made.
	 */
	private void doJoinRoomSelf()
	{
		if (BreakoutProtocol.DEBUG.show())
		{
			System.out.println("breakout: doJoinMainSelf");
		}
		if (clients == null)
		{
			return;
		}
		ClientGroup[] grps = getSelectedGroups();
		if (grps.length != 1)
		{
			return;
		}
		ClientInfo[] who = new ClientInfo[1];

		who[0] = clients.getMyClient();
		breakout.join(grps[0], who);
	}

	/**
	 * Gathers the members of every selected group and moves them all to the main room; an empty
	 * result, whether from no selection or only empty groups, does nothing.
	 */
	private void doJoinMainFromRooms()
	{
		if (BreakoutProtocol.DEBUG.show())
		{
			System.out.println("breakout: doJoinMain");
		}

		List<ClientInfo> who = new ArrayList<ClientInfo>();
		for (ClientGroup grp : getSelectedGroups())
		{
			Collections.addAll(who, grp.getMembers());
		}
		if (who.isEmpty())
		{
			return;
		}
		// No telephony warning when joining the main room.
		breakout.join(clients.getClientGroup((short) 0), who
				.toArray(new ClientInfo[0]));
	}

	/**
	 * Asks the bean to create an unnamed group holding the selected participants, passing true for
	 * the flag that doCreateRoom and doDistribute pass as false.
	 */
	private void doJoinPriv()
	{
		if (BreakoutProtocol.DEBUG.show())
		{
			System.out.println("breakout: doJoinPriv");
		}

		ClientInfo[] who = getSelectedParticipants();
		if (who.length == 0)
		{
			return;
		}
		breakout.create(null, who, true);
	}

	/**
	 * self chooses between this client alone and the current selection. The group is looked up by
	 * name, the telephony check runs, then the bean joins. Exceptions are logged instead of
	 * thrown, so the feature listener returns normally.
	 */
	private void doFeatureJoin(final boolean self, String groupName)
	{
		if (BreakoutProtocol.DEBUG.show())
		{
			System.out.println("breakout: doFeatureJoin( " + groupName + " )");
		}

		ClientInfo[] who = null;
		if (self)
		{
			if (clients == null)
			{
				return;
			}
			who = new ClientInfo[]
				{ clients.getMyClient() };
		}
		else
		{
			who = getSelectedParticipants();
			if (who.length == 0)
			{
				System.out.println("breakout: doFeatureJoin: bailing");
				return;
			}
		}

		try
		{
			ClientGroup grp = clients.getClientGroup(groupName);
			warnOnTelephonyError(grp, who);
			breakout.join(grp, who);
		}
		catch (Exception ex)
		{
			LogSupport.exception(this, "doJoin", ex, true);
		}
	}

	/**
	 * The chair may move anyone. Anyone else may move only themselves, and only when self-move is
	 * on. Unknown IDs are skipped. For example, a non-chair with self-move on, sending [me,
	 * other], moves only me. The method returns false when no one qualifies, the room is unknown,
	 * or the join throws.
	 */
	private boolean doJoinParameterized(Collection<CRParticipant> participants,
			CRRoom room)
	{
		Chair chair = ChairProtocol.getChair(clients);
		boolean canMoveSelf = clients.getProperty(
					"breakout.autoMobile", false);
		ArrayList<ClientInfo> infos = new ArrayList<ClientInfo>();

		for (CRParticipant p : participants)
		{
			ClientInfo info = clients.get(p.getID());
			if (info == null)
			{
				continue;
			}

			if (chair.isMe() || (canMoveSelf && info.isMe()))
			{
				infos.add(info);
			}
		}

		if (infos.isEmpty())
		{
			return false;
		}

		ClientInfo[] who = infos.toArray(new ClientInfo[0]);

		try
		{
			// The room parameter is matched to a client group by its ID, not by name.
			ClientGroup grp = clients.getClientGroup(room.getID());
			if (grp == null)
			{
				return false;
			}

			warnOnTelephonyError(grp, who);
			breakout.join(grp, who);
			return true;
		}
		catch (Exception ex)
		{
			LogSupport.exception(this, "doJoinParameterized", ex, true);
			return false;
		}
	}

	/**
	 * Used by the room items from addItemToMenu, whose action command is the room name; that name
	 * is looked up as the target group for the selected participants.
	 */
	private void doJoin(ActionEvent e)
	{

		if (BreakoutProtocol.DEBUG.show())
		{
			System.out.println("breakout: doJoin(AE)");
		}
		JMenuItem src = (JMenuItem) e.getSource();
		src.getParent();

		ClientInfo[] who = null;
		who = getSelectedParticipants();
		if (who.length == 0)
		{
			return;
		}
		try
		{
			ClientGroup grp = clients.getClientGroup(e.getActionCommand());
			warnOnTelephonyError(grp, who);
			breakout.join(grp, who);
		}
		catch (Exception ex)
		{
			LogSupport.exception(this, "doJoin", ex, true);
		}
	}

	/**
	 * Same warn-then-join sequence for a caller that already has the group; an empty participant
	 * array does nothing.
	 */
	private void doJoin(ClientInfo[] who, ClientGroup grp)
	{
		if (BreakoutProtocol.DEBUG.show())
		{
			System.out.println("breakout: doJoin(CI, CG)");
		}
		if (who.length == 0)
		{
			return;
		}
		try
		{
			warnOnTelephonyError(grp, who);
			breakout.join(grp, who);
		}
		catch (Exception ex)
		{
			LogSupport.exception(this, "doJoin", ex, true);
		}
	}

	/**
	 * Advisory only: at most one dialog is shown and the method returns nothing, so callers go on
	 * to join whatever the result.
	 */
	protected void warnOnTelephonyError(ClientGroup grp, ClientInfo[] who)
	{
		// Warns the moderator when a move may separate telephony clients
		// from the bridge client they depend on.

		if (who.length == 0)
		{
			return;
		}

		// When the bean has no telephony API, or it is disabled, no audio mode is checked at all.
		final TelephonyAPI api = breakout.getTelephonyAPI();
		if (api == null || !api.isEnabled())
		{
			return;
		}

		// Count bridge clients (mode 3) and telephony clients (mode 2) among those being moved.
		int clientBridge = 0;
		int clientTelephony = 0;
		ClientInfo bridgeCI = null;
		for (int i = 0; i < who.length; i++)
		{
			int mode = api.getAudioMode(who[i].getAddress());
			if (mode == 3)
			{
				clientBridge++;
				// If several bridges are being moved, only the last one in the array is remembered
				// for the source-group check below.
				bridgeCI = who[i];
			}
			else if (mode == 2)
			{
				clientTelephony++;
			}
		}
		if (clientBridge == 0 && clientTelephony == 0)
		{
			return; // no bridgeclients or phoneusers involved
		}

		// Count bridge and telephony clients already in the target group
		int grpBridges = 0;
		int grpTelephonyClients = 0;
		// A null target group counts as holding no bridges and no telephony clients.
		if (grp != null)
		{
			Iterator i = grp.visibleIterator();

			while (i.hasNext())
			{
				Object infoObj = i.next();
				ClientInfo info = (ClientInfo) infoObj;
				int mode = api.getAudioMode(info.getAddress());
				if (mode == 3)
				{
					grpBridges++;
				}
				else if (mode == 2)
				{
					grpTelephonyClients++;
				}
			}
		}
		// For example, moving two mode-2 clients and no bridge into a group with no mode-3 member
		// shows this warning and stops checking.
		if (clientTelephony > 0 && clientBridge == 0 && grpBridges == 0)
		{
			// Moving telephony clients into a group with no bridges in it
			ModalDialog.showMessageDialog(parentProvider.getDialogParent(),
					i18n.getString(StringsProperties.BREAKOUTMODULE_MOVINGTELEPHONYCLIENTINTOGRPWITHNOBRDGE),
					i18n.getString(StringsProperties.BREAKOUTMODULE_DISTRIBUTIONTELEPHONYWARNTITLE),
					2);
			return;
		}
		else if (clientTelephony == 0 && clientBridge > 0 && grpTelephonyClients == 0)
		{
			// Moving a bridge to a group with no telephony clients in it
			ModalDialog.showMessageDialog(parentProvider.getDialogParent(),
					i18n.getString(StringsProperties.BREAKOUTMODULE_MOVINGTELEPHONYBRIDGEINTOGRPWITHNOTELEPHONYCLIENTS),
					i18n.getString(StringsProperties.BREAKOUTMODULE_DISTRIBUTIONTELEPHONYWARNTITLE),
					2);
			return;
		}
		else
		{
			// Moving a bridge out of a group whose telephony clients
			// are not all moving with it
			if (bridgeCI != null)
			{
				// Reached for mixed moves, or when the target group already has the counterpart.
				// It warns if any telephony client in the bridge's current group is left out of
				// the move; for example, moving bridge B out of Red while phone user P stays
				// there.
				short grpID = bridgeCI.getGroupID();
				ClientGroup srcGrp = clients.getClientGroup(grpID);
				Iterator i = srcGrp.visibleIterator();
				while (i.hasNext())
				{
					Object infoObj = i.next();
					ClientInfo info = (ClientInfo) infoObj;
					int mode = api.getAudioMode(info.getAddress());
					if (mode == 2)
					{
						boolean foundInMoveList = false;
						for (int count = 0; count < who.length; count++)
						{
							if (info.equals(who[count]))
								foundInMoveList = true;
						}
						if (!foundInMoveList)
						{
							ModalDialog.showMessageDialog(parentProvider.getDialogParent(),
									i18n.getString(StringsProperties.BREAKOUTMODULE_MOVINGTELEPHONYBRIDGEOUTOFGRPWITHTELEPHONYCLIENTS),
									i18n.getString(StringsProperties.BREAKOUTMODULE_DISTRIBUTIONTELEPHONYWARNTITLE),
									2);
							return;
						}
					}
				}
			}

		}
	}

	/**
	 * Prompts for a name. Cancel or an all-blank answer does nothing, an over-long name shows an
	 * error, and otherwise an empty group is created.
	 */
	private void doCreateRoom()
	{
		if (BreakoutProtocol.DEBUG.show())
		{
			System.out.println("breakout: doCreateRoom");
		}

		String name = ModalDialog.showInputDialog(parentProvider
				.getDialogParent(), i18n.getString(
				StringsProperties.BREAKOUTMODULE_CREATEPROMPT,
				LabelProps.get(clients,
						"Label.group")), i18n.getString(
				StringsProperties.BREAKOUTMODULE_CREATETITLE,
				LabelProps.get(clients, "Label.Group")),
				-1);
		if (name == null)
			return;
		// Trimming comes before both checks, so "  " counts as empty and surrounding spaces do not
		// count toward the length limit.
		name = name.trim();
		if (name.equals(""))
		{
			return;
		}

		if (name.length() > MAX_NAME_LENGTH)
		{
			ModalDialog.showMessageDialog(parentProvider.getDialogParent(),
					i18n.getString(StringsProperties.BREAKOUTMODULE_TOOLONGMSG),
					i18n.getString(StringsProperties.BREAKOUTMODULE_TOOLONGTITLE),
					0);
			return;
		}

		if (BreakoutProtocol.DEBUG.show())
		{
			System.out.println("breakout: doCreateRoom: name '" + name + "'");
		}

		ClientInfo[] who = new ClientInfo[0];
		breakout.create(name, who, false);
	}

	/**
	 * true targets every non-main group, false only the selected groups; an empty set does
	 * nothing.
	 */
	private void doDeleteRooms(boolean all)
	{
		if (BreakoutProtocol.DEBUG.show())
		{
			System.out.println("breakout: doDeleteRoom");
		}
		ClientGroup[] which;
		if (all)
		{
			which = getAllGroups();
		}
		else
		{
			which = getSelectedGroups();
		}
		if (which.length == 0)
		{
			return;
		}
		breakout.delete(which);
	}

	/**
	 * Renames the first selected group. The dialog is prefilled with its current name, and the
	 * same trim, empty and length rules as creation apply.
	 */
	private void doRenameRoom()
	{
		if (BreakoutProtocol.DEBUG.show())
		{
			System.out.println("breakout: doRenameRoom");
		}
		ClientGroup[] which = getSelectedGroups();
		String oldName = which[0].getName();

		String name = ModalDialog.showInputDialog(parentProvider
				.getDialogParent(), i18n.getString(
				StringsProperties.BREAKOUTMODULE_RENAMEPROMPT,
				LabelProps.get(clients,
						"Label.group")), i18n.getString(
				StringsProperties.BREAKOUTMODULE_RENAMETITLE,
				LabelProps.get(clients, "Label.Group")),
				-1, oldName);
		if (name == null)
			return;
		name = name.trim();
		if (name.equals(""))
		{
			return;
		}

		if (name.length() > MAX_NAME_LENGTH)
		{
			ModalDialog.showMessageDialog(parentProvider.getDialogParent(),
					i18n.getString(StringsProperties.BREAKOUTMODULE_TOOLONGMSG),
					i18n.getString(StringsProperties.BREAKOUTMODULE_TOOLONGTITLE),
					0);
			return;
		}
		breakout.rename(which[0], name);
	}

	/**
	 * Option 0 creates empty rooms: one room keeps the exact name, while "Team" with a count of 3
	 * gives "Team 1", "Team 2" and "Team 3". A count of 0 creates nothing. Option 1 spreads people
	 * into a set number of rooms, option 2 into rooms of a set size.
	 */
	private void doDistribute()
	{
		if (BreakoutProtocol.DEBUG.show())
		{
			System.out.println("breakout: doDistribute");
		}
		Distributor d = new Distributor(parentProvider.getDialogParent(),
				clients);
		d.show();
		if (!d.wasCanceled())
		{
			String roomName = d.getRoomName();
			int roomCount = d.getRoomCount();
			// Stored before the switch, so even an option-0 run sets what the next redistribute
			// uses.
			includeMods = d.isIncludingModerators();
			switch (d.getDistributeOption())
			{
				case 0:
					if (roomCount == 1)
					{
						breakout
								.create(roomName, new ClientInfo[0], false);
					}
					else if (roomCount > 1)
					{
						for (int i = 0; i < roomCount; i++)
						{
							StringBuilder b = new StringBuilder();
							b.append(roomName);
							b.append(' ');
							b.append(String.valueOf(i + 1));
							breakout.create(b.toString(),
									new ClientInfo[0], false);
						}
					}
					break;
				case 1:
					breakout.distNGroups(roomCount, roomName,
							includeMods);
					break;
				case 2:
					int roomSize = d.getRoomSize();
					breakout.distNPeople(roomSize, roomName,
							includeMods);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Reuses includeMods from the last confirmed distribute dialog, or false if there has been
	 * none.
	 */
	private void doRedistribute()
	{
		breakout.redist(includeMods);
	}

	/**
	 * Copies the feature's value into the shared "breakout.autoMobile" property. Non-chairs cannot
	 * change it, and an equal value is not written, so mirroring the property into the feature, as
	 * updateUI does, never writes it back.
	 */
	public void doToggleSelfMoveMode()
	{
		if (BreakoutProtocol.DEBUG.show())
		{
			System.out.println("breakout: doToggleSelfMoveMode");
		}
		boolean selected = allowSelfMoveFeature.getValue();
		boolean current = clients.getProperty(
				"breakout.autoMobile", false);
		Chair chair = ChairProtocol.getChair(clients);

		if (!chair.isMe())
		{
			if (BreakoutProtocol.DEBUG.show())
			{
				System.out.println("breakout: doToggleSelfMoveMode: NOT chair, so not updating setting");
			}
			return;
		}
		if (current == selected)
		{
			if (BreakoutProtocol.DEBUG.show())
			{
				System.out.println("breakout: doToggleSelfMoveMode: current == selected, so not updating setting");
			}
			return;
		}
		clients.setProperty("breakout.autoMobile", selected);
	}

	public void clientGroupCreated(ClientGroupEvent e)
	{
		if (BreakoutProtocol.DEBUG.show())
		{
			System.out.println("breakout: clientGroupCreated");
		}
		String name = e.getGroupName();

		// Group 0 is the main room, which never appears in the breakout list; the same rule
		// applies to delete and rename below.
		if (e.getGroupID() == 0)
		{
			return;
		}
		addItem(name);
		updateUI();
	}

	public void clientGroupDeleted(ClientGroupEvent e)
	{
		if (BreakoutProtocol.DEBUG.show())
		{
			System.out.println("breakout: clientGroupDeleted");
		}
		String name = e.getGroupName();

		if (e.getGroupID() == 0)
		{
			return;
		}
		removeItem(name);
		updateUI();
	}

	public void clientGroupRenamed(ClientGroupEvent e)
	{
		if (BreakoutProtocol.DEBUG.show())
		{
			System.out.println("breakout: clientGroupRenamed");
		}
		String oldName = e.getPreviousGroupName();
		String newName = e.getGroupName();

		if (e.getGroupID() == 0)
		{
			return;
		}
		// Remove then add keeps the list sorted and without duplicates. Only the menus are
		// rebuilt, because a rename leaves the room count, and so the publish decisions,
		// unchanged.
		removeItem(oldName);
		addItem(newName);

		rebuildRoomMenus();
	}

	/**
	 * Only this client's own moves refresh the room menus (whose value is the room it is in), the
	 * rejoin state and the current-room name.
	 */
	public void clientGroupChanged(ClientGroupEvent e)
	{
		if (BreakoutProtocol.DEBUG.show())
		{
			System.out.println("breakout: clientGroupChanged");
		}
		if (e.getClient().isMe())
		{
			updateUI();
			String roomName;
			// The main room shows the localized main-room name; any other group shows its own name
			// as the current-room feature's name.
			if (e.getGroupID() == 0)
			{
				roomName = i18n
						.getString(StringsProperties.BREAKOUTMODULE_MAINROOMNAME);
			}
			else
			{
				roomName = e.getGroupName();
			}
			currentRoomFeature.setName(roomName);
		}
	}

	/**
	 * Posted to the Swing event thread because it changes item visibility. Whether anyone is
	 * outside the main room is asked when the task runs, not when it is queued.
	 */
	private void updateRejoinMenus()
	{
		SwingUtilities.invokeLater(new Runnable() {
			public void run()
			{
				boolean clientsToMove = !breakout.areAllClientsInMainRoom();
				returnAllFromBORFeature.setEnabled(clientsToMove);
				rejoinPopup.setVisible(clientsToMove);
			}
		});
	}

	/**
	 * Fits items into half the screen, allowing twice the font size per item. For example, a
	 * 1080-pixel screen with a 12-point font gives 540 / 24 = 22 items per level.
	 */
	private int getMaxMenuItems(JMenu menu)
	{
		if (menu == null || maxMenuOverride) // use default
		{
			return MAX_MENU_COUNT_DEFAULT;
		}
		int screenHeight = Toolkit.getDefaultToolkit().getScreenSize().height;
		int fontHeight = menu.getFont().getSize() * 2; // Compute as if using
														// Full margins

		// Fit the items into half the screen height
		return (int) (screenHeight * 0.5) / fontHeight;
	}

	/**
	 * Fills a menu with case-insensitively sorted names, spilling the rest into nested "more"
	 * submenus. For example, 25 items with maxCount 10 give 10 items, then a submenu with 10, then
	 * a further one with 5. A maxCount below 1 stops here, which also keeps the recursion from
	 * repeating forever.
	 */
	private void buildMenu(final JMenu parent, final List menuItemsParam,
			final int maxCount)
	{
		// Works on a copy, so sorting and the subList views never touch the caller's list.
		final List menuItems = new ArrayList(menuItemsParam);
		if (parent == null || menuItems == null || maxCount < 1)
		{
			return;
		}

		Collections.sort(menuItems, ignoreCaseComparator);

		if (menuItems.size() <= maxCount)
		{
			for (Iterator i = menuItems.iterator(); i.hasNext();)
			{
				String name = (String) i.next();
				addItemToMenu(parent, name);
			}
		}
		else
		{
			List subset = menuItems.subList(0, maxCount);
			List remaining = menuItems.subList(maxCount, menuItems.size());

			for (Iterator i = subset.iterator(); i.hasNext();)
			{
				String name = (String) i.next();
				addItemToMenu(parent, name);
			}

			JMenu submenu = new CMenu(i18n.getString(
					StringsProperties.BREAKOUTMODULE_MORESUBMENU));
			parent.add(submenu);

			// Build next sub menu
			buildMenu(submenu, remaining, maxCount);
		}
	}

	/**
	 * The action command carries the room name, which doJoin(ActionEvent) uses to look up the
	 * target group.
	 */
	private void addItemToMenu(JMenu menu, String name)
	{
		JMenuItem item = new CMenuItem(name);
		item.setActionCommand(name);
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				doJoin(e);
			}
		});
		menu.add(item);
	}

	/**
	 * Rebuilds both enumerated features and the join popup from one snapshot, so all three list
	 * the same rooms.
	 */
	private void rebuildRoomMenus()
	{
		List rooms = new ArrayList(breakoutRooms);

		rebuildFeatureMenu(sendToBORFeature, rooms);
		rebuildFeatureMenu(sendSelfToBORFeature, rooms);
		rebuildMenu(joinPopup, rooms);
	}

	/**
	 * Matches by identity against the current fields; any other feature is ignored. The old
	 * instance is disabled and removed before the build, because the build registers a replacement
	 * under the same path and assigns it to the field.
	 */
	private void rebuildFeatureMenu(AbstractFeature feature, List menuItems)
	{
		// Replaces the enumerated feature with a new one built from the given room list.

		if (feature == sendToBORFeature)
		{
			sendToBORFeature.setEnabled(false);
			broker.removeFeature(sendToBORFeature);
			buildSendTo(menuItems);

		}
		else if (feature == sendSelfToBORFeature)
		{
			sendSelfToBORFeature.setEnabled(false);
			broker.removeFeature(sendSelfToBORFeature);
			buildSendSelf(menuItems);
		}
	}

	/**
	 * Clears the menu, re-adds the fixed join items, then appends the rooms. A separator is added
	 * only when both fixed items and rooms exist, so menus other than joinPopup start with no
	 * items and get no separator.
	 */
	private void rebuildMenu(JMenu menu, List menuItems)
	{
		int maxCount = getMaxMenuItems(menu);
		Chair chair = ChairProtocol.getChair(clients);
		boolean isChair = chair.isMe();

		menu.removeAll();

		if (menu == joinPopup)
		{
			menu.add(joinMainPopup);
			if (isChair)
			{
				menu.add(joinPrivPopup);
			}
		}
		if (menu.getItemCount() != 0 && menuItems != null
				&& menuItems.size() != 0)
		{
			menu.addSeparator();
		}

		buildMenu(menu, menuItems, maxCount);
	}

	/**
	 * Ignores null, empty and already-listed names. The list is sorted case-sensitively here,
	 * while menus and features sort their own copies without case.
	 */
	private void addItem(String name)
	{
		synchronized (breakoutRoomsLock)
		{
			if (name != null && !"".equals(name)
					&& !breakoutRooms.contains(name))
			{
				final List rooms = new ArrayList(breakoutRooms);
				rooms.add(name);
				Collections.sort(rooms);
				breakoutRooms = rooms;
			}
		}
	}

	/**
	 * Builds a new list without the name and swaps it in, leaving any snapshot already taken by a
	 * reader unchanged.
	 */
	private void removeItem(String name)
	{
		synchronized (breakoutRoomsLock)
		{
			if (name != null && !"".equals(name)
					&& breakoutRooms.contains(name))
			{
				final List rooms = new ArrayList(breakoutRooms);
				rooms.remove(name);
				Collections.sort(rooms);
				breakoutRooms = rooms;
			}
		}
	}

	/**
	 * Returns an empty array without a selector, so callers can test length alone.
	 */
	private ClientInfo[] getSelectedParticipants()
	{
		if (selector == null)
		{
			return new ClientInfo[0];
		}

		List<ClientInfo> list = selector.getSelectedClients();
		ClientInfo[] array = new ClientInfo[list.size()];
		return list.toArray(array);
	}

	/**
	 * Every group except group 0, which is what close-all acts on.
	 */
	private ClientGroup[] getAllGroups()
	{
		List<ClientGroup> list = new ArrayList<ClientGroup>();
		Iterator<ClientGroup> itr = clients.groupIterator();
		while (itr.hasNext())
		{
			ClientGroup grp = itr.next();
			if (grp.getGroupID() != 0)
			{
				list.add(grp);
			}
		}
		ClientGroup[] array = new ClientGroup[list.size()];
		return list.toArray(array);
	}

	private ClientGroup[] getSelectedGroups()
	{
		if (selector == null)
		{
			return new ClientGroup[0];
		}

		List<ClientGroup> list = selector.getSelectedGroups();
		ClientGroup[] array = new ClientGroup[list.size()];
		return list.toArray(array);
	}

	/**
	 * Casts both elements to String, so it may only sort name lists. "alpha" sorts before "Beta"
	 * here, while natural String order would put "Beta" first.
	 */
	private Comparator ignoreCaseComparator = new Comparator() {
		public int compare(Object o1, Object o2)
		{
			return ((String) o1).compareToIgnoreCase((String) o2);
		}
	};
}

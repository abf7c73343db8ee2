/*
 * Runs chat for a conference client: it sends outgoing messages, records incoming ones and exposes
 * both through features under /chat. Collaborators arrive through the @Inject methods, and the
 * rest of the work follows the lifecycle calls. start offers the URL-publishing API and registers
 * the send command. attach wires client-list properties, permissions and playback/presentation
 * listeners. setupUI creates and publishes the features. detach and stop undo this. Each send
 * action's listener picks a ToSelection and hands the text to the ChatTerminal; sendChat and
 * PublishAPI reuse those listeners by firing them with parameter maps. Incoming traffic enters
 * through messageRecieved, and most state changes funnel into updateFeatures, which does nothing
 * until setupUI has created the features.
 */
package com.dormelio.groupware.chat.module;

import com.dormelio.classroom.client.messaging.ModulePublisherInfo;
import com.dormelio.contentcapture.CaptureBacklogCallback;
import com.dormelio.contentcapture.CaptureFeedSubscription;
import com.dormelio.contentcapture.CaptureTextInput;
import com.dormelio.contentcapture.ContentCapture;
import com.dormelio.contentcapture.ContentCaptureProvider;
import com.dormelio.engine.ConferencingEngine;
import com.dormelio.framework.feature.ActionFeature;
import com.dormelio.framework.feature.ActionFeatureEvent;
import com.dormelio.framework.feature.ActionFeatureListener;
import com.dormelio.framework.feature.ActionParameterDescriptor;
import com.dormelio.framework.feature.BooleanFeature;
import com.dormelio.framework.feature.FeatureBroker;
import com.dormelio.framework.feature.FeaturePathSupport;
import com.dormelio.framework.feature.ListFeature;
import com.dormelio.framework.feature.MetaDataEvent;
import com.dormelio.framework.feature.MetaDataListener;
import com.dormelio.framework.imps.Imps;
import com.dormelio.framework.session.CRParticipant;
import com.dormelio.framework.session.CRPermissionFactory;
import com.dormelio.framework.session.CRPermissionScope;
import com.dormelio.framework.session.CRSession;
import com.dormelio.framework.session.listener.CRParticipantAdapter;
import com.dormelio.framework.session.listener.CRPermissionChangeListener;
import com.dormelio.framework.session.listener.event.CRParticipantEvent;
import com.dormelio.framework.session.listener.event.CRPermissionChangeEvent;
import com.dormelio.framework.session.listener.event.CRPermissionChangeEventType;
import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.chat.Address;
import com.dormelio.groupware.chat.Chat;
import com.dormelio.groupware.chat.ChatProtocol;
import com.dormelio.groupware.feature.chat.SimpleChatMessage;
import com.dormelio.groupware.imps.PlaybackTimeAPI;
import com.dormelio.groupware.imps.PlaybackTimeListener;
import com.dormelio.groupware.imps.PublishUrlAPI;
import com.dormelio.groupware.imps.module.PresentationModeAPI;
import com.dormelio.groupware.module.AbstractClientModule;
import com.dormelio.groupware.module.ClientModule;
import com.dormelio.groupware.module.PermissionFeatureFactory;
import com.dormelio.gui.swing.DialogParentProvider;
import com.dormelio.jinx.ClientEvent;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.ClientListener;
import com.dormelio.jinx.provider.ClientProvider;
import com.dormelio.util.ComponentRegistrar;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.SwingRunnerSupport;
import com.dormelio.util.log.LogSupport;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.Icon;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

@Singleton
public class ChatModule extends AbstractClientModule
	implements ModulePublisherInfo, PropertyChangeListener, ClientModule, ChatTerminalListener,
		CRPermissionChangeListener, CaptureTextInput, CaptureBacklogCallback
	{
	private static final String MODULE_NAME = "Chat";
	/**
	 * Every feature path and notice path is composed under this root, e.g. "/chat" plus "messages"
	 * for the message list.
	 */
	private static final String FEATURE_BASE_PATH = "/chat";

	// notices posted by this module
	private static final String MSG_RECV_NOTICE = FEATURE_BASE_PATH + "/notice/messageReceived";
	/**
	 * These notice paths are announced in createFeatures and sent from messageRecieved;
	 * RESET_NOTICE is sent from the playback listener's resetSession.
	 */
	private static final String PRIV_MSG_RECV_NOTICE = FEATURE_BASE_PATH + "/notice/privateMessageReceived";
	private static final String RESET_NOTICE = FEATURE_BASE_PATH + "/notice/reset";
	private static final String ROOM_ANNOUNCEMENT_RECV_NOTICE = FEATURE_BASE_PATH + "/notice/roomAnnouncement";

	/**
	 * Handed to the terminal in initTerminal as its message length limit.
	 */
	public static final int MAX_MESSAGE_LENGTH = 1500;

	private final I18n i18n = I18n.create(this);
	private Imps imps;
	private ErrorHandler errorHandler;
	private ChatTerminal terminal;
	/**
	 * Kept so that detach can remove the presentation listener from the same API instance that
	 * attach added it to.
	 */
	private PresentationModeAPI presentAPI = null;
	private PlaybackTimeListener playbackTimeListener;
	private Provider<SendChatMessageCmd> sendCmdProvider;
	private DialogParentProvider parentProvider;
	/**
	 * Set in attach and nulled in detach; updateFeatures and ChatAnnotationProvider check for null
	 * so they behave sensibly outside that window.
	 */
	private ClientList clients;
	private ChairProtocol chairProtocol;
	private ClientProvider clientProvider;
	private ConferencingEngine confEngine;
	private FeaturePathSupport pathSupport;
	private FeatureBroker broker;
	/**
	 * All feature fields stay null until createFeatures runs from setupUI; updateFeatures uses the
	 * participants action as its signal that they exist.
	 */
	private BooleanFeature supervisedFeature;
	private ListFeature<SimpleChatMessage> messagesFeature;
	private ListFeature<CRParticipant> forbiddenParticipantsFeature;
	/**
	 * Held only so detach can unregister the same listener instance.
	 */
	private ClientListener clientListener;
	// when false, the user hasn't input chat since we last read it
	private BooleanFeature chatActiveFeature;
	private BooleanFeature enableEmoticonsControlFeature;
	private BooleanFeature showEmoticonsFeature;
	private ActionFeature sendMessageToRoomFeature;
	private ActionFeature sendMessageToParticipantsFeature;
	private ActionFeature sendRoomAnnouncementFeature;
	private ActionFeature sendMessageToModeratorsFeature;
	private ChatPublisher msgPublisher;
	/**
	 * Registered lazily by getContentCapture the first time capture is active, then reused.
	 */
	private ContentCapture contentCapture = null;
	private ContentCaptureProvider contentCaptureProvider;
	private CRSession session;
	private PermissionFeatureFactory permissionFeatureFactory;
	private ChatPermissionDelegate chatPermissionDelegate;


	/**
	 * Offered to the imps registry in start. publishURL posts a URL as an ordinary room message by
	 * firing the room action's listeners with the same "body" and "toRoom" keys that listener
	 * reads.
	 */
	class PublishAPI implements PublishUrlAPI
		{
		@Override
		public String getProvider()
			{
			return i18n.getString(StringsProperties.CHATMODULE_PUBLISHAPI_WEBPROVIDERNAME);
			}

		@Override
		public byte getTier()
			{
			return IMPS_TIER_FULL;
			}

		@Override
		public void publishURL(String url)
			{
			// The room action is published only while the terminal is connected (see
			// updateFeatures), so a URL published while offline is silently dropped.
			if(sendMessageToRoomFeature != null && sendMessageToRoomFeature.isPublished())
				{
				Map<String, Object> params = new TreeMap<String, Object>();
				params.put("body", url);
				params.put("toRoom", "this_room");
				sendMessageToRoomFeature.fireActionFeatureListeners(params);
				}
			}
		}

	/**
	 * Set to null in stop, after the API is revoked; isConfigured reports exactly this.
	 */
	private PublishAPI publishAPI = new PublishAPI();

	/**
	 * Any presentation-mode change triggers a full feature refresh; attach adds it and detach
	 * removes it.
	 */
	private class PresentationStateListener implements ChangeListener
		{
		@Override
		public void stateChanged(ChangeEvent ev)
			{
			// we could opt to disable chat here
			updateState();
			}
		}

	private ChangeListener presentListener = new PresentationStateListener();

	@Inject
	public void initContentCaptureProvider(ContentCaptureProvider contentCaptureProvider)
		{
		this.contentCaptureProvider = contentCaptureProvider;
		}

	/**
	 * Builds the playback listener here, but it touches broker and messagesFeature only when
	 * resetSession is called after attach, by which time injection has filled those fields.
	 */
	@Inject
	public ChatModule()
		{
		playbackTimeListener = new PlaybackTimeListener()
		{
			@Override
			public void setLinearity(Linearity spd)
				{
				}

			@Override
			public void resetSession()
				{
				// messagesFeature is null before setupUI, so a reset arriving that early only
				// sends the notice.
				if(messagesFeature != null)
				{
					messagesFeature.clear();
				}
				broker.sendNotification(ChatModule.this, RESET_NOTICE, "", 0L);
				}
		};
		}

	@Inject
	protected void initSession(CRSession session)
		{
		this.session = session;
		}

	@Inject
	protected void initChairProtocol(ChairProtocol chairProtocol)
		{
		this.chairProtocol = chairProtocol;
		}

	@Inject
	protected void initParentProvider(DialogParentProvider dpp)
		{
		parentProvider = dpp;
		}

	@Inject
	public void initChatPublisher(ChatPublisher pub)
		{
		msgPublisher = pub;
		}

	@Inject
	public void initSendCmdProvider(Provider<SendChatMessageCmd> sendCmd)
		{
		sendCmdProvider = sendCmd;
		}

	@Inject
	public void initClientProvider(ClientProvider cp)
		{
		clientProvider = cp;
		}

	@Inject
	public void initConferencingEngine(ConferencingEngine ce)
		{
		confEngine = ce;
		}

	@Inject
	public void initImps(Imps imps)
		{
		this.imps = imps;
		}

	/**
	 * Registers this module with the registrar as soon as it is injected, before any lifecycle
	 * call.
	 */
	@Inject
	public void initComponentRegistrar(ComponentRegistrar registrar)
		{
		registrar.registerComponent(this);
		}

	@Inject
	public void initPathSupport(FeaturePathSupport pathSupport)
		{
		this.pathSupport = pathSupport;
		}

	@Inject
	public void initFeatureBroker(FeatureBroker broker)
		{
		this.broker = broker;
		}

	/**
	 * Configures the terminal's length limit and protocol as it is injected, so the terminal is
	 * ready before attach calls createChannels.
	 */
	@Inject
	public void initTerminal(ChatTerminal terminal)
		{
		this.terminal = terminal;
		this.terminal.setMaxMsgLength(MAX_MESSAGE_LENGTH);
		this.terminal.setProtocol(new ChatProtocol());
		}

	@Inject
	public void initErrorHandler(ErrorHandler errHandler)
		{
		this.errorHandler = errHandler;
		}

	@Inject
	protected void initPermissionFeatureFactory(PermissionFeatureFactory permissionFeatureFactory)
		{
		this.permissionFeatureFactory = permissionFeatureFactory;
		}

	@Inject
	public void initChatPermissionDelegate(ChatPermissionDelegate chatPermissionDelegate)
		{
		this.chatPermissionDelegate = chatPermissionDelegate;
		}

	@Override
	public String getNameOfModule()
		{
		return MODULE_NAME;
		}

	@Override
	public String getDisplayNameOfModule()
		{
		return i18n.getString(StringsProperties.CHATMODULE_TITLE);
		}

	@Override
	public Icon getModuleIcon()
		{
		return i18n.getIcon(StringsProperties.CHATMODULE_TOOLICON);
		}

	/**
	 * Checks if the reported direct messaging floor status has changed. If it has, transmits the change.
	 * 
	 */
	protected void sendChatEnabledStatusUpdateMessage(Boolean oldValue, Boolean newValue)
		{
		if(oldValue != newValue)
			{
			// A null new value carries no status to transmit.
			if(newValue != null)
				{
				msgPublisher.sendEnabledStatusChangeMessage(newValue);
				}
			}
		}

	/**
	 * Maintains the list of participants the local user may not message privately. Without
	 * ChatPermission, every non-chair participant is forbidden; with it, the list is empty. For
	 * example, in a room with one chair and three others, a restricted user gets those three in
	 * the list. Returns early before setupUI, when the feature does not exist.
	 */
	protected void updateForbiddenParticipants()
		{
		if(forbiddenParticipantsFeature == null)
			{
			return;
			}
		// With no local participant yet, the user is treated as unrestricted; the same rule is
		// used in updateFeatures and the room action.
		boolean unrestricted = (session.getMe() == null) ? true : session.getPermissionValue("ChatPermission",
			session.getMe().getID());
		if(unrestricted)
			{
			forbiddenParticipantsFeature.clear();
			}
		else
			{
			List<CRParticipant> nonchairs = new ArrayList<CRParticipant>();
			Iterator<CRParticipant> it = session.getParticipantIterator();

			for(; it.hasNext();)
				{
				CRParticipant p = it.next();

				if(!p.isChair())
					{
					nonchairs.add(p);
					}
				}

			// assign replaces the whole list, so participants who became chairs drop out on
			// recomputation.
			forbiddenParticipantsFeature.assign(nonchairs);
			}
		}

	/**
	 * True from construction until stop clears publishAPI.
	 */
	public boolean isConfigured()
		{
		return (publishAPI != null);
		}

	void updateState()
		{
		updateFeatures();
		}

	void postAnnouncement(String message)
		{
		}

	/**
	 * Listens for both permissions; onPermissionValueChange responds to either by refreshing
	 * feature publication.
	 */
	public void sessionStart()
		{
		session.addPermissionChangeListener("ChatPermission", this);
		session.addPermissionChangeListener("ChairPermission", this);
		}

	/**
	 * Publishes the URL API for other modules. It prepares a send command from the provider with
	 * this module and the session, then registers the provider itself with the conferencing
	 * engine.
	 */
	public void start()
		{
		imps.provideAPI(PublishUrlAPI.class, publishAPI);

		SendChatMessageCmd sendCmd = sendCmdProvider.get();
		sendCmd.setChatModule(this);
		sendCmd.setSession(session);

		confEngine.registerCommand(sendCmdProvider);
		}

	/**
	 * Wires the module to the live client list. clients must be assigned first, because each
	 * listener added here reads that field.
	 */
	public void attach()
		{
		clients = clientProvider.get().getClientList();
		clients.addPropertyChangeListener("chair", this);
		clients.setProperty("directMessagingChatActive", true);

		// Only the local client is of interest: when it is added, changes to its
		// directMessagingFloor property are forwarded to the server via
		// sendChatEnabledStatusUpdateMessage.
		clients.addClientListener(clientListener = new ClientListener()
		{
			@Override
			public void onRemoveClient(ClientEvent e)
				{
				}

			@Override
			public void onAddClient(ClientEvent e)
				{
				if(e.isMe())
					{
					clients.getMyClient().addPropertyChangeListener("directMessagingFloor",
						new PropertyChangeListener()
						{
							public void propertyChange(PropertyChangeEvent evt)
								{
								// Propogate the new value to the server.
								sendChatEnabledStatusUpdateMessage((Boolean)evt.getOldValue(), (Boolean)evt.getNewValue());
								}
						});
					}
				}
		});

		clients.addPropertyChangeListener("directMessagingMonitored", this);
		clients.addPropertyChangeListener("directMessagingEmoticonsEnabled", this);
		// ChatAnnotationProvider converts each client's directMessagingActive property into the
		// ChatActivityAnnotation value that is registered on the next line with 0 as its value.
		clients.addPropertyChangeListener((byte)0, new ChatAnnotationProvider());
		session.registerAnnotation("ChatActivityAnnotation", 0);

		terminal.createChannels();

		// Presentation mode and playback time are optional services; when no provider exists,
		// their listeners are simply not installed.
		presentAPI = imps.findBest(PresentationModeAPI.class);
		if(presentAPI != null)
			{
			presentAPI.addPresentationStateListener(presentListener);
			}

		PlaybackTimeAPI playbackTimeApi = imps.findBest(PlaybackTimeAPI.class);
		if(playbackTimeApi != null)
			{
			playbackTimeApi.addPlaybackTimeListener(playbackTimeListener);
			}

		// The delegate needs the client provider and session before it is registered as a listener
		// and as the backing source for the ChatPermission permission below.
		chatPermissionDelegate.setClientProvider(clientProvider);
		chatPermissionDelegate.setSession(session);
		// Any permission value change reported by the delegate refreshes both feature publication
		// and the forbidden-recipient list.
		chatPermissionDelegate.addListener(new CRPermissionChangeListener()
		{
			@Override
			public void onPermissionValueChange(CRPermissionChangeEvent event)
				{
				updateFeatures();
				updateForbiddenParticipants();
				}

			@Override
			public void onPermissionDefaultChange(CRPermissionChangeEvent event)
				{
				}
		});
		// The delegate is told about both per-client values and the default value of its property.
		clients.addPropertyChangeListener(chatPermissionDelegate.getPropertyName(), (byte)0,
			chatPermissionDelegate);
		clients.addDefaultPropertyChangeListener(chatPermissionDelegate.getPropertyName(), (byte)0,
			chatPermissionDelegate);
		// Registers ChatPermission as a per-participant permission whose values come from the
		// delegate.
		CRPermissionFactory permissionFactory = new CRPermissionFactory("ChatPermission", "ChatPermission",
			CRPermissionScope.PARTICIPANT, chatPermissionDelegate);
		session.registerPermission(permissionFactory);
		// A newcomer may be a non-chair, who must be added to the forbidden list when the local
		// user is restricted.
		session.addParticipantListener(new CRParticipantAdapter()
		{
			@Override
			public void onParticipantJoinedRoom(CRParticipantEvent event)
				{
				updateForbiddenParticipants();
				}
		});
		session.addPermissionChangeListener("ChatPermission", new CRPermissionChangeListener()
		{
			@Override
			public void onPermissionDefaultChange(CRPermissionChangeEvent event)
				{
				}

			@Override
			public void onPermissionValueChange(CRPermissionChangeEvent event)
				{
				// Losing permission clears the local client's active-chat flag right away.
				// Regaining it restores the flag only when the terminal is connected and the user
				// still has pending chat input, as recorded in chatActiveFeature.
				if(event.getValueChange() == CRPermissionChangeEventType.TRUE_TO_FALSE)
					{
					ClientInfo ci = clients.getMyClient();
					if(ci != null)
						{
						ci.setProperty("directMessagingActive", false);
						}
					}
				else if(event.getValueChange() == CRPermissionChangeEventType.FALSE_TO_TRUE)
					{
					if(terminal == null || terminal.isConnected() == false)
						{
						return;
						}

					boolean chatActive = chatActiveFeature.getValue();
					if(chatActive)
						{
						ClientInfo ci = clients.getMyClient();
						ci.setProperty("directMessagingActive", true);
						}
					}
				}
		});
		}

	/**
	 * createFeatures must run first: updateFeatures returns early while the participants action is
	 * still null.
	 */
	public void setupUI()
		{
		createFeatures();
		updateFeatures();
		}

	/**
	 * Only unpublishes; the feature objects and their listeners remain, so a later setupUI creates
	 * new ones.
	 */
	public void cleanupUI()
		{
		revokeFeatures();
		}

	/**
	 * Removes listeners from the playback and presentation APIs and from the client list, then
	 * clears clients. After that, updateFeatures reads supervision and emoticon lock as false and
	 * ChatAnnotationProvider ignores events.
	 */
	public void detach()
		{
		PlaybackTimeAPI playbackTimeApi = imps.findBest(PlaybackTimeAPI.class);
		if(playbackTimeApi != null)
			{
			playbackTimeApi.removePlaybackTimeListener(playbackTimeListener);
			}
		if(presentAPI != null)
			{
			presentAPI.removePresentationStateListener(presentListener);
			}

		session.deRegisterAnnotation("ChatActivityAnnotation");

		clients.removePropertyChangeListener("directMessagingFloor", this);
		clients.removePropertyChangeListener("chair", this);
		clients.removePropertyChangeListener("directMessagingMonitored", this);
		clients.removePropertyChangeListener("directMessagingEmoticonsEnabled", this);
		clients.removeClientListener(clientListener);
		clients = null;
		}

	/**
	 * Withdraws the URL API and clears publishAPI, after which isConfigured returns false and
	 * PublishAPI is no longer reachable through imps.
	 */
	public void stop()
		{
		imps.revokeAPI(PublishUrlAPI.class, publishAPI);
		publishAPI = null;
		}

	/**
	 * Creates every /chat feature and attaches its listener, then announces the notices.
	 * Publication is left to updateFeatures, except showEmoticons, which is published at once.
	 */
	private void createFeatures()
		{
		supervisedFeature = broker.createBooleanFeature(this,
			pathSupport.composePath(FEATURE_BASE_PATH, "supervised"), false, false, "supervised",
			"whether chat is supervised");
		chatActiveFeature = broker.createBooleanFeature(this, pathSupport.composePath(FEATURE_BASE_PATH,
			"chatActive"), true, false, "chatActive", "whether the user has pending chat input");
		// Copies chatActive into the local client's directMessagingActive property, but only while
		// the terminal is connected and the local client exists. It sets the property only when
		// the value differs, so repeated equal values cause no property traffic.
		chatActiveFeature.addValueChangeListener(new MetaDataListener()
		{
			@Override
			public void metaDataChanged(MetaDataEvent ev)
				{
				if(terminal == null || terminal.isConnected() == false)
					{
					return;
					}

				ClientList clients = clientProvider.get().getClientList();
				ClientInfo ci = clients.getMyClient();
				if(ci == null)
					{
					return;
					}

				boolean nowActive = (Boolean)ev.getNewValue();
				boolean wasActive = ci.getProperty("directMessagingActive", false);
				if(wasActive != nowActive)
					{
					ci.setProperty("directMessagingActive", nowActive);
					}
				}
		});

		// Pushes the toggle to the shared directMessagingEmoticonsEnabled property. propertyChange
		// then copies the broadcast value back into this feature and showEmoticons, so every
		// client converges on one value.
		enableEmoticonsControlFeature = broker.createBooleanFeature(this,
			pathSupport.composePath(FEATURE_BASE_PATH, "enableEmoticonsControl"), true, true,
			i18n.getString(StringsProperties.CHAT_ENABLE_EMOTICONS), null);
		enableEmoticonsControlFeature.addValueChangeListener(new MetaDataListener()
		{
			public void metaDataChanged(final MetaDataEvent event)
				{
				clients.setProperty("directMessagingEmoticonsEnabled", (Boolean)event.getNewValue());
				}
		});

		showEmoticonsFeature = broker.createBooleanFeature(this, pathSupport.composePath(FEATURE_BASE_PATH,
			"showEmoticons"), true, true, null, null);
		broker.setFeaturePublished(showEmoticonsFeature, true);

		forbiddenParticipantsFeature = broker.createListFeature(this, pathSupport.composePath(FEATURE_BASE_PATH,
			"forbiddenParticipants"), CRParticipant.class, null, "forbiddenParticipants", null);
		messagesFeature = broker.createListFeature(this, pathSupport.composePath(FEATURE_BASE_PATH, "messages"),
			SimpleChatMessage.class, null, "messages", null);

		// These two descriptors are shared by several actions, so the "body" key means the same
		// thing in each of them.
		ActionParameterDescriptor sendMsgBodyDesc = new ActionParameterDescriptor("body",
			ActionParameterDescriptor.Type.STRING);
		ActionParameterDescriptor toRoomDesc = new ActionParameterDescriptor("toRoom",
			ActionParameterDescriptor.Type.STRING);

		String path = pathSupport.composePath(FEATURE_BASE_PATH, "sendMessageToRoom");
		String name = i18n.getString(StringsProperties.CHATBEAN_SEND);
		String desc = i18n.getString(StringsProperties.CHATBEAN_SENDTIP);
		ActionParameterDescriptor[] params = new ActionParameterDescriptor[] { sendMsgBodyDesc, toRoomDesc };
		sendMessageToRoomFeature = broker.createActionFeature(this, path, params, name, desc);
		// toRoom defaults to "this_room". An unrestricted user sends to ToAll, or to ToAllRooms
		// when toRoom is "all_rooms" in any case. A restricted user's text always goes to the
		// chairs instead, whatever toRoom says. For example, a restricted user sending "hi" with
		// all_rooms reaches only the moderators.
		sendMessageToRoomFeature.addActionFeatureListener(new ActionFeatureListener()
		{
			@Override
			public void actionPerformed(ActionFeatureEvent ev)
				{
				String text = ev.getParameterAs(String.class, "body");
				String toRoom = ev.getParameterAs(String.class, "toRoom");
				if(toRoom == null)
					{
					toRoom = "this_room";
					}

				ToSelection to = new ToAll();

				boolean unrestricted = (session.getMe() == null) ? true : session.getPermissionValue("ChatPermission",
					session.getMe().getID());
				if(unrestricted)
					{
					if(toRoom.equalsIgnoreCase("all_rooms"))
						{
						to = new ToAllRooms();
						}
					terminal.send(to, text, false, errorHandler);
					}
				else
					{
					Chair chair = chairProtocol.fetchChair(session.getConnection());

					Collection<CRParticipant> chairListCollection = new ArrayList<CRParticipant>();
					for(ClientInfo clientInfo : chair.getClients())
						{
						chairListCollection.add(new CRParticipant(session, clientInfo));
						}

					ToChairs toChairs = new ToChairs(chair, errorHandler, "sendMessageToModeratorsFeature", i18n);
					terminal.send(toChairs, text, false, errorHandler);
					}
				}
		});

		String path1 = pathSupport.composePath(FEATURE_BASE_PATH, "sendMessageToModerators");
		String name1 = i18n.getString(StringsProperties.CHATBEAN_SEND);
		String desc1 = i18n.getString(StringsProperties.CHATBEAN_SENDTIP);
		ActionParameterDescriptor[] params1 = new ActionParameterDescriptor[] { sendMsgBodyDesc };
		sendMessageToModeratorsFeature = broker.createActionFeature(this, path1, params1, name1, desc1);
		// Sends the body to the chairs currently reported by the chair protocol for this
		// connection.
		sendMessageToModeratorsFeature.addActionFeatureListener(new ActionFeatureListener()
		{
			@Override
			public void actionPerformed(ActionFeatureEvent ev)
				{
				String text = ev.getParameterAs(String.class, "body");
				Chair chair = chairProtocol.fetchChair(session.getConnection());
				ToChairs to = new ToChairs(chair, errorHandler, "sendMessageToModeratorsFeature", i18n);
				terminal.send(to, text, false, errorHandler);
				}
		});

		String path2 = pathSupport.composePath(FEATURE_BASE_PATH, "sendRoomAnnouncement");
		String name2 = i18n.getString(StringsProperties.ROOM_ANNOUNCE_ACTION);
		String desc2 = i18n.getString(StringsProperties.CHATBEAN_SENDTIP);
		// Built without parameter descriptors: callers pass body and target as a Map in the
		// event's user data, which the listener reads instead of typed parameters.
		sendRoomAnnouncementFeature = broker.createActionFeature(this, path2, name2, desc2);
		sendRoomAnnouncementFeature.setInteractive(true);

		sendRoomAnnouncementFeature.addActionFeatureListener(new ActionFeatureListener()
		{
			@Override
			public void actionPerformed(ActionFeatureEvent ev)
				{
				// Any user data that is not a Map leaves both body and toRoom null, so the dialog
				// opens empty.
				Map<String, Object> params = ev.getUserData() instanceof Map<?, ?>
					? (Map<String, Object>)ev.getUserData() : null;

				final String body = params != null ? (String)params.get("body") : null;
				final String toRoom = params != null ? (String)params.get("toRoom") : null;

				// The dialog is created on the Swing thread. When no target is given, it is shown
				// so the user can compose and choose the target; when toRoom is set, it is built
				// with the body but not shown, and its state is used directly.
				SwingRunnerSupport.invokeLater(new Runnable()
				{
					@Override
					public void run()
						{
						final SendAnnouncementDialog rad = new SendAnnouncementDialog(parentProvider.getDialogParent(),
							body);
						if(toRoom == null)
							{
							rad.show();
							}
						// Checked after the dialog returns, because the action may have been
						// unpublished (e.g. on disconnect) while it was open.
						if(sendRoomAnnouncementFeature.isPublished() == false)
							{
							return;
							}
						if(rad.wasCanceled() == false)
							{
							String message = rad.getMessageText();
							// An explicit toRoom overrides the dialog's all-rooms choice:
							// "all_rooms" forces ToAllRooms, "moderators" forces the chairs, and
							// any other value keeps the dialog's choice. The true argument here
							// differs from the false passed by the other actions.
							ToSelection to = rad.getToAllRooms() ? new ToAllRooms() : new ToAll();
							if(toRoom != null && toRoom.equalsIgnoreCase("all_rooms"))
								{
								to = new ToAllRooms();
								}
							else if(toRoom != null && toRoom.equalsIgnoreCase("moderators"))
								{
								Chair chair = chairProtocol.fetchChair(session.getConnection());
								to = new ToChairs(chair, errorHandler, "sendRoomAnnouncementFeature", i18n);
								}
							terminal.send(to, message, true, errorHandler);
							}
						}
				});
				}
		});
		String path3 = pathSupport.composePath(FEATURE_BASE_PATH, "sendMessageToParticipants");
		String name3 = i18n.getString(StringsProperties.CHATBEAN_SEND);
		String desc3 = i18n.getString(StringsProperties.CHATBEAN_SENDTIP);
		// Accepts only participants other than the local user who are visible; null and any other
		// type are rejected.
		ActionParameterDescriptor.Validator toValidator = new ActionParameterDescriptor.Validator()
		{
			@Override
			public boolean isValid(Object val)
				{
				if(val == null)
					{
					return false;
					}
				else if(val instanceof CRParticipant)
					{
					CRParticipant part = (CRParticipant)val;
					if(part.isMe())
						{
						return false;
						}
					else if(part.isVisible() == false)
						{
						return false;
						}
					return true;
					}
				else
					{
					return false;
					}
				}
		};

		// Requires at least one recipient, with no practical upper bound.
		ActionParameterDescriptor sendMsgToDesc = new ActionParameterDescriptor("recipients",
			ActionParameterDescriptor.Type.PARTICIPANT, 1, Integer.MAX_VALUE, i18n
				.getString(StringsProperties.CHATBEAN_TOTIP), toValidator);
		params = new ActionParameterDescriptor[] { sendMsgToDesc, sendMsgBodyDesc };
		sendMessageToParticipantsFeature = broker
			.createActionFeature(this, path3, params, name3, desc3);
		// If any recipient is in the forbidden list, the whole send is abandoned with an error
		// log, not just that recipient. For example, with forbidden [B], recipients [A, B] sends
		// nothing.
		sendMessageToParticipantsFeature.addActionFeatureListener(new ActionFeatureListener()
		{
			@Override
			public void actionPerformed(ActionFeatureEvent ev)
				{
				Collection<CRParticipant> recipients = ev.getParameterAsCollectionOf(CRParticipant.class,
					"recipients");
				for(int i = 0; i < forbiddenParticipantsFeature.size(); i++)
					{
					if(recipients.contains(forbiddenParticipantsFeature.get(i)))
						{
						LogSupport.error("Attempted to send a message to a forbidden participant: "
							+ forbiddenParticipantsFeature.get(i).toString());
						return;
						}
					}
				String text = ev.getParameterAs(String.class, "body");
				ToParticipants to = new ToParticipants(recipients);
				to.initErrorHandler(errorHandler);
				to.initI18n(i18n);
				terminal.send(to, text, false, errorHandler);
				}
		});

		// The permission feature is created only when a factory was injected, and it is published
		// at /chat/chatPermission.
		if(permissionFeatureFactory != null)
			{
			BooleanFeature bf = permissionFeatureFactory.createPermissionFeature(this, "ChatPermission",
				"/chat/chatPermission", i18n.getString(StringsProperties.CHATMODULE_COLUMNTITLE), "Chat", i18n);
			bf.setAccessibleName(i18n.getString(StringsProperties.CHATMODULE_COLUMNTITLE_ACCESSIBLENAME));
			}

		// announce the notifications we might post
		broker.announceNotification(this, MSG_RECV_NOTICE);
		broker.announceNotification(this, PRIV_MSG_RECV_NOTICE);
		broker.announceNotification(this, ROOM_ANNOUNCEMENT_RECV_NOTICE);
		}

	/**
	 * Entry point for sending without the UI. It maps messageType, case-insensitively, to one
	 * action and fires that action's listeners with a parameter map. It throws when messageType is
	 * null or unknown, or when the chosen action is missing or unpublished.
	 */
	public void sendChat(String messageType, ToSelection to, String text, boolean announce)
		throws Exception
		{
		if(messageType == null)
			{
			throw new IllegalArgumentException("Chat Message Type was not provided.");
			}

		// The announcement path passes messageType as toRoom, so sendChat("moderators", null, "x",
		// true) reaches the chairs. With "announcement" as the type, the dialog's state decides
		// the target because the dialog is not shown.
		if(announce == true || messageType.equalsIgnoreCase("announcement"))
			{
			if(sendRoomAnnouncementFeature == null || sendRoomAnnouncementFeature.isPublished() == false)
				{
				throw new Exception("sendChat: sendRoomAnnouncementFeature is not published.");
				}

			Map<String, Object> params = new HashMap<String, Object>();
			params.put("body", text);
			params.put("toRoom", messageType);
			// passed as user data, which the announcement listener reads
			sendRoomAnnouncementFeature.fireActionFeatureListeners((Object)params);
			}
		else
			{
			// "this_room" and "all_rooms" fire the same room action; the toRoom value makes the
			// listener choose ToAll or ToAllRooms.
			if(messageType.equalsIgnoreCase("this_room"))
				{
				if(sendMessageToRoomFeature == null || sendMessageToRoomFeature.isPublished() == false)
					{
					throw new Exception("sendChat: sendMessageToRoomFeature is not published.");
					}

				Map<String, Object> params = new HashMap<String, Object>();
				params.put("body", text);
				params.put("toRoom", messageType);
				sendMessageToRoomFeature.fireActionFeatureListeners(params);
				}
			else if(messageType.equalsIgnoreCase("all_rooms"))
				{
				if(sendMessageToRoomFeature == null || sendMessageToRoomFeature.isPublished() == false)
					{
					throw new Exception("sendChat: sendMessageToRoomFeature is not published.");
					}

				Map<String, Object> params = new HashMap<String, Object>();
				params.put("body", text);
				params.put("toRoom", messageType);
				sendMessageToRoomFeature.fireActionFeatureListeners(params);
				}
			else if(messageType.equalsIgnoreCase("moderators"))
				{
				if(sendMessageToModeratorsFeature == null || sendMessageToModeratorsFeature.isPublished() == false)
					{
					throw new Exception("sendChat: sendMessageToModeratorsFeature is not published.");
					}

				Map<String, Object> params = new HashMap<String, Object>();
				params.put("body", text);
				sendMessageToModeratorsFeature.fireActionFeatureListeners(params);
				}
			else if(messageType.equalsIgnoreCase("selected_participants"))
				{
				if(sendMessageToParticipantsFeature == null || sendMessageToParticipantsFeature.isPublished() == false)
					{
					throw new Exception("sendChat: sendMessageToParticipantsFeature is not published.");
					}

				Map<String, Object> params = new HashMap<String, Object>();
				params.put("body", text);
				// to is cast to ToParticipants here, so any other selection type throws
				// ClassCastException.
				params.put("recipients", ((ToParticipants)to).getToList());
				sendMessageToParticipantsFeature.fireActionFeatureListeners(params);
				}
			else
				{
				throw new Exception("sendChat: Unknown Chat Message Type - " + messageType);
				}

			}
		}

	/**
	 * Recomputes publication from live state. Room and participant messages need a connected
	 * terminal; announcements and moderator messages need both a connection and chair status. The
	 * emoticon control is shown only to chairs, and its publication is left untouched while the
	 * emoticon lock property is true.
	 */
	private void updateFeatures()
		{
		if(sendMessageToParticipantsFeature == null)
			{
			return;
			}

		// A missing local participant counts as not a chair.
		boolean chaired = (session.getMe() == null) ? false : session.getMe().isChair();

		boolean connected = (terminal == null) ? false : terminal.isConnected();
		boolean supervised = (clients == null) ? false : clients.getProperty("directMessagingMonitored", false);
		boolean unrestricted = (session.getMe() == null) ? true : session.getPermissionValue("ChatPermission",
			session.getMe().getID());
		boolean emoticonStateLocked = (clients == null) ? false
			: clients.getProperty("directMessagingEmoticonsLockState", false);

		supervisedFeature.setValue(supervised);
		broker.setFeaturePublished(supervisedFeature, true);

		broker.setFeaturePublished(chatActiveFeature, true);
		broker.setFeaturePublished(messagesFeature, true);
		broker.setFeaturePublished(forbiddenParticipantsFeature, true);
		broker.setFeaturePublished(sendMessageToRoomFeature, connected);
		broker.setFeaturePublished(sendMessageToParticipantsFeature, connected);
		broker.setFeaturePublished(sendRoomAnnouncementFeature, connected && chaired);
		broker.setFeaturePublished(sendMessageToModeratorsFeature, connected && chaired);

		if(emoticonStateLocked == false)
			{
			broker.setFeaturePublished(enableEmoticonsControlFeature, chaired);
			}
		}

	private void revokeFeatures()
		{
		broker.setFeaturePublished(supervisedFeature, false);
		broker.setFeaturePublished(chatActiveFeature, false);
		broker.setFeaturePublished(messagesFeature, false);
		broker.setFeaturePublished(forbiddenParticipantsFeature, false);
		broker.setFeaturePublished(sendMessageToRoomFeature, false);
		broker.setFeaturePublished(sendMessageToParticipantsFeature, false);
		broker.setFeaturePublished(sendRoomAnnouncementFeature, false);
		broker.setFeaturePublished(sendMessageToModeratorsFeature, false);
		}

	/**
	 * Dispatches on property name: supervision changes refresh publication, emoticon changes
	 * update both emoticon features, and chair changes recompute the forbidden list.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent propertyChangeEvent)
		{
		String pn = propertyChangeEvent.getPropertyName();
		if(pn.equals("directMessagingMonitored"))
			{
			updateFeatures();
			}
		else if(pn.equals("directMessagingEmoticonsEnabled"))
			{
			Boolean newvalue = (Boolean)propertyChangeEvent.getNewValue();
			// A cleared property reads as emoticons off.
			newvalue = newvalue == null ? false : newvalue;
			enableEmoticonsControlFeature.setValue(newvalue);
			showEmoticonsFeature.setValue(newvalue);
			}
		else if(pn.equals("chair"))
			{
			updateForbiddenParticipants();
			}
		}

	/**
	 * Registers the text module only once capture is active; it returns null while capture is off
	 * and nothing was registered before.
	 */
	private ContentCapture getContentCapture()
		{
		if(contentCapture == null && contentCaptureProvider.get().isCapturingData())
			{
			contentCapture = contentCaptureProvider.get().registerTextModule("Chat", "Chat", this, this,
				i18n.getIcon("ChatBean.thinClientIcon"), (byte)4, (byte)60);
			}
		return contentCapture;
		}

	/**
	 * Stubbed method to satisfy the CaptureBacklogCallback interface. When content capture needs the full feed, or a
	 * portion of the feed, it will do so via this method.
	 * 
	 * @param subscription subscription to the content capture feed
	 */
	@Override
	public void captureBacklogCallback(CaptureFeedSubscription subscription)
		{
		// No-op
		}

	@Override
	public void textInput(String text)
		{
		// No-op
		}



	/**
	 * Forwards public messages to content capture under the sender's client address. It looks up a
	 * visible client by name first, then scans all clients by display name, where the last match
	 * wins. If no client matches, the address is -1.
	 */
	private void sendMessageToContentCapture(Chat msg)
		{
		if(!contentCaptureProvider.get().isCapturingData())
			{
			return;
			}
		String body = msg.getText();
		Address from = msg.getOriginator();
		StringBuffer hdr = new StringBuffer();
		if(msg.isPrivate())
			{
			// don't capture private chat
			return;
			}
		if(from.isMe())
			{
			hdr.append(i18n.getString(StringsProperties.CHATBEAN_ME));
			}
		else
			{
			hdr.append(from.getName());
			}
		hdr.append(" - " + body);
		if(contentCaptureProvider.get().isCapturingData())
			{
			ClientList cl = clientProvider.get().getClientList();
			ClientInfo fromClient = cl.getVisible(from.getName());
			short addr = -1;
			if(fromClient != null)
				{
				addr = fromClient.getAddress();
				}
			else
				{
				// The client list is locked while it is iterated, so its contents do not change
				// during the scan.
				synchronized(cl)
					{
					Iterator iter = cl.iterator();
					while(iter.hasNext())
						{
						fromClient = (ClientInfo)iter.next();
						if(fromClient.getDisplayName().equals(from.getName()))
							{
							addr = fromClient.getAddress();
							}
						}
					}
				}
			getContentCapture().setText(addr, body);
			}
		}

	/**
	 * Converts a Chat to the list feature's element type, keeping only recipients that have a name
	 * and are not BCC. For example, recipients [A as TO, unnamed TO, B as BCC] become ["A"].
	 */
	private static SimpleChatMessage simpleChatMessageFromChat(Chat c)
		{
		List<String> recipientNames = new ArrayList<String>();
		Iterator<Address> itr = c.getRecipients().iterator();
		while(itr.hasNext())
			{
			Address addr = itr.next();
			if(addr.getName().length() > 0 && addr.getType() != ChatProtocol.HDR_BCC)
				{
				recipientNames.add(addr.getName());
				}
			}
		return new SimpleChatMessage(c.getOriginator().getName(), c.getOriginator().getJinxAddress(),
			recipientNames, c.getText(), c.getTimestamp(), c.isAnnouncement(), c.isModeratorsMessage());
		}

	@Override
	public void welcome(Date time)
		{
		}

	@Override
	public void goodbye(Date time)
		{
		}

	/**
	 * Every incoming message is appended to the messages feature, passed to the publisher and
	 * offered to content capture. Announcements also open a display dialog and send the
	 * announcement notice, even when they are the user's own. Other messages send a private or
	 * public notice only when they come from someone else.
	 */
	@Override
	public void messageRecieved(Chat msg)
		{
		String notificationPath = null;

		if(msg.isAnnouncement())
			{
			final AnnouncementDisplayDialog ancdd = new AnnouncementDisplayDialog(parentProvider
				.getDialogParent(), msg);
			ancdd.show();

			notificationPath = ROOM_ANNOUNCEMENT_RECV_NOTICE;

			// In playback the announcement dialog is disposed by a Swing-context timer 3000 ms
			// after it opens, so replay is not blocked on user input.
			if(clientProvider.get().isPlayback())
				{
				// auto-close playback announcements after 3 seconds
				LightweightTimer closeTimer = new LightweightTimer(LightweightTimer.CONTEXT_SWING, new Runnable()
				{
					@Override
					public void run()
						{
						ancdd.dispose();
						}
				});
				closeTimer.scheduleIn(3000L);
				}
			}
		else if(!msg.isFromMe())
			{
			if(msg.isPrivate())
				{
				notificationPath = PRIV_MSG_RECV_NOTICE;
				}
			else
				{
				notificationPath = MSG_RECV_NOTICE;
				}
			}

		SimpleChatMessage scm = simpleChatMessageFromChat(msg);
		messagesFeature.add(scm);

		if(notificationPath != null)
			{
			broker.sendNotification(this, notificationPath, msg.getText(), msg.getTimestamp().getTime());
			}

		msgPublisher.sendRouterMessage(msg);
		sendMessageToContentCapture(msg);
		}

	/**
	 * A connection change alters which send actions may be published.
	 */
	@Override
	public void connectionChanged(boolean connected)
		{
		updateFeatures();
		}

	/**
	 * Maps each client's directMessagingActive property to the session's ChatActivityAnnotation: 1
	 * when active, 0 otherwise. Events for other properties, for unknown owners or after detach
	 * are ignored.
	 */
	private class ChatAnnotationProvider implements PropertyChangeListener
		{
		@Override
		public void propertyChange(PropertyChangeEvent evt)
			{
			if(clients == null)
				{
				return;
				}

			String propertyName = evt.getPropertyName();
			short ownerId = clients.getPropertyOwner(evt.getSource());
			ClientInfo ci = clients.get(ownerId);
			if(ci == null)
				{
				return;
				}

			if(propertyName.equals("directMessagingActive"))
				{
				boolean active = ci.getProperty("directMessagingActive", false);
				if(active)
					{
					session.setAnnotationValue(ownerId, "ChatActivityAnnotation", 1);
					}
				else
					{
					session.setAnnotationValue(ownerId, "ChatActivityAnnotation", 0);
					}
				}
			}
		}

	/**
	 * Called for ChatPermission and ChairPermission through the listeners added in sessionStart;
	 * both can change which features updateFeatures publishes.
	 */
	@Override
	public void onPermissionValueChange(CRPermissionChangeEvent event)
		{
		updateFeatures();
		}

	@Override
	public void onPermissionDefaultChange(CRPermissionChangeEvent event)
		{
		}
	}

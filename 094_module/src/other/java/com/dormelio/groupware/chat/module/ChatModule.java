/*
 * Runs the chat side of a conferencing client. It builds broker features for the message log, the
 * chat-active flag, the forbidden-participants list and four send actions, then publishes or hides
 * them based on connection state, chair status and the ChatPermission value. The @Inject setters
 * store collaborators, and the host calls start, attach and setupUI, and later cleanupUI, detach
 * and stop; attach wires the client-list, session and permission listeners, and setupUI creates
 * the features those listeners write to. Outgoing text goes from an action feature's listener into
 * a ToSelection and then terminal.send, and sendChat routes by message type into those same
 * actions. Incoming Chat objects reach messageRecieved, which records a SimpleChatMessage, fires a
 * broker notification and forwards the message to the ChatPublisher and, for non-private messages,
 * to content capture.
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
import com.dormelio.groupware.module.PermissionFeatureFactory;
import com.dormelio.gui.swing.DialogParentProvider;
import com.dormelio.jinx.ClientEvent;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.ClientListener;
import com.dormelio.jinx.Connection;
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

/**
 * Jinx-based text chat module for sending public messages, participant-to-participant private chat
 * and announcements.
 */
@Singleton
public class ChatModule extends AbstractClientModule
    implements ModulePublisherInfo, PropertyChangeListener, ChatTerminalListener, CaptureTextInput, CaptureBacklogCallback {
  /**
   * Returned by getNameOfModule and also passed as the module name when the ChatPermission column
   * feature is created.
   */
  private static final String MODULE_NAME = "Chat";
  /**
   * Prefix for every feature and notification path in this class, e.g. "/chat" plus
   * "/notice/reset" gives "/chat/notice/reset".
   */
  private static final String FEATURE_BASE_PATH = "/chat";

  /**
   * Sent when a message is received.
   */
  private static final String MSG_RECV_NOTICE = FEATURE_BASE_PATH + "/notice/messageReceived";

  /**
   * Sent when a message is sent privately to this client.
   */
  private static final String PRIV_MSG_RECV_NOTICE = FEATURE_BASE_PATH + "/notice/privateMessageReceived";

  /**
   * Sent when the session was reset for playback.
   */
  private static final String RESET_NOTICE = FEATURE_BASE_PATH + "/notice/reset";

  /**
   * Sent when a room announcement message is received.
   */
  private static final String ROOM_ANNOUNCEMENT_RECV_NOTICE = FEATURE_BASE_PATH + "/notice/roomAnnouncement";

  /**
   * Maximum chat message length, in characters.
   */
  public static final int MAX_MESSAGE_LENGTH = 1500;

  private final I18n i18n = I18n.create(this);
  private Imps imps;
  private ErrorHandler errorHandler;
  private ChatTerminal terminal;
  /**
   * Looked up in attach; it stays null when Imps offers no PresentationModeAPI, and then no
   * presentation listener is registered.
   */
  private PresentationModeAPI presentAPI = null;

  /**
   * Built in the constructor so the same instance can be added in attach and removed again in
   * detach.
   */
  private PlaybackTimeListener playbackTimeListener;

  /**
   * start takes one command from this provider to configure it, then registers the provider itself
   * with the conferencing engine.
   */
  private Provider<SendChatMessageCmd> sendCmdProvider;
  private DialogParentProvider parentProvider;
  /**
   * Set in attach and set back to null in detach; updateFeatures and ChatAnnotationProvider both
   * treat null as "not attached".
   */
  private ClientList clients;
  private ChairProtocol chairProtocol;
  private ClientProvider clientProvider;
  private ConferencingEngine confEngine;
  private FeaturePathSupport pathSupport;
  private FeatureBroker broker;

  /**
   * The four state features below stay null until setupUI runs createFeatures.
   */
  private BooleanFeature supervisedFeature;
  private ListFeature<SimpleChatMessage> messagesFeature;
  private ListFeature<CRParticipant> forbiddenParticipantsFeature;
  private BooleanFeature chatActiveFeature;

  /**
   * updateFeatures uses sendMessageToParticipantsFeature being null as the sign that no features
   * exist yet.
   */
  private ActionFeature sendMessageToRoomFeature;
  private ActionFeature sendMessageToParticipantsFeature;
  private ActionFeature sendRoomAnnouncementFeature;
  private ActionFeature sendMessageToModeratorsFeature;

  private ChatPublisher msgPublisher;

  // Content Capture
  private ContentCapture contentCapture = null;
  private ContentCaptureProvider contentCaptureProvider;

  private CRSession session;

  private PermissionFeatureFactory permissionFeatureFactory;

  /**
   * Backs the participant-scoped ChatPermission registered in attach and reports its value changes
   * to the listener added there.
   */
  private ChatPermissionDelegate chatPermissionDelegate;

  /**
   * Exposes URL publishing through Imps by posting the URL as an ordinary chat message to the
   * current room.
   */
  class PublishAPI implements PublishUrlAPI {
    public String getProvider() {
      return i18n.getString(StringsProperties.CHATMODULE_PUBLISHAPI_WEBPROVIDERNAME);
    }

    public byte getTier() {
      return 32;
    }

    public void publishURL(String url) {
      // Drops the URL without error when the room action has not been created or is unpublished,
      // for example while disconnected or when ChatPermission is false for this client.
      if (sendMessageToRoomFeature == null || !sendMessageToRoomFeature.isPublished()) {
        return;
      }
      // The keys match the "body" and "toRoom" descriptors read by the room action; "this_room"
      // makes that listener send to ToAll.
      Map<String, Object> params = new TreeMap<String, Object>();
      params.put("body", url);
      params.put("toRoom", "this_room");
      sendMessageToRoomFeature.fireActionFeatureListeners(params);
    }
  }

  /**
   * stop sets this to null, which is what turns isConfigured false.
   */
  private PublishAPI publishAPI = new PublishAPI();

  /**
   * Any presentation-mode change re-runs the feature publication rules through updateState.
   */
  private class PresentationStateListener implements ChangeListener {
    public void stateChanged(ChangeEvent ev) {
      updateState();
    }
  }

  private ChangeListener presentListener = new PresentationStateListener();

  @Inject
  public void initContentCaptureProvider(ContentCaptureProvider contentCaptureProvider) {
    this.contentCaptureProvider = contentCaptureProvider;
  }

  @Inject
  public ChatModule() {
    playbackTimeListener = new PlaybackTimeListener() {
      // Linearity changes are ignored; only session resets matter here.
      public void setLinearity(PlaybackTimeListener.Linearity linearity) {
      }

      public void resetSession() {
        // Clear the chat log.
        if (messagesFeature != null) {
          messagesFeature.clear();
        }
        // Tells listeners the log was cleared; the notification carries empty text and a timestamp
        // of 0.
        broker.sendNotification(ChatModule.this, ChatModule.RESET_NOTICE, "", 0L);
      }
    };
  }

  @Inject
  protected void initSession(CRSession session) {
    this.session = session;
  }

  @Inject
  protected void initChairProtocol(ChairProtocol chairProtocol) {
    this.chairProtocol = chairProtocol;
  }

  @Inject
  protected void initParentProvider(DialogParentProvider dialogParentProvider) {
    parentProvider = dialogParentProvider;
  }

  @Inject
  public void initChatPublisher(ChatPublisher publisher) {
    msgPublisher = publisher;
  }

  @Inject
  public void initSendCmdProvider(Provider<SendChatMessageCmd> sendCmd) {
    sendCmdProvider = sendCmd;
  }

  @Inject
  public void initClientProvider(ClientProvider provider) {
    clientProvider = provider;
  }

  @Inject
  public void initConferencingEngine(ConferencingEngine engine) {
    confEngine = engine;
  }

  @Inject
  public void initImps(Imps imps) {
    this.imps = imps;
  }

  /**
   * Register the component with the ComponentRegistrar
   */
  @Inject
  public void initComponentRegistrar(ComponentRegistrar registrar) {
    // Registration happens as soon as the registrar is injected, not in start.
    registrar.registerComponent(this);
  }

  @Inject
  public void initPathSupport(FeaturePathSupport pathSupport) {
    this.pathSupport = pathSupport;
  }

  @Inject
  public void initFeatureBroker(FeatureBroker broker) {
    this.broker = broker;
  }

  @Inject
  public void initTerminal(ChatTerminal terminal) {
    // The terminal gets its length limit of 1500 characters and a fresh ChatProtocol before any
    // channel is created in attach.
    this.terminal = terminal;
    // Set terminal parameters
    this.terminal.setMaxMsgLength(MAX_MESSAGE_LENGTH);
    this.terminal.setProtocol(new ChatProtocol());

  }

  @Inject
  public void initErrorHandler(ErrorHandler errHandler) {
    errorHandler = errHandler;
  }

  @Inject
  protected void initPermissionFeatureFactory(PermissionFeatureFactory permissionFeatureFactory) {
    this.permissionFeatureFactory = permissionFeatureFactory;
  }

  @Inject
  public void initChatPermissionDelegate(ChatPermissionDelegate chatPermissionDelegate) {
    this.chatPermissionDelegate = chatPermissionDelegate;
  }

  public String getNameOfModule() {
    return MODULE_NAME;
  }

  public String getDisplayNameOfModule() {
    return i18n.getString(StringsProperties.CHATMODULE_TITLE);
  }

  public Icon getModuleIcon() {
    return i18n.getIcon(StringsProperties.CHATMODULE_TOOLICON);
  }

  /**
   * Sends an enabled status change message when the value changed to a non-null value.
   */
  protected void sendChatEnabledStatusUpdateMessage(Boolean oldValue, Boolean newValue) {
    // Publishes only when the new value is non-null and differs from the old one; e.g. null to
    // TRUE publishes true, while TRUE to null publishes nothing.
    if (oldValue != newValue && newValue != null) {
      msgPublisher.sendEnabledStatusChangeMessage(newValue);
    }
  }

  /**
   * Updates the forbidden participants feature: when chat is restricted for this client, every
   * non-chair participant is forbidden.
   */
  protected void updateForbiddenParticipants() {
    // With no local participant the client counts as unrestricted; otherwise the ChatPermission
    // value is cast and unboxed, so it must be a non-null Boolean.
    boolean unrestricted = session.getMe() == null ? true
        : (Boolean) session.getPermissionValue("ChatPermission", session.getMe().getID());
    if (unrestricted) {
      forbiddenParticipantsFeature.clear();
    }
    else {
      // When restricted, every participant whose isChair is false is collected, the local client
      // included; e.g. one chair and three others gives a list of three.
      List<CRParticipant> nonchairs = new ArrayList<CRParticipant>();
      for (Iterator<CRParticipant> it = session.getParticipantIterator(); it.hasNext(); ) {
        CRParticipant p = it.next();
        if (!p.isChair()) {
          nonchairs.add(p);
        }
      }
      // assign replaces the list contents, so participants who became chairs drop out of it.
      forbiddenParticipantsFeature.assign(nonchairs);
    }
  }

  /**
   * True from construction until stop clears publishAPI.
   */
  public boolean isConfigured() {
    return publishAPI != null;
  }

  void updateState() {
    updateFeatures();
  }

  void postAnnouncement(String message) {
  }

  /**
   * Publishes the URL API, gives a SendChatMessageCmd from the provider this module and the
   * session, then registers the provider with the conferencing engine.
   */
  public void start() {
    // Publish the PublishUrlAPI
    imps.provideAPI(PublishUrlAPI.class, publishAPI);

    // Create the send command and put a dependency on it in the CommandEngine
    SendChatMessageCmd sendCmd = sendCmdProvider.get();
    sendCmd.setChatModule(this);
    sendCmd.setSession(session);
    confEngine.registerCommand(sendCmdProvider);
  }

  public void attach() {
    // Get the client list for easy access and set up a listener on it
    clients = clientProvider.get().getClientList();
    // The "chair" and "directMessagingMonitored" changes are handled in propertyChange below.
    clients.addPropertyChangeListener("chair", this);
    clients.setProperty("directMessagingChatActive", true);
    // Once the local client is added, changes to its directMessagingFloor property are passed on
    // as enabled-status messages; other clients are ignored.
    clients.addClientListener(new ClientListener() {
      public void onRemoveClient(ClientEvent e) {
      }

      public void onAddClient(ClientEvent e) {
        if (e.isMe()) {
          clients.getMyClient().addPropertyChangeListener("directMessagingFloor", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
              sendChatEnabledStatusUpdateMessage((Boolean) evt.getOldValue(), (Boolean) evt.getNewValue());
            }
          });
        }
      }
    });
    clients.addPropertyChangeListener("directMessagingMonitored", this);

    // Create an annotation provider for ChatActivityAnnotation
    clients.addPropertyChangeListener((byte) 0, new ChatAnnotationProvider());
    session.registerAnnotation("ChatActivityAnnotation", 0);

    // Create the chat channels
    terminal.createChannels();

    // presentation state listener
    presentAPI = imps.findBest(PresentationModeAPI.class);
    if (presentAPI != null) {
      presentAPI.addPresentationStateListener(presentListener);
    }

    // Registered here and removed in detach with the same listener instance.
    PlaybackTimeAPI playbackTimeApi = imps.findBest(PlaybackTimeAPI.class);
    if (playbackTimeApi != null) {
      playbackTimeApi.addPlaybackTimeListener(playbackTimeListener);
    }

    // Chat Permission hook-up
    chatPermissionDelegate.setClientProvider(clientProvider);
    chatPermissionDelegate.setSession(session);

    // A permission value change can alter both the room-send publication and the forbidden list,
    // so both are recomputed.
    chatPermissionDelegate.addListener(new CRPermissionChangeListener() {
      public void onPermissionValueChange(CRPermissionChangeEvent event) {
        updateFeatures();
        updateForbiddenParticipants();
      }

      public void onPermissionDefaultChange(CRPermissionChangeEvent event) {
        // not used
      }
    });

    // The delegate hears both per-client values and the default value of its property.
    clients.addPropertyChangeListener(chatPermissionDelegate.getPropertyName(), (byte) 0,
        chatPermissionDelegate);
    clients.addDefaultPropertyChangeListener(chatPermissionDelegate.getPropertyName(), (byte) 0,
        chatPermissionDelegate);

    // Registers ChatPermission at participant scope; this is the name that getPermissionValue and
    // the listener below look up.
    CRPermissionFactory permissionFactory = new CRPermissionFactory("ChatPermission", "ChatPermission", CRPermissionScope.PARTICIPANT,
        chatPermissionDelegate);
    session.registerPermission(permissionFactory);

    // A newly joined non-chair may need to be added to the forbidden list; this writes to
    // forbiddenParticipantsFeature, which exists only after setupUI.
    session.addParticipantListener(new CRParticipantAdapter() {
      @Override
      public void onParticipantJoinedRoom(CRParticipantEvent event) {
        updateForbiddenParticipants();
      }
    });

    session.addPermissionChangeListener("ChatPermission", new CRPermissionChangeListener() {
      public void onPermissionDefaultChange(CRPermissionChangeEvent event) {
      }

      public void onPermissionValueChange(CRPermissionChangeEvent event) {
        // Losing permission clears the local client's directMessagingActive flag, so others stop
        // seeing this client as typing.
        if (event.getValueChange() == CRPermissionChangeEventType.TRUE_TO_FALSE) {
          // reset the chat active property
          ClientInfo ci = clients.getMyClient();
          if (ci != null) {
            ci.setProperty("directMessagingActive", false);
          }
        }
        else if (event.getValueChange() == CRPermissionChangeEventType.FALSE_TO_TRUE) {
          // let's make sure we're connected before we do anything :)
          if (terminal == null || !terminal.isConnected()) {
            return;
          }

          // let's make sure that our local state matches the new one that was just set
          if ((Boolean) chatActiveFeature.getValue()) {
            ClientInfo ci = clients.getMyClient();
            ci.setProperty("directMessagingActive", true);
          }
        }
      }
    });
  }

  /**
   * Order matters: updateFeatures returns early when the features do not exist yet.
   */
  public void setupUI() {
    createFeatures();
    updateFeatures();
  }

  /**
   * Only unpublishes; the feature objects are kept and reused.
   */
  public void cleanupUI() {
    revokeFeatures();
  }

  /**
   * Undoes the attach-time registrations for playback, annotation and the two property listeners.
   * Nulling clients makes ChatAnnotationProvider ignore any later events.
   */
  public void detach() {
    PlaybackTimeAPI playbackTimeApi = imps.findBest(PlaybackTimeAPI.class);
    if (playbackTimeApi != null) {
      playbackTimeApi.removePlaybackTimeListener(playbackTimeListener);
    }
    session.deRegisterAnnotation("ChatActivityAnnotation");
    clients.removePropertyChangeListener("directMessagingMonitored", this);
    clients.removePropertyChangeListener("chair", this);
    clients = null;
  }

  /**
   * After this isConfigured returns false.
   */
  public void stop() {
    imps.revokeAPI(PublishUrlAPI.class, publishAPI);
    publishAPI = null;
  }

  private void createFeatures() {
    // Its value is overwritten by updateFeatures from the client list's directMessagingMonitored
    // property.
    supervisedFeature = broker.createBooleanFeature(this, pathSupport.composePath(FEATURE_BASE_PATH, "supervised"), false, false,
        "supervised", "whether chat is supervised");
    chatActiveFeature = broker.createBooleanFeature(this, pathSupport.composePath(FEATURE_BASE_PATH, "chatActive"), true, false,
        "chatActive", "whether the user has pending chat input");
    // Mirrors the local chatActive value into this client's directMessagingActive property, but
    // only while connected.
    chatActiveFeature.addValueChangeListener(new MetaDataListener() {
      public void metaDataChanged(MetaDataEvent ev) {
        // let's make sure we're connected before we do anything :)
        if (terminal == null || !terminal.isConnected()) {
          return;
        }

        // Reads the list from the provider rather than the field, which detach sets to null.
        ClientList clients = clientProvider.get().getClientList();
        ClientInfo ci = clients.getMyClient();
        if (ci == null) {
          return; // not connected/disconnected?
        }
        boolean nowActive = (Boolean) ev.getNewValue();
        boolean wasActive = ci.getProperty("directMessagingActive", false);
        // Writes only on a real change, e.g. false to true, so an unchanged value does not fire
        // another property update.
        if (wasActive != nowActive) {
          ci.setProperty("directMessagingActive", nowActive);
        }
      }
    });
    // Filled by updateForbiddenParticipants and checked by the participants action before any
    // send.
    forbiddenParticipantsFeature = broker.createListFeature(this,
        pathSupport.composePath(FEATURE_BASE_PATH, "forbiddenParticipants"), CRParticipant.class, null, "forbiddenParticipants", null);
    // Appended to by messageRecieved and cleared by the playback reset.
    messagesFeature = broker.createListFeature(this, pathSupport.composePath(FEATURE_BASE_PATH, "messages"), SimpleChatMessage.class, null,
        "messages", null);
    // The body descriptor is shared by the room, moderators and participants actions.
    ActionParameterDescriptor sendMsgBodyDesc = new ActionParameterDescriptor("body", ActionParameterDescriptor.Type.STRING);
    ActionParameterDescriptor toRoomDesc = new ActionParameterDescriptor("toRoom", ActionParameterDescriptor.Type.STRING);
    String path = pathSupport.composePath(FEATURE_BASE_PATH, "sendMessageToRoom");
    String name = i18n.getString(StringsProperties.CHATBEAN_SEND);
    String desc = i18n.getString(StringsProperties.CHATBEAN_SENDTIP);
    ActionParameterDescriptor params[] = new ActionParameterDescriptor[]{sendMsgBodyDesc, toRoomDesc};
    sendMessageToRoomFeature = broker.createActionFeature(this, path, params, name, desc);
    sendMessageToRoomFeature.addActionFeatureListener(new ActionFeatureListener() {
      public void actionPerformed(ActionFeatureEvent ev) {
        String text = ev.getParameterAs(String.class, "body");
        String toRoom = (String) ev.getParameterAs(String.class, "toRoom");
        // A missing toRoom defaults to the current room.
        if (toRoom == null) {
          toRoom = "this_room";
        }
        // Only "all_rooms", in any case, selects ToAllRooms; e.g. "ALL_ROOMS" gives ToAllRooms,
        // while "this_room" or any other value gives ToAll.
        ToSelection to = new ToAll();
        if (toRoom.equalsIgnoreCase("all_rooms")) {
          to = new ToAllRooms();
        }
        // The boolean passed to send is true only in the announcement action below.
        terminal.send(to, text, false, errorHandler);
      }
    });
    String path1 = pathSupport.composePath(FEATURE_BASE_PATH, "sendMessageToModerators");
    String name1 = i18n.getString(StringsProperties.CHATBEAN_SEND);
    String desc1 = i18n.getString(StringsProperties.CHATBEAN_SENDTIP);
    ActionParameterDescriptor params1[] = new ActionParameterDescriptor[]{sendMsgBodyDesc};
    sendMessageToModeratorsFeature = broker.createActionFeature(this, path1, params1, name1, desc1);
    sendMessageToModeratorsFeature.addActionFeatureListener(new ActionFeatureListener() {
      public void actionPerformed(ActionFeatureEvent ev) {
        String text = ev.getParameterAs(String.class, "body");
        // The chair is fetched from the session connection on each send rather than cached.
        Chair chair = chairProtocol.fetchChair(session.getConnection());
        ToChairs to = new ToChairs(chair, errorHandler, "sendMessageToModeratorsFeature", i18n);
        terminal.send(to, text, false, errorHandler);
      }
    });
    String path2 = pathSupport.composePath(FEATURE_BASE_PATH, "sendRoomAnnouncement");
    String name2 = i18n.getString(StringsProperties.ROOM_ANNOUNCE_ACTION);
    String desc2 = i18n.getString(StringsProperties.CHATBEAN_SENDTIP);
    // Created without parameter descriptors; body and target arrive through the event's user data
    // when sendChat fires it.
    sendRoomAnnouncementFeature = broker.createActionFeature(this, path2, name2, desc2);
    sendRoomAnnouncementFeature.setInteractive(true);
    sendRoomAnnouncementFeature.addActionFeatureListener(new ActionFeatureListener() {
      public void actionPerformed(ActionFeatureEvent ev) {
        // Any user data that is not a Map leaves body and toRoom null, so the dialog opens empty
        // and is shown.
        Map<String, Object> params = (ev.getUserData() instanceof Map) ? (Map<String, Object>) ev.getUserData() : null;
        final String body = params != null ? (String) params.get("body") : null;
        final String toRoom = params != null ? (String) params.get("toRoom") : null;
        // The dialog is built and read on the Swing event thread, after this listener has
        // returned.
        SwingRunnerSupport.invokeLater(new Runnable() {
          public void run() {
            SendAnnouncementDialog rad = new SendAnnouncementDialog(parentProvider.getDialogParent(), body);
            // With a toRoom, as from sendChat, the dialog is built with the body but not shown,
            // and its message text, cancel state and all-rooms choice are read directly.
            if (toRoom == null) {
              rad.show();
            }
            // Checked again here because this runs later, and the action may have been unpublished
            // in the meantime.
            if (!sendRoomAnnouncementFeature.isPublished()) {
              return;
            }
            if (!rad.wasCanceled()) {
              String message = rad.getMessageText();
              // toRoom overrides the dialog's choice: "all_rooms" gives ToAllRooms and
              // "moderators" gives ToChairs; other values, such as "announcement" from sendChat,
              // keep the dialog's choice.
              ToSelection to = rad.getToAllRooms() ? new ToAllRooms() : new ToAll();
              if (toRoom != null && (toRoom.equalsIgnoreCase("all_rooms"))) {
                to = new ToAllRooms();
              }
              else if (toRoom != null && (toRoom.equalsIgnoreCase("moderators"))) {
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
    // Accepts only a CRParticipant that is visible and is not the local client; null and other
    // types are rejected.
    ActionParameterDescriptor.Validator toValidator = new ActionParameterDescriptor.Validator() {
      public boolean isValid(Object val) {
        if (val == null) {
          return false;
        }
        else if (val instanceof CRParticipant) {
          CRParticipant part = (CRParticipant) val;
          if (part.isMe()) {
            return false;
          }
          else if (!part.isVisible()) {
            return false;
          }
          else {
            return true;
          }
        }
        return false;
      }
    };
    // Requires at least one recipient, with Integer.MAX_VALUE as the upper bound.
    ActionParameterDescriptor sendMsgToDesc = new ActionParameterDescriptor("recipients", ActionParameterDescriptor.Type.PARTICIPANT, 1, Integer.MAX_VALUE, i18n.getString(StringsProperties.CHATBEAN_TOTIP), toValidator);
    ActionParameterDescriptor params2[] = new ActionParameterDescriptor[]{sendMsgToDesc, sendMsgBodyDesc};
    sendMessageToParticipantsFeature = broker.createActionFeature(this, path3, params2, name3, desc3);
    sendMessageToParticipantsFeature.addActionFeatureListener(new ActionFeatureListener() {
      public void actionPerformed(ActionFeatureEvent ev) {
        // discard messages that could NOT possibly be valid
        Collection<CRParticipant> recipients = ev.getParameterAsCollectionOf(CRParticipant.class, "recipients");
        // The whole message is rejected if any recipient is forbidden; the first forbidden one is
        // logged and nothing is sent.
        for (int i = 0; i < forbiddenParticipantsFeature.size(); i++) {
          if (recipients.contains(forbiddenParticipantsFeature.get(i))) {
            LogSupport.error("Attempted to send a message to a forbidden participant: " + forbiddenParticipantsFeature.get(i).toString());
            return;
          }
        }
        String text = ev.getParameterAs(String.class, "body");
        // ToParticipants gets its error handler and i18n before send uses it.
        ToParticipants to = new ToParticipants(recipients);
        to.initErrorHandler(errorHandler);
        to.initI18n(i18n);
        terminal.send(to, text, false, errorHandler);
      }
    });
    // The ChatPermission column feature exists only when a factory was injected; it is not kept in
    // a field.
    if (permissionFeatureFactory != null) {
      BooleanFeature bf = permissionFeatureFactory.createPermissionFeature(this, "ChatPermission", FEATURE_BASE_PATH + "/chatPermission",
          i18n.getString(StringsProperties.CHATMODULE_COLUMNTITLE), MODULE_NAME, i18n);

      bf.setAccessibleName(i18n.getString(StringsProperties.CHATMODULE_COLUMNTITLE_ACCESSIBLENAME));
    }

    // Announce module notification path/meta-data keys
    broker.announceNotification(this, MSG_RECV_NOTICE);
    broker.announceNotification(this, PRIV_MSG_RECV_NOTICE);
    broker.announceNotification(this, ROOM_ANNOUNCEMENT_RECV_NOTICE);
  }

  /**
   * Routes by messageType, ignoring case, into the matching action feature; the to argument is
   * used only for "selected_participants". It throws when the target action is missing or
   * unpublished.
   */
  public void sendChat(String messageType, ToSelection to, String text, boolean announce) throws Exception {
    if (messageType == null) {
      throw new IllegalArgumentException("Chat Message Type was not provided.");
    }
    // The announce flag wins over the type; e.g. announce true with "moderators" fires the
    // announcement action with toRoom "moderators", which targets ToChairs.
    if (announce || messageType.equalsIgnoreCase("announcement")) {
      // This check runs at call time, but the announcement itself is sent later on the Swing
      // thread.
      if (sendRoomAnnouncementFeature == null || !sendRoomAnnouncementFeature.isPublished()) {
        throw new Exception("sendChat: sendRoomAnnouncementFeature is not published.");
      }
      Map<String, Object> params = new HashMap<String, Object>();
      params.put("body", text);
      params.put("toRoom", messageType);

      sendRoomAnnouncementFeature.fireActionFeatureListeners((Object) params);
    }
    else {
      // "this_room" and "all_rooms" both fire the room action, whose listener picks ToAll or
      // ToAllRooms from toRoom.
      if (messageType.equalsIgnoreCase("this_room")) {
        if (sendMessageToRoomFeature == null || !sendMessageToRoomFeature.isPublished()) {
          throw new Exception("sendChat: sendMessageToRoomFeature is not published.");
        }
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("body", text);
        params.put("toRoom", messageType);
        sendMessageToRoomFeature.fireActionFeatureListeners(params);
      }
      else if (messageType.equalsIgnoreCase("all_rooms")) {
        if (sendMessageToRoomFeature == null || !sendMessageToRoomFeature.isPublished()) {
          throw new Exception("sendChat: sendMessageToRoomFeature is not published.");
        }
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("body", text);
        params.put("toRoom", messageType);
        sendMessageToRoomFeature.fireActionFeatureListeners(params);
      }
      else if (messageType.equalsIgnoreCase("moderators")) {
        if (sendMessageToModeratorsFeature == null || !sendMessageToModeratorsFeature.isPublished()) {
          throw new Exception("sendChat: sendMessageToModeratorsFeature is not published.");
        }
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("body", text);
        sendMessageToModeratorsFeature.fireActionFeatureListeners(params);
      }
      else if (messageType.equalsIgnoreCase("selected_participants")) {
        if (sendMessageToParticipantsFeature == null || !sendMessageToParticipantsFeature.isPublished()) {
          throw new Exception("sendChat: sendMessageToParticipantsFeature is not published.");
        }
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("body", text);
        params.put("recipients", ((ToParticipants) to).getToList());
        sendMessageToParticipantsFeature.fireActionFeatureListeners(params);
      }
      else {
        // Any other type, e.g. "private", is rejected.
        throw new Exception("sendChat: Unknown Chat Message Type - " + messageType);
      }
    }
  }

  /**
   * Recomputes which features are published; safe to call often, since it only sets values and
   * publication flags.
   */
  private void updateFeatures() {
    if (sendMessageToParticipantsFeature == null) {
      return;
    }

    // Fallbacks when state is missing: not chaired with no local participant, not connected with
    // no terminal, not supervised with no client list, unrestricted with no local participant.
    boolean chaired = session.getMe() == null ? false : session.getMe().isChair();
    boolean connected = terminal == null ? false : terminal.isConnected();
    // TODO - register supervised notification and cmd/scheduling
    boolean supervised = clients == null ? false : clients.getProperty("directMessagingMonitored", false);
    boolean unrestricted = session.getMe() == null ? true
        : (Boolean) session.getPermissionValue("ChatPermission", session.getMe().getID());

    supervisedFeature.setValue(supervised);

    // The four state features are published whenever the features exist, whatever the connection
    // or role.
    broker.setFeaturePublished(supervisedFeature, true);
    broker.setFeaturePublished(chatActiveFeature, true);
    broker.setFeaturePublished(messagesFeature, true);
    broker.setFeaturePublished(forbiddenParticipantsFeature, true);

    // E.g. connected, not a chair and ChatPermission false leaves only the participants action
    // published among the four actions.
    broker.setFeaturePublished(sendMessageToRoomFeature, connected && unrestricted);
    broker.setFeaturePublished(sendMessageToParticipantsFeature, connected); // TODO - obey participant permission
    broker.setFeaturePublished(sendRoomAnnouncementFeature, connected && chaired); // TODO - obey room permission
    broker.setFeaturePublished(sendMessageToModeratorsFeature, connected && chaired); // TODO - obey room permission
  }

  /**
   * Mirror of updateFeatures that unpublishes all eight features.
   */
  private void revokeFeatures() {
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
   * Handles the two client-list properties registered in attach; other names fall through
   * untouched.
   */
  public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
    String pn = propertyChangeEvent.getPropertyName();

    if (pn.equals("directMessagingMonitored")) {
      updateFeatures();
    }
    else if (pn.equals("chair")) {
      //when the chair prop switches for me, update our feature
      Connection connection = session.getConnection();

      // Chair wraps the raw old and new property values so their isMe results can be compared.
      Chair newChair = new Chair(connection, propertyChangeEvent.getNewValue());
      Chair oldChair = new Chair(connection, propertyChangeEvent.getOldValue());

      // Only a change in this client's own chair status alters the chair-only send actions.
      if (oldChair.isMe() != newChair.isMe()) {//if chair prop change switched our mod priv then make sure the moderator send features are enabled or disabled
        updateFeatures();
      }

      // Check if our forbidden participants list changed
      updateForbiddenParticipants();
    }
  }

  /**
   * Return the ContentCapture object
   *
   * @return the ContentCapture object
   */
  private ContentCapture getContentCapture() {
    // Registers with content capture lazily and only once; it stays null while nothing is
    // capturing.
    if (contentCapture == null && contentCaptureProvider.get().isCapturingData()) {
      contentCapture = contentCaptureProvider.get().registerTextModule("Chat", "Chat", this, this, i18n.getIcon("ChatBean.thinClientIcon"),
          (byte) 4, (byte) 60);

    }

    return contentCapture;
  }

  // CaptureBacklogCallback implementation
  public void captureBacklogCallback(CaptureFeedSubscription subscription) {
  }

  // User generated text input
  public void textInput(String text) {
  }

  /**
   * Create (if necessary) a ContentCapture object and deliver the message to it.
   */
  private void sendMessageToContentCapture(Chat msg) {
    // Don't bother if there's no one to read it
    if (!contentCaptureProvider.get().isCapturingData()) {
      // Skips all work while content capture is idle.
      return;
    }

    String body = msg.getText();
    Address from = msg.getOriginator();

    // Construct a message header
    StringBuffer hdr = new StringBuffer();

    // Private chats are never captured
    if (msg.isPrivate()) {
      // Private messages are left out of content capture.
      return;
    }

    // The from part
    if (from.isMe()) {
      hdr.append(i18n.getString(StringsProperties.CHATBEAN_ME));
    }
    else {
      hdr.append(from.getName());
    }

    hdr.append(" - " + body);

    // Checked a second time before looking up the sender address.
    if (contentCaptureProvider.get().isCapturingData()) {

      ClientList cl = clientProvider.get().getClientList();

      // Looks up the sender's address by visible name first, then scans all clients by display
      // name, with the last match winning; it stays -1 when no client matches.
      ClientInfo fromClient = cl.getVisible(from.getName());
      short addr = (short) -1;
      if (fromClient != null) {
        addr = fromClient.getAddress();
      }
      else {
        // Iteration holds the client list's lock so the list is not changed mid-scan.
        synchronized (cl) {
          for (Iterator iter = cl.iterator(); iter.hasNext(); ) {
            fromClient = (ClientInfo) iter.next();
            if (fromClient.getDisplayName().equals(from.getName())) {
              addr = fromClient.getAddress();
            }
          }
        }
      }

      getContentCapture().setText(addr, body);
    }

  }

  /**
   * Flattens a Chat into the SimpleChatMessage stored in the messages feature.
   */
  private static SimpleChatMessage simpleChatMessageFromChat(Chat chat) {
    List<String> recipientNames = new ArrayList<String>();
    for (Iterator<Address> itr = chat.getRecipients().iterator(); itr.hasNext(); ) {
      Address addr = itr.next();
      // Skips empty names and addresses of type 6; e.g. recipients "Ann", "" and a type-6 address
      // give ["Ann"].
      if (addr.getName().length() > 0 && addr.getType() != 6) {
        recipientNames.add(addr.getName());
      }
    }
    SimpleChatMessage scm = new SimpleChatMessage(chat.getOriginator().getName(), recipientNames, chat.getText(), chat.getTimestamp(),
        chat.isAnnouncement(), chat.isModeratorsMessage());
    return scm;
  }

  public void welcome(Date time) {
  }

  public void goodbye(Date time) {
  }

  /**
   * Handles each incoming message: picks the notification path, logs the message, notifies
   * listeners, then passes it to the publisher and to content capture.
   */
  public void messageRecieved(Chat msg) {
    String notificationPath = null;

    // Announcements are tested first, so an announcement that is also private still uses the
    // announcement path and opens the dialog.
    if (msg.isAnnouncement()) {
      final AnnouncementDisplayDialog ancdd = new AnnouncementDisplayDialog(parentProvider.getDialogParent(), msg);
      ancdd.show();
      notificationPath = ROOM_ANNOUNCEMENT_RECV_NOTICE;

      // During playback the announcement closes itself after a few seconds
      if (clientProvider.get().isPlayback()) {
        // During playback the dialog is disposed 3000 ms after it is scheduled, so announcements
        // do not pile up.
        LightweightTimer closeTimer = new LightweightTimer((byte) 2, new Runnable() {
          public void run() {
            ancdd.dispose();
          }
        });
        closeTimer.scheduleIn(3000L);
      }
    }
    else if (msg.isPrivate()) {
      notificationPath = PRIV_MSG_RECV_NOTICE;
    }
    else {
      notificationPath = MSG_RECV_NOTICE;
    }

    // Every message type is added to the log, private ones included.
    SimpleChatMessage scm = simpleChatMessageFromChat(msg);
    messagesFeature.add(scm);

    if (notificationPath != null) {
      // The notification carries the message text and its timestamp in milliseconds.
      broker.sendNotification(this, notificationPath, msg.getText(), msg.getTimestamp().getTime());
    }

    msgPublisher.sendRouterMessage(msg);

    // Send the message to ContentCapture
    sendMessageToContentCapture(msg);
  }

  /**
   * A terminal connect or disconnect changes which send actions can be published.
   */
  public void connectionChanged(boolean connected) {
    updateFeatures();
  }

  /**
   * Turns each client's directMessagingActive flag into ChatActivityAnnotation value 1 (active) or
   * 0 for that client.
   */
  private class ChatAnnotationProvider implements PropertyChangeListener {
    public void propertyChange(PropertyChangeEvent evt) {
      // Events arriving after detach are ignored.
      if (clients == null) {
        return;
      }
      final String propertyName = evt.getPropertyName();
      // Resolves the owning client from the event source; the event is ignored if no client
      // matches.
      short ownerId = clients.getPropertyOwner(evt.getSource());
      ClientInfo ci = clients.get(ownerId);

      if (ci == null) {
        return;
      }

      if (propertyName.equals("directMessagingActive")) {
        // Reads the current property from ClientInfo with a default of false, not from the event's
        // new value.
        boolean active = ci.getProperty("directMessagingActive", false);
        if (active) {
          session.setAnnotationValue(ownerId, "ChatActivityAnnotation", 1);
        }
        else {
          session.setAnnotationValue(ownerId, "ChatActivityAnnotation", 0);
        }
      }
    }
  }

}

package com.dormelio.classroom.swing.location;

import com.dormelio.classroom.swing.ChatPanel;
import com.dormelio.classroom.swing.SwingDebug;
import com.dormelio.framework.feature.ActionFeature;
import com.dormelio.framework.feature.BooleanFeature;
import com.dormelio.framework.feature.BrokerAdapter;
import com.dormelio.framework.feature.Feature;
import com.dormelio.framework.feature.ListElementChangeEvent;
import com.dormelio.framework.feature.ListElementChangeListener;
import com.dormelio.framework.feature.ListFeature;
import com.dormelio.framework.feature.MetaDataEvent;
import com.dormelio.framework.feature.MetaDataListener;
import com.dormelio.framework.feature.Notification;
import com.dormelio.framework.location.AbstractSwingLocationHandler;
import com.dormelio.framework.location.ActionFeatureAdapter;
import com.dormelio.framework.location.ActionFeatureAdapterProvider;
import com.dormelio.framework.location.BooleanFeatureAdapter;
import com.dormelio.framework.location.BooleanFeatureAdapterProvider;
import com.dormelio.framework.location.FeatureAdapter;
import com.dormelio.framework.location.SwingListElementChangeListener;
import com.dormelio.framework.session.CRParticipant;
import com.dormelio.framework.session.CRRoom;
import com.dormelio.framework.session.CRSession;
import com.dormelio.framework.session.listener.CRParticipantAdapter;
import com.dormelio.framework.session.listener.event.CRParticipantEvent;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.feature.chat.SimpleChatMessage;
import com.dormelio.gui.swing.CCheckBoxMenuItem;
import com.dormelio.gui.swing.CMenuItem;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.util.ArraySet;
import com.dormelio.util.I18n;
import com.dormelio.util.I18nProvider;
import com.dormelio.util.SwingRunnerSupport;
import com.dormelio.util.log.LogSupport;
import com.google.inject.Inject;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.JComponent;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

/**
 * Location handler for the chat feature area.
 * 
 * This handler supports getting and configuring the main chat features for the Chat area. It uses the default
 * uniform criteria for placement in the chat area(s).
 * 
 * <strong>Feature constraints:</strong>
 * <ul>
 * <li>Must be in chat feature area.</li>
 * </ul>
 */
public class ChatLocationHandler extends AbstractSwingLocationHandler implements NotificationHints {
    /**
     * Location associated with this location handler.
     */
    private static final String LOCATION = "chat";

    /**
     * Location of feature area hints.
     */
    private static final String AREA = "chatArea";

    /**
     * Value of the title bar area hint.
     */
    private static final String TITLE_BAR_AREA = "titleBar";

    /**
     * Value of the options menu area hint.
     */
    private static final String OPTIONS_MENU_AREA = "optionsMenu";

    /**
     * Value of the message area hint.
     */
    private static final String MESSAGE_AREA = "messageArea";

    /**
     * Value of the input area hint.
     */
    private static final String INPUT_AREA = "inputArea";

    /**
     * Feature used to send a message to checked participants.
     */
    private static final String SEND_TO_PARTICPANTS_FEATURE = "sendMessageToParticipants";

    /**
     * Feature used to send a message to the room.
     */
    private static final String SEND_TO_ROOM_FEATURE = "sendMessageToRoom";

    /**
     * Feature used to send a message to the moderators.
     */
    private static final String SEND_TO_MODERATORS_FEATURE = "sendMessageToModerators";

    /**
     * Feature used to query whether the chat is active.
     */
    private static final String CHAT_ACTIVE_FEATURE = "chatActive";

    /**
     * Feature used to specify which participants are filtered out as chat recipients.
     */
    private static final String FORBIDDEN_PARTICIPANTS_FEATURE = "forbiddenParticipants";

    /**
     * Name of the feature used to enable or disable emoticons.
     */
    private static final String SHOW_EMOTICONS_FEATURE = "showEmoticons";

    /**
     * Name of the menu section hint.
     */
    private static final String MENU_SECTION = "chatMenuSection";

    /**
     * Section for file-related chat items.
     */
    private static final String FILE_SECTION = "fileSection";

    /**
     * Section for action items.
     */
    private static final String ACTION_SECTION = "actionSection";

    /**
     * Section for option items.
     */
    private static final String OPTION_SECTION = "optionSection";

    /**
     * Section for panel display items.
     */
    private static final String PANEL_SECTION = "panelSection";

    /**
     * Name of the order hint.
     */
    private static final String ORDER = "order";

    /** Internationalization service */
    private I18n i18n;

    /** Table of Features -> FeatureAdapters. */
    private Map<Feature, FeatureAdapter> adapters = new HashMap<Feature, FeatureAdapter>();

    /** Support class for notifications. */
    private NotificationSupport notificationSupport = new NotificationSupport();

    /** Support class for menu sections. */
    private MenuSectionSupport menuSupport = new MenuSectionSupport();

    /** Chat panel to be configured. */
    private ChatPanel chatPanel;

    /** Injected factory used to create new ActionFeatureAdapters */
    private ActionFeatureAdapterProvider actionAdapterProvider;

    /** Injected factory used to create new BooleanFeatureAdapters */
    private BooleanFeatureAdapterProvider booleanAdapterProvider;

    /** Listener for incoming chat messages. */
    private IncomingMessageListener incomingMessageListener = new IncomingMessageListener();

    /** Handler for outgoing chat messages. */
    private OutgoingMessageListener outgoingMessageListener = new OutgoingMessageListener();

    /** Chat Features */
    private ActionFeature sendMessageToParticipantsFeature;
    private ActionFeature sendMessageToRoomFeature;
    private ActionFeature sendMessageToModeratorsFeature;
    private BooleanFeature chatActiveFeature;
    private ListFeature<CRParticipant> forbiddenParticipantsFeature;
    private BooleanFeature showEmoticonsFeature;

    /**
     * Null until initCRSession runs. Message routing and sending read it, so injection must happen
     * before either is used.
     */
    private CRSession session = null;

    /** The chair protocol. */
    private ChairProtocol chairProtocol;

    /** Names of participants who have left the session and have not yet returned. */
    private Set<String> departedParticipantNames = new HashSet<String>();

    /** Listener for changes to the forbidden participants list. */
    private ListElementChangeListener forbiddenParticipantsListener = new ForbiddenParticipantsListener();

    /**
     * Looks up the localized strings used for menu item text.
     */
    @Inject
    public void initI18n(I18nProvider inProvider) {
        i18n = inProvider.get(this);
    }

    /**
     * Registers this handler with the broker.
     * 
     * @param inBroker the broker to register with.
     */
    @Inject
    public void initBrokerAdapter(BrokerAdapter inBroker) {
        // Registers under the "chat" location, which this handler serves.
        inBroker.addLocationHandler(LOCATION, this);
    }

    /**
     * Initialize reference to injected adapter providers.
     * 
     * @param actionAdapterProvider Provider of ActionFeatureAdapters with approprate configuration.
     * @param booleanAdapterProvider Provider of BooleanFeatureAdapters with approprate configuration.
     */
    @Inject
    public void initAdapterProviders(ActionFeatureAdapterProvider actionAdapterProvider,
            BooleanFeatureAdapterProvider booleanAdapterProvider) {
        this.actionAdapterProvider = actionAdapterProvider;
        this.booleanAdapterProvider = booleanAdapterProvider;
    }

    /**
     * Provides the CR session. Set up a listener for changes in my display name and for participants joining and
     * leaving rooms.
     * 
     * @param session
     */
    @Inject
    protected void initCRSession(CRSession session) {
        this.session = session;

        session.addParticipantListener(new CRParticipantAdapter() {

            // Set when we ourselves join a room and cleared when a server client leaves. Until it
            // is set, join and leave events of other participants are not posted to the chat; only
            // our own are.
            private boolean fullyJoined = false;

            @Override
            public void onParticipantRenamed(CRParticipantEvent event) {
                final CRParticipant p = event.getParticipant();

                if (p.isMe()) {
                    // UI updates are posted to the Swing thread, and chatPanel must already be set
                    // when the task runs.
                    SwingRunnerSupport.invokeLater(new Runnable() {

                        @Override
                        public void run() {

                            chatPanel.setMyDisplayName(p.getDisplayName());
                        }
                    });
                }
            }

            // Our display name is pushed both when we are added and when we are renamed, so the
            // panel follows name changes.
            @Override
            public void onParticipantAdded(CRParticipantEvent event) {
                final CRParticipant p = event.getParticipant();

                if (p.isMe()) {
                    SwingRunnerSupport.invokeLater(new Runnable() {

                        @Override
                        public void run() {

                            chatPanel.setMyDisplayName(p.getDisplayName());
                        }
                    });
                }
            }

            // Departed participants are tracked by display name, so two participants sharing a
            // name count as one entry. The filter is rebuilt only when that set actually changes.
            @Override
            public void onParticipantLeftRoom(CRParticipantEvent event) {
                final CRParticipant p = event.getParticipant();
                final CRRoom r = event.getRoom();
                // The client lookup runs on the calling thread at event time, not later when the
                // Swing task runs.
                ClientList clients = p.getConnection().getClientList();
                final ClientInfo ci = clients.get(p.getID());

                SwingRunnerSupport.invokeLater(new Runnable() {

                    @Override
                    public void run() {

                        // A departing server client resets fullyJoined, so events of other
                        // participants stay silent until we join a room again.
                        if (ci != null && ci.isServer()) {
                            fullyJoined = false;
                        }

                        String participantName = p.getDisplayName();
                        // add returns false for a name already present, which skips a redundant
                        // filter rebuild.
                        if (departedParticipantNames.add(participantName)) {
                            updateFilterSet();
                        }

                        // Our own events always qualify; other participants' events only once
                        // fullyJoined is set. Invisible participants are never announced.
                        if (p.isMe() || fullyJoined) {
                            if (p.isVisible()) {
                                // The main room is reported with an empty room name, and any other
                                // room by its name.
                                String roomName = r.isMain() ? "" : r.getName();

                                chatPanel.appendLeftEventMessage(participantName, roomName, new Date());
                            }
                        }
                    }
                });
            }

            @Override
            public void onParticipantJoinedRoom(CRParticipantEvent event) {
                final CRParticipant p = event.getParticipant();
                final CRRoom r = event.getRoom();

                SwingRunnerSupport.invokeLater(new Runnable() {

                    @Override
                    public void run() {

                        if (p.isMe()) {
                            // Our own join enables announcements of everyone else's later joins
                            // and departures.
                            fullyJoined = true;
                        }

                        String participantName = p.getDisplayName();
                        // remove returns false when the name was not recorded as departed, which
                        // skips the rebuild.
                        if (departedParticipantNames.remove(participantName)) {
                            updateFilterSet();
                        }

                        if (p.isMe() || fullyJoined) {
                            if (p.isVisible()) {
                                String roomName = r.isMain() ? "" : r.getName();

                                chatPanel.appendJoinedEventMessage(participantName, roomName, new Date());
                            }

                        }
                    }
                });
            }
        });
    }

    /**
     * @param chairProtocol the chairProtocol to set
     */
    @Inject
    public void initChairProtocol(ChairProtocol chairProtocol) {
        this.chairProtocol = chairProtocol;
    }

    /**
     * Sets the chat panel to configure. This has to be set after the panel has been initialized but before the first
     * feature is offered to the handler.
     * 
     * @param inChatPanel chat panel to configure.
     */
    public void setChatPanel(ChatPanel inChatPanel) {
        // Setup chat panel
        chatPanel = inChatPanel;

        // Setup menu support
        menuSupport.setMenu(chatPanel.getOptionsMenu());
        // Features name these sections through their menu section hint. addOption passes that hint
        // through String.valueOf, so a missing hint becomes "null".
        menuSupport.addSection(FILE_SECTION);
        menuSupport.addSection(ACTION_SECTION);
        menuSupport.addSection(OPTION_SECTION);
        menuSupport.addSection(PANEL_SECTION);

        // We need to monitor changes in the panel so any features that are
        // shown only while we are visible can be properly notified.
        chatPanel.addPropertyChangeListener("expanded", new PropertyChangeListener() {
            @Override
            public void propertyChange(final PropertyChangeEvent inEvent) {
                // The panel's "expanded" property is republished as a "displayed" notification
                // carrying the new value.
                notificationSupport.notifyInterestedFeatures("displayed", inEvent.getNewValue());
            }
        });

        // Register outgoing message listener
        chatPanel.setOutgoingMessageListener(outgoingMessageListener);

        // All three document events funnel into the same recompute from the full text.
        chatPanel.setInputFieldDocumentListener(new DocumentListener() {

            @Override
            public void removeUpdate(DocumentEvent e) {
                updateChatActiveProperty(e.getDocument());
            }

            @Override
            public void insertUpdate(DocumentEvent e) {
                updateChatActiveProperty(e.getDocument());
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                updateChatActiveProperty(e.getDocument());
            }

            // text stays null if getText throws, and then the chat active value is left unchanged.
            private void updateChatActiveProperty(Document document) {
                String text = null;

                try {
                    text = document.getText(0, document.getLength());
                } catch (BadLocationException e) {
                }

                // Also skipped until the chat active feature has been offered.
                if (text != null && chatActiveFeature != null) {
                    // Whitespace-only input counts as inactive, e.g. "  " gives false and " hi "
                    // gives true.
                    chatActiveFeature.setValue(text.trim().length() > 0);
                }
            }
        });
    }

    /**
     * Configures the feature based on the feature type and hints. All features MUST have a hint in the chat feature
     * area.
     * 
     * @param inFeature feature instance to add.
     */
    @Override
    protected void addFeatureSwing(Feature inFeature) {
        // Set up feature notification
        Object notification = inFeature.getHintValue("notification");
        if (notification != null) {
            notificationSupport.addInterestedFeature(inFeature, String.valueOf(notification));
        }

        // Check the handler area (area hint) to know how to adapt
        // the feature we have been passed
        Object area = inFeature.getHintValue(AREA);
        // Features without an area hint get no placement, though their notification registration
        // above still applies.
        if (area == null) {
            return;
        } else if (area.equals(OPTIONS_MENU_AREA)) {
            addOption(inFeature);
        } else if (area.equals(MESSAGE_AREA)) {
            if (inFeature instanceof ListFeature) {
                ListFeature<SimpleChatMessage> lf = (ListFeature<SimpleChatMessage>) inFeature;
                lf.addListElementListener(incomingMessageListener);
            }
        } else if (area.equals(INPUT_AREA)) {
            // Input-area features are told apart by path suffix, and the first matching suffix
            // wins. Each cast assumes the expected feature type and throws ClassCastException
            // otherwise.
            if (inFeature.getPath().endsWith(SEND_TO_PARTICPANTS_FEATURE)) {
                sendMessageToParticipantsFeature = (ActionFeature) inFeature;
            } else if (inFeature.getPath().endsWith(SEND_TO_MODERATORS_FEATURE)) {
                sendMessageToModeratorsFeature = (ActionFeature) inFeature;
                // Offering the moderators feature shows the tab; removing it hides it again.
                chatPanel.showModeratorsTab();
            } else if (inFeature.getPath().endsWith(SEND_TO_ROOM_FEATURE)) {
                sendMessageToRoomFeature = (ActionFeature) inFeature;
                // Main room chat is enabled only while the room feature is present.
                chatPanel.setMainRoomChatEnabled(true);
            } else if (inFeature.getPath().endsWith(CHAT_ACTIVE_FEATURE)) {
                chatActiveFeature = (BooleanFeature) inFeature;
            } else if (inFeature.getPath().endsWith(FORBIDDEN_PARTICIPANTS_FEATURE)) {
                forbiddenParticipantsFeature = (ListFeature<CRParticipant>) inFeature;
                // Every change to the forbidden list rebuilds the filter through this listener.
                forbiddenParticipantsFeature.addListElementListener(forbiddenParticipantsListener);
            } else if (inFeature.getPath().endsWith(SHOW_EMOTICONS_FEATURE)) {
                showEmoticonsFeature = (BooleanFeature) inFeature;
                showEmoticonsFeature.addValueChangeListener(new MetaDataListener() {
                    @Override
                    public void metaDataChanged(MetaDataEvent event) {
                        // The new value must be a non-null Boolean, since it is unboxed here.
                        boolean emoticonsEnabled = (Boolean) event.getNewValue();
                        chatPanel.updateEmoticonState(emoticonsEnabled);
                    }
                });
            }
        } else if (area.equals(TITLE_BAR_AREA) && inFeature instanceof BooleanFeature) {
            BooleanFeature supervisedFeature = (BooleanFeature) inFeature;
            supervisedFeature.addValueChangeListener(new MetaDataListener() {
                @Override
                public void metaDataChanged(MetaDataEvent inEvent) {
                    chatPanel.setSupervised((Boolean) inEvent.getNewValue());
                }
            });
        }
    }

    /**
     * Removes the given feature from its chat area. All features MUST have a hint in the chat feature area.
     * 
     * @param inFeature feature instance to remove.
     */
    @Override
    protected void removeFeatureSwing(Feature inFeature) {
        // Remove feature notification
        Object notification = inFeature.getHintValue("notification");
        if (notification != null) {
            notificationSupport.removeInterestedFeature(inFeature, String.valueOf(notification));
        }

        // Get the feature area and remove
        Object area = inFeature.getHintValue(AREA);
        // Removal reads the same hints as addFeatureSwing, so a feature's hints must not change
        // between add and remove.
        if (area == null) {
            return;
        } else if (area.equals(OPTIONS_MENU_AREA)) {
            removeOption(inFeature);
        } else if (area.equals(MESSAGE_AREA)) {
            if (inFeature instanceof ListFeature) {
                ListFeature<SimpleChatMessage> lf = (ListFeature<SimpleChatMessage>) inFeature;
                lf.removeListElementListener(incomingMessageListener);
            }
        } else if (area.equals(INPUT_AREA)) {
            if (inFeature.getPath().endsWith(SEND_TO_PARTICPANTS_FEATURE)) {
                sendMessageToParticipantsFeature = null;
            } else if (inFeature.getPath().endsWith(SEND_TO_MODERATORS_FEATURE)) {
                sendMessageToModeratorsFeature = null;
                chatPanel.hideModeratorsTab();
            } else if (inFeature.getPath().endsWith(SEND_TO_ROOM_FEATURE)) {
                sendMessageToRoomFeature = null;
                chatPanel.setMainRoomChatEnabled(false);
            } else if (inFeature.getPath().endsWith(CHAT_ACTIVE_FEATURE)) {
                chatActiveFeature = null;
            } else if (inFeature.getPath().endsWith(FORBIDDEN_PARTICIPANTS_FEATURE)) {
                // The null check makes a repeated removal harmless.
                if (forbiddenParticipantsFeature != null) {
                    forbiddenParticipantsFeature.removeListElementListener(forbiddenParticipantsListener);
                    forbiddenParticipantsFeature = null;
                }
            } else if (inFeature.getPath().endsWith(SHOW_EMOTICONS_FEATURE)) {
                showEmoticonsFeature = null;
            }
        }
    }

    @Override
    protected void deliverNotificationSwing(Notification notification) {
        Object area = notification.getHintValue(AREA);
        // Only message-area notifications reset the panel; all others are ignored.
        if (area != null && area.equals(MESSAGE_AREA)) {
            chatPanel.reset();
        }
    }

    /**
     * Rebuilds the recipient filter from scratch as the display names of forbidden participants
     * plus the departed names. Duplicates collapse, e.g. forbidden {Ann} and departed {Bob, Ann}
     * give {Ann, Bob}. With no forbidden feature, only departed names are used.
     */
    private void updateFilterSet() {
        Set<String> names = new ArraySet();

        for (int i = 0; forbiddenParticipantsFeature != null && i < forbiddenParticipantsFeature.size(); i++) {
            names.add(forbiddenParticipantsFeature.get(i).getDisplayName());
        }

        names.addAll(departedParticipantNames);

        chatPanel.setForbiddenParticipantsFilter(names);
    }

    /**
     * Configures an option feature and adds it to the menus.
     * 
     * @param inFeature feature instance to configure.
     */
    private void addOption(Feature inFeature) {
        // Configure instance of the correct menu type
        JComponent c = null;
        Object o = null;

        if (inFeature instanceof ActionFeature) {
            ActionFeature af = (ActionFeature) inFeature;
            CMenuItem mi = new CMenuItem();

            ActionFeatureAdapter aa = actionAdapterProvider.get(LOCATION, af, mi, null);
            // Interactive items use the localized substitution text.
            aa.setInteractiveSubstitution(i18n.getString(StringsProperties.MENUHANDLER_INTERACTIVEITEM));

            // These menu items always have text
            aa.setHasText(true);

            c = mi;
            o = aa;
        } else if (inFeature instanceof BooleanFeature) {
            BooleanFeature bf = (BooleanFeature) inFeature;
            CCheckBoxMenuItem cbmi = new CCheckBoxMenuItem();

            BooleanFeatureAdapter ba = booleanAdapterProvider.get(LOCATION, bf, cbmi, null);
            // These menu items always have text
            ba.setHasText(true);

            c = cbmi;
            o = ba;
        }

        // Add to menu system
        if (c != null) {
            // Only action and boolean features get menu items and entries here. Other types are
            // never recorded, so removeOption ignores them.
            adapters.put(inFeature, (FeatureAdapter) o);

            // Get configuration information from hints
            Object section = inFeature.getHintValue(MENU_SECTION);
            // A missing order hint places the item at order 0.
            Float orderHint = inFeature.getHintValue(ORDER, Float.class);
            float order = orderHint != null ? orderHint : 0f;

            // Add to section
            menuSupport.add(c, String.valueOf(section), order);
        }
    }

    /**
     * Unconfigures an option and removes it.
     * 
     * @param inFeature feature instance to unconfigure.
     */
    private void removeOption(Feature inFeature) {
        // Removing an option that was never added does nothing.
        if (adapters.containsKey(inFeature)) {
            FeatureAdapter a = adapters.remove(inFeature);

            // Remove from menu
            menuSupport.remove((JComponent) a.getComponent());

            // Cleanup adapter
            a.dispose();
        }
    }

    /**
     * Outgoing message listener that handles forwarding our messages.
     */
    private class OutgoingMessageListener implements ChatPanel.SendOutgoingMessageListener {
        /**
         * Sends a message to recipients by invoking the message action feature.
         * 
         * @param inRecipients recipients to send the message to.
         * @param inMessage message to send.
         */
        @Override
        public void sendMessageToRecipients(String[] inRecipients, String inMessage) {
            // Convert the display names to participants
            List<CRParticipant> pl = new ArrayList<CRParticipant>(inRecipients.length);
            // Recipients are resolved by visible display name. Names with no visible client are
            // dropped silently, so the list can be shorter than inRecipients, or empty.
            ClientList clients = session.getConnection().getClientList();
            CRSession session = ChatLocationHandler.this.session;

            for (String dn : inRecipients) {
                ClientInfo ci = clients.getVisible(dn);

                if (ci != null) {
                    // The client address serves as the participant ID.
                    pl.add(session.getParticipantById(ci.getAddress()));
                }
            }

            // Send message
            Map<String, Object> params = new TreeMap<String, Object>();
            params.put("recipients", pl);
            params.put("body", inMessage);

            // Requires the participants feature to have been offered; the field is null until
            // then.
            sendMessageToParticipantsFeature.fireActionFeatureListeners(params);
        }

        @Override
        public void sendMessageToRoom(String inMessage) {
            // Send message
            Map<String, Object> params = new TreeMap<String, Object>();
            params.put("body", inMessage);
            // Limits delivery to the current room.
            params.put("toRoom", "this_room"); // Only send to this room

            sendMessageToRoomFeature.fireActionFeatureListeners(params);
        }

        @Override
        public void sendMessageToModerators(String inMessage) {
            // Send message
            Map<String, Object> params = new TreeMap<String, Object>();
            params.put("body", inMessage);

            sendMessageToModeratorsFeature.fireActionFeatureListeners(params);
        }
    }

    /**
     * Incoming message listener.
     */
    private class IncomingMessageListener extends SwingListElementChangeListener {
        /**
         * We received a new list element event; we have a new incoming message appended to our list.
         * 
         * @param inEvent list element change event.
         */
        @Override
        public void swingElementAdded(ListElementChangeEvent inEvent) {
            // Anything other than a SimpleChatMessage is logged and dropped.
            if (!(inEvent.getElement() instanceof SimpleChatMessage)) {
                LogSupport.error(this, "elementAdded", "Unexpected element type - not a SimpleChatMessage.");
                return;
            }

            SimpleChatMessage scm = (SimpleChatMessage) inEvent.getElement();

            // Are there any recipients?
            if (scm.getRecipients().isEmpty()) {
                // If no recipients then this is a room message
                chatPanel.appendRoomMessage(scm.getSender(), scm.getTimestamp(), scm.getText());
            } else if (scm.isModeratorsMessage()) {
                // Read before the try so the catch can report it. It is used only for diagnostics.
                ClientList clientList = session.getConnection().getClientList();
                try {
                    boolean sendToPrivate = false;

                    // -32767 marks a message without a specific sender address
                    if (scm.getJinxAddress() != -32767) {
                        // The sender is looked up by address. If no participant is found, the
                        // permission check throws and the catch below handles it.
                        CRParticipant participant = session.getParticipantById(scm.getJinxAddress());

                        // For a chair, a sender with chat or chair permission keeps the message in
                        // the moderators tab. Any other sender makes it a private message.
                        if (participant.hasPermission("ChatPermission")
                                || participant.hasPermission("ChairPermission")) {
                            // Send to private chat with other chairs
                        } else {
                            sendToPrivate = true;
                        }
                    }

                    // Non-chairs always see moderator messages as private. Chairs see them as
                    // private only when the sender lacks both permissions.
                    if (!session.getMe().isChair() || sendToPrivate) {
                        // Show as a private message
                        chatPanel.appendRoomPrivateMessage(scm.getRecipients(), scm.getSender(), scm.getTimestamp(),
                                scm.getText());
                        // The final flag is true only for non-chairs.
                        chatPanel.appendParticipantMessage(scm.getRecipients(), scm.getSender(), scm.getTimestamp(),
                                scm.getText(), !session.getMe().isChair());
                    } else {
                        // We are a moderator; show in the moderators tab
                        chatPanel.appendModeratorMessage(scm.getSender(), scm.getTimestamp(), scm.getText());
                    }
                } catch (NullPointerException e) {
                    // A NullPointerException while routing a moderator message is logged and the
                    // message is dropped. With CHAT debugging on, the log names the first of these
                    // values found null.
                    if (SwingDebug.CHAT.show()) {
                        if (chairProtocol == null) {
                            LogSupport.error(this, "swingElementAdded", "chairProtocol is unexpectedly null!");
                        } else if (clientList == null) {
                            LogSupport.error(this, "swingElementAdded", "clientList is unexpectedly null!");
                        } else if (scm.getSender() == null) {
                            LogSupport.error(this, "swingElementAdded", "scm.getSender() is unexpectedly null!");
                        } else {
                            LogSupport.error(this, "swingElementAdded", "something is unexpectedly null! " + e);
                        }
                    } else {
                        LogSupport.exception(this, "swingElementAdded:Internal Exception encountered", e, true);
                    }
                }
            } else {

                // Identity is by display name, so any sender or recipient with our name counts as
                // us.
                String ourDisplayName = session.getMe().getDisplayName();

                if (scm.getSender().equals(ourDisplayName) || scm.getRecipients().contains(ourDisplayName)) {
                    chatPanel.appendParticipantMessage(scm.getRecipients(), scm.getSender(), scm.getTimestamp(),
                            scm.getText());
                    
                    // Copied to the room view only when someone else sent it to us, never for our
                    // own messages.
                    if(!scm.getSender().equals(ourDisplayName) && scm.getRecipients().contains(ourDisplayName)) {
                        chatPanel.appendRoomPrivateMessage(scm.getRecipients(), scm.getSender(), scm.getTimestamp(),
                            scm.getText());
                    }
                } else {
                    // This may be a supervised message
                    chatPanel.appendSupervisedMessage(scm.getRecipients(), scm.getSender(), scm.getTimestamp(),
                            scm.getText());
                }
            }
        }

        @Override
        public void swingElementRemoved(ListElementChangeEvent inElementChangeEvent) {
            // Removals are only logged; messages already shown stay in the panel.
            LogSupport.error(this, "elementRemoved", "unexpected invocation - messages should not be removed?");
        }

        @Override
        public void swingAllElementsCleared(ListElementChangeEvent inElementChangeEvent) {
            LogSupport.error(this, "allElementsCleared", "unexpected invocation - messages should not be cleared?");
        }

        @Override
        public void swingElementsBatchUpdated(ListElementChangeEvent inElementChangeEvent) {
            // Silently ignore - this should not happen?
        }
    }

    /**
     * Forbidden participants list element listener.
     */
    class ForbiddenParticipantsListener extends SwingListElementChangeListener {
        /**
         * Every kind of list change rebuilds the whole filter from the current list and departed
         * names.
         */
        @Override
        public void swingElementAdded(ListElementChangeEvent event) {
            updateFilterSet();
        }

        @Override
        public void swingElementRemoved(ListElementChangeEvent event) {
            updateFilterSet();
        }

        @Override
        public void swingAllElementsCleared(ListElementChangeEvent event) {
            updateFilterSet();
        }

        @Override
        public void swingElementsBatchUpdated(ListElementChangeEvent event) {
            updateFilterSet();
        }
    }
}

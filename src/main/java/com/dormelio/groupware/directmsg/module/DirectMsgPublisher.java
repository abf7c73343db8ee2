/*
 * Turns direct messages and chat-enabled changes into messages sent through a MessagePublisher.
 * The constructor builds eight message types keyed by the string ids below and copies them, with
 * the module's name, display name and icon, into the publisher metadata. It then registers the
 * publisher with the router. sendRouterMessage classifies a message with determineType, labels it
 * with determineScope and stamps it with session time, while sendEnabledStatusChangeMessage picks
 * the enabled or disabled type. initImpls must have run before the first sendRouterMessage, which
 * uses it to find the session clock.
 */
package com.dormelio.groupware.directmsg.module;

import com.dormelio.groupware.directmsg.DirectMessage;
import com.dormelio.groupware.imps.SessionTimeAPI;
import com.dormelio.classroom.client.messaging.ExtraInfo;
import com.dormelio.classroom.client.messaging.MessagePublisher;
import com.dormelio.classroom.client.messaging.MessagePublisherMetadata;
import com.dormelio.classroom.client.messaging.MessageRouter;
import com.dormelio.classroom.client.messaging.MessageType;
import com.dormelio.classroom.client.messaging.ModulePublisherInfo;
import com.dormelio.imps.Impls;
import com.dormelio.util.I18n;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;

/**
 * Handles setup/publication of message pane content.
 *
 */

@Singleton
public class DirectMsgPublisher{

	/**
	 * String ids of the message types; each is a key in msgTypes and the id of the MessageType
	 * stored under it.
	 */
	public static final String PRIVATE_MSG_RECEIVED = "private-msg-recd";
	public static final String PUBLIC_MSG_RECEIVED = "public-msg-recd";
	public static final String PRIVATE_MSG_SENT = "private-msg-sent";
	public static final String PUBLIC_MSG_SENT = "public-msg-sent";
	public static final String ANNOUNCEMENT_SENT = "announcement-sent";
	public static final String ANNOUNCEMENT_RECEIVED = "announcement-received";
	public static final String CHAT_ENABLED = "chat-enabled";
	public static final String CHAT_DISABLED = "chat-disabled";

	private final String UNIQUE_NAME = "DirectMsgPublisher";
	private final String DISPLAY_NAME;
	private final Icon icon;

	private final MessagePublisher publisher;
	private final MessagePublisherMetadata metadata;
	private final I18n i18n;
	private String modName;
	private String modDisplayName;
	private final MessageRouter router;
	/**
	 * Looked up on the first routed message and then cached for later calls.
	 */
	private SessionTimeAPI sessionTime;
	private Impls impls;

	/**
	 * Filled once during construction; determineType returns, and determineScope compares, the
	 * exact instances stored here.
	 */
	private Map<String, MessageType> msgTypes = new HashMap<String, MessageType>();

	@Inject
	public DirectMsgPublisher(MessagePublisher pub,
			MessagePublisherMetadata meta,
			I18n localization,
			MessageRouter msgRouter,
			ModulePublisherInfo mod){
		i18n = localization;
		publisher = pub;
		metadata = meta;
		router = msgRouter;
		DISPLAY_NAME = i18n.getString(StringsProperties.DIRECTMSGPUBLISHER_DISPLAY_NAME);
		icon = mod.getModuleIcon();
		this.modName = mod.getNameOfModule();
		this.modDisplayName = mod.getDisplayNameOfModule();
		// Runs last, after i18n and the module names and icon are set, since the metadata built
		// there reads all of them.
		initializePublisher();
	}

	@Inject
	public void initImpls(Impls impls){
		this.impls = impls;
	}

	public void sendRouterMessage(DirectMessage dmsg){
		// A null message is ignored rather than published.
		if (dmsg == null){
			return;
		}
		// Uses impls, which is set by method injection after the constructor has finished, so this
		// lookup cannot run inside the constructor.
		if (sessionTime == null){
			sessionTime = (SessionTimeAPI) impls.findBest(SessionTimeAPI.class);
		}
		// Own messages name the sender with the localized word for me; other messages use the
		// originator's name.
		String sender = dmsg.isFromMe() ? i18n.getString(StringsProperties.DIRECTMSGBEAN_ME) : dmsg.getOriginator().getName();
		String contents = dmsg.getText();
		long timestamp = sessionTime.getSessionTime();
		MessageType type = determineType(dmsg);

		if (type == null){
			throw new IllegalArgumentException("message type for this publisher could not be determined");
		}

		// The header combines sender and scope label; for example, an own private message gets the
		// me string with the private-message label.
		ExtraInfo xtra = new ExtraInfo();
		xtra.setHeader(i18n.getString(StringsProperties.DIRECTMSGPUBLISHER_WHO_SAYS,
				new Object[]{sender, determineScope(type)}));
		// The last argument marks whether the message was sent by this client.
		publisher.sendMessageWithExtraInfo(contents,
				xtra,
				type,
				timestamp,
				dmsg.isFromMe());
	}

	/**
	 * Chooses the key in two steps: sender first, then announcement over private. For example, an
	 * own announcement that is also private yields announcement-sent, and someone else's public
	 * message yields public-msg-recd.
	 */
	private MessageType determineType(DirectMessage dmsg){
		String sType = PUBLIC_MSG_RECEIVED;
		if (dmsg.isFromMe()){
			if (dmsg.isAnnouncement()){
				sType = ANNOUNCEMENT_SENT;
			}else{
				sType = dmsg.isPrivate() ? PRIVATE_MSG_SENT : PUBLIC_MSG_SENT;
			}
		}else{
			if (dmsg.isAnnouncement()){
				sType = ANNOUNCEMENT_RECEIVED;
			}else{
				sType = dmsg.isPrivate() ? PRIVATE_MSG_RECEIVED : PUBLIC_MSG_RECEIVED;
			}
		}
		return msgTypes.get(sType);
	}

	private String determineScope(MessageType type){
		// Compares by identity, which holds because determineType returns the very objects stored
		// in msgTypes; sent and received variants share one label.
		if (type == msgTypes.get(ANNOUNCEMENT_RECEIVED) || type == msgTypes.get(ANNOUNCEMENT_SENT)){
			return i18n.getString(StringsProperties.DIRECTMSGPUBLISHER_ANNOUNCEMENTMESSAGE);
		}else if (type == msgTypes.get(PRIVATE_MSG_RECEIVED) || type == msgTypes.get(PRIVATE_MSG_SENT)){
			return i18n.getString(StringsProperties.DIRECTMSGPUBLISHER_PRIVATEMESSAGE);
		}else{
			return i18n.getString(StringsProperties.DIRECTMSGPUBLISHER_PUBLICMESSAGE);
		}
	}

	/**
	 * true maps to the chat-enabled text and type, false to chat-disabled. The flag passed last is
	 * always false here, whereas sendRouterMessage passes the message's isFromMe.
	 */
	public void sendEnabledStatusChangeMessage(boolean enabled){
		String message = "";
		MessageType type;
		if (enabled){
			message = i18n.getString(StringsProperties.DIRECTMSGPUBLISHER_CHAT_ENABLED_MESSAGE);
			type = msgTypes.get(CHAT_ENABLED);
		}else{
			message = i18n.getString(StringsProperties.DIRECTMSGPUBLISHER_CHAT_DISABLED_MESSAGE);
			type = msgTypes.get(CHAT_DISABLED);
		}
		publisher.sendTextMessage(message, type, false);
	}

	/**
	 * Creates message types and registers publisher with message router
	 */
	private void initializePublisher(){
		// Types must exist before setMetadata, which lists the msgTypes values as supported types,
		// and the metadata is attached before the publisher is handed to the router.
		initMessageTypes();
		setMetadata();
		publisher.setPublisherMetadata(metadata);
		router.registerPublisher(publisher);
	}

	/**
	 * Sets metadata for this publisher/self-description
	 */
	private void setMetadata(){
		metadata.setPublisherDisplayName(DISPLAY_NAME);
		metadata.setPublisherUniqueName(UNIQUE_NAME);
		metadata.setPublisherIcon(icon);
		metadata.setModuleName(modName);
		metadata.setModuleDisplayName(modDisplayName);
		// Copies the map values into a new list, so its order follows HashMap iteration rather
		// than insertion order.
		metadata.setPublisherSupportedMessageTypes(new ArrayList<MessageType>(msgTypes.values()));
	}

	/**
	 * Registers eight types, one per id constant; each pairs its id with a localized label and a
	 * number shared by related types.
	 */
	private void initMessageTypes(){
		msgTypes.put(DirectMsgPublisher.PRIVATE_MSG_RECEIVED,
				new MessageType(DirectMsgPublisher.PRIVATE_MSG_RECEIVED,
						i18n.getString(
								StringsProperties.DMPUB_PRIVATE_MSG_RECEIVED),
						5));

		msgTypes.put(DirectMsgPublisher.PUBLIC_MSG_RECEIVED,
				new MessageType(DirectMsgPublisher.PUBLIC_MSG_RECEIVED,
						i18n.getString(
								StringsProperties.DMPUB_PUBLIC_MSG_RECEIVED),
						5));

		msgTypes.put(DirectMsgPublisher.PRIVATE_MSG_SENT,
				new MessageType(DirectMsgPublisher.PRIVATE_MSG_SENT,
						i18n.getString(StringsProperties.DMPUB_PRIVATE_MSG_SENT),
						5));
		msgTypes.put(DirectMsgPublisher.PUBLIC_MSG_SENT,
				new MessageType(DirectMsgPublisher.PUBLIC_MSG_SENT,
						i18n.getString(StringsProperties.DMPUB_PUBLIC_MSG_SENT),
						5));

		msgTypes.put(DirectMsgPublisher.ANNOUNCEMENT_RECEIVED,
				new MessageType(DirectMsgPublisher.ANNOUNCEMENT_RECEIVED,
						i18n.getString(
								StringsProperties.DMPUB_ANNOUNCEMENT_RECEIVED),
						11));

		msgTypes.put(DirectMsgPublisher.ANNOUNCEMENT_SENT,
				new MessageType(DirectMsgPublisher.ANNOUNCEMENT_SENT,
						i18n.getString(
								StringsProperties.DMPUB_ANNOUNCEMENT_SENT),
						11));

		msgTypes.put(DirectMsgPublisher.CHAT_ENABLED,
				new MessageType(DirectMsgPublisher.CHAT_ENABLED,
						i18n.getString(StringsProperties.DIRECTMSGPUBLISHER_TYPE_ENABLED),
						6));
		msgTypes.put(DirectMsgPublisher.CHAT_DISABLED,
				new MessageType(DirectMsgPublisher.CHAT_DISABLED,
						i18n.getString(
								StringsProperties.DIRECTMSGPUBLISHER_TYPE_DISABLED),
						6));
	}

}

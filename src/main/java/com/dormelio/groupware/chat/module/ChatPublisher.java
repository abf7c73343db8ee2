/*
 * Turns chat messages and chat-permission changes into typed messages for the message router. The
 * constructor fills msgTypes with eight message types, copies them into the publisher's metadata
 * and registers the publisher, so both send methods can look their type up by key.
 * sendRouterMessage picks among six chat types using the announcement and private flags together
 * with isFromMe, and sendEnabledStatusChangeMessage picks one of the two status types.
 */
package com.dormelio.groupware.chat.module;

import com.dormelio.classroom.client.messaging.ExtraInfo;
import com.dormelio.classroom.client.messaging.MessagePublisher;
import com.dormelio.classroom.client.messaging.MessagePublisherMetadata;
import com.dormelio.classroom.client.messaging.MessageRouter;
import com.dormelio.classroom.client.messaging.MessageType;
import com.dormelio.classroom.client.messaging.ModulePublisherInfo;
import com.dormelio.groupware.chat.Chat;
import com.dormelio.util.I18n;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Publishes the chat's messages, and the changes of this client's chat permission, to the message
 * router. The constructor registers the publisher with the router.
 */
@Singleton
public class ChatPublisher
{
    /**
     * Each of these eight strings is used both as a key in msgTypes and as the id of the
     * MessageType stored under it.
     */
    public static final String PRIVATE_MSG_RECEIVED = "private-msg-recd";
    public static final String PUBLIC_MSG_RECEIVED = "public-msg-recd";
    public static final String PRIVATE_MSG_SENT = "private-msg-sent";
    public static final String PUBLIC_MSG_SENT = "public-msg-sent";
    public static final String ANNOUNCEMENT_SENT = "announcement-sent";
    public static final String ANNOUNCEMENT_RECEIVED = "announcement-received";
    public static final String CHAT_ENABLED = "chat-enabled";
    public static final String CHAT_DISABLED = "chat-disabled";

    /**
     * Passed to the metadata as the publisher's unique name.
     */
    private final String UNIQUE_NAME = "ChatPublisher";

    private final MessagePublisher publisher;
    private final I18n i18n;

    /**
     * Keys are the string constants above, each mapped to the MessageType made with that id.
     */
    private Map<String, MessageType> msgTypes = new HashMap<String, MessageType>();

    @Inject
    public ChatPublisher(MessagePublisher pub, MessagePublisherMetadata meta, I18n localization,
        MessageRouter router, ModulePublisherInfo mod)
    {
        publisher = pub;
        i18n = localization;
        initMessageTypes();
        meta.setPublisherDisplayName(i18n.getString(StringsProperties.CHATPUBLISHER_DISPLAY_NAME));
        meta.setPublisherUniqueName(UNIQUE_NAME);
        meta.setPublisherIcon(mod.getModuleIcon());
        meta.setModuleName(mod.getNameOfModule());
        meta.setModuleDisplayName(mod.getDisplayNameOfModule());
        meta.setPublisherSupportedMessageTypes(new ArrayList<MessageType>(msgTypes.values()));
        // The metadata is attached before the router registers the publisher.
        publisher.setPublisherMetadata(meta);
        router.registerPublisher(publisher);
    }

    /**
     * Publishes a message, sent or received, headed with who said it and whether it was public,
     * private or an announcement.
     */
    public void sendRouterMessage(Chat msg)
    {
        String sender = msg.isFromMe() ? i18n.getString(StringsProperties.CHATBEAN_ME)
            : msg.getOriginator().getName();
        // An announcement is typed as one even when it is also private.
        String type;
        String scope;
        // The announcement check comes first, so a message that is both private and an
        // announcement gets an announcement type.
        if (msg.isAnnouncement())
        {
            type = msg.isFromMe() ? ANNOUNCEMENT_SENT : ANNOUNCEMENT_RECEIVED;
            scope = i18n.getString(StringsProperties.CHATPUBLISHER_ANNOUNCEMENTMESSAGE);
        }
        else if (msg.isPrivate())
        {
            type = msg.isFromMe() ? PRIVATE_MSG_SENT : PRIVATE_MSG_RECEIVED;
            scope = i18n.getString(StringsProperties.CHATPUBLISHER_PRIVATEMESSAGE);
        }
        else
        {
            type = msg.isFromMe() ? PUBLIC_MSG_SENT : PUBLIC_MSG_RECEIVED;
            scope = i18n.getString(StringsProperties.CHATPUBLISHER_PUBLICMESSAGE);
        }
        ExtraInfo xtra = new ExtraInfo();
        // The WHO_SAYS pattern takes the sender and then the scope; for a public message from this
        // client, that is the localized "me" and the public-message label.
        xtra.setHeader(i18n.getString(StringsProperties.CHATPUBLISHER_WHO_SAYS, new Object[] { sender, scope }));
        // The type key chosen above is always one of the eight in msgTypes, so this lookup does
        // not return null.
        publisher.sendMessageWithExtraInfo(msg.getText(), xtra, msgTypes.get(type), msg.isFromMe());
    }

    /**
     * Publishes that this client may now chat, or may no longer.
     */
    public void sendEnabledStatusChangeMessage(boolean enabled)
    {
        if (enabled)
        {
            // Both status messages pass false as the last argument, where chat messages pass
            // isFromMe.
            publisher.sendTextMessage(i18n.getString(StringsProperties.CHATPUBLISHER_CHAT_ENABLED_MESSAGE),
                msgTypes.get(CHAT_ENABLED), false);
        }
        else
        {
            publisher.sendTextMessage(i18n.getString(StringsProperties.CHATPUBLISHER_CHAT_DISABLED_MESSAGE),
                msgTypes.get(CHAT_DISABLED), false);
        }
    }

    private void initMessageTypes()
    {
        // The last argument goes to MessageType as its volume: 5 for chat messages, 11 for
        // announcements and 6 for the enabled and disabled status.
        addType(PRIVATE_MSG_RECEIVED, StringsProperties.DMPUB_PRIVATE_MSG_RECEIVED, 5);
        addType(PUBLIC_MSG_RECEIVED, StringsProperties.DMPUB_PUBLIC_MSG_RECEIVED, 5);
        addType(PRIVATE_MSG_SENT, StringsProperties.DMPUB_PRIVATE_MSG_SENT, 5);
        addType(PUBLIC_MSG_SENT, StringsProperties.DMPUB_PUBLIC_MSG_SENT, 5);
        addType(ANNOUNCEMENT_RECEIVED, StringsProperties.DMPUB_ANNOUNCEMENT_RECEIVED, 11);
        addType(ANNOUNCEMENT_SENT, StringsProperties.DMPUB_ANNOUNCEMENT_SENT, 11);
        addType(CHAT_ENABLED, StringsProperties.CHATPUBLISHER_TYPE_ENABLED, 6);
        addType(CHAT_DISABLED, StringsProperties.CHATPUBLISHER_TYPE_DISABLED, 6);
    }

    private void addType(String name, StringsProperties displayName, int volume)
    {
        // put replaces any earlier entry with the same name; the eight names are all different, so
        // the map ends with eight types.
        msgTypes.put(name, new MessageType(name, i18n.getString(displayName), volume));
    }
}

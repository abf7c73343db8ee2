/*
 * Registers a message publisher with the router under a fixed unique name and four message types,
 * then sends participant joined, left, away and returned texts through it. The constructor does
 * all the registration work: it reads the module's name, display name and icon, fills the type
 * map, copies these values into the metadata and registers the publisher. Each send method then
 * only looks up its type by key and passes the text and the isMe flag to the publisher.
 */
package com.dormelio.groupware.participant.module;

import com.dormelio.classroom.client.messaging.ExtraInfo;
import com.dormelio.classroom.client.messaging.MessagePublisher;
import com.dormelio.classroom.client.messaging.MessagePublisherMetadata;
import com.dormelio.classroom.client.messaging.MessageRouter;
import com.dormelio.classroom.client.messaging.MessageType;
import com.dormelio.classroom.client.messaging.ModulePublisherInfo;
import com.dormelio.util.I18n;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;

/**
 * ParticipantPublisher.java <br>
 *
 * Enables the participant module to send messages to the MessageRouter.
 */
@Singleton
public class ParticipantPublisher
{

    /**
     * The unique name of this publisher.
     */
    private final String UNIQUE_NAME = "ParticipantPublisher";
    /**
     * The publisher's localized name to be displayed.
     */
    private final String DISPLAY_NAME;

    /**
     * The icon for this publisher, taken from the module.
     */
    private final Icon icon;


    // message type keys, NOT localized text values
    public final static String USER_JOINED = "user-joined";
    /**
     * Each key is also the id given to its MessageType in initMessageTypes.
     */
    public final static String USER_LEFT = "user-left";
    public final static String USER_AWAY = "user-away";
    public final static String USER_RETURNED = "user-returned";

    private final MessagePublisher publisher;
    private final MessagePublisherMetadata metadata;
    private final I18n i18n;
    private final MessageRouter router;
    // Name and display name of the participant module
    private String modName;
    private String modDisplayName;
    /**
     * Filled once in the constructor; each send method gets its type here by key.
     */
    private Map<String, MessageType> msgTypes = new HashMap<>();

    @Inject
    public ParticipantPublisher(MessagePublisher publisher,
                                MessagePublisherMetadata metadata,
                                MessageRouter router,
                                I18n i18n,
                                ModulePublisherInfo module)
    {
        this.publisher = publisher;
        this.metadata = metadata;
        this.router = router;
        this.i18n = i18n;
        // The display name is computed before initializePublisher runs, because setMetadata reads
        // it.
        DISPLAY_NAME = i18n.getString(StringsProperties.PARTICIPANTPUBLISHER_DISPLAYNAME);

        // The module's name, display name and icon must be set before initializePublisher, since
        // setMetadata copies them.
        icon = module.getModuleIcon();
        modName = module.getNameOfModule();
        modDisplayName = module.getDisplayNameOfModule();

        initializePublisher();
    }

    public void sendUserJoinedMessage(final String message, final boolean isMe)
    {
        sendRouterMsg(message, msgTypes.get(USER_JOINED), isMe);
    }

    public void sendUserLeftMessage(final String message, final boolean isMe)
    {
        sendRouterMsg(message, msgTypes.get(USER_LEFT), isMe);
    }

    public void sendUserAwayMessage(final String message, final boolean isMe)
    {
        sendRouterMsg(message, msgTypes.get(USER_AWAY), isMe);
    }

    public void sendUserReturnedMessage(final String message, final boolean isMe)
    {
        sendRouterMsg(message, msgTypes.get(USER_RETURNED), isMe);
    }

    /*
     * Sends a message with a header naming the given sender.
     */
    private void sendRouterMsg(String message, MessageType type, String who, boolean isMe)
    {
        // The header carries the sender name; the message, type and isMe flag pass unchanged to
        // sendMessageWithExtraInfo.
        ExtraInfo h = new ExtraInfo();
        h.setHeader(who);
        publisher.sendMessageWithExtraInfo(message, h, type, isMe);
    }

    private void sendRouterMsg(String message, MessageType type, boolean isMe)
    {
        // Sends plain text with no header; all four public send methods use this overload.
        publisher.sendTextMessage(message, type, isMe);
    }

    /**
     * Sets up metadata and registers this publisher with the
     * router.
     */
    private void initializePublisher()
    {
        // The types must exist before setMetadata copies the map's values into the supported-type
        // list, and the metadata is attached before the publisher is registered with the router.
        initMessageTypes();
        setMetadata();

        publisher.setPublisherMetadata(metadata);
        router.registerPublisher(publisher);
    }

    private void setMetadata()
    {
        metadata.setPublisherDisplayName(DISPLAY_NAME);
        metadata.setPublisherUniqueName(UNIQUE_NAME);
        metadata.setPublisherIcon(icon);
        metadata.setModuleName(modName);
        metadata.setModuleDisplayName(modDisplayName);

        // The values come from a HashMap, so the order of the supported types in this list is not
        // fixed.
        metadata.setPublisherSupportedMessageTypes(new ArrayList<>(msgTypes.values()));
    }

    /*
    * Add the different message types supported by this publisher. Each type has
    * an untranslated key and a localized name.
    */
    private void initMessageTypes()
    {
        // Each entry pairs the untranslated key with its localized label; the map key and the type
        // id are the same string.
        msgTypes.put(USER_JOINED, new MessageType(USER_JOINED,
            i18n.getString(StringsProperties.PARTICIPANTPUBLISHER_TYPE_USER_JOINED),
            11));
        msgTypes.put(USER_LEFT, new MessageType(USER_LEFT,
            i18n.getString(StringsProperties.PARTICIPANTPUBLISHER_TYPE_USER_LEFT),
            5));
        msgTypes.put(USER_AWAY, new MessageType(USER_AWAY,
            i18n.getString(StringsProperties.PARTICIPANTPUBLISHER_TYPE_USER_AWAY),
            5));
        msgTypes.put(USER_RETURNED, new MessageType(USER_RETURNED,
            i18n.getString(StringsProperties.PARTICIPANTPUBLISHER_TYPE_USER_RETURNED),
            5));

    }
}

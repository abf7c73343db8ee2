package com.dormelio.groupware.multimedia.module;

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
 * Registers itself with the message router as soon as it is constructed, using names and an icon
 * taken from the module.
 */
@Singleton
public class MultimediaPublisher
{
    private final String UNIQUE_NAME = "MultimediaPublisher";
    private final String DISPLAY_NAME;
    private final Icon icon;

    // Message type IDs
    public static final String MULTIMEDIA_PLAYING = "multimedia-playing";
    public static final String MULTIMEDIA_STOPPED = "multimedia-stopped";

    private final MessagePublisher publisher;
    private final MessagePublisherMetadata metadata;
    private final I18n i18n;
    private final MessageRouter router;

    private String modName;
    private String modDisplayName;

    /**
     * Keyed by message type id; both send methods look their type up here.
     */
    private Map<String, MessageType> msgTypes = new HashMap<String, MessageType>();

    @Inject
    public MultimediaPublisher(MessagePublisher pub,
            MessagePublisherMetadata meta, MessageRouter rtr, I18n localization,
            ModulePublisherInfo mod)
    {
        publisher = pub;
        metadata = meta;
        router = rtr;
        i18n = localization;

        DISPLAY_NAME = this.i18n
                .getString(StringsProperties.MULTIMEDIAPUBLISHER_DISPLAYNAME);

        // The module's icon and names are read once, so later changes to them are not reflected in
        // the metadata.
        this.icon = mod.getModuleIcon();
        modName = mod.getNameOfModule();
        modDisplayName = mod.getDisplayNameOfModule();

        // Order matters here. Message types are created before the metadata copies
        // msgTypes.values(), otherwise an empty list would be advertised. The metadata is set
        // before the publisher is registered with the router.
        initializePublisher();
    }

    /**
     * Sends a room text message indicating the user played multimedia
     * content.
     * 
     * @param mediaName The name of the multimedia content
     * @param isMe Whether the message is from me
     */
    public void sendMultimediaPlayingMessage(String mediaName, boolean isMe)
    {
        // The media name fills the first placeholder of the localized message.
        String message = i18n.getString(
                StringsProperties.MULTIMEDIAPUBLISHER_PLAYING_MESSAGE, new Object[] { mediaName });

        sendRouterMsg(message, msgTypes.get(MULTIMEDIA_PLAYING), isMe);
    }

    /**
     * Sends a room text message indicating the user stopped playing
     * multimedia content.
     * 
     * @param mediaName The name of the multimedia content
     * @param isMe Whether the message is from me
     */
    public void sendMultimediaStoppedMessage(String mediaName, boolean isMe)
    {
        String message = i18n.getString(
                StringsProperties.MULTIMEDIAPUBLISHER_STOPPED_MESSAGE, new Object[] { mediaName });
        sendRouterMsg(message, msgTypes.get(MULTIMEDIA_STOPPED), isMe);
    }

    /**
     * Send text message to the actual router.
     * 
     * @param message
     *            The text chat message
     * @param type
     *            The type of message
     * @param isMe
     *            Whether the message is from me
     */
    private void sendRouterMsg(String message, MessageType type,
            boolean isMe)
    {
        publisher.sendTextMessage(message, type, isMe);
    }

    /**
     * Initialize the publisher.
     */
    private void initializePublisher()
    {
        // Setup message types
        initMessageTypes();

        // Set metadata
        setMetadata();

        // Set the metadata in the publisher
        publisher.setPublisherMetadata(metadata);

        // Register multimedia publisher
        router.registerPublisher(publisher);
    }

    /**
     * Setup the metadata for the publisher.
     */
    private void setMetadata()
    {
        // Set publisher metadata
        metadata.setPublisherDisplayName(DISPLAY_NAME);
        metadata.setPublisherUniqueName(UNIQUE_NAME);
        metadata.setPublisherIcon(this.icon);
        metadata.setModuleName(this.modName);
        metadata.setModuleDisplayName(this.modDisplayName);

        // Add the message types
        metadata.setPublisherSupportedMessageTypes(new ArrayList<MessageType>(
                msgTypes.values()));
    }

    /**
     * Initialize the message types.
     */
    private void initMessageTypes()
    {
        // Multimedia playing
        msgTypes.put(MULTIMEDIA_PLAYING, new MessageType(MULTIMEDIA_PLAYING, i18n.getString(
                StringsProperties.MULTIMEDIAPUBLISHER_TYPE_PLAYING),
                5));

        // Multimedia stopped
        msgTypes.put(MULTIMEDIA_STOPPED, new MessageType(MULTIMEDIA_STOPPED, i18n.getString(
                StringsProperties.MULTIMEDIAPUBLISHER_TYPE_STOPPED),
                5));
    }
}

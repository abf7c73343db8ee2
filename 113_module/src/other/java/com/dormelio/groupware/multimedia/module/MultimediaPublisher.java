/*
 * Registers a multimedia message publisher with the router and sends localized "playing" and
 * "stopped" text messages through it. The constructor stores the injected collaborators and the
 * module's icon and names, then calls initializePublisher. That method builds the two message
 * types, fills the metadata from them, attaches the metadata to the publisher and registers the
 * publisher with the router. The send methods look up their type in the shared map by its key
 * constant and hand the formatted text to the publisher.
 */
package com.dormelio.groupware.multimedia.module;

import com.dormelio.groupware.module.messaging.MessagePublisher;
import com.dormelio.groupware.module.messaging.MessagePublisherMetadata;
import com.dormelio.groupware.module.messaging.MessageRouter;
import com.dormelio.groupware.module.messaging.MessageType;
import com.dormelio.groupware.module.messaging.ModulePublisherInfo;
import com.dormelio.util.I18n;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;

@Singleton
public class MultimediaPublisher
{
    private final String UNIQUE_NAME = "MultimediaPublisher";
    private final String DISPLAY_NAME; 
    private final Icon icon;
    public static final String MULTIMEDIA_PLAYING = "multimedia-playing";
    public static final String MULTIMEDIA_STOPPED = "multimedia-stopped";
    
    private final MessagePublisher publisher;
    private final MessagePublisherMetadata metadata;
    private final I18n i18n;
    private final MessageRouter router;
    private String modName;
    private String modDisplayName;
    /**
     * Keyed by MULTIMEDIA_PLAYING and MULTIMEDIA_STOPPED and filled once during construction,
     * before setMetadata reads its values.
     */
    private Map<String, MessageType> msgTypes = new HashMap<>();

    @Inject
    public MultimediaPublisher(MessagePublisher pub, MessagePublisherMetadata meta, MessageRouter rtr, I18n localization,
            ModulePublisherInfo mod)
    {
        publisher = pub;
        metadata = meta;
        router = rtr;
        i18n = localization;

        //init info about this publisher
        DISPLAY_NAME = i18n.getString(StringsProperties.MULTIMEDIAPUBLISHER_DISPLAYNAME);
        icon = mod.getModuleIcon();
        modName = mod.getNameOfModule();
        modDisplayName = mod.getDisplayNameOfModule();      

        // Must run after DISPLAY_NAME, icon and the module names are assigned, because setMetadata
        // copies all of them into the metadata.
        initializePublisher();
    }
    
    public void sendMultimediaPlayingMessage(String mediaName, boolean isMe)
    {
        // mediaName fills the single placeholder of the localized text, so the message names the
        // clip that started.
        String message = i18n.getString(StringsProperties.MULTIMEDIAPUBLISHER_PLAYING_MESSAGE,
                                        new Object[]{mediaName});
        sendRouterMsg(message, msgTypes.get(MULTIMEDIA_PLAYING), isMe);
    }

    public void sendMultimediaStoppedMessage(String mediaName, boolean isMe)
    {
        String message = i18n.getString(StringsProperties.MULTIMEDIAPUBLISHER_STOPPED_MESSAGE,
                                        new Object[]{mediaName});
        sendRouterMsg(message, msgTypes.get(MULTIMEDIA_STOPPED), isMe);
    }

    private void sendRouterMsg(String message, MessageType type, boolean isMe)
    {
        publisher.sendTextMessage(message, type, isMe);
    }

    private void initializePublisher()
    {
        // The types must exist first: otherwise setMetadata would advertise an empty
        // supported-type list and msgTypes.get in the send methods would return null.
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
        // A new list is built from the map values, so the metadata keeps its own snapshot of the
        // two types.
        metadata.setPublisherSupportedMessageTypes(new ArrayList<>(msgTypes.values()));
    }

    private void initMessageTypes()
    {
        // The map key and the type's own name are the same constant, so a lookup by that constant
        // returns the matching type.
        msgTypes.put(MULTIMEDIA_PLAYING, new MessageType(MULTIMEDIA_PLAYING,
                                                         i18n.getString(StringsProperties.MULTIMEDIAPUBLISHER_TYPE_PLAYING),
                                                         5));
        msgTypes.put(MULTIMEDIA_STOPPED, new MessageType(MULTIMEDIA_STOPPED,
                                                         i18n.getString(StringsProperties.MULTIMEDIAPUBLISHER_TYPE_STOPPED),
                                                         5));
    }
}

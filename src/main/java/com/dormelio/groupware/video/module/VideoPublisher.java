package com.dormelio.groupware.video.module;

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
 * Publishes video status messages through the message router. As a singleton it registers its
 * publisher once per injector, during construction.
 */
@Singleton
public class VideoPublisher
{
    // Unique identifier for this publisher
    private final String UNIQUE_NAME = "VideoPublisher";
    // User-friendly display name for this publisher
    private final String DISPLAY_NAME;
    // Icon to use when displaying messages from this publisher
    private final Icon icon;
    // The message types defined on this Publisher
    public static final String VIDEO_ENABLED = "video-enabled";
    public static final String VIDEO_DISABLED = "video-disabled";
    public static final String VIDEO_ON = "video-on";
    public static final String VIDEO_OFF = "video-off";
    // Reference to MessagePublisher instance
    private final MessagePublisher publisher;
    // Container for all publisher metadata
    private final MessagePublisherMetadata metadata;
    
    private final I18n i18n;
    
    // Reference to MessageRouter instance
    private final MessageRouter router;
    
    // The module we're working with
    private String modName;
    private String modDisplayName;
    
    // Our current message types
    private Map<String, MessageType> msgTypes = new HashMap<String, MessageType>();
    
    @Inject
    public VideoPublisher(MessagePublisher pub, MessagePublisherMetadata meta, 
            MessageRouter rtr, I18n localization, ModulePublisherInfo mod)
    {
        this.publisher = pub;
        this.metadata = meta;
        this.router = rtr;
        this.i18n = localization;
        DISPLAY_NAME = i18n.getString(StringsProperties.VIDEOPUBLISHER_DISPLAYNAME);
        
        icon = mod.getModuleIcon();
        modName = mod.getNameOfModule();
        modDisplayName = mod.getDisplayNameOfModule();
        
        // Runs last, after every field it reads has been assigned.
        initializePublisher();
    }
    
    public void sendVideoEnabledMessage()
    {
        String message = i18n.getString(StringsProperties.VIDEOPUBLISHER_ENABLED_MESSAGE);
        // The constructor fills in all four message types, so these lookups never return null.
        publisher.sendTextMessage(message, msgTypes.get(VIDEO_ENABLED));
    }
    
    public void sendVideoDisabledMessage()
    {
        String message = i18n.getString(StringsProperties.VIDEOPUBLISHER_DISABLED_MESSAGE);
        publisher.sendTextMessage(message, msgTypes.get(VIDEO_DISABLED));
    }
    
    public void sendVideoOnMessage(String message, boolean isMe)
    {
        publisher.sendTextMessage(message, msgTypes.get(VIDEO_ON), isMe);
    }
    
    public void sendVideoOffMessage(String message, boolean isMe)
    {
        publisher.sendTextMessage(message, msgTypes.get(VIDEO_OFF), isMe);
    }
    
    /**
     * Initializes the metadata object with values we want users of this
     * publisher to be able to access, and then passes the metadata off to 
     * the publisher instance. The publisher then must be registered with
     * the MessageRouter to be discoverable.
     */
    private void initializePublisher()
    {
        // Types must exist before setMetadata, which copies them into a list, and the metadata
        // must be complete before registration makes the publisher discoverable.
        initMessageTypes();
        setMetadata();
        publisher.setPublisherMetadata(metadata);
        router.registerPublisher(publisher);
    }
    
    /**
     * Sets relevant metadata on our MessagePublisherMetadata instance
     */
    private void setMetadata()
    {
        metadata.setPublisherDisplayName(DISPLAY_NAME);
        metadata.setPublisherUniqueName(UNIQUE_NAME);
        metadata.setPublisherIcon(icon);
        metadata.setModuleName(modName);
        metadata.setModuleDisplayName(modDisplayName);
        // The list is a snapshot, so types put into msgTypes afterwards are not advertised.
        // HashMap iteration leaves the list order unspecified.
        metadata.setPublisherSupportedMessageTypes(new ArrayList<MessageType>(msgTypes.values()));
    }
    
    /**
     * Initializes the internal instances of MessageType used in filtering and display
     */
    private void initMessageTypes()
    {
        // Each type is keyed by its own name, the same constant callers use to look it up.
        msgTypes.put(VIDEO_ENABLED, new MessageType(VIDEO_ENABLED,
                i18n.getString(StringsProperties.VIDEOPUBLISHER_TYPE_ENABLED), 
                4));
        msgTypes.put(VIDEO_DISABLED, new MessageType(VIDEO_DISABLED, 
                i18n.getString(StringsProperties.VIDEOPUBLISHER_TYPE_DISABLED), 
                4));
        msgTypes.put(VIDEO_ON, new MessageType(VIDEO_ON,
                i18n.getString(StringsProperties.VIDEOPUBLISHER_TYPE_VIDEOON), 
                7));
        msgTypes.put(VIDEO_OFF, new MessageType(VIDEO_OFF,
                i18n.getString(StringsProperties.VIDEOPUBLISHER_TYPE_VIDEOOFF), 
                7));
    }
}

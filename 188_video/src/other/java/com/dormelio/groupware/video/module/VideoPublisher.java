/*
 * Builds and registers one messaging publisher for the video module, then sends localized text
 * messages through it. The constructor stores the injected collaborators, reads a localized
 * display name and the module's icon and names, and then runs initializePublisher. That step fills
 * the message-type map, copies those types and the names into the metadata, attaches the metadata
 * to the publisher and registers the publisher with the router. The two send methods each pair a
 * localized text with the message type stored under its key.
 */
package com.dormelio.groupware.video.module;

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

/**
 * A helper class used by the video module to send text messages
 * about video status changes.
 */
@Singleton
public class VideoPublisher
{
    // Basic name parameters
    private final String UNIQUE_NAME = "VideoPublisher";
    private final String DISPLAY_NAME;
    private final Icon icon;

    // Message Types
    public static final String VIDEO_ENABLED = "video-enabled";
    public static final String VIDEO_DISABLED = "video-disabled";

    // Common parameters
    private final MessagePublisher publisher;
    private final MessagePublisherMetadata metadata;
    private final I18n i18n;
    private final MessageRouter router;
    private String modName;
    private String modDisplayName;

    // Message Types
    private Map<String, MessageType> msgTypes = new HashMap<>();

    /**
     * Every field is assigned before initializePublisher runs, because setMetadata reads
     * DISPLAY_NAME, icon, modName and modDisplayName.
     */
    @Inject
    public VideoPublisher(MessagePublisher pub,
                             MessagePublisherMetadata meta,
                             MessageRouter rtr,
                             I18n localization,
                             ModulePublisherInfo mod)
    {
        this.publisher = pub;
        this.metadata = meta;
        this.router = rtr;
        this.i18n = localization;
        DISPLAY_NAME = i18n.getString(StringsProperties.VIDEOPUBLISHER_DISPLAYNAME);
        icon = mod.getModuleIcon();
        modName = mod.getNameOfModule();
        modDisplayName = mod.getDisplayNameOfModule();
        initializePublisher();
    }

    public void sendVideoEnabledMessage()
    {
        String message = i18n.getString(StringsProperties.VIDEOPUBLISHER_ENABLED_MESSAGE);
        // The lookup finds the type that initMessageTypes stored under VIDEO_ENABLED.
        publisher.sendTextMessage(message, msgTypes.get(VIDEO_ENABLED));
    }

    public void sendVideoDisabledMessage()
    {
        String message = i18n.getString(StringsProperties.VIDEOPUBLISHER_DISABLED_MESSAGE);
        publisher.sendTextMessage(message, msgTypes.get(VIDEO_DISABLED));
    }

    private void initializePublisher()
    {
        // Message types must exist before setMetadata, which copies the map's values into a new
        // list; types added afterwards would be left out of the metadata.
        initMessageTypes();
        setMetadata();
        // The metadata is set on the publisher before the publisher is handed to the router.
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
        metadata.setPublisherSupportedMessageTypes(new ArrayList<>(msgTypes.values()));
    }

    private void initMessageTypes()
    {
        // The map key and the type's identifier are the same constant, so the send methods'
        // lookups by constant match.
        msgTypes.put(VIDEO_ENABLED, new MessageType(VIDEO_ENABLED, i18n.getString(StringsProperties.VIDEOPUBLISHER_TYPE_ENABLED),
                4));
        msgTypes.put(VIDEO_DISABLED, new MessageType(VIDEO_DISABLED, i18n.getString(StringsProperties.VIDEOPUBLISHER_TYPE_DISABLED),
                4));
    }
}

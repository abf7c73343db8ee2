/*
 * Publishes whiteboard activity as messages through an injected MessagePublisher. The constructor
 * takes the localized display name, icon and module names, builds four message types keyed by the
 * public constants, writes them with the names into the metadata, attaches that metadata and
 * registers the publisher with the router. Each send method passes the type stored under its
 * constant in the shared msgTypes map. Slide messages carry an ExtraInfo and an isMe flag, while
 * privilege messages are plain localized text.
 */
package com.dormelio.groupware.whiteboard.module;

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
import java.util.List;
import java.util.Map;

import javax.swing.Icon;

/**
 * A <code>WhiteboardPublisher</code> registers itself with the system as a {@link MessagePublisher} of messages about the
 * Whiteboard module. This class also handles the sending of messages which it publishes.
 * 
 */

@Singleton
public class WhiteboardPublisher
{
    /**
     * Fixed unique name for the metadata, while DISPLAY_NAME is the localized name resolved once
     * in the constructor.
     */
    private final String UNIQUE_NAME = "WhiteboardPublisher";
    private final String DISPLAY_NAME;
    private final Icon icon;
    public static final String WHITEBOARD_SLIDE_TRANSITION = "whiteboard-slide-transition";
    public static final String WHITEBOARD_SLIDE_TEXT = "whiteboard-slide-text";
    public static final String WHITEBOARD_ENABLED = "whiteboard-enabled";
    public static final String WHITEBOARD_DISABLED = "whiteboard-disabled";

    private final MessagePublisher publisher;
    private final MessagePublisherMetadata metadata;
    private final I18n i18n;
    private final MessageRouter router;
    private String modName;
    private String modDisplayName;
    /**
     * Maps each type constant to its MessageType; filled once by initMessageTypes and read by
     * every send method.
     */
    private Map<String, MessageType> msgTypes = new HashMap<String, MessageType>();

    /**
     * Creates an instance of the <code>WhiteboardPublisher</code>.
     * 
     * @param pub the message pubisher
     * @param meta the publisher metadata
     * @param rtr the router
     * @param localization the I18n bundle
     * @param mod the module information
     */
    @Inject
    public WhiteboardPublisher(MessagePublisher pub, MessagePublisherMetadata meta, MessageRouter rtr, I18n localization, ModulePublisherInfo mod)
    {
        publisher = pub;
        metadata = meta;
        router = rtr;
        i18n = localization;
        DISPLAY_NAME = i18n.getString(StringsProperties.WHITEBOARDPUBLISHER_DISPLAYNAME);
        icon = mod.getModuleIcon();
        modName = mod.getNameOfModule();
        modDisplayName = mod.getDisplayNameOfModule();

        // Must run last: setMetadata reads DISPLAY_NAME, icon and the module names set above, so
        // calling it earlier would write nulls.
        initializePublisher();
    }

    public void sendWhiteboardSlideTransitionMessage(String slideName, List<String> AdditionalInfo, boolean isMe)
    {
        // The slide name fills the message's placeholder, the caller's list becomes the extra
        // info's details, and isMe passes straight through.
        String textMessage = i18n.getString(StringsProperties.WHITEBOARDPUBLISHER_SLIDE_TRANSITION_MESSAGE, new Object[] { slideName });
        ExtraInfo xtra = new ExtraInfo();
        xtra.setDetails(AdditionalInfo);
        publisher.sendMessageWithExtraInfo(textMessage, xtra, msgTypes.get(WhiteboardPublisher.WHITEBOARD_SLIDE_TRANSITION), isMe);
    }

    public void sendWhiteboardSlideText(String slideName, String slideText, boolean isMe)
    {
        ExtraInfo xtra = new ExtraInfo();
        // Here the slide text is the message body and the slide name goes into the localized
        // header instead.
        xtra.setHeader(i18n.getString(StringsProperties.WHITEBOARDPUBLISHER_SLIDE_TEXT_HEADER, new Object[] { slideName }));
        publisher.sendMessageWithExtraInfo(slideText, xtra, msgTypes.get(WhiteboardPublisher.WHITEBOARD_SLIDE_TEXT), isMe);
    }

    /**
     * Privilege notices carry no extra info or isMe flag and go out through sendTextMessage.
     */
    public void sendWhiteboardPrivilegeEnabledMessage()
    {
        String message = i18n.getString(StringsProperties.WHITEBOARDPUBLISHER_ENABLED_MESSAGE);
        publisher.sendTextMessage(message, msgTypes.get(WhiteboardPublisher.WHITEBOARD_ENABLED));
    }

    public void sendWhiteboardPrivilegeDisabledMessage()
    {
        String message = i18n.getString(StringsProperties.WHITEBOARDPUBLISHER_DISABLED_MESSAGE);
        publisher.sendTextMessage(message, msgTypes.get(WhiteboardPublisher.WHITEBOARD_DISABLED));
    }

    private void initializePublisher()
    {
        // Types are built first because setMetadata copies msgTypes.values(); swapping the calls
        // would publish an empty supported-type list.
        initMessageTypes();
        setMetadata();

        // The publisher already carries its metadata when it is handed to the router.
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

        // Copied into a new list; a HashMap gives no fixed order for the types.
        metadata.setPublisherSupportedMessageTypes(new ArrayList<MessageType>(msgTypes.values()));
    }

    private void initMessageTypes()
    {
        // add message types (the third parameter is the message type's display option)
        msgTypes.put(WhiteboardPublisher.WHITEBOARD_SLIDE_TRANSITION, new MessageType(WhiteboardPublisher.WHITEBOARD_SLIDE_TRANSITION, i18n.getString(StringsProperties.WHITEBOARDPUBLISHER_TYPE_SLIDE_TRANSITION), 5));
        msgTypes.put(WhiteboardPublisher.WHITEBOARD_SLIDE_TEXT, new MessageType(WhiteboardPublisher.WHITEBOARD_SLIDE_TEXT, i18n.getString(StringsProperties.WHITEBOARDPUBLISHER_TYPE_SLIDE_TEXT), 5));
        msgTypes.put(WhiteboardPublisher.WHITEBOARD_ENABLED, new MessageType(WhiteboardPublisher.WHITEBOARD_ENABLED, i18n.getString(StringsProperties.WHITEBOARDPUBLISHER_TYPE_ENABLED), 4));
        msgTypes.put(WhiteboardPublisher.WHITEBOARD_DISABLED, new MessageType(WhiteboardPublisher.WHITEBOARD_DISABLED, i18n.getString(StringsProperties.WHITEBOARDPUBLISHER_TYPE_DISABLED), 4));
    }
}

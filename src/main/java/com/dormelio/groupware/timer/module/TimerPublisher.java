package com.dormelio.groupware.timer.module;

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
 * Handles the sending of messages to the Message Data Router
 */
@Singleton
public class TimerPublisher
{
    private final String UNIQUE_NAME = "TimerPublisher";
    private final String DISPLAY_NAME;
    private final Icon icon;

    public static final String TIMER_STARTED = "timer-started";
    public static final String TIMER_PAUSED = "timer-paused";
    public static final String TIMER_STOPPED = "timer-stopped";
    public static final String TIMER_RESUMED = "timer-resumed";
    public static final String TIMER_WENT_OFF = "timer-went-off";

    private final MessagePublisher publisher;
    private final MessagePublisherMetadata metadata;
    private final I18n i18n;
    private final MessageRouter router;
    private String modName;
    private String modDisplayName;

    private Map<String, MessageType> msgTypes = new HashMap<>();

    /**
     * Class constructor.
     *
     * @param pub          the MessagePublisher instance
     * @param meta         the MessagePublisherMetadata instance
     * @param rtr          the MessageRouter instance
     * @param localization the I18n instance
     * @param mod          the ModulePublisherInfo instance
     */
    @Inject
    public TimerPublisher(MessagePublisher pub, MessagePublisherMetadata meta,
                          MessageRouter rtr, I18n localization, ModulePublisherInfo mod)
    {
        publisher = pub;
        metadata = meta;
        router = rtr;
        i18n = localization;
        // The display name is localized once, at construction.
        DISPLAY_NAME = i18n.getString(StringsProperties.TIMERPUBLISHER_DISPLAYNAME);

        icon = mod.getModuleIcon();
        modName = mod.getNameOfModule();
        modDisplayName = mod.getDisplayNameOfModule();
        // Must run last, because it reads the icon, names and i18n set above.
        initializePublisher();
    }

    /**
     * Send timer-started type message to router
     */
    public void sendTimerStartedMessage(boolean isMe)
    {
        // All five type keys are put in the map by initMessageTypes, so these lookups never return
        // null.
        sendRouterMsg(i18n.getString(StringsProperties.TIMERPUBLISHER_START_MESSAGE),
            msgTypes.get(TIMER_STARTED), isMe);
    }

    /**
     * Send timer-stopped type message to router
     */
    public void sendTimerStoppedMessage(boolean isMe)
    {
        sendRouterMsg(i18n.getString(StringsProperties.TIMERPUBLISHER_STOPPED_MESSAGE),
            msgTypes.get(TIMER_STOPPED), isMe);
    }

    /**
     * Send timer-paused type message to router
     */
    public void sendTimerPausedMessage(boolean isMe)
    {
        sendRouterMsg(i18n.getString(StringsProperties.TIMERPUBLISHER_PAUSED_MESSAGE),
            msgTypes.get(TIMER_PAUSED), isMe);
    }

    /**
     * Send timer-resumed type message to router
     */
    public void sendTimerResumedMessage(boolean isMe)
    {
        sendRouterMsg(i18n.getString(StringsProperties.TIMERPUBLISHER_RESUMED_MESSAGE),
            msgTypes.get(TIMER_RESUMED), isMe);
    }

    /**
     * Send timer-went-off type message to router
     */
    public void sendTimerWentOffMessage(boolean isMe)
    {
        sendRouterMsg(i18n.getString(StringsProperties.TIMERPUBLISHER_WENT_OFF_MESSAGE),
            msgTypes.get(TIMER_WENT_OFF), isMe);
    }

    /**
     * Handles the creation of the extra info object and sends the message
     *
     * @param message the message to send
     * @param type    the message type
     * @param who     the users name
     */
    private void sendRouterMsg(String message, MessageType type, String who, boolean isMe)
    {
        ExtraInfo info = new ExtraInfo();
        info.setHeader(who);
        publisher.sendMessageWithExtraInfo(message, info, type, isMe);
    }

    /**
     * Handles the sending of a plain text message.
     */
    private void sendRouterMsg(String message, MessageType type, boolean isMe)
    {
        publisher.sendTextMessage(message, type, isMe);
    }

    /*
     * Initializes publisher and mesages
     */
    private void initializePublisher()
    {
        // Types are created before the metadata, which lists them. The metadata is set before
        // registration so the router sees it complete.
        initMessageTypes();
        setMetadata();
        publisher.setPublisherMetadata(metadata);
        router.registerPublisher(publisher);
    }

    /**
     * Set the publisher metadata, module and name info.
     */
    private void setMetadata()
    {
        metadata.setPublisherDisplayName(DISPLAY_NAME);
        metadata.setPublisherUniqueName(UNIQUE_NAME);
        metadata.setPublisherIcon(icon);
        metadata.setModuleName(modName);
        metadata.setModuleDisplayName(modDisplayName);
        // The list is a copy, so types added to the map later are not listed.
        metadata.setPublisherSupportedMessageTypes(
            new ArrayList<MessageType>(msgTypes.values()));
    }

    /**
     * Creates the message types
     */
    private void initMessageTypes()
    {
        msgTypes.put(TIMER_STARTED, new MessageType(TIMER_STARTED,
            i18n.getString(StringsProperties.TIMERPUBLISHER_TYPE_TIMER_STARTED),
            5));
        msgTypes.put(TIMER_STOPPED, new MessageType(TIMER_STOPPED,
            i18n.getString(StringsProperties.TIMERPUBLISHER_TYPE_TIMER_STOPPED),
            5));
        msgTypes.put(TIMER_PAUSED, new MessageType(TIMER_PAUSED,
            i18n.getString(StringsProperties.TIMERPUBLISHER_TYPE_TIMER_PAUSED),
            5));
        msgTypes.put(TIMER_RESUMED, new MessageType(TIMER_RESUMED,
            i18n.getString(StringsProperties.TIMERPUBLISHER_TYPE_TIMER_RESUMED),
            5));
        msgTypes.put(TIMER_WENT_OFF, new MessageType(TIMER_WENT_OFF,
            i18n.getString(StringsProperties.TIMERPUBLISHER_TYPE_TIMER_WENT_OFF),
            5));
    }
}

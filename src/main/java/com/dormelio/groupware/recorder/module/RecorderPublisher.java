package com.dormelio.groupware.recorder.module;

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
 * RecorderPublisher publishes messages when the recorder is turned on or off.
 * 
 */
@Singleton
public class RecorderPublisher {
    // Unique name of the Recorder publisher
    private final String UNIQUE_NAME = "RecorderPublisher";
    private final String DISPLAY_NAME;
    // icon for the publisher, taken from the module
    private final Icon icon;
    /**
     * These public ids serve both as the MessageType ids and as the keys of msgTypes.
     */
    public final static String RECORDER_STARTED = "recorder-started";
    public final static String RECORDER_PAUSED = "recorder-paused";
    
    private final MessagePublisher publisher;
    private final MessagePublisherMetadata metadata;
    private final I18n i18n;
    private final MessageRouter router;
    private String modName;
    private String modDisplayName;

    /**
     * Filled by initMessageTypes in the constructor. Both keys are present before any send, so the
     * lookups below never return null.
     */
    private Map<String, MessageType> msgTypes = new HashMap<>();
    
    @Inject
    public RecorderPublisher(MessagePublisher pub, MessagePublisherMetadata meta,
        MessageRouter rtr, I18n localization, ModulePublisherInfo mod) {
        publisher = pub;
        metadata = meta;
        router = rtr;
        i18n = localization;
        DISPLAY_NAME = i18n.getString(StringsProperties.RECORDERPUBLISHER_DISPLAYNAME);
        icon = mod.getModuleIcon();
        modName = mod.getNameOfModule();
        modDisplayName = mod.getDisplayNameOfModule();
        
        // Runs inside the constructor, so every field setMetadata reads must be assigned above it.
        // The publisher is registered with the router as soon as the instance is built.
        initializePublisher();
    }
    
    
    /**
     * method to send recording status message. Message send depends on whether Recorder 
     * was turned on or off
     * @param isEnabled - indicates whether Recorder was turned on or off
     */
    public void sendRecorderStatusMessage(boolean isEnabled) {

        // Status messages are always sent with isMe set to false.
        if (isEnabled) {
            sendRecorderStartedMessage(i18n.getString(StringsProperties.RECORDERBEAN_RECORDING_STARTED_MESSAGE), 
                    false);
        } else {
            sendRecorderPausedMessage(i18n.getString(StringsProperties.RECORDERBEAN_RECORDING_PAUSED_MESSAGE), 
                    false);
        }

    }
    
    private void sendRecorderStartedMessage(String message, boolean isMe) {
        sendRouterMsg(message, msgTypes.get(RECORDER_STARTED), isMe);
    }
    
    private void sendRecorderPausedMessage(String message, boolean isMe) {
        sendRouterMsg(message, msgTypes.get(RECORDER_PAUSED), isMe);
    }
    
    
    /**
     * Publish a message with extra info. Notice that the extra
     * info only has the header set.
     */
    private void sendRouterMsg(String message, MessageType type, String who, 
            boolean isMe) {
        ExtraInfo info = new ExtraInfo();
        info.setHeader(who);
        publisher.sendMessageWithExtraInfo(message, info, type, isMe);
    }
    
    /**
     * Publish a plain text message.
     */
    private void sendRouterMsg(String message, MessageType type, boolean isMe) {
        publisher.sendTextMessage(message, type, isMe);
    }
    
    
    /**
     * Sets up a publisher, types, and metadata. 
     */
    private void initializePublisher() {
        // The types must exist before setMetadata copies them. The metadata is attached before the
        // publisher is registered with the router.
        this.initMessageTypes();
        
        this.setMetadata();
        
        publisher.setPublisherMetadata(metadata);
        
        //register publisher with router
        router.registerPublisher(publisher);
    }
    
    private void setMetadata() {
        metadata.setPublisherDisplayName(DISPLAY_NAME);
        metadata.setPublisherUniqueName(UNIQUE_NAME);
        metadata.setPublisherIcon(icon);
        metadata.setModuleName(modName);
        metadata.setModuleDisplayName(modDisplayName);
        
        // The list is a copy of the map's current values in HashMap order, which is unspecified.
        metadata.setPublisherSupportedMessageTypes(new ArrayList<>(msgTypes.values()));
    }

    private void initMessageTypes() {
        // The map key and the MessageType id are the same string, so a lookup by RECORDER_STARTED
        // finds this type.
        msgTypes.put(RECORDER_STARTED, new MessageType(
                RECORDER_STARTED, i18n.getString(StringsProperties.RECORDERPUBLISHER_TYPE_STARTED),
                5));

        msgTypes.put(RECORDER_PAUSED, new MessageType(
                RECORDER_PAUSED, i18n.getString(StringsProperties.RECORDERPUBLISHER_TYPE_PAUSED),
                5));
    }
}

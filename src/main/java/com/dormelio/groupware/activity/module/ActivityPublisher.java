/*
 * Registers a message publisher for the activity module with the message router and sends
 * command-error text messages through it. The constructor builds the single message type and the
 * publisher metadata, taking the module name, title and icon from the injected
 * ModulePublisherInfo, then registers with the router. The Imps registry arrives afterwards,
 * through initImpls. Each send looks up the session time through Imps at that moment, so sending
 * needs initImpls to have run and a SessionTimeAPI to be provided.
 */
package com.dormelio.groupware.activity.module;

import com.dormelio.framework.imps.Imps;
import com.dormelio.groupware.imps.SessionTimeAPI;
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
 * One instance per injector, so the router holds a single registration for this publisher.
 */
@Singleton
public class ActivityPublisher
{
    private final String UNIQUE_NAME = "ActivityPublisher"; //DO NOT TRANSLATE
    private final String DISPLAY_NAME; //should be localized
    private final Icon icon;
    //message types
    public static final String COMMAND_ERROR = "command-error"; //DO NOT TRANSLATE
    //infrastructure
    private final MessagePublisher publisher;
    private final MessagePublisherMetadata metadata;
    private final I18n i18n;
    private final MessageRouter router;
    private String modName;
    private String modDisplayName;
    private Imps impls;
    /**
     * Message types are keyed by their id; setMetadata turns the values into the publisher's
     * supported types.
     */
    private Map<String, MessageType> msgTypes = new HashMap<String, MessageType>();
    
    /**
     * initializePublisher runs inside the constructor, so the publisher is registered with the
     * router before initImpls has run.
     */
    @Inject
    public ActivityPublisher(
        MessagePublisher pub,
        MessagePublisherMetadata meta,
        MessageRouter rtr,        
        I18n localization,
        ModulePublisherInfo mod
    ) {
        publisher = pub;
        metadata = meta;
        router = rtr;
        i18n = localization;
        DISPLAY_NAME = i18n.getString(StringsProperties.ACTIVITYPUBLISHER_DISPLAYNAME);
        icon = mod.getModuleIcon();
        modName = mod.getNameOfModule();
        modDisplayName = mod.getDisplayNameOfModule();
        initializePublisher();
    }
    
    @Inject
    public void initImpls(Imps implementations) {
    	this.impls = implementations;
    }
    
    /**
     * This needs initImpls to have run first: sending reads the session time through it.
     */
    public void sendCommandErrorMessage(String message) {
    	// For example, sendCommandErrorMessage("x") looks up the type stored under COMMAND_ERROR
    	// and sends "x" with isMe false, stamped with the current session time.
    	this.sendRouterMsg(message, msgTypes.get(COMMAND_ERROR));
    }
 
    private void sendRouterMsg(String message, MessageType type, boolean isMe)
    {
        // Looked up when sending: the start-time module provides the session time once it has
        // started, after this publisher is made.
        SessionTimeAPI sessionTime = impls.findBest(SessionTimeAPI.class);
        publisher.sendTextMessage(message, type, sessionTime.getSessionTime(), isMe);
    }

    private void sendRouterMsg(String message, MessageType type)
    {
        sendRouterMsg(message, type, false);
    }
    
    private void initializePublisher()
    {
        // Types are built before the metadata because setMetadata copies msgTypes.values(), and
        // the metadata is set on the publisher before the router registers it.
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
        // This is a new list copied once from the map's values, so types added to msgTypes later
        // would not appear in the metadata.
        metadata.setPublisherSupportedMessageTypes(new ArrayList<MessageType>(msgTypes.values()));
    }
    
    private void initMessageTypes()
    {
        // This is the only supported type; its id is the COMMAND_ERROR key that
        // sendCommandErrorMessage uses for lookup.
        msgTypes.put(
            COMMAND_ERROR,
            new MessageType(
                COMMAND_ERROR,
                i18n.getString(StringsProperties.ACTIVITYPUBLISHER_TYPE_COMMANDERROR),
                8
            )
        );           
    }
}

/*
 * Sends localized text messages about web tours and website pushes through a message publisher
 * that is registered with a router. The constructor fills a table of five message types keyed by
 * the string constants below. It then copies those types, the module's names and its icon into the
 * publisher metadata, attaches that metadata and registers the publisher. Each send method later
 * looks up its message type in that table by constant.
 */
package com.dormelio.groupware.web.module;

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
 * Guice creates one instance per injector, so the construction and router registration run once
 * there.
 */
@Singleton
public class WebPublisher
{
    private final String UNIQUE_NAME = "WebPublisher";
    private final String DISPLAY_NAME;
    private final Icon icon;
    public static final String START_WEB_TOUR = "start-web-tour";
    public static final String STOP_WEB_TOUR = "stop-web-tour";
    public static final String WEB_PUSH = "web-push";
    public static final String WEB_TOUR_ENABLED = "web-tour-enabled";
    public static final String WEB_TOUR_DISABLED = "web-tour-disabled";



    private final MessagePublisher publisher;
    private final MessagePublisherMetadata metadata;
    private final I18n i18n;
    private final MessageRouter router;

    private String modName;
    private String modDisplayName;
    /**
     * Filled only by initMessageTypes and afterwards only read; get on a constant without an entry
     * would pass null as the type.
     */
    private Map<String,MessageType> msgTypes = new HashMap<String, MessageType>();





    @Inject
    public WebPublisher(MessagePublisher pub,MessagePublisherMetadata meta,
                         MessageRouter rtr, I18n localization,
                         ModulePublisherInfo mod)
    {
        publisher = pub;
        metadata = meta;
        router = rtr;
        i18n = localization;
        DISPLAY_NAME = i18n.getString(StringsProperties.WEBPUBLISHER_DISPLAYNAME);
        icon= mod.getModuleIcon();
        modName = mod.getNameOfModule();
        modDisplayName = mod.getDisplayNameOfModule();

        // Must come after the assignments above, because setMetadata reads DISPLAY_NAME, icon,
        // modName and modDisplayName.
        initializePublisher();
    }



    public void sendStartWebTourMessage(String url)
    {
        // A null URL returns without sending any message.
        if(url == null) {
            return;
        }
        // The URL is the only argument filled into the localized start-tour template.
        String message = i18n.getString(StringsProperties.WEBPUBLISHER_STARTWEBTOURMESSAGE,new Object[]{url});
        publisher.sendTextMessage(message, msgTypes.get(START_WEB_TOUR));
    }

    public void sendStopWebTourMessage()
    {
        String message = i18n.getString(StringsProperties.WEBPUBLISHER_STOPWEBTOURMESSAGE);
        publisher.sendTextMessage(message, msgTypes.get(STOP_WEB_TOUR));
    }

    public void sendLaunchWebsiteMessage(String url)
    {
        // As with the tour start, a null URL sends nothing.
        if(url == null) {
            return;
        }
        String message = i18n.getString(StringsProperties.WEBPUBLISHER_LAUNCHWEBSITEMESSAGE,new Object[]{url});
        publisher.sendTextMessage(message, msgTypes.get(WEB_PUSH));
    }

    /**
     * Tells that this client may now lead web tours, or may no longer.
     */
    public void sendEnabledStatusChangeMessage(boolean enabled)
    {
        // The flag picks both the localized text and the matching type, enabled or disabled.
        if (enabled) {
            publisher.sendTextMessage(i18n.getString(StringsProperties.WEBPUBLISHER_WEBTOUR_ENABLED_MESSAGE),
                    msgTypes.get(WEB_TOUR_ENABLED));
        } else {
            publisher.sendTextMessage(i18n.getString(StringsProperties.WEBPUBLISHER_WEBTOUR_DISABLED_MESSAGE),
                    msgTypes.get(WEB_TOUR_DISABLED));
        }
    }



    private void initializePublisher(){
        // The types must be in msgTypes before setMetadata copies them, or the supported-types
        // list would be empty.
        initMessageTypes();
        setMetadata();
        // The metadata is attached before the publisher is handed to the router.
        publisher.setPublisherMetadata(metadata);
        router.registerPublisher(publisher);
    }

    private void setMetadata(){
        metadata.setPublisherDisplayName(DISPLAY_NAME);
        metadata.setPublisherUniqueName(UNIQUE_NAME);
        metadata.setPublisherIcon(icon);
        metadata.setModuleName(modName);
        metadata.setModuleDisplayName(modDisplayName);
        // The values are copied into a new list, so a later put into msgTypes would not change the
        // list set here.
        metadata.setPublisherSupportedMessageTypes(new ArrayList<MessageType>(msgTypes.values()));
    }

    private void initMessageTypes(){
        // The start, stop and push types pass 5 as the third argument and the two status types
        // pass 6; MessageType defines what that number means.
        msgTypes.put(START_WEB_TOUR, new MessageType(START_WEB_TOUR,i18n.getString(StringsProperties.WEBPUBLISHER_TYPE_STARTWEBTOUR),5));
        msgTypes.put(STOP_WEB_TOUR, new MessageType(STOP_WEB_TOUR, i18n.getString(StringsProperties.WEBPUBLISHER_TYPE_STOPWEBTOUR),5));
        msgTypes.put(WEB_PUSH, new MessageType(WEB_PUSH,i18n.getString(StringsProperties.WEBPUBLISHER_TYPE_STARTWEBPUSH),5));
        msgTypes.put(WEB_TOUR_ENABLED, new MessageType(WEB_TOUR_ENABLED, i18n.getString(StringsProperties.WEBPUBLISHER_TYPE_ENABLED), 6));
        msgTypes.put(WEB_TOUR_DISABLED, new MessageType(WEB_TOUR_DISABLED, i18n.getString(StringsProperties.WEBPUBLISHER_TYPE_DISABLED), 6));
    }



}

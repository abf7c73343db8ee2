/*
 * Announces changes of this client's application sharing permission as text messages sent through
 * a message publisher. The constructor builds the two supported message types and fills the
 * publisher metadata from localized strings and the module info. Only after that does it register
 * the publisher with the router. The two send methods look up their type in the shared map and
 * send a localized text.
 */
package com.dormelio.groupware.appshare.module;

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

/**
 * Publishes the changes of this client's application sharing permission to the message router.
 * The constructor registers the publisher with the router.
 */
@Singleton
public class AppSharePublisher
{
    public static final String APPSHARE_ENABLED = "appshare-enabled";
    public static final String APPSHARE_DISABLED = "appshare-disabled";

    private final String UNIQUE_NAME = "AppSharePublisher";

    private final MessagePublisher publisher;
    private final I18n i18n;

    /**
     * Keyed by type name, so each send method reuses the same MessageType instance that the
     * metadata lists as supported.
     */
    private Map<String, MessageType> msgTypes = new HashMap<String, MessageType>();

    @Inject
    public AppSharePublisher(MessagePublisher pub, MessagePublisherMetadata meta, I18n localization,
        MessageRouter router, ModulePublisherInfo mod)
    {
        publisher = pub;
        i18n = localization;
        msgTypes.put(APPSHARE_ENABLED, new MessageType(APPSHARE_ENABLED,
            i18n.getString(StringsProperties.APPSHAREPUBLISHER_TYPE_ENABLED), 6));
        msgTypes.put(APPSHARE_DISABLED, new MessageType(APPSHARE_DISABLED,
            i18n.getString(StringsProperties.APPSHAREPUBLISHER_TYPE_DISABLED), 6));
        meta.setPublisherDisplayName(i18n.getString(StringsProperties.APPSHAREPUBLISHER_DISPLAYNAME));
        meta.setPublisherUniqueName(UNIQUE_NAME);
        meta.setPublisherIcon(mod.getModuleIcon());
        meta.setModuleName(mod.getNameOfModule());
        meta.setModuleDisplayName(mod.getDisplayNameOfModule());
        // The list is copied from the HashMap values, so its order follows the map and not the
        // order in which the types were added.
        meta.setPublisherSupportedMessageTypes(new ArrayList<MessageType>(msgTypes.values()));
        // The metadata is attached before registration, so the publisher is fully described when
        // it is handed to the router.
        publisher.setPublisherMetadata(meta);
        router.registerPublisher(publisher);
    }

    /**
     * Publishes that this client may now share applications.
     */
    public void sendAppShareEnabledMessage()
    {
        // The message text is localized each time a message is sent, while the type's display name
        // was fixed in the constructor.
        publisher.sendTextMessage(i18n.getString(StringsProperties.APPSHAREPUBLISHER_ENABLED_MESSAGE),
            msgTypes.get(APPSHARE_ENABLED), false);
    }

    /**
     * Publishes that this client may no longer share applications.
     */
    public void sendAppShareDisabledMessage()
    {
        publisher.sendTextMessage(i18n.getString(StringsProperties.APPSHAREPUBLISHER_DISABLED_MESSAGE),
            msgTypes.get(APPSHARE_DISABLED), false);
    }
}

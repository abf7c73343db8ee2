/*
 * Sets up one message publisher for file-transfer notifications and registers it with the message
 * router, then sends receive-file messages through it. The constructor stores the injected
 * publisher, metadata and router, and reads its icon and module names from the module info. It
 * then calls initializePublisher. That fills the message-type map, copies it into the metadata,
 * attaches the metadata to the publisher and registers the publisher. Only one message type is
 * defined, the receive-file notification.
 */
package com.dormelio.groupware.transfer.module;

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
 * Class to publish file transfer messages to the message router
 */
@Singleton
public class TransferPublisher {

    /**
     * Fixed value that setMetadata writes as the publisher's unique name.
     */
    private final String UNIQUE_NAME = "TransferPublisher";
    private final String DISPLAY_NAME;
    private final Icon icon;

    public static final String RECEIVE_FILE_NOTIFICATION = "receive-file-notification";

    private final MessagePublisher publisher;
    private final MessagePublisherMetadata metadata;
    private final I18n i18n;
    private final MessageRouter router;
    private String modName;
    private String modDisplayName;
    /**
     * Keyed by type id; initMessageTypes fills it before setMetadata reads its values.
     */
    private Map<String, MessageType> msgTypes = new HashMap<>();

    @Inject
    public TransferPublisher(final MessagePublisher pub,
                             final MessagePublisherMetadata meta,
                             final MessageRouter rtr,
                             final I18n localization, 
                             ModulePublisherInfo mod)
    {
        this.publisher = pub;
        this.metadata = meta;
        this.router = rtr;
        this.i18n = localization;
        this.DISPLAY_NAME = this.i18n.getString(StringsProperties.TRANSFERPUBLISHER_DISPLAYNAME);
        // Icon and names come from the injected module info and are later copied into the
        // metadata.
        this.icon = mod.getModuleIcon();
        this.modName = mod.getNameOfModule();
        this.modDisplayName = mod.getDisplayNameOfModule();
        // Runs last because setMetadata reads DISPLAY_NAME, icon, modName and modDisplayName,
        // which are assigned above.
        initializePublisher();
    }

    /**
     * Send a receive-file notification through the message router.
     *
     * @param message     This is the message to be sent
     * @param isMe        boolean indicating that this message is from me
     */
    public void sendReceiveFileMessage(String message, boolean isMe)
    {
        // The map lookup returns the type added in initMessageTypes, and the three-argument
        // overload sends it as plain text with no header.
        sendRouterMsg(message, msgTypes.get(TransferPublisher.RECEIVE_FILE_NOTIFICATION), isMe);
    }

    /**
     * Send the msgRouter the encompassing message
     * @param message   The message
     */
    private void sendRouterMsg(final String message, final MessageType type, final String who, final boolean isMe)
    {
        ExtraInfo info = new ExtraInfo();
        info.setHeader(who);
        this.publisher.sendMessageWithExtraInfo(message, info, type, isMe);
    }

    private void sendRouterMsg(final String message, final MessageType type, final boolean isMe)
    {
        this.publisher.sendTextMessage(message, type, isMe);
    }

    /**
     * Get the publisher ready to publish message sources
     */
    private void initializePublisher()
    {
        // Order matters: the types must exist before setMetadata copies them, or the supported
        // list would be empty, and metadata is attached before the router sees the publisher.
        initMessageTypes();
        setMetadata();
        this.publisher.setPublisherMetadata(this.metadata);
        this.router.registerPublisher(this.publisher);
    }

    private void setMetadata()
    {
        this.metadata.setPublisherDisplayName(this.DISPLAY_NAME);
        this.metadata.setPublisherUniqueName(this.UNIQUE_NAME);
        this.metadata.setPublisherIcon(this.icon);
        this.metadata.setModuleName(this.modName);
        this.metadata.setModuleDisplayName(this.modDisplayName);
        // A new list is built from the map's values at this moment, so types added to the map
        // afterwards are not in the metadata.
        this.metadata.setPublisherSupportedMessageTypes(new ArrayList<MessageType>(this.msgTypes.values()));
    }

    private void initMessageTypes()
    {
        // The same constant is used as the map key and the type id, so sendReceiveFileMessage
        // finds this entry by that name.
        this.msgTypes.put(TransferPublisher.RECEIVE_FILE_NOTIFICATION, 
                          new MessageType(TransferPublisher.RECEIVE_FILE_NOTIFICATION, 
                                          this.i18n.getString(StringsProperties.TRANSFERPUBLISHER_TYPE_RECEIVE_FILE),
                                          7));
    }
}

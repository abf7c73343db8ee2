package com.dormelio.groupware.chair.module;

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
 * The message publisher for notifications resulting from
 * action initiated by a module.
 */
@Singleton
public class ChairPublisher
{
   /** The publisher's name */
   private final String UNIQUE_NAME = "ChairPublisher";

   /** Display name of the publisher */
   private final String DISPLAY_NAME;
   
   /** MessagePublisher that reports messages to handler */
   private final MessagePublisher publisher;

   /** MessagePublisherMetadata which supplies information about publisher */
   private final MessagePublisherMetadata metadata;
   
   /** Gets localized message from resource file */
   private final I18n i18n;
   
   /** Routes message to all handlers */
   private final MessageRouter router;

   /** Keeps track of the messages offered by this module */
   private Map<String, MessageType> msgTypes = new HashMap<String, MessageType>();

   /** Names of the module, as provided by the module publisher info */
   private String moduleName;
   
   /** Display Name of the module (the GUI title item) */
   private String moduleDisplayName;
   
   /** The module icon */
   private Icon icon;
   
   /** Message type id used when moderator status has been granted */
   public static final String MODERATOR_GRANTED = "moderator-granted";
   
   /** Message type id used when moderator status has been revoked */
   public static final String MODERATOR_REVOKED = "moderator-revoked";
   

   @Inject
   public ChairPublisher(MessagePublisher pub, MessagePublisherMetadata meta, I18n localization,
         MessageRouter msgRouter, ModulePublisherInfo mod)
   {
      // All fields are assigned before initializePublisher, which reads them.
      publisher = pub;
      i18n = localization;
      metadata = meta;
      router = msgRouter;
      DISPLAY_NAME = i18n.getString(StringsProperties.CHAIRPUBLISHER_DISPLAYNAME);
      // The icon and names are copied once here; a later change to the module title does not reach
      // the metadata.
      icon = mod.getModuleIcon();
      moduleName = mod.getNameOfModule();
      moduleDisplayName = mod.getDisplayNameOfModule();
      
      initializePublisher();
   }
   

   /**
    * Initialize this publisher by creation its metadata and registering with
    * {@code MessageRouter}
    */
   private void initializePublisher()
   {
      // Message types must exist before setMetadata copies them, and the metadata must be set on
      // the publisher before it is registered with the router.
      initMessageTypes();
      setMetadata();
      publisher.setPublisherMetadata(metadata);
      router.registerPublisher(publisher);
   }


   /**
    * Create {@code MessageType} objects identify publisher messages
    */
   private void initMessageTypes()
   {
      // Types are keyed by their id, so the send methods can look them up by the public constants.
      msgTypes.put(MODERATOR_GRANTED, new MessageType(
            MODERATOR_GRANTED, i18n.getString(StringsProperties.CHAIRTYPE_PERMISSIONGRANTED),
            11));
      
      msgTypes.put(MODERATOR_REVOKED, new MessageType(
            MODERATOR_REVOKED, i18n.getString(StringsProperties.CHAIRPUBLISHER_TYPE_PERMISSION_REVOKED),
            5));
   }

   
   /**
    * Create and set the metadata for this publisher
    */
   private void setMetadata()
   {
      metadata.setPublisherDisplayName(DISPLAY_NAME);
      metadata.setPublisherUniqueName(UNIQUE_NAME);
      metadata.setPublisherIcon(icon);
      metadata.setModuleName(moduleName);
      metadata.setModuleDisplayName(moduleDisplayName);
      // The list comes from HashMap values, so the order of the types is not fixed.
      metadata.setPublisherSupportedMessageTypes(new ArrayList<MessageType>(
            msgTypes.values()));
   }
   
   /**
    * Send the simple text message {@code Message Type: "moderator-granted"}
    */
   public void sendModeratorGrantedMessage(String moderatorName)
   {
      // The granted type is always present, because the constructor has already filled msgTypes.
      publisher.sendTextMessage(
            i18n.getString(StringsProperties.CHAIRBEAN_NOTIFYMSG, new Object[] { moderatorName }), 
            msgTypes.get(MODERATOR_GRANTED));
   }
   
   /**
    * Send the simple text message {@code Message Type: "moderator-revoked"}
    * 
    * @param moderatorName String of the moderator for the subject of this message
    */
   public void sendModeratorRevokedMessage(String moderatorName)
   {
      publisher.sendTextMessage(i18n.getString(
            StringsProperties.CHAIRPUBLISHER_MODERATOR_REVOKE_MESSAGE, new Object[] { moderatorName }), 
            msgTypes.get(MODERATOR_REVOKED));
   }
}

/*
 * A Guice singleton that registers the hand module as a message publisher and turns hand and
 * emotion events into localized text messages. The constructor stores the injected collaborators
 * and reads the display name and module info. It then builds the ten message types, copies them
 * into the publisher metadata and registers the publisher with the router. Each send method
 * chooses a self or other-user text and looks up its MessageType by the matching string constant.
 * It hands both, together with the isMe flag, to the MessagePublisher.
 */
package com.dormelio.groupware.hand.module;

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

@Singleton
public class HandPublisher
{
   /**
    * A fixed identifier written into the metadata as the publisher's unique name, unlike
    * DISPLAY_NAME, which is localized in the constructor.
    */
   private final String UNIQUE_NAME = "HandPublisher";
   private final String DISPLAY_NAME;
   private final Icon icon;
   
   // Definitions for our MessageTypes
   public static final String HAND_UP = "hand-up";
   public static final String HAND_DOWN = "hand-down";
   public static final String HAND_EMOT_LAUGH = "hand-emot-laugh";
   public static final String HAND_EMOT_CONFUSED = "hand-emot-confused";
   public static final String HAND_EMOT_CLAP = "hand-emot-clap";
   public static final String HAND_EMOT_ANGRY = "hand-emot-angry";
   public static final String HAND_EMOT_SMILE = "hand-emot-smile";
   public static final String HAND_EMOT_APPROVE = "hand-emot-approve";
   public static final String HAND_EMOT_SLOWER = "hand-emot-slower";
   public static final String HAND_EMOT_FASTER = "hand-emot-faster";
      
   private final MessagePublisher publisher;
   /**
    * The injected metadata object that setMetadata fills in place and initializePublisher then
    * gives to the publisher.
    */
   private final MessagePublisherMetadata metadata;
   private final I18n i18n;
   private final MessageRouter router;
   
   private String modName;
   private String modDisplayName;
   
   /**
    * Keyed by the string constants above and filled once by initMessageTypes. Each send method's
    * lookup depends on its constant having an entry here, and setMetadata advertises exactly these
    * values.
    */
   private Map<String, MessageType> msgTypes = new HashMap<String,MessageType>();
   
   @Inject
   public HandPublisher(MessagePublisher pub, MessagePublisherMetadata meta, MessageRouter rtr,
         I18n localization, ModulePublisherInfo mod)
   {
      publisher = pub;  // Get the MessagePublisher
      metadata = meta;
      router = rtr;
      i18n = localization;
      // DISPLAY_NAME must be assigned here, before initializePublisher runs, because setMetadata
      // reads it.
      DISPLAY_NAME = i18n.getString(StringsProperties.HANDPUBLISHER_DISPLAYNAME);
      
      // The icon and both module names come from the module info and are copied into the metadata
      // by setMetadata.
      icon = mod.getModuleIcon();
      modName = mod.getNameOfModule();
      modDisplayName = mod.getDisplayNameOfModule();
      
      // Must stay last, because it reads every field set above.
      initializePublisher();
   }
   
   /**
    * When isMe is true the self text is used and user is ignored; otherwise user fills the
    * message's single format argument. The same pattern repeats in every send method below, each
    * with its own key pair and message type.
    */
   public void sendHandUpMessage(String user, boolean isMe)
   {
      String message = isMe ? 
            i18n.getString(StringsProperties.HANDPUBLISHER_HAND_UP_MESSAGE_SELF) : 
               i18n.getString(StringsProperties.HANDPUBLISHER_HAND_UP_MESSAGE, new Object[]{user});
      sendRouterMsg(message, msgTypes.get(HAND_UP), isMe);
   }
      
   public void sendHandDownMessage(String user, boolean isMe)
   {
      String message = isMe ? 
            i18n.getString(StringsProperties.HANDPUBLISHER_HAND_DOWN_MESSAGE_SELF) : 
               i18n.getString(StringsProperties.HANDPUBLISHER_HAND_DOWN_MESSAGE, new Object[]{user});
      sendRouterMsg(message, msgTypes.get(HAND_DOWN), isMe);
   }
   
   public void sendLaughMessage(String user, boolean isMe)
   {
      String message = isMe ?
            i18n.getString(StringsProperties.HANDPUBLISHER_EMOT_LAUGH_MESSAGE_SELF) : 
               i18n.getString(StringsProperties.HANDPUBLISHER_EMOT_LAUGH_MESSAGE, new Object[]{user});
      sendRouterMsg(message, msgTypes.get(HAND_EMOT_LAUGH), isMe);
   }
   
   public void sendConfusedMessage(String user, boolean isMe)
   {
      String message = isMe ?
            i18n.getString(StringsProperties.HANDPUBLISHER_EMOT_CONFUSED_MESSAGE_SELF) : 
               i18n.getString(StringsProperties.HANDPUBLISHER_EMOT_CONFUSED_MESSAGE, new Object[]{user});
      sendRouterMsg(message, msgTypes.get(HAND_EMOT_CONFUSED), isMe);
   }
   
   /**
    * Uses the angry key pair and the hand-emot-angry type.
    */
   public void sendAngryDisapprovalMessage(String user, boolean isMe)
   {
      String message = isMe ?
            i18n.getString(StringsProperties.HANDPUBLISHER_EMOT_ANGRY_MESSAGE_SELF) : 
               i18n.getString(StringsProperties.HANDPUBLISHER_EMOT_ANGRY_MESSAGE, new Object[]{user});
      sendRouterMsg(message, msgTypes.get(HAND_EMOT_ANGRY), isMe);
   }
   
   public void sendSmileMessage(String user, boolean isMe)
   {
      String message = isMe ?
            i18n.getString(StringsProperties.HANDPUBLISHER_EMOT_SMILE_MESSAGE_SELF) : 
               i18n.getString(StringsProperties.HANDPUBLISHER_EMOT_SMILE_MESSAGE, new Object[]{user});
      sendRouterMsg(message, msgTypes.get(HAND_EMOT_SMILE), isMe);
   }
   
   /**
    * Uses the approve key pair and the hand-emot-approve type.
    */
   public void sendAngryApprovalMessage(String user, boolean isMe)
   {
      String message = isMe ?
            i18n.getString(StringsProperties.HANDPUBLISHER_EMOT_APPROVE_MESSAGE_SELF) : 
               i18n.getString(StringsProperties.HANDPUBLISHER_EMOT_APPROVE_MESSAGE, new Object[]{user});
      sendRouterMsg(message, msgTypes.get(HAND_EMOT_APPROVE), isMe);
   }
   
   public void sendSlowerMessage(String user, boolean isMe)
   {
      String message = isMe ?
            i18n.getString(StringsProperties.HANDPUBLISHER_EMOT_SLOWER_MESSAGE_SELF) : 
               i18n.getString(StringsProperties.HANDPUBLISHER_EMOT_SLOWER_MESSAGE, new Object[]{user});
      sendRouterMsg(message, msgTypes.get(HAND_EMOT_SLOWER), isMe);
   }
   
   public void sendFasterMessage(String user, boolean isMe)
   {
      String message = isMe ?
            i18n.getString(StringsProperties.HANDPUBLISHER_EMOT_FASTER_MESSAGE_SELF) : 
               i18n.getString(StringsProperties.HANDPUBLISHER_EMOT_FASTER_MESSAGE, new Object[]{user});
      sendRouterMsg(message, msgTypes.get(HAND_EMOT_FASTER), isMe);
   }
   
   public void sendClapMessage(String user, boolean isMe)
   {
      String message = isMe ? 
            i18n.getString(StringsProperties.HANDPUBLISHER_EMOT_CLAP_MESSAGE_SELF) : 
               i18n.getString(StringsProperties.HANDPUBLISHER_EMOT_CLAP_MESSAGE, new Object[]{user});
      sendRouterMsg(message, msgTypes.get(HAND_EMOT_CLAP), isMe);
   }
   
   /**
    * This is the single path to the publisher for all send methods, and isMe is passed through
    * unchanged.
    */
   private void sendRouterMsg(String message, MessageType type, boolean isMe)
   {
      publisher.sendTextMessage(message, type, isMe);
   }
   
   /**
    * Order matters: message types must exist before setMetadata copies them, and the metadata is
    * attached to the publisher before the router receives it at registration.
    */
   private void initializePublisher()
   {
      initMessageTypes();
      setMetadata();
      // The publisher receives the same metadata object that setMetadata just filled.
      publisher.setPublisherMetadata(metadata);
      router.registerPublisher(publisher);
   }
   
   private void setMetadata()
   {
      metadata.setPublisherDisplayName(this.DISPLAY_NAME);
      metadata.setPublisherUniqueName(UNIQUE_NAME);
      metadata.setPublisherIcon(icon);
      metadata.setModuleName(modName);
      metadata.setModuleDisplayName(modDisplayName);      
      // The list is a new ArrayList built from msgTypes' values at this point, in HashMap order,
      // so later changes to the map do not reach it.
      metadata.setPublisherSupportedMessageTypes(new ArrayList<MessageType>(msgTypes.values()));
   }
   
   /**
    * Sets up the MessageTypes that this Publisher will support
    */
   private void initMessageTypes() 
   {
      // Each entry pairs its string constant, as identifier, with a localized display name.
      // Hand-up passes 7 as the last argument, while the other nine types pass 3.
      msgTypes.put(HAND_UP, new MessageType(HAND_UP, 
            i18n.getString(StringsProperties.HANDPUBLISHER_TYPE_HAND_UP), 
            7));
      msgTypes.put(HAND_DOWN, new MessageType(HAND_DOWN, 
            i18n.getString(StringsProperties.HANDPUBLISHER_TYPE_HAND_DOWN), 
            3));
      msgTypes.put(HAND_EMOT_ANGRY, new MessageType(HAND_EMOT_ANGRY, 
            i18n.getString(StringsProperties.HANDPUBLISHER_TYPE_EMOT_ANGRY), 
            3));
      msgTypes.put(HAND_EMOT_CLAP, new MessageType(HAND_EMOT_CLAP, 
            i18n.getString(StringsProperties.HANDPUBLISHER_TYPE_EMOT_CLAP), 
            3));
      msgTypes.put(HAND_EMOT_CONFUSED, new MessageType(HAND_EMOT_CONFUSED, 
            i18n.getString(StringsProperties.HANDPUBLISHER_TYPE_EMOT_CONFUSED), 
            3));
      msgTypes.put(HAND_EMOT_LAUGH, new MessageType(HAND_EMOT_LAUGH, 
            i18n.getString(StringsProperties.HANDPUBLISHER_TYPE_EMOT_LAUGH), 
            3));
      msgTypes.put(HAND_EMOT_SMILE, new MessageType(HAND_EMOT_SMILE, 
            i18n.getString(StringsProperties.HANDPUBLISHER_TYPE_EMOT_SMILE), 
            3));
      msgTypes.put(HAND_EMOT_APPROVE, new MessageType(HAND_EMOT_APPROVE, 
            i18n.getString(StringsProperties.HANDPUBLISHER_TYPE_EMOT_APPROVE), 
            3));
      msgTypes.put(HAND_EMOT_SLOWER, new MessageType(HAND_EMOT_SLOWER, 
            i18n.getString(StringsProperties.HANDPUBLISHER_TYPE_EMOT_SLOWER), 
            3));
      msgTypes.put(HAND_EMOT_FASTER, new MessageType(HAND_EMOT_FASTER, 
            i18n.getString(StringsProperties.HANDPUBLISHER_TYPE_EMOT_FASTER), 
            3));
   }
}

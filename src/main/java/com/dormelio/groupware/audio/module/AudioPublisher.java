/*
 * Publishes audio status text messages (microphone on or off, talking enabled or disabled) through
 * the messaging system. The constructor builds the four message types, fills the publisher
 * metadata with names, icon and those types, then registers the publisher with the router, so the
 * send methods work as soon as the object exists. Each send method looks up its type by key and
 * hands the text to the MessagePublisher. Guice keeps one shared instance.
 */
package com.dormelio.groupware.audio.module;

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
public class AudioPublisher
{

   /***************************************/
   /*** Names for the Message Publisher ***/
   /***************************************/
   private final String UNIQUE_NAME = "AudioPublisher";

   /**
    * Fixed at construction from the localized string table.
    */
   private final String DISPLAY_NAME;

   private final Icon icon;

   /**************************************/
   /*** Names for the Message Profiles ***/
   /**************************************/
   public static final String MIC_ON = "mic-on";

   public static final String MIC_OFF = "mic-off";

   public static final String TALK_ENABLED = "talk-enabled";

   public static final String TALK_DISABLED = "talk-disabled";

   /************************************/
   /*** variables used by the module ***/
   /************************************/
   private final MessagePublisher publisher;

   private final MessagePublisherMetadata metadata;

   private final I18n i18n;

   private final MessageRouter router;

   private String modName;

   private String modDisplayName;

   /**************************************/
   /*** variables used for the messages ***/
   /**************************************/
   private Map<String, MessageType> msgTypes = new HashMap<String, MessageType>();

   /**
    * The constructor for the AudioPublisher.
    * 
    * @param pub instance of the MessagePublisher
    * @param meta instance of the MessagePublisherMetadata
    * @param rtr instance of MessageRouter
    * @param localization instance of I18n
    * @param mod instance of ModulePublisherInfo
    */
   @Inject
   public AudioPublisher(MessagePublisher pub, MessagePublisherMetadata meta,
         MessageRouter rtr, I18n localization, ModulePublisherInfo mod)
   {
      this.publisher = pub;
      this.metadata = meta;
      this.router = rtr;
      this.i18n = localization;
      // The display name is read before initializePublisher, which copies it into the metadata.
      this.DISPLAY_NAME = i18n.getString(StringsProperties.AUDIOPUBLISHER_DISPLAYNAME);
      this.icon = mod.getModuleIcon();
      this.modName = mod.getNameOfModule();
      this.modDisplayName = mod.getDisplayNameOfModule();

      // Must run last, because it reads every field assigned above.
      initializePublisher();
   }

   public void sendMicOnMessage(String message, boolean isMe)
   {
      // isMe is passed through unchanged, and the caller supplies the text.
      sendRouterMsg(message, msgTypes.get(MIC_ON), isMe);
   }

   public void sendMicOffMessage(String message, boolean isMe)
   {
      sendRouterMsg(message, msgTypes.get(MIC_OFF), isMe);
   }

   /**
    * Talk notices build their own localized text and always pass false for isMe.
    */
   public void sendTalkEnabledMessage()
   {
      String message = i18n.getString(StringsProperties.AUDIOPUBLISHER_TALK_ENABLED_MESSAGE);
      sendRouterMsg(message, msgTypes.get(TALK_ENABLED), false);
   }

   public void sendTalkDisabledMessage()
   {
      String message = i18n.getString(StringsProperties.AUDIOPUBLISHER_TALK_DISABLED_MESSAGE);
      sendRouterMsg(message, msgTypes.get(TALK_DISABLED), false);
   }

   /*******************************************/
   /*** Push a message to the MessageRouter ***/
   /*******************************************/

   private void sendRouterMsg(String message, MessageType type, boolean isMe)
   {
      // Every public send path ends here.
      publisher.sendTextMessage(message, type, isMe);
   }

   /*******************************/
   /*** methods used for module ***/
   /*******************************/

   private void initializePublisher()
   {
      // Types are built first because setMetadata copies msgTypes.values() into the supported-type
      // list; the metadata is attached before the publisher is registered with the router.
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
      // The new ArrayList is a copy, so types added to msgTypes after this call would not appear
      // in the metadata.
      metadata.setPublisherSupportedMessageTypes(new ArrayList<MessageType>(
            msgTypes.values()));
   }

   private void initMessageTypes()
   {
      // Each type pairs a key constant with a localized label and a number; both mic types use one
      // number and both talk types another.
      msgTypes.put(MIC_ON, new MessageType(MIC_ON,
            i18n.getString(StringsProperties.AUDIOPUBLISHER_TYPE_MIC_ON),
            7));
      msgTypes.put(MIC_OFF, new MessageType(MIC_OFF,
            i18n.getString(StringsProperties.AUDIOPUBLISHER_TYPE_MIC_OFF),
            7));
      msgTypes.put(TALK_ENABLED, new MessageType(TALK_ENABLED,
            i18n.getString(StringsProperties.AUDIOPUBLISHER_TYPE_TALK_ENABLED),
            4));
      msgTypes.put(TALK_DISABLED, new MessageType(TALK_DISABLED,
            i18n.getString(StringsProperties.AUDIOPUBLISHER_TYPE_TALK_DISABLED),
            4));
   }

}

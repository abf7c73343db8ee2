/*
 * Sends one chat message to each requested recipient through the module's direct message bean.
 * Callers set the message, add recipient names and optionally mark it as an announcement, then
 * execution runs. doexecute calls validateIsOnline (and validateIsChair for announcements),
 * rejects a blank message, and resolves each name against recipients rebuilt from the bean's
 * send-to model. Recipients are handled in the order added, and the first unknown name or failed
 * send throws.
 */
package com.dormelio.groupware.directmsg.module;

import com.dormelio.engine.CommandExecutionException;
import com.dormelio.engine.CommandParameterException;
import com.dormelio.engine.command.AbstractCommand;
import com.dormelio.engine.command.SendChatMessageCommand;
import com.dormelio.engine.model.ChatRecipient;
import com.dormelio.groupware.module.Module;
import com.dormelio.util.I18n;

import java.util.ArrayList;
import java.util.List;

public class SendChatMessageCmd extends AbstractCommand
   implements SendChatMessageCommand
{

   /**
    * Kept in the order added; duplicates are not removed, so a name added twice is sent to twice.
    */
   private ArrayList<String> recipients = new ArrayList<String>();
   private String messageToBeSent;
   private boolean announce;

   private I18n i18n;

   public SendChatMessageCmd(Module module)
   {
      super(module);
      // Starting from an empty string means a command run without setMessage fails the
      // blank-message check in doexecute.
      messageToBeSent = "";
      i18n = I18n.create(this);
   }

   /**
    * @param message the message to be sent.
    *
    */
   public void setMessage(String message)
   {
      messageToBeSent = message;
   }


   /**
    * @return list of recipients.
    *
    */
   public ChatRecipient[] getAvailableRecipients()
   {
      List<ChatRecipient> list = getAvailableRecipientsList();
      return list.toArray(new ChatRecipient[0]);
   }


   /**
    * @param recipient this recipient will receive the message
    *
    */
   public void addRecipient(String recipient)
   {
      recipients.add(recipient);
   }

   /**
    * @param announcing whether the message is to be sent as an announcement.
    *
    */
   public void setAnnouncing(boolean announcing)
   {
      announce = announcing;
   }

   /**
    * The name field stays null for model entries that match none of the special labels; doexecute
    * then matches those by display name.
    */
   private static class ChatRecipientImpl implements ChatRecipient
   {

      public String name;
      public String displayName;


      /**
       *
       * Returns the unique server name for the recipient. This name must be used
       * for any command that will send an IM to the recipient.
       *
       * @see com.dormelio.engine.command.SendChatMessageCommand#getAvailableRecipients()
       *
       */
      public String getName()
      {
         return name;
      }


      /**
       * @return the display name for this recipient as seen by a GUI style client.
       *         Not intended for use in an API style client.
       */
      public String getDisplayName()
      {
         return displayName;
      }
   }

   /**
    * Returns an empty list when the bean has no send-to model. For example, the entry whose
    * display text equals getToChairs() gets the name "moderators", so addRecipient("moderators")
    * resolves to it.
    */
   private List<ChatRecipient> getAvailableRecipientsList()
   {
      ArrayList<ChatRecipient> list = new  ArrayList<ChatRecipient>();
      DirectMsgBean bean = (DirectMsgBean)module.getBean();
      SendToModel m = bean.getSendToModel();
      if (m != null)
      {
         String allRooms = m.getToAllRooms();
         String thisRoom = m.getToAll();
         String chairs = m.getToChairs();
         String selected = m.getToSelected();

         for (int i=0; i<m.getSize(); i++)
         {
            ChatRecipientImpl recip = new  ChatRecipientImpl();
            recip.displayName = (String)m.getElementAt(i);
            if (recip.displayName.equals(allRooms))
            {
               recip.name = "all_rooms";
            }
            else if (recip.displayName.equals(thisRoom))
            {
               recip.name = "this_room";
            }
            else if (recip.displayName.equals(chairs))
            {
               recip.name = "moderators";
            }
            else if (recip.displayName.equals(selected))
            {
               recip.name = "selected_participants";
            }

            list.add(recip);
         }
      }
      return list;
   }

   @Override
   public void doexecute() throws CommandExecutionException
   {
      validateIsOnline();
      if (announce) validateIsChair();

      String msg = messageToBeSent;
      // Trimming only decides whether the message is blank; the send below passes the untrimmed
      // messageToBeSent.
      if (msg != null) msg = msg.trim();
      if (msg == null || msg.length() == 0)
      {
         throw new CommandParameterException("No message to be sent.",
               i18n.getString(StringsProperties.SENDCHATMESSAGECMD_BADPARAMMESSAGENOTSET));
      }

      List<ChatRecipient> availRecips = getAvailableRecipientsList();

      // Each recipient is sent to before the next one is resolved, so an unknown name later in the
      // list throws after earlier recipients already got the message.
      for (String recipient : recipients)
      {
         ChatRecipient recip = null;
         for(ChatRecipient availRecip : availRecips)
         {
            String name = availRecip.getName();
            // Falls back to the display name, so a plain participant entry such as "Alice" with a
            // null name matches addRecipient("Alice").
            if (name == null) name = availRecip.getDisplayName();

            if (name.equals(recipient))
            {
               recip = availRecip;
               break;
            }
         }

         if (recip == null)
         {
            throw new CommandParameterException("Unknown recipient: " + recipient,
                  i18n.getString(StringsProperties.SENDCHATMESSAGECMD_BADPARAMRECIPIENTNOTFOUND, new Object[]{recipient}));
         }

         DirectMsgBean bean = (DirectMsgBean)module.getBean();
         // The bean is addressed by display name, not by the special name; a false result aborts
         // the remaining recipients.
         if (!bean.send(recip.getDisplayName(), messageToBeSent, announce, false))
         {
            throw new CommandExecutionException("Cannot send chat message to recipient: " + recipient,
                  i18n.getString(StringsProperties.SENDCHATMESSAGECMD_BADRESULTERROROCCURRED, new Object[]{recipient}));
         }
      }
   }

}

package com.dormelio.groupware.whiteboard.conference;

import com.dormelio.groupware.whiteboard.WBUtils;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.comm.AbstractCommContainer;
import com.dormelio.groupware.whiteboard.dataModel.ObjectUID;
import com.dormelio.groupware.whiteboard.dataModel.RegisteredTemplate;
import com.dormelio.util.Debug;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

/**
 * This command informs clients whether a group follows the instructor, and
 * which screen the instructor is on.
 */
public class SendFollowInstructor extends AbstractCommContainer
{
   /**
    * Template name registered for this command; the one-argument constructor passes it to the
    * superclass.
    */
   static final String SEND_FOLLOW_INSTRUCTOR_TEMPLATE_NAME = "_SendFollowInstructor";
   boolean setting = false;
   Long screenUID = null;
   /**
    * Null until one of the longer constructors sets it. objectToStream calls shortValue() on it,
    * so a command built with only a context must not be written.
    */
   Short groupId;

   public SendFollowInstructor(WhiteboardContext context)
   {
      super(context, SEND_FOLLOW_INSTRUCTOR_TEMPLATE_NAME);
   }

   public SendFollowInstructor(WhiteboardContext context, Short groupId,
         boolean setting)
   {
      // The one-argument constructor is the one used for template loading; the others chain
      // through it so the template name is always set.
      this(context);
      this.groupId = groupId;
      this.setting = setting;
   }

   public SendFollowInstructor(WhiteboardContext context, Short groupId,
         boolean setting, Long screenUID)
   {
      this(context, groupId, setting);
      this.screenUID = screenUID;
   }

   /**
    * Write the data for this command to the given stream.
    * 
    * @param ostr
    *           WBOutputStream to write to
    * 
    * @exception Exception
    *               if an I/O exception occurred
    */
   public void objectToStream(WBOutputStream ostr) throws Exception
   {
      super.objectToStream(ostr);
      // Wire order is groupId, setting, screenUID. streamToObject and streamToString read the same
      // fields in the same order.
      ostr.writeShort(groupId.shortValue());
      ostr.writeBoolean(setting);
      // screenUID stays null when the three-argument constructor is used, for example to clear
      // following.
      ObjectUID.objectUIDToStream(screenUID, ostr);
   }

   /**
    * Read data that this command contains from the given WBInputStream to take
    * the appropriate action.
    * 
    * @param istr
    *           WBInputStream to read from
    * 
    * @return RegisteredTemplate - always null
    * 
    * @exception Exception
    *               if an I/O exception occurred
    */
   public RegisteredTemplate streamToObject(WBInputStream istr)
         throws Exception
   {
      WhiteboardContext context = istr.getContext();
      super.streamToObject(istr);

      // These locals hide the fields. The values read are applied here and copied into a new
      // command for relaying; this object's fields are left unchanged.
      Short groupId = new Short(WBUtils.readShort(istr,
            "SendFollowInstructor reads client groupId"));
      boolean setting = WBUtils.readBoolean(istr,
            "SendFollowInstructor reads setting");
      Long screenUID = ObjectUID.objectUIDFromStream(istr);

      // The group state is updated on both client and server before the branch, so each side
      // records the follow setting even if it does nothing else.
      if (context.getGroupManager() != null)
      {
         if (setting)
            context.getGroupManager().setFollowInstructor(groupId, screenUID);
         else
            context.getGroupManager().clearFollowInstructor(groupId);
      }

      if (context.isClient())
      {
         // does this apply to ME?
         if (context.getController() != null
               && context.getIDProcessor().getMyGroupId().equals(groupId))
         {
            // Only members of the named group change their follow flag. They jump to screenUID
            // only when following is switched on.
            context.getController().setFollowInstructor(setting);
            if (setting)
               context.getController().gotoConferenceScreen(screenUID);
            // TODO should set any selected tools to be idle
         }
         else
         // not for ME!
         if (!context.isPlayback())
         {
            // TODO if I'm client under another client's control,
            // don't go to the screen
            context.gotoScreen(screenUID, false);
         }
      }

      else
      {
         // I'm the server for this conference, so I talk to all clients.
         LinkedList targetList = new LinkedList();

         // The server relays to every known client except the originator and the local
         // pseudo-client. Excluded ids only produce a log entry.
         Iterator iter = context.getIDProcessor().getClientIdEntryIterator();
         while (iter.hasNext())
         {
            Map.Entry entry = (Map.Entry) iter.next();
            Short clientId = (Short) entry.getValue();
            context.getIDProcessor().getGroupId(clientId);

            if (!clientId.equals(istr.getOriginatorId())
                  && !clientId.equals(ClientIdentification.CLIENT_LOCAL))
            {
               // not the originator and not client_local
               Short clientAddress = context.getIDProcessor().getClientAddress(
                     clientId);
               targetList.add(clientAddress);
            }
            else
               Debug.error(this, "streamToObject",
                     "SendFollowInstructor: Null address for: " + clientId);
         }

         // create a new SendFollowInstructor command with new target lists, and
         // resend.
         short[] targetArray = new short[targetList.size()];
         // Copied into a primitive short array for sendDirective. With no other clients the array
         // has zero length.
         int index = 0;
         iter = targetList.iterator();
         while (iter.hasNext())
            targetArray[index++] = ((Short) iter.next()).shortValue();

         // Built from the values just read, so the relayed command carries the same group, setting
         // and screen.
         SendFollowInstructor sfi = new SendFollowInstructor(context, groupId,
               setting, screenUID);
         context.getDataProcessor().sendDirective((byte) 5, sfi, targetArray);
      }

      return null;
   }

   /**
    * Get a String representation of the SendFollowInstructor data in the
    * stream
    * 
    * @param istr
    *           WBInputStream to read from
    * 
    * @return String representation of the SendFollowInstructor
    */
   public String streamToString(WBInputStream istr)
   {
      // Reads the same fields as streamToObject but performs no action. Any read failure is
      // appended to the text rather than thrown.
      StringBuffer buf = new StringBuffer(super.streamToString(istr));

      try
      {
         Short groupId = new Short(WBUtils.readShort(istr,
               "GoToScreen reads client groupId"));
         boolean setting = WBUtils.readBoolean(istr,
               "SendFollowInstructor reads setting");
         Long screenUID = ObjectUID.objectUIDFromStream(istr);

         buf.append(getName() + " reads follow instructor: " + screenUID
               + ", for group: " + groupId + ", set to: " + setting);
      }

      catch (Exception e)
      {
         buf.append(getName() + " gets Exception: " + e.getMessage());
      }
      return buf.toString();
   }
}

package com.dormelio.groupware.whiteboard.comm;

import com.dormelio.groupware.whiteboard.WBUtils;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.acl.ACLEntry;
import com.dormelio.groupware.whiteboard.conference.WBInputStream;
import com.dormelio.groupware.whiteboard.conference.WBOutputStream;
import com.dormelio.groupware.whiteboard.dataModel.ObjectUID;
import com.dormelio.groupware.whiteboard.dataModel.RegisteredTemplate;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

/**
 * This is the header object for a directive telling followers to move to the 
 * current screen.  followers, per.group, is listed in the context's ID 
 * processor.  This does not inherit from Annotation because it is a server 
 * directive, and we don't need to store all those UID's and shit in here...
 */
public class GoToScreen
extends AbstractCommContainer
{
   /**
    * This is the name string
    */
   static final String GOTO_NAME = "_GoToScreen";
   
   /**
    * Debug output switch
    */
   static final boolean DEBUG = false;
   
   /**
    * The screen to transmit
    */
   Long screenUID;
   
   /**
    * The screen groupId
    */
   Short groupId;
   
   /**
    * Constructs this header object
    * @param context The whiteboard application context to use
    */
   public GoToScreen(WhiteboardContext context)
   {
      // No screen is set and the directive targets every group.
      this(context, null, ACLEntry.ALL_GROUPS);
   }

   /**
    * Constructs this header object using the specified screen uid
    * @param context The whiteboard application context to use
    * @param screen The screen UID
    */
   public GoToScreen(WhiteboardContext context, Long screen)
   {
      this(context,screen,ACLEntry.ALL_GROUPS);
   }

   /**
    * Constructs this header object using the specified screen and groupId
    * @param context The whiteboard application context to use
    * @param screen The screen UID
    * @param groupId The group to follow
    */
   public GoToScreen(WhiteboardContext context, Long screen, Short groupId)
   {
      super(context,GOTO_NAME);
      
      this.screenUID = screen;
      // A null group becomes NULL_GROUP, so objectToStream can always call shortValue on groupId.
      this.groupId = groupId == null ? ACLEntry.NULL_GROUP : groupId;
   }

   /**
    * Serialize this object in  binary form onto an output stream
    *
    * @param ostr The output stream to serialize this object onto
    *
    * @throws Exception if an error occurs while serializing
    */
   public void objectToStream(WBOutputStream ostr)
   throws Exception
   {
      // The layout is header, screen UID, then group as a short. streamToObject and streamToString
      // read the fields back in this same order.
      super.objectToStream(ostr);
      ObjectUID.objectUIDToStream(screenUID,ostr);
      ostr.writeShort(groupId.shortValue());
   }
   
   
   /**
    * Deserialize a binary form of this object from an input stream
    *
    * @param istr The input stream to deserialize this object from
    *
    * @throws Exception if an error occurs while deserializing
    */
   public RegisteredTemplate streamToObject(WBInputStream istr)
   throws Exception
   {
      // This collects the Short addresses of the clients that should receive the relayed
      // directive.
      LinkedList targets = new LinkedList();
      
      super.streamToObject(istr);
      
      // These locals shadow the fields, so this instance's screenUID and groupId are left
      // unchanged.
      Long screenUID = ObjectUID.objectUIDFromStream(istr);
      Short groupId = new Short(WBUtils.readShort(istr,"GoToScreen reads client groupId"));
      
      // A client records the screen for the group and then moves its own view.
      if(context.isClient()) {
         context.getGroupManager().setScreenUID(groupId, screenUID);
         context.gotoScreen(screenUID,true);
      }
      else {
         // send the matching clients a GoToScreen directive, if this original 
         // is from the chair.
         try {
            // The relayed directive carries the same screen and group that were read. Any
            // exception during relaying is swallowed, and the method still returns null.
            GoToScreen gotoScreen = new GoToScreen(context,screenUID,groupId);
            // The server only relays directives that come from the chair. Others are dropped
            // without notice.
            if(context.getIDProcessor().isChair(istr.getOriginatorId())) {
                // The server keeps the group's followed screen before fanning the directive out.
                context.getGroupManager().setFollowInstructor(groupId,screenUID);
                for (Iterator iter=context.getIDProcessor().getClientIdEntryIterator(); iter.hasNext();) {
                    Map.Entry entry = (Map.Entry)iter.next();
                    Short clientId = (Short)entry.getValue();
                    
                    // don't send back to the originator
                    Short clientGroup = context.getIDProcessor().getGroupId(clientId);
                    // The originator is skipped because it sent the directive itself.
                    if(clientId.equals(istr.getOriginatorId()))
                        continue;
                        
                    // ALL_GROUPS reaches every client. Any other group reaches only clients whose
                    // group matches.
                    if(groupId.equals(ACLEntry.ALL_GROUPS) ||
                       groupId.equals(clientGroup)) {
                        Short clientAddress = context.getIDProcessor().getClientAddress(clientId);
                        
                        // A client whose address is 0 gets no directive.
                        if(clientAddress.shortValue() != 0)
                            targets.add(clientAddress);
                    }
                }
                short[] targetArray = new short[targets.size()];
                int v=0;
                for(Iterator iter = targets.iterator(); iter.hasNext(); )
                    targetArray[v++] = ((Short)iter.next()).shortValue();
                // This runs even when no client matched, in which case the target array is empty.
                context.getDataProcessor().sendDirective(
                    (byte) 5,gotoScreen,targetArray);
            }
         }
         catch(Exception e) {
         }
      }
             
      // No object is kept from the stream, so callers always get null.
      return(null);
   }
   
   /**
    * This method is called whenever this object is contained inside of
    * another object, so that no huge screenshots are displayed on the screen.
    * 
    * @param istr
    *           the stream associated with this object.
    * @return a one line text string describing the object at the start of the 
    *         stream.
    */
   public String streamToString(WBInputStream istr)
   {
      // This reads the same layout as streamToObject. Any read failure is appended as text rather
      // than thrown.
      StringBuffer buf = new StringBuffer(super.streamToString(istr));
      
      try {
         Long screenUID = ObjectUID.objectUIDFromStream(istr);
         Short groupId = new Short(WBUtils.readShort(istr,"GoToScreen reads client groupId"));
         buf.append(getName() + " reads goto: " + screenUID + ", for group: " + groupId);
      }
      catch (Exception e) {
         buf.append(getName() + " gets Exception: " + e.getMessage());
      }
      
      return buf.toString();
   }
}

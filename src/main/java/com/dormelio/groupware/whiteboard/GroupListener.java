/*
 * Turns jinx client-group events into whiteboard state. Creation and deletion always update the
 * ACL manager. When the context is not a client, they also build or tear down a ScreenRoot kept in
 * the groups map. A rename renames the group's root screen. When a client moves between groups,
 * the code sends that client a GoToScreen directive, updates the ID processor and ACL manager, and
 * tells the controller if one is set.
 */
package com.dormelio.groupware.whiteboard;

import com.dormelio.groupware.whiteboard.acl.ACLEntry;
import com.dormelio.groupware.whiteboard.acl.ACLTerm;
import com.dormelio.groupware.whiteboard.comm.GoToScreen;
import com.dormelio.groupware.whiteboard.conference.GroupManager;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.dataModel.ScreenRoot;
import com.dormelio.jinx.ClientGroup;
import com.dormelio.jinx.ClientGroupEvent;
import com.dormelio.jinx.ClientGroupListener;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.ShortList;
import com.dormelio.util.Debug;

import java.util.HashMap;

public class GroupListener implements ClientGroupListener
{
   WhiteboardContext context;

   /**
    * Maps group id to the ScreenRoot built for it. Entries exist only when the context is not a
    * client.
    */
   private HashMap  groups = new HashMap();

   public GroupListener(WhiteboardContext context)
   {
      this.context = context;
      // Defines the null group up front, because clientGroupChanged looks up group info for the
      // main group under ACLEntry.NULL_GROUP.
      context.getGroupManager().defineNullGroup();
   }

   private ScreenRoot createScreenGroup(ClientGroupEvent event)
   {
      ScreenRoot screenRoot;
      String name = event.getGroup().getName();

      // This entry matches all clients and all roles within this group's id. The distribution and
      // visible terms below accept it.
      ACLEntry entry = new ACLEntry(context, ACLEntry.ALL_CLIENTS,
                                    new Short(event.getGroup().getGroupID()),
                                    name, ACLEntry.ALL_ROLES);

      screenRoot = new ScreenRoot(name, context);

      screenRoot.setGroupID(event.getGroup().getGroupID());

      // The root is registered with the object manager before its flags and ACL terms are set.
      context.getObjectManager().setObjectInMap(screenRoot);

      screenRoot.setEditable(false);
      screenRoot.setPrivate(false);
      screenRoot.setDeletable(false);

      // Deletion is denied by default and also denied to everyone explicitly.
      ACLTerm acl = screenRoot.getACLTerm("delete");
      acl.setDefaultAllow(false);
      acl.addDenyEntry(ACLTerm.ALL_ENTRY);

      acl = screenRoot.getACLTerm("disribution");
      acl.setDefaultAllow(true);
      acl.addAcceptEntry(entry);

      // Visibility is defined by the chair. Members of the group are accepted and everyone else is
      // denied, so only the group sees its screens.
      acl = screenRoot.getACLTerm("visible");
      acl.setDefaultAllow(false);
      acl.addDefiningEntry(ACLTerm.CHAIR_ENTRY);
      acl.addAcceptEntry(entry);
      acl.addDenyEntry(ACLTerm.ALL_ENTRY);

      acl = screenRoot.getACLTerm("edit background");
      acl.addDefiningEntry(ACLTerm.CHAIR_ENTRY);

      acl = screenRoot.getACLTerm("set access");
      acl.addDefiningEntry(ACLTerm.CHAIR_ENTRY);
      acl.addDenyEntry(ACLTerm.ALL_ENTRY);

      // The first screen is named after the group plus the root's next sequence value. For a group
      // named "Red" this gives "Red - " followed by that value.
      ScreenModel screen = new ScreenModel(name + " - " + screenRoot.getNextScreenSequence(), context);

      context.getDataModel().setPublicScreenACLs(screen);

      screenRoot.add(screen);

      return screenRoot;
   }

   public void clientGroupCreated(ClientGroupEvent event)
   {
      ScreenRoot root;
      context.getACLManager().addGroup(event);

      Short id = new Short(event.getGroup().getGroupID());
      // Follow-instructor state for the id is cleared on every side, before the client check.
      context.getGroupManager().clearFollowInstructor(id);

      if (!context.isClient())
      {
         // A repeated create for the same id logs an error and keeps the existing root.
         if (groups.containsKey(id))
         {
            Debug.error(this, "clientGroupCreated", "group already exists: " + event.getGroup().getName());
         }
         else
         {
            root = createScreenGroup(event);

            groups.put(id, root);

            context.getDataModel().addScreenGroup(root);
         }
      }
   }

   public void clientGroupDeleted(ClientGroupEvent event)
   {
      context.getACLManager().removeGroup(event);

      Short id = new Short(event.getGroup().getGroupID());

      if (!context.isClient())
      {
         ScreenRoot root = (ScreenRoot)groups.get(id);

         if (root != null)
         {
            // The root is removed from the data model before it is dropped from the map and
            // deleted.
            context.getDataModel().removeScreenGroup(root);

            if (groups.remove(id) == null)
            {
               Debug.message(this, "clientGroupDeleted", "groupId not removed from groups: " + id);
            }
            root.delete();
         }
      }
   }

   public void clientGroupRenamed(ClientGroupEvent event)
   {
      Short groupId = new Short(event.getGroup().getGroupID());
      // The root is found through the data model rather than the groups map, so renames also work
      // when the context is a client.
      ScreenModel root = context.getDataModel().getGroupRoot(groupId);

      if (root != null)
      {
         root.setScreenName(event.getGroupName());
      }
   }


   public void clientGroupChanged(ClientGroupEvent event)
   {
      Long id = null; // I'm an Object ID
      GroupManager.GroupInfo info = null;

      // The main group (id 0) keeps this null-group key for its group-info lookup. Other groups
      // switch to their own id below.
      Short key = ACLEntry.NULL_GROUP;

      ClientList clients = context.getClientList();
      ClientGroup main = clients.getClientGroup((short)0);

      if (!context.isClient())
      {
         ScreenRoot root;

         if (event.getGroup() == main)
         {
            // A client moved into the main group is sent to the public screens.
            root = context.getDataModel().getPublicScreens();
         }
         else
         {
            key = ShortList.get(event.getGroup().getGroupID());
            root = (ScreenRoot)groups.get(key);
         }

         info = context.getGroupManager().getGroupInfo(key);

         // In follow-instructor mode the client goes to the instructor's screen, but only if the
         // group has a root. Otherwise it goes to the group's root screen. With no root, no
         // directive is sent.
         if (info.isFollowInstructor())
         {
            if (root != null)
            {
               id = info.getScreenUID();
            }
         }
         else if (root != null)
         {
            id = root.getObjectID();
         }

         if (id != null)
         {
            GoToScreen gotoScreen = new GoToScreen(context, id);
            context.getDataProcessor().sendDirective((byte)5, gotoScreen,
                                                     event.getClient().getAddress());
         }
      }

      // The key variable is reused here for the moving client's address.
      key = new Short(event.getClient().getAddress());

      Short clientId = context.getIDProcessor().getClientId(key);

      context.getIDProcessor().setGroupId(clientId);

      context.getACLManager().changeGroup(event);

      if (context.getController() != null)
      {
         // A missing previous or new group is reported to the controller as ACLEntry.NULL_GROUP.
         Short oldGroup = event.getPreviousGroup() == null ?
            ACLEntry.NULL_GROUP : new Short(event.getPreviousGroup().getGroupID());
         Short newGroup = event.getGroup() == null ?
            ACLEntry.NULL_GROUP : new Short(event.getGroup().getGroupID());

         context.getController().changeGroup(clientId, newGroup, oldGroup);
      }
   }
}

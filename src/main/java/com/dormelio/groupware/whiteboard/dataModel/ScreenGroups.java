/*
 * Top node of the screen tree that holds root screens. add accepts only ScreenRoot nodes: it
 * parents each one here, builds its display peer and fires a node-added event. remove detaches a
 * node, drops its peer and fires a deletion by object ID. The node registers itself with the
 * object manager when built, reports no parent, and throws if anything asks it for a parent or a
 * peer.
 */
package com.dormelio.groupware.whiteboard.dataModel;

import com.dormelio.groupware.whiteboard.WhiteboardContext;

import javax.swing.Icon;

/**
 * Group of root Screen objects.
 */
public class ScreenGroups
   extends WBNode
{
   WhiteboardContext context = null;

   public ScreenGroups(WhiteboardContext context)
   {
      super(context);
      this.context = context;
      // screenList and childList refer to one NodeList, so a change made through either one shows
      // in both.
      nodeIsContainer = true;
      screenList = new NodeList(this);
      childList = screenList;
      context.getObjectManager().setObjectInMap(this);
   }

   public void add(int index, WBNode element)
   {

      // Anything that is not a ScreenRoot is dropped without notice, and the index is never read:
      // the node goes in through screenList.add.
      if (!(element instanceof ScreenRoot))
      {
         return;
      }
      screenList.add(element);
      element.setParent(this);
      ((ScreenRoot) element).createPeer();
      context.getDataModel().fireNodeAdded(this, this.parent);
   }

   public void add(WBNode o)
   {
      add(-1, o);
   }

   public void add(WBNode newNode, Object oldNode)
   {
      add(newNode);
   }

   public void insert(WBNode node, int index)
   {
      if (node instanceof ScreenModel)
      {
         ScreenModel screen = (ScreenModel) node;
         if (screen.getObjectID() == null)
         {
            // A screen that lacks an object ID is registered here first, yet add still discards it
            // unless it is a ScreenRoot.
            context.getObjectManager().setObjectInMap(screen);
         }
         add(index, screen);
      }
   }

   public void remove(WBNode node)
   {
      screenList.remove(node);
      node.setParent(null);
      node.removePeer();
      context.fireDeletion(node.getObjectID());
   }

   public Icon getIcon()
   {
      return null;
   }

   public String getDisplayName()
   {
      return toString();
   }

   public String toString()
   {
      return "ScreenGroup";
   }

   public WBNode getParent()
   {
      return null;
   }

   public void setParent(WBNode node)
   {
      throw new RuntimeException("ScreenGroups(setParent): should not be called");
   }

   public boolean getAllowsChildren()
   {
      return true;
   }

   public boolean isLeaf()
   {
      return getChildCount() == 0;
   }

   public void createPeer()
   {
      throw new RuntimeException("ScreenGroups do not create peers");
   }

   public void removePeer()
   {
      throw new RuntimeException("ScreenGroups do not remove peers");
   }
}

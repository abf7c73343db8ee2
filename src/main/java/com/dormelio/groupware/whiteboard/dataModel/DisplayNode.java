/*
 * Wraps a user object, usually a WBNode, as a Swing tree node and keeps the two linked both ways.
 * The constructor makes this node the WBNode's display peer, and remove cuts both links on the
 * removed child. Only the root stores a DisplayModel, which every node finds by walking up its
 * parents. toString labels tool nodes with their owning client's name and online state, and
 * validate checks the peer links through the whole subtree.
 */
package com.dormelio.groupware.whiteboard.dataModel;

import com.dormelio.groupware.whiteboard.WBUtils;
import com.dormelio.groupware.whiteboard.conference.ClientIdentification;
import com.dormelio.groupware.whiteboard.tools.AbstractToolModel;

import java.util.Enumeration;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;

public class DisplayNode extends DefaultMutableTreeNode
   {
   private DisplayModel displayModel = null;

   /**
    * Default Constructor
   */
   public DisplayNode()
      {
      this(null);
      }

   public DisplayNode(Object userObject)
      {
      this(userObject, true);
      }

   public DisplayNode(Object userObject, boolean allowsChildren)
      {
      super();
      parent = null;
      this.allowsChildren = allowsChildren;
      
      this.userObject = userObject;
      // whiteboardPeer().getDisplayPeer() relies on this back link, and validate reports any node
      // whose WBNode does not point back here.
      if (userObject instanceof WBNode)
         ((WBNode) userObject).setDisplayPeer(this);
      }

   public void setUserObject(Object userObject)
      {
      super.setUserObject(userObject);
      }      

   public void remove(MutableTreeNode treeNode)
      {
      super.remove(treeNode);
      if (treeNode instanceof DisplayNode)
         {
         DisplayNode node = (DisplayNode) treeNode;
         if (node.getUserObject() != null)
            {
            // Clear the WBNode's display peer, then clear this node's
            // UserObject, so that neither side can reach the other
            // even if the tree still holds references to this node.
            if (node.whiteboardPeer() != null)
               node.whiteboardPeer().setDisplayPeer(null);
            node.setUserObject(null);
            }
         }
      }

   public WBNode whiteboardPeer()
      {
      return (getUserObject() instanceof WBNode) ?
            (WBNode) getUserObject() : null;
      }
      

   /**
    * A node counts as a leaf only by having no children, so getAllowsChildren below is false for
    * every childless node. Neither method reads the allowsChildren flag given to the constructor.
    */
   public boolean isLeaf()
      {
      return (getChildCount() == 0);
      }
      
   public boolean getAllowsChildren() {
      return !isLeaf();
      }

   public void setDisplayModel(DisplayModel displayModel)
      {
      this.displayModel = displayModel;
      }
      
   /**
    * Each ancestor is cast to DisplayNode, so a parent of another type makes this throw. A node
    * whose root was never given a model returns null.
    */
   public DisplayModel getDisplayModel()
      {
      DisplayNode node = this;
      while (node.getParent() != null)
         node = (DisplayNode) node.getParent();
      
      return node.displayModel;
      }

   /**
    * Only tool peers with a client list and an object ID can be online. The owning client's ID is
    * looked up from the object ID, and every other node returns false.
    */
   public boolean isOnline()
      {
      Object peer = whiteboardPeer();
      if (peer instanceof WBNode && peer instanceof AbstractToolModel)
         {
         AbstractToolModel tool = (AbstractToolModel) peer;
         if (tool.context.getClientList() != null &&
               tool.getObjectID() != null)
            {
            Short clientId = new Short(tool.context.getObjectManager().getClientId(
                  tool.getObjectID()));
            
            return tool.context.getIDProcessor().isOnline(clientId);
            }
         }
      return false;
      }

   /**
    * For a tool owned by a named client other than the server, the client name is prefixed: an
    * offline client X gives "<X> Label" and an online one gives "(X) Label". Other WBNodes show
    * their display name, a String user object is returned as is, and anything else shows the class
    * name.
    */
   public String toString()
      {
      Object peer = whiteboardPeer();
      if (peer instanceof WBNode)
         {
         if (peer instanceof AbstractToolModel)
            {
            AbstractToolModel tool = (AbstractToolModel) peer;
            if (tool.context.getClientList() != null &&
                  tool.getObjectID() != null)
               {
               Short clientId = new Short(tool.context.getObjectManager().getClientId(
                     tool.getObjectID()));
                     
                     if (!ClientIdentification.SERVER_ID.equals(clientId))
                        {
                        String name = tool.context.getIDProcessor().getClientName(clientId);
                        
                        if (name != null)
                           {
                           if (!tool.context.getIDProcessor().isOnline(clientId))
                              {
                              return "<"+name+"> "+tool.getDisplayName();
                              }
                           else
                              return "("+name+") "+tool.getDisplayName();
                           }
                        else
                           return tool.getDisplayName();
                        
                        }
                     else
                        return tool.getDisplayName();

                     }
                  else
                     return tool.getDisplayName();
                  }
               else
                  return ((WBNode) peer).getDisplayName();
            }
         else if (getUserObject() instanceof String)
            return (String) getUserObject();
         else
            return this.getClass().getName();
         }

   /**
    * Results are combined with &= so that one failure does not stop the walk and every child is
    * still checked. A WBNode user object must name this node as its peer, and for a ScreenModel
    * its tool tree is validated too. Any other user object, null included, must be a String.
    */
   public boolean validate()
      {
      boolean valid = true;
      
      if (getUserObject() instanceof WBNode)
         {
         if (whiteboardPeer().getDisplayPeer() != this)
            {
            Validator.log(getClass().getName()+": WBNode does not reference peer: "+
                  WBUtils.objectName(whiteboardPeer()));
            valid = Validator.setValid(valid, false);
            }
         else if (whiteboardPeer() instanceof ScreenModel)
            {
            ScreenModel screen = (ScreenModel) whiteboardPeer();
            if (screen.getToolTreeModel() != null)
               valid &= screen.getToolTreeModel().validate();
            }
         }
      else if (!(getUserObject() instanceof String))
         {
         Validator.log(getClass().getName()+
               ": WhiteboardPeer does not reference a String.");
         valid = Validator.setValid(valid, false);
         }

      Enumeration enumeration = children();
      while (enumeration.hasMoreElements())
         {
         Object obj = enumeration.nextElement();
         if (obj instanceof DisplayNode)
            valid &= ((DisplayNode) obj).validate();
         else
            {
            Validator.log(getClass().getName()+
                  ": child is not a DisplayNode: "+obj);
            valid = Validator.setValid(valid, false);
            }
         }

      return valid;
      }
   }

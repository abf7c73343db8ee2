package com.dormelio.groupware.whiteboard.dataModel;

import com.dormelio.groupware.whiteboard.WBUtils;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.acl.ACLTerm;
import com.dormelio.groupware.whiteboard.attributes.AbstractAttribute;
import com.dormelio.groupware.whiteboard.attributes.ScreenName;
import com.dormelio.groupware.whiteboard.conference.WBInputStream;
import com.dormelio.groupware.whiteboard.conference.WBOutputStream;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;

import java.awt.Dimension;
import java.util.Enumeration;

import javax.swing.Icon;

/**
 * The top of all other screens in a group. When the name is set, the peer
 * is recreated to reflect the new group name.
 */
public class ScreenRoot
   extends ScreenModel
   implements Cloneable
{
   /***########################################################################
    * Instance variables
    ###########################################################################*/
   
   /** Translation services */
   static I18n i18n = I18n.create(new Object() {});
   
   /** Group ID for this group */
   short                  groupId           = 0;
   
   /** Sequence number of next screen being created in this group */
   short                  nextScreenSequence = 1;
   
   /**
    * Initializes a new instance of the <code>ScreenRoot</code> class
    */
   public ScreenRoot(WhiteboardContext context)
   {
      this(context, "ScreenRoot");
   }
   
   /**
    * Initializes a new instance of the <code>ScreenRoot</code> class
    * with the given screen name.
    */
   public ScreenRoot(String screenName, WhiteboardContext context)
   {
      this(context);
      // The name is applied only after construction, including ACL setup, has finished.
      setScreenNameLocal(screenName);
      
   }
   
   /**
    * Initializes a new instance of the <code>ScreenRoot</code> class
    *
    * @param  context      Whiteboard context
    * @param  templateName Name of the template
    */
   public ScreenRoot(WhiteboardContext context, String templateName)
   {
      super(context, templateName);
      
      // Registers under the ScreenRoot class name rather than the template name.
      registerIfClass("ScreenRoot");
      
      setScreenSize(0, 0);    // ScreenRoot size never matters
      setRootACLs();
   }
   
   /**
    * Set ACLs to appropriate values for ScreenRoot
    */
   public void setRootACLs()
   {
      // Set/Inherit common screen ACLs
      setScreenACLs();
      // The chair may always delete a group root; not-accessible and recorder entries are denied
      // access.
      deleteACL.addAcceptEntry(ACLTerm.CHAIR_ENTRY);
      accessibleACL.addDenyEntry(ACLTerm.NOT_ACCESSIBLE_ENTRY);
      accessibleACL.addDenyEntry(ACLTerm.RECORDER_ENTRY);
   }
   
   /** Loads the root from a stream */
   public ScreenRoot(WhiteboardContext context, WBInputStream istr)
   {
      this(context);
      try
      {
         this.streamToObject(istr);
      }
      catch (Exception e)
      {
         // A failed read is only logged. The root keeps the fields read so far and defaults for
         // the rest.
         Debug.exception(this, "ScreenRoot", e, true);
      }
   }
   
   /**
    * Create a clone of this object and register it again under the
    * ScreenRoot class name.
    */
   public Object clone() throws CloneNotSupportedException
   {
      ScreenRoot clone = (ScreenRoot) super.clone();
      clone.registerIfClass("ScreenRoot");
      return clone;
   }
   
   protected void registerAttributes()
   {
      super.registerAttributes();
   }
   
   /**
    * Returns <code>true</code> if the root is editable or may be deleted.
    *
    */
   public boolean isEditable()
   {
      // A root counts as editable when it is either editable or deletable.
      boolean edit = super.isEditable();
      if (edit)
      {
         return edit;
      }
      return super.canDelete();
   }
   
   /**
    * Set screen size. The root's size is always zero; the given size is
    * ignored.
    *
    */
   public void setScreenSize(Dimension size)
   {
      setScreenSize(0, 0);
   }
   
   /**
    * Set screen size. The root's size is always zero; the given size is
    * ignored.
    *
    */
   public void setScreenSize(int w, int h)
   {
      super.setScreenSize(0, 0);
   }
   
   /**
    * Find the child screen delegate; note that there may not be one
    *
    */
   public ScreenModel getScreenDelegate()
   {
      // Returns the root itself when it has no children or its first child is a WBNodeProxy;
      // otherwise returns the first child as the delegate.
      return (getChildCount() == 0 ||
              getChildAt(0) instanceof WBNodeProxy) ? this : (ScreenModel) getChildAt(
                 0);
   }
   
   /**
    * Set the name of this screen. A regular screen is updated just like
    * anything; the ScreenRoot updates the peer.
    *
    */
   public void setScreenName(String name)
   {
      // Checked before the name changes, so a peer is rebuilt only if one already existed.
      boolean oldPeer = getDisplayPeer() != null;
      super.setScreenName(name);
      if (oldPeer)
      {
         createPeer();
      }
   }
   
   /**
    * Recreates the peer when the screen name changes.
    *
    * @param  attribute Attribute that changed.
    */
   public void onAttributeChange(AbstractAttribute attribute)
   {
      super.onAttributeChange(attribute);
      if (attribute instanceof ScreenName && getDisplayPeer() != null)
      {
         createPeer();
      }
   }
   
   /**
    * Get the next screen sequence number
    *
    */
   public int getNextScreenSequence()
   {
      // Returns the current value, then increments the short field. A fresh root returns 1, then
      // 2. Past 32767 the field wraps to -32768.
      return nextScreenSequence++;
   }
   
   /**
    * Create a peer node in the DisplayModel. Do the right thing to make sure
    * it displays properly
    */
   public void createPeer()
   {
      // Does nothing without a parent or a parent peer. A hidden root gets a peer only when the
      // user can set access.
      if (getParent() == null)
      {
         return;
      }
      
      DisplayNode parentPeer = getParent().getDisplayPeer();
      if (parentPeer == null ||
          (!isVisible() && !canSetAccess()))
      {
         return;
      }
      
      DisplayModel displayModel = parentPeer.getDisplayModel();
      ViewerExpansions expansions = null;
      
      if (getDisplayPeer() == null)
      {
         setDisplayPeer(new DisplayNode(this));
      }
      else
      {
         // Expansion state is captured before the old peer is removed. It is applied after the
         // child peers are rebuilt, so the expanded nodes exist again.
         expansions = new ViewerExpansions(getDisplayPeer());
         displayModel.removeNodeFromParent(getDisplayPeer());
      }
      
      // Insert the group into the DisplayModel
      insertGroupInDisplay(displayModel);
      
      // Recreate the child peers
      createChildPeers(iterateScreens());
      if (expansions != null)
      {
         expansions.applyExpansions();
      }
   }
   
   /**
    * Insert the group into its DisplayModel after locating its proper place.
    *
    */
   void insertGroupInDisplay(DisplayModel displayModel)
   {
      // Inserts before the first sibling that compares greater, so equal groups go after existing
      // ones. With siblings A, C and this B, the index becomes 1. The own peer is already removed,
      // so it is not compared with itself.
      if (displayModel != null)
      {
         int insertIndex = 0;
         DisplayNode testNode;
         ScreenRoot testScreen;
         int compare;
         // Screen groups are kept in compareTo order
         
         Enumeration enumeration = displayModel.getDisplayRoot().children();
         
         while (enumeration.hasMoreElements())
         {
            testNode = (DisplayNode) enumeration.nextElement();
            // Every child of the display root must carry a ScreenRoot user object, or this cast
            // throws.
            testScreen = (ScreenRoot) testNode.getUserObject();
            compare = this.compareTo(testScreen);
            
            if (compare < 0)
            {
               break;
            }
            insertIndex++;
         }
         displayModel.insertNodeInto(getDisplayPeer(), displayModel.getDisplayRoot(),
                                     insertIndex);
      }
   }
   
   /**
    * Gets the icon to display in the tree for this object
    *
    * @return Icon to display in the tree for this object
    */
   public Icon getIcon()
   {
      return icon;
   }
   
   /**
    * What is the name to be shown for this object.
    *
    * @return Display name
    */
   public String getDisplayName()
   {
      return getScreenName();
   }
   
   public short getGroupID()
   {
      return groupId;
   }
   
   /**
    * Changes the group Id.
    *
    */
   public void setGroupID(short groupId)
   {
      this.groupId = groupId;
   }
   
   public void objectToStream(WBOutputStream ostr) throws Exception
   {
      super.objectToStream(ostr);
      // After the superclass fields come groupId and then nextScreenSequence. streamToObject and
      // streamToString must read them in this order.
      ostr.writeShort(groupId);
      ostr.writeShort(nextScreenSequence);
   }
   
   public RegisteredTemplate streamToObject(WBInputStream istr) throws Exception
   {
      super.streamToObject(istr);
      this.groupId = WBUtils.readShort(istr, "ScreenRoot reads GroupId");
      this.nextScreenSequence = WBUtils.readShort(istr, "ScreenRoot reads nextScreenSequence");
      return this;
   }
   
   public String streamToString(WBInputStream istr)
   {
      StringBuffer buf = new StringBuffer(super.streamToString(istr));
      try
      {
         short groupId = WBUtils.readShort(istr, "ScreenRoot reads GroupId");
         short nextScreenSequence = WBUtils.readShort(istr, "ScreenRoot reads nextScreenSequence");
         buf.append("  GroupId: " + groupId +
            ", nextScreenSequence: " + nextScreenSequence);
      }
      catch (Exception ex)
      {
         // A read failure is added to the text instead of being thrown.
         buf.append("Exception reading groupId: " +
            ex.getMessage());
      }
      return buf.toString();
   }
   
   public boolean validate()
   {
      return super.validate();
   }
}

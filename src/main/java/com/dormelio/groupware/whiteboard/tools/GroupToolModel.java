package com.dormelio.groupware.whiteboard.tools;

import com.dormelio.groupware.whiteboard.WBUtils;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.conference.WBInputStream;
import com.dormelio.groupware.whiteboard.conference.WBOutputStream;
import com.dormelio.groupware.whiteboard.dataModel.ActionUtilities;
import com.dormelio.groupware.whiteboard.dataModel.DDimension;
import com.dormelio.groupware.whiteboard.dataModel.DPoint;
import com.dormelio.groupware.whiteboard.dataModel.GeometryUtils;
import com.dormelio.groupware.whiteboard.dataModel.NodeList;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.dataModel.Validator;
import com.dormelio.groupware.whiteboard.dataModel.WBNode;
import com.dormelio.groupware.whiteboard.dataModel.WBNodeContainer;
import com.dormelio.groupware.whiteboard.dataModel.WBNodeProxy;
import com.dormelio.groupware.whiteboard.interfaces.ProgressUpdate;
import com.dormelio.groupware.whiteboard.interfaces.VisibleObject;
import com.dormelio.groupware.whiteboard.listeners.VisibleAttributeChangeListener;
import com.dormelio.groupware.whiteboard.xml.WBElement;
import com.dormelio.util.Debug;
import java.util.ArrayList;
import java.util.Iterator;

import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

/**
 * This describes a Group. Most of this object's responsibility is to
 * keep track of and maintain references for the list of member objects
 * held. It is also responsible for managing its bounding rectangle.
 * <p>
 * A Group, when selected, will select the objects that it contains.
 * 
 */
public class GroupToolModel extends AbstractToolModel 
      implements Cloneable, WBNodeContainer, VisibleAttributeChangeListener
{
   static final String WBD_NAME = "GroupTool";
   static final String DISPLAY_NAME = "Group";
   
   /**
    * While true, removeTool does not delete this group when it empties. It is set only around the
    * removal of an incoming tool from its old parent in addTool, so a tool moved within this same
    * group does not delete the group.
    */
   private boolean adopting = false;
   /**
    * Scratch rectangle that every evaluateBounds call overwrites. It also holds the normalized
    * bounds of each child while the loop runs.
    */
   Rectangle evaluateRect = new Rectangle();
   /**
    * While true, onVisibleAttributeChange skips per-child bound evaluation. setRect then evaluates
    * once, after all children have changed.
    */
   boolean changingToolSize = false;

   /** Creates a GroupToolModel, with default values. */
   public GroupToolModel(WhiteboardContext context)
   {
      this(context, WBD_NAME);
   }

   /** Creates a GroupToolModel, with default values. */
   public GroupToolModel(WhiteboardContext context, String toolName)
   {
      super(context, toolName);
      nodeIsContainer = true;
      
      // childList and toolList are the same list object, so changes made through either one are
      // seen by the other.
      toolList = new NodeList(this, 0);
      childList = toolList;

      // A group has no color, stroke or frame of its own. Its appearance comes only from its
      // members.
      color = null;
      stroke = null;
      hasFrame = false;
      
      registerIfClass("GroupToolModel");
   }

   /**
    * Element constructor. Creates a new instance with the given context.
    *
    * @param context The shared context for this whiteboard.
    * @param we The element from which to initialize this node.
    * @param update Handle on which to report progress of object traversal.
    */
   public GroupToolModel(WhiteboardContext context, WBElement we, ProgressUpdate update) 
   {
      this(context);
      try { elementToObject(we, update); } 
      catch (Exception ex) { Debug.exception(this, "elementToObject constructor", ex, true); }
   }

   /**
    * Stream constructor. Creates a new instance with the given context.
    *
    * @param context The shared context for this whiteboard.
    * @param istr Stream from which to extract the contents of this object.
    */
   public GroupToolModel(WhiteboardContext context, WBInputStream istr) 
   {
      this(context);
      try { streamToObject(istr); } 
      catch (Exception ex) { Debug.exception(this, "streamToObject constructor", ex, true); }
   }

   /** 
    * Groups are never regenerated through this factory; always throws.
    * 
    * @param screen Screen model.
    * @param container container of all newly created tools
    * @param e the triggering event.
    * @param reciprocal is this a reciprocal action?
    * @return never returns normally
    */
   public AbstractToolModel toolFactory
         (ScreenModel screen, WBNode container, ActionEvent e, boolean reciprocal)
   {
      throw new RuntimeException("Should not regenerate a group tool"); 
   }

   /** 
    * Override the toolFactory method, to generically make a group, with
    * all the selected tools in the group.
    * 
    * @param screen Screen model.
    * @param container container of all newly created tools
    * @param reciprocal is this a reciprocal action? If so, ungroup
    * @param ancestor the ancestor tool.
    * @return null
    */
   public AbstractToolModel toolFactory
         (ScreenModel screen, WBNode container,
          boolean reciprocal, AbstractToolModel ancestor)
   {
      // The reciprocal action ungroups. Otherwise the selected tools are grouped, and nothing
      // happens on an empty selection. No tool is ever returned.
      if (reciprocal)
         performReciprocalAction(container);
      else if (!screen.selectedToolListIsEmpty())
         ActionUtilities.groupSelectedTools(screen, context);
      return null;
   }

   /**
    * Returns a clone of this object.
    *
    * @return the new instance.
    *
    * @throws CloneNotSupportedException if the superclass cannot be cloned.
    */
   public Object clone() throws CloneNotSupportedException 
   {
      GroupToolModel groupToolModel = (GroupToolModel)super.clone();
      // The clone is registered again under this class, in the same way as the constructor.
      groupToolModel.registerIfClass("GroupToolModel");
      return groupToolModel;
   }

   /** Overrides superclass contract. */
   protected void registerAttributes()
   { super.registerAttributes(); }

   /** 
    * Creating a group shape is a transaction.
    * 
    * @return true, we do not want to go to the conference.
    */
   public boolean createOnlyToScreen()
   { return true; }
   
   /** The object is not deselected on creation */
   public boolean unselectOnCreation()
   { return false; } 
   
   /** 
    * Grouping objects in the middle of group creation is 
    * tricky, so creation is cancelled.
    */
   public int creationMouseEvent(MouseEvent e)
   { return 3; } 

   /** Do not create an object if key pressed. */
   public int creationKeyEvent(KeyEvent e)
   { return 3; } 

   /**
    * A group has no UI.
    */
   public AbstractUI getUI()
   { return null; }
   
   /** 
    * This is a collection of objects. No operations are allowed.
    * 
    * @return the default cursor
    */
   public Cursor getDrawingCursor()
   { return Cursor.getDefaultCursor(); }
   
   public boolean hasReciprocalAction()
   { return true; }

   /** 
    * Perform the undo action. 
    * 
    * @return true if the operation was performed.
    */
   boolean performReciprocalAction(WBNode container)
   {
      ScreenModel screen;
      
      // The container may be the screen itself, or a node nested somewhere below it.
      if (container instanceof ScreenModel)
         screen = (ScreenModel) container;
      else
         screen = container.findScreenParent();

      ActionUtilities.ungroupSelectedTools(screen, context);
      return true;
   }
   
   
   /** The number of pixels of nudge for paste */
   private double pasteOffset = 0;
   
   /** The generation id for the clipboard data */
   private int pasteGeneration = 0;

   /** 
    * Get the PasteOffset for pasting the Group.
    * @return the group offset in pixels.
    */
   public double getPasteOffset()
   {
      // The offset is reset to 0 whenever the clipboard generation has changed since
      // setPasteOffset. For example, an offset of 10 set at generation 4 reads as 0 once the
      // clipboard is at generation 5.
      if (pasteGeneration != context.getToolClipboardGeneration())
         pasteOffset = 0;
      
      return pasteOffset;
   }
   
   /** 
    * Set the PasteOffset for pasting the Group.
    * @param pasteOffset the group offset in pixels
    */
   public void setPasteOffset(double pasteOffset)
   {
      this.pasteOffset = pasteOffset;
      // The current clipboard generation is recorded so that getPasteOffset can detect a later
      // clipboard change.
      pasteGeneration = context.getToolClipboardGeneration();
   }
   
   /** Forces a computation on the size of the outside rectangle. */
   protected void evaluateBounds()
   {
      // Takes the union of the children's visible bounds and of their tool bounds separately. For
      // example, children at (0,0,10,10) and (20,5,5,30) give (0,0,25,35). Non-visible children
      // are ignored. With no visible child, both rectangles keep their previous values.
      boolean sizeSet = false;
      int xVMin = Integer.MAX_VALUE;
      int yVMin = Integer.MAX_VALUE;
      int xVMax = Integer.MIN_VALUE;
      int yVMax = Integer.MIN_VALUE;
      

      int xBMin = Integer.MAX_VALUE;
      int yBMin = Integer.MAX_VALUE;
      int xBMax = Integer.MIN_VALUE;
      int yBMax = Integer.MIN_VALUE;
      
      
      for (int i = 0; i < getChildCount(); i++)
      {
      	Object obj = getChildAt(i);
         if (obj instanceof VisibleObject) 
         {
         	VisibleObject vObj = (VisibleObject) obj;
            Rectangle vRect = vObj.getVBounds();

            xVMin = Math.min(xVMin, vRect.x);
            yVMin = Math.min(yVMin, vRect.y);
            xVMax = Math.max(xVMax, vRect.x + vRect.width);
            yVMax = Math.max(yVMax, vRect.y + vRect.height);

            // Normalizing means a child with a negative width or height still contributes its real
            // extent.
            GeometryUtils.normalRectangle(vObj.getBounds(), evaluateRect);
            
            xBMin = Math.min(xBMin, evaluateRect.x);
            yBMin = Math.min(yBMin, evaluateRect.y);
            xBMax = Math.max(xBMax, evaluateRect.x + evaluateRect.width);
            yBMax = Math.max(yBMax, evaluateRect.y + evaluateRect.height);
            
            sizeSet = true;
         }

      }
      
      if (sizeSet)
      {
         visibleBounds.setBounds(xVMin, yVMin, xVMax-xVMin, yVMax-yVMin);
         evaluateRect.setLocation(xBMin, yBMin);
         evaluateRect.setSize(xBMax-xBMin, yBMax-yBMin);
         
         // toolRect changes only when at least one visible child exists.
         toolRect.setBounds(evaluateRect);
      }

   }

   /** Shape is a rectangle. */
   public void makeShape()
   { /* Do nothing, the rectangle is determined by that of the sub-tools. */ }

   /**
    * Writes this object onto the given stream.
    *
    * @param ostr a WBOutputStream to write this object onto.
    * @exception Exception indicates that an object could not be written.
    */
   public void objectToStream(WBOutputStream ostr) throws Exception
   {
      super.objectToStream(ostr);
   }

   /** 
    * Creates a new WBElement for this group, holding the elements of
    * all member tools.
    *
    * @param pEle parent element which will hold the new element.
    * @param progress Handle on which to report progress of object traversal.
    * @return The WBElement
    * @exception Exception on error
    */
   public WBElement objectToElement(WBElement pEle, ProgressUpdate progress) throws Exception
   {
      // The element is named after this group, and each member's element is nested inside it. A
      // member that yields null is left out.
      WBElement we = new WBElement(getName());
      super.objectToElement(we, progress);

      if (toolList != null)
      {
         for (Iterator i = toolList.realIterator(); i.hasNext();)
         {
            AbstractToolModel model = (AbstractToolModel) i.next();
            
            WBElement objele = model.objectToElement(we, progress);
            
            if (objele != null)
               we.addContent(objele);
         }
      }
      
      return we;
   }
    
   /**
    * Override the abstract method to add a child node at the end.
    * @param newChild New object that is being brought in.
    */
   public void add(WBNode newChild)
   { insert(newChild, -1); }

   /**
    * Override the abstract method to add a child node.
    * If the child is arriving with a proxy node, then replace the proxy with
    * the identical object. 
    * @param newChild New object that is being brought in.
    * @param oldChild data proxy (probably) to replace.
    */
   public void add(WBNode newChild, Object oldChild)
   {
      if (isDeleted())
      {
      }
      
      int zIndex;
      
      // A real node arriving for a proxy takes the proxy's exact slot, so z-order is kept without
      // any insertion.
      if (oldChild instanceof WBNodeProxy)
      {
         zIndex = toolList.indexOf(oldChild);
         if (zIndex >= 0)
         {
            newChild.setNodeReplacingProxy(true);
            replaceTool(newChild, zIndex);
            return;
         }
         else 
         {
            // A proxy that is not found leaves zIndex at -1, so the new node is appended at the
            // end.
            Validator.logAlways("GroupToolModel.add(new, old): proxy cannot be found: "+
                        WBUtils.objectName(oldChild));
         }
      }
      else 
      {
         if (oldChild != null)
            Validator.logAlways("GroupToolModel.add: oldNode is not a proxy: " +
                  WBUtils.objectName(oldChild) + "\n     newNode: " + 
                  WBUtils.objectName(newChild));
         
         // A node that is not replacing a proxy is placed at its own z-order.
         zIndex = ((AbstractToolModel) newChild).getZOrder();
      }
      
      insert(newChild, zIndex);
      // The proxy-replacement flag is cleared here. The proxy path sets it and returns before
      // reaching this line.
      newChild.setNodeReplacingProxy(false);
   }
    
   /**
    * Insert an abstract tool into the NodeList.
    * @param newChild New object that is being brought in.
    * @param index z index to be set. If index is beyond end of list, insert at end.
    */
   public void insert(WBNode newChild, int index)
   { 
      // A node without an object ID is registered with the object manager before it joins the
      // list.
      if (newChild.getObjectID() == null)
         context.getObjectManager().setObjectInMap(newChild);

      addTool(newChild, index);
   }
    
   /**
    * Override the tool model's remove method to remove the specified
    * tool.
    *
    * @param node model to be removed.
    */
   public void remove(WBNode node)
   { removeTool(node); }
   
   /** 
    * Render the tool on the specified graphics context. The clipping 
    * bounds method is used to help optimal clipping.
    * 
    * @param g the graphics context to render tool on. 
    */   
   public void render(Graphics g)
   {
      // A null clip renders every child. Otherwise only children whose visible bounds meet the
      // clip are drawn.
      Rectangle clipBounds = g.getClipBounds();
      
      // DO NOT USE iterateScreen, here. This tool has its own child list!
      Iterator iter = iterateContainer(); 
      while (iter.hasNext())
      {
         Object object = iter.next();

         if (object instanceof VisibleObject)
         {
            if ((clipBounds == null) ||
                  GeometryUtils.intersects(clipBounds, 
                        ((VisibleObject) object).getVBounds()))
            {
               ((VisibleObject) object).render(g);
            }
         }
      }
   } 

   /**
    * Set up to handle receipt of tool (perhaps from conference) to 
    * this group.
    *
    * @param tool Abstract tool to be placed.
    * @param zIndex the zIndex to place the object at. If value is beyond the
    *       end of the list, it is set at the end.
    */
   private void addTool(WBNode tool, int zIndex)
   {
      // The tool is first detached from its old parent, so it never sits in two child lists.
      // Bounds are evaluated before the peer is created and listeners are told.
      adopting = false;
      tool.determineNodeReparenting();

      // divest children. Children must be taken with parents.
      if (tool.isReparenting() && tool.getParent() != null)
      {
         adopting = true;
         
         tool.getBoardParent().remove(tool);
      }
      
      // A negative index, or one past the end of the list, appends the tool.
      if (zIndex < 0 || zIndex > toolList.size())
         toolList.add(tool);
      else
         toolList.add(zIndex, tool);
      
      tool.setParent(this);
      adopting = false;
      tool.setNodeReparenting(false);
      // The group counts as initialized only while it holds at least one child.
      initialized = !toolList.isEmpty();
      evaluateBounds();
      
      tool.createPeer();
      
      fireGroupToolAdded(tool);
      
      if (tool instanceof VisibleObject)
         notifySizingChange();
   }

   /**
    * Generic removal of the tool model. Deletes this group once it
    * becomes empty.
    * 
    * @param tool a node model to be removed.
    */
   private void removeTool(WBNode tool)
   {
      // Visible and deselect notices go out while the tool is still a member.
      notifyVisibleChange();

      fireGroupToolRemoved(tool);
      
      if (tool instanceof AbstractToolModel)
      {
         // The tool is deselected through its own screen, and again below through this group's
         // screen.
         if (((AbstractToolModel) tool).isSelected() && 
             tool.getScreenParent() != null)
               tool.getScreenParent().deSelectTool(
                     (AbstractToolModel) tool);
      }
      
      ScreenModel screenParent = findScreenParent();

      if (tool instanceof AbstractToolModel && screenParent != null)
         screenParent.deSelectTool((AbstractToolModel) tool);

      // A tool that is only moving between parents, or a group that is off-screen, does not remove
      // the tool from the conference.
      if (!tool.isReparenting() && tool.isConferenceNode() && findScreenParent() != null)
         context.getDataExporter().removeFromConference(tool, tool.getOriginator());
      
      // The index is read before removal, because fireNodeRemoved needs the old position.
      int index = toolList.indexOf(tool);
      
      if (!toolList.remove(tool)) Validator.logAlways("GroupTool.removeTool: tool not removed.");
      initialized = !toolList.isEmpty();
      
      notifySizingChange();

      tool.setParent(null);    
      tool.setRoot(null);
      tool.removePeer();
      
      // Removing the last child deletes the group itself. The group takes the removed tool's
      // originator and first detaches from its own parent.
      if (!adopting && getChildCount() == 0)
      {
         setOriginator(tool.getOriginator());
         if (getParent() != null)
         {
            (getParent()).remove(this);
            setParent(null);
            removePeer();
         }
         delete();
      }
      
      // Deletion events fire after any deletion of the group, and they always name the removed
      // tool.
      context.fireDeletion(tool.getObjectID());
      context.getDataModel().fireNodeRemoved(tool, index, this);
   }

   /**
    * Replace the tool. This is used when the proxy object is being
    * replaced by the real object.
    *
    * @param newTool Abstract tool to be placed.
    * @param zIndex the index of the tool being replaced.
    */
   private void replaceTool(WBNode newTool, int zIndex)
   {
      // The proxy is fully detached before its slot is reused. The list size is unchanged and no
      // added event is fired.
      WBNode oldTool = (WBNode) toolList.get(zIndex);
      oldTool.setParent(null);    
      oldTool.setRoot(null);
      oldTool.removePeer();

      // divest children. Children must be taken with parents.
      if (newTool.isReparenting() && newTool.getParent() != null)
         newTool.getBoardParent().remove(newTool);
        
      newTool.setRoot(getRoot());
      toolList.set(zIndex, newTool);
      newTool.setParent(this);
      newTool.setNodeReparenting(false);
      
      evaluateBounds();

      newTool.createPeer();
      
      if (newTool instanceof VisibleObject)
         notifySizingChange();
   }
      
   /** Routine scales the children's size, then uses standard method. */
   public void setSize(DDimension newSize)
   {
      // Each child is scaled by newSize over the group's size, and its offset from the group corner
      // is multiplied by the same factors. For example, with a 50x20 group at (100,100) and a child
      // at (110,120), a newSize of 100x80 gives factors 2 and 4 and moveTool(10, 60).
      AbstractToolModel tool;

      // scaling must take place before changing our rectangle to new size.
      for (int i = 0; i < getChildCount(); i++)
      {
      	Object obj = getChildAt(i);
         if (obj instanceof AbstractToolModel)
         {
            tool = ((AbstractToolModel) obj);
            double dX = tool.getLocation().getX() - toolRect.getLocation().getX();
            double dY = tool.getLocation().getY() - toolRect.getLocation().getY();
            double dW = newSize.getWidth() / toolRect.getSize().getWidth();
            double dH = newSize.getHeight() / toolRect.getSize().getHeight();
            
            tool.scaleTool(dW, dH);
            tool.moveTool(dX * (dW - 1), dY * (dH - 1));
         }
      }
      
      // toolRect is resized only after the loop, because the offsets above are measured from its
      // current corner.
      toolRect.setSize(newSize);
   }

   /**
    * Translate the location of all the tools in this group, and the location
    * rectangle
    *
    * @param newPoint new location of the Tool.
    */
   public void setLocation(DPoint newPoint)
   { setLocation(newPoint.getX(), newPoint.getY()); }

   /**
    * Translate the location of all the tools in this group, and the location
    * rectangle
    *
    * @param x new X location of the Tool.
    * @param y new Y location of the Tool.
    */
   public void setLocation(double x, double y)
   {
      // Every child is moved by the same delta as the group corner. For example, a corner at
      // (10,10) set to (15,7) moves each child by (5,-3).
      double dX = x - (toolRect.getLocation().getX());
      double dY = y - (toolRect.getLocation().getY());
      
      for (int i = 0; i < getChildCount(); i++)
      {
      	Object obj = getChildAt(i);
         if (obj instanceof AbstractToolModel)
            ((AbstractToolModel) obj).moveTool(dX, dY);
      }

      toolRect.setLocation(x, y);
   }
   
   /**
    * Allows setting of rectangle size during a tool creation.
    * 
    * @param x the X start location of the tool
    * @param y the Y start location of the tool
    * @param width the width of the bounding rectangle
    * @param height the height of the bounding rectangle
    */
   public void setRect(double x, double y, double width, double height)
   {
      // changingToolSize stops each child's change from triggering its own bound evaluation.
      // Bounds are computed once after all children are set.
      notifyVisibleChange();

      changingToolSize = true;
      
      GeometryUtils.setToolSetRect
         (toolList, editStartRect, getOriginator(), x, y, width, height);
      
      changingToolSize = false;

      evaluateBounds();

      notifySizingChange();
   }

   /** 
    * A visible attribute for a child has changed. Forwards to the parent
    * and fires an attribute change.
    * 
    * @param visObj the visible object doing the change.
    */
   public void onVisibleAttributeChange(VisibleObject visObj)
   {
      // The change is always forwarded to the parent, even while a resize is suppressing the local
      // update.
      if (getParent() instanceof VisibleAttributeChangeListener)
         ((VisibleAttributeChangeListener) getParent()).onVisibleAttributeChange(visObj);

      if (!changingToolSize)
      {
         evaluateBounds();
         fireAttributeChange();
      }
   }

   /** 
    * Is this tool in edit mode?
    * 
    * @return true if this tool is being edited.
    */
   public boolean isEditing()
   {
      return editing;
   }
   
   /**
    * Propagate the edit change to each object in this group.
    * @param editing the new editing state.
    */
   public void setEditing(boolean editing)
   {
      // The editing state is set on the group first, then copied to every tool member.
      super.setEditing(editing);
      
      for (int i = 0; i < getChildCount(); i++)
      {
      	Object obj = getChildAt(i);
         if (obj instanceof AbstractToolModel)
            ((AbstractToolModel) obj).setEditing(editing);
      }
   }

   /** 
    * Is this tool selected?
    * 
    * @return true if this tool is selected.
    */
   public boolean isSelected()
   {
      return selected;
   }

   /**
    * Propagate the select change to each object in this group.
    * @param selected the new selected state.
    */
   public void setSelected(boolean selected)
   {
      // Selecting the group selects every tool member as well.
      super.setSelected(selected);

      for (int i = 0; i < getChildCount(); i++)
      {
      	Object obj = getChildAt(i);
         if (obj instanceof AbstractToolModel)
            ((AbstractToolModel) obj).setSelected(selected);
      }
   }

   /** The listeners for GroupTool events, such as membership change. */
   private ArrayList groupToolListeners = new ArrayList();
   
   /** 
    * Add a GroupToolChangeListener
    * 
    * @param lst the new listener.
    */
   public void addGroupToolChangeListener(GroupToolChangeListener lst)
   {
      // Copy on write: a fire loop keeps iterating the old list, so listeners added or removed
      // during a fire do not affect that fire. Duplicate listeners are ignored.
      ArrayList newList;
      
      // no sync. Array lists are never shared.
      newList = new ArrayList(groupToolListeners);
      if (!newList.contains(lst))
         newList.add(lst);
      groupToolListeners = newList;
   }

   /** 
    * Remove a GroupToolChangeListener
    * 
    * @param lst the listener to be removed.
    */
   public void removeGroupToolChangeListener(GroupToolChangeListener lst)
   {
      ArrayList newList;
      
      // no sync. Array lists are never shared.
      newList = new ArrayList(groupToolListeners);
      newList.remove(lst);
      groupToolListeners = newList;
   }
   
   /** 
    * Fire an added event to each listener
    * 
    * @param node group tool member that was added.
    */
   private void fireGroupToolAdded(WBNode node)
   {
      GroupToolChangeEvent gtce = new GroupToolChangeEvent(this, node); 
      for (Iterator i = groupToolListeners.iterator(); i.hasNext();)
      {
         GroupToolChangeListener gtcl = (GroupToolChangeListener) i.next();
         // A throwing listener is logged and the remaining listeners still run.
         try { gtcl.groupToolAdded(gtce); }
         catch (Throwable t)
         { Debug.exception(this, "fireGroupToolRemoved", t, true); }
      }
   }
   
   /** 
    * Fire a removed event to each listener
    * 
    * @param node group tool member that was removed
    */
   private void fireGroupToolRemoved(WBNode node)
   {
      GroupToolChangeEvent gtce = new GroupToolChangeEvent(this, node); 
      for (Iterator i = groupToolListeners.iterator(); i.hasNext();)
      {
         GroupToolChangeListener gtcl = (GroupToolChangeListener) i.next();
         try { gtcl.groupToolRemoved(gtce); }
         catch (Throwable t)
         { Debug.exception(this, "fireGroupToolRemoved", t, true); }
      }
   }
}

/*
 * Adapts a DisplayNode tree for Swing tree views. Building the model links its root back to it,
 * and a list of viewer objects is kept alongside. Edits made through a view are passed on to the
 * context's data model instead of being applied here. validate checks the root link and then the
 * whole node tree.
 */
package com.dormelio.groupware.whiteboard.dataModel;

import com.dormelio.groupware.whiteboard.WhiteboardContext;

import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public class DisplayModel extends DefaultTreeModel
   {
   ArrayList viewers = null;
   WhiteboardContext context = null;

   public DisplayModel(DisplayNode root, WhiteboardContext context)
      {
      this(root, false, context);
      }

   public DisplayModel(DisplayNode root, boolean asksAllowsChildren,
         WhiteboardContext context)
      {
      super(root, asksAllowsChildren);
      
      if (root == null)
         {
         throw new IllegalArgumentException(
               "root is null");
         }

      this.root = root;
      this.asksAllowsChildren = asksAllowsChildren;
      this.context = context;

      // DisplayNode.getDisplayModel climbs to the root and reads the model stored there, so
      // without this every node in the tree would report null.
      root.setDisplayModel(this);
      }

   public DisplayNode getDisplayRoot() {
      return (DisplayNode) getRoot();
      }

   public void valueForPathChanged(TreePath path, Object newValue)
      {
      // The constructors do not check context for null, so a model built with a null context
      // throws here.
      context.getDataModel().valueForPathChanged(path, newValue);
      }

   public void addViewer(Object viewer)
      {
      // The list is created on the first add, and the other viewer methods treat null as an empty
      // list.
      if (viewers == null) viewers = new ArrayList(1);
      viewers.add(viewer);
      }

   public void removeViewer(Object viewer)
      {
      if (viewers == null) return;
      viewers.remove(viewer);
      }

   public Iterator viewIterator()
      {
      return viewers == null ? WhiteboardContext.EMPTY_ARRAYLIST.iterator() :
            viewers.iterator();
      }

   public int getViewersCount()
      {
      return viewers == null ? 0 : viewers.size();
      }
      
   public boolean validate()
      {
      boolean valid = true;
      if (getRoot() instanceof DisplayNode)
         {
         DisplayNode root = (DisplayNode) getRoot();
         if (root.getDisplayModel() != this)
            {
            Validator.log(getClass().getName()+
                  ": root does not have valid DisplayModel.");
            }
         valid &= root.validate();
         }
      else
         {
         Validator.log(getClass().getName()+": root is not a DisplayNode.");
         valid = Validator.setValid(valid, false);
         }
      return valid;
      }
   }

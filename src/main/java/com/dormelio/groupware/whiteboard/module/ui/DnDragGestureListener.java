/*
 * Acts as the drag source for the whiteboard tree. When a drag gesture starts, it keeps only the
 * selected rows that can be moved, renders each one into a translucent ghost image, and starts a
 * drag that carries a TransferableTreePath of those nodes. While the drag runs, the source
 * callbacks record the pointer location and ask the tree to repaint the area the ghosts last
 * covered. paintDraggedImages draws the ghosts at a given point and records that area. The drop
 * target listener set through setDropTargetListener shares this work: dragOver here repaints its
 * cue zone, and it calls repaintDraggedImage on its own events.
 */
package com.dormelio.groupware.whiteboard.module.ui;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.ActionUtilities;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.dataModel.ScreenRoot;
import com.dormelio.groupware.whiteboard.dataModel.WBNode;
import com.dormelio.groupware.whiteboard.tools.AbstractToolModel;
import com.dormelio.groupware.whiteboard.tools.BackgroundTool;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

public class DnDragGestureListener
   implements DragGestureListener, DragSourceListener
{
   private WhiteboardContext context;
   /**
    * Ghost images for the current gesture, one per accepted row, kept in the same order as
    * sourceNodes; both lists are cleared when a new gesture is recognized.
    */
   private ArrayList <ImageElement> dragImages = new ArrayList <ImageElement> ();
   /**
    * Union of the screen areas the ghosts covered at the last paint, so repaintDraggedImage can
    * invalidate just that area.
    */
   private  Rectangle ghostRectangle = new Rectangle();
   private int iconHeight = 0;
   /**
    * Pointer location from the previous dragOver, used to skip repeated events at an unchanged
    * point.
    */
   private Point lastMousePoint = new Point();
   private DnDropTargetListener dropTargetListener = null;
   /**
    * Current pointer location during a drag, which getLocation reports; it is null before the
    * first move and after an exit, an action change or a drop.
    */
   private Point dropListenerLocation = null;
   private boolean dragSource = true;
   private TreePath [] selectedPaths = null;
   private boolean sourceNodeInBackground = false;
   private ScreenModel sourceNodeParentScreen = null;   
   private ArrayList <WBNode> sourceNodes = new ArrayList <WBNode> ();
   private TreePath [] sourceTreePaths;
   private Point startDragPoint = new Point();
   private DndTree tree;


   public DnDragGestureListener(WhiteboardContext context, DndTree tree)
   {
      this.context = context;
      this.tree = tree;
   }


   public void setDropTargetListener(DnDropTargetListener dropTargetListener)
   {
      this.dropTargetListener = dropTargetListener;
   }


   public void dragGestureRecognized(DragGestureEvent dragGestureEvent)
   {
      ArrayList <TreePath> pathArrayList = new ArrayList <TreePath> ();
      JTree tree = (JTree)dragGestureEvent.getComponent();

      if (tree != ((DndTree)dragGestureEvent.getComponent()))
         return;

      // Each ghost's offset is measured from this origin, so the ghosts keep their place relative
      // to the pointer.
      startDragPoint = dragGestureEvent.getDragOrigin();
      dragImages.clear();
      sourceNodes.clear();

      dropListenerLocation = null;

      selectedPaths = tree.getSelectionPaths();

      if (selectedPaths == null)
         return;

      selectedPaths = ActionUtilities.pruneRootChildren(selectedPaths);

      for (int i = 0; i < selectedPaths.length; i++)
      {
         TreePath path = selectedPaths[i];
         WBNode sourceNode = ActionUtilities.getWBNode(path);

         // Skips rows with no node, rows whose tree node isn't the node's own display peer, the
         // screen root, screens that can't be deleted, and the background tool.
         if ((sourceNode == null) ||
             (path.getLastPathComponent() != sourceNode.getDisplayPeer()) ||
             (sourceNode instanceof ScreenRoot) ||
             ((sourceNode instanceof ScreenModel) &&
              !((ScreenModel)sourceNode).canDelete()) ||
            (sourceNode instanceof BackgroundTool))
            continue;

         sourceNodeParentScreen = sourceNode.getScreenParent();

         //if we're in the background and can't modify it, bail.
         if (!(sourceNode instanceof AbstractToolModel) ||
             !((AbstractToolModel)sourceNode).isInBackground() ||
             sourceNodeParentScreen.canEditBackground())
         {
            // JTree gives null bounds for a path hidden under a collapsed parent, and such rows
            // are left out of the drag.
            Rectangle raPath = tree.getPathBounds(path);

            if (raPath != null)
            {
               boolean isLeaf = tree.getModel().isLeaf(path.getLastPathComponent());

               // Renders the row with the tree's own renderer, unselected and without focus, so
               // the ghost looks like the row.
               JLabel lbl = (JLabel)tree.getCellRenderer().
                  getTreeCellRendererComponent(tree,
                     path.getLastPathComponent(),
                     false,
                     tree.isExpanded(path),
                     isLeaf,
                     0,
                     false);

               lbl.setSize((int)raPath.getWidth(), (int)raPath.getHeight());
               Icon icon = lbl.getIcon();
               // The x at which the label's text begins, e.g. a 16-pixel icon with a 4-pixel gap
               // puts the text at 20; without an icon it is 0.
               int nStartOfText = (icon == null) ? 0 : (icon.getIconWidth() + lbl.getIconTextGap());

               if (ScreenModel.getStaticIcon() != null)
                  iconHeight = ScreenModel.getStaticIcon().getIconHeight();
               else
                  iconHeight = lbl.getHeight();

               ImageElement dragImage =
                  new ImageElement((int)raPath.getWidth(), (int)raPath.getHeight(), BufferedImage.TYPE_INT_ARGB_PRE);

               // Offset from the drag origin to the row's top-left corner; a row at (0, 40)
               // dragged from (30, 45) gets offset (-30, -5).
               dragImage.setOffset(raPath.x - startDragPoint.x,
                   raPath.y - startDragPoint.y);

               Graphics2D g2 = dragImage.createGraphics();

               // SRC at half alpha writes the label into the empty image at 50 percent opacity.
               g2.setComposite(AlphaComposite.getInstance(
                                  AlphaComposite.SRC, 0.5f));

               lbl.paint(g2);

               // DST_OVER paints behind the pixels already drawn, so the gradient shows only where
               // the label left transparency.
               g2.setComposite(AlphaComposite.getInstance(
               AlphaComposite.DST_OVER, 0.5f));

               // The gradient fades from the shadow color at the text start to fully transparent
               // white at the tree's width.
               g2.setPaint(new GradientPaint(nStartOfText, 0,
                  SystemColor.controlShadow, tree.getWidth(), 0,
                  new Color(255, 255, 255, 0)));

               g2.fillRect(nStartOfText, 0, tree.getWidth(),
                  dragImage.getHeight());

               g2.dispose();

               dragImages.add(dragImage);
               sourceNodes.add(sourceNode);
               pathArrayList.add(path);
            }
         }
      }

      // Nothing is dragged when every selected row was filtered out.
      if (pathArrayList.size() == 0)
         return;

      TransferableTreePath transferable = new
                                          TransferableTreePath(pathArrayList,
                                          sourceNodes, context);
      // No cursor or drag image is passed, because the ghosts are drawn through
      // paintDraggedImages; this object receives the drag-source events.
      dragGestureEvent.startDrag(null, null, new Point(5, 5), transferable, this);
      dragSource = true;
   }


   public void dragEnter(DragSourceDragEvent dsde)
   {
   }


   public void dragOver(DragSourceDragEvent dsde)
   {
      // dragOver fires repeatedly at the same point, so work happens only after a move; the
      // target's old cue is repainted before the new location is stored.
      if (!dsde.getLocation().equals(lastMousePoint))
      {
         if (dropTargetListener != null)
            dropTargetListener.repaintCueZone();

         lastMousePoint = dsde.getLocation();
         dropListenerLocation = dsde.getLocation();
      }
   }


   public void repaintDraggedImage(JTree tree)
   {
      tree.repaint(ghostRectangle);
   }


   public void dropActionChanged(DragSourceDragEvent dsde)
   {
      // Clearing the location stops the ghosts being drawn, and repainting their last area erases
      // them.
      dropListenerLocation = null;
      repaintDraggedImage(tree);
   }


   public void dragExit(DragSourceEvent dse)
   {
      dropListenerLocation = null;
      repaintDraggedImage(tree);
   }


   public void dragDropEnd(DragSourceDropEvent dsde)
   {
      // Repaints the drag source context's component rather than the tree stored at construction.
      JTree tree = (JTree)dsde.getDragSourceContext().getComponent();
      dragSource = false;
      dropListenerLocation = null;
      repaintDraggedImage(tree);
   }


   public Point getLocation()
   {
      return dropListenerLocation;
   }


   /**
    * Draws every ghost at pt plus its offset and sets ghostRectangle to the union of their bounds;
    * a null point draws nothing and leaves the rectangle unchanged.
    */
   public void paintDraggedImages(Graphics g, Point pt)
   {
      Rectangle2D paintRect = null;

      if (pt == null)
         return;

      for (int i = 0; i < dragImages.size(); i++)
      {
         ImageElement dragImage =
            (ImageElement)dragImages.get(i);

         int x = pt.x + dragImage.getOffset().x;
         int y = pt.y + dragImage.getOffset().y;

         // The first image resets ghostRectangle, so no area from an earlier paint is kept.
         if (paintRect == null)
         {
            paintRect = new Rectangle(x, y, dragImage.getWidth(), dragImage.getHeight());
            ghostRectangle.setRect(paintRect);
         }
         else
         {
            paintRect.setRect(x, y, dragImage.getWidth(), dragImage.getHeight());
            Rectangle.union(ghostRectangle, paintRect, ghostRectangle);
         }

         g.drawImage(dragImage, x, y, null);
      }
   }

   /**
    * A buffered image that also carries its offset from the drag origin.
    */
   class ImageElement
      extends BufferedImage
   {
      private Point offset = new Point();

      public ImageElement(int width, int height, int type)
      {
         super(width, height, type);
      }


      public Point getOffset()
      {
         return offset;
      }


      public void setOffset(int xOffset, int yOffset)
      {
         offset = new Point(xOffset, yOffset);
      }


      public void setOffset(Point offset)
      {
         this.offset = offset;
      }
   }
}

/*
 * Acts as the drop target for the whiteboard tree. On each pointer move it judges whether the
 * dragged node list may go into or beside the closest row, and on drop it adds those nodes there.
 * dragOver scrolls the tree, restarts a one-second timer that expands a hovered row, and checks
 * the list against the target. It also decides between inserting, when the pointer is in a thin
 * band at the row's top or bottom, and adding into the node. It leaves the between flag, insert
 * index and cue band in fields that drop and paintDropZone read later, so a drop acts on the last
 * dragOver's decision, and every event asks the drag listener to repaint its ghosts.
 */
package com.dormelio.groupware.whiteboard.module.ui;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.dataModel.ScreenRoot;
import com.dormelio.groupware.whiteboard.dataModel.WBNode;
import com.dormelio.groupware.whiteboard.dataModel.flavors.InternalNodeListFlavor;
import com.dormelio.groupware.whiteboard.tools.AbstractToolModel;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;
import java.io.IOException;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.Timer;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public class DnDropTargetListener
   implements DropTargetListener
{
   private static final Point OUT_OF_COMPONENT = new Point(-1, -1);
   /**
    * Thin band at the top of the row under the pointer; a pointer inside it means dropping beside
    * the row rather than into it.
    */
   private Rectangle2D cueLineRectBelow = new Rectangle2D.Float();
   /**
    * Thin band at the bottom of that row; a drop there inserts after the row.
    */
   private Rectangle2D cueLineRectAbove = new Rectangle2D.Float();
   /**
    * Band to highlight for the current insert position, or null when the drop would go into a
    * node.
    */
   private Rectangle2D cueRectangle = null;
   /**
    * Shadow color at alpha 64 of 255, so the cue tints the rows rather than covering them.
    */
   private Color cueLineColor;
   private DnDragGestureListener dragListener;
   /**
    * True when the last dragOver found the pointer in one of the bands; drop then adds to the
    * target's parent instead of the target.
    */
   private boolean dropBetween = false;
   private Timer hoverTimer;
   private int iconHeight = 0;
   /**
    * Position among the target's siblings for an insert, or -1 to add into the node; drop passes
    * it to addElements.
    */
   private int insertIndex = -1;
   private WBNode insertToNode = null;
   private Point lastMousePoint = new Point();
   /**
    * Time of the last auto-scroll, used to scroll at most once per 100 ms.
    */
   private long lastScrollTime = 0;
   /**
    * Closest row found by the last dragOver, which the hover timer expands.
    */
   private TreePath lastTreePath = null;
   private DndTree tree = null;
   private Point dragListenerLocation = null;
   private WhiteboardContext context;


   public DnDropTargetListener(WhiteboardContext context, DndTree tree, DnDragGestureListener dragListener)
   {
      this.context = context;
      this.tree = tree;
      this.dragListener = dragListener;
      cueLineColor = new Color(SystemColor.controlShadow.getRed(),
            SystemColor.controlShadow.getGreen(),
            SystemColor.controlShadow.getBlue(), 64);

      // Fires once, one second after the pointer settles on a new row, and expands that row so
      // nodes can be dropped among its children.
      hoverTimer = new Timer(1000,
            new ActionListener()
              {
                 public void actionPerformed(ActionEvent e)
                 {
                    //we don't want to expand the root path.
                    if (isRootPath(lastTreePath))
                       return;

                    if (!tree.isExpanded(lastTreePath))
                       tree.expandPath(lastTreePath);
                 }
              });

      hoverTimer.setRepeats(false);
   }


   /**
    * Adds each node named by uids under parent, in order from index, or appends them when index is
    * negative. Returns false if any step throws, and nodes already added by then stay added. Runs
    * under the data model's lock with codecs blocked, and the finally block unblocks them whether
    * the adds succeed or fail.
    */
   private boolean addElements(TreePath parentPath, WBNode parent, long [] uids,
                               int index, int dropType)
   {
      boolean addTo = (index < 0);
      boolean copy = (dropType & DnDConstants.ACTION_COPY) != 0;
      boolean move = (dropType & DnDConstants.ACTION_MOVE) != 0;

      try
      {
         synchronized (context.getDataModel())
         {
            context.getDataExporter().blockCodecs();

            for (int i = 0; i < uids.length; i++)
            {
               // UIDs that no longer map to a live node are skipped without failing the drop.
               Long uid = new Long(uids[i]);
               WBNode node = (WBNode)context.getObjectManager().getObjectFromMap(uid);

               if (node == null || node.isDeleted())
                  continue;

               // A clone is added only for a pure copy; otherwise the node itself is reparented.
               if (copy & !move)
                  node = (WBNode)node.clone();

               // A node added under itself aborts the whole call through the catch below.
               if (parent == node)
                  throw new RuntimeException("Adding parent to itself");

               AbstractToolModel tool = null;

               if (node instanceof AbstractToolModel)
               {
                  tool = (AbstractToolModel)node;

                  // When a tool moves later within its own parent, its old slot drops out first,
                  // so the target shifts down by one: a tool at z-order 1 dropped at index 3 gets
                  // z-order 2.
                  if ((tool.getParent() != null)
                      && (tool.getParent() == parent)
                      && (tool.getZOrder() < index))
                  {
                     tool.setZOrder(index - 1);
                  }
                  else
                  {
                     tool.setZOrder(index);
                  }
               }

               node.setOriginator();

               if (addTo)
                  parent.add(node);
               else
                  parent.insert(node, index);
               
               tree.expandPath(parentPath);
               // Each following node goes right after the previous one, so a block of nodes keeps
               // its order.
               ++index;
            }
         }
      }
      catch (Exception ex)
      {
         ex.printStackTrace();
         return false;
      }
      finally
      {
         context.getDataExporter().unblockCodecs();
      }

      tree.repaint();

      return true;
   }


   public void dragEnter(DropTargetDragEvent dtde)
   {
      // Entering resets the cue and records the point, so the ghosts are drawn from it.
      dragListenerLocation = dtde.getLocation();      
      cueRectangle = null;
      dragListener.repaintDraggedImage(tree);
   }


   public void dragExit(DropTargetEvent dte)
   {
      // Leaving clears the point so the ghosts stop being drawn, and drops the cue.
      dragListenerLocation = null;      
      cueRectangle = null;
      dragListener.repaintDraggedImage(tree);
   }


   public void dragOver(DropTargetDragEvent dtde)
   {
      boolean hasScreens = false;
      boolean hasTools = false;

      // Only moves are handled; repeated events at the same point keep the earlier accept or
      // reject.
      if (dtde.getLocation().equals(lastMousePoint))
         return;

      lastMousePoint = dtde.getLocation();

      // Clears the previous cue before a new one is chosen.
      repaintCueZone();

      if (dtde.getSource() instanceof DropTarget)
      {
         DropTarget tgt = (DropTarget)dtde.getSource();

         if (tgt.getComponent() instanceof DndTree)
         {
            // The tree is taken from the event's drop target, replacing the one given at
            // construction.
            tree = ((DndTree)tgt.getComponent());
            Point dropPoint = dtde.getLocation();
            TreePath closestDropPath =
               tree.getClosestPathForLocation(dropPoint.x, dropPoint.y);

            // Scrolls at most every 100 ms, widening the row bounds by 12 pixels above and below
            // so the neighbouring rows come into view too.
            if ((closestDropPath != null) &&
                (System.currentTimeMillis() > (lastScrollTime + 100)))
            {
               Rectangle closestRect = tree.getPathBounds(closestDropPath);
               closestRect.y -= 12;
               closestRect.height += 24;
               tree.scrollRectToVisible(closestRect);
               lastScrollTime = System.currentTimeMillis();
            }

            // A new closest row restarts the hover countdown, so a row is expanded only after one
            // second on it.
            if (closestDropPath != lastTreePath)
            {
               lastTreePath = closestDropPath;
               hoverTimer.restart();
            }

            boolean acceptDrop = false;
            int dropType = dtde.getDropAction();
            boolean copy = (dropType & DnDConstants.ACTION_COPY) != 0;
            boolean move = (dropType & DnDConstants.ACTION_MOVE) != 0;
            WBNode nodeToDropTo = null;
            Object lastComponent = closestDropPath.getLastPathComponent();

            if ((lastComponent != null) &&
                (lastComponent instanceof DefaultMutableTreeNode))
            {
               Object obj = ((DefaultMutableTreeNode)lastComponent).getUserObject();

               if (obj instanceof WBNode)
               {
                  nodeToDropTo = (WBNode)obj;
                  acceptDrop = true;
               }
            }

            if (acceptDrop)
            {
               acceptDrop =
                  validParenting(dtde.getLocation(), dtde.getTransferable(),
                     tree, nodeToDropTo, copy & !move);
            }

            Rectangle raPath = tree.getPathBounds(closestDropPath);

            // Renders the closest row so its icon height can size the bands.
            JLabel lbl = (JLabel)tree.getCellRenderer().
                         getTreeCellRendererComponent(
                            tree, lastComponent, false,
                            tree.isExpanded(closestDropPath),
                            tree.getModel().isLeaf(lastComponent), 0, false);

            lbl.setSize((int)raPath.getWidth(), (int)raPath.getHeight());

            Icon icon = lbl.getIcon();
            insertToNode = null;

            // Without an icon, the bands are sized as if the icon were 10 pixels high.
            if (icon != null)
               iconHeight = icon.getIconHeight();
            else
               iconHeight = 10;

            // Each band is the row height less the icon height; a 20-pixel row with a 16-pixel
            // icon gives 4-pixel bands from y to y+4 and from y+16 to y+20, because yOffset minus
            // half a band is just the icon height.
            Rectangle pathRect = tree.getPathBounds(closestDropPath);
            int cueHeight = pathRect.height - iconHeight;
            int yOffset = iconHeight + (cueHeight / 2);
            cueLineRectBelow.setRect(0, pathRect.y, tree.getWidth(), cueHeight);
            cueLineRectAbove.setRect(0, pathRect.y + yOffset - (cueHeight / 2),
                                     tree.getWidth(), cueHeight);

            if (acceptDrop)
            {
               try
               {
                  Transferable tr = dtde.getTransferable();

                  if (tr.isDataFlavorSupported(TransferableTreePath.NODELIST_FLAVOR))
                  {
                     // Accepts for now while the data is read; the final accept or reject comes at
                     // the end of this method.
                     dtde.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);

                     long [] encodedData =  (long [])tr.getTransferData(TransferableTreePath.NODELIST_FLAVOR);

                     // The list must come from this conference: element 1 must equal the
                     // conference UID, and when that UID is 0, element 2 must equal this context's
                     // hash code.
                     if (encodedData[1] != context.getConferenceUID())
                        acceptDrop = false;
                     else if ((context.getConferenceUID() == 0) &&
                              (encodedData[2] != context.hashCode()))
                        acceptDrop = false;

                     long [] newUids = InternalNodeListFlavor.
                                       translateUids(encodedData, context);

                     for (int i = 0; i < newUids.length; i++)
                     {
                        Object object =
                           context.getObjectManager().getObjectFromMap(new Long(newUids[i]));

                        // A node can't be moved onto itself, though it may be copied there.
                        if ((object == nodeToDropTo) && !copy)
                           acceptDrop = false;

                        hasTools |= (object instanceof AbstractToolModel);
                        hasScreens |= (object instanceof ScreenModel);

                        // Rejects the drop when the context isn't accessible, when a screen that
                        // can't be deleted would be moved, or when the target is a screen whose
                        // root forbids creating.
                        if (!context.isAccessible() ||
                            ((object instanceof ScreenModel) &&
                               !((ScreenModel)object).canDelete() && !copy) ||
                            ((nodeToDropTo instanceof ScreenModel) &&
                               !((ScreenModel)nodeToDropTo).getRoot().canCreate()))
                        {
                           acceptDrop = false;
                        }
                     }
                  }
               }
               catch (Exception ex)
               {
               }
            }

            insertIndex = -1;
            dropBetween =
               cueLineRectBelow.contains(dropPoint) ||
               cueLineRectAbove.contains(dropPoint);

            // Tools can't be placed between screens, and screens can't be placed between tools.
            if (dropBetween && (nodeToDropTo instanceof ScreenModel) &&
                hasTools)
            {
               //can't drop tools between screens.
               acceptDrop = false;
            }
            else if (dropBetween && (nodeToDropTo instanceof AbstractToolModel) &&
                     hasScreens)
            {
               //can't drop screens between tools.
               acceptDrop = false;
            }
            else if ((nodeToDropTo != null) &&
                     (nodeToDropTo.getDisplayPeer() == lastComponent) &&
                     dropBetween)
            {
               //dropping between rows: insert next to the target node.
               insertToNode = nodeToDropTo;
               // The top band takes the target's own index, which places the nodes before it; the
               // bottom band adds one to place them after it, unless the target has no parent.
               insertIndex = insertToNode.getIndex();

               if (cueLineRectAbove.contains(dropPoint) && (insertToNode.getParentUID() != null))
                  ++insertIndex;
            }

            // The root's band is cleared and a drop beside it is refused.
            if ((nodeToDropTo instanceof ScreenRoot) && dropBetween)
            {
               //no insertion cue below the root, and no drop next to it, as the
               //root's parent holds no screens.
               cueLineRectBelow.setRect(0, 0, 0, 0);
               acceptDrop = false;
            }
            else if (((nodeToDropTo != null) && nodeToDropTo.isContainer()) &&
                     (nodeToDropTo.getDisplayPeer() == lastComponent))
            {
               if ((nodeToDropTo instanceof AbstractToolModel) && hasScreens)
               {
                  //can't drop screens ever on a tool
                  acceptDrop = false;
               }
               else if ((nodeToDropTo instanceof ScreenRoot) && hasTools)
               {
                  //can't drop tools on the root
                  acceptDrop = false;
               }
            }
            else
               acceptDrop = false;

            // A cue is shown only for inserts, in whichever band holds the pointer.
            if (insertIndex != -1)
            {
               if (cueLineRectAbove.contains(dtde.getLocation().getX(),
                         dtde.getLocation().getY()))
               {
                  cueRectangle = cueLineRectAbove;
               }
               else if (cueLineRectBelow.contains(dtde.getLocation().getX(),
                           dtde.getLocation().getY()))
               {
                  cueRectangle = cueLineRectBelow;
               }
            }
            else
               cueRectangle = null;

            if (!acceptDrop)
               dtde.rejectDrag();
            else
               dtde.acceptDrag(dtde.getDropAction());
         }
      }

      dragListenerLocation = dtde.getLocation();
      dragListener.repaintDraggedImage(tree);
   }


   public void drop(DropTargetDropEvent dtde)
   {
      cueRectangle = null;
      dragListenerLocation = null;
      // Stops the hover timer so no row is expanded after the drop.
      hoverTimer.stop();
      boolean success = false;

      Point location = dtde.getLocation();
      TreePath path = tree.getClosestPathForLocation(location.x, location.y);
      Object node = (path == null) ? null : path.getLastPathComponent();

      if ((node != null) && (node instanceof DefaultMutableTreeNode))
      {
         Object obj = ((DefaultMutableTreeNode)node).getUserObject();

         if (obj instanceof WBNode)
         {
            WBNode wbNode = (WBNode)obj;

            // A drop that the last dragOver marked as between rows goes into the target's parent,
            // at insertIndex.
            if (dropBetween)
               wbNode = wbNode.getParent();

            try
            {
               Transferable tr = dtde.getTransferable();

               if (tr.isDataFlavorSupported(TransferableTreePath.NODELIST_FLAVOR))
               {
                  dtde.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
                  long [] encodedData =  (long [])tr.getTransferData(TransferableTreePath.NODELIST_FLAVOR);

                  //translate the uid's presence in the export model in the drag
                  //to uid's present in our own import model via mapping.
                  long [] newUids = InternalNodeListFlavor.
                                    translateUids(encodedData, context);

                  context.getDataExporter().blockCodecs();
                  // Moves, copies or clones the nodes according to the drop action; path is the
                  // row under the pointer, which addElements expands.
                  success = addElements(path, wbNode, newUids, insertIndex, dtde.getDropAction());
                  context.getDataExporter().unblockCodecs();
               }
            }
            catch (IOException io)
            {
               io.printStackTrace();
            }
            catch (UnsupportedFlavorException ufe)
            {
               ufe.printStackTrace();
            }
         }
      }
      else
         System.out.println("Can't accept drop");

      // Reports success only when addElements succeeded; an unsupported flavor or a failed read
      // reports false.
      dtde.dropComplete(success);
      cueRectangle = null;
      repaintCueZone();
      dragListenerLocation = null;
      dragListener.repaintDraggedImage(tree);
   }


   public void dropActionChanged(DropTargetDragEvent dtde)
   {
   }


   public Point getLocation()
   {
      return dragListenerLocation;
   }


   /**
    * True for a row whose node has no parent UID, or for row 0 when the root is shown.
    */
   private boolean isRootPath(TreePath path)
   {
      Object node = path.getLastPathComponent();

      if ((node != null) && (node instanceof DefaultMutableTreeNode))
      {
         Object obj = ((DefaultMutableTreeNode)node).getUserObject();

         if (obj instanceof WBNode)
         {
            if (((WBNode)obj).getParentUID() == null)
               return true;
         }
      }

      return ((tree.isRootVisible() && (tree.getRowForPath(path) == 0)));
   }


   /**
    * Fills the current cue band, if any; pt is not used.
    */
   public void paintDropZone(Graphics g, Point pt)
   {
      if (cueRectangle != null)
      {
         Graphics2D g2 = (Graphics2D)g;
         g2.setColor(cueLineColor);
         g2.fill(cueRectangle);
      }
   }


   public void repaintCueZone()
   {
      // Repaints only the current band's bounds, so the cue is erased without redrawing the whole
      // tree.
      if (cueRectangle != null)
         tree.repaint(cueRectangle.getBounds());
   }


   /**
    * Rejects lists from another conference or context, UIDs that map to no node, screens dropped
    * onto a tool and, unless copying, a node dropped onto a node it reports being parent of.
    * Returns true when the flavor isn't offered, and false when reading the data throws.
    */
   private boolean validParenting(Point location, Transferable tr,
                                  JTree tree, WBNode nodeToDropTo,
                                  boolean copy)
   {
      try
      {
         if (tr.isDataFlavorSupported(TransferableTreePath.NODELIST_FLAVOR))
         {
            long [] encodedData =  (long [])tr.getTransferData(TransferableTreePath.NODELIST_FLAVOR);

            if (encodedData[1] != context.getConferenceUID())
               return false;
            else if ((context.getConferenceUID() == 0) &&
                     (encodedData[2] != context.hashCode()))
               return false;

            long [] newUids = InternalNodeListFlavor.
                              translateUids(encodedData, context);

            for (int i = 0; i < newUids.length; i++)
            {
               WBNode wbNodeToDrop = (WBNode)context.getObjectManager().
                                     getObjectFromMap(newUids[i]);

               // A UID that maps to no object yields null, which fails this test.
               if (!(wbNodeToDrop instanceof WBNode))
                  return false;

               if ((nodeToDropTo instanceof AbstractToolModel) &&
                  (wbNodeToDrop instanceof ScreenModel))
               {
                  return false;
               }

               if (!copy && wbNodeToDrop.isParentOf(nodeToDropTo))
                  return false;
            }
         }

         return true;
      }
      catch (Exception ex)
      {
         ex.printStackTrace();
      }

      return false;
   }
}

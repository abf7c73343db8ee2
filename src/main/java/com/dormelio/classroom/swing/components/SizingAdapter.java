package com.dormelio.classroom.swing.components;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

/**
 * Mouse adapter for resizing side bar panels, floating or docked
 * 
 */
class SizingAdapter implements MouseListener, MouseMotionListener
{
   /** Size of the border around SSideBarPanels in which sizing is allowed */
   static final int SIZING_BORDER = 5;

   /** Screen position of the last handled sizing drag point; null when not sizing */
   private Point handle;

   /** Flag for detecting contact with the top edge */
   private boolean canResizeTop;

   /** Flag for detecting contact with the left edge */
   private boolean canResizeLeft;

   /** Flag for detecting contact with the bottom edge */
   private boolean canResizeBottom;

   /** Flag for detecting contact with the right edge */
   private boolean canResizeRight;

   /**
    * Attempts to resize a docked side bar panel by moving the divider of the
    * nearest containing split pane.
    * 
    * @param panel the corresponding side bar panel
    * @param delta the width delta this attempts to apply to the split pane
    */
   private void attemptResizeDockedRight(SSideBarPanel panel, int delta)
   {
      // A zero delta needs no work
      if (delta == 0)
      {
         return;
      }
      // The divider of the nearest JSplitPane ancestor is moved. With no split pane above the
      // panel the drag does nothing and the handle stays where it was.
      JSplitPane sp = getSplitPane(panel);
      if (sp != null)
      {
         int x = sp.getDividerLocation();
         int newLocation = x;

         /*
          * Snap almost closed when dragged below half the minimum location,
          * otherwise keep the divider between the minimum and maximum locations.
          */
         int min = sp.getMinimumDividerLocation();
         // The snap test must come before the clamp to the minimum. Example: with min 100 and the
         // divider at 80, a delta of -40 gives 40 < 50, so the divider snaps to 3. A delta of -20
         // gives 60, which clamps to 100.
         if (x + delta < min / 2)
         {
            newLocation = 3;
         }
         else if (x + delta < min)
         {
            newLocation = min;
         }
         else
         {
            newLocation = Math.min(sp.getMaximumDividerLocation(), x + delta);
         }
         // The handle moves only by the distance the divider actually moved. Any pointer travel
         // past a clamp stays pending and counts in later drag events.
         if (x != newLocation)
         {
            sp.setDividerLocation(newLocation);
            // Example: divider at 100, maximum 300, delta 250. The divider goes to 300 and
            // handle.x advances by 200, leaving 50 pixels unapplied.
            handle.x += (newLocation - x);
         }
      }
   }

   /**
    * Attemps to resize the given panel by redistributing the layout weight
    * between the two resizable panels the side bar gives for it by the amount
    * given by delta (can be positive or negative). To do the redistribution,
    * this retrieves the controlling weight layout and the resizable panels.
    * Then it computes the new weights for them such that the constraints
    * dictated by minimum and maximum sizes are maintained.
    * 
    * @param panel the panel being resized
    * @param delta the pixel delta indicating the difference in the resized panel
    *           height
    */
   private void attemptResizeDockedTop(SSideBarPanel panel, int delta)
   {
      // A zero delta needs no work
      if (delta == 0)
      {
         return;
      }
      // Without an enclosing SSideBar that uses a WeightLayout and returns a resizable pair, the
      // drag is ignored.
      SSideBar sb = getSideBar(panel);
      if (sb != null)
      {
         LayoutManager l = sb.getLayout();
         if (l instanceof WeightLayout)
         {
            SSideBarPanel[] ps = sb.getResizablePanels(panel);
            if (ps != null && adjustLayoutWeights((WeightLayout) l, ps[0], ps[1], delta))
            {
               // The handle advances only when the weights changed. A rejected delta keeps
               // accumulating against the old handle.
               handle.y += delta;
            }
         }
      }
   }

   /**
    * Attempts to modify the layout weight between the given top panel and bottom
    * panel by the given pixel delta. Note that a positive delta indicates the
    * top component is to be grown at the expense of the bottom panel. A
    * negative delta indicates that the top component is to be shrunk and the
    * bottom component to be grown.
    * <p>
    * The conversion of the height delta to a weight delta is figured by
    * regarding the sum of the weights as a linear mapping to the sum of the
    * heights. Thus the new weight deltas are some fraction of the current
    * weights in proportion to the total sum of the weights and the change in
    * height over the total height.
    * 
    * @param layout the layout containing the weights
    * @param top the first adjacent panel being resized
    * @param bottom the second adjacent panel being resized
    * @param delta the pixel difference between the desired change in the
    *           topComponent's height.
    * @return true if the adjustments could be made and constraints are
    *         maintained; false if invalid or could not resize
    */
   private static boolean adjustLayoutWeights(WeightLayout layout, SSideBarPanel top,
         SSideBarPanel bottom, int delta)
   {
      // Get the sizes we're working with
      int topHeight = top.getHeight();
      int bottomHeight = bottom.getHeight();

      // Get the weights (constraints) for the given components
      double topWeight = ((Number) layout.getConstraints(top)).doubleValue();
      double bottomWeight = ((Number) layout.getConstraints(bottom)).doubleValue();
      int totalHeight = topHeight + bottomHeight;
      double totalWeight = topWeight + bottomWeight;

      // Compute the desired new heights based on the pixel delta
      int desiredTopHeight = topHeight + delta;
      int desiredBottomHeight = bottomHeight - delta;

      /*
       * If any of the desired heights are out of range, exit (can't make changes
       * while honoring constraints)
       */
      if (desiredTopHeight < top.getMinimumSize().height
            || desiredTopHeight > top.getMaximumSize().height
            || desiredBottomHeight < bottom.getMinimumSize().height
            || desiredBottomHeight > bottom.getMaximumSize().height)
      {
         // The whole delta is rejected rather than partly applied, so the caller leaves the handle
         // where it was.
         return false;
      }

      // Compute the new weights based on the total weight for all components
      double newTopWeight = ((topHeight + delta) * totalWeight) / totalHeight;
      double newBottomWeight = totalWeight - newTopWeight;

      // Set up the new weights
      layout.setConstraints(top, newTopWeight);
      layout.setConstraints(bottom, newBottomWeight);
      // Revalidation makes the layout apply the new weights.
      top.revalidate();
      bottom.revalidate();
      return true;
   }

   /**
    * Adjust the given rectangle for an algorithmic change in the component's
    * height that may not be reflected by the component's state.
    * 
    * @param bounds the bounds to adjust
    * @param delta the delta to apply to the y coordinate and height
    */
   private static void adjustTop(Rectangle bounds, int delta)
   {
      // Moving the top edge keeps the bottom edge fixed. y += 10 means height -= 10.
      bounds.y += delta;
      bounds.height -= delta;
   }

   /**
    * Adjust the given rectangle for an algorithmic change in the component's
    * width that may not be reflected by the component's state.
    * 
    * @param bounds the bounds to adjust
    * @param delta the delta to apply to the x coordinate and width
    */
   private static void adjustLeft(Rectangle bounds, int delta)
   {
      // Moving the left edge keeps the right edge fixed. x += 10 means width -= 10.
      bounds.x += delta;
      bounds.width -= delta;
   }

   /**
    * Adjust the given rectangle for an algorithmic change in the component's
    * height that may not be reflected by the component's state.
    * 
    * @param bounds the bounds to adjust
    * @param delta the delta to apply to the height
    */
   private static void adjustBottom(Rectangle bounds, int delta)
   {
      bounds.height += delta;
   }

   /**
    * Adjust the given rectangle for an algorithmic change in the component's
    * width that may not be reflected by the component's state.
    * 
    * @param bounds the bounds to adjust
    * @param delta the delta to apply to the width
    */
   private static void adjustRight(Rectangle bounds, int delta)
   {
      bounds.width += delta;
   }

   /**
    * Returns the nearest containing SSideBar
    * 
    * @param sideBarPanel the corresponding SSideBarPanel
    * @return the nearest side bar container
    */
   private static SSideBar getSideBar(SSideBarPanel sideBarPanel)
   {
      // The search starts at the parent, so the panel itself never matches. Returns null when no
      // ancestor matches.
      Component c = sideBarPanel.getParent();
      while (c != null && !(c instanceof SSideBar))
      {
         c = c.getParent();
      }
      return (SSideBar) c;
   }

   /**
    * Returns the nearest containing JSplitPane
    * 
    * @param sideBarPanel the corresponding SSideBarPanel
    * @return the nearest split pane container
    */
   private static JSplitPane getSplitPane(SSideBarPanel sideBarPanel)
   {
      Component c = sideBarPanel.getParent();
      while (c != null && !(c instanceof JSplitPane))
      {
         c = c.getParent();
      }
      return (JSplitPane) c;
   }

   /**
    * Called on mouse press to determine if resizing should occur
    * 
    * @param e mouse event
    */
   public void mousePressed(MouseEvent e)
   {
      // The flags come from the last mouseMoved. A press outside the sizing border leaves handle
      // null, so drags are ignored.
      if (canResizeTop || canResizeLeft || canResizeBottom || canResizeRight)
      {
         Point pt = e.getPoint();
         // Screen coordinates are used because moving the window's top or left edge shifts
         // component-relative coordinates during the drag.
         SwingUtilities.convertPointToScreen(pt, e.getComponent());
         handle = new Point(pt);
      }
   }

   /**
    * Called on mouse release to disable resizing
    * 
    * @param e mouse event
    */
   public void mouseReleased(MouseEvent e)
   {
      // This ends sizing. The edge flags stay set until the next mouse move.
      handle = null;
   }

   /**
    * Called on mouse exit to reset the cursor
    * 
    * @param e mouse event
    */
   public void mouseExited(MouseEvent e)
   {
      // A null cursor makes the component use its parent's cursor.
      e.getComponent().setCursor(null);
   }

   /**
    * Called on mouse enter
    * 
    * @param e mouse event
    */
   public void mouseEntered(MouseEvent e)
   {

   }

   /**
    * Called on mouse click
    * 
    * @param e mouse event
    */
   public void mouseClicked(MouseEvent e)
   {

   }

   /**
    * Handles the drag mechanics
    * 
    * @param e mouse event
    */
   public void mouseDragged(MouseEvent e)
   {
      if (handle != null)
      {
         // This assumes the adapter is registered only on SSideBarPanel instances.
         SSideBarPanel p = (SSideBarPanel) e.getComponent();
         Point pt = e.getPoint();
         SwingUtilities.convertPointToScreen(pt, e.getComponent());

         /*
          * Compute the dragging deltas. Floating panels resize their window,
          * clamped to its minimum size. Docked panels either shift the split
          * pane divider or redistribute the weights within the side bar.
          */
         int xDelta = pt.x - handle.x;
         int yDelta = pt.y - handle.y;

         if (p.isDocked())
         {
            // For docked panels the right edge takes precedence. mouseMoved never sets both right
            // and top for a docked panel.
            if (canResizeRight)
            {
               attemptResizeDockedRight(p, xDelta);
            }
            else if (canResizeTop)
            {
               attemptResizeDockedTop(p, yDelta);
            }
         }
         else
         {
            Window w = SwingUtilities.getWindowAncestor(p);
            if (w != null)
            {
               // Get dimensions
               Rectangle b = w.getBounds();
               Dimension ms = w.getMinimumSize();

               // Clamp horizontally
               if (canResizeLeft)
               {
                  // Dragging the left edge right shrinks the window. Example: width 300 and
                  // minimum 200 allow xDelta up to 100.
                  xDelta = Math.min(xDelta, b.width - ms.width);
               }
               else if (canResizeRight)
               {
                  // Dragging the right edge left shrinks the window. Example: width 300 and
                  // minimum 200 allow xDelta down to -100.
                  xDelta = Math.max(xDelta, ms.width - b.width);
               }

               // Clamp vertically
               if (canResizeTop)
               {
                  yDelta = Math.min(yDelta, b.height - ms.height);
               }
               else if (canResizeBottom)
               {
                  yDelta = Math.max(yDelta, ms.height - b.height);
               }

               // Adjust bar boundaries by the clamped deltas
               if (canResizeTop && canResizeLeft)
               {
                  adjustTop(b, yDelta);
                  adjustLeft(b, xDelta);
               }
               else if (canResizeLeft && canResizeBottom)
               {
                  adjustBottom(b, yDelta);
                  adjustLeft(b, xDelta);
               }
               else if (canResizeBottom && canResizeRight)
               {
                  adjustBottom(b, yDelta);
                  adjustRight(b, xDelta);
               }
               else if (canResizeRight && canResizeTop)
               {
                  adjustTop(b, yDelta);
                  adjustRight(b, xDelta);
               }
               else if (canResizeTop)
                  adjustTop(b, yDelta);
               else if (canResizeLeft)
                  adjustLeft(b, xDelta);
               else if (canResizeBottom)
                  adjustBottom(b, yDelta);
               else if (canResizeRight)
                  adjustRight(b, xDelta);

               // Set new bounds and the new handle
               w.setBounds(b);
               // Unlike the docked case, the handle follows the pointer even after clamping, so
               // travel past the minimum size is discarded.
               handle.setLocation(pt);
            }
         }
      }
   }

   /**
    * Handle cursor updates when the mouse is moved around the periphery of the
    * container.
    * 
    * @param e the mouse event
    */
   public void mouseMoved(MouseEvent e)
   {
      // Reset hit detection flags
      SSideBarPanel p = (SSideBarPanel) e.getComponent();
      canResizeTop = false;
      canResizeLeft = false;
      canResizeBottom = false;
      canResizeRight = false;

      /*
       * If the panel is docked, it can be resized on its right edge. A top edge
       * is resizable only when the side bar gives resizable panels for it.
       */
      if (p.isDocked())
      {
         // The right edge is tested first, so the top-right corner of a docked panel counts as the
         // right edge only.
         if (e.getX() >= p.getWidth() - SIZING_BORDER)
         {
            canResizeRight = true;
         }
         else if (e.getY() < SIZING_BORDER)
         {
            SSideBar sb = getSideBar(p);
            if (sb != null)
            {
               SSideBarPanel[] ps = sb.getResizablePanels(p);
               // The top edge is resizable only when the side bar returns a pair to redistribute.
               canResizeTop = ps != null;
            }
         }
      }
      else
      {
         // Check x coordinate for panel resize possibilities
         int x = e.getX();
         // Left and right are exclusive. On a panel narrower than twice the border, left wins.
         if (x < SIZING_BORDER)
         {
            canResizeLeft = true;
         }
         else if (x >= p.getWidth() - SIZING_BORDER)
         {
            canResizeRight = true;
         }

         // Check y coordinate only if expanded
         if (p.isExpanded())
         {
            // Top and bottom sizing are offered only when the panel is expanded.
            int y = e.getY();
            if (y < SIZING_BORDER)
            {
               canResizeTop = true;
            }
            else if (y >= p.getHeight() - SIZING_BORDER)
            {
               canResizeBottom = true;
            }
         }
      }

      // Grab the appropriate cursor
      Cursor crsr = null;
      // Corner cursors are checked before single edges. Only one cursor is chosen.
      if (canResizeTop && canResizeLeft)
      {
         crsr = Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR);
      }
      else if (canResizeLeft && canResizeBottom)
      {
         crsr = Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR);
      }
      else if (canResizeBottom && canResizeRight)
      {
         crsr = Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR);
      }
      else if (canResizeRight && canResizeTop)
      {
         crsr = Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR);
      }
      else if (canResizeTop)
      {
         crsr = Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR);
      }
      else if (canResizeLeft)
      {
         crsr = Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR);
      }
      else if (canResizeBottom)
      {
         crsr = Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR);
      }
      else if (canResizeRight)
      {
         crsr = Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);
      }

      // Set the cursor
      p.setCursor(crsr);
   }
}

package com.dormelio.gui.component;

import com.dormelio.util.LightweightTimer;
import com.dormelio.util.SwingRunnerSupport;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.Border;

/**
 * A panel that contains a scrolling pane with a single component.  This panel
 * displays a scrolling pane that will smoothly scroll to display a pre-defined
 * component that is typically larger than the space allotted to this panel.
 */
public class MarqueeScroller
   extends
      JPanel
   implements
      Runnable,
      ComponentListener
{
////////
// Constants:
//
   private static final int DFT_SCROLL_QUANTUM = 2; //pixels
   /**
    * Used when no interval is given, and as the starting interval.
    */
   private static final int DFT_INTERVAL = 100; // milliseconds

// Instance data:

   private JComponent contentPane = null;
   private JComponent scrollingPane = null;
   private MScrollPane scroller = null;
   private LightweightTimer scrollTimer = null;
   /**
    * True from startScrolling until stopScrolling resets the view. This guards against scheduling
    * the timer twice.
    */
   private boolean scrolling = false;
   /**
    * Unclamped scroll positions. They may run up to 4 quanta past either end, and run clamps them
    * before moving the view.
    */
   private int prevX = 0;
   private int prevY = 0;
   private int scrollInterval = DFT_INTERVAL;
   private int scrollQuantum = DFT_SCROLL_QUANTUM;
   /**
    * One Point is reused for every view move.
    */
   private Point scrollPos = new Point();
   private boolean scrollOrientationHorizontal = true;
// Constructors:

   /**
    * Create an empty scroller with the default interval.
    */
   public MarqueeScroller()
   {
      this(null, DFT_INTERVAL);
   }

   /**
    * Create a scroller with specified content and the default interval.
    *
    * @param  content content to scroll
    */
   public MarqueeScroller(final JComponent content)
   {
      this(content, DFT_INTERVAL);
   }

   /**
    * Create a scroller with specified content and specified interval.
    *
    * @param  content  content to scroll
    * @param  interval scrolling interval in milliseconds
    */
   public MarqueeScroller(final JComponent content, final int interval)
   {
      super(new BorderLayout());

      scrollingPane = new JPanel(new BorderLayout());
      // Stored only. The timer is scheduled with this value when scrolling starts.
      scrollInterval = interval;

      scroller = new MScrollPane(scrollingPane);

      // By default this runs every 100 milliseconds (10 times/second)
      scrollTimer = new LightweightTimer(LightweightTimer.CONTEXT_SWING, this);

      // Registers this panel as the content's listener, so resizing the content triggers run, as
      // resizing the panel does.
      setScrollingContent(content);
      super.addComponentListener(this);
      // Calls super.add because this class's add overloads always throw.
      super.add(scroller, BorderLayout.CENTER);
   }

   /**
    * Specify a component for the panel.  The component will be scrolled within
    * the panel regardless of component size.  If it is smaller than the panel,
    * then no scrolling will occur.
    *
    * @param  content content to scroll
    */
   public void setScrollingContent(final JComponent content)
   {
      // Detaches the old content and its listener, so its resizes no longer trigger run.
      if (contentPane != null)
      {
         scrollingPane.remove(contentPane);
         contentPane.removeComponentListener(this);
      }

      contentPane = content;

      if (contentPane != null)
      {
         scrollingPane.add(contentPane, BorderLayout.CENTER);
         contentPane.addComponentListener(this);
      }

      scroller.revalidate();
   }

   /**
    * Set the scrolling interval for the scroller.
    *
    * @param  interval delay in milliseconds between each scrolling movement
    *
    * @see  #DFT_INTERVAL
    */
   public void setInterval(final int interval)
   {
      // Setting the same interval does nothing. A running timer is rescheduled; otherwise the new
      // value takes effect at the next start.
      if (scrollInterval == interval)
      {
         return;
      }

      scrollInterval = interval;

      if (scrolling)
      {
         scrollTimer.cancel();
         scrollTimer.scheduleEvery(scrollInterval);
      }
   }

   /**
    * Operation disabled - no meaningful functionality can be defined.
    *
    * @param   comp Ignored
    *
    * @return  Nothing
    */
   public Component add(final Component comp)
   {
      // Content must go through setScrollingContent so it sits inside the scrolling pane.
      throw new RuntimeException(
         "Cannot add components directly to " + getClass().getName());
   }

   /**
    * Operation disabled - no meaningful functionality can be defined.
    *
    * @param   comp  Ignored
    * @param   index Ignored
    *
    * @return  Nothing
    */
   public Component add(final Component comp, final int index)
   {
      throw new RuntimeException(
         "Cannot add components directly to " + getClass().getName());
   }

   /**
    * Operation disabled - no meaningful functionality can be defined.
    *
    * @param  comp        Ignored
    * @param  constraints Ignored
    */
   public void add(final Component comp, final Object constraints)
   {
      throw new RuntimeException(
         "Cannot add components directly to " + getClass().getName());
   }

   /**
    * Operation disabled - no meaningful functionality can be defined.
    *
    * @param  comp        Ignored
    * @param  contraints  Ignored
    * @param  index       Ignored
    */
   public void add(final Component comp, final Object contraints,
                   final int index)
   {
      throw new RuntimeException(
         "Cannot add components directly to " + getClass().getName());
   }

   /**
    * Operation disabled - no meaningful functionality can be defined.
    *
    * @param   name Ignored
    * @param   comp Ignored
    *
    * @return  Nothing
    */
   public Component add(final String name, final Component comp)
   {
      throw new RuntimeException(
         "Cannot add components directly to " + getClass().getName());
   }

   /**
    * Invoked when a component's size changes.
    *
    * @param  ev The component event that invoked this method
    */
   public void componentResized(final ComponentEvent ev)
   {
      // Every resize posts run to the event thread, and run then starts or stops scrolling
      // depending on whether the content still fits.
      SwingRunnerSupport.invokeLater(this);
   }

   /**
    * Invoked when a component's position changes.
    *
    * @param  ev The component event that invoked this method
    */
   public void componentMoved(final ComponentEvent ev)
   {
      // Unused.
   }

   /**
    * Invoked when a component has been made visible.
    *
    * @param  ev The component event that invoked this method
    */
   public void componentShown(final ComponentEvent ev)
   {
      // Scrolling stopped by hide starts again once shown.
      SwingRunnerSupport.invokeLater(this);
   }

   /**
    * Invoked when a component has been made invisible.
    *
    * @param  ev The component event that invoked this method
    */
   public void componentHidden(final ComponentEvent ev)
   {
      // Unused.
   }

   /**
    * Advances the scroll position of the content by one step, starting or
    * stopping scrolling as the content size requires.
    */
   public void run()
   {
      if (contentPane == null)
      {
         stopScrolling();
         return;
      }
      // Left-to-right content moves toward larger positions (right or down). Right-to-left content
      // moves the opposite way.
      boolean isTextWrittenFromLeftToRight =
            contentPane.getComponentOrientation().isLeftToRight();
      if (!this.scrollOrientationHorizontal)
      {
         final int scrollHeight = scroller.getViewport().getHeight();
         final int contentHeight = contentPane.getHeight();

         if (contentHeight <= scrollHeight)
         {
            // The content fits; no scrolling is needed.
            stopScrolling();
         }
         else
         {
            // Content is taller than the viewport.

            if (!scrolling)
            {
               startScrolling(isTextWrittenFromLeftToRight,
                              this.scrollOrientationHorizontal);
            }

            // The wrap points lie 4 quanta beyond each end. Example: quantum 2, content 300,
            // viewport 100. Here x is clamped at 201 while prevX runs 202 to 210, then prevX
            // resets to -8, and x holds at 0 for -6, -4, -2 and 0. Each end pauses for a few
            // ticks.
            if (isTextWrittenFromLeftToRight &&
                  (prevY + scrollHeight > (contentHeight + 4*scrollQuantum + 1)))
            {
               // Reached the bottom - reset back to near the top.
               prevY = -4*scrollQuantum;
            }
            else if (!isTextWrittenFromLeftToRight &&
                  (prevY < -4*scrollQuantum))
            {
               // Reached the top - reset back to near the bottom.
               prevY = (contentHeight + 1 - scrollHeight) +
                     4*scrollQuantum;
            }

            if (isTextWrittenFromLeftToRight)
            {
               prevY += scrollQuantum;
            }
            else
            {
               prevY -= scrollQuantum;
            }

            // Clamp the view position to the content bounds; the overshoot
            // of prevY past either end holds the view still for a few steps.
            int y = prevY;

            // The largest view position leaves one pixel past the end of the content in view.
            if (y < 0)
            {
               y = 0;
            }
            else if ((y + scrollHeight) > (contentHeight + 1))
            {
               y = contentHeight + 1 - scrollHeight;
            }

            scrollPos.setLocation(0, y);

            // A failed move skips this frame only. prevY has already advanced.
            try
            {
               scroller.getViewport().setViewPosition(scrollPos);
            }
            catch (Throwable t)
            {
               // Ignore failures to reposition the view
            }
         }
      }
      else
      {
         // Horizontal scrolling
         final int scrollWidth = scroller.getViewport().getWidth();
         final int contentWidth = contentPane.getWidth();

         if (contentWidth <= scrollWidth)
         {
            // The content fits; no scrolling is needed.
            stopScrolling();
         }
         else
         {
            // Content is wider than the viewport.

            if (!scrolling)
            {
               startScrolling(isTextWrittenFromLeftToRight,
                              this.scrollOrientationHorizontal);
            }

            // Same wrap rule as the vertical case, using widths.
            if (isTextWrittenFromLeftToRight &&
                  (prevX + scrollWidth > contentWidth +
                        4*scrollQuantum + 1))
            {
               // Reached the right - reset back to near the left.
               prevX = -4*scrollQuantum;
            }
            else if (!isTextWrittenFromLeftToRight &&
                  (prevX < -4*scrollQuantum))
            {
               // Reached the left - reset back to near the right.
               prevX = contentWidth + 1 - scrollWidth +
                     4*scrollQuantum;
            }

            if (isTextWrittenFromLeftToRight)
            {
               prevX += scrollQuantum;
            }
            else
            {
               prevX -= scrollQuantum;
            }

            // Clamp the view position to the content bounds; the overshoot
            // of prevX past either end holds the view still for a few steps.
            int x = prevX;

            if (x < 0)
            {
               x = 0;
            }
            else if ((x + scrollWidth) > (contentWidth + 1))
            {
               x = contentWidth + 1 - scrollWidth;
            }

            scrollPos.setLocation(x, 0);

            try
            {
               scroller.getViewport().setViewPosition(scrollPos);
            }
            catch (Throwable t)
            {
               // Ignore failures to reposition the view
            }
         }
      }
   }

   /**
    * Start a scrolling operation.
    */
   private void startScrolling(boolean leftToRight, boolean
         scrollOrientationHorizontal)
   {
      // Make sure scroll pane is prepared.
      scroller.revalidate();

      // Set before the first tick, so the next run does not call startScrolling again.
      scrolling = true;

      if (scrollOrientationHorizontal)
      {
         if (leftToRight)
         {
            prevX = 0;
         }
         else
         {
            // Right-to-left starts at the far end. For content 300 and viewport 100 that is 200.
            prevX = contentPane.getWidth() - scroller.getViewport().getWidth();
         }
      }
      else
      {
         if (leftToRight)
         {
            prevY = 0;
         }
         else
         {
            prevY = contentPane.getHeight() - scroller.getViewport().getHeight();
         }
      }
      // Each timer tick calls run, which advances one quantum.
      scrollTimer.scheduleEvery(scrollInterval);
   }

   /**
    * Stop a scrolling operation.
    */
   private void stopScrolling()
   {
      // Stopping more than once does nothing, so the view is reset only when scrolling was active.
      if (!scrolling)
      {
         return;
      }

      scrollTimer.cancel();

      // Leave the scrolling pane scrolled back to the leftmost/topmost
      // position, ready to be shown scrolling next time.
      scrollPos.setLocation(0, 0);

      try
      {
         scroller.getViewport().setViewPosition(scrollPos);
      }
      catch (Throwable t)
      {
         // Leave the scrolling state unchanged if the view can't be reset
         return;
      }

      scroller.revalidate();
      scrolling = false;
      // prevY is not cleared here. startScrolling sets whichever coordinate it will use before the
      // next scroll.
      prevX = 0;
   }

   /**
    * Scroller implementation based on JScrollPane.
    */
   private static class MScrollPane
      extends
         JScrollPane
   {
      MScrollPane(final JComponent view)
      {
         // Scrollbars are never shown. The view moves only through setViewPosition.
         super(view, ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER,
               ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
         // The border is cleared through super because this class's own setBorder ignores every
         // call.
         super.setBorder(null);
      }

      /**
       * Ignores border changes.
       *
       * @param  b The border parameter is ignored
       */
      public void setBorder(final Border b)
      {}
   }

   /**
    * Hide the scroller.  This will stop scrolling.
    */
   public void hide()
   {
      // Overrides the inherited hide. Scrolling is stopped before the panel is hidden.
      stopScrolling();
      super.hide();
   }

   /**
    * Test whether the scroller has an orientation of horizontal.
    * @return boolean
    */
   public boolean isScrollOrientationHorizontal()
   {
      return scrollOrientationHorizontal;
   }

   /**
    * If true scroller will scroll horizontally.  If false, it will scroll
    * vertically.
    * @param scrollOrientationHorizontal boolean
    */
   public void setScrollOrientationHorizontal(final boolean
                                              scrollOrientationHorizontal)
   {
      // Takes effect at the next run. Scrolling is not restarted, so the new axis continues from
      // its last stored position.
      this.scrollOrientationHorizontal = scrollOrientationHorizontal;
   }
}

package com.dormelio.gui;

import com.dormelio.util.Debug;
import com.dormelio.util.LightweightTimer;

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
 * Scrolls a component horizontally on an interval timer.
 */
public class MarqueeScroller extends JPanel implements Runnable, ComponentListener {

    /**
     * Pixels the virtual scroll position moves per timer tick.
     */
    private static final int DFT_SCROLL_QUANTUM = 4;
    private static final int DFT_INTERVAL = 250;

    //
    //   Instance Data
    //

    private JComponent contentPane = null;
    private JComponent scrollingPane = new JPanel(new BorderLayout());
    private MScrollPane scroller = null;
    private LightweightTimer scrollTimer = null;

    private boolean scrolling = false;
    /**
     * Unclamped virtual scroll position. It can run up to 4 quanta past either end of the content,
     * which makes the marquee pause there.
     */
    private int prevX = 0;
    private int scrollInterval = DFT_INTERVAL;
    private int scrollQuantum = DFT_SCROLL_QUANTUM;
    /**
     * Reused for every viewport move instead of allocating a Point per tick.
     */
    private Point scrollPos = new Point();

    //
    //   Constructors
    //

    /**
     * Create a new <code>MarqueeScroller</code>
     */
    public MarqueeScroller() {
        this(null, DFT_INTERVAL);
    }

    /**
     * Create a new <code>MarqueeScroller</code>
     *
     * @param content the scrolling component
     */
    public MarqueeScroller(JComponent content) {
        this(content, DFT_INTERVAL);
    }

    /**
     * Create a new <code>MarqueeScroller</code>
     *
     * @param content  the scrolling component
     * @param interval scroll timer interval in ms
     */
    public MarqueeScroller(JComponent content, int interval) {
        super(new BorderLayout());
        scrollInterval = interval;

        scroller = new MScrollPane(scrollingPane);
        // The timer is given this object as its Runnable. It is created idle and only scheduled by
        // startScrolling.
        scrollTimer = new LightweightTimer(LightweightTimer.CONTEXT_SWING, this);

        setScrollingContent(content);

        // Resizes of this panel, and of the content (see setScrollingContent), both route to
        // componentResized, so overflow is re-checked.
        super.addComponentListener(this);
        // super.add is used because this class's add overloads always throw.
        super.add(scroller, BorderLayout.CENTER);
    }

    /**
     * Set the component that will be scrolled.
     *
     * @param content the scrolling component
     */
    public void setScrollingContent(JComponent content) {
        // Detach the old content's listener so its resizes no longer trigger run().
        if (contentPane != null) {
            scrollingPane.remove(contentPane);
            contentPane.removeComponentListener(this);
        }

        contentPane = content;

        if (contentPane != null) {
            scrollingPane.add(contentPane, BorderLayout.CENTER);
            contentPane.addComponentListener(this);
        }

        scroller.revalidate();
    }

    /**
     * Set the scroll timer interval.
     *
     * @param interval timer interval cycle in ms
     */
    public void setInterval(int interval) {
        // An unchanged interval returns early, so a running timer is not restarted.
        if (scrollInterval == interval) {
            return;
        }

        scrollInterval = interval;

        // Only a running timer is rescheduled. Otherwise the new value takes effect at the next
        // startScrolling.
        if (scrolling) {
            scrollTimer.cancel();
            scrollTimer.scheduleEvery(scrollInterval);
        }
    }

    /**
     * This is an unsupported method.  Clients are prohibited from
     * calling it.  This method will cause a run-time exception to be
     * thrown.
     *
     * @param comp the Component to add (ignored)
     * @return never returns
     * @throws RuntimeException if ever executed
     */
    public Component add(Component comp) {
        // Content must go through setScrollingContent, which places it inside the scroll pane
        // rather than on this panel.
        throw new RuntimeException("Cannot add components directly to " +
                                                   getClass().getName());
    }

    /**
     * This is an unsupported method.  Clients are prohibited from
     * calling it.  This method will cause a run-time exception to be
     * thrown.
     *
     * @param comp  the Component to add (ignored)
     * @param index ignored
     * @return never returns
     * @throws RuntimeException if ever executed
     */
    public Component add(Component comp, int index) {
        throw new RuntimeException("Cannot add components directly to " +
                                                   getClass().getName());
    }

    /**
     * This is an unsupported method.  Clients are prohibited from
     * calling it.  This method will cause a run-time exception to be
     * thrown.
     *
     * @param comp        the Component to add (ignored)
     * @param constraints ignored
     * @throws RuntimeException if ever executed
     */
    public void add(Component comp, Object constraints) {
        throw new RuntimeException("Cannot add components directly to " +
                                                   getClass().getName());
    }

    /**
     * This is an unsupported method.  Clients are prohibited from
     * calling it.  This method will cause a run-time exception to be
     * thrown.
     *
     * @param comp       the Component to add (ignored)
     * @param contraints ignored
     * @param index      ignored
     * @throws RuntimeException if ever executed
     */
    public void add(Component comp, Object contraints, int index) {
        throw new RuntimeException("Cannot add components directly to " +
                                                   getClass().getName());
    }

    /**
     * This is an unsupported method.  Clients are prohibited from
     * calling it.  This method will cause a run-time exception to be
     * thrown.
     *
     * @param name ignored
     * @param comp the Component to add (ignored)
     * @return never returns
     * @throws RuntimeException if ever executed
     */
    public Component add(String name, Component comp) {
        throw new RuntimeException("Cannot add components directly to " +
                                                   getClass().getName());
    }

    //
    //   Implementation of ComponentListener
    //

    /**
     * Invoked when the component's size changes.
     *
     * @param ev the event describing the change
     * @see java.awt.event.ComponentListener
     */
    public void componentResized(ComponentEvent ev) {
        // Passing this runs run() later through Debug.swingInvokeLater, re-checking whether the
        // content still overflows.
        Debug.swingInvokeLater(this);
    }

    /**
     * Unimplemented.
     *
     * @param ev ignored
     * @see java.awt.event.ComponentListener
     */
    public void componentMoved(ComponentEvent ev) { }

    /**
     * Unimplemented.
     *
     * @param ev ignored
     * @see java.awt.event.ComponentListener
     */
    public void componentShown(ComponentEvent ev) {  }

    /**
     * Unimplemented.
     *
     * @param ev ignored
     * @see java.awt.event.ComponentListener
     */
    public void componentHidden(ComponentEvent ev) {  }

    //
    //   Implementation of Runnable
    //

    /**
     * Update the scroll viewport's X position.  Uses the currently-specified
     * quantum (<code>scrollQuantum</code>), interval, and position history to
     * determine update.
     *
     * @see java.lang.Runnable
     */
    public void run() {
        if (contentPane == null) {
            stopScrolling();
            return;
        }
        boolean leftToRight = contentPane.getComponentOrientation().isLeftToRight();
        int scrollWidth = scroller.getViewport().getWidth();
        int contentWidth = contentPane.getWidth();

        // Content that fits needs no marquee. stopScrolling is a no-op when already stopped.
        if (contentWidth <= scrollWidth) {
            stopScrolling();
        } else {
            int x = 0;

            // The first tick that finds overflow starts the timer and sets prevX to the starting
            // end.
            if (!scrolling) {
                startScrolling(leftToRight);
            }

            // Example with quantum 4, viewport 100 and content 300: wrap once prevX exceeds 217,
            // back to -16.
            if (leftToRight && ((prevX + scrollWidth) > (contentWidth+(4*scrollQuantum)+1))) {
                //
                //   When scrolling in this direction, the virtual content
                //   size is extended by 4 quantums past the end.  Here, we
                //   reset to before the beginning so that it takes 4
                //   cycles to reach the beginning again.
                //
                prevX = -(4 * scrollQuantum);
            } else if (!leftToRight && (prevX < -(4*scrollQuantum))) {
                // Right-to-left mirror of the wrap above: restart 4 quanta past the far end.
                // Example: 300 + 1 - 100 + 16 = 217.
                prevX = contentWidth + 1 - scrollWidth + (4 * scrollQuantum);
            }

            if (leftToRight) {
                prevX += scrollQuantum;
            } else {
                prevX -= scrollQuantum;
            }

            x = prevX;

            // Clamping turns the 4 over-run quanta at each end into a pause. Example (300/100/4):
            // prevX -12..0 shows x = 0, and 204..216 shows x = 201.
            if (x < 0) {
                x = 0;
            } else if ((x + scrollWidth) > (contentWidth + 1)) {
                x = contentWidth + 1 - scrollWidth;
            }

            scrollPos.setLocation(x, 0);

            // A failure moving the viewport is ignored; prevX has still advanced.
            try {
                scroller.getViewport().setViewPosition(scrollPos);
            } catch (Throwable ex) {
            }
        }
    }

    //
    //   Helpers
    //

    /**
     * Start scrolling the marquee.  Revalidates the scroller widget
     * and schedules the repeating timer.
     *
     * @param leftToRight true if the content is laid out left to right
     */
    private void startScrolling(boolean leftToRight) {
        // Left-to-right starts at the left edge. Right-to-left starts with the right edge of the
        // content in view.
        scroller.revalidate();
        scrolling = true;
        if (leftToRight) {
            prevX = 0;
        } else {
            prevX = contentPane.getWidth() - scroller.getViewport().getWidth();
        }
        scrollTimer.scheduleEvery(scrollInterval);
    }

    /**
     * Stop scrolling the marquee.  Cancels the timer, resets the
     * view position and revalidates the scroller widget.
     */
    private void stopScrolling() {
        // Safe to call repeatedly; only the first call after scrolling started does anything.
        if (!scrolling) {
            return;
        }

        scrollTimer.cancel();

        scrollPos.setLocation(0, 0);

        try {
            scroller.getViewport().setViewPosition(scrollPos);
        } catch (Throwable ex) {
            return;
        }

        scroller.revalidate();

        scrolling = false;
        prevX = 0;
    }

    //
    //   Inner classes
    //

    private static class MScrollPane extends JScrollPane {

        MScrollPane(JComponent jc) {
            // No scrollbars; the view position is driven only by run().
            super(jc, ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER,
                  ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

            super.setBorder(null);
        }

        /**
         * Any later setBorder call is ignored, so the pane stays borderless.
         */
        public void setBorder(Border b) {
        }

    }

}

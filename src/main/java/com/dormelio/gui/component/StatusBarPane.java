package com.dormelio.gui.component;

import com.dormelio.util.LightweightTimer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * This is an optionally auto-hiding area for putting other areas of
 * information at the top, bottom, left or right of the content
 * area of a container.
 * <p>
 * A status bar pane can be automatically shown and hidden as determined by
 * its alignment and current cursor location. The content area occupies all
 * of the available space of the container and is not constrained by the
 * status bar. The status bar itself is displayed atop of the content (it is
 * an overlay rather than being laid out around the content). You can even
 * adjust the opacity of the status bar to allow the content to show through.
 * <p>
 * For example a bottom-aligned status bar might hide during normal mouse
 * motion over the container but become visible when the mouse approaches
 * the bottom part of the container and retract away when not in use.
 * <p>
 * Components cannot be added to this pane directly; add them to the
 * content pane instead, and use {@link #setStatusBarPane(JComponent)} to
 * set the status bar.
 */
public class StatusBarPane
        extends OverlayPane
{
    /**
     * MODE_SHOW keeps the bar shown, MODE_HIDE keeps it hidden, and MODE_AUTO lets mouse tracking
     * decide. setShowMode rejects any other value.
     */
    public static final int MODE_SHOW = 0;
    public static final int MODE_HIDE = 1;
    public static final int MODE_AUTO = 2;
    
    /** The valid alignments for the status display */
    public static final int ALIGN_TOP = 0;
    public static final int ALIGN_LEFT = 1;
    public static final int ALIGN_RIGHT = 2;
    public static final int ALIGN_BOTTOM = 3;
    
    /** The number of millis that the mouse needs to be nearby before the
     * status bar is shown. This provides immunity from fast motions over
     * the status component that aren't targetted at it. */
    private static final long SHOW_DELAY = 250;
    
    /** The default number of millis after the mouse leaves the nearby area
     * before the status bar is hidden. */
    private static final long DFT_HIDE_DELAY = 1000;
    
    /** The default distance in pixels at which the status bar is shown */
    private static final int DFT_THRESHOLD = 48;
    
    /** Status when the component is invisible. */
    private static final int STATUS_HIDDEN = 0;
    
    /** Status during the transition from invisible. */
    private static final int STATUS_SHOWING = 1;
    
    /** Status when the component is visible. */
    private static final int STATUS_SHOWN = 2;
    
    /** Status during the transition to invisible. */
    private static final int STATUS_HIDING = 3;
    
    /** The number of millis between the steps in the showing/hiding
     * animation */
    private static final long FRAME_INTERVAL = 50;
    
    /** The number of animation steps to show or hide the status bar */
    private static final int FRAME_COUNT = 5;
    
    /** An axis value that matches no box layout axis. */
    private static final int INVALID_AXIS;
    
    /**
     * Works out to 255. MODE_SHOW is 0, and the last index that passes the test is 255. BoxLayout
     * axis constants are small values (0 to 3), so 255 never matches either axis tested in add.
     */
    static
    {
        int val = -1;
        for (int ix = 1; ix < 256; ix++)
        {
            if (MODE_SHOW + ix != MODE_SHOW + 1)
            {
                val = MODE_SHOW + ix;
            }
        }
        INVALID_AXIS = val;
    }
    
    /** The mouse motion tracker */
    private Tracker tracker = new Tracker();
    
    /** The content portion of the display area */
    private JComponent content = null;
    
    /** The layered status bar container */
    private JComponent statusBar = null;
    
    /** The currently active alignment (defaults to bottom) */
    private int align = ALIGN_BOTTOM;
    
    /** The currently active show mode (defaults to automatic) */
    private int showMode = MODE_AUTO;
    
    /** The distance in pixels where the status bar will start showing up */
    private int threshold = DFT_THRESHOLD;
    
    /**  The number of millis between when the status bar would be hidden and
     * the time when it actually is. Assists entering the area for subcontrols.
     */
    private long hideDelay = DFT_HIDE_DELAY;
    
    /**
     * Constructor using the status brief area overlayed on the bottom of the
     * content area.
     *
     * @param contentPane   the desired main content panel
     */
    public StatusBarPane(JComponent contentPane)
    {
        this(contentPane, new StatusBar(ALIGN_BOTTOM), ALIGN_BOTTOM);
    }
    
    /**
     * Constructor using a status brief area overlayed on one of the
     * areas of the content.
     *
     * @param contentPane   the desired main content panel
     * @param alignment     the alignment of the status display, e.g.
     * <i>ALIGN_LEFT</i>
     */
    public StatusBarPane(JComponent contentPane,
                         int alignment)
    {
        this(contentPane, new StatusBar(alignment), alignment);
    }
    
    /**
     * Constructor using a status brief bar overlayed on the bottom
     * of the passed in content panel.
     *
     * @param   contentPane  the desired main content panel
     * @param   statusBarPane  the desired status panel to overlay
     */
    public StatusBarPane(JComponent contentPane,
                         JComponent statusBarPane)
    {
        this(contentPane, statusBarPane, ALIGN_BOTTOM);
    }
    
    /**
     * General constructor for all the attributes of a status brief area.
     *
     * @param   contentPane  the desired main content panel
     * @param   statusBarPane  the desired status panel to overlay
     * @param   alignment  the alignment of the status display, e.g.
     * <i>ALIGN_BOTTOM</i>
     */
    public StatusBarPane(JComponent contentPane,
                         JComponent statusBarPane,
                         int alignment)
    {
        // Alignment is checked before anything is added, so an invalid value leaves no half-built
        // pane.
        if ((alignment != ALIGN_TOP) && (alignment != ALIGN_LEFT)
                && (alignment != ALIGN_RIGHT) && (alignment != ALIGN_BOTTOM))
        {
            throw new RuntimeException("Invalid alignment: " + alignment);
        }
        align = alignment;
        setContentPane(contentPane);
        setStatusBarPane(statusBarPane);
        
        // Hooking after both children are added lets the recursive walk cover them. Later
        // replacements are hooked through the container listener.
        tracker.hook(this);
        // Layout is set last, once content and bar are in place.
        setOverlayLayout(new StatusBarLayout());
    }
    
    /**
     * Get the content area of the pane
     * @return the content pane
     */
    public JComponent getContentPane()
    {
        return content;
    }
    
    /**
     * Set the content area of the pane
     * @param contentPane   the content pane to use
     */
    public void setContentPane(JComponent contentPane)
    {
        if (content != null)
        {
            // The superclass remove is used because remove here ignores calls.
            super.remove(content);
        }
        content = contentPane;
        if (content != null)
        {
            // The superclass add is used because this class's add always throws. Index -1 appends
            // the content at the end, which paints lowest.
            super.add(content, -1);
        }
    }
    
    /**
     * Get the status bar pane
     * @return the pane being overlaid
     */
    public JComponent getStatusBarPane()
    {
        return statusBar;
    }
    
    /**
     * Set the status bar pane
     * @param statusBarPane   the pane to be overlaid
     */
    public void setStatusBarPane(JComponent statusBarPane)
    {
        if (statusBar != null)
        {
            super.remove(statusBar);
        }
        statusBar = statusBarPane;
        if (statusBar != null)
        {
            // Index 0 paints last, so the status bar is drawn over the content.
            super.add(statusBar, 0);
        }
        // checkPosition measures the pointer against this component.
        tracker.target = statusBar;
    }
    
    /**
     * Direct adds are not supported; use getContentPane().add().
     *
     * @param cmp   the component to add
     * @return  never returns normally
     * @throws  RuntimeException  always
     */
    @Override
    public Component add(Component cmp)
    {
        // All add variants end in the four-argument form, which always throws.
        add(cmp, null, -1);
        return cmp;
    }
    
    /**
     * Direct adds are not supported; use getContentPane().add().
     *
     * @param cmp   the component to add
     * @param idx  the index
     * @return  never returns normally
     * @throws  RuntimeException  always
     */
    @Override
    public Component add(Component cmp,
                         int idx)
    {
        add(cmp, null, idx);
        return cmp;
    }
    
    /**
     * Direct adds are not supported; use getContentPane().add().
     *
     * @param   cmp  the component to add
     * @param   constraints  ignored
     * @throws  RuntimeException  always
     */
    @Override
    public void add(Component cmp,
                    Object constraints)
    {
        add(cmp, null, -1);
    }
    
    /**
     * Direct adds are not supported; use getContentPane().add().
     *
     * @param   cmp  the component to add
     * @throws  RuntimeException  always
     */
    @Override
    public void add(Component cmp,
                    Object constraints,
                    int idx)
    {
        throw new RuntimeException("Unimplemented method 'add', "
                + "use getContentPane().add().");
    }
    
    /**
     * Direct removal is not supported; this call is ignored.
     *
     * @param   idx  ignored
     */
    @Override
    public void remove(int idx)
    {
    }
    
    /**
     * Direct removal is not supported; this call is ignored.
     *
     * @param   cmp  ignored
     */
    @Override
    public void remove(Component cmp)
    {
    }
    
    /**
     * Direct removal is not supported; this call is ignored.
     */
    @Override
    public void removeAll()
    {
    }
    
    /**
     * Get the mode that determines how the status bar is shown and hidden.
     * @return the mode, e.g. <i>MODE_AUTO</i>
     */
    public int getShowMode()
    {
        return showMode;
    }
    
    /**
     * Set the mode that determines how the status bar is shown and hidden.
     * @param mode  the new show mode, e.g. <i>MODE_AUTO</i>
     */
    public void setShowMode(int mode)
    {
        if ((mode != MODE_SHOW) && (mode != MODE_HIDE) && (mode != MODE_AUTO))
        {
            throw new IllegalArgumentException("Invalid show mode: " + mode);
        }
        showMode = mode;
        
        if (showMode != MODE_AUTO)
        {
            // Drops a delayed automatic change so it cannot override the forced state once it
            // fires.
            tracker.cancelPending();
            if (statusBar != null)
            {
                // The bar's own setVisible decides whether this change is animated.
                statusBar.setVisible(showMode == MODE_SHOW);
            }
        }
    }
    
    /**
     * Get the alignment in use by this status bar.
     * @return the current alignment, e.g. <i>ALIGN_BOTTOM</i>
     */
    public int getAlignment()
    {
        return align;
    }
    
    /**
     * Get the maximum distance from the status bar where it will actually be
     * shown.
     * @return the distance in pixels where the status bar will be shown
     */
    public int getShowDistance()
    {
        return threshold;
    }
    
    /**
     * Set the maximum distance from the status bar where it will actually be
     * shown.
     * @param dist  the distance in pixels to show the status bar
     */
    public void setShowDistance(int dist)
    {
        // The value is not checked. A negative distance narrows the band in checkPosition.
        threshold = dist;
    }
    
    /**
     * Get the number of millis between when the mouse movement leaves the
     * showing area and when the status display actually disappears.
     * @return the number of millis for the hiding delay
     */
    public long getHideDelay()
    {
        return hideDelay;
    }
    
    /**
     * Set the number of millis between when the mouse movement leaves the
     * showing area and when the status display actually disappears.
     * @param millis    the number of millis for the hiding delay
     */
    public void setHideDelay(long millis)
    {
        hideDelay = millis;
    }
    
    /**
     * A container which can paint a translucent background and animates
     * showing and hiding itself.
     */
    public static class StatusBar
            extends JPanel
    {
        /** The number of pixels between each component. Zero means not in use */
        private int sep = 0;
        
        /** The axis determines the box layout to use */
        private int axis = INVALID_AXIS;
        
        /** Our background alpha, starts off fully opaque. When not opaque,
         * we paint our own background. */
        private int alpha = 255;
        
        /** The status of the current visibility of this status bar. When set
         * visible, we grow from 1/5 scale to 5/5 scale over our transition.
         * When hidden, we shrink from 5/5 scale to 0. */
        private int status = isVisible() ? STATUS_SHOWN : STATUS_HIDDEN;
        
        /** The current visibility depth. A depth of zero means that we are not
         * visible. 1-4 are transition frames. 5 is fully visible.
         */
        private volatile int depth = isVisible() ? FRAME_COUNT : 0;
        
        /**
         * The timer that steps the show/hide animation.
         */
        private LightweightTimer timer = new LightweightTimer(LightweightTimer.CONTEXT_SWING, new Runnable()
        {
            public void run()
            {
                // Runs once per FRAME_INTERVAL while a transition is in progress.
                animate();
            }
        });
        
        /**
         * Constructor which defaults to left to right usage.
         */
        public StatusBar()
        {
            super((LayoutManager) null);
            // Calls the superclass directly so the override does not reset the axis just set.
            super.setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
            axis = BoxLayout.X_AXIS;
        }
        
        /**
         * Constructor which takes an alignment code.
         *
         * @param alignment   the alignment to use for this status bar,
         *     e.g. ALIGN_LEFT
         */
        public StatusBar(int alignment)
        {
            this(alignment, 0);
        }
        
        /**
         * Constructor which takes an alignment code and a separation value.
         * @param alignment   the alignment to use for this status bar,
         *     e.g. ALIGN_LEFT
         * @param separation amount of distance in pixels to separate
         *     each component from its neighbors.
         */
        public StatusBar(int alignment,
                         int separation)
        {
            super((LayoutManager) null);
            if ((alignment != ALIGN_TOP) && (alignment != ALIGN_LEFT)
                    && (alignment != ALIGN_RIGHT) && (alignment != ALIGN_BOTTOM))
            {
                throw new RuntimeException("Invalid alignment: " + alignment);
            }
            if ((alignment == ALIGN_LEFT) || (alignment == ALIGN_RIGHT))
            {
                axis = BoxLayout.Y_AXIS;
            }
            else
            {
                axis = BoxLayout.X_AXIS;
            }
            
            sep = separation;
            // The superclass is called directly so the separation set just above is kept.
            super.setLayout(new BoxLayout(this, axis));
        }
        
        /**
         * General constructor which allows the caller to specify more
         * complicated layout managers.
         *
         * @param   layout      the layout manager to use for this bar.
         */
        public StatusBar(LayoutManager layout)
        {
            super(layout);
        }
        
        /**
         * Set the layout manager for this status bar. The axis and
         * separation no longer apply, so they are reset.
         *
         * @param   laymgr  the desired layout manager.
         */
        @Override
        public void setLayout(LayoutManager laymgr)
        {
            // Any other layout makes axis and separation meaningless, so add stops inserting
            // struts.
            super.setLayout(laymgr);
            axis = INVALID_AXIS;
            sep = 0;
        }
        
        /**
         * Add a component to this status bar. This version will insert a
         * strut between the components if a separation is set.
         *
         * @param   cmp  the component to add.
         * @return  the component added
         */
        @Override
        public Component add(Component cmp)
        {
            // Separators go only between components. Nothing is inserted before the first one or
            // before a Box.Filler. Example: with sep 4 on the X axis, adding A, B, C gives A,
            // 4-pixel strut, B, 4-pixel strut, C.
            if ((sep > 0) && !(cmp instanceof Box.Filler)
                    && (super.getComponentCount() > 0))
            {
                if (this.axis == BoxLayout.X_AXIS)
                {
                    super.add(Box.createHorizontalStrut(sep));
                }
                else if (this.axis == BoxLayout.Y_AXIS)
                {
                    super.add(Box.createVerticalStrut(sep));
                }
            }
            return super.add(cmp);
        }
        
        /**
         * Returns the current alpha level for this bar.
         * @return a value between 0 (fully transparent) and 255 (fully opaque)
         */
        public int getAlpha()
        {
            return alpha;
        }
        
        /**
         * Sets the overall transparency of this panel.
         * @param a the alpha value between 0 (fully transparent) and
         *     255 (fully opaque)
         */
        public void setAlpha(int a)
        {
            if (alpha == a)
            {
                return;
            }
            Color c = getBackground();
            alpha = a;
            // The superclass method is called directly because the setOpaque override maps back to
            // setAlpha. Any alpha below 255 makes the panel non-opaque, so Swing paints what lies
            // behind it first.
            super.setOpaque(alpha == 255);
            if (c != null)
            {
                // The colour is rebuilt with the new alpha, so the alpha given here always wins
                // over the background's own alpha.
                Color bg = new Color(c.getRed(), c.getGreen(), c.getBlue(), alpha);
                super.setBackground(bg);
            }
        }
        
        /**
         * Convenience opacity to alpha mapper which sets full alpha or zero
         * alpha from the passed in opaque state.
         * @param opq   the new opaque setting
         */
        @Override
        public void setOpaque(boolean opq)
        {
            setAlpha(opq ? 255 : 0);
        }
        
        /**
         * Sets the background, replacing its alpha with our current alpha.
         * @param c the basic new background
         */
        @Override
        public void setBackground(Color c)
        {
            // Any alpha in the given colour is discarded in favour of the current alpha.
            Color bg = new Color(c.getRed(), c.getGreen(), c.getBlue(), alpha);
            super.setBackground(bg);
        }
        
        /**
         * When the parent is visible, showing and hiding are animated;
         * otherwise the visibility changes immediately.
         */
        @Override
        public void setVisible(boolean vis)
        {
            Container p = getParent();
            // With no visible parent there is nothing to animate, so visibility and status switch
            // at once. Depth is left unchanged.
            if ((p == null) || !p.isVisible())
            {
                super.setVisible(vis);
                status = vis ? STATUS_SHOWN : STATUS_HIDDEN;
                return;
            }
            
            // Repeated requests in the same direction do nothing, so they never restart the
            // animation or schedule a second timer.
            if ((vis && ((status == STATUS_SHOWN) || (status == STATUS_SHOWING))))
            {
                return;
            }
            if (!vis && ((status == STATUS_HIDDEN) || (status == STATUS_HIDING)))
            {
                return;
            }
            
            if (vis)
            {
                status = STATUS_SHOWING;
            }
            else
            {
                status = STATUS_HIDING;
            }
            
            // The component stays visible while hiding so the shrinking frames can be painted.
            // Only the last animation step really hides it.
            super.setVisible(true);
            // Each frame moves depth by one. A full show from depth 0 takes 5 frames of 50 ms,
            // about 250 ms.
            timer.scheduleIn(FRAME_INTERVAL);
        }
        
        /** Paints our translucent background when not opaque */
        @Override
        public void paintComponent(Graphics g)
        {
            super.paintComponent(g);
            
            // Non-opaque panels get no background fill from the superclass, so the translucent
            // colour is filled here. At alpha 0 the fill would be invisible and is skipped.
            if (isOpaque() || (alpha <= 0))
            {
                return;
            }
            
            Insets in = getInsets();
            int w = getWidth() - in.left - in.right;
            int h = getHeight() - in.top - in.bottom;
            
            Graphics2D g2 = (Graphics2D) g;
            g2.setColor(getBackground());
            g2.fillRect(in.left, in.top, w, h);
        }
        
        /**
         * Performs one animation step while showing or hiding. The depth
         * is stepped up or down, which the layout uses to scale the size
         * of the bar.
         */
        private void animate()
        {
            // If direction reverses mid-transition, stepping continues from the current depth
            // instead of restarting.
            if (status == STATUS_SHOWING)
            {
                depth++;
            }
            else if (status == STATUS_HIDING)
            {
                depth--;
            }
            // Depth is clamped to 0..FRAME_COUNT. Reaching either end ends the transition, so no
            // further frame is scheduled.
            if (depth >= FRAME_COUNT)
            {
                depth = FRAME_COUNT;
                status = STATUS_SHOWN;
            }
            if (depth <= 0)
            {
                depth = 0;
                status = STATUS_HIDDEN;
                // Hides only after depth reaches 0, so the final layout pass skips the bar.
                super.setVisible(false);  // Last step to become invisible
            }
            if ((status == STATUS_SHOWING) || (status == STATUS_HIDING))
            {
                timer.scheduleIn(FRAME_INTERVAL);
            }
            // revalidate runs StatusBarLayout again, which reads the new depth to size the bar.
            revalidate();
            repaint();
        }
    }
    
    /**
     * Hooks all the components to track the mouse motion and shows or
     * hides the status bar depending on the mouse position.
     */
    protected class Tracker
            extends MouseAdapter
            implements MouseMotionListener, ContainerListener
    {
        /** TRUE iff a delayed visibility change is pending. */
        private boolean pending = false;
        
        /** TRUE iff the pending state is to show the status bar. */
        private boolean toValue = false;
        
        /** The status bar we're hooked to. */
        private JComponent target;
        
        /**
         * The timer that waits a bit before turning on or off the status
         * display.
         */
        private LightweightTimer timer = new LightweightTimer(LightweightTimer.CONTEXT_SWING, new Runnable()
        {
            public void run()
            {
                executePending();
            }
        });
        
        /**
         * Hook the component and all of its children.
         *
         * @param   cmp  the component that was added
         */
        private void hook(Component cmp)
        {
            // Mouse events go to the deepest component under the pointer, not to this pane. Every
            // descendant is therefore given the listeners, and containers also get the container
            // listener so later children are hooked too.
            cmp.addMouseListener(this);
            cmp.addMouseMotionListener(this);
            
            if (cmp instanceof Container)
            {
                Container cnt = (Container) cmp;
                cnt.addContainerListener(this);
                Component[] children = cnt.getComponents();
                for (int ix = 0; ix < children.length; ix++)
                {
                    hook(children[ix]);
                }
            }
        }
        
        /**
         * Unhook the component and all of its children.
         *
         * @param   cmp  the component that was removed
         */
        private void unhook(Component cmp)
        {
            // Mirrors hook, so a removed subtree stops reporting motion.
            cmp.removeMouseListener(this);
            cmp.removeMouseMotionListener(this);
            
            if (cmp instanceof Container)
            {
                Container cnt = (Container) cmp;
                cnt.removeContainerListener(this);
                Component[] children = cnt.getComponents();
                for (int ix = 0; ix < children.length; ix++)
                {
                    unhook(children[ix]);
                }
            }
        }
        
        /**
         * User has added a component we need to hook.
         *
         * @param   ev  the container event
         */
        public void componentAdded(ContainerEvent ev)
        {
            Component c = ev.getChild();
            if (c != null)
            {
                hook(c);
            }
        }
        
        /**
         * User has removed a component we need to unhook.
         *
         * @param   ev  the container event
         */
        public void componentRemoved(ContainerEvent ev)
        {
            Component c = ev.getChild();
            if (c != null)
            {
                unhook(c);
            }
        }
        
        /**
         * Dragging does not affect the status bar.
         *
         * @param   ev  the mouse event
         */
        public void mouseDragged(MouseEvent ev)
        {
        }
        
        /**
         * User has moved the mouse over some kind of component that is
         * under us. We can be moving on a component other than us.
         *
         * @param   ev  the mouse event
         */
        public void mouseMoved(MouseEvent ev)
        {
            // Outside MODE_AUTO the bar is driven only by setShowMode.
            if (showMode != MODE_AUTO)
            {
                return;
            }
            
            checkPosition(ev.getComponent(), ev.getX(), ev.getY());
        }
        
        /**
         * User has moved the mouse over us and we're interested in
         * some motion.
         *
         * @param   ev  the mouse event
         */
        public void mouseEntered(MouseEvent ev)
        {
            if (showMode != MODE_AUTO)
            {
                return;
            }
            
            // If the first mouse button is down, the user might be
            // dragging something and doesn't want us to arise.
            // So we have to get out of the way...
            //
            if (isDrag(ev))
            {
                // While button 1 is down the bar is kept out of the way, even when the pointer is
                // near it.
                queueVisibilityChange(false);
                return;
            }
            // Moving between two hooked children sends an exit and then an enter. Cancelling here
            // drops the hide that the exit queued.
            cancelPending();
            checkPosition(ev.getComponent(), ev.getX(), ev.getY());
        }
        
        /**
         * User has moved the mouse out of our area and we're interested in
         * some motion.
         *
         * @param   ev  the mouse event
         */
        public void mouseExited(MouseEvent ev)
        {
            if (showMode != MODE_AUTO)
            {
                return;
            }
            
            // A hide is queued rather than done. If the pointer enters another hooked component,
            // its enter cancels it.
            queueVisibilityChange(false);
        }
        
        /**
         * Checks whether the first mouse button is down.
         *
         * @param   ev  the mouse event
         * @return  TRUE iff button 1 is down
         */
        private boolean isDrag(MouseEvent ev)
        {
            return ((ev.getModifiersEx() & MouseEvent.BUTTON1_DOWN_MASK) != 0);
        }
        
        /**
         * Checks whether the point given from the component passed in is
         * on the status bar or within the show distance of it along the
         * aligned axis, and queues the resulting visibility change.
         *
         * @param   c  the component whose coordinate system we're within
         * @param   x  the x coordinate in that component
         * @param   y  the y coordinate in that component
         */
        private void checkPosition(Component c, int x, int y)
        {
            // Converts the pointer into the bar's coordinates, so the bar's origin is 0,0 in the
            // tests below.
            Point p = SwingUtilities.convertPoint(c, x, y, target);
            boolean vis = false;
            int width = 0;
            int height = 0;
            
            // A hidden bar counts as zero-sized, so only the threshold band around its origin can
            // trigger showing.
            if (target.isVisible())
            {
                width = target.getWidth();
                height = target.getHeight();
                vis |= ((p.x >= 0) && (p.x < width)
                        && (p.y >= 0) && (p.y < height));
            }
            
            // Only the axis across the bar is tested, so any position along the bar's length
            // qualifies. Example: bottom-aligned, 20 pixels high, threshold 48: y from -48 to 67
            // shows it.
            switch (align)
            {
                case ALIGN_LEFT:
                case ALIGN_RIGHT:
                    vis |= ((p.x < width + threshold)
                            && (p.x >= -threshold));
                    break;
                
                case ALIGN_TOP:
                case ALIGN_BOTTOM:
                default:
                    vis |= ((p.y < height + threshold)
                            && (p.y >= -threshold));
                    break;
            }
            
            queueVisibilityChange(vis);
        }
        
        /**
         * Queues up a change of visibility. We try not to change the mode
         * if we are already pending to take the same action.
         *
         * @param   vis  the new visibility mode
         */
        private void queueVisibilityChange(boolean vis)
        {
            // Returning early keeps the first request's timing. Moving around inside the zone does
            // not push the show back by another delay each time.
            if (pending && (toValue == vis))
            {
                return;  // Already pending in the right direction
            }
            
            // Showing waits SHOW_DELAY (250 ms); hiding waits hideDelay, 1000 ms by default.
            timer.scheduleIn(vis ? SHOW_DELAY : hideDelay);
            toValue = vis;
            pending = true;
        }
        
        /**
         * Clear any outstanding visibility change.
         */
        private void cancelPending()
        {
            pending = false;
            timer.cancel();
        }
        
        /**
         * Really execute the visibility change.
         */
        private void executePending()
        {
            // The timer can still fire after cancelPending, so the flag decides whether anything
            // happens.
            if (!pending)
            {
                return;
            }
            pending = false;
            
            try
            {
                target.setVisible(toValue);
                
                // The bar overlays other components, so its area is repainted from the root. The
                // rectangle is converted into root coordinates first.
                Component root = SwingUtilities.getRoot(target);
                Rectangle r = SwingUtilities.convertRectangle(target,
                                                                                                                                                                                                                                                                                                                                                          new Rectangle(0, 0, target.getWidth(), target.getHeight()), root);
                root.repaint(r.x, r.y, r.width, r.height);
            }
            catch (Throwable ignored)
            {
                // We can only hope that this works.
            }
        }
    }
    
    /**
     * This layout manager lets us assemble a content area and a status
     * bar overlay in an orderly appearance.
     */
    private class StatusBarLayout
            implements LayoutManager
    {
        /**
         * Nothing to do.
         *
         * @param   name  name or key for this component
         * @param   comp  the component to keep track of
         */
        public void addLayoutComponent(String name,
                                       Component comp)
        {
        }
        
        /**
         * Nothing to do.
         *
         * @param   comp  the component to remove or forget about
         */
        public void removeLayoutComponent(Component comp)
        {
        }
        
        /**
         * Returns the smallest size that covers the minimum sizes of all the
         * components we have.
         *
         * @param   target  the container that wants to know
         * @return  a dimension with the largest width and largest height
         */
        public Dimension minimumLayoutSize(Container target)
        {
            // The minimum is the largest of each dimension across all children, because the
            // children overlap rather than stack. Unlike the preferred size, insets are not added
            // here.
            Dimension result = new Dimension(0, 0);
            Component[] cmp = target.getComponents();
            for (int ix = 0; ix < cmp.length; ix++)
            {
                Dimension dim = cmp[ix].getMinimumSize();
                if (dim.width > result.width)
                {
                    result.width = dim.width;
                }
                if (dim.height > result.height)
                {
                    result.height = dim.height;
                }
            }
            return result;
        }
        
        /**
         * Returns the smallest size that covers the preferred sizes of all
         * the components we have, plus the insets.
         *
         * @param   parent  the container that wants to know
         * @return  a dimension with the largest width and largest height
         */
        public Dimension preferredLayoutSize(Container parent)
        {
            Dimension result = new Dimension(0, 0);
            Component[] cmp = parent.getComponents();
            for (int ix = 0; ix < cmp.length; ix++)
            {
                Dimension dim = cmp[ix].getPreferredSize();
                if (dim.width > result.width)
                {
                    result.width = dim.width;
                }
                if (dim.height > result.height)
                {
                    result.height = dim.height;
                }
            }
            
            // Insets are added once, around the largest child.
            Insets in = parent.getInsets();
            result.width += in.left + in.right;
            result.height += in.top + in.bottom;
            return result;
        }
        
        /**
         * Lays out the content overlayed by the status bar. The content
         * fills the container; when the content holds a scroll pane, the
         * status bar is placed over its viewport. The status bar size is
         * scaled by its animation depth.
         *
         * @param c     The container to lay out.
         */
        public void layoutContainer(Container c)
        {
            // The content always fills the whole inner area; the bar overlays it rather than
            // taking space from it.
            if (content != null)
            {
                Dimension dim = c.getSize();
                Insets in = c.getInsets();
                content.setBounds(in.left, in.top,
                                                                                                                                                                                                                                                                                                                                                             dim.width - in.left - in.right,
                                                                                                                                                                                                                                                                                                                                                             dim.height - in.top - in.bottom);
            }
            
            if (statusBar == null)
            {
                return;
            }
            
            // A hidden bar keeps its last bounds; only the content is laid out.
            if (!statusBar.isVisible())
            {
                return;
            }
            
            // The bar is placed over the content's viewport: either the content itself when it is
            // a JScrollPane, or the first direct child that is one. Scroll bars and headers then
            // stay uncovered. Otherwise it uses the content, or the whole container when there is
            // no content.
            Container target = null;
            if (content == null)
            {
                target = c;
            }
            else if (!(content instanceof JScrollPane))
            {
                Component[] cmp = content.getComponents();
                for (int ix = 0; ix < cmp.length; ix++)
                {
                    if (cmp[ix] instanceof JScrollPane)
                    {
                        target = ((JScrollPane) cmp[ix]).getViewport();
                        break;
                    }
                }
            }
            else
            {
                target = ((JScrollPane) content).getViewport();
            }
            if (target == null)
            {
                target = content;
            }
            if (target == null)
            {
                target = c;
            }
            
            Rectangle bounds = SwingUtilities.convertRectangle(target,
                                                                                                                                                                                                                                                                                                                                                     new Rectangle(0, 0, target.getWidth(), target.getHeight()), c);
            Dimension pref = statusBar.getPreferredSize();
            Insets in = target.getInsets();
            bounds.x += in.left;
            bounds.y += in.top;
            bounds.width -= (in.left + in.right);
            bounds.height -= (in.top + in.bottom);
            
            // Negative sizes from large insets are clamped so the position arithmetic below stays
            // inside the area.
            if (bounds.width < 0)
            {
                bounds.width = 0;
            }
            if (bounds.height < 0)
            {
                bounds.height = 0;
            }
            if (pref.width < 0)
            {
                pref.width = 0;
            }
            if (pref.height < 0)
            {
                pref.height = 0;
            }
            
            int x;
            int y;
            int w;
            int h;
            int depth = -1;
            
            // A status bar that is not a StatusBar is not animated and always gets its full
            // preferred size.
            if (statusBar instanceof StatusBar)
            {
                depth = ((StatusBar) statusBar).depth;
                // Scales the preferred size by depth out of FRAME_COUNT, rounded to nearest.
                // Example: preferred height 24 gives 5 at depth 1, 14 at depth 3 and 24 at depth
                // 5.
                pref.width = ((pref.width * depth) + (FRAME_COUNT / 2)) / FRAME_COUNT;
                pref.height = ((pref.height * depth) + (FRAME_COUNT / 2)) / FRAME_COUNT;
            }
            
            switch (align)
            {
                case ALIGN_TOP:
                    x = bounds.x;
                    y = bounds.y;
                    w = bounds.width;
                    h = pref.height;
                    break;
                
                case ALIGN_LEFT:
                    x = bounds.x;
                    y = bounds.y;
                    w = pref.width;
                    h = bounds.height;
                    break;
                
                case ALIGN_RIGHT:
                    // The bar sits on the right edge, so as depth grows it extends leftward.
                    x = bounds.x + bounds.width - pref.width;
                    y = bounds.y;
                    w = pref.width;
                    h = bounds.height;
                    break;
                
                case ALIGN_BOTTOM:
                default:
                    x = bounds.x;
                    // The bar sits on the bottom edge, so as depth grows it extends upward into
                    // the content.
                    y = bounds.y + bounds.height - pref.height;
                    w = bounds.width;
                    h = pref.height;
                    break;
            }
            
            if (w > bounds.width)
            {
                w = bounds.width;
            }
            if (w < 0)
            {
                w = 0;
            }
            if (h > bounds.height)
            {
                h = bounds.height;
            }
            if (h < 0)
            {
                h = 0;
            }
            
            // After clamping the size, the position is pulled back inside the area, so the bar
            // never spills past the viewport.
            if (x + w > bounds.x + bounds.width)
            {
                x = bounds.x + bounds.width - w;
            }
            if (x < bounds.x)
            {
                x = bounds.x;
            }
            if (y + h > bounds.y + bounds.height)
            {
                y = bounds.y + bounds.height - h;
            }
            if (y < bounds.y)
            {
                y = bounds.y;
            }
            
            statusBar.setBounds(x, y, w, h);
        }
    }
}

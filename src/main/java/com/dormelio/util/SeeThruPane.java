package com.dormelio.util;

import com.dormelio.gui.imageLoading.ScreenSnapshot;
import com.dormelio.java2d.J2DGraphics;
import com.dormelio.platform.Platform;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import javax.swing.JPanel;

/**
 * This component can be usd as a "see through" hole in a window.  It refreshes
 * itself by "pulling" its visible screen image from a ScreenSnapshot object.
 * This lets a "lightweight" Component appear "seen through" the window, from
 * the user's perspective.
 *
 * @see com.dormelio.gui.imageLoading.ScreenSnapshot
 * @see #isAvailable
 *
 */
public class SeeThruPane extends JPanel
{

    /** All the "dynamic" screen stuff is isolated in here */
    private ScreenSnapshot snapshot = null;
    /**
     * Keep track of listener created and registered, so code can avoid
     * registering listeners multiple times.
     */
    private ComponentListener clisten = null;
    /** Top-level component above this calss */
    private Component topWin = null;
    /**
     * Stays null unless the constructor's platform check passes; frameMoved then repaints through
     * this timer instead of repainting at once.
     */
    private LightweightTimer repaintTimer = null;

    /**
     * Report whether the necessary 'snapshot' class support is available.
     *
     * @return true if we can be useful, false another sort of SeeThruPane should be used
     * @see com.dormelio.gui.imageLoading.ScreenSnapshot
     */
    public static boolean isAvailable()
    {
        return ScreenSnapshot.isAvailable();
    }

    /**
     * Create an instance of this component.
     */
    public SeeThruPane()
    {
        // Double buffering is switched off before anything else is set up.
        initComponents();
        // Without snapshot support this stays null, and every use below checks for that;
        // paintComponent then fills the pane gray.
        if (ScreenSnapshot.isAvailable())
            snapshot = new ScreenSnapshot();

        // The timer is created only when both the OS check and the JRE check pass.
        if (Platform.getOS() == Platform.OS_MAC_OS_X && Platform.checkJREVersion("1.4.1+"))
        {
            // On this platform, moves are followed by a delayed repaint
            // through a timer instead of an immediate one.
            repaintTimer = new LightweightTimer(LightweightTimer.CONTEXT_SWING,
                                                new Runnable()
                {
                    public void run()
                    {
                        repaint();
                    }
                });
        }
    }

    /**
     * Listen for move events on the top-level component, and repaint as
     * necessary.
     */
    public void register()
    {
        // A second register without a deregister in between throws rather than adding a second
        // move listener. After deregister or removeNotify, topWin is null again and register can
        // be called.
        if (topWin != null)
            throw new IllegalStateException("Component Listener already registered " +
                                            "on top-level component: " + topWin);

        // findTop walks the parent chain, so the pane must already be inside a container.
        topWin = findTop();
        if (topWin == null)
            throw new IllegalStateException("Component not in a container.");

        clisten = new ComponentAdapter()
        {
            public void componentMoved(ComponentEvent e)
            {
                frameMoved(e);
            }
        };

        // Moving the window changes this pane's screen position without moving it inside its
        // parent, so the listener goes on the top-level component.
        topWin.addComponentListener(clisten);
    }

    /**
     * Undo registration.
     *
     * @see #register
     */
    public void deregister()
    {
        // Nothing registered is a no-op, so removeNotify can call this unconditionally.
        if ((topWin == null) || (clisten == null))
            return;

        try
        {
            topWin.removeComponentListener(clisten);
        }
        finally
        {
            // Cleared in finally so that register works again even if removing the listener
            // throws.
            topWin = null;
            clisten = null;
        }
    }

    /**
     * If the window position changes, we need to repaint to keep this
     * component showing the correct part of the snapshot.
     */
    final void frameMoved(ComponentEvent e)
    {
        if (repaintTimer != null)
        {
            // Each move cancels the pending repaint and schedules a new one, so repeated moves
            // keep one pending repaint.
            repaintTimer.cancel();
            repaintTimer.scheduleIn(100);
        }
        else
            repaint();
    }

    /**
     * Repaint using current position and current screen image -- this does
     * NOT take a new snapshot.
     */
    public void paintComponent(Graphics g)
    {
        try
        {
            // Exceptions from the superclass paint are dropped so the snapshot is still drawn.
            super.paintComponent(g);
        }
        catch (Exception ex)
        {
        }

        // A pane that is not showing has no screen location to match against the snapshot.
        if (!isShowing())
            return;

        // Content area inside the insets, in this pane's own coordinates, so x and y start at 0
        // before the insets. It is used for the black and gray fills.
        Rectangle bounds = new Rectangle(getSize());
        Insets ins = getInsets();

        bounds.x += ins.left;
        bounds.y += ins.top;
        bounds.width -= ins.left + ins.right;
        bounds.height -= ins.top + ins.bottom;

        Rectangle screenBounds = getDisplayBounds();
        Rectangle clip = null;

        if ((snapshot != null) && snapshot.hasSnapshot())
        {
            // Part of the snapshot that lies under this pane on screen. If they do not overlap,
            // nothing at all is painted, not even a fill.
            clip = snapshot.getBounds().intersection(screenBounds);
        }
        else
            clip = new Rectangle(screenBounds);

        if (clip.isEmpty())
            return;

        Graphics2D g2 = new J2DGraphics(g);

        if ((snapshot != null) && snapshot.hasSnapshot())
        {
            Image img = snapshot.getImage(clip);
            // Offset of the snapshot's left or top edge inside the pane, clamped to 0 when the
            // pane starts inside the snapshot. For example, snapshot x 100 and pane screen x 80
            // give imgX 20; pane x 150 gives 0.
            int imgX = Math.max(0, snapshot.getBounds().x - screenBounds.x),
                    imgY = Math.max(0, snapshot.getBounds().y - screenBounds.y);

            // The four fills paint black where the image does not cover the pane: left and right
            // strips at full height, then top and bottom strips across the image's width only.
            if (imgX > bounds.x)
            {
                g2.setColor(Color.black);
                g2.fillRect(bounds.x, bounds.y, imgX - bounds.x, bounds.height);
            }

            if (((imgX + clip.width) < (bounds.x + bounds.width)))
            {
                g2.setColor(Color.black);
                g2.fillRect(imgX + clip.width, bounds.y,
                            (bounds.x + bounds.width) - imgX - clip.width,
                            bounds.height);
            }

            if (imgY > bounds.y)
            {
                g2.setColor(Color.black);
                g2.fillRect(imgX, bounds.y, clip.width, imgY - bounds.y);
            }

            if ((imgY + clip.height) < (bounds.y + bounds.height))
            {
                g2.setColor(Color.black);
                g2.fillRect(imgX, imgY + clip.height, clip.width,
                            bounds.y + bounds.height - imgY - clip.height);
            }

            // The image is the clip region, so it is clip.width by clip.height and lands between
            // the black strips.
            g2.drawImage(img, imgX, imgY, null);
        }
        else
        {
            g2.setColor(Color.gray);
            g2.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
        }
    }

    /**
     * Take a new snapshot of the screen image associated with this window.
     */
    public void refresh()
    {
        if (snapshot != null)
            snapshot.takeSnapshot();
    }

    /**
     * Clear the current image snapshot. A new image is taken when refresh()
     * is called.
     *
     * @see #refresh
     */
    public void clearSnapshot()
    {
        if (snapshot != null)
            snapshot.clear();
    }

    /**
     * Return the snapshot used by this component.
     *
     * @return the snapshot, or null if snapshot support is not available
     */
    public ScreenSnapshot getSnapshot()
    {
        return snapshot;
    }

    /**
     * Report the complete image associated with this window. The image will
     * be null if there is no refresh image.
     *
     * @return copy of the current image, or null
     */
    public Image getImage()
    {
        if ((snapshot != null) && snapshot.hasSnapshot())
            return snapshot.getImage();
        else
            return null;
    }

    /**
     * Report the supplied sub-area of the image associated with this window.
     * The image will be null if there is no snapshot.
     *
     * @param area sub-area of the component that is requested
     * @return copy of the specified image, or null
     */
    public Image getImage(Rectangle area)
    {
        if ((snapshot != null) && snapshot.hasSnapshot())
            return snapshot.getImage(area);
        else
            return null;
    }

    private void initComponents()
    {
        setDoubleBuffered(false);
    }

    /**
     * Find top Window that contains this component, or (worst case) the
     * top-most component we can find.
     *
     * @return the top-level window that contains this, possibly one
     * of our parents or the window itself
     */
    private Component findTop()
    {
        // Returns null when there is no parent. Otherwise it returns the first Window ancestor, or
        // the topmost ancestor if none of them is a Window.
        Component c = getParent();

        if (c == null)
            return null;

        while (!(c instanceof Window))
        {
            if (c.getParent() == null)
                return c;

            c = c.getParent();
        }

        return (Window) c;
    }

    /**
     * Remove all references to the window that contains us.
     */
    public void removeNotify()
    {
        try
        {
            super.removeNotify();
        }
        finally
        {
            // Done in finally so the top-level component drops its listener, and with it the
            // reference to this pane, even if the superclass throws.
            deregister();
        }
    }

    /**
     * Figure out where this component will actually be on the display. When
     * we are packed into a window, the (x, y) point is the upper-left corner
     * of the component visible area. This is just the window bounds, minus
     * the insets.
     *
     * @return bounds of the visible area in global screen coordinates
     */
    public Rectangle getDisplayBounds()
    {
        // Size is getBounds minus all insets, and location is the screen location plus the left
        // and top insets. For example, width 200 with left and right insets of 5 gives 190.
        Rectangle bounds = new Rectangle(getBounds());
        Point loc = new Point(getScreenLocation());

        Insets ins = getInsets();

        loc.x += ins.left;
        loc.y += ins.top;
        bounds.x += ins.left;
        bounds.y += ins.top;
        bounds.width -= ins.left + ins.right;
        bounds.height -= ins.top + ins.bottom;

        return new Rectangle(loc, bounds.getSize());
    }

    /**
     * Translate local (0, 0) coordinates to global screen
     * coordinates. Screen location will be (MIN_VALUE, MIN_VALUE) if we
     * can't figure it out (most likely because this component isn't being
     * shown).
     *
     * @return global screen location of the top left corner
     */
    public Point getScreenLocation()
    {
        Point loc = new Point();

        try
        {
            // getLocationOnScreen throws when the component is not showing. Any Throwable yields
            // (MIN_VALUE, MIN_VALUE), and the platform adjustments are then skipped.
            loc.setLocation(getLocationOnScreen());
        }
        catch (Throwable t)
        {
            loc.setLocation(Integer.MIN_VALUE, Integer.MIN_VALUE);
            return loc;
        }

        // Platform-specific adjustments to the reported screen location
        if (Platform.getOS() == Platform.OS_MAC_CLASSIC)
        {
            // Fixed offsets are applied for this OS code only; other platforms keep the reported
            // location.
            loc.x += 5;
            loc.y += 42;
        }
        else if ((Platform.getOS() == Platform.OS_MAC_OS_X) &&
                 Platform.checkJREVersion("1.4.1_01-39"))
        {
            // Base the location on the top-level component instead
            Component top = findTop();

            // This replaces the getLocationOnScreen result entirely. Without a top-level component
            // it falls back to this pane's parent-relative location.
            if (top != null)
                loc = top.getLocation();
            else
                loc = getLocation();

            loc.y += 22;
        }

        return loc;
    }
}

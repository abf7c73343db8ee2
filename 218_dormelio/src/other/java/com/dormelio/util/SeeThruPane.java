package com.dormelio.util;

import com.dormelio.gui.imageLoading.ScreenSnapshot;
import com.dormelio.java2d.Graphics2D;
import com.dormelio.java2d.J2DGraphics;
import com.dormelio.platform.Platform;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import javax.swing.JPanel;

/**
 * A JPanel replacement that gives a translucent-like "see-thru" behavior by painting a snapshot of the screen behind it. This
 * functionality is not dependent on translucency being supported by the display system.
 *
 * <P>
 * Call {@link #register} once the pane is in a container so that moves and resizes of the top-level window are tracked;
 * {@link #deregister} removes that listener again and is also called from {@link #removeNotify}.
 */

public class SeeThruPane extends JPanel {
    /**
     * Null when ScreenSnapshot is unavailable, and every use checks for that.
     */
    private ScreenSnapshot snapshot = null;
    private ComponentListener clisten = null;
    private Component topWin = null;
    private LightweightTimer repaintTimer = null;

    /** Determine if this pane is capable of being active, by calling on {@link ScreenSnapshot#isAvailable} .
     *
     *  @return Whether the pane can be active.
     */
    public static boolean isAvailable() {
        return ScreenSnapshot.isAvailable();
    }

    /** Creates a new instance. The takeSnapshot method of the contained ScreenSnapshot instance will not be called. The pane
     *  will be inactive if ScreenSnapshot.isAvailable() returns false. */
    public SeeThruPane() {
        initComponents();
        if (ScreenSnapshot.isAvailable()) {
            snapshot = new ScreenSnapshot();
        }
        if (Platform.getOS() == 202 && Platform.checkJREVersion("1.4.1+")) {
            // Only for platform code 202 with a JRE matching "1.4.1+". Moves then repaint through
            // this timer, which cancels itself once the pane is deregistered.
            repaintTimer = new LightweightTimer((byte) 2, new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    if (isRegistered()) {
                        repaint();
                    } else {
                        repaintTimer.cancel();
                    }
                }
            });
        }
    }

    /** Register the component listener with the top-level window containing this pane. Every successful call to this method
     *  should be matched with a call to {@link #deregister}.
     *
     *  @exception IllegalStateException
     *                if this pane is not in a container or if a listener is already registered.
     *  @see #isRegistered */
    public void register() {
        // Only one listener may be registered at a time.
        if (topWin != null) {
            throw new IllegalStateException("Component Listener already registered on top-level component: " + topWin);
        }
        topWin = findTop();
        if (topWin == null) {
            throw new IllegalStateException("Component not in a container.");
        }
        // A resize re-takes the snapshot. A move only repaints, because paint places the existing
        // snapshot from the pane's new screen position.
        clisten = new ComponentAdapter() {
            public void componentResized(ComponentEvent e) {
                if (snapshot != null) {
                    snapshot.takeSnapshot();
                }
                repaint();
            }

            public void componentMoved(ComponentEvent e) {
                frameMoved(e);
            }
        };
        topWin.addComponentListener(clisten);
    }

    /** Deregister the component listener from the top-level window. Also, this frees up the associations that this pane has on
     *  topWin and listener. This is also called by removeNotify().
     *
     *  @see #register
     *  @see #isRegistered
     *  @see #removeNotify */
    public void deregister() {
        if (topWin == null || clisten == null) {
            return;
        }
        // The fields are cleared in finally, so the pane reads as unregistered, and can register
        // again, even if removal throws.
        try {
            topWin.removeComponentListener(clisten);
        } finally {
            topWin = null;
            clisten = null;
        }
    }

    /** Report whether this pane has registered a component listener with the top-level window of its containment hierarchy that
     *  has not been deregistered.
     *
     *  @return true if a component listener is registered and needs to be deregistered.
     *  @see #register
     *  @see #deregister */
    public boolean isRegistered() {
        return topWin != null && clisten != null;
    }

    /** Re-takes a snapshot of the screen. */
    public void refresh() {
        if (snapshot != null) {
            snapshot.takeSnapshot();
        }
    }

    /** Clear the snapshot, resetting to the gray default. */
    public void clearSnapshot() {
        if (snapshot != null) {
            snapshot.clear();
        }
    }

    /** Returns the snapshot used by this pane. Null if ScreenSnapshot.isAvailable() returned false.
     *
     *  @return The snapshot instance used by this pane. */
    public ScreenSnapshot getSnapshot() {
        return snapshot;
    }

    /** Returns the whole-screen translucent surface image of the parent component. May be null if clearSnapshot() was called
     *  previously, and takeSnapshot() not subsequently called.
     *
     *  @return The whole-screen translucent surface image used as a backdrop for this pane, or null if no snapshot has been
     *      taken. */
    public Image getImage() {
        if (snapshot != null && snapshot.hasSnapshot()) {
            return snapshot.getImage();
        } else {
            return null;
        }
    }

    /** Returns the sub-section translucent surface image of the parent component. May be null if clearSnapshot() was called
     *  previously, and takeSnapshot() not subsequently called.
     *
     *  @return The sub-section translucent surface image used as a backdrop for this pane, or null if no snapshot has been
     *      taken. */
    public Image getImage(Rectangle area) {
        if (snapshot != null && snapshot.hasSnapshot()) {
            return snapshot.getImage(area);
        } else {
            return null;
        }
    }

    /** Initialize the template bean. */
    private void initComponents() {
        setDoubleBuffered(false);
    }

    /**
     * Climbs to the enclosing Window, or to the topmost ancestor when there is none. Returns null
     * when the pane has no parent.
     */
    private Component findTop() {
        Component c = getParent();
        if (c == null) {
            return null;
        } else {
            while (!(c instanceof Window) && c.getParent() != null) {
                c = c.getParent();
            }
            return c;
        }
    }

    /**
     * Dropping the listener on removal keeps the top-level window from holding on to this pane.
     */
    public void removeNotify() {
        try {
            super.removeNotify();
        } finally {
            deregister();
        }
    }

    public void paintComponent(Graphics g) {
        // Failures in the superclass paint are swallowed so the backdrop is still drawn.
        try {
            super.paintComponent(g);
        } catch (Exception ex) {
        }

        if (!isShowing()) { // nothing to paint when not on screen
            return;
        }

        Rectangle bounds = new Rectangle(getSize());
        Insets ins = getInsets();
        bounds.x += ins.left;
        bounds.y += ins.top;
        bounds.width -= ins.left + ins.right;
        bounds.height -= ins.top + ins.bottom;
        Rectangle screenBounds = getDisplayBounds();
        Rectangle clip = null;

        // Only the part of the pane's screen area that the snapshot covers is drawn, and nothing
        // at all when they do not overlap.
        if (snapshot != null && snapshot.hasSnapshot()) {
            clip = snapshot.getBounds().intersection(screenBounds);
        } else {
            clip = new Rectangle(screenBounds);
        }
        if (clip.isEmpty()) {
            return;
        }

        Graphics2D g2 = new J2DGraphics(g);
        if (snapshot != null && snapshot.hasSnapshot()) {
            Image img = snapshot.getImage(clip);
            // Fill in blanks when offscreen portions of image are cropped
            int imgX = Math.max(0, snapshot.getBounds().x - screenBounds.x);
            // Offset of the image inside the pane when the snapshot starts past the pane's edge.
            // For example, a pane at screen x -20 with a snapshot starting at x 0 gives imgX 20.
            // With bounds.x 0, a 20-pixel black strip is left on the left.
            int imgY = Math.max(0, snapshot.getBounds().y - screenBounds.y);
            // Any bands of the pane the image does not cover, on the left, right, top and bottom,
            // are filled black.
            if (imgX > bounds.x) {
                g2.setColor(Color.black);
                g2.fillRect(bounds.x, bounds.y, imgX - bounds.x, bounds.height);
            }
            if (imgX + clip.width < bounds.x + bounds.width) {
                g2.setColor(Color.black);
                g2.fillRect(imgX + clip.width, bounds.y, (bounds.x + bounds.width) - imgX - clip.width, bounds.height);
            }
            if (imgY > bounds.y) {
                g2.setColor(Color.black);
                g2.fillRect(imgX, bounds.y, clip.width, imgY - bounds.y);
            }
            if (imgY + clip.height < bounds.y + bounds.height) {
                g2.setColor(Color.black);
                g2.fillRect(imgX, imgY + clip.height, clip.width, (bounds.y + bounds.height) - imgY - clip.height);
            }
            g2.drawImage(img, imgX, imgY, null);
        } else {
            // Without a snapshot the pane is plain gray.
            g2.setColor(Color.gray);
            g2.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
        }
    }

    /** Returns the bounds we are interested in clipping and drawing. */
    public Rectangle getDisplayBounds() {
        // For example, a 200x100 pane with 5-pixel insets all round gives a 190x90 rectangle at
        // its screen location plus (5, 5).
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

    /** Repaints after the top-level window moved, deferred through the repaint timer where one is used. */
    final void frameMoved(ComponentEvent e) {
        // Each move restarts the 100 ms delay, so a drag gives one repaint after it settles
        // instead of one per event.
        if (repaintTimer != null) {
            repaintTimer.cancel();
            repaintTimer.scheduleIn(100L);
        } else {
            repaint();
        }
    }

    /** Returns the on screen location, adjusted for some platforms so that the snapshot is aligned with the pane.
     *
     *  @return The pane's screen location. */
    public Point getScreenLocation() {
        Point loc = new Point();
        try {
            // getLocationOnScreen throws when the pane is not showing. Integer.MIN_VALUE in both
            // coordinates then marks the location as unknown.
            loc.setLocation(getLocationOnScreen());
        } catch (Throwable ex) {
            loc.setLocation(Integer.MIN_VALUE, Integer.MIN_VALUE);
            return loc;
        }
        // Platform code 201 shifts the location by (5, 42). Code 202 on JRE "1.4.1_01-39" uses the
        // top window's location, or the pane's own parent-relative one, moved down 22.
        if (Platform.getOS() == 201) {
            loc.x += 5;
            loc.y += 42;
        } else if (Platform.getOS() == 202 && Platform.checkJREVersion("1.4.1_01-39")) {
            Component top = findTop();
            if (top != null) {
                loc = top.getLocation();
            } else {
                loc = getLocation();
            }
            loc.y += 22;
        }
        return loc;
    }
}

package com.dormelio.compatibility;

import com.dormelio.platform.Platform;

import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JFrame;

/**
 * This is a compatibility wrapper for {@link javax.swing.JFrame}. The {@link
 * #isUndecorated} and {@link #setUndecorated} methods were not present on
 * earlier Java versions; still, {@link #setUndecorated} does no harm on those
 * versions (but {@link #isUndecorated} will always return false). This class
 * also provides {@link #setModified} and {@link #isModified} methods to emulate
 * Mac OS X's window-modified-state API using a window {@link
 * javax.swing.JRootPane property}.
 *
 * <p>
 * In addition, this class may be used as the superclass of custom subclasses of
 * {@link javax.swing.JFrame} if you would like to provide extended
 * compatibility for your classes.</p>
 */
public class CFrame extends JFrame {

    /** The name of the window-modified root pane property. */
    private static final String WINDOW_MODIFIED_PROP = "windowModified";

    /**
     * Creates a frame with no title.
     */
    public CFrame() {
        super();
    }

    /**
     * Creates a frame with the specified title.
     *
     * @param title The desired title
     */
    public CFrame(String title) {
        super(title);
    }

    /**
     * Whether the undecorated method is implemented in this JVM.
     */
    private static final boolean HAS_UNDECORATED =
            Platform.checkJavaVersion("1.4+");

    /**
     * Reveals whether {@link #isUndecorated} and {@link #setUndecorated}
     * methods are implemented in this JVM. This method is provided in case the
     * program really needs to know and can handle doing different things based
     * on the result. <em> This method usually does not need to be called before
     * calling the methods named here; they handle non-implementation
     * gracefully. </em>
     *
     * @return true if {@link #isUndecorated} and {@link #setUndecorated}
     * methods are implemented.
     */
    public static boolean isUndecoratedImplemented() {
        return HAS_UNDECORATED;
    }

    /**
     * This is the {@link javax.swing.JFrame#isUndecorated JFrame.isUndecorated}
     * override that does not cause a break in lower Java versions.
     *
     * @return Whether this frame is actually undecorated on the current
     * platform.
     */
    @Override
    public boolean isUndecorated() {
        // On JVMs without the method, report a decorated frame and never touch the superclass
        // method, so nothing tries to link to a method the JVM lacks.
        if (!HAS_UNDECORATED) {
            return false;
        }

        // Any Throwable, including linkage errors, is swallowed here and the frame is reported as
        // decorated.
        try {
            return super.isUndecorated();
        } catch (Throwable ignored) {
        }

        return false;
    }    // isUndecorated

    /**
     * This is the {@link javax.swing.JFrame#setUndecorated JFrame.setUndecorated}
     * override that does not cause a break in lower Java versions.
     *
     * @param undecorated Whether this frame should be undecorated on the
     * current platform.
     */
    @Override
    public void setUndecorated(boolean undecorated) {
        // Without support the request is ignored, and the caller gets no signal that it had no
        // effect.
        if (!HAS_UNDECORATED) {
            return;
        }

        // JFrame.setUndecorated throws IllegalComponentStateException once the frame is
        // displayable; that failure is swallowed too, so a call made after the frame is shown
        // silently changes nothing.
        try {
            super.setUndecorated(undecorated);
        } catch (Throwable ignored) {
        }
    }    // setUndecorated

    /**
     * This code covers for the fact that some Mac JRE versions have failed to
     * ensure that Window.getLocationOnScreen works properly under all
     * conditions.
     *
     * @see java.awt.Window#getLocationOnScreen
     */
    private static final boolean MAC_GET_LOC_BUG =
            (Platform.getOS() == 202
            && Platform.checkJREVersion("1.4.1_01-40+")
            && !Platform.checkJREVersion("1.4.2_05-141.4+"));

    // The last location we were able to see in the base class
    private Point lastKnownLoc = null;

    /**
     * Returns the bounds of this <code>Component</code> in a form compatible
     * with <code>Component.setBounds</code>. The bounds specify this
     * <code>Component</code>'s width, height, and location relative to its
     * parent.
     *
     * <p>On the affected Mac JRE versions, this method ensures the bounds maintain
     * parity with the value returned by {@link #getLocationOnScreen}. Use this
     * method to obtain the re-located bounds.</p>
     *
     * @return A rectangle specifying this <code>Component</code>'s width,
     * height, and location relative to its parent.
     *
     * @see #getLocationOnScreen
     */
    @Override
    public Rectangle getBounds() {
        // Component.getBounds returns a new Rectangle, so moving its location below never alters
        // the frame's stored bounds.
        Rectangle bounds = super.getBounds();

        // Only on the affected JREs is the location replaced. A frame has no parent, so screen
        // coordinates and parent-relative coordinates mean the same thing here.
        if (MAC_GET_LOC_BUG) {
            // This goes through the override below, so a successful lookup also refreshes
            // lastKnownLoc.
            try {
                // First try to force a truth (possibly a lie)
                Point screenLoc = getLocationOnScreen();
                bounds.setLocation(screenLoc);
            } catch (Throwable t) {
                // The screen lookup throws when the frame is not showing. Fall back to the last
                // location set or seen; if there is none yet, keep the superclass bounds.
                if (lastKnownLoc != null) {
                    bounds.setLocation(lastKnownLoc);
                }
            }
        }    // if get loc on screen bug exists

        return bounds;
    }    // getBounds

    /**
     * Gets the location of this component in the form of a point specifying the
     * component's top-left corner. The location is relative to the component's
     * parent coordinate system or, if there is no parent, the upper-left corner
     * of the screen.
     *
     * <p>On the affected Mac JRE versions, this method delivers the same value as
     * that returned by {@link #getBounds}. Use this method to obtain the
     * re-located location.</p>
     *
     * @return an instance of <code>Point</code> representing the top-left corner
     * coordinate of this component
     *
     * @see #getLocationOnScreen
     */
    @Override
    public Point getLocation() {
        if (MAC_GET_LOC_BUG) {
            // This calls the superclass directly, so unlike getBounds a successful lookup here
            // does not refresh lastKnownLoc.
            try {
                // First try to force a truth (possibly a lie)
                return super.getLocationOnScreen();
            } catch (Throwable t) {
                if (lastKnownLoc != null) {
                    // Return a copy so callers can never change the cached point.
                    return new Point(lastKnownLoc);
                }
            }
        }    // if get loc on screen bug exists

        // Reached when the workaround is off, or when the lookup failed before any location was
        // recorded.
        return super.getLocation();
    }    // getLocation

    /**
     * Moves this component to a new location that is equivalent to the
     * specified point. The top-left corner of the new location is specified by
     * the <code>x</code> and <code>y</code> parameters in the coordinate space
     * of this component's parent. If there is no parent, the location is
     * resolved relative to the upper-left corner of the screen.
     *
     * <p>On the affected Mac JRE versions, the new location is also remembered
     * as a fallback for when {@link #getLocationOnScreen} fails.</p>
     *
     * @param x the <i>x</i>-coordinate of the new location's top-left corner
     * in the parent's coordinate space
     * @param y the <i>y</i>-coordinate of the new location's top-left corner
     * in the parent's coordinate space
     *
     * @see #getLocationOnScreen
     */
    @Override
    public void setLocation(int x, int y) {
        // The cache records the requested coordinates, not necessarily what the window system
        // applied.
        super.setLocation(x, y);

        if (MAC_GET_LOC_BUG) {
            // The point is created once and then updated in place; it is safe to reuse because
            // getLocation only hands out copies.
            if (lastKnownLoc == null) {
                lastKnownLoc = new Point(x, y);
            } else {
                lastKnownLoc.setLocation(x, y);
            }
        }    // if get loc on screen bug exists
    }    // setLocation

    /**
     * Moves and resizes this component. The new location of the top-left corner
     * is specified by <code>x</code> and <code>y</code>, and the new size is
     * specified by <code>w</code> and <code>h</code>. This component's
     * new position is specified in the coordinate space of its parent. If there
     * is no parent, the location is resolved relative to the upper-left corner
     * of the screen.
     *
     * <p>On the affected Mac JRE versions, the new location is also remembered
     * as a fallback for when {@link #getLocationOnScreen} fails.</p>
     *
     * @param x the new <i>x</i>-coordinate of this component
     * @param y the new <i>y</i>-coordinate of this component
     * @param w the new width of this component
     * @param h the new height of this component
     *
     * @see #getLocationOnScreen
     */
    @Override
    public void setBounds(int x, int y, int w, int h) {
        super.setBounds(x, y, w, h);

        if (MAC_GET_LOC_BUG) {
            if (lastKnownLoc == null) {
                lastKnownLoc = new Point(x, y);
            } else {
                lastKnownLoc.setLocation(x, y);
            }
        }    // if get loc on screen bug exists
    }    // setBounds

    /**
     * Returns the location of this component in the form of a point specifying
     * the component's top-left corner in the screen's coordinate space.
     *
     * @return An instance of Point representing the top-left corner of the
     * component's geometry in the coordinate space of the screen.
     */
    @Override
    public Point getLocationOnScreen() {
        // Only a successful query refreshes the fallback; if the superclass throws, the cached
        // value is left as it was.
        Point p = super.getLocationOnScreen();

        if (MAC_GET_LOC_BUG) {
            if (lastKnownLoc == null) {
                lastKnownLoc = new Point(p);
            } else {
                lastKnownLoc.setLocation(p);
            }
        }

        return p;
    }    // getLocationOnScreen

    /**
     * Sets the window-modified state for this frame. If <b>modified</b> is
     * <code>true</code>, it means there are un-saved changes in the frame's
     * containment hierarchy.
     *
     * @param modified Window-modified state
     */
    public void setModified(boolean modified) {
        // Stored as a Boolean client property on the root pane, so the value lives with the
        // frame's root pane.
        getRootPane().putClientProperty(WINDOW_MODIFIED_PROP,
                modified ? Boolean.TRUE
                : Boolean.FALSE);
    }    // setModified

    /**
     * Obtains the window-modified state for this frame. A <code>true</code>
     * return means there are un-saved changes in the frame's containment
     * hierarchy.
     *
     * @return Window-modified state
     */
    public boolean isModified() {
        Object val = getRootPane().getClientProperty(WINDOW_MODIFIED_PROP);
        // An absent or non-Boolean property reads as false.
        return (val instanceof Boolean) ? ((Boolean) val).booleanValue() : false;
    }    // isModified
}    // CFrame

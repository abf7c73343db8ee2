/*
 * Main application window: it sizes and places itself on construction, keeps its bounds on the
 * visible screens, and enforces the root pane's minimum size. The constructor calls jbInit, which
 * picks a default size, restores the saved bounds through fixBoundsOnScreen, or else centers the
 * frame. The window listeners track iconified state for isShown, re-fit the bounds after
 * deiconifying, and restore the last focus owner after activation. reshape clamps every bounds
 * change to the minimum size, and processComponentEvent re-applies that clamp after resizes that
 * get past it.
 */
package com.dormelio.vclass.client;

import com.dormelio.compatibility.CFrame;
import com.dormelio.compatibility.Compatibility;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;
import com.dormelio.vclass.VClassFlags;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.Method;

import javax.swing.JRootPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

public class MainFrame extends CFrame
{

    /**
     * Used only when the screen is strictly larger on both axes; otherwise the frame starts at the
     * full screen size.
     */
    private static final int DEFAULT_WIDTH = 940;
    private static final int DEFAULT_HEIGHT = 705;

    private I18n i18n = new I18n(this);

    /**
     * Kept up to date by the window listener; isShown falls back to it only when the Java 1.2+
     * check fails.
     */
    boolean mainIconified = false;

    public MainFrame()
    {
        // Closing the window does not hide or dispose it by itself.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        // Enabled so that processComponentEvent gets resize and move events even when no component
        // listener is registered.
        enableEvents(AWTEvent.COMPONENT_EVENT_MASK);
        try {
            jbInit();
        } catch (Throwable t) {
        }

        addWindowListener(new WindowAdapter()
        {
            public void windowIconified(WindowEvent e)
            {
                mainIconified = true;
            }

            public void windowDeiconified(WindowEvent e)
            {
                mainIconified = false;
                // Only when getPlatform returns 1, the restored bounds are fitted back onto the
                // screens. Zeroed bounds, which fixBoundsOnScreen leaves when there are no
                // screens, are not applied.
                if (Platform.getPlatform() == 1) {
                    Rectangle bounds = getBounds();
                    if (fixBoundsOnScreen(bounds)) {
                        // don't apply empty bounds
                        if (!bounds.isEmpty()) {
                            setBounds(bounds);
                        }
                    }
                }
            }
        });

        if (Platform.checkJavaVersion("1.5+")) {
            // Shortly after the frame is activated, give focus back to the
            // component that last had it.
            addWindowListener(new WindowAdapter()
            {
                // Each activation restarts a 300 ms delay before fixFocus runs, and deactivation
                // cancels it, so a quick switch away restores nothing.
                private LightweightTimer timer = new LightweightTimer((byte) 2,
                                                                      new Runnable()
                {
                    public void run()
                    {
                        fixFocus();
                    }
                });

                public void windowActivated(WindowEvent e)
                {
                    timer.scheduleIn(300);
                }

                public void windowDeactivated(WindowEvent e)
                {
                    timer.cancel();
                }

                void fixFocus()
                {
                    try {
                        // The Window class is looked up once through reflection and cached in the
                        // static windowClass, then getMostRecentFocusOwner is invoked on this
                        // frame.
                        Method met = (windowClass == null ? (windowClass =
                                                             loadClass("java.awt.Window")) : windowClass).getMethod("getMostRecentFocusOwner",
                                                                                        null);
                        Component comp = (Component)met.invoke(MainFrame.this, null);
                        if (comp != null) {
                            comp.requestFocus();
                            // The listener removes itself after the first successful focus
                            // restore, so this happens at most once per frame. Any reflection
                            // failure is swallowed and retried on the next activation.
                            removeWindowListener(this);
                        }
                    } catch (Exception ignore) {
                    }
                }
            });
        }
    }

    private void jbInit() throws Exception
    {
        // Runs before the size and bounds are set, and the icon is skipped when getPlatform
        // returns 2.
        addNotify();
        if (Platform.getPlatform() != 2) {
            setIconImage(VClass.getInstance().getAppIconImage());
        }

        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension frameSize;
        if (screenSize.width > DEFAULT_WIDTH && screenSize.height > DEFAULT_HEIGHT) {
            frameSize = new Dimension(DEFAULT_WIDTH, DEFAULT_HEIGHT);
        } else {
            frameSize = screenSize;
        }
        setSize(frameSize);

        Rectangle bounds = VClass.getInstance().getPreferences().getRectangleSetting(
            "vclass.bounds", null);
        if (bounds != null) {
            fixBoundsOnScreen(bounds);
        }
        // A saved rectangle that fixBoundsOnScreen zeroed counts as missing, so the frame is
        // centered instead.
        if (bounds != null && !bounds.isEmpty()) {
            setBounds(bounds);
        } else {
            frameSize = getSize();
            // The reduced size only feeds the centering math. For an 800x600 screen the frame is
            // 800x600, the limits give 746x546, and the location becomes (27,27). For a 1280x800
            // screen the 940x705 frame goes to (170,47).
            if (frameSize.height > screenSize.height - 54) {
                frameSize.height = screenSize.height - 54;
            }
            if (frameSize.width > screenSize.width - 54) {
                frameSize.width = screenSize.width - 54;
            }
            setLocation( (screenSize.width - frameSize.width) / 2,
                        (screenSize.height - frameSize.height) / 2);
        }

    }

    /**
     * Given a suggested bounds rectangle for the main frame, checks whether it lies
     * completely within the combined area of the available screens.
     * If not, the bounds are adjusted to fully appear on one of the visible screens.
     *
     * @param bounds a reference to the Rectangle object to be adjusted as needed.
     * @return <code>true</code> if the bounds was modified in any way, otherwise
     *      <code>false</code>
     */
    final boolean fixBoundsOnScreen(Rectangle bounds)
    {
        boolean changed = false;
        Rectangle allScreens = new Rectangle();
        Rectangle[] screens = Compatibility.getScreenBounds(allScreens);
        // Bounds already inside the union of all screens keep their position and size. Only the
        // menu strip check below can still move them.
        if (!SwingUtilities.isRectangleContainingRectangle(allScreens, bounds)) {
            boolean placed = false;
            Rectangle bigScreen = null;
            // The first screen large enough gets the bounds centered on it. For a 1920x1080 screen
            // at (0,0), a 940x705 rectangle moves to (490,187).
            for (int ix = 0; ix < screens.length && !placed; ix++) {
                if (screens[ix].width >= bounds.width &&
                        screens[ix].height >= bounds.height) {
                    bounds.x = screens[ix].x + (screens[ix].width - bounds.width) / 2;
                    bounds.y = screens[ix].y + (screens[ix].height - bounds.height) / 2;
                    placed = true;
                } else if (bigScreen == null || screens[ix].width > bigScreen.width) {
                    bigScreen = screens[ix];
                }
            }
            if (!placed) {
                if (bigScreen == null) {
                    // With no screens at all the bounds are zeroed, and callers skip applying
                    // empty bounds.
                    bounds.y = bounds.x = bounds.height = bounds.width = 0;
                } else {
                    // Nothing fits, so the bounds fill the widest screen with a margin. On a
                    // 1920x1080 screen they become (24,24) with size 1866x1026.
                    bounds.x = bigScreen.x + 24;
                    bounds.y = bigScreen.y + 24;
                    bounds.width = bigScreen.width - 54;
                    bounds.height = bigScreen.height - 54;
                }
            }
            changed = true;
        }

        // Keep the top of the frame below the menu bar strip of the first screen.
        if (Platform.getPlatform() == 2 && !bounds.isEmpty()) {
            Rectangle menuBar = new Rectangle(screens[0]);
            menuBar.height = 22; // !!! ick - magic number
            // Only the top-left corner is tested. A frame at y=5 on a screen starting at y=0 moves
            // to y=22 and loses 17 pixels of height, so its bottom edge stays where it was.
            if (menuBar.contains(bounds.x, bounds.y)) {
                int oldY = bounds.y;
                bounds.y = menuBar.y + menuBar.height;
                int dH = bounds.y - oldY;
                if (dH < 0) {
                    dH = 0;
                }
                bounds.height -= dH;
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Returns whether the main frame is "shown" and visible on the screen.
     *
     * @return <code>true</code> if and only if the component is visible and not
     *      iconified.
     */

    public boolean isShown()
    {
        if (!isVisible()) {
            return false;
        }
        // The platform frame state is read through Compatibility when available. Otherwise the
        // flag kept by the window listener is used.
        if (Platform.checkJavaVersion("1.2+")) {
            int frameState = Compatibility.getFrameState(this);
            if ((frameState & Frame.ICONIFIED) != 0) {
                return false;
            }
        } else {
            if (mainIconified) {
                return false;
            }
        }
        return true;
    }

    /**
     * Component.setBounds, setSize and setLocation all pass through reshape in AWT, so this
     * override sees every bounds change.
     */
    public void reshape(int x, int y, int width, int height)
    {
        if (VClassFlags.RESHAPE.show()) {
            Debug.message(this, "reshape",
                          new StringBuffer().append(x).append(",").append(y).append(" ").
                          append(width).append("x").append(height).
                          append("\n  was: ").append(getBounds()).toString());
        }
        JRootPane root = getRootPane();
        if (root != null) {
            Dimension ms = root.getMinimumSize();
            if (ms != null) {
                int origW = width;
                int origH = height;
                // Each dimension is raised to the root pane minimum on its own.
                // reshape(10,10,100,500) with a 400x300 minimum becomes 400x500.
                width = (width < ms.width ? ms.width : width);
                height = (height < ms.height ? ms.height : height);
                if ( (width != origW || height != origH) &&
                    VClassFlags.RESHAPE.show()) {
                    Debug.message(this, "reshape", new StringBuffer().append("applied " +
                        "minimums: ").append(width).append("x").append(height).toString());
                }
            }
        }
        // A move with both coordinates at or below -30000 is only logged and never applied to the
        // frame.
        if (x <= -30000 && y <= -30000) {
            Debug.message(this, "reshape", new StringBuffer().append("***** invalid " +
                          "reshape: ").append(x).append(",").append(y).append(" ").
                          append(width).append("x").append(height).append("\n  was: ").
                          append(getBounds()).toString());
        } else {
            super.reshape(x, y, width, height);
        }
    }

    protected void processComponentEvent(ComponentEvent e)
    {
        // The superclass runs first so that registered component listeners still see the event.
        super.processComponentEvent(e);
        if (e.getID() == ComponentEvent.COMPONENT_RESIZED) {
            if (VClassFlags.RESHAPE.show()) {
                Debug.message(this, "processComponentEvent", e.paramString());
            }
            JRootPane root = getRootPane();
            if (root != null) {
                Dimension s = getSize();
                Dimension ms = root.getMinimumSize();
                if (ms != null && (s.width < ms.width || s.height < ms.height)) {
                    if (VClassFlags.RESHAPE.show()) {
                        Debug.message(this, "processComponentEvent",
                                      new StringBuffer().append("new size violates " +
                            "minimums: ").append(ms).toString());
                    }
                    // Setting the current size again goes through reshape, which raises it to the
                    // root pane minimum.
                    setSize(s);
                }
            }
        } else if (e.getID() == ComponentEvent.COMPONENT_MOVED) {
            if (VClassFlags.RESHAPE.show()) {
                Debug.message(this, "processComponentEvent", e.paramString());
            }
            // Only logged here, since the move has already happened.
            if (getX() <= -30000 && getY() <= -30000) {
                Debug.message(this, "processComponentEvent",
                              new StringBuffer().append("***** invalid move: ").
                              append(getBounds()).toString());
            }
        }
    }

    static Class windowClass;

    /**
     * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError, so callers
     * need no throws clause.
     */
    static Class loadClass(String className)
    {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}

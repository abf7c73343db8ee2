package com.dormelio.vclass.client;

import com.dormelio.groupware.module.contentcapture.SwingCaptureFrame;
import com.dormelio.gui.GuiUtils;
import com.dormelio.platform.Platform;
import com.dormelio.util.StringUtils;
import com.dormelio.util.log.LogSupport;
import com.dormelio.vclass.VClassFlags;

import java.awt.AWTEvent;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

public class MainFrame extends SwingCaptureFrame
{
    /** Preferred width to start with. */
    private static final int DEFAULT_WIDTH = 940;

    /** Preferred height to start with. */
    private static final int DEFAULT_HEIGHT = 705;

    /** Whether main window is currently iconified. */
    private boolean mainIconified = false;

    /**
     * Constructor.
     */
    public MainFrame()
    {
        super();

        // Closing from the title bar neither hides nor disposes the frame, so any close handling
        // must come from a window listener.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

        // Component events must be enabled for processComponentEvent to receive resize and move
        // events when no ComponentListener is registered.
        enableEvents(AWTEvent.COMPONENT_EVENT_MASK);
        // Any failure in jbInit is ignored, so the frame keeps whatever icon, size and position
        // were applied before the failure.
        try
        {
            jbInit();
        }
        catch (Throwable t)
        {
        }

        // Only tracks the iconified state and, on restore, pulls the window back onto a screen.
        addWindowListener(new WindowAdapter()
        {
            public void windowIconified(WindowEvent e)
            {
                mainIconified = true;
            }


            public void windowDeiconified(WindowEvent e)
            {
                mainIconified = false;

                // On Windows, move the restored window back onto a screen
                // if its bounds ended up off-screen.
                if (Platform.getPlatform() == 1)
                {
                    Rectangle bounds = getBounds();

                    // Bounds are reapplied only when fixBoundsOnScreen moved them and left a
                    // non-empty rectangle; an empty result means no screen was found.
                    if (fixBoundsOnScreen(bounds) && !bounds.isEmpty())
                    {
                        setBounds(bounds);
                    }
                }
            }
        });
    }

    /**
     * Sets the icon and the initial size and position, using the saved
     * bounds from the preferences when available.
     */
    private void jbInit() throws Exception
    {
        // Makes the frame displayable before the icon and bounds are set.
        addNotify();

        if (Platform.getPlatform() != 2)
        {
            setIconImage(VClass.getInstance().getSysIconImage());
        }

        Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension size;

        // Both screen dimensions must exceed the defaults, or the full screen size is used; a
        // 1280x700 screen gives 1280x700, while 1920x1080 gives 940x705.
        if (d.width > DEFAULT_WIDTH && d.height > DEFAULT_HEIGHT)
        {
            size = new Dimension(DEFAULT_WIDTH, DEFAULT_HEIGHT);
        }
        else
        {
            size = d;
        }

        setSize(size);

        // Set the position and size according to preferences.
        Rectangle bounds = VClass.getInstance().getPreferences().getRectangleSetting("vclass.bounds",
                null);

        // fixBoundsOnScreen changes the saved rectangle in place, so the value checked below is
        // the corrected one.
        if (bounds != null)
        {
            fixBoundsOnScreen(bounds);
        }

        // Missing saved bounds, or bounds emptied by fixBoundsOnScreen, fall back to centering on
        // the primary screen.
        if ((bounds != null) && !bounds.isEmpty())
        {
            setBounds(bounds);
        }
        else
        {
            // Keep the frame within the screen and center it.
            size = getSize();

            // The cap only feeds the centering below and is not applied with setSize. An 800x600
            // screen gives a size of 746x546 and a location of (27, 27).
            if (size.height > d.height - 54)
            {
                size.height = d.height - 54;
            }

            if (size.width > d.width - 54)
            {
                size.width = d.width - 54;
            }

            // With a 1024x768 screen and a 940x705 frame, the location is (42, 31) after integer
            // division.
            setLocation((d.width - size.width) / 2, (d.height - size.height) / 2);
        }
    }

    /**
     * Forces the specified bounds to be in a valid location on the
     * desktop.
     *
     * @param bounds the bounds to fix.
     * @return true if the bounds were changed.
     */
    private boolean fixBoundsOnScreen(Rectangle bounds)
    {
        boolean changed = false;
        Rectangle allScreens = new Rectangle();
        Rectangle[] screens = GuiUtils.getScreenBounds(allScreens);

        // Bounds fully inside the union of all screens are left where they are; only the platform
        // 2 menu-bar check below may still adjust them.
        if (!SwingUtilities.isRectangleContainingRectangle(allScreens, bounds))
        {
            boolean placed = false;
            Rectangle bigScreen = null;

            // Uses the first screen that can hold the whole rectangle and centers it there. For an
            // 800x600 rectangle on a 1920x1080 screen at (0, 0), the result is (560, 240).
            for (int ix = 0; (ix < screens.length) && !placed; ix++)
            {
                if ((screens[ix].width >= bounds.width)
                        && (screens[ix].height >= bounds.height))
                {
                    bounds.x = screens[ix].x + ((screens[ix].width - bounds.width) / 2);
                    bounds.y = screens[ix].y
                            + ((screens[ix].height - bounds.height) / 2);

                    placed = true;
                }
                else
                {
                    // Among screens too small for the rectangle, the widest one is remembered as
                    // the fallback.
                    if ((bigScreen == null)
                            || (screens[ix].width > bigScreen.width))
                    {
                        bigScreen = screens[ix];
                    }
                }
            }

            if (!placed)
            {
                if (bigScreen == null)
                {
                    // With no screens, the bounds become empty, and both callers then skip
                    // setBounds.
                    bounds.x = bounds.y = bounds.width = bounds.height = 0;
                }
                else
                {
                    // The rectangle is resized to fit the widest screen: inset 24 from its
                    // top-left corner and 54 smaller in each dimension.
                    bounds.x = bigScreen.x + 24;
                    bounds.y = bigScreen.y + 24;
                    bounds.width = bigScreen.width - 54;
                    bounds.height = bigScreen.height - 54;
                }
            }

            changed = true;
        }

        // On Mac OS X, keep the window below the menu bar of the first
        // screen, shrinking it by the amount it was moved down.
        if (Platform.getPlatform() == 2 && !bounds.isEmpty())
        {
            // Only screen 0 is checked, using a strip 22 pixels high along its top edge.
            Rectangle menuBar = new Rectangle(screens[0]);

            menuBar.height = 22;

            // Only the top-left corner is tested. With screen 0 at (0, 0) and y = 5, the window
            // moves to y = 22 and loses 17 pixels of height, so its bottom edge stays put.
            if (menuBar.contains(bounds.x, bounds.y))
            {
                int oldY = bounds.y;

                bounds.y = menuBar.y + menuBar.height;

                int dH = bounds.y - oldY;

                if (dH < 0)
                {
                    dH = 0;
                }

                bounds.height -= dH;

                changed = true;
            }
        }

        return changed;
    }

    /**
     * Sets the main frame's title.
     *
     * @param title the new title.
     */
    public void setTitle(String title)
    {
        super.setTitle(title);
        // When the TITLE flag is on, the title is logged together with a dump of its UTF-8 bytes.
        if (VClassFlags.TITLE.show())
        {
            byte[] data = null;
            if (title != null)
            {
                try
                {
                    data = title.getBytes("UTF-8");
                }
                catch (Throwable e)
                {
                }
            }
            String msg;
            if (data == null)
            {
                // A null title is logged as the text "null" without a byte dump.
                msg = "" + title;
            }
            else
            {
                msg = "'" + title + "'\n"
                    + StringUtils.dumpBytes(data, 0, data.length, 0);
            }
            LogSupport.message(this, "setTitle", msg);
        }
    }

    /**
     * Tells whether we are visible to the user or not.
     *
     * @return true if user could conceivably see us without some action on
     * their part (ie. visible and not iconified), false otherwise.
     */
    public boolean isShown()
    {
        if (!isVisible())
        {
            return false;
        }

        if ((getExtendedState() & Frame.ICONIFIED) != 0)
        {
            return false;
        }

        return true;
    }

    /**
     * Sets the bounds of the component w/ interception to apply minimum sizes
     * and to reject off-screen positions of -30000 or less.
     *
     * @param x the new x location
     * @param y the new y location
     * @param width the new width
     * @param height the new height
     */
    public void reshape(int x, int y, int width, int height)
    {
        if (VClassFlags.RESHAPE.show())
        {
            LogSupport.message(this, "reshape", x + "," + y + " " + width + "x"
                    + height + "\n  was: " + getBounds());
        }

        // Apply the root pane's minimum size before reshaping.
        JRootPane root = getRootPane();

        // Every size request, including ones from setSize and setBounds, is raised to at least the
        // root pane's minimum size. A minimum of 400x300 and a request of 200x500 give 400x500.
        if (root != null)
        {
            Dimension ms = root.getMinimumSize();

            if (ms != null)
            {
                int origW = width;
                int origH = height;

                width = (width < ms.width) ? ms.width : width;
                height = (height < ms.height) ? ms.height : height;

                if (((width != origW) || (height != origH))
                        && VClassFlags.RESHAPE.show())
                {
                    LogSupport.message(this, "reshape", "applied minimums: "
                            + width + "x" + height);
                }
            }
        }

        // A call is rejected only when both x and y are -30000 or less; (-32000, 10) is still
        // applied.
        if ((x > -30000) || (y > -30000))
        {
            super.reshape(x, y, width, height);
        }
        else
        {
            LogSupport.message(this, "reshape", "***** invalid reshape: " + x + "," + y
                    + " " + width + "x" + height + "\n  was: " + getBounds());
        }
    }

    /**
     * Shows when the frame is manipulated.
     *
     * @param e the triggering event.
     */
    protected void processComponentEvent(ComponentEvent e)
    {
        super.processComponentEvent(e);

        // The superclass is called first, so registered listeners see the event before any size
        // correction.
        if (e.getID() == ComponentEvent.COMPONENT_RESIZED)
        {
            if (VClassFlags.RESHAPE.show())
            {
                LogSupport.message(this, "processComponentEvent", e.paramString());
            }

            JRootPane root = getRootPane();

            if (root != null)
            {
                Dimension s = getSize();
                Dimension ms = root.getMinimumSize();

                // A resize below the minimum triggers a second resize, which produces another
                // COMPONENT_RESIZED event that should then pass this check.
                if ((ms != null) && ((s.width < ms.width) || (s.height < ms.height)))
                {
                    if (VClassFlags.RESHAPE.show())
                    {
                        LogSupport.message(this, "processComponentEvent",
                                "new size violates minimums: " + ms);
                    }

                    // Setting the size again goes through reshape(), which
                    // applies the minimums.
                    setSize(s);
                }
            }
        }
        else if (e.getID() == ComponentEvent.COMPONENT_MOVED)
        {
            if (VClassFlags.RESHAPE.show())
            {
                LogSupport.message(this, "processComponentEvent", e.paramString());
            }

            // Log moves to the far off-screen position.
            if ((getX() <= -30000) && (getY() <= -30000))
            {
                // Both coordinates must be at or below -30000 for a move to be logged.
                LogSupport.message(this, "processComponentEvent",
                        "***** invalid move: " + getBounds());
            }
        }
    }
}

/*
 * Shows a scaled-down picture of the local screen and lets the user choose a rectangular region of
 * it with the mouse. The user can drag out a new box, move or resize the current one by its
 * inside, edges or corners, or click one of the supplied window rectangles. Two coordinate spaces
 * run side by side: actual screen pixels (fields starting with a) and component pixels (fields
 * starting with s), linked by one scale factor that rescale recomputes on every paint. Each edit
 * is made on the actual region, clipped to the screen, rescaled, and then reported to region
 * listeners. setWindows may start a background thread that captures the screen for the backdrop,
 * and a double click fires an action event to action listeners.
 */
package com.dormelio.groupware.appshare.module;

import com.dormelio.compatibility.CompatibleColor;
import com.dormelio.gui.imageLoading.ScreenSnapshot;
import com.dormelio.java2d.J2DGraphics;
import com.dormelio.util.Debug;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JComponent;

/**
 * The RegionBrowser is a Swing component which displays a scaled version of the
 * local screen. If this component is instantiated and displayed on screen, the
 * screen must always be completely visible for this object to function.
 * 
 */
public class RegionBrowser extends JComponent implements MouseMotionListener,
        MouseListener
{
    // Action Commands
    public static final int DOUBLE_CLICK_ID = 0x01;
    /**
     * The id and command string given to the ActionEvent that mouseClicked fires on a double
     * click.
     */
    public static final String DOUBLE_CLICK_CMD = "double-click";

    // Constants
    private static final int SLOP = 1; // pixel slop for corner area
    // Mutually exclusive modes.
    private static final int MODE_IN = 0;
    /**
     * Modes are bit flags, N=1, E=2, W=4, S=8, so a corner is the sum of its edges (NE=3, SW=12),
     * and MODE_IN=0 means no edge bit is set.
     */
    private static final int MODE_N = 1;
    private static final int MODE_E = 2;
    private static final int MODE_NE = MODE_N + MODE_E;
    private static final int MODE_W = 4;
    private static final int MODE_NW = MODE_N + MODE_W;
    private static final int MODE_S = 8;
    private static final int MODE_SE = MODE_S + MODE_E;
    private static final int MODE_SW = MODE_S + MODE_W;
    private static final int MODE_OUT = 16;
    private static final int MODE_DISABLED = 32;
    /**
     * 33 slots, so any mode value indexes cursors directly; indexes no mode uses stay null.
     */
    private static final int N_MODES = MODE_DISABLED + 1;
    private static final Point ORIGIN = new Point(0, 0);
    private Cursor[] cursors = new Cursor[N_MODES];

    // Screen data
    private Rectangle[] aWindow = new Rectangle[0]; // actual visible windows
    private Rectangle[] sWindow = new Rectangle[0]; // scaled visible windows
    private Rectangle aRegion = null; // actual region
    private Rectangle sRegion = null; // scaled region
    /**
     * Package-visible and read by the capture thread; rescale replaces it with the current screen
     * size.
     */
    Rectangle aScreen = null; // actual screen bounds
    private Rectangle sScreen = null; // scaled screen bounds
    /**
     * Starts at 0, so the first rescale always differs and fills sScreen, sRegion and sWindow.
     */
    private float scale = 0;

    // Styling
    private Color inBackground = Color.cyan;
    private Color outBackground = inBackground.darker();
    private Color inEdgeColor = Color.blue;
    private Color outEdgeColor = inEdgeColor.darker();
    private Color inFillColor = Color.white;
    private Color outFillColor = inFillColor.darker();
    /**
     * Translucent tint (alpha 0x40 of 0xff) laid over the selected area when a snapshot is shown.
     */
    private Color inSelectAlpha = CompatibleColor.makeColor(0xc0, 0xc0, 0xff,
            0x40);
    /**
     * Gray with alpha 0x5c, used to darken everything outside the selection over a snapshot.
     */
    private Color outSelectAlpha = CompatibleColor.makeColor(Color.gray, 0x5c);

    /**
     * Copy-on-write: add and remove swap in a new list under the lock, so firing can iterate the
     * current list without locking.
     */
    private ArrayList listeners = new ArrayList();

    /**
     * mode picks the cursor and the drag behaviour; savedMode holds the mode to restore when the
     * component is enabled again.
     */
    private int mode = MODE_OUT;
    private int savedMode = MODE_OUT;

    /**
     * Component-pixel point of the last press or drag event; mouseReleased clears it.
     */
    private Point last = null;

    /**
     * Fixed point in actual pixels that a resize drag stretches away from; chosen on the first
     * drag after a press.
     */
    private Point anchor = null;

    private Toolkit toolkit = Toolkit.getDefaultToolkit();

    private ArrayList actionListeners = new ArrayList();

    ScreenSnapshot screenShot = new ScreenSnapshot();

    /**
     * Non-null while a capture thread may still be running; read and written under the lock on
     * this.
     */
    Thread snapThread = null;

    /**
     * Set when the windows change while a capture is in progress, so the running thread captures
     * again instead of exiting.
     */
    volatile boolean snapStale = false;

    /**
     * Creates a new RegionBrowser object.
     */
    public RegionBrowser()
    {
        // Example: a 1920x1080 screen gives a preferred size of 384x216.
        aScreen = new Rectangle(ORIGIN, toolkit.getScreenSize());
        setPreferredSize(new Dimension(aScreen.width / 5, aScreen.height / 5));

        // Index 0 is MODE_IN, so the move cursor shows over the inside of the region.
        cursors[0] = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
        cursors[MODE_NE] = Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR);
        cursors[MODE_NW] = Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR);
        cursors[MODE_SE] = Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR);
        cursors[MODE_SW] = Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR);
        cursors[MODE_N] = Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR);
        cursors[MODE_S] = Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR);
        cursors[MODE_E] = Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);
        cursors[MODE_W] = Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR);
        cursors[MODE_OUT] = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
        cursors[MODE_DISABLED] = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);

        // mode starts as MODE_OUT, so the first cursor is the crosshair for drawing a new region.
        setCursor(cursors[mode]);
        addMouseMotionListener(this);
        addMouseListener(this);
    }

    /**
     * Releases the screen capture resources held by this browser.
     */
    public void dispose()
    {
        // Clearing snapStale under the lock makes a running capture thread exit after its current
        // shot, and nulling snapThread lets a later setWindows start a new one.
        Debug.lockEnter(this, "dispose", null, this);
        synchronized (this)
        {
            snapStale = false;
            snapThread = null;
        }
        Debug.lockLeave(this, "dispose", null, this);

        screenShot.clear();
    }

    /**
     * @see javax.swing.JComponent#setEnabled(boolean)
     */
    public void setEnabled(boolean enable)
    {
        // Disabling saves the current mode only if it is not already MODE_DISABLED, so disabling
        // twice keeps the real mode; enabling restores it along with its cursor.
        super.setEnabled(enable);

        if (enable)
        {
            mode = savedMode;
        }
        else
        {
            if (mode != MODE_DISABLED)
                savedMode = mode;
            mode = MODE_DISABLED;
        }

        setCursor(cursors[mode]);
    }

    /**
     * Add a RegionListener to this object. The specified object will be notified
     * of all region changes. If thre given listener is already registered, this
     * method has no effect.
     * 
     * @param l
     *            the listener
     */
    public void addRegionListener(RegionListener l)
    {
        Debug.lockEnter(this, "addRegionListener", null, this);
        synchronized (this)
        {
            // A listener already in the list is not added twice.
            if (!listeners.contains(l))
            {
                ArrayList newList = (ArrayList) listeners.clone();
                newList.add(l);
                listeners = newList;
            }
        }
        Debug.lockLeave(this, "addRegionListener", null, this);
    }

    /**
     * Remove a RegionListener from this object. If the given listener is not
     * already registered, this method has no effect.
     * 
     * @param l
     *            the listener
     */
    public void removeRegionListener(RegionListener l)
    {
        Debug.lockEnter(this, "addRegionListener", null, this);
        synchronized (this)
        {
            // Removing a listener that is not registered just installs an equal copy.
            ArrayList newList = (ArrayList) listeners.clone();
            newList.remove(l);
            listeners = newList;
        }
        Debug.lockLeave(this, "addRegionListener", null, this);
    }

    /**
     * Each listener gets the same event; an exception from one is logged and the loop goes on to
     * the next listener.
     */
    private void fireRegionChanged()
    {
        // The event is built around the aRegion object itself, not a copy.
        RegionEvent e = new RegionEvent(this, aRegion);
        Iterator i = listeners.iterator();
        while (i.hasNext())
        {
            RegionListener l = (RegionListener) i.next();
            try
            {
                l.regionChanged(e);
            }
            catch (Exception ex)
            {
                Debug.exception(this, "fireRegionChanged", ex, true);
            }
        }
    }

    /**
     * Add an ActionListener to this object. Such listeners are notified of
     * double clicks within the browser, suitable as default "submit" click.
     * 
     * @param l
     *            the listener
     * @see #DOUBLE_CLICK_ID
     * @see #DOUBLE_CLICK_CMD
     */
    public void addActionListener(ActionListener l)
    {
        Debug.lockEnter(this, "addActionListener", null, this);
        synchronized (this)
        {
            if (!actionListeners.contains(l))
            {
                ArrayList newList = (ArrayList) actionListeners.clone();
                newList.add(l);
                actionListeners = newList;
            }
        }
        Debug.lockLeave(this, "addActionListener", null, this);
    }

    /**
     * Remove an ActionListener from this object.
     * 
     * @param l
     *            the preiously added listener
     */
    public void removeActionListener(ActionListener l)
    {
        Debug.lockEnter(this, "removeActionListener", null, this);
        synchronized (this)
        {
            ArrayList newList = (ArrayList) actionListeners.clone();
            newList.remove(l);
            actionListeners = newList;
        }
        Debug.lockLeave(this, "removeActionListener", null, this);
    }

    /**
     * Same pattern as fireRegionChanged: one event for every listener, and failures are logged
     * without stopping the loop.
     */
    private void fireActionPerformed(int id, String cmd, int mods)
    {
        ActionEvent e = new ActionEvent(this, id, cmd, mods);
        Iterator i = actionListeners.iterator();
        while (i.hasNext())
        {
            ActionListener l = (ActionListener) i.next();
            try
            {
                l.actionPerformed(e);
            }
            catch (Exception ex)
            {
                Debug.exception(this, "fireActionPerformed", ex, true);
            }
        }
    }

    /**
     * Get the currently selected actual coordinate region. This is not a scaled
     * version of the rectangle surrounding the area selected in the browser.
     * 
     * @return the selected region or null if none selected yet
     */
    public Rectangle getRegion()
    {
        // Returns the field itself, in actual screen pixels.
        return aRegion;
    }

    /**
     * Sets the actual coordinate region to display in the browser. The provided
     * rectangle coordinates are fully scaled to the actual selected region.
     * 
     * @param rgn
     *            actual coordinate selected region, in absolute coordinates.
     */
    public void setRegion(Rectangle rgn)
    {
        // Copies the argument and clips it to the screen; the scaled copy reuses the existing
        // sRegion object when there is one.
        aRegion = new Rectangle(rgn);
        clip(aRegion, aScreen);
        // Before the first paint scale is 0, so this yields an all-zero rectangle until rescale
        // recomputes it.
        sRegion = getScaled(aRegion, sRegion);

        fireRegionChanged();
        repaint();
    }

    /**
     * Sets the set of windows that can be selected by clicking. This list
     * should contain the topmost window first taking precedence of any
     * underlying overlaps.
     * 
     * @param wins
     *            the set of windows (topmost first)
     */
    public void setWindows(Rectangle[] wins)
    {
        // changed becomes true if the count differs or any freshly scaled window differs from the
        // stored one; once true, later windows are not compared.
        aWindow = wins;

        boolean changed = (sWindow == null || sWindow.length != wins.length);

        Rectangle[] tmpWindow = new Rectangle[aWindow.length];
        for (int i = 0; i < aWindow.length; i++)
        {
            tmpWindow[i] = getScaled(aWindow[i], null);

            if (!changed)
                changed = !tmpWindow[i].equals(sWindow[i]);
        }

        // sWindow is replaced only on a change, so an identical list keeps the old array while
        // aWindow always takes the new one.
        if (changed)
            sWindow = tmpWindow;

        // Update screenshot if sWindows have changed or aged
        long dt = System.currentTimeMillis() - screenShot.getSnapTime();
        if (changed || dt > 8000)
        {
            Debug.lockEnter(this, "setWindows", null, this);
            synchronized (this)
            {
                // Only one capture thread runs at a time; if one is alive it is just told, through
                // snapStale, whether the windows changed.
                if (snapThread == null || !snapThread.isAlive())
                {
                    snapStale = false;

                    // Background thread to capture screen
                    snapThread = new Thread()
                    {
                        public void run()
                        {
                            // Captures the whole screen, prunes old images and repaints, then
                            // checks snapStale under the same lock setWindows uses; if it is
                            // clear, the thread clears snapThread and exits, otherwise it sleeps
                            // 500 ms and captures again.
                            Thread me = Thread.currentThread();
                            do
                            {
                                // aScreen is read once, so all four bounds come from the same
                                // rectangle even if rescale replaces the field meanwhile.
                                Rectangle shot = aScreen;

                                screenShot.takeSnapshot(shot.x, shot.y,
                                        shot.width, shot.height);
                                screenShot.pruneImages();
                                repaint();

                                Debug.lockEnter(RegionBrowser.this, "setWindows",
                                        "Shot exit or continue", null);
                                synchronized (RegionBrowser.this)
                                {
                                    if (!snapStale)
                                    {
                                        snapThread = null;
                                        break;
                                    }
                                }
                                Debug.lockLeave(RegionBrowser.this, "setWindows",
                                        "Shot exit or continue", null);

                                try
                                {
                                    // An interrupted sleep is ignored and the loop just captures
                                    // again.
                                    me.sleep(500);
                                }
                                catch(Exception e)
                                {
                                }
                            } while (true);

                        }
                    };
                    snapThread.start();
                }
                else
                {
                    // An alive thread is only flagged on a real change; an aged snapshot alone
                    // does not flag it.
                    snapStale |= changed;
                }
            }
            Debug.lockLeave(this, "setWindows", null, this);

            repaint();
        }

    }

    /**
     * @see javax.swing.JComponent#paintComponent(java.awt.Graphics)
     */
    public void paintComponent(Graphics g)
    {
        // Paints in layers: backdrop (snapshot, or a flat fill that turns on wireframe mode),
        // region fill, window boxes in wireframe mode, then the selection overlay and outline.
        Dimension size = getSize();
        Rectangle r = new Rectangle(0, 0, 0, 0);
        Graphics g2 = new J2DGraphics(g);
        // Set to true only when no snapshot exists yet.
        boolean wireframe = false;

        // Returning before rescale keeps a zero width or height from producing a zero scale
        // factor.
        if (size.height < 1 || size.width < 1)
        {
            return;
        }

        // Must run before any scaled field is read below, since it fills sScreen and refreshes
        // sRegion and sWindow.
        rescale();

        // Clear background
        g2.clearRect(0, 0, size.width, size.height);

        if (!wireframe && screenShot.hasSnapshot())
        {
            // The full-screen capture is stretched to the scaled screen size, not to the whole
            // component.
            Image img = screenShot.getImage(aScreen);
            g2.drawImage(img, 0, 0, sScreen.width, sScreen.height, null);
        }
        else
        {
            g2.setColor(outBackground);
            g2.fillRect(0, 0, sScreen.width, sScreen.height);

            wireframe = true;
        }

        // Next paint wireframe "windows in" element on background
        if (wireframe && sRegion != null)
        {
            g2.setColor(inBackground);
            g2.fillRect(sRegion.x, sRegion.y, sRegion.width, sRegion.height);
        }

        // Next paint each visible window
        Rectangle[] paintList = sWindow;
        // The list is topmost first, so painting from the end back to the start leaves the topmost
        // windows on top.
        l1 : for (int i = paintList.length - 1; i >= 0; --i)
        {
            // r is reused for every window and clipped to the scaled screen; windows left with no
            // area are skipped.
            r.setBounds(paintList[i]);
            clip(r, sScreen);
            if (r.width <= 0 || r.height <= 0)
                continue;

            // Over a snapshot the windows are already visible in the image, so no boxes are drawn
            // for them.
            if (!wireframe)
            {
                boolean obscured = false;

                for (int j = i - 1; j >= 0; --j)
                {
                    if (paintList[j].intersection(r).equals(r))
                    {
                        obscured = true;
                        break;
                    }
                }

                // Window outlines are only painted in wireframe mode
                continue l1;
            }

            // Every window is painted as outside; the part that overlaps the region is then
            // painted again in the inside colours.
            if (sRegion == null)
            {
                paintOut(g2, r);
            }
            else if (sRegion.intersects(r))
            {
                paintOut(g2, r);
                paintIn(g2, sRegion.intersection(r));
            }
            else
            {
                paintOut(g2, r);
            }
        }

        // The overlay is drawn only for a non-empty region that overlaps the scaled screen.
        if (sRegion != null && !sRegion.isEmpty() && sRegion.intersects(sScreen))
        {
            // Now paint region "semi-transparent" on top of everything

            // Paint darken out-of-region instead of fill whole bounds
            if (!wireframe)
            {
                g2.setColor(outSelectAlpha);

                // Paint four rectangles outside of region
                if (sRegion.x > 0)
                    g2.fillRect(0, 0, sRegion.x, sScreen.height);
                if (sRegion.x + sRegion.width < sScreen.width)
                    g2.fillRect(sRegion.x + sRegion.width, 0, sScreen.width
                            - sRegion.x - sRegion.width, sScreen.height);
                if (sRegion.y > 0)
                    g2.fillRect(sRegion.x, 0, sRegion.width, sRegion.y);
                if (sRegion.y + sRegion.height < sScreen.height)
                    g2.fillRect(sRegion.x, sRegion.y + sRegion.height,
                            sRegion.width, sScreen.height - sRegion.y
                                    - sRegion.height);

                // Fill selected region highlighted
                g2.setColor(inSelectAlpha);
                g2.fillRect(sRegion.x, sRegion.y, sRegion.width, sRegion.height);
            }

            // The outline is drawn in both modes, in the component's foreground colour.
            g2.setColor(getForeground());
            g2.drawRect(sRegion.x, sRegion.y, sRegion.width, sRegion.height);
        }
    }

    /**
     * Fills the rectangle, then outlines it; AWT's drawRect covers one pixel more than the width
     * and height.
     */
    private void paintIn(Graphics g, Rectangle r)
    {
        g.setColor(inFillColor);
        g.fillRect(r.x, r.y, r.width, r.height);
        g.setColor(inEdgeColor);
        g.drawRect(r.x, r.y, r.width, r.height);
    }

    private void paintOut(Graphics g, Rectangle r)
    {
        g.setColor(outFillColor);
        g.fillRect(r.x, r.y, r.width, r.height);
        g.setColor(outEdgeColor);
        g.drawRect(r.x, r.y, r.width, r.height);
    }

    /**
     * Reads the screen size on every call, so a change of resolution is picked up on the next
     * paint.
     */
    private void rescale()
    {
        Dimension scr = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension size = getSize();

        float xFactor = (float) size.width / scr.width;
        float yFactor = (float) size.height / scr.height;
        // We find the smaller factor to quantify the smaller dimension.
        // Meaning that one dimension will not fill the entire space of
        // this component but the other [smaller] one will.
        float factor;

        // The smaller factor keeps the whole screen visible; example: a 400x300 component on a
        // 1920x1080 screen gives 0.208 and 0.278, so 0.208 is used, the scaled screen is 400x225
        // and 75 rows stay empty.
        if (xFactor < yFactor)
            factor = xFactor;
        else
            factor = yFactor;

        // Scaled rectangles are recomputed only when the factor changes, reusing the existing
        // objects.
        if (factor != scale)
        {
            scale = factor;

            aScreen = new Rectangle(ORIGIN, scr);
            sScreen = getScaled(aScreen, sScreen);

            sRegion = getScaled(aRegion, sRegion);
            for (int i = 0; i < aWindow.length; i++)
                sWindow[i] = getScaled(aWindow[i], sWindow[i]);
        }
    }

    /**
     * A null input gives null; a non-null out is overwritten and returned, so callers can reuse an
     * object.
     */
    private Rectangle getScaled(Rectangle in, Rectangle out)
    {
        if (in == null)
            return null;

        if (out == null)
            out = new Rectangle();

        out.setBounds(getScaled(in.x), getScaled(in.y), getScaled(in.width),
                getScaled(in.height));

        return out;
    }

    /**
     * Reverse of getScaled; the result is in actual screen pixels.
     */
    private Rectangle getUnscaled(Rectangle in, Rectangle out)
    {
        if (in == null)
            return null;

        if (out == null)
            out = new Rectangle();

        out.setBounds(getUnscaled(in.x), getUnscaled(in.y),
                getUnscaled(in.width), getUnscaled(in.height));

        return out;
    }

    private Point getScaled(Point in, Point out)
    {
        if (in == null)
            return null;

        if (out == null)
            out = new Point(in);

        out.x = getScaled(in.x);
        out.y = getScaled(in.y);

        return out;
    }

    private Point getUnscaled(Point in, Point out)
    {
        if (in == null)
            return null;

        if (out == null)
            out = new Point(in);

        out.x = getUnscaled(in.x);
        out.y = getUnscaled(in.y);

        return out;
    }

    /**
     * Truncates toward zero; example with scale 0.2083: 1000 becomes 208.
     */
    private int getScaled(int d)
    {
        return (int) ((float) d * scale);
    }

    private int getUnscaled(int d)
    {
        // Also truncates, so a round trip can lose pixels: 208 / 0.2083 gives 998, not 1000. It
        // needs a non-zero scale, which is set on the first paint.
        return (int) ((float) d / scale);
    }

    /**
     * Handles only the four corner modes and gives null for any other; right and bottom corners
     * use x+width and y+height.
     */
    private Point getCorner(Rectangle rect, int which)
    {
        switch (which)
        {
        case MODE_NE:
            return new Point(rect.x + rect.width, rect.y);

        case MODE_NW:
            return new Point(rect.x, rect.y);

        case MODE_SE:
            return new Point(rect.x + rect.width, rect.y + rect.height);

        case MODE_SW:
            return new Point(rect.x, rect.y + rect.height);

        default:
            return null;

        }
    }

    /**
     * Shrinks in to its overlap with clip in place and reports whether it changed; example:
     * (-10,5,50,20) inside (0,0,100,100) becomes (0,5,40,20).
     */
    private boolean clip(Rectangle in, Rectangle clip)
    {
        int x1 = Math.max(in.x, clip.x);
        int x2 = Math.min(in.x + in.width, clip.x + clip.width);
        int y1 = Math.max(in.y, clip.y);
        int y2 = Math.min(in.y + in.height, clip.y + clip.height);
        int w = x2 - x1;
        int h = y2 - y1;

        boolean clipped = (in.x != x1) || (in.y != y1) || (in.width != w)
                || (in.height != h);

        if (clipped)
        {
            // With no overlap the rectangle collapses to zero size at the clip's origin; an
            // overlap of exactly zero width keeps the computed position.
            if (w < 0 || h < 0)
            {
                in.x = clip.x;
                in.y = clip.y;
                in.width = 0;
                in.height = 0;
            }
            else
            {
                in.x = x1;
                in.y = y1;
                in.width = w;
                in.height = h;
            }
        }

        return clipped;
    }

    /**
     * Picks the mode from the pointer's distance to the scaled region's edges, within SLOP; the
     * right edge is tested before the left and the bottom before the top, so a very thin region
     * prefers E or S.
     */
    public void mouseMoved(MouseEvent e)
    {
        int newMode;

        if (sRegion == null)
        {
            newMode = MODE_OUT;
        }
        else
        {
            newMode = MODE_IN;

            // Example: region (100,50,80,40) and pointer (181,49) lie 1 pixel from the right edge
            // (180) and 1 from the top (50), giving 2+1 = MODE_NE.
            if (Math.abs(e.getX() - (sRegion.x + sRegion.width)) <= SLOP)
            {
                newMode += MODE_E;
            }
            else if (Math.abs(e.getX() - sRegion.x) <= SLOP)
            {
                newMode += MODE_W;
            }

            if (Math.abs(e.getY() - (sRegion.y + sRegion.height)) <= SLOP)
            {
                newMode += MODE_S;
            }
            else if (Math.abs(e.getY() - sRegion.y) <= SLOP)
            {
                newMode += MODE_N;
            }

            // No edge hit gives IN when the pointer is inside the region, otherwise OUT.
            if ((newMode == MODE_IN) && !sRegion.contains(e.getPoint()))
            {
                newMode = MODE_OUT;
            }
        }

        // While disabled the cursor stays fixed, but the computed mode is kept for when the
        // component is enabled again.
        if (mode == MODE_DISABLED)
            savedMode = newMode;
        else if (newMode != mode)
        {
            mode = newMode;
            setCursor(cursors[mode]);
        }
    }

    /**
     * Turns a drag into a region edit that depends on the mode set by mouseMoved, then clips,
     * rescales and notifies.
     */
    public void mouseDragged(MouseEvent e)
    {
        if (mode == MODE_DISABLED)
            return;

        Point pt = e.getPoint();
        Point uPt = getUnscaled(pt, null);
        boolean changed = false;

        // Points outside the drawn screen image are ignored, so the region never follows the
        // pointer into the empty margin.
        if (!sScreen.contains(pt))
            return;

        // The first drag with no region creates a zero-size one at the press point, so the mode
        // branches below have a rectangle to work on.
        if (aRegion == null)
        {
            sRegion = new Rectangle(last, new Dimension(0, 0));
            aRegion = getUnscaled(sRegion, aRegion);

            fireRegionChanged();
        }

        // Moving shifts by the pointer's movement since the last event, converted to screen
        // pixels, then pushes the region back inside the screen without changing its size.
        if (mode == MODE_IN)
        {
            int dx = getUnscaled((pt.x - last.x));
            int dy = getUnscaled((pt.y - last.y));

            aRegion.translate(dx, dy);

            if (aRegion.x < 0)
                aRegion.x = 0;
            if (aRegion.y < 0)
                aRegion.y = 0;
            if (aRegion.x + aRegion.width > aScreen.width)
                aRegion.x = aScreen.width - aRegion.width;
            if (aRegion.y + aRegion.height > aScreen.height)
                aRegion.y = aScreen.height - aRegion.height;
        }
        else if (mode == MODE_S || mode == MODE_N)
        {
            // Edge resizing keeps the opposite edge fixed; min and abs let the drag cross the
            // anchor and flip; example: anchor y 100 and pointer y 60 give y 60, height 40.
            if (anchor == null)
            {
                if (mode == MODE_S)
                    anchor = getCorner(aRegion, MODE_NW);
                else
                    anchor = getCorner(aRegion, MODE_SW);
            }

            int y = Math.min(anchor.y, uPt.y);
            int h = Math.abs(anchor.y - uPt.y);

            aRegion.setBounds(aRegion.x, y, aRegion.width, h);
        }
        else if (mode == MODE_W || mode == MODE_E)
        {
            if (anchor == null)
            {
                if (mode == MODE_E)
                    anchor = getCorner(aRegion, MODE_NW);
                else
                    anchor = getCorner(aRegion, MODE_NE);
            }

            int x = Math.min(anchor.x, uPt.x);
            int w = Math.abs(anchor.x - uPt.x);

            aRegion.setBounds(x, aRegion.y, w, aRegion.height);
        }
        else
        {
            // A corner drag anchors the opposite corner; a drag that starts outside the region
            // anchors the press point and draws a new rectangle.
            if (anchor == null)
            {
                switch (mode)
                {
                case MODE_NE:
                    anchor = getCorner(aRegion, MODE_SW);
                    break;

                case MODE_NW:
                    anchor = getCorner(aRegion, MODE_SE);
                    break;

                case MODE_SE:
                    anchor = getCorner(aRegion, MODE_NW);
                    break;

                case MODE_SW:
                    anchor = getCorner(aRegion, MODE_NE);
                    break;

                case MODE_OUT:
                    anchor = getUnscaled(last, null);
                    break;

                }
            }

            int x = Math.min(anchor.x, uPt.x);
            int y = Math.min(anchor.y, uPt.y);
            int w = Math.abs(anchor.x - uPt.x);
            int h = Math.abs(anchor.y - uPt.y);

            aRegion.setBounds(x, y, w, h);
        }

        // Every mode ends by clipping to the screen, refreshing the scaled copy and notifying;
        // last then moves on so the next move delta is measured from here.
        clip(aRegion, aScreen);
        sRegion = getScaled(aRegion, sRegion);
        fireRegionChanged();

        last = pt;
        repaint();
    }

    public void mousePressed(MouseEvent e)
    {
        if (mode == MODE_DISABLED)
            return;

        // Clearing anchor makes the next drag choose its anchor from the region as it is now.
        last = e.getPoint();
        anchor = null;
    }

    public void mouseReleased(MouseEvent e)
    {
        if (mode == MODE_DISABLED)
            return;

        last = null;
        anchor = null;
    }

    public void mouseExited(MouseEvent e)
    {
    }

    public void mouseEntered(MouseEvent e)
    {
    }

    /**
     * A single click selects the window under the pointer; a double click fires the action event
     * wherever it lands.
     */
    public void mouseClicked(MouseEvent e)
    {
        Point pt = e.getPoint();
        int numClicks = e.getClickCount();

        if (mode == MODE_DISABLED)
            return;

        if (numClicks == 1)
        {
            Rectangle[] winList = sWindow;

            // sWindow is topmost first, so the first hit is the visible window under the pointer.
            for (int i = 0; i < winList.length; i++)
            {
                if (winList[i].contains(pt))
                {
                    // Shift extends a non-empty region to the bounding box of it and the window;
                    // otherwise the window becomes the region.
                    if (e.isShiftDown() && aRegion != null && !aRegion.isEmpty())
                    {
                        aRegion = aRegion.union(aWindow[i]);
                        clip(aRegion, aScreen);
                        sRegion = getScaled(aRegion, sRegion);
                    }
                    else
                    {
                        aRegion = new Rectangle(aWindow[i]);
                        clip(aRegion, aScreen);
                        sRegion = getScaled(aRegion, sRegion);
                    }

                    // The region moved under the pointer, so the mode and cursor are recomputed.
                    mouseMoved(e); // update the cursor mode
                    fireRegionChanged();
                    repaint();
                    break;
                }
            }
        }
        else if (numClicks == 2)
        {
            // Mouse modifier bits are copied one by one into the matching ActionEvent masks.
            int mouseMods = e.getModifiers();
            int actionMods = 0;

            if ((mouseMods & MouseEvent.SHIFT_MASK) != 0)
                actionMods |= ActionEvent.SHIFT_MASK;

            if ((mouseMods & MouseEvent.META_MASK) != 0)
                actionMods |= ActionEvent.META_MASK;

            if ((mouseMods & MouseEvent.ALT_MASK) != 0)
                actionMods |= ActionEvent.ALT_MASK;

            if ((mouseMods & MouseEvent.CTRL_MASK) != 0)
                actionMods |= ActionEvent.CTRL_MASK;

            fireActionPerformed(DOUBLE_CLICK_ID, DOUBLE_CLICK_CMD, actionMods);
        }
    }
}

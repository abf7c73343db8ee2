package com.dormelio.groupware.appshare.module;

import com.dormelio.compatibility.Compatibility;
import com.dormelio.compatibility.CompatibleColor;
import com.dormelio.groupware.appshare.AppShareDebug;
import com.dormelio.gui.imageLoading.ScreenSnapshot;
import com.dormelio.util.Debug;
import com.dormelio.util.WorkerThread;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;

/**
 * A component used to browse a shared window, represented as a miniature
 * workstation screen.
 * <P>
 * The shared rectangle is superimposed on the miniature screen where it can be
 * re-positioned and re-sized. The snap-shot of the screen image used to furnish
 * the miniature representation can be turned on or off (reverting 
 * to wire-frame mode) via {@link #setUsingSnapShot}.
 */
public class RegionBrowser
    extends JComponent
    implements MouseMotionListener, MouseListener
{
    /** An action ID used to indicate a double-click action. */
    public static final int DOUBLE_CLICK_ID = 1;
    /** An action command used to indicate a double-click action. */
    public static final String DOUBLE_CLICK_CMD = "double-click";

    /** 
     * The "slop" or tolerace used to determine if the user has clicked
     * on an edge for resizing operations. A 1 pixel tolerance makes
     * it quite challenging for the user to successfully "grab" the edge
     * but it prevents any clash with the "move" operation.
     */
    private static final int SLOP = 1;
    
    // Bit-wise combination of one of {w,e} and one of {n,s} to
    // determine the mode values for resizing at an edge.

    /** The mode when moving the view (or for empty region) */
    private static final int MODE_IN  = 0;
    /** The mode when moving or resizing the top edge */
    private static final int MODE_N   = 1;
    /** The mode when moving or resizing the right edge */
    private static final int MODE_E   = 2;
    /** The mode when resizing a NE corner */
    private static final int MODE_NE  = 3;
    /** The mode when moving or resizing the left edge */
    private static final int MODE_W   = 4;
    /** The mode when resizing a NW corner */
    private static final int MODE_NW  = 5;
    /** The mode when moving or resizing the bottom edge */
    private static final int MODE_S   = 8;
    /** The mode when moving or resizing a SE corner */
    private static final int MODE_SE  = 10;
    /** The mode when resizing a SW corner */
    private static final int MODE_SW  = 12;
    /** The mode when the pointer is outside the region */
    private static final int MODE_OUT = 16;
    /** The mode when this component is disabled. */
    private static final int MODE_DISABLED = 32;

    /** The total number of mode values. */
    private static final int N_MODES  = MODE_DISABLED + 1;
    
    /** The origin of the available screen area. */
    private static final Point ORIGIN = new Point(0,0);
    
    /** The interval (in ms) between forced views refreshes */
    private static final int REFRESH_INTERVAL = 15000;

    /** Cursors for each edge location */
    private Cursor[] cursors = new Cursor[N_MODES];

    /** Rectangles describing all sharable windows on the unscaled actual screen. */
    private Rectangle[] aWindow = new Rectangle[0];
    /** Rectangles describing all sharable windows on the scaled screen. */
    private Rectangle[] sWindow = new Rectangle[0];

    /** The re-sized user's selected region on the unscaled actual screen. */
    private Rectangle aRegion = null;
    /** The re-sized user's selected region on the scaled screen. */
    private Rectangle sRegion = null;

    /** The available screen area in full sized resolution. */
    private Rectangle aScreen = null;
    /** The actual screen dimensions used. */
    private Rectangle sScreen = null;
    
    /** The current scale factor. */
    private float scale = 0.0f;
    
    private Color inBackground = Color.cyan;
    private Color outBackground = inBackground.darker();
    private Color inEdgeColor = Color.blue;
    private Color outEdgeColor = inEdgeColor.darker();
    private Color inFillColor = Color.white;
    private Color outFillColor = inFillColor.darker();
    
    /** The blended colour used to paint the inside of the selected region. */
    private Color inSelectAlpha = CompatibleColor.makeColor(0xc0, 0xc0, 0xff, 0x40);
    
    /** The blended colour used to paint the outside of the selected region. */
    private Color outSelectAlpha = CompatibleColor.makeColor(Color.gray, 0x5c);

    private ArrayList listeners = new ArrayList();

    // the current drag mode (one of the MODE_X values)
    private int mode = MODE_OUT;
    private int savedMode = MODE_OUT;
    // drag started after mouse press
    private boolean didDrag = false;
    // The mouse position as of the previous drag event.
    private Point last = null;
    // On resize, the point opposite to the active handle
    private Point anchor = null;

    private Toolkit toolkit = Toolkit.getDefaultToolkit();

    private ArrayList actionListeners = new ArrayList();

    private int selectedRectIdx = -1;

    private boolean useSnapShot = true;
    private ScreenSnapshot screenShot = new ScreenSnapshot();
    
    private Image scaledImage = null;
    private long scaledImageTime = 0;
    private int scaledImageWidth = 0;
    private int scaledImageHeight = 0;
    private Thread scalerThread = null;
    private Thread snapThread = null;
    private volatile boolean snapStale = false;
    private boolean forceSnap = false;

    /** A floating screen zoom mode panel. */
    private ZoomPanel zoomer = new ZoomPanel (16, 16);
    
    /**
     * Creates the component.
     */
    public RegionBrowser ()
    {
        aScreen = new Rectangle (ORIGIN, toolkit.getScreenSize ());
        
        // The default preferred size is one fifth of the screen in each direction.
        setPreferredSize (new Dimension (aScreen.width/5, aScreen.height/5));
        
        // The array is indexed directly by mode value, which is why it has N_MODES (33) slots.
        cursors[MODE_IN ] = Cursor.getPredefinedCursor (Cursor.MOVE_CURSOR);
        cursors[MODE_NE ] = Cursor.getPredefinedCursor (Cursor.NE_RESIZE_CURSOR);
        cursors[MODE_NW ] = Cursor.getPredefinedCursor (Cursor.NW_RESIZE_CURSOR);
        cursors[MODE_SE ] = Cursor.getPredefinedCursor (Cursor.SE_RESIZE_CURSOR);
        cursors[MODE_SW ] = Cursor.getPredefinedCursor (Cursor.SW_RESIZE_CURSOR);
        cursors[MODE_N  ] = Cursor.getPredefinedCursor (Cursor.N_RESIZE_CURSOR);
        cursors[MODE_S  ] = Cursor.getPredefinedCursor (Cursor.S_RESIZE_CURSOR);
        cursors[MODE_E  ] = Cursor.getPredefinedCursor (Cursor.E_RESIZE_CURSOR);
        cursors[MODE_W  ] = Cursor.getPredefinedCursor (Cursor.W_RESIZE_CURSOR);
        cursors[MODE_OUT] = Cursor.getPredefinedCursor (Cursor.CROSSHAIR_CURSOR);
        cursors[MODE_DISABLED] = Cursor.getPredefinedCursor (Cursor.DEFAULT_CURSOR);
        
        setCursor (cursors[mode]);
        
        add (zoomer);

        addMouseMotionListener (this);
        addMouseListener (this);
        
        try
        {
            setFocusable (true);
            KeyListener keyMaster = new KeyAdapter()
            {
                public void keyPressed (KeyEvent ev)
                {
                    int key = ev.getKeyCode ();
                    // Backspace and Delete clear the region. Left and Down step forward through
                    // the window list, and Right and Up step backward.
                    if (key == KeyEvent.VK_BACK_SPACE)
                    {
                        setRegion (null);
                    } else if (key == KeyEvent.VK_DELETE)
                    {
                        setRegion (null);
                    } else if (key == KeyEvent.VK_LEFT)
                    {
                        selectPreviousRect ();
                    } else if (key == KeyEvent.VK_DOWN)
                    {
                        selectPreviousRect ();
                    } else if (key == KeyEvent.VK_RIGHT)
                    {
                        selectNextRect ();
                    } else if (key == KeyEvent.VK_UP)
                    {
                        selectNextRect ();
                    } else
                    {
                        // Unhandled keys are left unconsumed for other listeners.
                        return;
                    }
                    ev.consume ();
                }
            };
            
            addKeyListener (keyMaster);
        } catch (Throwable ignored)
        {
        }
        
        // The line is always 1 pixel wide and only its colour changes, so gaining or losing focus
        // never shifts the layout. Unfocused, it is painted fully transparent.
        Border focusBorder = new LineBorder (Color.BLACK, 1) {
            private final Color BLANK = new Color (0, 0, 0, 0);
            private final Color FOCUS = new Color (96, 96, 255);
            
            /* @see javax.swing.border.LineBorder#paintBorder(java.awt.Component, java.awt.Graphics, int, int, int, int) */
            public void paintBorder (Component c, Graphics g, int x, int y, int w, int h)
            {
                if (c.isFocusOwner ())
                {
                    lineColor = FOCUS;
                } else
                {
                    lineColor = BLANK;
                }

                super.paintBorder (c, g, x, y, w, h);
            }
        };
        Border spacerBorder = BorderFactory.createEmptyBorder (1, 1, 1, 1);
        setBorder (BorderFactory.createCompoundBorder (focusBorder, spacerBorder));
        
        // The focus border is repainted whenever focus changes.
        addFocusListener (new java.awt.event.FocusListener () {
            /* @see java.awt.event.FocusListener#focusGained(java.awt.event.FocusEvent) */
            public void focusGained (FocusEvent ev)
            {
                repaint ();
            }

            /* @see java.awt.event.FocusListener#focusLost(java.awt.event.FocusEvent) */
            public void focusLost (FocusEvent ev)
            {
                repaint ();
            }
        });
    }
    
    /**
     * Disposes of any resources or references held by this object.
     */
    public void dispose ()
    {
        Debug.lockEnter (this, "dispose", null, this);
        synchronized (this)
        {
            // Clearing snapThread makes a running snapshot thread exit at its next check.
            snapStale = false;
            snapThread = null;
        }
        Debug.lockLeave (this, "dispose", null, this);
        
        screenShot.clear ();
        if (scaledImage != null)
        {
            scaledImage.flush ();
        }
        scaledImage = null;
        zoomer.dispose ();
    }

    /**
     * Check the state of snapshot mode.
     * 
     * @return True if snapshot mode is enabled. False returns to simple
     *         wire-frame mode.
     */
    public boolean isUsingSnapShot ()
    {
        return useSnapShot;
    }
    
    /**
     * Set the snapshot mode.
     * <p>
     * If the mode is set to true a snapshot is forced as soon as possible.
     * 
     * @param snap True enables snapshot mode. False returns to simple
     *         wire-frame mode.
     */
    public void setUsingSnapShot (boolean snap)
    {
        if (snap == useSnapShot) return;
        
        useSnapShot = snap;
        // Turning snapshots on forces a snapshot. Turning them off leaves any pending force in
        // place.
        forceSnap |= snap; // snap takes priority
        
        repaint ();
    }
    
    /**
     * If the zoom mode is enabled, a small floating window containing a
     * zoomed-in view of the region under the pointer is shown
     * during mouse operations.
     * 
     * @param zoom True enables zoom mode. False disables it.
     */
    public void setZoom (boolean zoom)
    {
        zoomer.setVisible (zoom);
    }
    
    /**
     * Set the size of the zoom window. The size is normalized (ie. forced
     * square). A value of 0 or less disables the zoom mode.
     * 
     * @param dim The new zoom width/height size for the zoom mode.
     */
    public void setZoomSize (int dim)
    {
        zoomer.setSize (dim, dim);
        // A size of zero or less hides the zoom panel.
        zoomer.setVisible (dim > 0);
    }
    
    /**
     * @return True if the zoom mode is enabled.
     */
    public boolean isZooming ()
    {
        return zoomer.isVisible ();
    }
    
    /* @see java.awt.Component#setEnabled(boolean) */
    public void setEnabled (boolean enable)
    {
        super.setEnabled (enable);

        if (enable)
        {
            mode = savedMode;
        } else if (mode != MODE_DISABLED)
        {
            savedMode = mode;
            mode = MODE_DISABLED;
        }
        
        setCursor (cursors[mode]);
    }
    
    public void addRegionListener (RegionListener l)
    {
        Debug.lockEnter (this, "addRegionListener", null, this);
        synchronized (this)
        {
            if (!listeners.contains (l))
            {
                // The lists are copy-on-write: fire methods iterate the current list without the
                // lock while another thread replaces it. Adding a listener already present does
                // nothing.
                ArrayList newList = (ArrayList) listeners.clone ();
                newList.add (l);
                listeners = newList;
            }
        }
        Debug.lockLeave (this, "addRegionListener", null, this);
    }

    public void removeRegionListener (RegionListener l)
    {
        Debug.lockEnter (this, "addRegionListener", null, this);
        synchronized (this)
        {
            ArrayList newList = (ArrayList) listeners.clone ();
            newList.remove (l);
            listeners = newList;
        }
        Debug.lockLeave (this, "addRegionListener", null, this);
    }
    
    private void fireRegionChanged ()
    {
        RegionEvent e = new RegionEvent (this, aRegion);
        
        // An exception from one listener is logged and does not stop the others from being
        // notified.
        for (Iterator i = listeners.iterator (); i.hasNext ();)
        {
            RegionListener l = (RegionListener)i.next ();
            
            try
            {
                l.regionChanged (e);
            } catch (Exception ex)
            {
                Debug.exception (this, "fireRegionChanged", ex, true);
            }
        }
    }
    
    /**
     * Adds an action listener to be notified whenever the user double-clicks
     * in the browser without dragging.
     * <p>
     * When this listener is called, the action's source is the active
     * RegionBrowser, the action ID is {@link #DOUBLE_CLICK_ID}, the action
     * command is {@link #DOUBLE_CLICK_CMD}, and the modifiers reflect the
     * modifier keys held down.
     * 
     * @param l The listener to add.
     */
    public void addActionListener (ActionListener l)
    {
        Debug.lockEnter (this, "addActionListener", null, this);
        synchronized (this)
        {
            if (!actionListeners.contains (l))
            {
                ArrayList newList = (ArrayList) actionListeners.clone ();
                newList.add (l);
                actionListeners = newList;
            }
        }
        Debug.lockLeave (this, "addActionListener", null, this);
    }
    
    /** Removes an action listener. */
    public void removeActionListener (ActionListener l)
    {
        Debug.lockEnter (this, "removeActionListener", null, this);
        synchronized (this)
        {
            ArrayList newList = (ArrayList) actionListeners.clone ();
            newList.remove (l);
            actionListeners = newList;
        }
        Debug.lockLeave (this, "removeActionListener", null, this);
    }
    
    
    /**
     * Selects the window after the current one in the window list (left or
     * down arrow). Once the end of the list is reached, the selection is
     * cleared to an empty region.
     */
    private void selectPreviousRect()
    {
        // list is empty or the last item was already selected
        if( aWindow.length == 0 || selectedRectIdx == aWindow.length-1 )
            selectedRectIdx = -1;
        // rectangle was never selected
        else if( selectedRectIdx < 0 || selectedRectIdx >= aWindow.length )
            selectedRectIdx = 0;
        // increment index of rectangle list
        else
            selectedRectIdx = (selectedRectIdx+1)%aWindow.length;

        Rectangle toSelect = null;
        if( selectedRectIdx >= 0 && selectedRectIdx < aWindow.length )
            toSelect = aWindow[selectedRectIdx];
        
        // setRegion keeps selectedRectIdx here, because the new region equals the chosen window.
        setRegion( toSelect );
        repaint();
    }
    
    /**
     * Selects the window before the current one in the window list (right or
     * up arrow). Once the start of the list is reached, the selection is
     * cleared to an empty region.
     */
    private void selectNextRect()
    {
        // list is empty or the first item was already selected
        if( aWindow.length == 0 || selectedRectIdx == 0 )
            selectedRectIdx = -1;
        // rectangle was never selected
        else if( selectedRectIdx < 0 || selectedRectIdx >= aWindow.length )
            selectedRectIdx = aWindow.length-1;
        // decrement index of rectangle list
        else
            selectedRectIdx = (selectedRectIdx-1)%aWindow.length;

        Rectangle toSelect = null;
        if( selectedRectIdx >= 0 && selectedRectIdx < aWindow.length )
            toSelect = aWindow[selectedRectIdx];
        
        setRegion( toSelect );
        repaint();
    }
    
    /**
     * This is the actual region rectangle we have selected, correcting for the
     * scaling.
     */
    public Rectangle getRegion()
    {
        return aRegion;
    }
    
    /**
     * Informs this component that the actual selected rectangle has been
     * changed, correcting for the scaling.
     */
    public void setRegion( Rectangle rgn )
    {
        // null clears the region to an empty rectangle at 0,0 rather than to null. A non-null
        // argument is copied, so later changes to the caller's rectangle have no effect here.
        // Listeners are notified even when nothing changed.
        if( rgn == null )
            aRegion = new Rectangle();
        else
            aRegion = new Rectangle(rgn);
        
        // if the actual region does not equal the current window selection,
        // then the user has selected a rectangle by/from some other means
        if( selectedRectIdx >= 0 && selectedRectIdx < aWindow.length && 
                !aRegion.equals(aWindow[selectedRectIdx]) )
            selectedRectIdx = -1;
        
        // out of range or non existent
        clip( aRegion, aScreen );
        
        // now scale it down to display
        sRegion = getScaled( aRegion, sRegion );

        // tell everyone the actual rectangle has been changed
        fireRegionChanged();
        repaint();
    }
    
    /**
     * Sets the list of sharable windows to be rendered in the region
     * browser.
     * 
     * @param wins The list of windows.
     */
    public void setWindows (Rectangle[] wins)
    {
        // The selected window is remembered by value, and its index is found again in the new
        // list. If equal rectangles occur, the first one wins.
        Rectangle selectedRect = null;
        
        if( selectedRectIdx >= 0 && selectedRectIdx < aWindow.length )
            selectedRect = aWindow[selectedRectIdx];

        selectedRectIdx = -1;
        aWindow = wins;
        
        // wins must not be null. sWindow is replaced only when some scaled rectangle differs, so
        // unchanged lists are not swapped in.
        boolean changed = (sWindow == null) || (sWindow.length != wins.length);
        Rectangle[] tmpWindow = new Rectangle[aWindow.length];
        for (int i = 0; i < aWindow.length; i++)
        {
            if( selectedRect != null && selectedRectIdx < 0 && 
                    aWindow[i].equals(selectedRect) )
                selectedRectIdx = i;
            
            tmpWindow[i] = getScaled (aWindow[i], null);
            if (!changed) changed = !tmpWindow[i].equals (sWindow[i]);
        }
        if (changed) sWindow = tmpWindow;
        
        boolean showing = isShowing ();
        if (showing)
        {
            // The component may be "showing" but hidden off-screen
            // (typically after a minimize operation). Edge case
            // but this ensures consistency.
            try
            {
                Point where = getLocationOnScreen ();
                Dimension size = getSize ();
                Rectangle bounds = new Rectangle (where, size);
                Rectangle desktop = Compatibility.getDesktopBounds ();
                showing = bounds.intersects (desktop);
            } catch (Throwable t)
            {
                showing = false;
            }
        }
        // While hidden, or placed where no part lies on the desktop, no snapshot is taken.
        // forceSnap makes the next visible call take one.
        if (!showing)
        {
            // edge case! don't complicate things taking (invalid or stale)
            // screen shots -- wait until we are (re)displayed
            forceSnap = true;
            return;
        }
        
        long dt = System.currentTimeMillis () - screenShot.getSnapTime ();
        // A snapshot is due when the window list changed, when it is older than REFRESH_INTERVAL
        // (15 s), or when one was forced. Otherwise nothing is repainted.
        if (changed || (dt > REFRESH_INTERVAL) || forceSnap)
        {
            forceSnap = false;
        } else
        {
            return; // no repaint needed.
        }
            
        if (!useSnapShot)
        {
            repaint ();
            return;
        }
        
        Debug.lockEnter (this, "setWindows", null, this);
        // If a snapshot thread is running, it is asked to loop once more only when the window list
        // changed. Otherwise a new thread is started.
        synchronized (this)
        {
            if (snapThread != null && snapThread.isAlive ())
            {
                // dependent on changed being initialized by here.
                snapStale |= changed;
            } else
            {
                snapStale = false;
                
                snapThread = new WorkerThread ("Region Browser SnapShot Thread") {
                    Runnable repainter = new Runnable () {
                        public void run ()
                        {
                            RegionBrowser.this.repaint ();
                            RegionBrowser.this.zoomer.repaint ();
                        }
                    };
                    
                    /* @see java.lang.Thread#run() */
                    public void run ()
                    {
                        while (true)
                        {
                            // The repaint is posted to the Swing thread only when a snapshot was
                            // actually taken.
                            if (screenShot.takeSnapshot (aScreen))
                            {
                                Debug.swingInvokeLater (repainter);
                            }
                            
                            Debug.lockEnter (this, "run", null, RegionBrowser.this);
                            try
                            {
                                synchronized (RegionBrowser.this)
                                {
                                    // The thread exits when it has been replaced or when dispose
                                    // cleared snapThread. Otherwise it ends once no newer change
                                    // has been flagged.
                                    if (snapThread != this) return;
                                    
                                    if (!snapStale)
                                    {
                                        // done!
                                        snapThread = null;
                                        return;
                                    }

                                    // more changes?
                                    snapStale = false;
                                }
                            } finally
                            {
                                Debug.lockLeave (this, "run", null, RegionBrowser.this);
                            }
                        }
                    }
                };
                snapThread.setDaemon (true);
                snapThread.start ();
            }
        }
        Debug.lockLeave (this, "setWindows", null, this);
        
        repaint ();
    }
    
    /* @see javax.swing.JComponent#paintComponent(java.awt.Graphics) */
    public void paintComponent (Graphics g)
    {
        final Dimension size = getSize ();
        boolean wireframe = !useSnapShot;
        
        if (size.height < 1 || size.width < 1) return;
        
        rescale ();
        
        Rectangle r = new Rectangle (0, 0, 0, 0);
        Insets insets = getInsets ();
        size.width -= insets.left + insets.right;
        size.height -= insets.top + insets.bottom;
        // The graphics are translated past the insets, matching the mouse handlers, which subtract
        // the insets from event points.
        Graphics2D g2 = (Graphics2D)g.create (insets.left, insets.top, size.width, size.height);
        
        g2.setColor (getBackground ());
        g2.fillRect (0, 0, size.width, size.height);
        
        // Falls back to a wire-frame view when snapshots are off or none has been taken yet.
        if (wireframe || !screenShot.hasSnapshot ())
        {
            // No snapshot to show -- fall back to wire-frame painting
            g2.setColor (outBackground);
            g2.fillRect (0, 0, sScreen.width, sScreen.height);
            wireframe = true;
        } else
        {
            // A new scaled image is made when the snapshot or the miniature size changed, with at
            // most one scaler thread alive at a time. Meanwhile this paint draws the previous
            // image, if any, and the scaler repaints when done.
            if (((scaledImage == null) ||
                    (scaledImageTime != screenShot.getSnapTime ()) ||
                    (scaledImageWidth != sScreen.width) ||
                    (scaledImageHeight != sScreen.height)) &&
                    (scalerThread == null || !scalerThread.isAlive ()))
            {
                scalerThread = new WorkerThread ("RegionBrowser Scaling Thread") {
                    /* @see java.lang.Thread#run() */
                    public void run ()
                    {
                        try
                        {
                            final Image tmpImage = scaledImage;
                            if (tmpImage != null)
                            {
                                // release the previous image on the Swing thread
                                Debug.swingInvokeLater (new Runnable () {
                                    public void run ()
                                    {
                                        tmpImage.flush ();
                                    }
                                });
                            }
                            // These values are recorded before scaling. A snapshot taken while
                            // scaling is under way then leaves the recorded time out of date, and
                            // the next paint scales again.
                            scaledImageTime = screenShot.getSnapTime ();
                            scaledImageWidth = sScreen.width;
                            scaledImageHeight = sScreen.height;
                            
                            scaledImage = screenShot.getScaledImage (aScreen,
                                    scaledImageWidth, scaledImageHeight,
                                    AppShareDebug.REGION_SCALE.show ());
                    
                            RegionBrowser.this.repaint ();
                        } catch (Throwable t)
                        {
                            Debug.message (this, "run (for RegionBrowser.paintComponent)", Debug.getStackTrace (t));
                            scaledImage = null;
                        }  finally
                        {
                            // Clearing this in finally lets a later paint start a new scaler even
                            // after a failure.
                            scalerThread = null;
                        }
                    }
                };
                scalerThread.setDaemon (true);
                scalerThread.start ();
            
            }
            
            if (scaledImage != null)
            {
                g2.drawImage (scaledImage, 0, 0, null);
            }
        }
        
        // In wire-frame mode, the region backdrop goes down before the windows, so windows paint
        // over it.
        if (wireframe && (sRegion != null))
        {
            g2.setColor (inBackground);
            g2.fillRect (sRegion.x, sRegion.y, sRegion.width, sRegion.height);
        }
        
        
        // Recall painting proceeds in a back-to-front, so the last window in the list
        // is obscured by prior ones (if any).
        final Rectangle[] paintList = sWindow;
        boolean obscured;
        // The list runs back to front: the last window is painted first and index 0 ends up on
        // top.
        windowLoop: for (int i = paintList.length - 1; i >=  0; i--)
        {
            r.setBounds (paintList[i]);
            clip (r, sScreen);
            
            if (r.width <= 0 || r.height <= 0)
            {
                continue;
            }
            
            if (wireframe)
            {
                // Paint the window, highlighting the part inside the region.
                if (sRegion == null)
                {
                    paintOut (g2, r);
                } else
                {
                    if (sRegion.intersects (r))
                    {
                        paintOut (g2, r);
                        paintIn (g2, sRegion.intersection (r));
                    } else
                    {
                        paintOut (g2, r);
                    }
                }
            } else
            {
                // Check whether the window is obscured entirely by one drawn later.
                obscured = false;
                for (int j = i - 1; j >= 0; j--)
                {
                    if (paintList[j].intersection (r).equals (r))
                    {
                        obscured = true;
                        break;
                    }
                }
            }
        }
            
        // Once all windows have been painted, shade and outline the
        // current region.

        if (sRegion != null && !sRegion.isEmpty () &&
                sRegion.intersects (sScreen))
        {
            if (!wireframe)
            {
                g2.setColor (outSelectAlpha);
                
                // Left and right bands cover the full height. Top and bottom bands cover only the
                // region's width, so no area is shaded twice and the translucent colour stays
                // even.
                if (sRegion.x > 0) g2.fillRect (0, 0, sRegion.x, sScreen.height);
                if ((sRegion.x + sRegion.width) < sScreen.width)
                {
                    g2.fillRect (sRegion.x + sRegion.width, 0, sScreen.width - sRegion.x - sRegion.width, sScreen.height);
                }
                
                if (sRegion.y > 0) g2.fillRect (sRegion.x, 0, sRegion.width, sRegion.y);
                if ((sRegion.y + sRegion.height) < sScreen.height)
                {
                    g2.fillRect (sRegion.x, sRegion.y + sRegion.height, sRegion.width, sScreen.height - sRegion.y - sRegion.height);
                }

                g2.setColor (inSelectAlpha);
                g2.fillRect (sRegion.x, sRegion.y, sRegion.width, sRegion.height);
            }
            
            g2.setColor (getForeground ());
            // drawRect covers width+1 by height+1 pixels, so the outline sits just around the
            // filled area.
            g2.drawRect (sRegion.x, sRegion.y, sRegion.width, sRegion.height);
        }
    }

    private void paintIn (Graphics g, Rectangle r) 
    {
        g.setColor (inFillColor);
        g.fillRect (r.x, r.y, r.width, r.height);
        g.setColor (inEdgeColor);
        g.drawRect (r.x, r.y, r.width, r.height);
    }
    
    private void paintOut (Graphics g, Rectangle r) 
    {
        g.setColor (outFillColor);
        g.fillRect (r.x, r.y, r.width, r.height);
        g.setColor (outEdgeColor);
        g.drawRect (r.x, r.y, r.width, r.height);
    }
    

    /** Update the rescaled rectangles based on the current component size */
    private void rescale ()
    {
        Dimension scr = Toolkit.getDefaultToolkit ().getScreenSize ();
        Dimension size = getSize ();
        Insets insets = getInsets ();
        
        size.width -= insets.left + insets.right;
        size.height -= insets.top + insets.bottom;
        
        // The smaller axis ratio is used so the whole screen fits while keeping its aspect. For
        // example, a 400x200 inner area and a 1600x1200 screen give 0.25 and about 0.167, so 0.167
        // is used.
        float xFactor = (float)size.width / (float)scr.width;
        float yFactor = (float)size.height / (float)scr.height;
        float factor;
        if (xFactor < yFactor)
        {
            factor = xFactor;
        } else
        {
            factor = yFactor;
        }
        
        // Rescaled copies are rebuilt only when the factor really changes; the tolerance ignores
        // float noise. The screen size is re-read here, so a resolution change is picked up on the
        // next paint after a resize.
        if (Math.abs (factor - scale) > .0001)
        {
            scale = factor;
            aScreen = new Rectangle (ORIGIN, scr);
            sScreen = getScaled (aScreen, sScreen);
            sRegion = getScaled (aRegion, sRegion);
            for (int i = 0; i < aWindow.length; i++)
            {
                // This indexing requires sWindow to be as long as aWindow. setWindows replaces
                // sWindow whenever the lengths differ.
                sWindow[i] = getScaled (aWindow[i], sWindow[i]);
            }
        }
    }
    
    /**
     * Returns the rectangle made scaled.
     * The output rectangle is reused if non-null.
     */
    private Rectangle getScaled (Rectangle in, Rectangle out)
    {
        if (in == null) return null;

        if (out == null)
        {
            out = new Rectangle ();
        }
        out.setBounds (getScaled (in.x), getScaled (in.y),
            getScaled (in.width), getScaled (in.height));
        return out;
    }

    /**
     * Returns the rectangle made un-scaled.
     * The output rectangle is reused if non-null.
     */
    private Rectangle getUnscaled (Rectangle in, Rectangle out)
    {
        if (in == null) return null;

        if (out == null)
        {
            out = new Rectangle ();
        }
        
        out.setBounds (getUnscaled (in.x), getUnscaled (in.y),
            getUnscaled (in.width), getUnscaled (in.height));
        return out;
    }

    /** Returns the point made scaled */
    private Point getScaled (Point in, Point out)
    {
        if (in == null) return null;

        if (out == null)
        {
            out = new Point (in);
        }
        out.x = getScaled (in.x);
        out.y = getScaled (in.y);
        return out;
    }

    /** Returns the point made un-scaled */
    private Point getUnscaled (Point in, Point out)
    {
        if (in == null) return null;

        if (out == null)
        {
            out = new Point (in);
        }
        out.x = getUnscaled (in.x);
        out.y = getUnscaled (in.y);
        return out;
    }

    /** Returns the given horizontal or vertical dimension made scaled. */
    private int getScaled (int d)
    {
        // Scaling truncates toward zero. At scale 0.2, an x of 1283 becomes 256. scale stays 0
        // until the first paint sets it through rescale.
        return (int)(d * scale);
    }

    /**
     * Returns the given horizontal or vertical scaled dimension made
     * un-scaled.
     */
    private int getUnscaled (int d)
    {
        // This is the inverse of getScaled(int). Because of truncation, a round trip may lose up
        // to about 1/scale actual pixels.
        return (int)(d / scale);
    }

    /** Returns the point at the given corner. */
    private Point getCorner (Rectangle rect, int which)
    {
        switch (which)
        {
        case MODE_NE:
            return new Point (rect.x + rect.width, rect.y);
        case MODE_NW:
            return new Point (rect.x, rect.y);
        case MODE_SE:
            return new Point (rect.x + rect.width, rect.y + rect.height);
        case MODE_SW:
            return new Point (rect.x, rect.y + rect.height);
        default:
            // May be modes falling in between corners -- ignore.
            return null;
        }
    }

    /**
     * Clips the given input region to fit the clip region.
     * 
     * @return true if clipped.
     */
    private boolean clip (Rectangle in, Rectangle clip)
    {
        // Example with in=(-10,5,30,20) and clip=(0,0,100,100): this gives x1=0, x2=20, y1=5,
        // y2=25, so in becomes (0,5,20,20) and true is returned. A zero width or height from
        // rectangles that only touch still counts as overlap.
        int x1 = Math.max (in.x, clip.x);
        int x2 = Math.min (in.x + in.width, clip.x + clip.width);
        int y1 = Math.max (in.y, clip.y);
        int y2 = Math.min (in.y + in.height, clip.y + clip.height);
        
        int w = x2 - x1;
        int h = y2 - y1;

        boolean clipped = (in.x != x1) || (in.y != y1) || (in.width != w) || (in.height != h);
        
        if (clipped)
        {
            if (w >= 0 && h >= 0)
            {
                in.x = x1;
                in.y = y1;
                in.width = w;
                in.height = h;
            } else
            {
                // No overlap -- collapse to an empty rectangle at the clip origin.
                in.x = clip.x;
                in.y = clip.y;
                in.width = 0;
                in.height = 0;
            }
        }
            
        return clipped; 
    }

    /* @see java.awt.event.MouseMotionListener#mouseMoved(java.awt.event.MouseEvent) */
    public void mouseMoved (MouseEvent e)
    {
        int newMode;
        Insets insets = getInsets ();
        Point pt = new Point (e.getX (), e.getY ());
        pt.x -= insets.left;
        pt.y -= insets.top;
        
        if (sRegion == null)
        {
            newMode = MODE_OUT;
        } else
        {
            // The mode is built by adding one horizontal bit (E=2 or W=4) and one vertical bit
            // (S=8 or N=1) to MODE_IN. For example, a pointer within SLOP of both the right and
            // bottom edges gives 0+2+8 = 10 = MODE_SE. A pointer near only one edge gives that
            // edge's mode. The right edge is tested before the left and the bottom before the top,
            // so on a region at most 2 pixels wide or high the E or S edge wins.
            newMode = MODE_IN;
            if (Math.abs (pt.x - (sRegion.x + sRegion.width)) <= SLOP)
            {
                newMode += MODE_E;
            } else if (Math.abs (pt.x - sRegion.x) <= SLOP)
            {
                newMode += MODE_W;
            }
            if (Math.abs (pt.y - (sRegion.y + sRegion.height)) <= SLOP)
            {
                newMode += MODE_S;
            } else if (Math.abs (pt.y - sRegion.y) <= SLOP)
            {
                newMode += MODE_N;
            }
            
            // A pointer that matched no edge is only "in" if it lies inside the region. A pointer
            // within SLOP just outside an edge still counts as being on that edge.
            if (newMode == MODE_IN && !sRegion.contains (pt))
            {
                newMode = MODE_OUT;
            }
        }
        
        // While disabled, the mode stays MODE_DISABLED and the cursor is left alone. The mode the
        // pointer would have is kept in savedMode so that setEnabled(true) restores a cursor
        // matching the pointer's position.
        if (mode == MODE_DISABLED)
        {
            savedMode = newMode;
        } else if (newMode != mode)
        {
            mode = newMode;
            setCursor (cursors[mode]);
        }
        
        if (zoomer.isVisible ())
        {
            Point uPt = getUnscaled (pt, null);
            zoomer.centerOn (uPt, e.getPoint ());
        }
    }

    /* @see java.awt.event.MouseMotionListener#mouseDragged(java.awt.event.MouseEvent) */
    public void mouseDragged (MouseEvent e)
    {
        if (mode == MODE_DISABLED) return;
        
        Insets insets = getInsets ();
        Point pt = new Point (e.getX (), e.getY ());
        pt.x -= insets.left;
        pt.y -= insets.top;
        
        if (AppShareDebug.REGION_DRAG.show ())
        {
            Debug.message (this, "mouseDragged", "@" + pt.x + "," + pt.y + " " + e.paramString ());
        }

        Point uPt = getUnscaled (pt, null);
        boolean changed = false;
        
        // Events outside the miniature screen are dropped before last is updated. The next in-view
        // event therefore measures its delta from the last in-view point.
        if (!sScreen.contains (pt)) return; // user moved out of view.
        
        // A press and release with no change in position is still treated as a click, not a drag.
        if (last != null && !pt.equals (last))
        {
            didDrag = true;
        }
        
        // With no region yet, the drag starts from a zero-sized region at the press point. Because
        // setRegion turns null into an empty rectangle, this only happens before any region has
        // been set.
        if (aRegion == null)
        {
            if (last != null)
            {
                sRegion = new Rectangle (last, new Dimension (0, 0));
            } else
            {
                sRegion = new Rectangle (pt, new Dimension (0, 0));
            }
            aRegion = getUnscaled (sRegion, aRegion);
        }
        
        // Moving uses the delta since the previous drag event, not since the press. This works
        // because last is advanced at the end of every handled drag. Each scaled pixel becomes
        // about 1/scale actual pixels, truncated toward zero.
        if (mode == MODE_IN)
        {
            int dx = getUnscaled (pt.x - last.x);
            int dy = getUnscaled (pt.y - last.y);
            aRegion.translate (dx, dy);
            // These clamps keep a moved region on screen without changing its size, so the move
            // stops at the screen edges rather than shrinking the region.
            if (aRegion.x < 0)
            {
                aRegion.x = 0;
            }
            if (aRegion.y < 0)
            {
                aRegion.y = 0;
            }
            if (aRegion.x + aRegion.width > aScreen.width)
            {
                aRegion.x = aScreen.width - aRegion.width;
            }
            if (aRegion.y + aRegion.height > aScreen.height)
            {
                aRegion.y = aScreen.height - aRegion.height;
            }
        } else if ((mode == MODE_S) || (mode == MODE_N))
        {
            // slide edge vertically
            if (anchor == null)
            {
                if (mode == MODE_S)
                {
                    anchor = getCorner (aRegion, MODE_NW);
                } else
                {
                    anchor = getCorner (aRegion, MODE_SW);
                }
            }
            // Taking min and abs lets the pointer cross the anchor and flip the region. With
            // anchor.y=100, a pointer at 60 gives y=60, h=40, and a pointer at 130 gives y=100,
            // h=30.
            int y = Math.min (anchor.y, uPt.y);
            int h = Math.abs (anchor.y - uPt.y);
            aRegion.setBounds (aRegion.x, y, aRegion.width, h);
        } else if ((mode == MODE_E) || (mode == MODE_W))
        {
            // slide edge horizontally
            if (anchor == null)
            {
                if (mode == MODE_E)
                {
                    anchor = getCorner (aRegion, MODE_NW);
                } else
                {
                    anchor = getCorner (aRegion, MODE_NE);
                }
            }
            int x = Math.min (anchor.x, uPt.x);
            int w = Math.abs (anchor.x - uPt.x);
            aRegion.setBounds (x, aRegion.y, w, aRegion.height);
        } else
        {
            // resizing on a corner or outside
            if (anchor == null)
            {
                switch (mode)
                {
                case MODE_SW:
                    anchor = getCorner (aRegion, MODE_NE);
                    break;
                case MODE_SE:
                    anchor = getCorner (aRegion, MODE_NW);
                    break;
                case MODE_NE:
                    anchor = getCorner (aRegion, MODE_SW);
                    break;
                case MODE_NW:
                    anchor = getCorner (aRegion, MODE_SE);
                    break;
                // When dragging from outside the region, the anchor is the unscaled press point.
                // On the first drag event, last still holds the point stored by mousePressed.
                case MODE_OUT:
                    anchor = getUnscaled (last, null);
                    break;
                default:
                    break;
                }
            }
            
            int x = Math.min (anchor.x, uPt.x);
            int y = Math.min (anchor.y, uPt.y);
            int w = Math.abs (anchor.x - uPt.x);
            int h = Math.abs (anchor.y - uPt.y);
            aRegion.setBounds (x, y, w, h);
        }
        
        // Every drag result is clipped to the actual screen and only then scaled down, so sRegion
        // always mirrors the clipped aRegion.
        clip (aRegion, aScreen);
        sRegion = getScaled (aRegion, sRegion);

        fireRegionChanged ();
        
        last = pt;
        repaint ();
        
        if (zoomer.isVisible ())
            zoomer.centerOn (uPt, e.getPoint ());
    }

    /* @see java.awt.event.MouseListener#mouseClicked(java.awt.event.MouseEvent) */
    public void mouseClicked (MouseEvent e)
    {
        // Clicks are handled in mouseReleased.
    }

    /* @see java.awt.event.MouseListener#mousePressed(java.awt.event.MouseEvent) */
    public void mousePressed (MouseEvent e)
    {
        if (mode == MODE_DISABLED) return;
        
        Insets insets = getInsets ();
        Point pt = new Point (e.getX (), e.getY ());
        pt.x -= insets.left;
        pt.y -= insets.top;
        
        if (AppShareDebug.REGION_DRAG.show ())
        {
            Debug.message (this, "mousePressed", "@" + pt.x + "," + pt.y + " " + e.paramString ());
        }
        
        didDrag = false;
        last = pt;
        anchor = null;
    }

    /* @see java.awt.event.MouseListener#mouseReleased(java.awt.event.MouseEvent) */
    public void mouseReleased (MouseEvent e)
    {
        if (mode == MODE_DISABLED) return;
        
        Insets insets = getInsets ();
        Point pt = new Point (e.getX (), e.getY ());
        pt.x -= insets.left;
        pt.y -= insets.top;
        
        if (AppShareDebug.REGION_DRAG.show ())
        {
            Debug.message (this, "mouseReleased", "@" + pt.x + "," + pt.y + " " + e.paramString ());
        }
        
        last = null;
        anchor = null;
        
        // Recover focus so key pressing is always recovered.
        requestFocus ();
        
        // A drag already updated the region and notified listeners as it went, so the release adds
        // nothing.
        if (didDrag)
        {
            // NOOP, since handled in mouseDragged
            return;
        }
        
        int numClicks = e.getClickCount ();
        if (numClicks == 1)
        {
            // A single-click sets the region to any window rectangle if the
            // pointer is on/in the box
            if (sRegion != null && sRegion.contains (pt))
            {
                // Already set -- keep (edge case)
                return;
            }
            
            Rectangle[] winList =  sWindow;
            
            // Windows are hit-tested from index 0, the topmost painted, so the front window under
            // the pointer wins.
            for (int i = 0; i < winList.length; i++)
            {
                if (winList[i].contains (pt))
                {
                    // Shift extends the existing region to the union with the clicked window,
                    // instead of replacing it.
                    if (e.isShiftDown () && (aRegion != null) && !aRegion.isEmpty ())
                    {
                        // extend the region to include the window
                        aRegion = aRegion.union (aWindow[i]);
                        clip (aRegion, aScreen);
                        sRegion = getScaled (aRegion, sRegion);
                    } else
                    {
                        aRegion = new Rectangle (aWindow[i]);
                        clip (aRegion, aScreen);
                        sRegion = getScaled (aRegion, sRegion);
                    }
                    
                    // The window counts as selected only if clipping left the region exactly equal
                    // to it.
                    if( aRegion.equals(aWindow[i]) )
                        selectedRectIdx = i;
                    else
                        selectedRectIdx = -1;
                    
                    // update the mode and cursor for the new region
                    mouseMoved (e);
                    fireRegionChanged ();
                    repaint ();
                    return;
                }
            }
            
            // selected but no window -- must remove region
            setRegion( null );
            selectedRectIdx = -1;
        } else if (numClicks == 2)
        {
            // Double-clicked -- tell subscribers.
            // Translate the mouse modifiers into action modifiers.
            int mouseMods = e.getModifiers ();
            // Each mouse modifier bit is translated to the matching ActionEvent bit.
            int actionMods = 0;
            
            if ((mouseMods & InputEvent.META_MASK) != 0) actionMods |= ActionEvent.META_MASK;
            if ((mouseMods & InputEvent.SHIFT_MASK) != 0) actionMods |= ActionEvent.SHIFT_MASK;
            if ((mouseMods & InputEvent.ALT_MASK) != 0) actionMods |= ActionEvent.ALT_MASK;
            if ((mouseMods & InputEvent.CTRL_MASK) != 0) actionMods |= ActionEvent.CTRL_MASK;

            fireActionPerformed (DOUBLE_CLICK_ID, DOUBLE_CLICK_CMD, actionMods);
        }
    }

    /**
     * Tells listeners various actions.
     * 
     * @see #addActionListener(ActionListener)
     * 
     * @param id
     *            The ActionEvent constant representing the action type -- for
     *            example {@link ActionEvent#ACTION_PERFORMED} for clicked
     *            buttons.
     * @param cmd
     *            The action command string (if applicable) to distinguish
     *            various types of actions within the ID type (for example
     *            button names).
     * @param modifiers
     *            The Event-specific modifiers associated with this action --
     *            typically the keys that were pressed.
     */
    private void fireActionPerformed (int id, String cmd, int modifiers)
    {
        ActionEvent e;
        e = new ActionEvent (this, id, cmd, modifiers);
        
        for (Iterator i = actionListeners.iterator (); i.hasNext ();)
        {
            ActionListener l = (ActionListener)i.next ();
            
            try
            {
                l.actionPerformed (e);
            } catch (Exception ex)
            {
                Debug.exception (this, "fireActionPerformed", ex, true);
            }            
        }
    }
    



    /* @see java.awt.event.MouseListener#mouseEntered(java.awt.event.MouseEvent) */
    public void mouseEntered (MouseEvent e)
    {
    }

    /* @see java.awt.event.MouseListener#mouseExited(java.awt.event.MouseEvent) */
    public void mouseExited (MouseEvent e)
    {
    }

    /**
     * A floating pane that shows a zoomed-in region of the
     * underlying screen shot.
     */
    private class ZoomPanel
        extends JPanel
    {
        /**
         * origBounds is the actual-screen area shown in the panel, one screen pixel per panel
         * pixel, so the zoom factor is 1/scale.
         */
        private Rectangle origBounds = new Rectangle ();
        private Rectangle imgBounds = new Rectangle ();
        private int drawX = 0;
        private int drawY = 0;
        private Image img = null;
        private Color lineColour = CompatibleColor.makeColor (Color.black, 128);
        
        ZoomPanel (int w, int h)
        {
            setSize (w, h);
            setPreferredSize (new Dimension (w, h));
            setMaximumSize (new Dimension (w, h));
            setMinimumSize (new Dimension (w, h));
            
            origBounds.setBounds (0, 0, w, h);
            setBorder (BorderFactory.createLineBorder (Color.DARK_GRAY, 1));
        }
        
        /**
         * Disposes of any resources or references held by this object.
         */
        void dispose ()
        {
            if (img != null)
            {
                img.flush ();
            }
            
            img = null;
            imgBounds.setBounds (0, 0, 0, 0);
        }
        
        /* @see java.awt.Component#setBounds(int, int, int, int) */
        public void setBounds (int x, int y, int w, int h)
        {
            Rectangle bounds = getBounds ();
            if (w != bounds.width || h != bounds.height)
            {
                setPreferredSize (new Dimension (w, h));
                setMaximumSize (new Dimension (w, h));
                setMinimumSize (new Dimension (w, h));
            }
            
            // specified in scaled bounds
            Point centre = new Point (x + w / 2, y + h / 2);
            Point orig = getUnscaled (centre, null);
            origBounds.setBounds (orig.x - (w / 2), orig.y - (h / 2), w, h);
            repaint ();
            super.setBounds (x, y, w, h);
        }
        
        /**
         * Centres the zoomer on the given unscaled position, placing the
         * panel around the given scaled position.
         * <p/>
         * Cheaper than setBounds, so we can be a bit lazy when the mouse is
         * dragging.
         */
        void centerOn (Point orig, Point scaled)
        {
            // Returns early when the centre is unchanged. Otherwise it calls super.setBounds so
            // the overridden setBounds does not recompute origBounds from the scaled position.
            int x = orig.x - origBounds.width/2;
            int y = orig.y - origBounds.height/2;
            
            if (x == origBounds.x && y == origBounds.y)
            {
                // already centred here
                return;
            }
            
            origBounds.setLocation (x, y);
            super.setBounds (scaled.x - origBounds.width / 2, scaled.y - origBounds.height / 2, origBounds.width, origBounds.height);
            repaint ();
        }
        
        /* @see javax.swing.JComponent#paintComponent(java.awt.Graphics) */
        public void paintComponent (Graphics g)
        {
            if (!isShowing ()) return;
            
            Rectangle bounds = getBounds ();
            bounds.y = bounds.x = 0;
            
            Insets ins = getInsets ();
            bounds.x += ins.left;
            bounds.y += ins.top;
            bounds.width -= ins.left + ins.right;
            bounds.height -= ins.top + ins.bottom;
            
            g.clearRect (bounds.x, bounds.y, bounds.width, bounds.height);
            
            if (useSnapShot && screenShot.hasSnapshot ())
            {
                // logic to see if background image needs a refresh
                if ((img == null) || !imgBounds.equals (origBounds))
                {
                    try
                    {
                        drawX = drawY = 0;
                        
                        // make copy to avoid calling virtual getBounds () again and again
                        Rectangle area = screenShot.getBounds ();
                        Rectangle clipped = area.intersection (origBounds);
                        
                        // The requested area is cut to the snapshot bounds. drawX and drawY shift
                        // the image by the part cut off on the top or left; for example,
                        // origBounds.x=-5 gives drawX=5.
                        if (!clipped.isEmpty ())
                        {
                            img = screenShot.getImage (clipped);
                            imgBounds.setBounds (clipped);
                            
                            if (origBounds.x < clipped.x)
                                drawX = clipped.x - origBounds.x;
                            if (origBounds.y < clipped.y)
                                drawY = clipped.y - origBounds.y;
                        }
                    } catch (Throwable t)
                    {
                        img = null;
                        imgBounds.setBounds (0, 0, 0, 0);
                        Debug.exception (this, "paintComponent", t, true,
                                "Getting image for " + origBounds +
                                " from " + screenShot);
                    }
                }
                
                if (img != null)
                {
                    g.drawImage (img, drawX, drawY, null);
                    img.flush ();
                }
            }
            
            // Take a copy of the current sharable region in regular scale
            // and if it intersects the clip area, re-compute its position.
            Rectangle r = (aRegion != null) ? new Rectangle (aRegion) : new Rectangle ();
            // The region outline is drawn 2 pixels thick, and only when one of its edges falls
            // inside the zoomed area.
            if (intersectsEdge (origBounds, r))
            {
                r.translate (-origBounds.x, -origBounds.y);
                g .setColor (lineColour);
                g .drawRect (r.x, r.y, r.width, r.height);
                g .drawRect (r.x - 1, r.y - 1, r.width + 2, r.height + 2);
            }
        }
        
        /**
         * Similar to {@link Rectangle#intersects(Rectangle)} except
         * matching on edges.
         * 
         * @param area
         *            The area being inquired.
         * @param bounds
         *            The bounds to test.
         * @return True if any of the edges of the bounds lie within the
         *         area. False if they don't collide.
         */
        private boolean intersectsEdge (Rectangle area, Rectangle bounds)
        {
            if (area.isEmpty ()) return false;
            if (!area.intersects (bounds)) return false;
            
            // Right and bottom coordinates are inclusive, hence the -1. If the area lies wholly
            // inside bounds with no edge crossing it, the result is false. For example, area
            // (0,0,16,16) inside bounds (-10,-10,40,40) gives false.
            int areaRight = area.x + area.width - 1;
            int areaBottom = area.y + area.height - 1;
            int edgeRight = bounds.x + bounds.width - 1;
            int edgeBottom = bounds.y + bounds.height - 1;
            
            if ((bounds.x >= area.x) && (bounds.x <= areaRight)) return true;
            if ((edgeRight >= area.x) && (edgeRight <= areaRight)) return true;
            if ((bounds.y >= area.y) && (bounds.y <= areaBottom)) return true;
            if ((edgeBottom >= area.y) && (edgeBottom <= areaBottom)) return true;
            
            return false;
        }
    }
}

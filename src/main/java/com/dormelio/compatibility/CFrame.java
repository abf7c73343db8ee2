package com.dormelio.compatibility;

import com.dormelio.platform.Platform;

import java.awt.GraphicsConfiguration;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JFrame;

/**
 * A "compatibility" version of <code>javax.swing.JFrame</code> that allows
 *  multi-version operations to be done while using only one codebase.
 * @see javax.swing.JFrame
 * @see java.awt.Frame
 * @see java.awt.Window
 * @see java.awt.Container
 * @see java.awt.Component
 */
public class CFrame
    extends JFrame
{
    /**
     * Root pane client property key read and written by setModified and isModified.
     */
    private static final String WINDOW_MODIFIED_PROP = "windowModified";

    // Construction

    /**
     * Creates a new instance of CFrame
     */
    public CFrame()
    {
        super();
    }
    
    /**
     * Creates a new instance of CFrame with the title specified
     */
     public CFrame(String title)
     {
         super(title);
     }
 
    /**
     * Creates a new instance of CFrame in the specified GraphicsConfiguration
     */
    public CFrame(GraphicsConfiguration gc)
    {
        super(gc);
    }

    /**
     * Creates a new instance of CFrame with the title specified, 
     * in the specified GraphicsConfiguration
     */
    public CFrame(String title, GraphicsConfiguration gc)
    {
        super(title, gc);
    }

    // Undecorated implementation
    
    private static final boolean HAS_UNDECORATED = Platform.checkJavaVersion("1.4+");
    
    /**
     * True on Java 1.4 or later; on older runtimes isUndecorated always returns false and
     * setUndecorated does nothing.
     */
    public static boolean isUndecoratedImplemented()
    {
        return HAS_UNDECORATED;
    }
    
    public boolean isUndecorated()
    {
        if (!HAS_UNDECORATED) return false;
        
        try
        {
            return super.isUndecorated();
        }
        catch (Throwable ignored) 
        {
            return false;
        }
    }

    public void setUndecorated(boolean b)
    {
        if (!HAS_UNDECORATED) return;
        
        // Anything thrown is swallowed, including the IllegalComponentStateException Frame throws
        // once it is displayable, so the call then has no effect.
        try
        {
            super.setUndecorated(b);
        }
        catch (Throwable ignored) 
        { /* consume */ }
    }
    
    // *** MacOS JRE bug workaround ********************************************

    /**
     * For a range of MacOS JRE 1.4 releases the location of the window is
     * taken from <code>getLocationOnScreen()</code>, and all location and
     * bounds manipulations of the window are tracked as a fallback for when
     * the screen location cannot be retrieved.
     */
    private static final boolean MAC_GET_LOC_BUG = 
                (Platform.getOS() == Platform.OS_MAC_OS_X) && 
                (Platform.checkJREVersion("1.4.1_01-40+")) && 
                (!Platform.checkJREVersion("1.4.2_05-141.4+"));
    
    /**
     * Last location set through setLocation or setBounds or read by getLocationOnScreen; null
     * until one of these runs, and only kept while MAC_GET_LOC_BUG is true.
     */
    private Point lastKnownLoc = null;
    
    /**
     * The size always comes from the superclass; only the location is replaced, and if both the
     * screen location and lastKnownLoc are unavailable the superclass location stays.
     */
    public Rectangle getBounds()
    {
        Rectangle bounds = super.getBounds();
        
        if (MAC_GET_LOC_BUG)
        {
            try
            {
                // Calls the override below, which also records the point in lastKnownLoc; it
                // throws while the frame is not showing.
                Point screenLoc = getLocationOnScreen();
                
                bounds.setLocation(screenLoc);
            }
            catch (Throwable t) 
            { 
                if (lastKnownLoc != null) bounds.setLocation(lastKnownLoc); 
            }
        }
        
        return bounds;
    }

    public Point getLocation()
    {
        if (MAC_GET_LOC_BUG)
        {
            try
            {
                return super.getLocationOnScreen();
            }
            catch (Throwable t) 
            { 
                // Returns a copy so callers cannot change lastKnownLoc.
                if (lastKnownLoc != null) 
                    return new Point(lastKnownLoc);
            }
        }
        
        return super.getLocation();
    }
    
    public void setLocation(int x, int y)
    {
        super.setLocation(x, y);

        if (MAC_GET_LOC_BUG)
        {
            if (lastKnownLoc == null)
                lastKnownLoc = new Point(x, y);
            else
                lastKnownLoc.setLocation(x, y);
        }
    }
    
    public void setBounds(int x, int y, int w, int h)
    {
        super.setBounds(x, y, w, h);
        
        if (MAC_GET_LOC_BUG)
        {
            if (lastKnownLoc == null)
                lastKnownLoc = new Point(x, y);
            else
                lastKnownLoc.setLocation(x, y);
        }
    }

    /**
     * If the superclass throws because the frame is not showing, lastKnownLoc is left unchanged.
     */
    public Point getLocationOnScreen()
    {
        Point p = super.getLocationOnScreen();
        
        if (MAC_GET_LOC_BUG)
        {
            if (lastKnownLoc == null)
                lastKnownLoc = new Point(p);
            else
                lastKnownLoc.setLocation(p);
        }
        
        return p;
    }

    
    // *** MacOS JRE 1.4+ Window "Modified" Property Support ******************

    /**
     * Sets the "modified" property of this window on the Mac OS platforms using Java 1.4.x or later.
     * 
     * @param b true to indicate the window is modified, false otherwise
     */
    public void setModified(boolean b)
    {
        // Stored as a Boolean; isModified treats a missing or non-Boolean value as false.
        getRootPane().putClientProperty(WINDOW_MODIFIED_PROP, (b) ? Boolean.TRUE : Boolean.FALSE);
    }
    
    /**
     * Retrieves the "modified" property of this window on the Mac OS platforms using Java 1.4.x or later.
     * 
     * @return true if the window is modified, false otherwise
     */
    public boolean isModified()
    {
        Object val = getRootPane().getClientProperty(WINDOW_MODIFIED_PROP);
        
        return (val instanceof Boolean) ? ((Boolean) val).booleanValue() : false; 
    }

}

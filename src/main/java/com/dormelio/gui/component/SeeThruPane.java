package com.dormelio.gui.component;

import com.dormelio.gui.imageLoading.ScreenSnapshot;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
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
 * A panel that paints the most recent snapshot of the screen area beneath
 * it, giving the appearance of being see-through. Parts of the pane not
 * covered by the snapshot are painted black; without a snapshot the pane
 * is painted gray. It repaints whenever its top-level component moves.
 */
public class SeeThruPane extends JPanel
{
    /**
     * Determines if screen snapshots are available.
     * @return TRUE iff screen snapshots are enabled
     */
    public static boolean isAvailable()
    {
        return ScreenSnapshot.isAvailable();
    }
    
    /** Captured snapshot of the screen area seen by this pane. */
    private ScreenSnapshot snapshot = null;
    
    /** Registered listener to receive move events from the host frame. */
    private ComponentListener clisten = null;
    
    /** Top-level (window or frame) component in which this pane is found. */
    private Component topWin = null;
    
    /**
     * Creates the pane and, if snapshots are available, the snapshot
     * handler for it.
     */
    public SeeThruPane()
    {
        initComponents();
        
        // Without snapshot support the field stays null and the pane always paints plain gray.
        if (isAvailable())
        {
            snapshot = new ScreenSnapshot();
        }
    }
    
    /**
     * Registers a component listener to receive move events from our top-level
     * component (typically a Frame or Dialog).
     * @throws IllegalStateException if already registered or not in a
     *     container
     */
    public void register()
    {
        // Refused because a second call would add a second listener to the window.
        if (topWin != null)
        {
            throw new IllegalStateException(
                    "Component Listener already registered on top-level "
                    + "component: " + topWin);
        }
        // findTop needs a parent, so registering only works once the pane is inside a container.
        topWin = findTop();
        if (topWin == null)
        {
            throw new IllegalStateException(
                    "Component not in a container.");
        }
        clisten = new ComponentAdapter()
        {
            @Override
            public void componentMoved(ComponentEvent e)
            {
                frameMoved(e);
            }
        };
        topWin.addComponentListener(clisten);
    }
    
    /**
     * Deregisters this panel as a ComponentListener to updates from its
     * containing component.
     */
    public void deregister()
    {
        // Calls before register, or repeated calls, do nothing.
        if ((topWin == null) || (clisten == null))
        {
            return;
        }
        // The fields are cleared even if removal throws, so register can be used again afterward.
        try
        {
            topWin.removeComponentListener(clisten);
        }
        finally
        {
            topWin = null;
            clisten = null;
        }
    }
    
    /**
     * Returns whether this pane is registered for move events from its
     * top-level component.
     * @return TRUE iff top-level component changes are being listened for
     */
    public boolean isRegistered()
    {
        return ((topWin != null) && (clisten != null));
    }
    
    /**
     * Manually triggers an update of the screen image at the current
     * location.
     * @return the snapshot result, or TRUE if snapshots are not available
     */
    public boolean refresh()
    {
        if (snapshot != null)
        {
            return snapshot.takeSnapshot();
        }
        else
        {
            return true;
        }
    }
    
    /**
     * Clears the current screenshot image for this pane.
     */
    public void clearSnapshot()
    {
        if (snapshot != null)
        {
            snapshot.clear();
        }
    }
    
    /**
     * Returns the screenshot handler for this pane.
     * @return the screenshot handler instance, or null if not available
     */
    public ScreenSnapshot getSnapshot()
    {
        return snapshot;
    }
    
    /**
     * Retrieves the latest screen image.
     * @return the latest captured image or null
     */
    public Image getImage()
    {
        // An empty snapshot returns null instead of being asked for an image.
        if ((snapshot != null) && (snapshot.hasSnapshot()))
        {
            return snapshot.getImage();
        }
        else
        {
            return null;
        }
    }
    
    /**
     * Retrieves the latest screen image of an area.
     * @param area  the area desired
     * @return the latest captured image or null
     */
    public Image getImage(Rectangle area)
    {
        if ((snapshot != null) && (snapshot.hasSnapshot()))
        {
            return snapshot.getImage(area);
        }
        else
        {
            return null;
        }
    }
    
    /**
     * Initialize all components.
     */
    private void initComponents()
    {
        setDoubleBuffered(false);
    }
    
    /**
     * Finds the top-level component (the enclosing window, or the outermost
     * container) that we should listen to.
     *
     * @return  the component, or null if we have no parent
     */
    private Component findTop()
    {
        Component c = getParent();
        if (c == null)
        {
            return null;
        }
        
        // Stops at the first Window ancestor, or at the outermost container when there is none.
        for (; !(c instanceof Window) && (c.getParent() != null);
                c = c.getParent())
        {
            // Empty loop
        }
        
        return c;
    }
    
    /**
     * Removes the move listener and clears the snapshot when this panel
     * is removed.
     */
    @Override
    public void removeNotify()
    {
        // Cleanup runs even if the superclass throws, so a removed pane keeps no listener on its
        // old window and holds no image.
        try
        {
            super.removeNotify();
        }
        finally
        {
            deregister();
            clearSnapshot();
        }
    }
    
    /**
     * Fills the pane with the latest screen grab image.
     *
     * @param   g  The graphics context to use.
     */
    @Override
    public void paintComponent(Graphics g)
    {
        try
        {
            super.paintComponent(g);
        }
        catch (Exception ex)
        {
            // Swallow this, we'll compensate for the component's true state
            // in the code below.
        }
        
        // getDisplayBounds needs the on-screen location, which is only available while the pane is
        // showing.
        if (!isShowing())
        {
            return;
        }
        
        // Inner area in the pane's own coordinates: origin at the insets, size reduced by them.
        Rectangle bounds = getBounds();
        Insets ins = getInsets();
        bounds.x = ins.left;
        bounds.y = ins.top;
        bounds.width -= ins.left + ins.right;
        bounds.height -= ins.top + ins.bottom;
        
        Rectangle screenBounds = getDisplayBounds();
        Rectangle clip = null;
        
        if ((snapshot != null) && (snapshot.hasSnapshot()))
        {
            // Only the part of the snapshot that overlaps the pane's current screen area is drawn.
            // After a move, the old snapshot may cover part of the pane or none of it.
            clip = snapshot.getBounds().intersection(screenBounds);
        }
        else
        {
            clip = new Rectangle(screenBounds);
        }
        
        // Empty when the snapshot no longer overlaps the pane, or the pane has no inner area.
        // Nothing is painted then, not even the black or gray fill.
        if (clip.isEmpty())
        {
            return;  // Not visible currently.
        }
        
        if ((snapshot != null) && (snapshot.hasSnapshot()))
        {
            Image img = snapshot.getImage(clip);
            
            // Offset of the snapshot's start within the pane's display area, never negative.
            // Example: the pane area starts at screen x 100 and the snapshot at 110, so imgX is
            // 10.
            int imgX = Math.max(0, snapshot.getBounds().x - screenBounds.x);
            int imgY = Math.max(0, snapshot.getBounds().y - screenBounds.y);
            
            // Paint the parts of the pane not covered by the snapshot black.
            
            if (imgX > bounds.x)
            {
                g.setColor(Color.black);
                g.fillRect(bounds.x, bounds.y, imgX - bounds.x, bounds.height);
            }
            // The drawn image is clip.width wide, not the full snapshot width, so the right strip
            // starts where the clipped image ends.
            if (imgX + clip.width < bounds.x + bounds.width)
            {
                g.setColor(Color.black);
                
                g.fillRect(imgX + clip.width, bounds.y,
                        (bounds.x + bounds.width) - imgX - clip.width,
                        bounds.height);
            }
            
            // The top and bottom strips span only the image's columns; the side strips already
            // cover the full height.
            if (imgY > bounds.y)
            {
                g.setColor(Color.black);
                g.fillRect(imgX, bounds.y, clip.width, imgY - bounds.y);
            }
            if (imgY + clip.height < bounds.y + bounds.height)
            {
                g.setColor(Color.black);
                g.fillRect(imgX, imgY + clip.height, clip.width,
                        (bounds.y + bounds.height) - imgY - clip.height);
            }
            
            g.drawImage(img, imgX, imgY, null);
        }
        else
        {
            g.setColor(Color.gray);
            g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
        }
    }
    
    /**
     * Gets the bounds in screen coordinates for this panel in the screen. This
     * takes into account the insets.
     *
     * @return the inset screen bounds of this pane, but <b>not</b>
     *     any decoration such as a title bar of the containing window
     */
    public Rectangle getDisplayBounds()
    {
        Rectangle bounds = new Rectangle(getBounds());
        Point loc = getScreenLocation();
        bounds.x = loc.x;
        bounds.y = loc.y;
        Insets ins = getInsets();
        bounds.x += ins.left;
        bounds.y += ins.top;
        bounds.width -= ins.left + ins.right;
        bounds.height -= ins.top + ins.bottom;
        return bounds;
    }
    
    /**
     * This is called when the host frame moves.
     *
     * @param   e  the move event
     */
    private void frameMoved(ComponentEvent e)
    {
        // The snapshot is not retaken here. The old image is redrawn against the new screen
        // position until refresh is called.
        repaint();
    }
    
    /**
     * Get the on-screen location of this pane in screen coordinates.
     * If the location cannot be determined, both coordinates are
     * Integer.MIN_VALUE.
     * @return the screen coordinates
     */
    public Point getScreenLocation()
    {
        Point loc = new Point();
        try
        {
            // getLocationOnScreen throws when the component is not showing. Callers get
            // Integer.MIN_VALUE coordinates instead of an exception.
            loc.setLocation(getLocationOnScreen());
            return loc;
        }
        catch (Throwable t)
        {
            loc.setLocation(Integer.MIN_VALUE, Integer.MIN_VALUE);
            return loc;
        }
    }
}

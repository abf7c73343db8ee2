package com.dormelio.vclass.client;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.lang.reflect.Method;

import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JPanel;

/**
 * The Class that handles all of the layout logic for determining and setting
 * regions within the main client window.
 */
public class VClassLayoutMgr
{
    /**
     * The threshold size in pixels below which all resizes are limited to
     */
    public static final int MIN_WIDTH = 200;
    public static final int MIN_HEIGHT = 200;

    /** The top level frame that contains everything in the client window */
    private JFrame frm = null;
    /** The collection of tool buttons for the client window */
    private VClassToolPanel tools = null;
    /** The status bar panel */
    private JPanel status = null;
    /**
     * Saved bounds of the last full size layout (before the window was resized
     * from within the client).
     */
    private Rectangle fullLayout = null;
    /**
     * Saved bounds of the current layout, prior to any attempt at resizing it.
     */
    private Rectangle currLayout = null;

/**=============================* Constructor(s) *============================*/

    /**
     * Create a new layout manager instance
     *
     * @param frame The parent frame for the client window
     * @param toolBar The tool button panel
     * @param statusBar The status bar panel
     */
    public VClassLayoutMgr(JFrame frame, VClassToolPanel toolBar,
        JPanel statusBar)
    {
        frm = frame;
        tools = toolBar;
        status = statusBar;
    }

/**============================* API Methods *================================*/

    /**
     * Get the window bounds that will accomodate the current screen layout
     *
     * @return the bounds of the client window that can contain all of the
     * client data components
     */
    public Rectangle getWindowBounds()
    {
        // The frame keeps its position and only its size changes. For example, a layout of 800x600
        // with insets of 16x80 gives a window of 816x680.
        Rectangle insets = getInsets();
        Rectangle layer = getLayoutRegion();
        Rectangle bounds = frm.getBounds();
        bounds.width=layer.width+insets.width;
        bounds.height=layer.height+insets.height;
        return bounds;
    }

    /**
     * Get the actual size of the available screen region, not limited to the
     * region that was available when the client window was put into a resized
     * state by the user.
     *
     * @return the actual screen region available for client data components
     */
    public Rectangle getRawLayoutRegion()
    {
        // This is the layered pane's bounds less the menu bar and status bar heights; the width is
        // unchanged. The frame must have a menu bar set.
        Rectangle region = frm.getLayeredPane().getBounds();

        JMenuBar menus = frm.getJMenuBar();
        region.height -= menus.getHeight();
        region.height -= status.getHeight();
        return region;
    }
    /**
     * Get the size of the available screen region, taking into account whether
     * or not the client window has been resized by the user.
     *
     * @return the screen region avilable for client data components
     */
    public Rectangle getLayoutRegion()
    {
        // A non-null fullLayout means the client has resized the window, and the saved full size
        // is used instead of the live one.
        if(fullLayout!=null)
            return fullLayout;
        return getRawLayoutRegion();
    }
    /**
     * Get the actual rectangle within the available screen region that may
     * be used for applets. The portion taken up by the tool button panel is
     * excluded.
     *
     * @return the region for applets
     */
    public Rectangle getDesktopRect()
    {
        return layoutToDesktop(getLayoutRegion());
    }
    /**
     * Get the actual rectangle within the available screen region that may
     * be used for applets. The portion taken up by the tool button panel is
     * excluded, but any screen size limitations imposed by the user are not
     * taken into account.
     *
     * @return the region for applets
     */
    public Rectangle getRawDesktopRect()
    {
        return layoutToDesktop(getRawLayoutRegion());
    }

    /**
     * Re-adjust the saved full layout size when the screen resolution or window
     * size changes causing a change to the actual full size of the available
     * screen layout area.
     */
    public void resize()
    {
        // Does nothing unless the window is in a client-resized state. The old full-to-current
        // ratio is applied to the new raw size. For example, full width 1000 over current width
        // 500 gives 2, so a new raw width of 600 gives a full width of 1200.
        if(fullLayout!=null)
        {
            Rectangle rect = getRawLayoutRegion();
            double xScale = (float)fullLayout.width/(float)currLayout.width;
            double yScale = (float)fullLayout.height/(float)currLayout.height;

            Dimension size = rect.getSize();
            // The compound assignment truncates the scaled double back to an int.
            size.width*=xScale;
            size.height*=yScale;

            fullLayout = new Rectangle(rect.getLocation(), size);
            currLayout=new Rectangle(rect);
        }
    }

/**============================* Utility Methods *============================*/

    /**
     * Get the window insets. This defines the region of the client frame
     * that is considered frame artifacts. That is, the area of the client
     * frame that is not part of the data layout.
     *
     * @return the frame insets
     */
    private Rectangle getInsets()
    {
        // The region covers frame borders, title, menu bar and status bar, since the raw region
        // excludes all of them. Only width and height are meaningful; x and y are always 0.
        Rectangle whole = frm.getBounds();
        Rectangle layered = getRawLayoutRegion();
        return new Rectangle(0,0,whole.width-layered.width,
            whole.height-layered.height);
    }

    /**
     * Get the absolute origin of the data layout region, relative to the
     * upper left corner of the screen.
     *
     * @return the origin point
     */
    private Point getOrigin()
    {
        int x=0;
        int y=0;

        Component c = frm.getLayeredPane();

        Point origin = frm.getLocation();
        Point p = null;

        JMenuBar menus = frm.getJMenuBar();

        // Each location is relative to its parent, so summing up the chain gives the layered
        // pane's offset inside the frame. The loop ends only when it reaches the frame itself.
        for(; c!=frm; c=c.getParent())
        {
            p = c.getLocation();
            x+=p.x;
            y+=p.y;
        }

        origin.translate(x,y);

        origin.translate(0,menus.getHeight());

        // Orientations other than HORIZONTAL and VERTICAL add no tool panel offset.
        switch(tools.getOrientation())
        {
            case VClassToolPanel.HORIZONTAL:
                origin.translate(0,tools.getHeight());
                break;
            case VClassToolPanel.VERTICAL:
                origin.translate(tools.getWidth(),0);
        }
        return origin;
    }

    /**
     * Convert a client layout region to a desktop rectangle by removing the
     * space taken up by the tool button panel.
     *
     * @param rect the client layout region
     * @return the desktop (remaining) area after the tool panel is removed
     */
    private Rectangle layoutToDesktop(Rectangle rect)
    {
        // getBounds returns a copy, so the argument is never changed. This matters because it may
        // be the saved fullLayout itself.
        Rectangle desk = rect.getBounds();

        switch(tools.getOrientation())
        {
            case VClassToolPanel.HORIZONTAL:
                desk.height-=tools.getHeight();
                break;
            case VClassToolPanel.VERTICAL:
                desk.width-=tools.getWidth();
        }
        return desk;
    }
    /**
     * Convert a desktop rectangle back to a client layout rectangle
     *
     * @param desk the desktop rectangle
     * @return the layout rectangle
     */
    private Rectangle desktopToLayout(Rectangle desk)
    {
        // This is the inverse of layoutToDesktop, and it holds only while the toolbar orientation
        // is the same for both conversions.
        Rectangle rect=desk.getBounds();

        switch(tools.getOrientation())
        {
            case VClassToolPanel.HORIZONTAL:
                rect.height+=tools.getHeight();
                break;
            case VClassToolPanel.VERTICAL:
                rect.width+=tools.getWidth();
        }
        return rect;
    }

    /**
     * Run the specified layout algorithm to get the next layout adjustment
     *
     * @param layout the layout algorithm to execute
     */
    public void execute(VClassLayout layout)
    {
        Rectangle frmRegion = frm.getBounds();
        Rectangle rawLayout = getRawLayoutRegion();
        Rectangle layoutRegion = getLayoutRegion();
        Rectangle insets = getInsets();
        boolean tooSmall=false;
        Point origin = getOrigin();

        // The raw region is clamped to at least 200x200. For example, 150x400 becomes 200x400, and
        // the frame height is then 400 plus the inset height.
        if(rawLayout.width<MIN_WIDTH)
        {
            rawLayout.width=MIN_WIDTH;
            tooSmall=true;
        }
        if(rawLayout.height<MIN_HEIGHT)
        {
            rawLayout.height=MIN_HEIGHT;
            tooSmall=true;
        }

        // If we're forcing the client size bigger, just do it and don't run
        //  the layout algorithm since we would be undoing it by resizing
        //  anyway.
        if(tooSmall)
        {
            frmRegion.height=rawLayout.height+insets.height;
            frmRegion.width=rawLayout.width+insets.width;
            frm.setBounds(frmRegion);
            frm.validate();
        }
        else
        {
            // Make sure the layout algorithm knows the correct toolbar
            //  orientation before it gets called
            if(layout.getToolBarOrientation()!=tools.getOrientation())
                tools.setOrientation(layout.getToolBarOrientation());

            origin = getOrigin();

            Rectangle desktopRegion = layoutToDesktop(layoutRegion);

            // Calculate the new desktop space according to the layout algorithm
            Rectangle resizeRegion = layout.execute(origin, desktopRegion);
            Rectangle newLayout = desktopToLayout(resizeRegion);

            // Only resize the frame when the new layout differs from the
            //  current raw layout region.
            if(!newLayout.equals(rawLayout))
            {
                Rectangle bounds = frm.getBounds();

                // On the first client resize, the raw region is saved as the full size to return
                // to later.
                if(fullLayout==null)
                {
                    fullLayout=rawLayout;
                    currLayout=newLayout;
                }
                else if(newLayout.equals(layoutRegion))
                {
                    fullLayout=null;
                    currLayout=null;
                }
                else
                    currLayout=newLayout;

                bounds.width=newLayout.width+insets.width;
                bounds.height=newLayout.height+insets.height;

                // The extended state is reset first so that the bounds set next are applied.
                unmaximize();
                frm.setBounds(bounds);
                frm.validate();
            }
        }
    }

    /**
     * Reset the frame's extended state to normal (via reflection) so that the
     * bounds set afterwards take effect. Any failure is ignored.
     */
    private void unmaximize()
    {
        // setExtendedState is looked up at run time, and any failure, including a missing method,
        // is ignored. 0 is Frame.NORMAL.
        Class cls = frm.getClass();
        try
        {
            Class[] setStateSig = new Class[] { int.class };
            Object[] setStateArgs = new Object[] { new Integer(0) };
            Method setStateMethod = cls.getMethod("setExtendedState",
                setStateSig);
            setStateMethod.invoke(frm,setStateArgs);
        }
        catch(Throwable t)
        {
        }
    }
}

package com.dormelio.vclass.client.layout;

import com.dormelio.util.log.LogSupport;
import com.dormelio.vclass.VClassFlags;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JInternalFrame;

/**
 * This component listener forces the windows to remain visible on the desktop.
 * 
 */
public class DesktopBoundsEnforcer extends ComponentAdapter
{
    /**
     * Client property key; a JInternalFrame whose value for it is Boolean.TRUE keeps whatever
     * bounds it is given.
     */
    public static final String OVERRIDE_PROP = "com.dormelio.desktopPositionOverride";

    /**
     * The minimum Y value.
     */
    private int minimumY = 0;

    private VClassLayoutMgr layoutMgr;

    public DesktopBoundsEnforcer(VClassLayoutMgr layoutMgr)
    {
        super();
        this.layoutMgr = layoutMgr;
    }

    @Override
    public void componentMoved(ComponentEvent e)
    {
        keepPartOfComponentVisible(e.getComponent());
    }

    @Override
    public void componentResized(ComponentEvent e)
    {
        keepPartOfComponentVisible(e.getComponent());
    }

    @Override
    public void componentShown(ComponentEvent e)
    {
        keepPartOfComponentVisible(e.getComponent());
    }

    private void keepPartOfComponentVisible(Component c)
    {
        if (!(c instanceof JInternalFrame))
        {
            return;
        }
        JInternalFrame iFrm = (JInternalFrame) c;
        Point p = calcPointToKeepPartVisible(layoutMgr.getDesktopRect(), c.getBounds());

        // Only moves when the clamped point differs, so the componentMoved event raised by
        // setLocation finds the frame in place and stops.
        if (!c.getLocation().equals(p))
        {
            try
            {
                // A value that is not a Boolean makes this cast throw; the catch below then lets
                // the frame be repositioned as usual.
                Boolean override = (Boolean) iFrm.getClientProperty(OVERRIDE_PROP);
                if (override != null && override)
                {
                    if (VClassFlags.DESKTOP_BOUNDS.show())
                    {
                        LogSupport.message(this, "keepPartOfComponentVisible",
                                "Bounds enforcer override for '" + iFrm.getTitle()
                                + "', leaving bounds as " + iFrm.getBounds());
                    }
                    return;
                }
            }
            catch (Throwable t)
            {
                // Reading the override property failed; fix up bounds as usual ...
            }
            if (VClassFlags.DESKTOP_BOUNDS.show())
            {
                LogSupport.message(this, "keepPartOfComponentVisible",
                        "Repositioning internal frame '" + iFrm.getTitle() + "' to " + p);
            }
            c.setLocation(p);
        }
    }

    /**
     * Clamps the frame's origin so part of it stays on the desktop. Example: desktop 800 wide,
     * frame 200 wide at x=900 gives min(768, 900) = 768; at x=-500 gives max(-168, -500) = -168.
     * The left limit is applied last, so it wins when the two limits conflict.
     */
    private Point calcPointToKeepPartVisible(Rectangle desktop, Rectangle frame)
    {
        Point p = new Point(frame.x, frame.y);

        // Keep x such that minimum of 32 pixels of the window is on the desktop
        p.x = Math.min(desktop.width - 32, p.x);
        p.x = Math.max(32 - frame.width, p.x);

        // Keep y such that top of window appears no lower than desktop height - 28 px,
        // and not any higher than 0
        p.y = Math.min(Math.max(300, desktop.height) - 28, p.y);
        p.y = Math.max(0, p.y);

        return p;
    }
}

package com.dormelio.groupware.directmsg.module;

import com.dormelio.groupware.directmsg.DirectMsgDebug;
import com.dormelio.util.Debug;

import java.awt.Point;

/**
 * Runnable used with {@link ViewportUpdater} to scroll the
 * document view.
 */
class ViewportScroller
    implements Runnable
{
    /** Position to scroll to. */
    private final Point targetPt;

    private final ViewportUpdater updater;

    /**
     * Construct a viewport scrolling runnable with the specific update scroll
     * position.
     *
     * @param targetPt update scroll position
     */
    ViewportScroller(ViewportUpdater updater, Point targetPt)
    {
        this.updater=updater;
        // The point is fixed when queued. Later changes to the bean's range are not applied.
        this.targetPt = targetPt;
    }

    /**
     * Scrolls the viewport to the stored update position.
     */
    public void run()
    {
        if (DirectMsgDebug.SCROLL.show())
            Debug.message( this, "run", "repositioning viewport to " + targetPt );

        // This sets the viewport's top-left corner. The viewport size is unchanged.
        updater.handler.bean.viewport.setViewPosition( targetPt );
    }
}

package com.dormelio.groupware.directmsg.module;

import com.dormelio.groupware.directmsg.DirectMsgDebug;
import com.dormelio.util.Debug;

import java.awt.Point;
import java.awt.Rectangle;

/**
 * Runnable that does the actual work of processing a viewport change event.
 * When the viewport only moves, the newly visible text range is recorded.
 * When the viewport is resized, the viewport is repositioned so that the
 * recorded text range stays visible.
 */
class ViewportUpdater
    implements Runnable
{
    final ViewportChangeHandler handler;

    /**
     * Creates a runnable that processes viewport change events.
     *
     * @param handler the handler creating us
     */
    ViewportUpdater(ViewportChangeHandler handler)
    {
    	this.handler = handler;
    }

    /**
     * Process the viewport change event.
     */
    public void run()
    {
        // This reads the live view rectangle at run time, not the state at event time.
        Rectangle curViewRect = handler.bean.viewport.getViewRect();

        // We don't care about empty rectangles
        if (curViewRect.isEmpty())
            return; // Bail!

        int maxLen;
        // bean.viewRect is the last recorded rectangle. The same size means the view only
        // scrolled.
        if (curViewRect.width == handler.bean.viewRect.width
            && curViewRect.height == handler.bean.viewRect.height)
        {
            // The view hasn't change size, only position.  Note any new range.
            if (curViewRect.x != handler.bean.viewRect.x
                || curViewRect.y != handler.bean.viewRect.y)
            {
                try
                {
                    Point pt = curViewRect.getLocation();
                    // The top-left and bottom-right corners map to the first and last visible text
                    // offsets.
                    int pos0 = handler.bean.conversation.viewToModel( pt );
                    pt.x += curViewRect.width;  pt.y += curViewRect.height;
                    int pos1 = handler.bean.conversation.viewToModel( pt );
                    // A negative or reversed range is ignored and the previous range is kept.
                    if (pos0 >= 0 && pos1 >= pos0)
                    {
                        handler.bean.viewTextStart = pos0;
                        handler.bean.viewTextEnd = pos1;
                    }

                    if (DirectMsgDebug.SCROLL.show())
                        Debug.message( this, "run (for DirectMsgBean Viewport ChangeListener)",
                            "Viewport moved: " + curViewRect + " text="
                                + handler.bean.viewTextStart + ".." + handler.bean.viewTextEnd );

                    // This is skipped if an exception is thrown, so the next event compares
                    // against the older rectangle.
                    handler.bean.viewRect = curViewRect;
                }
                catch (Throwable thr)
                {
                    // Do nothing if exception
                }
            }

            return; // There's nothing else for us to do.
        }

        // Before updating our text view range, update it if it appears invalid.
        maxLen = handler.bean.conversation.getDocument().getLength();
        // A negative start means no range was recorded, so the whole document is used instead.
        if (handler.bean.viewTextStart < 0)
        {
            handler.bean.viewTextStart = 0;  handler.bean.viewTextEnd = maxLen;
        }
        else if (handler.bean.viewTextEnd < handler.bean.viewTextStart)
            handler.bean.viewTextEnd = handler.bean.viewTextStart + 1;

        // Take the conversation pane's current idea of the range we want visible
        // and move the viewport based on the new window size.
        Rectangle textRect = null;
        try
        {
            // This spans from the start offset to the end offset at x 0 and the full viewport
            // width. If this call throws, textRect stays null and no scroll is queued.
            textRect = handler.bean.conversation.modelToView( handler.bean.viewTextStart );
            textRect.x = 0;  textRect.width = handler.bean.viewport.getViewRect().width;
            textRect.add( handler.bean.conversation.modelToView( handler.bean.viewTextEnd ) );

            // Example: a range 300 high in a viewport 200 high gives dy 100.
            int dy = textRect.height - curViewRect.height;
            if (dy != 0)
            {
                textRect.height = curViewRect.height;
                // Taller text is bottom-aligned when the range reaches the document end, centred
                // when the start is past offset 1, and top-aligned otherwise.
                if (dy > 0)
                {
                    if (handler.bean.viewTextEnd >= maxLen - 1)
                        textRect.y += dy;
                    else if (handler.bean.viewTextStart > 1)
                        textRect.y += dy / 2;
                }
                else
                {
                    // Shorter text is clamped into the pane. Example: height 1000, y 900, rect
                    // height 200 gives y 800.
                    int maxHeight = handler.bean.conversation.getHeight();
                    if (textRect.y + textRect.height > maxHeight)
                        textRect.y = maxHeight - textRect.height;
                    if (textRect.y < 0)
                        textRect.y = 0;
                }
                // The range is recomputed from the adjusted rectangle so the next resize anchors
                // on what will be shown.
                Point pt = textRect.getLocation();
                int pos0 = handler.bean.conversation.viewToModel( pt );
                pt.x += textRect.width;  pt.y += textRect.height;
                int pos1 = handler.bean.conversation.viewToModel( pt );
                if (pos0 >= 0 && pos1 >= pos0)
                {
                    handler.bean.viewTextStart = pos0;   handler.bean.viewTextEnd = pos1;
                }
            }
        }
        catch (Throwable thr)
        {
            // Do nothing if exception
        }

        if (DirectMsgDebug.SCROLL.show())
            Debug.message( this, "run (for DirectMsgBean Viewport ChangeListener)",
                "Viewport resized: " + curViewRect + " text="
                    + handler.bean.viewTextStart + ".." + handler.bean.viewTextEnd
                    + " " + textRect );

        // The rectangle is recorded even if modelToView failed.
        handler.bean.viewRect = curViewRect;
        if (textRect != null)
        {
            // Schedule a runnable to move the viewport later on the event thread.
            Point targetPt = textRect.getLocation();
            // The scroll is queued separately, so it runs after events already queued.
            Runnable scrollAction = new ViewportScroller(this, targetPt);
            Debug.swingInvokeLater( scrollAction );
        }
    }
}

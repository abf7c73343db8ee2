package com.dormelio.groupware.directmsg.module;

import com.dormelio.groupware.directmsg.DirectMsgDebug;
import com.dormelio.util.SwingRunner;
import com.dormelio.util.log.Logger;
import com.google.inject.Inject;

import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JTextPane;
import javax.swing.JViewport;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

/**
 * Keeps track of the scroll position within the conversation, optionally
 * repositioning the viewport based upon changes to the conversation document
 * or size/scroll position of the viewport.
 *
 */
public class ScrollPositionTracker
{
   /* conversation services */
   private JTextPane conversation;
   private JViewport viewport;

   /* the starting position of the viewport */
   private int viewTextStart;

   /* the ending position of the viewport */
   private int viewTextEnd;

   /* the size and position of the viewport */
   private Rectangle viewRect;

   /**
    * Set by method injection in initSwingRunner. It must be set before updateScrollPosition can
    * schedule a scroll.
    */
   private SwingRunner swingRunner;
   private Logger log;

   @Inject
   public ScrollPositionTracker(JTextPane conversation, JViewport viewport)
   {
      this.conversation = conversation;
      this.viewport = viewport;
   }

   /**
    * Initialize the logger for this tracker. This is set manually rather
    * than injected.
    *
    * @param log The Logger for this module.
    */
   public void initLogger(Logger log)
   {
      this.log = log;
   }

   /**
    * Callback method invoked from conversation listeners when updates to the
    * conversation have occurred to automatically update the scroll position
    * of the conversation to reveal latest text. This will cause all or a
    * portion of the previous view to remain visible if they would remain
    * visible in the new view.
    */
   public void updateScrollPosition()
   {
      Document doc = conversation.getDocument();
      int maxLen = doc.getLength();

      // If text position has not yet been set, assume we are looking at
      // the beginning!
      if (viewTextStart < 0)
      {
         viewTextStart = 0;
         viewTextEnd = maxLen;
      }
      else if (viewTextEnd < viewTextStart)
      {
         // Keeps the tracked range at least one position long, so the two modelToView calls below
         // mark a real span.
         viewTextEnd = viewTextStart + 1;
      }

      Rectangle textRect = null;
      Rectangle curViewRect = viewport.getViewRect();

      try
      {
         // Get the size of the current viewable area within the current
         // document spanning the same amount of text as the current view.
         textRect = conversation.modelToView(viewTextStart);
         // x is set to 0 and the width to the viewport width so that the union covers whole rows.
         // The height then runs from the start line to the end line.
         textRect.x = 0;
         textRect.width = viewport.getViewRect().width;
         textRect.add(conversation.modelToView(viewTextEnd));

         // dy is how much taller (positive) or shorter (negative) the old text range is than the
         // viewport now. At 0 the rectangle's location is used as it is.
         int dy = textRect.height - curViewRect.height;
         if (dy != 0)
         {
            // Get the maximum height of the text area from the position of
            // the end of the document.
            Rectangle r = conversation.modelToView(maxLen);
            int maxHeight = r.y + r.height;

            // If the view was showing the end of the text, keep showing the
            // end; otherwise keep the previously viewed text in view.
            textRect.height = curViewRect.height;
            if (dy > 0)
            {
               // Being within one position of the document end counts as showing the end. For
               // example, maxHeight 500 and height 200 give y = 301.
               if (viewTextEnd >= maxLen - 1)
               {
                  textRect.y = maxHeight - textRect.height + 1;
                  if (textRect.y < 0) textRect.y = 0;
               }
               else if (viewTextStart > 1)
               {
                  // When not at the top, the view moves down by half the overflow: with dy 40 it
                  // moves 20. A start of 0 or 1 keeps the top pinned.
                  textRect.y += (dy / 2);
               }
            }
            else
            {
               // The bottom is clamped to the document end first and the top to 0 second, so a
               // document shorter than the view ends at y = 0.
               if (textRect.y + textRect.height > maxHeight)
               {
                  textRect.y = maxHeight - textRect.height;
               }
               if (textRect.y < 0) textRect.y = 0;
            }

            // Reestablish the viewTextStart and viewTextEnd fields to reflect
            // what we're looking at when the current viewport has resized or
            // been scrolled by the user.
            Point pt = textRect.getLocation();
            // viewToModel can return -1. The new range is taken only when both ends are valid and
            // in order; otherwise the old range stays.
            int pos0 = conversation.viewToModel(pt);
            pt.x += textRect.width;
            pt.y += textRect.height;
            int pos1 = conversation.viewToModel(pt);
            if (pos0 >= 0 && pos1 >= pos0)
            {
               viewTextStart = pos0;
               viewTextEnd = pos1;
            }
         }
      }
      catch (Throwable ex)
      {
         // Something went wrong mapping between the view and the document,
         // e.g. the document changed while scrolling.
         log("update", ex);
      }

      if (DirectMsgDebug.SCROLL.show())
      {
         log.message(this, "updateScrollPosition",
            "text: " + viewTextStart + ".." + viewTextEnd +
            ' ' + textRect + " viewport: " + curViewRect +
            " conversation: 0.." + maxLen);
      }

      // Now move the viewport to the position of the computed text
      // rectangle.
      viewRect = curViewRect;
      // textRect is null only when the first modelToView threw or returned null. A later failure
      // still scrolls to the partly adjusted rectangle.
      if (textRect != null)
      {
         // The target is captured now but applied later through swingRunner, after the current
         // event handling.
         final Point targetPt = textRect.getLocation();
         Runnable scrollAction = new Runnable()
         {
            public void run()
            {
               if (DirectMsgDebug.SCROLL.show())
               {
                  log.message(this, "run",
                     "repositioning viewport to " + targetPt + ' ' +
                     viewport.getViewRect().getSize());
               }

               viewport.setViewPosition(targetPt);
            }
         };

         swingRunner.invokeLater(scrollAction);
      }
   }

   /**
    * Invoked when the viewport changes. If only its position changed, the
    * tracked text range is updated to the new view area; if its size
    * changed, the scroll position is recomputed.
    */
   public void syncWithViewPort()
   {
      // Record original viewport size if none has been recorded yet.
      if (viewRect == null) syncViewRect();
      Rectangle curViewRect = viewport.getViewRect();
      // A zero-size view, such as one before layout, is skipped without updating viewRect.
      if (curViewRect.isEmpty())
      {
         // Just wait for a "better" time to try again!
         return;
      }

      // Same size but a new origin means a scroll, so only the text range is recorded. Same size
      // and same origin does nothing.
      if (curViewRect.width == viewRect.width &&
         curViewRect.height == viewRect.height)
      {
         if (curViewRect.x != viewRect.x || curViewRect.y != viewRect.y)
         {
            try
            {
               // Change the view text markers to reflect the new view area.
               Point pt = curViewRect.getLocation();
               int pos0 = conversation.viewToModel(pt);
               pt.x += curViewRect.width;
               pt.y += curViewRect.height;
               int pos1 = conversation.viewToModel(pt);
               if (pos0 >= 0 && pos1 >= pos0)
               {
                  viewTextStart = pos0;
                  viewTextEnd = pos1;
               }
               int endPos = conversation.getDocument().getLength();

               // Being within two positions of the end counts as being at the bottom. The end is
               // pinned to the document length so later updates keep following new text. For
               // example, length 100 and pos1 98 give an end of 100.
               if (viewTextEnd >= (endPos - 2))
               {
                  if (DirectMsgDebug.SCROLL.show())
                  {
                     log.message(this, "run (for DirectMsgBean Viewport " +
                        "ChangeListener)", "end position = " + pos1 +
                        " new end = " + endPos + " the check point " +
                        (endPos - 2));
                  }

                  viewTextEnd = endPos;
               }

               if (DirectMsgDebug.SCROLL.show())
               {
                  log.message(this, "run (for DirectMsgBean Viewport " +
                     "ChangeListener)", "Viewport moved: " +
                     curViewRect + " text=" + viewTextStart + ".." +
                     viewTextEnd + " document length = " + endPos);
               }

               // On failure viewRect is not updated, so the next call compares against the older
               // rectangle.
               viewRect = curViewRect;
            }
            catch (Exception ex)
            {
               // Leave the view where it is; it will be adjusted on the next
               // viewport change.
               log("syncWithViewPort", ex);
               return;
            }
         }
      }
      else
      {
         // The viewport size changed, so recompute the scroll position.
         updateScrollPosition();
      }
   }

   /**
    * Invoked to log an exception thrown during a particular method of this
    * class.
    *
    * @param method    the name of the method throwing the exception.
    * @param ex        the throwable exception.
    */
   private void log(String method, Throwable ex)
   {
      // Until initLogger is called, exceptions are dropped without a trace.
      if (log != null) log.exception(this, method, ex, true);
   }

   /**
    * Calculates the location of the message in the panel and returns it.
    * Since it is not known how deep inside the JTextComponent the
    * message is located, the x location is assumed to be 0 and
    * the width is assumed to be the visible rectangle width.
    *
    * @param mi the message info.
    * @return a Rectangle representing the message location. The return
    * value may be null, if the message is outside of the display.
    */
   public Rectangle getMsgRect(MsgInfo mi)
   {
      Rectangle start;
      try
      {
         // If the start cannot be mapped, the result is null. If the finish cannot be mapped, the
         // start rectangle alone is returned.
         start = conversation.modelToView(mi.getStart());
      }
      catch(BadLocationException blx)
      {
         return null;
      }
      Rectangle finish;
      try
      {
         // finish + 1 is the position just after the message. The height is the gap between the
         // line tops: start.y 40 and finish.y 100 give 60.
         finish = conversation.modelToView(mi.getFinish()+1);
      }
      catch(BadLocationException blx)
      {
         return start;
      }
      // modelToView returns null while the text pane has no size yet.
      if (start == null) return finish;
      if (finish == null) return start;
      return new Rectangle(0, start.y, conversation.getVisibleRect().width,
         finish.y - start.y);
   }

   /**
    * Records the current view as the baseline that syncWithViewPort compares against.
    */
   public void syncViewRect()
   {
      viewRect = viewport.getViewRect();
   }

   @Inject
   public void initSwingRunner(SwingRunner sr)
   {
      swingRunner = sr;
   }

   /**
    * Update the scroll position as part of a reformat.
    *
    * @param mi the message info for a reformatted message.
    */
   public void updateScrollPosition(MsgInfo mi)
   {
      // A reformatted message that starts exactly at the tracked end is taken into view. Start 120
      // and finish 179 give an end of 180.
      if (mi.getStart() == viewTextEnd)
      {
         viewTextEnd = mi.getFinish() + 1;
      }
      updateScrollPosition();
   }

   public void updateViewTextEnd(int endOfLastMsg)
   {
      // The end is moved to the document length only if the view was ending exactly at the last
      // message, that is, following the bottom.
      if (viewTextEnd == endOfLastMsg)
      {
         viewTextEnd = conversation.getDocument().getLength();
      }
   }

   /**
    * Show a given message. If the message is shorter than the viewport,
    * it is placed in the middle of the viewport; otherwise its top is
    * placed at the top of the viewport.
    *
    * @param show   The message to be shown.
    * @param lastMsg a boolean to show the last message - overrides the
    *                "show" parameter.
    */
   public void showMsg(MsgInfo show, boolean lastMsg)
   {
      Rectangle visRect = viewport.getViewRect();

      if (lastMsg)
      {
         // Aligns the view's bottom with the pane's bottom. It is clamped to 0 when the content is
         // shorter than the view.
         Point pt = new Point(0, conversation.getHeight() -
            visRect.height);

         if (pt.y < 0)
         {
            pt.y = 0;
         }
         viewport.setViewPosition(pt);
         // The position is set directly here rather than deferred, so the range is read back from
         // the same point right away.
         int pos0 = conversation.viewToModel(pt);
         pt.x += visRect.width;
         pt.y += visRect.height;
         int pos1 = conversation.viewToModel(pt);
         if (pos0 >= 0 && pos1 >= pos0)
         {
            viewTextStart = pos0;
            viewTextEnd = pos1;
         }
         return;
      }

      Rectangle showRect = getMsgRect(show);

      if (showRect != null)
      {
         Point pt = new Point(0, showRect.y);

         if (showRect.height < visRect.height )
         {
            int dy = (visRect.height-showRect.height)/2;

            pt.y += dy;
         }
         // The bottom is clamped before the top, so content shorter than the view ends at 0. A
         // null rectangle leaves the view and range unchanged.
         if (pt.y + visRect.height > conversation.getHeight())
         {
            pt.y = conversation.getHeight() - visRect.height;
         }
         if (pt.y < 0)
         {
            pt.y = 0;
         }

         viewport.setViewPosition(pt);
         int pos0 = conversation.viewToModel(pt);
         pt.x += visRect.width;
         pt.y += visRect.height;
         int pos1 = conversation.viewToModel(pt);
         if (pos0 >= 0 && pos1 >= pos0)
         {
            viewTextStart = pos0;
            viewTextEnd = pos1;
         }
      }
   }

   public int getViewTextEnd()
   {
      return viewTextEnd;
   }
}

package com.dormelio.groupware.whiteboard.module.ui.attributeEditors;

import com.dormelio.util.LightweightTimer;

import java.awt.AlphaComposite;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;

/**
 * Animates show and hide over 300 ms. Showing first widens from 0 to full width in SCALE_MILLIS,
 * then fades the children in over FADE_MILLIS. Hiding runs in reverse.
 */
public abstract class QuickEditorPanel extends AbstractToolEditorUI implements Runnable
{
   private static final int FADE_MILLIS = 150;
   private static final int SCALE_MILLIS = 150;
   private boolean inTransition = false;
   private boolean targetVisibility = false;
   private long transitionStartTime = 0;
   // timer type 2 drives the animation
   private LightweightTimer animationTimer = new LightweightTimer(
      (byte)2, this);

   public QuickEditorPanel()
   {
      // we want to control our own visibility transitions
      super.setVisible(false);
   }

   public void setVisible(boolean b)
   {
      if(inTransition && (b == targetVisibility))
      {
         // already transitioning to the desired target. Let it continue.
         return;
      }

      if(!inTransition && (b == isVisible()))
      {
         // not transitioning, but already in the desired state.  No change.
         return;
      }

      // Reversing mid-way mirrors the elapsed time to 300 - dt. For example, 100 ms into showing
      // (2/3 width, no fade-in yet) becomes 200 ms into hiding, which is still 2/3 width and fully
      // faded.
      if(inTransition)
      {
         // figure out how long we've been fading
         long dt = System.currentTimeMillis() - transitionStartTime;

         // adjust the start time to fade out from the current alpha value
         transitionStartTime = System.currentTimeMillis() + dt - FADE_MILLIS - SCALE_MILLIS;
      }
      else
      {
         // start a new transition from hidden/shown to shown/hidden
         inTransition = true;
         transitionStartTime = System.currentTimeMillis();
      }

      // remember the desired target state
      targetVisibility = b;

      // we need the repaint events. let's start the timer
      animationTimer.scheduleEvery(25 * 1000 / 625);

      // if we are going to be visible, make it so
      if(!isVisible())
      {
         super.setVisible(true);
      }
   }

   public void run()
   {
      // this is called by the animation timer. Cause a repaint
      repaint();
      // Layout must be redone each frame because the preferred width changes over time.
      revalidate(); // force invalidation thru hierarchy

      if(!inTransition)
      {
         animationTimer.cancel();
         transitionStartTime = 0;
         return;
      }

      long dt = System.currentTimeMillis() - transitionStartTime;

      // The real visibility is applied only at the end; the next tick then sees no transition and
      // cancels the timer.
      if(dt > (FADE_MILLIS + SCALE_MILLIS))
      {
         inTransition = false;
         super.setVisible(targetVisibility); // note that we wanted Vis eventually
      }
   }

   /**
    * Linear progress, clamped to 0..1 so that times before or after a phase stay at its end
    * values.
    */
   private double computeEasing(double doneness)
   {
      return Math.max(0, Math.min(1, doneness));
   }

   public Dimension getPreferredSize()
   {
      Dimension dim = getTargetSize();

      if(!inTransition)
      {
         return dim;
      }

      // compute scale based on current transition state
      long dt = System.currentTimeMillis() - transitionStartTime;
      double scale;

      if(targetVisibility)
      {
         scale = computeEasing(dt / ((double)SCALE_MILLIS));
      }
      else
      {
         scale = 1 - computeEasing((dt - FADE_MILLIS) / ((double)SCALE_MILLIS));
      }

      // Only the width is animated; the height stays at the target height.
      return new Dimension((int)Math.round(dim.width * scale), dim.height);
   }

   public Dimension getTargetSize()
   {
      // The un-animated size, used as the full width during transitions.
      return super.getPreferredSize();
   }

   protected void paintChildren(Graphics g)
   {
      if(!inTransition)
      {
         super.paintChildren(g);
         return;
      }

      // compute alpha based on current transition state
      long dt = System.currentTimeMillis() - transitionStartTime;
      double alpha;

      if(targetVisibility)
      {
         alpha = computeEasing((dt - SCALE_MILLIS) / ((double)FADE_MILLIS));
      }
      else
      {
         alpha = 1 - computeEasing(dt / ((double)FADE_MILLIS));
      }

      AlphaComposite composite = AlphaComposite.getInstance(
         AlphaComposite.SRC_OVER, (float)alpha);

      Graphics2D g2 = null;

      try
      {
         // Works on a copy so the composite does not leak into the caller's Graphics; the copy is
         // disposed even if painting throws.
         g2 = (Graphics2D)g.create();
         g2.setComposite(composite);
         super.paintChildren(g2);
      }
      finally
      {
         if(g2 != null)
         {
            g2.dispose();
         }
      }
   }
}

package com.dormelio.groupware.whiteboard.module.ui;

import com.dormelio.util.Debug;

import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.Icon;
import javax.swing.JButton;

/**
 * Extension of <code>JButton</code> that fires a sequence of action events
 * if the button is held down longer than a specified period of time.
 */
public class TimedButton extends JButton
   {
   /**
    * Milliseconds: the first repeat comes 1000 after the press, then one every 250. The ordinary
    * click event still fires on its own.
    */
   long       startDelay  = 1000;
   long       repeatDelay = 250;
   Timer      timer       = null;

   /**
    * Runs on the timer thread and hands its work to Debug.swingInvokeLater, so the button is never
    * touched from the timer thread.
    */
   public static class ButtonTimerTask extends TimerTask
      {
      final TimedButton button;
      public ButtonTimerTask(TimedButton button)
         {
         this.button = button;
         }
      public void run()
         {
         Debug.swingInvokeLater(new Runnable() {
            public void run()
               {
               // Once the button is no longer pressed, the task cancels the timer itself, so
               // repeats stop even if mouseReleased did not clear it.
               if (button.getModel().isPressed())
                  button.fireActionPerformed(
                        new ActionEvent(button, ActionEvent.ACTION_PERFORMED,"Pressed"));
               else if (button.timer != null)
                  {
                  button.timer.cancel();
                  button.timer = null;
                  }
               }
            });
         }
      }

   /**
    * Constructor for a button with neither text nor icon.
    */
   public TimedButton()
      {
      this(null,null);
      }

   /**
    * Constructor for an icon to display.
    */
   public TimedButton(Icon icon)
      {
      this(null,icon);
      }

   /**
    * Constructor for simple text.
    */
   public TimedButton(String text)
      {
      this(text,null);
      }

   /**
    * Constructor for both text and an icon.
    */
   public TimedButton(String text, Icon icon)
      {
      super(text,icon);
      addMouseListener(new MouseAdapter() {
         public void mousePressed(MouseEvent e)
            {
            // A daemon timer, so it does not keep the JVM alive. Delay changes take effect from
            // the next press.
            timer = new Timer(true);
            timer.scheduleAtFixedRate(new ButtonTimerTask(TimedButton.this),
                  startDelay,repeatDelay);
            }
         public void mouseReleased(MouseEvent e)
            {
            if (timer != null)
               timer.cancel();
            timer = null;
            }
         });
      }

   /**
    * Get the delay, in milliseconds, for the amount of time the
    * <code>ActionEvent</code> should be delayed.
    */
   public long getStartDelay()
      {
      return this.startDelay;
      }

   /**
    * Set the delay, in milliseconds, for the amount of time the
    * <code>ActionEvent</code> should be delayed.
    */
   public void setStartDelay(long delay)
      {
      this.startDelay = delay;
      }

   /**
    * Get the delay, in milliseconds, between repeated
    * <code>ActionEvent</code>s.
    */
   public long getRepeatDelay()
      {
      return this.repeatDelay;
      }

   /**
    * Set the delay, in milliseconds, between repeated
    * <code>ActionEvent</code>s.
    */
   public void setRepeatDelay(long delay)
      {
      this.repeatDelay = delay;
      }
   }

/*
 * Adds auto-repeat on hold to the button. A mouse press starts a daemon java.util.Timer that waits
 * startDelay ms and then runs a task every repeatDelay ms. Each run hands a check to
 * SwingRunnerSupport.invokeLater; while the model is still pressed, it fires an extra "Pressed"
 * action event, and otherwise it cancels the timer. Releasing the mouse cancels the timer
 * directly.
 */
package com.dormelio.gui.component;

import com.dormelio.util.SwingRunnerSupport;

import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.Icon;

public class NullableTimedActionButton extends NullableActionButton
{
    /**
     * Delays are in milliseconds. With the defaults, a 2-second hold produces about four or five
     * repeats, at roughly 1.0, 1.25, 1.5 and 1.75 seconds, in addition to the normal click.
     */
    long startDelay = 1000;
    long repeatDelay = 250;
    Timer timer = null;

    public class ButtonTimerTask extends TimerTask
    {
        @Override
        public void run()
        {

            SwingRunnerSupport.invokeLater(new Runnable() {
   
                public void run()
                {
                    if (NullableTimedActionButton.this.getModel().isPressed())
                    {
                        // The repeat goes through the button's registered listeners, so while the
                        // parent class has actions switched off, it reaches none of them.
                        fireActionPerformed(new ActionEvent(NullableTimedActionButton.this,
                                                            ActionEvent.ACTION_PERFORMED, "Pressed"));
                    }
                    else
                    {
                        if (timer != null)
                        {
                            timer.cancel();
                        }
                        timer = null;
                    }
                }
            });

        }
    }

    public NullableTimedActionButton()
    {
        this(null, null);
    }

    public NullableTimedActionButton(Icon icon)
    {
        this(null, icon);
    }

    public NullableTimedActionButton(String text)
    {
        this(text, null);
    }

    public NullableTimedActionButton(String text, Icon icon)
    {
        super(text, icon);

        this.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e)
            {
                // The delays are read at each press, so the setters affect only presses that begin
                // after the change.
                timer = new Timer(true);
                timer.scheduleAtFixedRate(new ButtonTimerTask(), startDelay, repeatDelay);
            }

            @Override
            public void mouseReleased(MouseEvent e)
            {
                if (timer != null)
                {
                    timer.cancel();
                }
                timer = null;
            }
        });
    }

    public long getStartDelay()
    {
        return startDelay;
    }

    public void setStartDelay(long d)
    {
        startDelay = d;
    }

    public long getRepeatDelay()
    {
        return repeatDelay;
    }

    public void setRepeatDelay(long d)
    {
        repeatDelay = d;
    }

}

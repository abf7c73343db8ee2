package com.dormelio.groupware.timer.module;

import com.dormelio.groupware.ChairProtocol;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * This listener listens to when the parent window is activated, and then
 * makes the pause/resume button the default button for chairs.
 */
class TimerBeanWindowListener extends WindowAdapter
{
    private final TimerBean timerBean;

    TimerBeanWindowListener(TimerBean timerBean)
    {
        this.timerBean = timerBean;
    }

    /**
     * Clears the default button when the window is deactivated.
     */
    public void windowDeactivated(WindowEvent e)
    {
        // The default button is cleared on every deactivation and set again only on activation,
        // and only for the chair.
        timerBean.getRootPane().setDefaultButton(null);
    }

    /**
     * Returns focus to the previous window the first time, or sets the
     * default button for chairs.
     */
    public void windowActivated(WindowEvent e)
    {
        // Runs once: when the flag set by StartTimerCmd is on, focus goes back to the previously
        // active window and the flag is cleared. Nothing happens if there is no previous window.
        if (timerBean.returnFocusFirstTime && e.getOppositeWindow() != null)
        {
            e.getOppositeWindow().toFront();
            e.getOppositeWindow().requestFocusInWindow();
            timerBean.returnFocusFirstTime = false;
        }

        // While focusModule is false, activation is handed back to the previous window. The flag
        // is set true at the end of every activation, so this happens at most once each time it is
        // reset.
        if (!timerBean.focusModule)
        {
            if (e.getOppositeWindow() != null)
            {
                e.getOppositeWindow().toFront();
            }
        } else
        {
            if (ChairProtocol.getChair(timerBean.clients).isMe())
            {
                timerBean.getRootPane().setDefaultButton(null);
                timerBean.stopButton.setEnabled(false);
                timerBean.getRootPane().setDefaultButton(timerBean.pauseResumeButton);
                timerBean.stopButton.setEnabled(true);
    
                timerBean.contentPanel.validate();
                timerBean.contentPanel.repaint();
            }
        }

        timerBean.focusModule = true;
    }
}

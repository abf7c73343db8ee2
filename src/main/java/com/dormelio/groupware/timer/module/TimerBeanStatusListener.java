package com.dormelio.groupware.timer.module;

import com.dormelio.compatibility.CDialog;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.ModuleUIStatusAdapter;
import com.dormelio.groupware.ModuleUIStatusEvent;
import com.dormelio.platform.Platform;

import java.awt.Container;

/**
 * Listens for changes in the timer module's UI state.
 */
class TimerBeanStatusListener extends ModuleUIStatusAdapter
{
    private final TimerBean timerBean;

    TimerBeanStatusListener(TimerBean timerBean)
    {
        this.timerBean = timerBean;
    }

    /**
     * Called when the module's container changes.
     */
    public void moduleContainerChanged(ModuleUIStatusEvent ev)
    {
        // Only new state 1 is handled; other container changes are ignored.
        if (ev.getNewState() != 1)
        {
            return;
        }

        // hide the module if no timer is showing now that
        // we have a new content pane

        if (!TimerController.getInstance().timerIsShowing())
        {
            // Hides the module when no timer is running or paused, and only if the module is
            // visible now.
            if (timerBean.module.getApplication().isModuleVisible(timerBean.module))
            {
                timerBean.module.getApplication().setModuleVisible(timerBean.module, false);
            }
        }
    }

    /**
     * Called when the module's auxiliary controller changes. We use this to
     * show the timer display and adjust the module's visibility.
     */
    public void moduleAuxControllerChanged(ModuleUIStatusEvent ev)
    {
        // Repeated notifications with an unchanged state are ignored.
        if (ev.getOldState() == ev.getNewState()) return;

        if (Platform.getOS() != 211)
        {
            timerBean.showTimerDisplay();
    
            // see if we need to change visibility
            if (ev.getNewState() == 1)
            {
                // New state 1 hides the enclosing CDialog.
                setModuleVisibilityForAuxController(false);
            } else
            if (timerBean.getAuxApi() != null &&
                timerBean.getAuxApi().isAuxiliaryShowing())
            {
                // aux content is showing so do nothing
            } else
            {
    
                // The module stays visible only when the timer is set to be visible and a timer is
                // running or paused. A timed-out or closed timer hides it.
                boolean setVisible = timerBean.module.isTimerVisible() &&
                                     (TimerController.getInstance().isRunning() ||
                                      TimerController.getInstance().isPaused());

                if (Platform.getOS() != 211)
                {
                    setModuleVisibilityForAuxController(setVisible);
                }
                timerBean.module.getApplication().setModuleVisible(timerBean.module, setVisible);
            }
        } else
        {
            // show the timer display if a timer is running or paused
            boolean setVisible = TimerController.getInstance().isRunning() ||
                                 TimerController.getInstance().isPaused();

            // Shows the display only while a timer is running or paused, and leaves it alone when
            // aux content is already showing.
            if (setVisible)
            {
                // aux content is already showing so do nothing
                if (timerBean.getAuxApi() != null &&
                    timerBean.getAuxApi().isAuxiliaryShowing())
                {
                    return;
                }
    
                timerBean.showTimerDisplay();
            }
        }
    }

    /**
     * Hide or show the outer CDialog based on aux controller state.
     *
     * @param visible
     */
    private void setModuleVisibilityForAuxController(boolean visible)
    {
        // Walks up to the nearest CDialog ancestor; if there is none, nothing changes.
        Container parent = timerBean.getParent();
        while (parent != null && !(parent instanceof CDialog))
        {
            parent = parent.getParent();
        }
        if (parent != null && parent instanceof CDialog)
        {
            parent.setVisible(visible);
        }
    }

    /**
     * Called when the module's auxiliary content changes. We use this to
     * show the timer display and hide or show its popup menu as the aux
     * content comes and goes.
     */
    public void moduleAuxContentChanged(ModuleUIStatusEvent ev)
    {
        timerBean.showTimerDisplay();

        // The popup is only adjusted when an aux mouse listener exists.
        if (timerBean.auxMouseListener != null)
        {
            if ((ev.getNewState() == 9) ||
                (ev.getNewState() == 12))
            {
                timerBean.showAuxPopup(false);
            }
    
            // On state 1 the popup appears only for the chair; states 9 and 12 hide it for
            // everyone.
            if (ev.getNewState() == 1)
            {
                timerBean.showAuxPopup(ChairProtocol.getChair(timerBean.clients).isMe());
            }
        }
    }
}

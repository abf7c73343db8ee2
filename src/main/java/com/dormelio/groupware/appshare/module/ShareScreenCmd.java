package com.dormelio.groupware.appshare.module;

import com.dormelio.engine.CommandContextException;
import com.dormelio.engine.CommandExecutionException;
import com.dormelio.engine.command.AbstractCommand;
import com.dormelio.engine.command.ShareScreenCommand;
import com.dormelio.groupware.appshare.AppShareDebug;
import com.dormelio.groupware.imps.module.PresentationModeAPI;
import com.dormelio.util.Debug;
import com.dormelio.util.LightweightTimer;
import com.google.inject.Inject;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;

/**
 * AppShareModule implementation of {@link ShareScreenCommand}. Starts sharing the entire Desktop
 * Screen via the AppShare system.
 */
public class ShareScreenCmd extends AbstractCommand implements ShareScreenCommand
{
    // presentationMode is package access since it is used by inner class in this file.
    /** <code>true</code> if the desktop should be marked presentable */
    boolean presentationMode = false;

    /** The module whose bean the command drives. */
    @Inject
    private AppShareModule module;

    /**
     * Enables or disables presentation mode marking. By default, the desktop is not marked as
     * presentable.
     *
     * @param presenting <code>true</code> if the desktop should be made presentable
     */
    public void setPresenting(boolean presenting)
    {
        presentationMode = presenting;
    }

    /**
     * Creates an AppShareController which immediately starts sharing the screen.
     *
     * @throws CommandExecutionException when the command can not be executed
     */
    public void doexecute() throws CommandExecutionException
    {
        validateIsOnline();

        final AppShareBean appShareBean = module.getAppBean();

        // State 1 is the idle (not sharing) state
        if(appShareBean.getState() != AppShareBean.STATE_IDLE)
            throw new CommandContextException("Already sharing");

        // This controller accepts only selectRegion. selectApps and showOptions throw.
        final AppShareController ctl = new AppShareController()
        {
            Rectangle initAOI = null;
            Object[] appList = null;
            AppShareModule appMod = module;
            AppShareBean appShareBean = appMod.getAppBean();

            public void selectRegion(Rectangle rgn)
            {
                // An empty rectangle is rejected before any state change, so the bean stays in
                // state 1.
                if(rgn.isEmpty())
                    throw new RuntimeException("Empty shared region.");

                // State 4 is set before startHosting. If the start fails, cancel() restores state
                // 1 so that a later share is not refused as "Already sharing".
                appShareBean.changeState(4);
                appList = null;
                initAOI = rgn;

                if(!startSharing())
                    throw new RuntimeException("Sharing screen was unsuccessful");
            }

            public void selectApps(Object[] appsToShare)
            {
                throw new UnsupportedOperationException("Invalid method." +
                    " ShareScreenCmd shares the entire desktop, not applications.");
            }

            public void cancel()
            {
                appShareBean.changeState(1);
            }

            public void showOptions(Component parent)
            {
                throw new UnsupportedOperationException("Invalid method. Cannot show options.");
            }

            private boolean startSharing()
            {
                // A null appList together with initAOI requests a region share rather than an
                // application share.
                if(appShareBean.startHosting(appList, initAOI))
                {
                    if(presentationMode)
                    {
                        // Presenting is deferred. The first check runs after 250 ms, then repeats
                        // every 100 ms while the state is 5. It stops silently in any other state
                        // than 6, or when the module has no presentation API.
                        Runnable presentAction = new Runnable()
                        {
                            public void run()
                            {
                                // Still in state 5: check again later
                                if(appShareBean.getState() == AppShareBean.STATE_HOST_REQ)
                                {
                                    LightweightTimer timer = new LightweightTimer(
                                        (byte)2, this);
                                    timer.scheduleIn(100);

                                    return;
                                }

                                if(appShareBean.getState() != AppShareBean.STATE_HOST)
                                    return;

                                PresentationModeAPI presentationAPI = null;
                                if(appMod != null)
                                    presentationAPI = appMod.getPresentationAPI();
                                if(presentationAPI == null)
                                    return;

                                // The desktop is marked presentable even if presenting is not
                                // permitted. present is called only when it is permitted.
                                presentationAPI.setPresentable(appMod, true);
                                if(presentationAPI.isPresentationPermitted())
                                    presentationAPI.present(appMod, false);
                            }
                        };
                        LightweightTimer timer = new LightweightTimer(
                            (byte)2, presentAction);
                        timer.scheduleIn(250);
                    }
                    return true;
                }
                else
                {
                    cancel();
                    return false;
                }
            }
        };

        // Runs on the caller's thread. Any RuntimeException, including an empty screen size,
        // becomes a CommandExecutionException carrying the same message.
        try
        {
            // Share entire desktop
            Dimension size = Toolkit.getDefaultToolkit().getScreenSize();
            // Uses the default toolkit's screen size from origin 0,0. For example, 1920x1080 gives
            // Rectangle(0, 0, 1920, 1080).
            ctl.selectRegion(new Rectangle(0, 0, size.width, size.height));
        }
        catch(RuntimeException re)
        {
            if(AppShareDebug.VERBOSE.show())
            {
                Debug.message(re.getMessage());
                Debug.message(Debug.getStackTrace(re));
            }

            throw new CommandExecutionException(re.getMessage());
        }
    }
}

/*
 * Drives one modal dialog request through its window events with three timers. When the window
 * opens, it schedules the release of the request's reveal lock and, if a timeout is set, a
 * watchdog that hides the dialog. When the window activates, it picks the request's initial focus
 * component and focuses it once. When the window closes, it cancels the watchdog.
 */
package com.dormelio.gui;

import com.dormelio.util.Debug;
import com.dormelio.util.LightweightTimer;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;

class ModalDialog$3
    extends WindowAdapter
{

    /**
     * Written by its own callback and by windowClosed, which can run on different threads.
     */
    volatile LightweightTimer
    watchdog;

    LightweightTimer
    revealer;

    volatile boolean
    gotFocus;

    LightweightTimer
    focusizer;

    final JDialog
    dlg;

    final ModalDialog$2
    request;

    ModalDialog$3 (ModalDialog$2 request, JDialog dlg)
    {
        this.request = request;
        this.dlg = dlg;

        watchdog = null;
        revealer = new LightweightTimer(
            (byte) 2,
            new Runnable()
            {
                public void run ()
                {
                    // Zeroing revealLockID before releasing means the finally block in the
                    // request's run loop sees 0 and does not release the same token a second time.
                    int tmp = ModalDialog$3.this.request.revealLockID;
                    if (tmp != 0)
                    {
                        ModalDialog$3.this.request.revealLockID = 0;
                        ModalDialog.releaseRevealLock(tmp);
                    }
                }
            });
        gotFocus = false;
        focusizer = new LightweightTimer(
            (byte) 2,
            new Runnable()
            {
                public void run ()
                {
                    // Setting gotFocus and dropping focusizer makes this run once, so later
                    // activations stop rescheduling it.
                    if (ModalDialog$3.this.request.initFocus != null && !gotFocus)
                    {
                        Debug.swingInvokeAndWait(
                            new Runnable()
                            {
                                public void run ()
                                {
                                    ModalDialog$3.this.request.initFocus.requestFocus();
                                    gotFocus = true;
                                }
                            });
                        focusizer = null;
                    }
                }
            });
    }

    public void windowActivated (WindowEvent we)
    {
        if (!gotFocus && focusizer != null)
        {
            Debug.swingInvokeLater(
                new Runnable()
                {
                    public void run ()
                    {
                        // initFocus is null when a class or nothing was given, so the content pane
                        // is searched by class or by input priority.
                        if (request.initFocus == null)
                            request.findInitFocusComponent(dlg.getContentPane());
                        focusizer.scheduleIn(0);
                    }
                });
        }
    }

    public void windowOpened (WindowEvent we)
    {
        Debug.swingInvokeLater(
            new Runnable()
            {
                public void run ()
                {
                    revealer.scheduleIn(ModalDialog.REVEAL_LOCK_RELEASE_DELAY);
                }
            });

        // The timeout is in seconds.
        if (request.timeout > 0 && watchdog == null)
        {
            watchdog = new LightweightTimer(
                (byte) 2,
                new Runnable()
                {
                    public void run ()
                    {
                        watchdog = null;
                        if (dlg.isVisible())
                            dlg.setVisible(false);
                    }
                });
            // The timeout is in seconds and the timer takes milliseconds, so 30 becomes 30000.
            watchdog.scheduleIn(request.timeout * 1000);
        }
    }

    public void windowClosed (WindowEvent we)
    {
        if (watchdog != null)
        {
            watchdog.cancel();
            watchdog = null;
        }
    }
}

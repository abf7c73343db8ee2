/*
 * Runs tasks on the Swing event dispatch thread, wrapping each in a SwingWrapper that rejects
 * null, records the submitting thread, optionally records its stack, and logs queue, start and
 * finish when the invoke debug flag is on. The invokeLater method always queues the task. The
 * invokeAndWait and invokeOnEventThread methods run the wrapper inline when already on the event
 * thread, and queue it otherwise. Any Throwable from a task is caught and logged inside the
 * wrapper rather than reaching the caller.
 */
package com.dormelio.gui;

import com.dormelio.util.SwingRunner;
import com.dormelio.util.UtilDebug;
import com.dormelio.util.log.ExTRASupport;
import com.dormelio.util.log.LogSupport;

import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

/**
 * {@code SwingRunnerExecute} is an implementation of the
 * {@link SwingRunner} interface for non-headless GUI execution environments.
 * Attempting to instantiate this class in a headless environment will result
 * in a {@link HeadlessException} being thrown.
 *
 */
public class SwingRunnerExecute implements SwingRunner
{
    /**
     * Creates a {@code SwingRunnerExecute} instance.
     *
     * @throws HeadlessException when called in a headless environment
     */
    public SwingRunnerExecute() throws HeadlessException
    {
        // Refuses construction without a display, so the Swing calls below are made only in a
        // graphical environment.
        if (GraphicsEnvironment.isHeadless()) {
            throw new HeadlessException();
        }
    }


    public boolean isEventThread()
    {
        return (SwingUtilities.isEventDispatchThread());
    }


    public void invokeLater(Runnable r)
    {
        SwingUtilities.invokeLater(new SwingWrapper(r));
    }


    public void invokeAndWait(final Runnable r)
        throws InterruptedException
    {
        Runnable wrapper = new SwingWrapper(r);
        // SwingUtilities.invokeAndWait throws an Error when called from the event thread, so the
        // wrapper runs directly here instead.
        if (isEventThread()) {
            wrapper.run();
        } else {
            try {
                SwingUtilities.invokeAndWait(wrapper);
            } catch (InvocationTargetException itx) {
                // An InterruptedException cause is rethrown to the caller; any other cause, or the
                // wrapper exception itself when it has no cause, is logged with the task and
                // swallowed.
                Throwable cause = itx.getCause();
                if (cause instanceof InterruptedException) {
                    throw (InterruptedException) cause;
                } else {
                    if (cause != null) {
                        LogSupport.exception(this, "invokeAndWait", cause, false,
                            "Processing: " + r);
                    } else {
                        LogSupport.exception(this, "invokeAndWait", itx, false,
                            "Processing: " + r);
                    }
                }
            }
        }
    }


    public void invokeOnEventThread(Runnable r)
    {
        Runnable wrapper = new SwingWrapper(r);
        if (isEventThread()) {
            wrapper.run();
        } else {
            SwingUtilities.invokeLater(wrapper);
        }
    }



    private class SwingWrapper implements Runnable
    {
        Runnable r;
        long timestamp;
        String threadInfo = null;


        public SwingWrapper(Runnable r)
        {
            if (r == null) {
                throw new NullPointerException();
            }

            this.r = r;
            // Built in the constructor, so this names the submitting thread, not the event thread
            // that later runs the task.
            threadInfo = "On behalf of: " + Thread.currentThread();

            if (GUIDebug.SWING_RUNNER_TRACE.show()) {
                String IGNORE_ME_PREFIX = getClass().getName();
                boolean skipping = true;

                StringBuilder trace = new StringBuilder();
                // Only the leading frames are skipped (JDK frames and this wrapper's own
                // constructor); from the first other frame onward, every frame is kept, including
                // later JDK ones.
                for (StackTraceElement frm : Thread.currentThread().getStackTrace()) {
                    if (skipping) {
                        String name = frm.getClassName();
                        if (
                            name.startsWith("java.") ||
                            name.startsWith("javax.") ||
                            name.startsWith("com.sun.") ||
                            name.startsWith(IGNORE_ME_PREFIX)) {
                            continue;
                        }
                        skipping = false;
                    }
                    trace.append("\n  at " + frm);
                }
                threadInfo += trace.toString();
            }

            // Marks the queuing moment; toString reports elapsed time from here, so the age covers
            // waiting in the queue plus running.
            timestamp = System.currentTimeMillis();
            if (UtilDebug.SWING_INVOKE.show()) {
                LogSupport.message(this, "<init>", "Queuing: " + this);
            }
        }


        public void run()
        {
            ExTRASupport.ExceptionListener extraListener = new ExTRASupport.ExceptionListener()
            {
                public void exceptionReported(ExTRASupport.ExceptionEvent ev)
                {
                    // Adds the submitting-thread details only to exception reports raised on the
                    // event thread.
                    if (isEventThread()) {
                        ev.getExtraFields().put("originalThread", threadInfo);
                    }
                }
            };

            try {
                if (UtilDebug.SWING_INVOKE.show()) {
                    LogSupport.message(this, "run", "Starting: " + this);
                }
                ExTRASupport.addExceptionListener(extraListener);
                r.run();
                // Removed on both the normal and the throwing path so the listener does not
                // outlive this task.
                ExTRASupport.removeExceptionListener(extraListener);
            } catch (Throwable t) {
                ExTRASupport.removeExceptionListener(extraListener);
                // Logs with the task itself as the source; the throwable is not rethrown.
                LogSupport.exception(r, "run", t, true);
            } finally {
                if (UtilDebug.SWING_INVOKE.show()) {
                    LogSupport.message(this, "run", "Finished: " + this);
                }
            }
        }


        public String toString()
        {
            // For example, a task queued at 1000 ms and printed at 1250 ms shows age=250.
            return (
                "age=" + (System.currentTimeMillis() - timestamp) +
                " " + r.getClass().getName() +
                "@" + System.identityHashCode(r));
        }
    }

    /**
     * Same result as isEventThread.
     */
    public boolean isEventDispatchThread() {
        return SwingUtilities.isEventDispatchThread();
    }
}

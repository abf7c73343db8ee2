package com.dormelio.gui;

import com.dormelio.platform.PlatformIssues;
import com.dormelio.util.SerializerThread;
import com.dormelio.util.SwingRunner;
import com.dormelio.util.ThreadUtils;
import com.dormelio.util.UtilDebug;
import com.dormelio.util.log.ExTRASupport;
import com.dormelio.util.log.LogSupport;

import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

/**
 * This implements the SwingRunner interface for the case where code is running
 * in the normal execution mode.
 *
 * @see  com.dormelio.util.SwingRunner
 */
public class SwingRunnerExecute
implements SwingRunner
{
    /** This is to be the group of the Swing application's creator thread. */
    private final static ThreadGroup creatorGroup =
        (PlatformIssues.JWS_HAS_MULTIPLE_CONTEXTS)
        ? Thread.currentThread().getThreadGroup() : null;

    /** Serialize our Swing events, if the JWS context problem exists as well. */
    private SerializerThread serializer;

    /**
     * Create new SwingRunnerExecute, throwing a {@link HeadlessException}
     * if running in a headless environment.
     *
     * @throws  HeadlessException if running headless
     */
    public SwingRunnerExecute()
        throws HeadlessException
    {
        // Checked first, so no serializer thread is started when the constructor is going to fail
        // anyway.
        if (GraphicsEnvironment.isHeadless()) {
            throw new HeadlessException();
        }
        /* Start a thread to serialize the AWT events from other threads, only
         * if the JWS classloader context problem exists.
         */
        serializer = PlatformIssues.JWS_HAS_MULTIPLE_CONTEXTS
                        ? new SerializerThread() : null;
    }

    /**
     * Return true if this thread is the Swing event handling thread for the
     * application.
     *
     * @return  true if this thread is the event dispatching thread
     */
    public boolean isEventThread()
    {
        return SwingUtilities.isEventDispatchThread();
    }

    /**
     * Invoke the given runnable on the AWT event thread, after all pending
     * events.
     * <p>
     * This effectively wraps {@link javax.swing.SwingUtilities#invokeLater} with
     * a class that provides the additional processing.  If running on a platform
     * with 'multiple JWS contexts' then the given runnable will be executed by
     * the serializer thread.
     *
     * @param  r  Runnable to queue
     *
     * @see  javax.swing.SwingUtilities#invokeLater
     */
    public void invokeLater(Runnable r)
    {
        // The wrapper is built here on the calling thread, so its thread info and optional stack
        // trace describe the caller, not the serializer or event thread.
        final Runnable r2 = new SwingWrapper(r);
        /* If the multiple JWS context problem is present then need to run the
         * code in a thread of the creator's thread group.
         */
        if (PlatformIssues.JWS_HAS_MULTIPLE_CONTEXTS
                && !checkContext(Thread.currentThread()))
        {
            // Runs on the serializer thread, whose thread group is the one that should queue work
            // for Swing.
            Runnable r3 = new Runnable() {
                public void run() {
                /* To use the 'correct' class loader, we delegate the task to
                 * the static version of this method to queue it up.
                 */
                    SwingUtilities.invokeLater(r2);
                }
            };
            // The serializer exists only when JWS_HAS_MULTIPLE_CONTEXTS is true, and this branch
            // is reached only then.
            serializer.invokeLater(r3);
        }
        else
        /* Otherwise just do things the normal way.
         */
        {
            /* Let the original thread's class loader do the work.
             */
            SwingUtilities.invokeLater(r2);
        }
    }

    /**
     * Internal class for passing through to
     * {@link javax.swing.SwingUtilities#invokeAndWait}), and catching -- and
     * deferring throwing -- any {@link java.lang.InterruptedException}.
     *
     * @see  SwingRunnerExecute#invokeAndWait
     */
    private static class DeferAndWait
    implements Runnable
    {
        /** The original runnable seen by invokeAndWait(). */
        private Runnable original;

        /** The wrapped runnable run. */
        private Runnable wrapper;

        /** Interruption thrown by invokeAndWait() wrapper. */
        private InterruptedException deferredInterruption;

        /**
         * Constructor to set things up.
         *
         * @param  orig  the original runnable
         * @param  wrap  the wrapped runnable
         */
        DeferAndWait(Runnable orig, Runnable wrap)
        {
            original = orig;
            wrapper  = wrap;
            deferredInterruption = null;
        }

        /**
         * Execute the passed-through runnable and catch any InterruptedException
         * for later notification.
         */
    public void run()
    {
            try
            {
                // This blocks the serializer thread until the event thread has run the wrapper.
                // Runnable.run cannot throw InterruptedException, so it is stored instead.
                SwingUtilities.invokeAndWait(wrapper);
        }
        catch (InterruptedException intx)
            {
            // invokeAndWait reads this after the serializer returns and rethrows it on the
            // caller's thread.
            deferredInterruption = intx;
        }
        catch (InvocationTargetException itx)
        {
            // Logged rather than thrown, because run() cannot pass a checked exception out.
            LogSupport.exception(this, "run (for SwingRunnerExecute.invokeAndWait)", itx, false,
                                 "Processing: " + original);
        }
        }
    }

    /**
     * Queue the given runnable on the AWT event thread, and wait until it has
     * been executed before returning.
     * <p>
     * If the current thread is the event thread, the runnable is called
     * immediately.
     * <p>
     * This effectively wraps {@link javax.swing.SwingUtilities#invokeAndWait} with
     * a class that provides the additional processing.  If running on a platform
     * with 'multiple JWS contexts' then the given runnable will be executed by
     * the serializer thread.
     *
     * @param  r  Runnable to queue
     * @throws  InterruptedException if interrupted while waiting
     * 
     * @see  javax.swing.SwingUtilities#invokeAndWait
     */
    public void invokeAndWait(Runnable r)
        throws InterruptedException
    {
        final Runnable r2 = new SwingWrapper(r);
        /* If the multiple JWS context problem is present then need to run the
         * code in a thread of the creator's thread group.
         */
        if (PlatformIssues.JWS_HAS_MULTIPLE_CONTEXTS
                && !checkContext(Thread.currentThread()))
        {
            // The original runnable is passed only so log messages can name it.
            DeferAndWait r3 = new DeferAndWait(r, r2);
            try
            {
                serializer.invokeAndWait(r3);
            }
            catch (InvocationTargetException itx)
            {
                LogSupport.exception(this, "invokeAndWait", itx, false, "Processing: " + r);
            }
            // Read only after serializer.invokeAndWait has returned, so r3.run has already
            // finished on the serializer thread.
            if (r3.deferredInterruption != null)
            {
                throw r3.deferredInterruption;
            }
        }
        else
        /* Otherwise just do things the normal way.
         */
        {
            // SwingUtilities.invokeAndWait cannot be called from the event thread
            if (isEventThread())
            {
                // SwingUtilities.invokeAndWait throws an Error when called on the event thread, so
                // the wrapper is run inline.
                r2.run();
            }
            else
            {
                try
                {
                    SwingUtilities.invokeAndWait(r2);
                }
                catch (InvocationTargetException itx)
                {
                    /* An InterruptedException may arrive wrapped in the
                     * InvocationTargetException; rethrow it unwrapped.
                     */
                    Throwable cause = itx.getCause();
                    // An interruption is passed on to the caller; any other failure is only
                    // logged.
                    if (cause instanceof InterruptedException)
                    {
                        throw (InterruptedException)cause;
                    }
                    // Log the underlying failure when there is one, and the wrapper exception
                    // itself otherwise.
                    if (cause != null)
                    {
                        LogSupport.exception(this, "invokeAndWait", cause, false,
                                             "Processing: " + r);
                    }
                    else
                    {
                        LogSupport.exception(this, "invokeAndWait", itx, false,
                                             "Processing: " + r);
                    }
                }
            }
        }
    }

    /**
     * Run the given runnable immediately if we are already on the AWT event
     * thread, or do an {@link #invokeLater} if we are on another thread.
     * <p>
     * This effectively wraps {@link javax.swing.SwingUtilities#invokeLater} with
     * a class that provides the additional processing.  If running on a platform
     * with 'multiple JWS contexts' then the given runnable will be executed by
     * the serializer thread.
     *
     * @param  r  Runnable to queue
     * @see  javax.swing.SwingUtilities#invokeLater
     */
    public void invokeOnEventThread(Runnable r)
    {
        // Same routing as invokeLater, except that on the event thread the work runs at once.
        final Runnable r2 = new SwingWrapper(r);
        /* If the multiple JWS context problem is present then need to run the
         * code in a thread of the creator's thread group.
         */
        if (PlatformIssues.JWS_HAS_MULTIPLE_CONTEXTS
                && !checkContext(Thread.currentThread()))
        {
            Runnable r3 = new Runnable() {
                public void run() {
                /* To use the 'correct' class loader, we delegate the task to
                 * the static version of this method to queue it up.
                 */
                    SwingUtilities.invokeLater(r2);
                }
            };
            serializer.invokeLater(r3);
            }
        else
        /* Otherwise just do things the normal way.
         */
        {
            // Running inline keeps the work ahead of any events already pending.
            if (isEventThread())
        {
            r2.run();
        }
        else
        {
            /* Let the original thread's class loader do the work.
             */
            SwingUtilities.invokeLater(r2);
        }
    }
    }

    /**
     * Check for correct thread group.
     *
     * @param  t  thread to check
     * @return  true if the thread has the expected thread group
     */
    private boolean checkContext(Thread t)
    {
        ThreadGroup tGrp = t.getThreadGroup();
        // parentOf is true for creatorGroup itself and for any group below it. creatorGroup is
        // null unless JWS_HAS_MULTIPLE_CONTEXTS is set, and every caller checks that flag first.
        boolean correctContext = creatorGroup.parentOf(tGrp);
        if (!correctContext && GUIDebug.JWS_CONTEXT.show())
        {
            LogSupport.message(this, "checkContext", "Wrong thread group for " +
                                                     t + ": " + tGrp + " vs. " +
                                                     creatorGroup + "\n" +
                                                     ThreadUtils.
                                                         getStackTrace(t, "  @ "));
        }
        return correctContext;
    }

    /**
     * Wrapper class to pass to
     * {@link javax.swing.SwingUtilities#invokeAndWait} and
     * {@link javax.swing.SwingUtilities#invokeLater} such that the runnable
     * received can do logging with exception interception.
     */
    private class SwingWrapper
    implements Runnable
    {
        /** The runnable passed to the invoke method. */
        Runnable r;

        /** Timestamp of the runnable's creation. */
        long timestamp;

        /** Information about the originating thread. */
        String threadInfo = null;

        /**
         * Constructor to initialize things.
         *
         * @param  r  Runnable with code to call
         */
        public SwingWrapper(Runnable r)
        {
            // Fails on the caller's thread, where the stack shows who passed null, and not later
            // on the event thread.
            if (r == null) throw new NullPointerException();
            this.r = r;
            // the thread info is always recorded, for attaching to exception reports
            threadInfo = "On behalf of: " + Thread.currentThread();
            // set up stack trace if configured as well. skip any stack info we don't care about
            if (GUIDebug.SWING_RUNNER_TRACE.show()) {
                // Only this wrapper class's own frames are skipped by this prefix; frames of the
                // outer class are kept.
                final String IGNORE_ME_PREFIX = this.getClass().getName();
                boolean skipping = true;                 // need to skip stack elements at the top
                StringBuilder trace = new StringBuilder();
                for (StackTraceElement frm : Thread.currentThread().getStackTrace()) {
                    // Skipping stops at the first frame that does not match. Deeper java and javax
                    // frames are then kept.
                    if (skipping) {
                        String name = frm.getClassName();
                        if (name.startsWith("java.") || name.startsWith("javax.") ||
                            name.startsWith("com.sun.") || name.startsWith(IGNORE_ME_PREFIX))
                            continue;
                        else
                            skipping = false;
                    }
                    trace.append("\n  at " + frm);

                }
                threadInfo += trace.toString();
            }
            // Used by toString to report how long the work has waited or run.
            this.timestamp = System.currentTimeMillis();
            if (UtilDebug.SWING_INVOKE.show())
            {
                LogSupport.message(this, "<init>", "Queuing: " + this);
            }
        }

        /**
         * Run the contained runnable, with exception interception.
         */
        public void run()
        {
            // Tags only reports raised on the event thread; reports from other threads while r
            // runs are left untagged.
            ExTRASupport.ExceptionListener extraListener = new ExTRASupport.ExceptionListener() {
                public void exceptionReported(ExTRASupport.ExceptionEvent ev) {
                    if (isEventThread())
                        ev.getExtraFields().put("originalThread", threadInfo);
                }
            };

            try
            {
                if (UtilDebug.SWING_INVOKE.show())
                {
                    LogSupport.message(this, "run", "Starting: " + this);
                }
                // The listener is registered only while r runs. It is removed on both exits, so it
                // never outlives this runnable.
                ExTRASupport.addExceptionListener(extraListener);
                r.run();
                ExTRASupport.removeExceptionListener(extraListener);
            }
            catch (Throwable t)
            {
                ExTRASupport.removeExceptionListener(extraListener);
                // Every Throwable from r ends here and is logged, so none reaches the event thread
                // or the invoker.
                LogSupport.exception(r, "run", t, true);
            }
            finally
            {
                // Logged in finally, so the Finished message appears even when r failed.
                if (UtilDebug.SWING_INVOKE.show())
                {
                    LogSupport.message(this, "run", "Finished: " + this);
                }
            }
        }

        /**
         * Return a readable String describing this object, especially the class
         * and age of the runnable object.
         *
         * @return  readable String for this object
         */
        public String toString()
        {
            // Age is in milliseconds since the wrapper was built. A wrapper built at 1000 and
            // printed at 1250 shows "age=250".
            return "age=" + (System.currentTimeMillis() - this.timestamp) +
                   " " + r.getClass().getName() + "@" +
                   System.identityHashCode(r);
        }
    }

	/**
	 * Same test as isEventThread.
	 */
	@Override
	public boolean isEventDispatchThread() {
		return SwingUtilities.isEventDispatchThread();
	}
}

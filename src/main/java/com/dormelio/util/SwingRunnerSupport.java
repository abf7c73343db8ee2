package com.dormelio.util;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.lang.reflect.InvocationTargetException;

/**
 * Access to the program's {@link SwingRunner}: the GUI's
 * <code>com.dormelio.gui.SwingRunnerExecute</code>, loaded by name where a
 * display exists, else a runner that hands the code to the AWT event queue.
 */
public final class SwingRunnerSupport
{
    /** The name of the GUI's runner class. */
    private static final String EXECUTE_CLASS_NAME = "com.dormelio.gui.SwingRunnerExecute";

    /** The runner, made on first use. */
    private static SwingRunner instance = null;

    private SwingRunnerSupport()
    {
    }

    /**
     * Returns the program's runner.
     *
     * @return the SwingRunner
     */
    public static synchronized SwingRunner getInstance()
    {
        if (instance == null)
        {
            if (!GraphicsEnvironment.isHeadless())
            {
                try
                {
                    instance = (SwingRunner)Class.forName(EXECUTE_CLASS_NAME).newInstance();
                }
                catch (Throwable t)
                {
                    Debug.exception(SwingRunnerSupport.class, "getInstance", t, true,
                                    "Failed to create " + EXECUTE_CLASS_NAME);
                }
            }

            if (instance == null)
            {
                instance = new QueueRunner();
            }
        }

        return instance;
    }

    public static void invokeLater(Runnable r)
    {
        getInstance().invokeLater(r);
    }

    public static void invokeAndWait(Runnable r) throws InterruptedException
    {
        getInstance().invokeAndWait(r);
    }

    public static void invokeOnEventThread(Runnable r)
    {
        getInstance().invokeOnEventThread(r);
    }

    /**
     * The runner without the GUI's: straight to the AWT event queue, with
     * failures of the code logged.
     */
    private static class QueueRunner implements SwingRunner
    {
        public boolean isEventThread()
        {
            return EventQueue.isDispatchThread();
        }

        public boolean isEventDispatchThread()
        {
            return EventQueue.isDispatchThread();
        }

        public void invokeLater(Runnable r)
        {
            EventQueue.invokeLater(r);
        }

        public void invokeAndWait(Runnable r) throws InterruptedException
        {
            if (EventQueue.isDispatchThread())
            {
                r.run();
                return;
            }

            try
            {
                EventQueue.invokeAndWait(r);
            }
            catch (InvocationTargetException ex)
            {
                Debug.exception(this, "invokeAndWait", ex.getCause(), true);
            }
        }

        public void invokeOnEventThread(Runnable r)
        {
            if (EventQueue.isDispatchThread())
            {
                r.run();
            }
            else
            {
                EventQueue.invokeLater(r);
            }
        }
    }
}

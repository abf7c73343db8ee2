package com.dormelio.util;

/**
 * Runs code on the Swing event thread. The program binds it to
 * {@link SwingRunnerSupport#getInstance()}; components get it injected.
 */
public interface SwingRunner
{
    /**
     * Tells whether the calling thread is the Swing event thread.
     */
    public boolean isEventThread();

    /**
     * Tells whether the calling thread is the Swing event thread.
     */
    public boolean isEventDispatchThread();

    /**
     * Runs the runnable on the event thread, after all pending events.
     */
    public void invokeLater(Runnable r);

    /**
     * Runs the runnable on the event thread and waits until it has run.
     *
     * @throws InterruptedException if interrupted while waiting
     */
    public void invokeAndWait(Runnable r) throws InterruptedException;

    /**
     * Runs the runnable at once when called on the event thread, else as
     * {@link #invokeLater(Runnable)} does.
     */
    public void invokeOnEventThread(Runnable r);
}

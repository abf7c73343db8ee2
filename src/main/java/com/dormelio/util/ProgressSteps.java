package com.dormelio.util;

import java.awt.Component;

import javax.swing.ProgressMonitor;

/**
 * A progress monitor allowing slow running steps within
 * an overall process to be tracked and canceled.
 */
public class ProgressSteps
{
    private ProgressMonitor monitor = null;
    /**
     * Stays 1 when steps is null or empty, so the monitor always has a non-zero range.
     */
    private int numSteps = 1;
    private int curStep = 0;
    private String[] steps = null;

    /**
     * ProgressSteps constructor.
     *
     * @param parent the parent component of the progress dialog
     *
     * @param message describes the overall goal of the process
     *
     * @param steps describes each step.
     */
    public ProgressSteps(Component parent, Object message, String[] steps)
    {
        String initStep = null;
        if ((steps != null) && (steps.length > 0))
        {
            this.steps = steps;
            initStep = steps[0];
            numSteps = steps.length;
        }

        // The maximum is numSteps. ProgressMonitor closes itself once progress reaches its
        // maximum, so the last nextStep closes the dialog.
        monitor = new ProgressMonitor(parent, message, initStep, 0, numSteps);
        // The dialog can only appear during setProgress, so with these 1 ms values it shows at the
        // first nextStep.
        monitor.setMillisToDecideToPopup(1);
        monitor.setMillisToPopup(1);
    }

    /**
     * Exception thrown to abort the current operation
     * when the user selected 'cancel'.
     */
    @SuppressWarnings("serial")
    public class CanceledOperationException
    extends RuntimeException
    {
        public CanceledOperationException(String message)
        {
            super(message);
        }
    }

    /**
     * Checks whether the user canceled the operation being performed.
     * If they did, throw an exception. This method should be called in
     * a loop which can take a long time. The loop is the place to clean
     * up the task. One way to do that is to use a finally block. When
     * this method throws the exception, you can still read any accumulated
     * data and properly disconnect from resources.
     */
    public void checkCanceled(String message)
    {
        if (isCanceled())
        {
            throw new CanceledOperationException(message);
        }
    }

    /**
     * Checks whether the user canceled the operation being performed.
     * If they did, throw an exception. Use the default message.
     */
    public void checkCanceled()
    {
        checkCanceled("operation canceled by user.");
    }

    /**
     * @return true if the user canceled the operation being performed.
     */
    public boolean isCanceled()
    {
        return monitor.isCanceled();
    }

    /**
     * @return true if all steps have been performed.
     */
    public boolean isDone()
    {
        // With steps {"a","b","c"}, the third nextStep makes curStep 3 and isDone true; extra
        // calls keep it true.
        return (curStep >= numSteps);
    }

    /**
     * @return the 0 based current step.
     */
    public int getStep()
    {
        return curStep;
    }

    /**
     * @return the total number of steps set via the steps argument,
     * or 1 (one) if the steps argument was empty or null.
     */
    public int getNumSteps()
    {
        return numSteps;
    }

    /**
     * Advance to the next step.
     *
     * @return true when all steps are done
     */
    public boolean nextStep()
    {
        String note = null;
        curStep++;
        monitor.setProgress(curStep);
        // Past the last step no note is set, so the previous note stays shown.
        if ((steps != null) && (curStep >= 0) && (curStep < steps.length))
        {
            note = steps[curStep];
        }

        if (note != null)
        {
            monitor.setNote(note);
        }

        return isDone();
    }

    /**
     * Clean up this monitor. Call this when done with all steps,
     * or when the operation was canceled.
     */
    public void close()
    {
        monitor.close();
    }
}

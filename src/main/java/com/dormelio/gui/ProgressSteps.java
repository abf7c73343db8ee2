/*
 * Wraps a Swing ProgressMonitor whose range is one unit per named step. Each nextStep call
 * advances the bar and shows the next step's name as the note. Callers poll checkCanceled between
 * steps to turn a user cancel into an unchecked exception, and call close when finished.
 */
package com.dormelio.gui;

import java.awt.Component;

import javax.swing.ProgressMonitor;

/**
 * ProgressMonitor wrapper for tracking named progress steps.
 */

public class ProgressSteps
{
    private ProgressMonitor monitor;
    private int numSteps;
    private int curStep;
    private String[] steps;

    public ProgressSteps(Component parent, Object message, String[] steps)
    {
	monitor = null;
	// With null or empty steps the monitor still gets a range of one, so a single nextStep
	// completes it.
	numSteps = 1;
	curStep = 0;
	this.steps = null;

	String initStep = null;

	if (steps != null && steps.length > 0)
	{
	    this.steps = steps;

	    initStep = steps[0];
	    numSteps = steps.length;
	}

	monitor = new ProgressMonitor(parent,
				      message,
				      initStep,
				      0,
				      numSteps);
	// Lets the dialog decide, and pop up, after about a millisecond instead of waiting.
	monitor.setMillisToDecideToPopup(1);
	monitor.setMillisToPopup(1);
    }

    public static class CanceledOperationException extends RuntimeException
    {
	private final ProgressSteps owner;

	public CanceledOperationException(ProgressSteps owner, String msg)
	{
	    super(msg);
	    this.owner = owner;
	}
    }

    public void checkCanceled(String msg)
    {
	if (isCanceled())
	    throw new CanceledOperationException(this, msg);
    }
    
    public void checkCanceled()
    {
	checkCanceled("operation canceled by user.");
    }

    public boolean isCanceled()
    {
	return monitor.isCanceled();
    }
    
    public boolean isDone()
    {
	return curStep >= numSteps;
    }
    
    public int getStep()
    {
	return curStep;
    }
    
    public int getNumSteps()
    {
	return numSteps;
    }

    public boolean nextStep()
    {
	String note = null;

	// With three steps, for example, the third call reaches 3, sets no new note so the last name
	// stays shown, and returns true.
	curStep++;
	monitor.setProgress(curStep);
	
	if (steps != null && curStep >= 0 && curStep < steps.length)
	    note = steps[curStep];

	if (note != null)
	    monitor.setNote(note);

	return isDone();
    }

    public void close()
    {
	monitor.close();
    }
}

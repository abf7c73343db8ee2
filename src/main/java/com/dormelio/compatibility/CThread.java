package com.dormelio.compatibility;

import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;

/**
 * A "compatibility" version of <code>java.lang.Thread</code>
 *  that allows multi-version operations to be done while using only one codebase.
 * @see java.lang.Thread
 * @see java.lang.Runnable
 * @see java.lang.Object
 */
public class CThread
    extends Thread
{
    /**
     * Whether or not the stack size of new threads can be specified when they
     * are created (true if JVM is 1.4 or above).
     */
    public static final boolean SUPPORTS_STACK_SIZE =
        Platform.checkJavaVersion("1.4+");

    /**
     * The serial number used during default naming of new threads.
     */
    private static final int[] serialNumber = {0};

    /**
     * The default priority of the thread that created this thread
     */
    protected int defaultPriority = Thread.currentThread().getPriority();


    // Construction

    public CThread() 
    {
    	// Threads built without a group join Debug.getTrappingGroup(); constructors given a group
    	// keep that one.
    	super(getDefaultGroup(), getDefaultName());
    }
    
    public CThread(Runnable target)
    {
	super(getDefaultGroup(), target, getDefaultName());
    }

    public CThread(Runnable target, String name)
    {
	super(getDefaultGroup(), target, name);
    }

    public CThread(String name)
    {
	super(getDefaultGroup(), name);
    }

    public CThread(ThreadGroup grp, Runnable target)
    {
        super(grp, target, getDefaultName());
    }


    public CThread(ThreadGroup grp, Runnable target, String name)
    {
	super(grp, target, name);
    }


    public CThread(ThreadGroup grp, String name)
    {
	super(grp, name);
    }

    public CThread(ThreadGroup grp, Runnable target,
			String name, long stackSize)
		{
		// The stack size goes to Thread unchanged; SUPPORTS_STACK_SIZE tells callers whether the
		// runtime can take it.
		super(grp, target, name, stackSize);
		}

    public void start()
    {
	// Warns only when the priority is above normal and still equals the creating thread's priority
	// captured at construction; the thread starts either way.
	if (getPriority() > Thread.NORM_PRIORITY &&
		getPriority() == defaultPriority)
	{
	    Debug.message(this, "start",
		"Warning: starting thread at above-normal default priority: " +
		this
	    );
	}
	
	super.start();
    }

    private static ThreadGroup getDefaultGroup()
    {
	return Debug.getTrappingGroup();
    }

    private static String getDefaultName()
    {
	int n = 0;

	// The counter is shared by all CThreads; the lock gives each default name a distinct number
	// starting at 1.
	synchronized (CThread.class)
	{
	    if (serialNumber != null)
		n = ++serialNumber[0];
	}

	// After the counter overflows to a non-positive value, the name ends in "???".
	return "CThread-Unnamed-" + ((n <= 0) ?    "???": "" + n);
    }
}

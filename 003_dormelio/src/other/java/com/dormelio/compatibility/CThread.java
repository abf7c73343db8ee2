package com.dormelio.compatibility;

import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;

/**
 * This is a compatibility wrapper for {@link java.lang.Thread}. Unless a
 * thread group is given, new threads are placed in the {@link
 * com.dormelio.util.Debug#getTrappingGroup() trapping group} of the {@link
 * com.dormelio.util.Debug debugging} mechanisms.
 *
 * <p>
 * In addition, this class may be used as the superclass of custom subclasses of
 * {@link java.lang.Thread} if you would like to provide extended compatibility
 * for your classes.</p>
 */
public class CThread extends Thread {

	/** Whether the stack-size constructor is supported. */
	public static final boolean SUPPORTS_STACK_SIZE;

	/**
	 * The single-element array is a final object that serves both as the lock and as the counter.
	 * Pre-increment makes the first name end in 1, and after Integer.MAX_VALUE names the count
	 * wraps to negative numbers.
	 */
	private static final int[] serialNumber = new int[]{0};
	/**
	 * This initializer runs after the Thread constructor returns and captures the creating
	 * thread's priority, which Thread also gives the new thread. start() compares against it to
	 * tell whether the inherited priority is unchanged.
	 */
	protected int defaultPriority = Thread.currentThread().getPriority();

	static {
		// This only reports support; the stack-size constructor never checks it.
		SUPPORTS_STACK_SIZE = Platform.checkJavaVersion("1.4+");
	}

	// The next eight constructors all match their respective {@link
	// java.lang.Thread} defined counterparts
	/**
	 * <p>
	 * Allocates a new {@link Thread} object. This constructor has exactly the
	 * same effect as <code>CThread(<i>defaultGroup</i>, null, <i>gname</i>)</code>,
	 * where <i>gname</i> is a newly generated name. The name of the newly
	 * created thread is of the form </p>
	 *
	 * <blockquote><code>CThread-Unnamed-</code><i>n</i></blockquote>
	 */
	public CThread() {
		// Every construction takes a serial number, even for threads that are never started, so
		// numbers can have gaps.
		super(CThread.getDefaultGroup(), CThread.getDefaultName());
	}

	/**
	 * Allocates a new {@link Thread} object. This constructor has exactly the
	 * same effect as <code>CThread(<i>defaultGroup</i>, <i>target</i>, <i>gname</i>)</code>,
	 * where <i>gname</i> is a newly generated name. The name of the newly
	 * created thread is of the form
	 *
	 * <blockquote><code>CThread-Unnamed-</code><i>n</i></blockquote>
	 *
	 * @param target The object whose {@link Runnable#run()} method is
	 * called.
	 */
	public CThread(Runnable target) {
		super(CThread.getDefaultGroup(), target, CThread.getDefaultName());
	}

	/**
	 * Allocates a new {@link Thread} object. This constructor has exactly the
	 * same effect as <code>CThread(<i>defaultGroup</i>, <i>target</i>, <i>name</i>)</code>.
	 *
	 * @param target the object whose {@link Runnable#run()} method is
	 * called.
	 * @param name the name of the new thread
	 */
	public CThread(Runnable target,
			String name) {
		super(CThread.getDefaultGroup(), target, name);
	}

	/**
	 * Allocates a new {@link Thread} object. This constructor has exactly the
	 * same effect as <code>CThread(<i>defaultGroup</i>, null, <i>name</i>)</code>.
	 *
	 * @param name the name of the new thread
	 */
	public CThread(String name) {
		super(CThread.getDefaultGroup(), name);
	}

	/**
	 * Allocates a new {@link Thread} object.
	 *
	 * @param group The thread group.
	 * @param target The object whose {@link Runnable#run()} method is
	 * called.
	 */
	public CThread(ThreadGroup group,
			Runnable target) {
		// An explicit group still gets a generated name.
		super(group, target, CThread.getDefaultName());
	}

	/**
	 * Allocates a new {@link Thread} object so that it has
	 * <code><i>target</i></code> as its run object, has the specified
	 * <code><i>name</i></code> as its name, and belongs to the thread group
	 * referred to by <code><i>group</i></code>.
	 *
	 * <p>
	 * If there is a security manager, its {@link
	 * SecurityManager#checkAccess(ThreadGroup) checkAccess} method is called
	 * with the ThreadGroup as its argument.
	 *
	 * <p>
	 * In addition, its {@link
	 * SecurityManager#checkPermission(java.security.Permission) checkPermission}
	 * method is called with the {@link RuntimePermission}
	 * <code>("enableContextClassLoaderOverride")</code> permission when
	 * invoked directly or indirectly by the constructor of a subclass which
	 * overrides the <code>getContextClassLoader()</code> or <code>setContextClassLoader()</code>
	 * methods. This may result in a security exception.
	 *
	 * <p>
	 * If the <code><i>target</i></code> argument is not <code>null</code>, its
	 * {@link Runnable#run()} method is invoked when this thread runs.
	 *
	 * <p>
	 * The priority of the newly created thread is set equal to the priority of
	 * the thread creating it, that is, the currently running thread. The
	 * method {@link #setPriority} may be used to change the priority to a new
	 * value.
	 *
	 * <p>
	 * The newly created thread is initially marked as being a daemon thread if
	 * and only if the thread creating it is currently marked as a daemon
	 * thread. The method {@link #setDaemon} may be used to change whether or
	 * not a thread is a daemon.
	 *
	 * @param group thread group.
	 * @param target the object whose {@link Runnable#run()} method
	 * is called.
	 * @param name the name of the new thread
	 */
	public CThread(ThreadGroup group,
			Runnable target,
			String name) {
		super(group, target, name);
	}

	/**
	 * Allocates a new {@link Thread} object. This constructor has exactly the
	 * same effect as <code>CThread(<i>group</i>, null, <i>name</i>)</code>.
	 *
	 * @param group the thread group.
	 * @param name the name of the new thread.
	 */
	public CThread(ThreadGroup group,
			String name) {
		super(group, name);
	}

	/**
	 * Allocates a new {@link Thread} object so that it has
	 * <code><i>target</i></code> as its run object, has the specified
	 * <code><i>name</i></code> as its name, belongs to the thread group
	 * referred to by <code><i>group</i></code>, and has the specified
	 * <i>stack size</i>.
	 *
	 * <p>
	 * This constructor is identical to {@link #CThread(ThreadGroup,Runnable,String)}
	 * with the exception of the fact that it allows the thread stack size to be
	 * specified. The stack size is the approximate number of bytes of address
	 * space that the virtual machine is to allocate for this thread's stack.
	 * <b>The effect of the <i>stackSize</i> parameter, if any, is highly
	 * platform dependent.</b>
	 *
	 * <p>
	 * On some platforms, specifying a higher value for the <i>stackSize</i>
	 * parameter may allow a thread to achieve greater recursion depth before
	 * throwing a {@link StackOverflowError}. Similarly, specifying a lower
	 * value may allow a greater number of threads to exist concurrently
	 * without throwing an {@link OutOfMemoryError}.
	 *
	 * <p>
	 * The virtual machine is free to treat the <i>stackSize</i> parameter as a
	 * suggestion. If the specified value is unreasonably low for the platform,
	 * the virtual machine may instead use some platform-specific minimum
	 * value; if the specified value is unreasonably high, the virtual machine
	 * may instead use some platform-specific maximum. Likewise, the virtual
	 * machine is free to round the specified value up or down as it sees fit
	 * (or to ignore it completely).
	 *
	 * <p>
	 * Check {@link #SUPPORTS_STACK_SIZE} before using this constructor.
	 *
	 * @param group the thread group.
	 * @param target the object whose {@link Runnable#run()} method
	 * is called.
	 * @param name the name of the new thread
	 * @param stackSize the desired stack size for the new thread
	 */
	public CThread(ThreadGroup group,
			Runnable target,
			String name,
			long stackSize) {
		// The size goes through unchanged; per Thread, zero means the parameter is ignored.
		super(group, target, name, stackSize);
	}

	/**
	 * Cause this thread to begin execution; the JVM calls the <code>run</code>
	 * method of this thread. A warning is logged if the thread is started at
	 * an above-normal priority that was inherited rather than set.
	 * <p>
	 * The result is that two threads are running concurrently: the
	 * current thread (which returns from the call to the
	 * <code>start</code> method) and the other thread (which executes its
	 * <code>run</code> method).
	 * <p>
	 * It is never legal to start a thread more than once.
	 * In particular, a thread may not be restarted once it has completed
	 * execution.
	 *
	 * @exception  IllegalThreadStateException  if the thread was already started
	 * @see        #run
	 */
	@Override
	public void start() {
		// Example: a creator at priority 7 gives the new thread 7, so a warning is logged. After
		// setPriority(5) no warning is logged, but setPriority(7) still counts as unchanged and
		// warns.
		if ((getPriority() > Thread.NORM_PRIORITY)
				&& (getPriority() == this.defaultPriority)) {
			Debug.message(this,
					"start",
					"Warning: starting thread at above-normal default priority: "
					+ this);
		}

		// The warning is only logged and the thread still starts. A second start runs the check
		// again before super.start throws IllegalThreadStateException.
		super.start();
	}	// start

	/**
	 * Returns the default thread group for new threads.
	 *
	 * @return The {@link Debug} trapping group
	 */
	private static ThreadGroup getDefaultGroup() {
		// Every constructor without a group argument puts its thread here.
		return Debug.getTrappingGroup();
	}	// getDefaultGroup

	/**
	 * Retrieve the next default thread name; each invocation produces the
	 * next name in a series.
	 *
	 * <p>
	 * Thread names are of the form:
	 * <blockquote><code>CThread-Unnamed-</code><i>n</i></blockquote>
	 * where <i>n</i> is the next invocation integer.</p>
	 *
	 * @return The default name for the new thread
	 */
	private static String getDefaultName() {
		int n = 0;
		// Synchronized so threads constructed concurrently never share a number.
		synchronized (CThread.serialNumber) {
			n = ++serialNumber[0];
		}

		// For example, the first call yields "CThread-Unnamed-1".
		return "CThread-Unnamed-" + n;
	}	// getDefaultName
}	// CThread

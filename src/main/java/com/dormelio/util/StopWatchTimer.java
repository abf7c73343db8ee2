package com.dormelio.util;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.Iterator;

/**
 * This is a general-purpose class used for keeping track of the total elapsed
 * time and number of times a specific sort of thing has been done. This class
 * is NOT thread safe, so please only use in a single-threaded situation.
 *
 */
public class StopWatchTimer
{
    /** Map of all StopWatchTimer instances */
    private static HashMap map = new HashMap();
    /** Global StopWatchTimer object -- use this if you need one */
    public static final StopWatchTimer Global = new StopWatchTimer("Global");
    /** Name of this timer */
    private String name = null;
    /** Total time recorded for this object */
    private long total = 0;
    /** Number of times this has been stopped */
    private int count = 0;
    /** Minimum elapsed time (milliseconds) */
    private long min = Integer.MAX_VALUE;
    /** Maximum elapsed time (milliseconds) */
    private long max = -1;
    /** Start time -- <=0 means it is NOT running */
    private long startTime = -1;
    /** Previous elapsed time -- used when time read between runs */
    private long prevElapsed = -1;

    /**
     * Create a new StopWatchTimer object that does NOT have a name.
     */
    public StopWatchTimer()
    {
        // An unnamed timer can never be registered.
        this(null);
    }

    /**
     * Create a new StopWatchTimer with the given name. The timer is not
     * registered.
     *
     * @param name name of this timer
     */
    public StopWatchTimer(String name)
    {
        this.name = name;
    }

    /**
     * Find a StopWatchTimer by name. If there is no such StopWatchTimer,
     * null is returned.
     *
     * @param label name of the StopWatchTimer to locate
     * @return the located StopWatchTimer (or null)
     */
    public static StopWatchTimer findTimer(String label)
    {
        // Only registered timers are found; constructing a timer does not register it.
        return (StopWatchTimer) map.get(label);
    }

    /**
     * Find or create a StopWatchTimer by name.  This method can be used to
     * lazily create timers when needed.
     *
     * @param label label of the StopWatchTimer to create and return
     * @return the created (or located) StopWatchTimer
     */
    public static StopWatchTimer makeTimer(String label)
    {
        // Repeated calls with the same label return the same instance. A null or empty label gives
        // a new, unregistered timer on every call.
        StopWatchTimer result = (StopWatchTimer) map.get(label);

        if (result == null)
        {
            result = new StopWatchTimer(label);
            if ((label != null) && (label.length() > 0))
                map.put(label, result);
        }

        return result;
    }

    /**
     * Remove a previously created StopWatchTimer associated with the given
     * name -- if any.
     *
     * @param label name of the StopWatchTimer to deregister
     */
    public static void deregister(String label)
    {
        map.remove(label);
    }

    /**
     * Removes this from the StopWatchTimer registry, but it stays "alive."
     */
    public void deregister()
    {
        // Removes whatever is registered under this name, even if it is a different instance.
        if (name != null)
            deregister(name);
    }

    /**
     * Register a new StopWatchTimer, by name. This StopWatchTimer is
     * registered by the object's name -- if it has no name (ie: is null or
     * zero-length), at IllegalStateException is thrown.  If this object is
     * already registered under that name, this method will silently return.
     *
     * @throws IllegalStateException is no name, RuntimeException if a
     * different object is already registered as 'name'
     */
    public void register()
    {
        if ((name == null) || (name.length() == 0))
            throw new IllegalStateException("StopWatchTimer has no name.");

        // Registering the same object again is a no-op. A different object under the same name
        // throws and leaves the existing entry in place.
        Object check = map.get(name);

        if (check == this)
            return;
        else if (check != null)
            throw new RuntimeException
                    ("StopWatchTimer name is already registered: " + name);
        else
            map.put(name, this);
    }

    /**
     * Display the current state of all StopWatchTimer instances, onto the
     * specified PrintStream.
     *
     * @param strm the target stream to display onto
     */
    public static void displayAll(PrintStream strm)
    {
        // HashMap order is unspecified, so timers print in no particular order.
        Iterator it = map.keySet().iterator();
        StopWatchTimer cur;

        while (it.hasNext())
        {
            cur = (StopWatchTimer) map.get(it.next());
            strm.println(cur.toString());
        }
    }

    /**
     * Display the current state of all StopWatchTimer instances, on
     * System.out.
     */
    public static void displayAll()
    {
        displayAll(System.out);
    }

    /**
     * Reset all stop watch timers that are currently registered.
     */
    public static void resetAll()
    {
        Iterator it = map.keySet().iterator();
        StopWatchTimer cur;

        while (it.hasNext())
        {
            cur = (StopWatchTimer) map.get(it.next());
            // Only registered timers are reset; running ones are stopped without recording their
            // time.
            cur.reset();
        }
    }

    /**
     * Return the time since this timer was started. This is reported
     * whether the timer is running or not. It is NOT added to the grand
     * total, and it will only be reflected in the min/max times if this
     * is stopped before this will be counted.
     *
     * @return elapsed time since this was started
     */
    public final long getElapsed()
    {
        // While stopped, this reports the last completed run, or -1 if the timer has not been
        // stopped since creation or reset.
        if (startTime <= 0)
            return prevElapsed;
        else
            return System.currentTimeMillis() - startTime;
    }

    /**
     * Report the total amount of time currently recorded for this
     * StopWatchTimer.  Any time since "startTime" is only included in this
     * total is the timer is currently running.
     *
     * @return total time measured by this timer
     */
    public final long getTotalTime()
    {
        if (startTime > 0)
            return total + (System.currentTimeMillis() - startTime);
        else
            return total;
    }

    /**
     * Report the total number of starts received by this StopWatchTimer.
     *
     * @return number of starts received
     */
    public final int getStartCount()
    {
        // The run in progress counts as a start. A start() while running restarts the clock
        // without adding a count.
        if (startTime > 0)
            return count + 1;
        else
            return count;
    }

    /**
     * Report the number of times stop() has been called on this
     * StopWatchTimer.
     *
     * @return number of times stop() has been called on this timer
     */
    public final int getStopCount()
    {
        return count;
    }

    /**
     * Return the name of this StopWatchTimer, or "<em>null</em>"
     * if it has no name.
     *
     * @return name of this timer, if given
     */
    public final String getName()
    {
        return name;
    }

    /**
     * Return whether this StopWatchTimer is currently running.
     *
     * @return true if this timer is currently running
     */
    public final boolean isRunning()
    {
        return startTime > 0;
    }

    /**
     * Start the StopWatchTimer. If the timer is already running, its start
     * time is moved to now.
     */
    public void start()
    {
        // On a running timer, the time since the earlier start is discarded.
        startTime = System.currentTimeMillis();
    }

    /**
     * Stop the StopWatchTimer. If the timer wasn't running, this does
     * absolutely nothing.
     */
    public void stop()
    {
        if (startTime <= 0)
            return;

        prevElapsed = System.currentTimeMillis() - startTime;

        // A clock set backwards would otherwise make total, min and average go down.
        if (prevElapsed < 0)
            prevElapsed = 0; // Just in case system time is changed

        total += prevElapsed;
        // -1 marks the timer stopped, so getElapsed now returns prevElapsed.
        startTime = -1;
        count++;

        if (prevElapsed < min)
            min = prevElapsed;

        if (prevElapsed > max)
            max = prevElapsed;
    }

    /**
     * Reset all counters and stop the timer.
     */
    public void reset()
    {
        total = 0;
        count = 0;
        min = Integer.MAX_VALUE;
        max = -1;
        startTime = -1;
        prevElapsed = -1;
    }

    /**
     * Return the current status of this StopWatchTimer, as a string. This
     * will indicate the total amount of time and the number of starts, and
     * once stopped at least once, the last, average, minimum and maximum
     * times.
     */
    public String toString()
    {
        StringBuffer result = new StringBuffer(128);

        if (name != null)
            result.append(name + ": ");

        result.append(getTotalTime() + " ms / " + getStartCount());

        // min and max still hold their initial MAX_VALUE and -1 until the first stop.
        if (count > 0)
        {
            result.append(" Last=" + getElapsed());
            // Rounds to hundredths using only stopped runs. For example, total 1000 and count 3
            // give (100000 + 1) / 3 = 33333, shown as 333.33.
            result.append(" Avg=" + (((total * 100) + (count / 2)) / count / 100.0) + " ms");
            result.append(" Min=" + min + " ms Max=" + max + " ms");
        }

        return result.toString();
    }
}

package com.dormelio.audio;

import com.dormelio.util.log.LogSupport;

import java.awt.Toolkit;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Used to play alert beeps.
 * Beep hooks are kept in a stack; the first hook is run when a beep is
 * requested. The default hook uses the system beep.
 */
public class Alert
{
    /**
     * Created eagerly, and it is the only instance because the constructor is private.
     */
    private static Alert instance = new Alert();

    private LinkedList beepHandlers;

    /**
     * Creates a new instance of Alert
     */
    private Alert()
    {
        // The system-beep hook goes in first, so hooks added later with addFirst sit above it.
        beepHandlers = new LinkedList();
        beepHandlers.add(new Runnable()
        {
            public void run()
            {
                Toolkit.getDefaultToolkit().beep();
            }
        });
    }

    /**
     * Used to activate a beep. The default behavior is to run the first
     * instance of {@link Runnable}.
     */
    public void beep()
    {
        // Only the top hook runs. Lower hooks run only if the top one chains to them through
        // callNext.
        Runnable playBeep = (Runnable)beepHandlers.getFirst();

        try
        {
            // Any throwable from a hook is logged rather than propagated, so a failing hook does
            // not break the code that asked for the beep.
            playBeep.run();
        }
        catch (Throwable t)
        {
            LogSupport.exception(this, "beep", t, true);
        }
    }

    /**
     * Allows the beep to be overridden.
     * @param play The new beep to be at the top of the stack of beeps
     * @throws IllegalArgumentException If the provided beep instance is
     * already in the beep list
     */
    public void addBeepHook(Runnable play)
    {
        // contains compares with equals, while removeBeepHook and callNext compare by identity.
        if (beepHandlers.contains(play))
        {
            throw new IllegalArgumentException(
                "Cannot add 2 instances of the same beep hook.");
        }

        beepHandlers.addFirst(play);
    }

    /**
     * Removes the provided beep. If the beep is not in the list, no action
     * is taken. If the first beep is removed, the new first beep must call
     * {@link #callNext(Runnable)}.  The first beep will not be called
     * automatically.
     * @param play The beep to be removed
     */
    public void removeBeepHook(Runnable play)
    {
        for (Iterator i = beepHandlers.iterator(); i.hasNext();)
        {
            Runnable r = (Runnable)i.next();

            // Matching is by identity, and only the first match is removed.
            if (r == play)
            {
                i.remove();

                break;
            }
        }
    }

    /**
     * Used to call the next beep in the list. If not in the list, nothing is
     * done.
     * @param play The beep instance to find
     */
    public void callNext(Runnable play)
    {
        for (Iterator i = beepHandlers.iterator(); i.hasNext();)
        {
            Runnable r = (Runnable)i.next();

            if (r == play)
            {
                // If play is the bottom hook there is nothing to call next. A failure in the next
                // hook is logged, not thrown.
                if (i.hasNext())
                {
                    Runnable next = (Runnable)i.next();

                    try
                    {
                        next.run();
                    }
                    catch (Throwable t)
                    {
                        LogSupport.exception(this, "callNext", t, true);
                    }
                }

                break;
            }
        }
    }
    
    /**
     * Used to obtain the singleton instance of this class
     * @return the alert instance
     */
    public static Alert getInstance()
    {
        return instance;
    }

}

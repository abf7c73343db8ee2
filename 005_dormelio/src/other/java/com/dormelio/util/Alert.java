package com.dormelio.util;

import java.awt.Toolkit;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Provides a method for letting the user know something happened.  Currently
 * this is to be used instead of Toolkit.getDefaultToolkit().beep().  This
 * class also provides a hook to allow a replacement beep processor.
 * <P/>
 * The callsites for this class must use the {@link #beep()} method instead of its
 * own bell sound.  This will allow changing the beep in one place only.
 * <P/>
 * To hook the beep, call {@link #addBeepHook(Runnable)}. The most recently
 * added hook is the one run by {@link #beep()}.
 */
public class Alert
{
    //
    //  Class Instance Fields
    //
    private static Alert instance = new Alert();

    //
    //  Instance Fields
    //
    private LinkedList beepHandlers = new LinkedList();

    //
    //  Constructor
    //
    private Alert()
    {
        //  Initialize with just the toolkit handler.
        beepHandlers.add(new Runnable() {
                            // No caller holds this default handler's reference, so it is never
                            // removed. The list therefore never empties, and this handler stays
                            // last.
                            public void run() {
                                Toolkit.getDefaultToolkit().beep();
                            }
                         });
    }

    public void beep()
    {
        // The head is the most recently added hook. Earlier hooks run only if it calls callNext.
        Runnable playBeep = (Runnable)beepHandlers.getFirst();

        try
        {
            playBeep.run();
        }
        catch (Throwable t)
        {
            Debug.exception(this, "beep", t, true);
        }

    }

    /**
     * Called to modify the {@link #beep()} method to allow usage of another
     * sound system than pushing the speaker on the PC.
     * <P/>
     * To call this parent chain of play methods, have the code call
     * {@link #callNext} in the method.
     * @param play is a Runnable that itself will beep or call the next beep.
     */
    public void addBeepHook(Runnable play)
    {
        // contains matches by equals, while removeBeepHook and callNext match by identity.
        if (beepHandlers.contains(play))
            throw new IllegalArgumentException(
                "Cannot add 2 instances of the same beep hook.");

        beepHandlers.addFirst(play);
    }

    /**
     * Call this to remove a given handler that was previously added.
     * @param play is a Runnable to remove.
     */
    public void removeBeepHook(Runnable play)
    {
        for (Iterator i = beepHandlers.iterator(); i.hasNext();)
        {
            Runnable r = (Runnable)i.next();
            if (r == play)
            {
                i.remove();
                break;
            }
        }
    }

    /**
     * Call this method to have the given Runnable call the next parent beep
     * handler after this one.  That parent may also call another etc.
     * A beep hook typically calls this from its run method.
     * @param play the hook whose successor should be run.
     */
    public void callNext(Runnable play)
    {
        // Runs the handler added just before play. If play is last or absent, nothing runs; the
        // toolkit beep ends any chain.
        for (Iterator i = beepHandlers.iterator(); i.hasNext();)
        {
            Runnable r = (Runnable)i.next();
            if (r == play)
            {
                if (i.hasNext())
                {
                    Runnable next = (Runnable)i.next();

                    try
                    {
                        next.run();
                    }
                    catch (Throwable t)
                    {
                        Debug.exception(this, "callNext", t, true);
                    }
                }
                break;
            }
        }
    }

    /**
     * Get the singleton instance of the alert.
     * @return not null.
     */
    public static Alert getInstance()
    {
        return instance;
    }
    
}

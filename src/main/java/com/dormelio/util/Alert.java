package com.dormelio.util;

import java.awt.Toolkit;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * This class manages audible alerting for application events.
 * <p>
 * This singleton is used to implement the {@link #beep()} method, although
 * handlers can be added or removed to customize alerts.
 */
public class Alert {
    /**
     * Created eagerly with the class, so getInstance never returns null.
     */
    private static Alert instance = new Alert();

    private LinkedList beepHandlers = new LinkedList();

    private Alert() {
        // This default handler stays last, since later hooks are prepended with addFirst.
        this.beepHandlers.add(new Runnable() {
            public void run() {
                Toolkit.getDefaultToolkit().beep(); // default implementation
            }
        });
    }

    /**
     * Call the first beep handler in the list.
     */
    public void beep() {
        // Only the newest handler runs here; older ones run only through callNext. If every
        // handler, including the default, was removed, getFirst throws NoSuchElementException
        // outside the try.
        Runnable playBeep = (Runnable) this.beepHandlers.getFirst();
        try {
            playBeep.run();
        } catch (Throwable t) {
            Debug.exception(this, "beep", t, true);
        }
    }

    /**
     * Prepend a beep handler to the list.
     * 
     * @param play
     *            A Runnable object that implements the beep.
     */
    public void addBeepHook(Runnable play) {
        // contains compares with equals, while removal and callNext match by identity.
        if (this.beepHandlers.contains(play))
            throw new IllegalArgumentException(
                    "Cannot add 2 instances of the same beep hook.");

        this.beepHandlers.addFirst(play);
    }

    /**
     * Remove a beep handler from the list.
     * 
     * @param play
     *            A Runnable object previously added.
     */
    public void removeBeepHook(Runnable play) {
        for (Iterator i = this.beepHandlers.iterator(); i.hasNext();) {
            Runnable r = (Runnable) i.next();
            if (r == play) {
                i.remove(); // remove from handlers
                // Duplicates are refused on add, so at most one entry can match.
                break;
            }
        }
    }

    /**
     * Invokes the run() method on the next beep handler, if any.
     * <p>
     * The caller must pass the current Runnable object; the handler that
     * follows it in the internal list is run. If the given handler is not in
     * the list, nothing is run.
     * <p>
     * This allows 3 significant use-cases for controlling beep handling:
     * <dl>
     * <dt>Suppress all previous beep handlers</dt>
     * <dd>Simply do not call this method.
     * <p>
     * </dd>
     * <dt>Prevent future beep handlers</dt>
     * <dd>Invoke {@link #removeBeepHook(Runnable)} before calling this method.
     * <p>
     * </dd>
     * <dt>Preserve the current beep implementation</dt>
     * <dd>Call this method and complete the current beep handler to allow next
     * handler to sound the beep.</dd>
     * </dl>
     * 
     * @param play
     *            The current, calling beep handler
     */
    public void callNext(Runnable play) {
        for (Iterator i = this.beepHandlers.iterator(); i.hasNext();) {
            Runnable r = (Runnable) i.next();
            if (r == play) {
                if (i.hasNext()) {
                    Runnable next = (Runnable) i.next();
                    try {
                        // Exceptions from the next handler are logged, not passed to the caller.
                        next.run();
                    } catch (Throwable t) {
                        Debug.exception(this, "callNext", t, true);
                    }
                }
                // Stopping right after run also keeps a handler that changes the list from
                // upsetting this iterator.
                break; // only try calling next handler, once!
            }
        }
    }

    /**
     * Accessor method for the singleton. The instance initially has a beep
     * handler that simply calls the {@link Toolkit#beep()} method in the
     * default AWT toolkit.
     * 
     * @return The initialized Alert singleton.
     */
    public static Alert getInstance() {
        return Alert.instance;
    }
}

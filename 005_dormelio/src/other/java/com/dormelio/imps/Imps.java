package com.dormelio.imps;

import com.dormelio.util.Debug;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.ListIterator;

/**
 * Maintains a list of APIs available to this application.  When a library
 * supplies an API implementation, it is likely that instance stays
 * resident for the duration of the active session.  That information can
 * be useful to other libraries that use the APIs supplied.
 */
public class Imps
{
    /**
     * Shared as the toArray template and as the result when nothing is registered. It has zero
     * length, so sharing it exposes no state.
     */
    private static final ImpsAPI []EMPTY = new ImpsAPI[0];

    /** Hash table of lists of ImpsAPI objects by API Class */
    private static HashMap APIs = new HashMap();

    /** Lock used to guard APIs itself when actively working with it */
    private static Object lock = new Object();

    /** shared ImpsAPI Class */
    static Class implsApiClass;

    /**
     * Finds the best ImpsAPI provider for the supplied class.
     *
     * @param api The unique class of the ImpsAPI desired.
     *
     * @return the best matching ImpsAPI available for the supplied api
     * class (highest best), or null if none is available.
     */
    public static ImpsAPI findBest(Class api)
    {
        ImpsAPI inst = null;

        checkClass(api);

        Debug.lockEnter(lock, "findBest", "lock", lock);

        synchronized (lock) {
            LinkedList list = (LinkedList) APIs.get(api);

            // A list can be left empty after every implementation is revoked, so an empty list is
            // treated like a missing one.
            if (list != null && !list.isEmpty()) {
                // The list is kept in descending tier order, so the first entry is the highest
                // tier.
                inst = (ImpsAPI) list.getFirst();
            }
        }

        Debug.lockLeave(lock,"findBest", "lock", lock);

        return inst;
    }

    /**
     * Returns an array of all of the ImpsAPI implementations of the
     * supplied type currently registered.
     *
     * @param api The unique class of the ImpsAPI desired.
     *
     * @return the array of ImpsAPIs available (may be empty).
     */
    public static ImpsAPI []findAll(Class api)
    {
        ImpsAPI []instances = EMPTY;

        checkClass(api);

        Debug.lockEnter(lock, "findAll", "lock", lock);

        synchronized (lock) {
            LinkedList list = (LinkedList) APIs.get(api);

            if (list != null) {
                // Returns a new array in tier order; later registrations do not change it.
                instances = (ImpsAPI [])list.toArray(EMPTY);
            }
        }

        Debug.lockLeave(lock,"findAll", "lock", lock);

        return instances;
    }

    /**
     * Registers a new ImpsAPI implementation.
     *
     * @param api The unique class of the ImpsAPI desired.
     *
     * @param impl The ImpsAPI instance to register.
     */
    public static void provideAPI(Class api, ImpsAPI impl)
    {
        checkClass(api);

        // A null impl fails this check too, because isInstance returns false for null.
        if (!api.isInstance(impl)) {
            throw new RuntimeException("Imps API instance " + impl
                    + " is not an instance of " + api);
        }

        Debug.lockEnter(lock, "provideAPI", "lock", lock);

        synchronized (lock) {
            LinkedList list = (LinkedList) APIs.get(api);

            if (list != null) {
                // The new impl goes before the first entry with a lower tier, so equal tiers keep
                // registration order. With tiers 5, 3, 3, adding 3 puts it last, while adding 4
                // gives 5, 4, 3, 3.
                byte tier = impl.getTier();
                boolean done = false;

                // keep the list ordered by descending tier
                for (ListIterator i = list.listIterator(); i.hasNext();) {
                    ImpsAPI test = (ImpsAPI) i.next();

                    if (tier > test.getTier()) {
                        // Step back over test so that add inserts impl in front of it.
                        i.previous();
                        i.add(impl);
                        done = true;
                        break;
                    }
                }

                if (!done) {
                    list.addLast(impl);
                }
            } else {
                list = new LinkedList();
                list.add(impl);
                APIs.put(api, list);
            }
        }

        Debug.lockLeave(lock,"provideAPI", "lock", lock);
    }

    /**
     * Removes an ImpsAPI implementation.
     *
     * @param api The unique class of the ImpsAPI desired.
     *
     * @param impl The ImpsAPI instance to remove.
     */
    public static void revokeAPI(Class api, ImpsAPI impl)
    {
        checkClass(api);

        Debug.lockEnter(lock, "revokeAPI", "lock", lock);

        synchronized (lock) {
            LinkedList list = (LinkedList) APIs.get(api);
            // Only the first equal entry is removed. The list stays in the map even when it
            // becomes empty.
            list.remove(impl);
        }

        Debug.lockLeave(lock,"revokeAPI", "lock", lock);
    }

    private static void checkClass(Class cls)
    {
        // The class is cached lazily without the lock. Two threads racing here both store the same
        // Class.
        Class checkClass = implsApiClass ==null
            ? (implsApiClass = classForName("com.dormelio.imps.ImpsAPI"))
            : implsApiClass;

        // api must be ImpsAPI or a subtype of it. A null api makes isAssignableFrom throw
        // NullPointerException.
        if (!checkClass.isAssignableFrom(cls)) {
            throw new RuntimeException("IMPS - Invalid API " + cls
                    + " is not assignable to ImpsAPI");
        }
    }

    static Class classForName(String classname)
    {
        try {
            return Class.forName(classname);
        } catch (ClassNotFoundException e) {
            // A missing class is rethrown as an Error, so callers need no checked exception.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}

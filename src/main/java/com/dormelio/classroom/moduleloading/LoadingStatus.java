package com.dormelio.classroom.moduleloading;

import com.dormelio.util.log.LogSupport;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * LoadingStatus keeps reference counts for named entities. An entity is
 * ready when its count is zero. Example operations are increment/decrement,
 * adding or removing listeners. Functions that don't specify an entity name
 * use a built-in name "_global".
 *
 * Each entity also keeps track of active listeners and notifies them when
 * its count drops back to zero.
 *
 * @see LoadingStatusListener
 */
public class LoadingStatus
{
    /**
     * Reserved key for the global entry; it is also the name passed to global listeners.
     */
    private static final String  GLOBAL_STATE =
        "_global";

    private HashMap<String,ReadyState> entities =
        new HashMap<String,ReadyState>();
    private ReadyState globalState =
        new ReadyState(GLOBAL_STATE);


    /**
     * Creates a new instance of LoadingStatus.
     */
    public LoadingStatus()
    {
        // The global state is also in the map, so name lookups of "_global" reach the same object.
        entities.put(GLOBAL_STATE, globalState);
    }


    /**
     * Adds a status change listener.
     *
     * @param l a <code>LoadingStatusListener</code> value
     * @return a <code>boolean</code> state of the global status after the
     *   listener is added.
     */
    public boolean addListener(LoadingStatusListener l)
    {
        return addListener(null, l);
    }


    /**
     * Adds a status change listener to a specific entity
     *
     * @param entityName a <code>String</code>: name of status entity
     * @param l a <code>LoadingStatusListener</code> value
     * @return a <code>boolean</code> state of the entity status after the
     *   listener is added. Name of the current entity is added if
     *   it didn't exist before.
     */
    public boolean addListener(String entityName, LoadingStatusListener l)
    {
        ReadyState e;

        synchronized (entities) {
            // Null or empty names mean the global state.
            if ((entityName == null) || (entityName.length() == 0)) {
                e = globalState;
            } else {
                e = entities.get(entityName);

                // Unknown names are created here with a count of zero, so they start ready.
                // increment(name) ignores names that have not been created this way or by
                // removeListener.
                if (e == null) {
                    e = new ReadyState(entityName);
                    entities.put(entityName, e);
                }
            }
        }

        // A null listener still creates the entity, so this can be used just to register a name.
        if (l != null) {
            e.addListener(l);
        }

        // Read after the map lock is released, so the count may change before the caller acts on
        // it.
        return e.isReady();
    }


    /**
     * Decrements the global status value. The value shouldn't go below zero.
     *
     * @return a <code>boolean</code>: true if value is now zero
     */
    public boolean decrement()
    {
        // Decrementing at zero keeps the count at zero but still notifies global listeners again.
        return globalState.decrement();
    }


    /**
     * Decrements the named entity. Note that the global status is also
     * decremented to ensure consistency. The global status doesn't
     * keep track of entity names.
     * Decrement calls for non-existant entity are ignored
     * (returns true)
     *
     * @param entityName a <code>String</code>: name of status entity
     * @return a <code>boolean</code> state of the entity status after the
     *  decrement operation.
     */
    public boolean decrement(String entityName)
    {
        ReadyState e;

        synchronized (entities) {
            e = entities.get(entityName);
        }

        // Unknown names report ready and leave the global count untouched.
        if (e == null)
            return true;

        // Naming the global entry lowers the count once, not twice.
        if (e == globalState)
            return globalState.decrement();

        // Update global state first
        globalState.decrement();

        // Global listeners may fire before this entity's listeners. An entity already at zero
        // stays at zero, but the global count is still lowered.
        return e.decrement();
    }


    /**
     * Increments the global state. Note that this value can technically
     * overflow, but that is considered an error.
     *
     * @return a <code>boolean</code>: always false.
     */
    public boolean increment()
    {
        return globalState.increment();
    }


    /**
     * Increments the named entity. Note that the global status is also
     * incremented to ensure consistency. The global status doesn't
     * keep track of entity names.
     * Increment calls for non-existant entity are ignored.
     *
     * @param entityName a <code>String</code>: name of status entity
     * @return a <code>boolean</code>: always false.
     */
    public boolean increment(String entityName)
    {
        ReadyState e;

        synchronized (entities) {
            e = entities.get(entityName);
        }

        // Ignore unknown entity
        if (e == null)
            return false;

        if (e == globalState)
            return globalState.increment();

        // Update global state first
        globalState.increment();

        // Every named increment adds one to both counts: incrementing "a" twice and "b" once
        // leaves the global count at 3.
        return e.increment();
    }


    /**
     * Checks whether global state value is zero.
     *
     * @return a <code>boolean</code>
     */
    public boolean isReady()
    {
        return isReady(null);
    }


    /**
     * Checks whether the named entity is in the "ready" state.
     *
     * @param entityName a <code>String</code>: name of the status entity
     * @return a <code>boolean</code>: true if its value is zero, false
     *   if it is not or if the entity doesn't exist
     */
    public boolean isReady(String entityName)
    {
        // Unlike addListener, an unknown name is not created here and reports not ready.
        if ((entityName == null) || (entityName.length() == 0))
            return globalState.isReady();

        synchronized (entities) {
            ReadyState e = entities.get(entityName);

            if (e == null)
                return false;

            return e.isReady();
        }
    }


    /**
     * Removes the specified listener from the global state
     *
     * @param l a <code>LoadingStatusListener</code> value
     * @return a <code>boolean</code> state of global status.
     */
    public boolean removeListener(LoadingStatusListener l)
    {
        return removeListener(null, l);
    }


    /**
     * Removes the specified listener from the named entity's state
     *
     * @param entityName a <code>String</code>: name of status entity
     * @param l a <code>LoadingStatusListener</code> value
     * @return a <code>boolean</code> state of the current entity
     *   status after the listener is removed.
     */
    public boolean removeListener(String entityName, LoadingStatusListener l)
    {
        ReadyState e;

        synchronized (entities) {
            if ((entityName == null) || (entityName.length() == 0)) {
                e = globalState;
            } else {
                e = entities.get(entityName);

                if (e == null) {
                    // Unknown entities are created here as well
                    e = new ReadyState(entityName);
                    entities.put(entityName, e);
                }
            }
        }

        // A null listener still leaves the entity created above.
        if (l != null) {
            e.removeListener(l);
        }

        return e.isReady();
    }


    /**
     * This class manages the actual "readiness" state of one entity.
     */
    class ReadyState {
        private String entityName;
        /**
         * Never negative: decrement clamps it at zero.
         */
        private int refCount = 0;

        private LinkedList<LoadingStatusListener> listeners =
            new LinkedList<LoadingStatusListener>();


        /**
         * Creates a new instance of ReadyState
         *
         */
        ReadyState(String name)
        {
            entityName = name;
        }


        /**
         * Adds a state change listener to this ready state.
         *
         * @param l a <code>LoadingStatusListener</code> value
         */
        public void addListener(LoadingStatusListener l)
        {
            synchronized (listeners) {
                // A listener is kept once per entity; adding it again has no effect.
                if (!listeners.contains(l))
                    listeners.add(l);
            }
        }


        /**
         * Decrements the busy count. If the reference count reaches zero,
         * the listeners are notified that the resource is ready for
         * action.
         *
         * @return true if the reference count is now zero.
         */
        public boolean decrement()
        {
            boolean ready;

            synchronized (this) {
                refCount--;
                if (refCount <= 0) {
                    refCount = 0;
                }
                ready = (refCount <= 0);
            }

            // Fires on every decrement that ends at zero, including one made while already at
            // zero.
            if (ready) {
                fireListeners();
            }

            return ready;
        }


        /**
         * Gets the entity name.
         *
         * @return a <code>String</code>: the entity name
         */
        public String getName()
        {
            return entityName;
        }


        /**
         * Increments the busy count. If the reference count is zero,
         * it is no longer considered ready as a result of this call.
         *
         * @return false--control for this value is external.
         */
        public synchronized boolean increment()
        {
            refCount++;
            // Always false, whatever the new count.
            return false;
        }


        /**
         * Returns the current "readiness," which is defined as the refCount
         * is zero.
         *
         * @return a <code>boolean</code>
         */
        public synchronized boolean isReady()
        {
            return (refCount == 0);
        }


        /**
         * Removes a listener from this ready state class.
         *
         * @param l a <code>LoadingStatusListener</code> value
         */
        public void removeListener(LoadingStatusListener l)
        {
            synchronized (listeners) {
                listeners.remove(l);
            }
        }


        /**
         * Notifies registered listeners of status change. Exceptions thrown
         * by a listener are logged.
         */
        private void fireListeners()
        {
            LoadingStatusListener[] list;
            int sz;

            synchronized (listeners) {
                sz = listeners.size();

                // No listeners means nothing to copy or call.
                if (sz == 0)
                    return;

                // Create (copy) a list to be used in order to not stall the
                // listeners list
                list = new LoadingStatusListener[sz];
                // The copy is taken under the lock and the calls are made outside it, so a
                // listener may add or remove listeners while being notified.
                list = listeners.toArray(list);
            }

            for (int i = 0; i < list.length; i++) {
                // Any Throwable, including Errors, is logged, and the remaining listeners are
                // still called.
                try {
                    // Listeners run on the thread that made the decrement.
                    list[i].onStatusChange(LoadingStatus.this, entityName);
                } catch (Throwable t) {
                    LogSupport.error("ReadyState.fire - "
                            + entityName
                            + ", error: "
                            + t.getMessage());
                }
            }
        }
    }
}

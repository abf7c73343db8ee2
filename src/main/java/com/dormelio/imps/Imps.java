package com.dormelio.imps;

import com.dormelio.util.Debug;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.ListIterator;

/**
 * An implementation of a simple Inter-Module Provider System. Providers of
 * APIs register themselves with the IMPS, with the option of provider context
 * for use when there can be multiple conflicting instances.
 */
public class Imps
{
    /** An empty array to return when there is no match */
    private final static ImpsAPI[] EMPTY = new ImpsAPI[0];

    /** holds all the contexts: context -> API Map */
    private static HashMap contexts = new HashMap();

    /** the global context */
    private static HashMap APIs = new HashMap();

    /**
     * Finds the highest-tier provider of the specified API in the global
     * context. If there is more than one highest-tier provider registered in
     * the global context for the API, then the reported provider will be the
     * first one registered.
     *
     * @param api the API implemented by the provider(s)
     * @return the highest-tier provider of the API, or null if there is none
     */
    public static ImpsAPI findBest(Class api)
    {
        return findBest(APIs, api);
    }

    /**
     * Finds the highest-tier provider of the specified API within a context.
     * If there is more than one highest-tier provider registered in the
     * context for the API, then the reported provider will be the first one
     * registered.
     *
     * @param api the API implemented by the provider(s)
     * @param context an object representing the context to search
     * @return the highest tier provider of the API, or null if there is none
     */
    public static ImpsAPI findBest(Class api, Object context)
    {
        return findBest(getMap(context), api);
    }

    /**
     * Finds the highest-tier provider of the specified API from a map.
     * If there is more than one highest-tier provider registered in the map
     * for the API, then the reported provider will be the first one registered.
     *
     * @param map the map to look in
     * @param api the API implemented by the provider(s)
     * @return the highest-tier provider of the API, or null if there is none
     */
    private static ImpsAPI findBest(HashMap map, Class api)
    {
        ImpsAPI inst = null;

        // no context, no find
        if (map == null)
            return inst;

        checkClass(api);

        Debug.lockEnter(Imps.class, "findBest", "map", map);
        // Each API map is its own lock. The contexts lock is held only while looking a context up,
        // never during API access.
        synchronized(map)
        {
            // Lists are kept sorted by descending tier and are never left empty, because revokeAPI
            // drops empty lists, so getFirst cannot throw.
            LinkedList list = (LinkedList)map.get(api);
            if (list != null)
                inst = (ImpsAPI)list.getFirst();
        }
        Debug.lockLeave(Imps.class, "findBest", "map", map);

        return inst;
    }

    /**
     * Finds all providers of the specified API in the global context. The
     * providers are sorted in tier order, with the highest provider first.
     *
     * @param api the API implemented by the provider(s)
     * @return an array of the providers of the API, or the empty array if there
     *            are none
     */
    public static ImpsAPI[] findAll(Class api)
    {
        return findAll(APIs, api);
    }

    /**
     * Finds all providers of the specified API in the given context. The
     * providers are sorted in tier order, with the highest provider first.
     *
     * @param api the API implemented by the provider(s)
     * @param context an object representing the context to search
     * @return an array of the providers of the API, or the empty array if
     *            there are none
     */
    public static ImpsAPI[] findAll(Class api, Object context)
    {
        return findAll(getMap(context), api);
    }

    /**
     * Finds all providers of the specified API in a map. The
     * providers are sorted in tier order, with the highest provider first.
     *
     * @param map the map to look in
     * @param api the API implemented by the provider(s)
     * @return an array of the providers of the API, or the empty array if there
     *            are none
     */
    private static ImpsAPI[] findAll(HashMap map, Class api)
    {
        ImpsAPI[] instances = EMPTY;

        // no context, no find
        if (map == null)
            return instances;

        checkClass(api);

        Debug.lockEnter(Imps.class, "findAll", "map", map);
        synchronized (map)
        {
            LinkedList list = (LinkedList)map.get(api);
            if (list != null)
                instances = (ImpsAPI[]) list.toArray(EMPTY);
        }
        Debug.lockLeave(Imps.class, "findAll", "map", map);

        return instances;
    }

    /**
     * Registers the provision of a service implementing the specified API
     * in the global context, and tells the listeners of the framework's
     * registries ({@code framework.imps.ImpsImpl}).
     *
     * @param api the API implemented by the provider
     * @param impl an instance implementing the API
     */
    public static void provideAPI(Class api, ImpsAPI impl)
    {
        provideAPI(APIs, api, impl);
        com.dormelio.framework.imps.ImpsImpl.staticChanged(api, impl, true);
    }

    /**
     * Registers the provision of a service implementing the specified API
     * within a context.
     *
     * @param api the API implemented by the provider
     * @param impl an instance implementing the API
     * @param context an object representing the context to search
     */
    public static void provideAPI(Class api, ImpsAPI impl, Object context)
    {
        HashMap map = getMap(context);

        if (map == null)
            throw new IllegalArgumentException("Invalid IMPS context object '" + context + "'");

        provideAPI(map, api, impl);
    }

    /**
     * Registers the provision of a service implementing the specified API in
     * a map.
     *
     * @param map the map to use
     * @param api the API implemented by the provider
     * @param impl an instance implementing the API
     */
    private static void provideAPI(HashMap map, Class api, ImpsAPI impl)
    {
        checkClass(api);

        // A null impl also fails this test, so lists never hold null.
        if (!api.isInstance(impl))
            throw new RuntimeException("Imps API instance " + impl + " is not an instance of " + api);

        Debug.lockEnter(Imps.class, "provideAPI", "map", map);
        synchronized(map)
        {
            LinkedList list = (LinkedList)map.get(api);
            if (list != null)
            {
                // Tiers compare as signed bytes, so a tier above 0x7F sorts below
                // IMPS_TIER_FALLBACK.
                byte tier = impl.getTier();
                boolean done = false;
                ListIterator i = list.listIterator();
                while (i.hasNext())
                {
                    ImpsAPI test = (ImpsAPI)i.next();
                    // Insertion goes before the first strictly lower tier, so equal tiers keep
                    // registration order. Example: with tiers [0x30, 0x10], a new 0x10 goes last
                    // and a new 0x20 goes at index 1.
                    if (tier > test.getTier())
                    {
                        // Steps back over the entry just returned, so add places impl in front of
                        // it.
                        i.previous();
                        i.add(impl);
                        done = true;
                        break;
                    }
                }
                // No lower tier was found, so impl goes at the end.
                if (!done)
                    list.addLast(impl);
            }
            else
            {
                list = new LinkedList();
                list.add(impl);
                map.put(api, list);
            }
        }
        Debug.lockLeave(Imps.class, "provideAPI", "map", map);
    }

    /**
     * Revokes a previous registration of an instance implementing an API from
     * the global context, and tells the listeners of the framework's
     * registries.
     *
     * @param api the API implemented by the provider
     * @param impl the instance to be revoked
     */
    public static void revokeAPI(Class api, ImpsAPI impl)
    {
        revokeAPI(APIs, api, impl);
        com.dormelio.framework.imps.ImpsImpl.staticChanged(api, impl, false);
    }

    /**
     * Revokes a previous registration of an instance implementing an API from
     * the given context.
     *
     * @param api the API implemented by the provider
     * @param impl the instance to be revoked
     * @param context an object representing the context to search
     */
    public static void revokeAPI(Class api, ImpsAPI impl, Object context)
    {
        revokeAPI(getMap(context), api, impl);
    }

    /**
     * Revokes a previous registration of an instance implementing an API from
     * a map.
     *
     * @param map the map to use
     * @param api the API implemented by the provider
     * @param impl the instance to be revoked
     */
    private static void revokeAPI(HashMap map, Class api, ImpsAPI impl)
    {
        // no context, no revoke
        if (map == null)
            return;

        checkClass(api);

        Debug.lockEnter(Imps.class, "revokeAPI", "map", map);
        synchronized(map)
        {
            LinkedList list = (LinkedList)map.get(api);
            if (list != null)
            {
                // Removes only the first equal entry. An impl registered twice remains once.
                list.remove(impl);
                // The empty list is dropped to keep the non-empty rule that findBest relies on.
                if (list.isEmpty())
                    map.remove(api);
            }
        }
        Debug.lockLeave(Imps.class, "revokeAPI", "map", map);
    }

    /**
     * Creates a new provider context using the specified object as a key
     * into the set of contexts.
     *
     * @param context an object that will be used as a key in order to later
     *             associate the provider context
     */
    public static void createContext(Object context)
    {
        Debug.lockEnter(Imps.class, "createContext", "contexts", contexts);
        synchronized(contexts)
        {
            // Creating an existing context again keeps its registrations.
            if (! contexts.containsKey(context))
                contexts.put(context, new HashMap());
        }
        Debug.lockLeave(Imps.class, "createContext", "contexts", contexts);
    }

    /**
     * Disposes a provider context that was previously created with the
     * specified object key.
     *
     * @param context an object that will be used as a key in order to later
     *             associate the provider context
     */
    public static void disposeContext(Object context)
    {
        Debug.lockEnter(Imps.class, "disposeContext", "contexts", contexts);
        synchronized(contexts)
        {
            // Drops every registration in the context at once. An unknown key is ignored.
            contexts.remove(context);
        }
        Debug.lockLeave(Imps.class, "disposeContext", "contexts", contexts);
    }


    /**
     * Ensure that the API is an {@code ImpsAPI}.
     */
    private static void checkClass(Class cls)
    {
        // Runs on every lookup, registration and revocation that reaches a map, so a non-ImpsAPI
        // class fails even when nothing is registered.
        if (! ImpsAPI.class.isAssignableFrom(cls))
            throw new RuntimeException("IMPS - Invalid API " + cls + " is not assignable to ImpsAPI");
    }

    /**
     * Returns the map for the specified context.
     *
     * @param context the context object
     * @throws IllegalArgumentException if the context is unknown
     */
    private static HashMap getMap(Object context)
    {
        HashMap map = null;
        Debug.lockEnter(Imps.class, "getMap", "context", context);
        synchronized(contexts)
        {
            // Context keys match by the key object's equals and hashCode.
            map = (HashMap)contexts.get(context);
        }
        Debug.lockLeave(Imps.class, "getMap", "context", context);
        // Every context-taking method therefore throws IllegalArgumentException for an unknown or
        // disposed context.
        if (map == null)
            throw new IllegalArgumentException("Unknown IMPS context.");

        return map;
    }
}

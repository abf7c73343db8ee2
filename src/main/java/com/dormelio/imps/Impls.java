package com.dormelio.imps;

/**
 * IMPS provider managment.
 */
public interface Impls
{
    /**
     * Finds the highest-tier provider of the specified API in the global
     * context. If there is more than one highest-tier provider registered in
     * the global context for the API, then the reported provider will be the
     * first one registered.
     *
     * @param api the API implemented by the provider(s)
     * @return the highest-tier provider of the API, or null if there is none
     */
    public ImpsAPI findBest(Class api);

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
    public ImpsAPI findBest(Class api, Object context);

    /**
     * Finds all providers of the specified API in the global context. The
     * providers are sorted in tier order, with the highest provider first.
     *
     * @param api the API implemented by the provider(s)
     * @return an array of the providers of the API, or the empty array if there
     *            are none
     */
    public ImpsAPI[] findAll(Class api);

    /**
     * Finds all providers of the specified API in the given context. The
     * providers are sorted in tier order, with the highest provider first.
     *
     * @param api the API implemented by the provider(s)
     * @param context an object representing the context to search
     * @return an array of the providers of the API, or the empty array if
     *            there are none
     */
    public ImpsAPI[] findAll(Class api, Object context);

    /**
     * Registers the provision of a service implementing the specified API
     * in the global context.
     *
     * @param api the API implemented by the provider
     * @param impl an instance implementing the API
     */
    public void provideAPI(Class api, ImpsAPI impl);

    /**
     * Registers the provision of a service implementing the specified API
     * within a context.
     *
     * @param api the API implemented by the provider
     * @param impl an instance implementing the API
     * @param context an object representing the context to search
     */
    public void provideAPI(Class api, ImpsAPI impl, Object context);

    /**
     * Revokes a previous registration of an instance implementing an API from
     * the global context.
     *
     * @param api the API implemented by the provider
     * @param impl the instance to be revoked
     */
    public void revokeAPI(Class api, ImpsAPI impl);

    /**
     * Revokes a previous registration of an instance implementing an API from
     * the given context.
     *
     * @param api the API implemented by the provider
     * @param impl the instance to be revoked
     * @param context an object representing the context to search
     */
    public void revokeAPI(Class api, ImpsAPI impl, Object context);

    /**
     * Creates a new provider context using the specified object as a key
     * into the set of contexts.
     *
     * @param context an object that will be used as a key in order to later
     *             associate the provider context
     */
    public void createContext(Object context);

    /**
     * Disposes a provider context that was previously created with the
     * specified object key.
     *
     * @param context an object that will be used as a key in order to later
     *             associate the provider context
     */
    public void disposeContext(Object context);
}

package com.dormelio.imps;

/**
 * A front end for the {@code Impls} implementation.
 */
public class ImplsTracker implements Impls
{
    /** the single instance of the tracker */
    private static final ImplsTracker impls = new ImplsTracker();

    /**
     * Returns the only instance of the IMPS API tracker.
     *
     * @return the single tracker instance
     */
    public static Impls getInstance()
    {
        // All callers share one tracker, and every method delegates to the static Imps registry,
        // so Impls users and direct Imps users see the same providers.
        return impls;
    }

    /**
     * Forbid use of constructor by others.
     */
    private ImplsTracker()
    {
        // no op
    }

    /** {@inheritDoc} */
    public ImpsAPI findBest(Class api)
    {
        // Context overloads below throw IllegalArgumentException for a context that createContext
        // has not created.
        return Imps.findBest(api);
    }

    /** {@inheritDoc} */
    public ImpsAPI findBest(Class api, Object context)
    {
        return Imps.findBest(api, context);
    }

    /** {@inheritDoc} */
    public ImpsAPI[] findAll(Class api)
    {
        return Imps.findAll(api);
    }

    /** {@inheritDoc} */
    public ImpsAPI[] findAll(Class api, Object context)
    {
        return Imps.findAll(api, context);
    }

    /** {@inheritDoc} */
    public void provideAPI(Class api, ImpsAPI impl)
    {
        Imps.provideAPI(api, impl);
    }

    /** {@inheritDoc} */
    public void provideAPI(Class api, ImpsAPI impl, Object context)
    {
        Imps.provideAPI(api, impl, context);
    }

    /** {@inheritDoc} */
    public void revokeAPI(Class api, ImpsAPI impl)
    {
        Imps.revokeAPI(api, impl);
    }

    /** {@inheritDoc} */
    public void revokeAPI(Class api, ImpsAPI impl, Object context)
    {
        Imps.revokeAPI(api, impl, context);
    }

    /** {@inheritDoc} */
    public void createContext(Object context)
    {
        Imps.createContext(context);
    }

    /** {@inheritDoc} */
    public void disposeContext(Object context)
    {
        Imps.disposeContext(context);
    }
}

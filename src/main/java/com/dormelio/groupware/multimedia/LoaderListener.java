package com.dormelio.groupware.multimedia;

/**
 * Told by a loader when it starts to load.
 */
public interface LoaderListener
{
    /**
     * The loader has opened its source and holds the shared library lock while this is called.
     *
     * @param loader the loader starting
     * @return <code>true</code> if the load may proceed
     */
    public boolean startingLoad(AbstractLoader loader);
}

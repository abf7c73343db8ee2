package com.dormelio.util;

/**
 * An <CODE>IndirectPooledObject</CODE> is an interface for
 * objects which can be allocated from {@link IndirectObjectPool}s.
 *
 */
public interface IndirectPooledObject {

    /**
     * Set the proxy for this object.
     *
     * @param ipp the proxy that holds this object
     */
    public void poSetProxy(
            IndirectPoolProxy ipp
    );

    /**
     * This is a callback function. It is called when an object comes
     * out the back side of the pool's allocator. It can be used to
     * initialize the object's state.
     */
    public void poInit();
}

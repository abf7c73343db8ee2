package com.dormelio.framework.imps;

/**
 * Told when an instance of an API is provided to or revoked from {@link Imps} or the static
 * registry ({@code com.dormelio.imps.Imps}).
 *
 * @param <T> The API listened for
 */
public interface ImpsAvailableListener<T extends ImpsAPI>
{
    void available(T instance);

    void removed(T instance);
}

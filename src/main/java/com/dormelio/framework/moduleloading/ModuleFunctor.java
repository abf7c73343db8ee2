package com.dormelio.framework.moduleloading;

/**
 * The work of one module state, run by a {@link ModuleContainer} once for each module it holds.
 *
 * @param <T> The type of module the functor works on
 */
public interface ModuleFunctor<T>
{
    void execute(T instance);
}

package com.dormelio.framework.moduleloading;

/**
 * A module state name with the functor that a {@link ModuleContainer} runs in that state.
 */
class StateFunctorPair<T>
{
    final String stateName;
    final ModuleFunctor<T> functor;

    StateFunctorPair(String stateName, ModuleFunctor<T> functor)
    {
        this.stateName = stateName;
        this.functor = functor;
    }
}

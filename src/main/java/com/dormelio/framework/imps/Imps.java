package com.dormelio.framework.imps;

import com.google.inject.ImplementedBy;

import java.util.List;

/**
 * The inter-module provider system: modules provide instances of APIs, and others find the best
 * (highest tier) or all of them, or listen for them.
 */
@ImplementedBy(ImpsImpl.class)
public interface Imps
{
    <T extends ImpsAPI> void addImpsAvailableListener(ImpsAvailableListener listener, Class<T> type);

    /**
     * @return The instances provided for the type, highest tier first; empty if none was
     */
    <T extends ImpsAPI> List<T> findAll(Class<T> type);

    /**
     * @return The highest tier instance provided for the type, or null
     */
    <T extends ImpsAPI> T findBest(Class<T> type);

    <T extends ImpsAPI> void provideAPI(Class<T> type, T instance);

    <T extends ImpsAPI> void revokeAPI(Class<T> api, T instance);
}

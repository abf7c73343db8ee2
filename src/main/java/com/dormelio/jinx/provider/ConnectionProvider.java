package com.dormelio.jinx.provider;

import com.dormelio.jinx.Connection;

/**
 * Provides the connection of the session, once the online or player module
 * has created it.
 *
 * @see ConnectionProviderImpl
 */
public interface ConnectionProvider
{
    /**
     * @return the connection, or null if none has been created yet
     */
    public Connection get();
}

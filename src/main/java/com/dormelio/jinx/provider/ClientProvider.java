package com.dormelio.jinx.provider;

import com.dormelio.jinx.Client;
import com.google.inject.ImplementedBy;

/**
 * Provides the client of the session, once the online or player module has
 * created it. The program binds one {@link ConnectionProviderImpl} for it.
 */
@ImplementedBy(ConnectionProviderImpl.class)
public interface ClientProvider
{
    /**
     * @return the client, or null if none has been created yet
     */
    public Client get();
}

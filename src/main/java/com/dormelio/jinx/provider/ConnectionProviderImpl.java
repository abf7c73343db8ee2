package com.dormelio.jinx.provider;

import com.dormelio.jinx.Client;

/**
 * Holds the client that the online or the player module creates, for the
 * modules that need it.
 */
public class ConnectionProviderImpl
    implements ConnectionProvider, ClientProvider
{
    private volatile Client client = null;

    /**
     * Set the client of the session.
     *
     * @param client the online or playback client
     */
    public void initConnection(Client client)
    {
        this.client = client;
    }

    public Client get()
    {
        return client;
    }
}

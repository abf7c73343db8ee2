package com.dormelio.groupware.module;

import com.dormelio.jinx.Client;
import com.google.inject.Provider;

/**
 * Provides the client of the current session to Guice-built modules. The application sets the
 * client once it has one; until then it provides the client it was created with.
 */
public class ClientProvider implements Provider<Client>
{
    private volatile Client client;

    public ClientProvider(Client client)
    {
        this.client = client;
    }

    public void setClient(Client client)
    {
        this.client = client;
    }

    public Client get()
    {
        return client;
    }
}

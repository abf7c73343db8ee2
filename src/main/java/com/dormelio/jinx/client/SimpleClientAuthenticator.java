package com.dormelio.jinx.client;

/**
 * An authenticator for a given name that answers every challenge with the
 * authentication text it was given.
 */
public class SimpleClientAuthenticator
    implements ClientAuthenticator
{
    private String name;
    private String auth;

    /**
     * @param name the name to join with
     * @param auth the authentication text, such as a password
     */
    public SimpleClientAuthenticator(String name, String auth)
    {
        this.name = name;
        this.auth = auth;
    }

    public String getName()
    {
        return name;
    }

    public String getResponse(String name, String challenge)
    {
        return auth;
    }
}

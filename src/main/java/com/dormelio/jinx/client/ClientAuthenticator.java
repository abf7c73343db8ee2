package com.dormelio.jinx.client;

/**
 * Supplies the user name a client joins a conference with, and its answer
 * to the server's challenge.
 *
 * @see Dialer#setAuthenticator(ClientAuthenticator)
 */
public interface ClientAuthenticator
{
    /**
     * @return the name the client joins with
     */
    public String getName();

    /**
     * @param name      the name sent to the server
     * @param challenge the challenge the server answered the name with
     * @return the response to send to the server
     */
    public String getResponse(String name, String challenge);
}

/*
 * Stand-in for the conference server's part in invitations, which is not in
 * the repository: it gives each conference the two values InviteProtocol
 * declares, the link guests join with and the session's password, and admits
 * only those who answer the handshake's challenge with that password.
 */
package com.dormelio.stub.server;

import com.dormelio.util.Debug;

import java.io.IOException;
import java.net.InetAddress;

/**
 * The guest link ("jinx://" this machine's name, the port and the conference)
 * and the session password (the "server.password" setting; none by default).
 */
class InviteService
{
    static final String LINK_PROPERTY = "guestLink";
    static final String PASSWORD_PROPERTY = "sessionPassword";

    private InviteService()
    {
    }

    /**
     * Returns the session password, or null when sessions have none.
     */
    static String password()
    {
        String password = System.getProperty("server.password");
        return (password == null || password.length() == 0) ? null : password;
    }

    /**
     * Sets a new conference's guest link and password.
     *
     * @param c the conference
     * @param port the port the server listens on
     */
    static void open(Conference c, int port)
    {
        try
        {
            String host = InetAddress.getLocalHost().getHostName();
            c.setProperty(LINK_PROPERTY, Conference.NONE, "jinx://" + host + ":" + port + "/" + c.name);
            if (password() != null)
                c.setProperty(PASSWORD_PROPERTY, Conference.NONE, password());
        }
        catch (IOException ex)
        {
            Debug.exception(InviteService.class, "open", ex, true);
        }
    }

    /**
     * Tells whether a handshake's answer ("resp" and the password given) admits
     * its sender.
     *
     * @param line the answer
     * @return true if sessions have no password or the answer holds it
     */
    static boolean admits(String line)
    {
        return password() == null || line.equals("resp " + password());
    }
}

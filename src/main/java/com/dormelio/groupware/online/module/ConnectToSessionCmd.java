/*
 * Validates the session URL, user name, password and connection speed set on the command, then has
 * the injected online module join the session with those credentials. The checks run in order and
 * the first failing one throws, so parameter errors are reported before the already-connected
 * check. The chosen speed name is looked up in speeds and set on the module's client before join,
 * and the password array is cleared in a finally block on every path, success or failure.
 */
package com.dormelio.groupware.online.module;

import com.dormelio.engine.CommandContextException;
import com.dormelio.engine.CommandExecutionException;
import com.dormelio.engine.CommandParameterException;
import com.dormelio.engine.command.AbstractCommand;
import com.dormelio.engine.command.ConnectToSessionCommand;
import com.dormelio.jinx.ConnectionClass;
import com.dormelio.jinx.client.SimpleClientAuthenticator;
import com.dormelio.util.I18n;
import com.dormelio.util.net.URLString;
import com.google.inject.Inject;

import java.net.MalformedURLException;
import java.util.HashMap;

/**
 * A command to connect to a web conference session.
 */
public class ConnectToSessionCmd extends AbstractCommand
        implements ConnectToSessionCommand
{
    /**
     * Maps each speed name accepted by setConnectionSpeed to its ConnectionClass; keys match
     * exactly, so "LAN" finds nothing and fails the same way as an unset speed.
     */
    private HashMap<String, ConnectionClass> speeds = new HashMap<String, ConnectionClass>();

    private String sessionURL;

    private String userName;

    private char[] password;

    private String connectionSpeed;

    @Inject
    private I18n i18n;

    @Inject
    private OnlineModule module;


    /**
     * Creates a new ConnectToSessionCmd object.
     */
    public ConnectToSessionCmd()
    {
        speeds.put("dialup28k", ConnectionClass.DIALUP_28K);
        speeds.put("dialup33k", ConnectionClass.DIALUP_33K);
        speeds.put("dialup56k", ConnectionClass.DIALUP_56K);
        speeds.put("isdn", ConnectionClass.ISDN);
        speeds.put("broadband", ConnectionClass.BROADBAND);
        speeds.put("lan", ConnectionClass.LAN);
    }


    /**
     * Sets the session URL attribute of the ConnectToSessionCmd object
     *
     * @param sessionURL The new session URL
     */
    public void setSessionURL(String sessionURL)
    {
        this.sessionURL = sessionURL;
    }


    /**
     * Sets the name of the user trying to log in
     *
     * @param userName The new user name value
     */
    public void setUserName(String userName)
    {
        this.userName = userName;
    }


    /**
     * Sets the password required to log into the session
     *
     * @param password The new password value
     */
    public void setPassword(char[] password)
    {
        // The array itself is stored, not a copy, so the clearing done at the end of doexecute
        // also clears the caller's array.
        this.password = password;
    }


    /**
     * Returns a list of connection speeds you can select from.
     *
     * @return The availableConnectionSpeeds
     */
    public String[] getAvailableConnectionSpeeds()
    {
        // Returns the same six names used as keys in speeds; a name listed here without a matching
        // put in the constructor would be rejected by doexecute.
        return new String[] { "dialup28k", "dialup33k", "dialup56k", "isdn", "broadband", "lan" };
    }


    /**
     * Sets the connectionSpeed attribute of the ConnectToSessionCmd object
     *
     * @param connectionSpeed The new connectionSpeed value
     */
    public void setConnectionSpeed(String connectionSpeed)
    {
        this.connectionSpeed = connectionSpeed;
    }


    /* (non-Javadoc)
     * @see com.dormelio.engine.command.AbstractCommand#doexecute()
     */
    @SuppressWarnings("boxing")
    protected void doexecute() throws CommandExecutionException
    {
        try {
            if (sessionURL == null || sessionURL.length() == 0) {
                throw new CommandParameterException("No session URL provided",
                        i18n.getString(
                                StringsProperties.CONNECTTOSESSIONCMD_BADPARAMSESSIONURLNOTSET));
            }
            if (userName == null || userName.length() == 0) {
                throw new CommandParameterException("No user name provided",
                        i18n.getString(
                                StringsProperties.CONNECTTOSESSIONCMD_BADPARAMUSERNAMENOTSET));
            }
            if (password == null || password.length == 0) {
                throw new CommandParameterException("No password provided",
                        i18n.getString(
                                StringsProperties.CONNECTTOSESSIONCMD_BADPARAMPASSWORDNOTSET));
            }
            ConnectionClass speed = null;
            if (connectionSpeed != null) {
                speed = speeds.get(connectionSpeed);
            }
            // A null speed covers both an unset connectionSpeed and a name missing from speeds,
            // and both report the "not set" message.
            if (speed == null) {
                throw new CommandParameterException("No connection speed provided",
                        i18n.getString(
                                StringsProperties.CONNECTTOSESSIONCMD_BADPARAMCONNECTIONSPEEDNOTSET));
            }

            URLString url;
            try {
                url = new URLString(sessionURL);
            } catch (MalformedURLException ex) {
                // The rejected URL text is passed into the localized message so the user sees what
                // was entered.
                throw new CommandParameterException(ex.getMessage(),
                        i18n.getString(
                                StringsProperties.CONNECTTOSESSIONCMD_BADPARAMINVALIDSESSIONURL,
                                new Object[] { sessionURL }));
            }

            OnlineModule mod = module;

            // Checked only after every parameter is valid, so a bad parameter is reported even
            // while a session is already open.
            if (mod.isConnected()) {
                throw new CommandContextException(
                        "The client is already connected to a session",
                        i18n.getString(StringsProperties.CONNECTTOSESSIONCMD_BADCONTEXTALREADYCONNECTED));
            }

            // The speed is set on the module's client before join is called, so it is already in
            // place when the join starts.
            mod.client.setConnectionClass(speed);

            SimpleClientAuthenticator auth = new SimpleClientAuthenticator(userName, new String(password));
            mod.join(auth, url, false);
        } finally {
            // Runs after success and after any exception, overwriting every character with 0; the
            // null check covers a command run without setPassword.
            if (password != null) {
                for (int i = 0; i < password.length; i++) {
                    password[i] = 0;
                }
            }
        }
    }

}

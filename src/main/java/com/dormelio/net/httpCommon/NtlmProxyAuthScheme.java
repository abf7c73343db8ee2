/*
 * Runs the NTLM handshake with a proxy as a state machine shared between authenticate and
 * checkResponse. Starting from FAILED, authenticate sends a type1 message. checkResponse then
 * reads the proxy's type2 challenge and has the provider build type3, authenticate sends it, and
 * checkResponse moves to AUTHENTICATED on success. A 407 after type3 resets the provider, voids
 * the stored credentials and returns to FAILED so the handshake restarts; a call made in a stage
 * it does not handle throws IOException.
 */
package com.dormelio.net.httpCommon;

import com.dormelio.net.NetDebug;
import com.dormelio.net.ProxyAuthData;
import com.dormelio.net.ProxyAuthDataStore;
import com.dormelio.util.I18n;
import com.dormelio.util.log.LogSupport;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;

/**
 * NTLM authentication scheme handler.
 */
public class NtlmProxyAuthScheme
    implements ProxyAuthScheme
{
    private static final int FAILED = 0;       // Failure
    private static final int TYPE1SENT = 1;    // Type1 message sent to server
    private static final int TYPE2RECV = 2;    // Type2 response received from server
    private static final int TYPE3SENT = 3;    // Type3 message sent to server
    private static final int AUTHENTICATED = 4;// Authenticated

    private static I18n i18n = I18n.create(NtlmProxyAuthScheme.class);

    /**
     * Advances only when authenticate and checkResponse are called alternately: FAILED, TYPE1SENT,
     * TYPE2RECV, TYPE3SENT, then AUTHENTICATED.
     */
    private int stage = FAILED;
    private ProxyAuthData authData = null;
    private String nextMsg = null;
    private NtlmMsgProvider provider = null;
    /**
     * Domain used when asking the credential store for NTLM credentials; the constructor turns an
     * unset property into the empty string.
     */
    private String defaultDomain = System.getProperty("http.auth.ntlm.domain");

    public NtlmProxyAuthScheme()
    {
        if (defaultDomain == null)
        {
            defaultDomain = "";
        }
    }

    /** {@inheritDoc} */
    public boolean setArgs(HashMap args)
    {
        try
        {
            // The native provider is tried first. Any Throwable, including the
            // UnsupportedOperationException from its constructor, falls back to the generic
            // provider; if that also fails, setArgs returns false and ProxyAuthenticator ignores
            // this scheme.
            provider = new NtlmNativeMsgProvider();
            if (NetDebug.NTLM.show())
            {
                LogSupport.message(this, "setArgs", "Using native NTLM support...");
            }
        }
        catch (Throwable t)
        {
            try
            {
                provider = new NtlmGenericMsgProvider();
                if (NetDebug.NTLM.show())
                {
                    LogSupport.message(this, "setArgs", "Using generic NTLM support...");
                }
            }
            catch (Throwable t2)
            {
                provider = null;
                if (NetDebug.NTLM.show())
                {
                    LogSupport.message(this, "setArgs", "No NTLM support available...");
                }
            }
        }

        return (provider != null);
    }

    /** {@inheritDoc} */
    public int getStrength()
    {
        // ProxyAuthenticator keeps the accepted scheme with the highest strength, so NTLM at 25
        // wins over the digest scheme at 20 when a proxy offers both.
        return 25;
    }

    /** {@inheritDoc} */
    public boolean checkResponse(NetHttpResponse resp)
        throws IOException
    {
        int code = resp.getCode();

        if (NetDebug.NTLM.show())
        {
            LogSupport.message(this, "checkResponse", "STAGE=" + stage);
        }
        switch (stage)
        {
            case TYPE1SENT:
                processType2(resp);
                stage = TYPE2RECV;
                break;

            case TYPE3SENT:
                // Only a successful response ends the handshake; in every stage but AUTHENTICATED
                // the method returns true, asking for a retry.
                if (resp.getCodeType() == HttpURLConnection.HTTP_OK)
                {
                    stage = AUTHENTICATED;
                }
                else if (code == HttpURLConnection.HTTP_PROXY_AUTH)
                {
                    // Indicate we should re-start the process...
                    provider.reset();
                    if (authData != null)
                    {
                        ProxyAuthDataStore.voidAuthData(authData);
                        authData = null;
                    }
                    // Back in FAILED, disconnectRequired reports true and the next authenticate
                    // sends a fresh type1 message, this time with credentials because the provider
                    // was reset.
                    stage = FAILED;
                }
                else
                {
                    throw new IOException(i18n.getString(StringsProperties.NTLMPROXYAUTHSCHEME_REFUSED, code, resp.getMessage()));
                }
                break;

            case AUTHENTICATED:
                break;

            default:
                // Reaching here means checkResponse was called in FAILED or TYPE2RECV, out of
                // order with authenticate.
                throw new IOException("Invalid authentication state.");
        }

        return stage != AUTHENTICATED;
    }

    /** {@inheritDoc} */
    public void authenticate(NetHttpRequest req)
        throws IOException
    {
        if (NetDebug.NTLM.show())
        {
            LogSupport.message(this, "authenticate", "STAGE=" + stage);
        }
        switch (stage)
        {
            case FAILED:
                sendType1(req);
                stage = TYPE1SENT;
                break;

            case TYPE2RECV:
                sendType3(req);
                stage = TYPE3SENT;
                break;

            case AUTHENTICATED:
                break;

            default:
                throw new IOException("Invalid authentication state.");
        }
    }

    /** {@inheritDoc} */
    public boolean disconnectRequired()
    {
        // The connection is dropped only before a new handshake, so the type1, type2 and type3
        // exchange is not interrupted by a disconnect.
        return stage == FAILED;
    }

    //==========================================================================

    private void sendType1(NetHttpRequest req)
        throws IOException
    {
        if (provider.needCredentials())
        {
            // Credentials fetched once are reused for later handshakes until a 407 after type3
            // voids them.
            if (authData == null)
            {
                authData = ProxyAuthDataStore.getAuthData("NTLM",
                                                          new ProxyAuthDomain(defaultDomain));
            }
            // A null result from the store is treated as the user cancelling the prompt.
            if (authData == null)
            {
                throw new IOException("Cancelled by user.");
            }
            provider.setCredentials(authData);
        }
        req.setHeader("Proxy-Authorization", "NTLM " + provider.getType1());
    }

    private void processType2(NetHttpResponse resp)
        throws IOException
    {
        nextMsg = null;

        HttpHeaderParser.parseAuth(resp, new AuthenticateHandler()
        {

            public boolean scheme(String name, HashMap args)
            {
                // The challenge token is read from the empty-string key of the ntlm scheme's
                // arguments; returning false stops parsing once it is found.
                if (name.equalsIgnoreCase("ntlm") && args.containsKey(""))
                {
                    nextMsg = (String) args.get("");
                    return false;
                }

                return true;
            }
        });

        if (nextMsg != null)
        {
            // The provider turns the type2 challenge into the type3 message, which waits in
            // nextMsg until authenticate sends it.
            nextMsg = provider.getType3(nextMsg);
        }
        else
        {
            throw new IOException("Missing ntlm type2 response from server.");
        }
    }

    /**
     * Send a NTLM type3 response.
     *
     * @param req the request to authenticate
     *
     * @throws IOException if an I/O error occurs
     */
    private void sendType3(NetHttpRequest req)
        throws IOException
    {
        if (nextMsg == null)
        {
            throw new IOException("Processing Type3 NTLM response without processing Type2");
        }
        req.setHeader("Proxy-Authorization", "NTLM " + nextMsg);
    }

}

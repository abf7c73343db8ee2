package com.dormelio.net.httpCommon;

import com.dormelio.net.ProxyAuthData;
import com.dormelio.net.ProxyAuthDataStore;
import com.dormelio.net.ProxyAuthRealm;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Random;
import java.util.StringTokenizer;

/**
 * Digest proxy authentication scheme support.
 */
public class DigestProxyAuthScheme
    implements ProxyAuthScheme, AuthenticateHandler
{
    /**
     * QOP codes: INVALID means no acceptable protection option was offered, NONE means the form
     * without qop (allowed only for plain MD5), and AUTH means the qop=auth form that sends nc and
     * cnonce.
     */
    private static final byte QOP_INVALID = -1;
    private static final byte QOP_NONE = 0;
    private static final byte QOP_AUTH = 1;

    private String realm = null;
    private String algorithm = null;
    private String auth = null;
    private ProxyAuthData authData = null;
    private String nonce = null;
    private String opaque = null;
    private byte qop = QOP_INVALID;

    /**
     * These track how many requests have used the current nonce, so nc rises by one per request
     * and restarts at 1 when the nonce changes.
     */
    private String lastNonce = null;
    private int lastNonceCount = 0;
    private MessageDigest md5 = null;
    private Random rnd = new Random();
    private boolean disconnect = true;
    private boolean staleNonce = false;

    /**
     * Set the scheme parameters and determine if they are valid.
     *
     * @param args the parameters for this authentication scheme
     *
     * @return true if these parameters are considered usable;
     *         false otherwise
     */
    public boolean setArgs(HashMap args)
    {
        // The digest object is created once and reused by H(). If MD5 is not available, the scheme
        // is rejected.
        if (md5 == null)
        {
            try
            {
                md5 = MessageDigest.getInstance("MD5");
            }
            catch (NoSuchAlgorithmException ex)
            {
                return false;
            }
        }

        String chkRealm = (String) args.get("realm");
        String chkAlgorithm = (String) args.get("algorithm");
        String chkNonce = (String) args.get("nonce");
        String chkOpaque = (String) args.get("opaque");
        byte chkQop = QOP_INVALID;

        // A missing algorithm means MD5. Any algorithm other than MD5 or MD5-sess rejects the
        // scheme.
        if (chkAlgorithm == null)
        {
            chkAlgorithm = "MD5";
        }
        if (!chkAlgorithm.equals("MD5") && !chkAlgorithm.equals("MD5-sess"))
        {
            return false;
        }

        String qopValue = (String) args.get("qop");
        if (qopValue != null)
        {
            // qop is a comma-separated list, and only a token exactly equal to "auth" is accepted.
            // A list holding only other options leaves qop invalid.
            StringTokenizer t = new StringTokenizer(qopValue, ",");
            while (t.hasMoreTokens())
            {
                String option = t.nextToken();

                if (option.equals("auth"))
                {
                    chkQop = QOP_AUTH;
                    break;
                }
            }
        }
        else
        {
            // Without qop only MD5 is accepted, because MD5-sess mixes a cnonce into A1 and only
            // the qop form sends the cnonce.
            if (chkAlgorithm.equals("MD5"))
            {
                chkQop = QOP_NONE;
            }
        }
        if (chkQop == QOP_INVALID)
        {
            return false;
        }

        // Fields are assigned only after every check has passed, so a rejected challenge leaves
        // the previous parameters in place.
        realm = chkRealm;
        algorithm = chkAlgorithm;
        nonce = chkNonce;
        opaque = chkOpaque;
        qop = chkQop;

        return true;
    }

    /**
     * Test strength of this scheme.
     *
     * @return the strength of the scheme
     */
    public int getStrength()
    {
        return 20;
    }

    /**
     * Check a response for proxy-access.
     * <P>
     * If a 200 response is returned, then the response is checked to see if
     * the server indicated a new nonce value.
     *
     * @param resp the server's response to check for proxy-access
     *
     * @return true if the request should be re-tried; false otherwise
     */
    public boolean checkResponse(NetHttpResponse resp)
        throws IOException
    {
        int code = resp.getCode();
        boolean retry = false;

        switch (code)
        {
            // parseAuth calls back scheme() below, which reloads realm, nonce and qop from the new
            // challenge.
            case HttpURLConnection.HTTP_PROXY_AUTH:
                // If proxy authentication is required, parse and process the scheme.
                staleNonce = false;
                HttpHeaderParser.parseAuth(resp, this);

                // If authentication data exists and the challenge was not marked stale, it's not
                // valid, so make sure we tell the authentication data handler that this is invalid.
                if (authData != null && !staleNonce)
                {
                    ProxyAuthDataStore.voidAuthData(authData);
                    authData = null;
                }
                disconnect = true;

                // The auth information has been cleared, so this request should be retried.
                retry = true;
                auth = null;
                break;

            case HttpURLConnection.HTTP_OK:
                // Check for a proxy authentication information to determine if the nonce should
                // be updated.
                String hdr = resp.getHeader("proxy-authentication-info");
                if (hdr != null)
                {
                    HashMap args = HttpHeaderParser.parseArgList(hdr);
                    if (args.containsKey("nextnonce"))
                    {
                        // The server has updated the appropriate nonce.
                        nonce = (String) args.get("nextnonce");
                    }
                }
                // Any response other than 407 lets the connection be reused.
                disconnect = false;
                break;

            default:
                disconnect = false;
                break;
        }

        return retry;
    }

    /**
     * Authenticate the given request object using the computed
     * authentication digest information. This method sets the
     * <u>Proxy-Authorization</u> header.
     *
     * @param req the request to insert the authentication header
     *
     * @throws IOException if an I/O error occurs
     */
    public void authenticate(NetHttpRequest req)
        throws IOException
    {
        if (authData == null)
        {
            // Credentials are requested only when none are held, so later requests reuse them
            // until they are voided.
            authData = ProxyAuthDataStore.getAuthData("basic",
                                                      new ProxyAuthRealm(realm));
        }
        auth = getDigestAuth(req);

        req.setHeader("Proxy-Authorization", auth);
    }

    /**
     * Is a disconnect required for this session. A disconnect is
     * required if the preceding request was rejected and needs to be
     * re-tried.
     *
     * @return true if a disconnect should precede the next request
     */
    public boolean disconnectRequired()
    {
        return disconnect;
    }

    private String getDigestAuth(NetHttpRequest req)
        throws IOException
    {
        StringBuffer authHdr = new StringBuffer("Digest ");
        String A1, A2;
        // The cnonce is 64 fresh random bits per request, in hex. Leading zeros are dropped, so it
        // can be shorter than 16 digits.
        String cnonce = new BigInteger(64, rnd).toString(16);
        String digest, HA1, HA2;
        String user = authData.getUser();
        String pass = authData.getPass();
        String nc;

        authHdr.append("username=\"");
        authHdr.append(user);
        authHdr.append("\",realm=\"");
        authHdr.append(realm);
        authHdr.append("\",nonce=\"");
        authHdr.append(nonce);
        authHdr.append("\",uri=\"");
        authHdr.append(req.getURI());
        authHdr.append("\"");

        if (opaque != null)
        {
            authHdr.append(",opaque=\"");
            authHdr.append(opaque);
            authHdr.append("\"");
        }

        // This runs on every request, even without qop, so the count advances either way.
        nc = getNC(nonce);

        if (qop == QOP_AUTH)
        {
            authHdr.append(",qop=\"auth\",nc=");
            authHdr.append(nc);
            authHdr.append(",cnonce=\"");
            authHdr.append(cnonce);
            authHdr.append("\"");
        }

        // A1 is user:realm:pass. For MD5-sess it becomes H(A1):nonce:cnonce, which ties the hash
        // to this cnonce.
        A1 = user + ":" + realm + ":" + pass;

        if (algorithm.equals("MD5-sess"))
        {
            A1 = H(A1) + ":" + nonce + ":" + cnonce;
        }

        // A2 is method:uri. The method name comes from COMMANDS, indexed by getMethod().
        A2 = NetHttpRequest.COMMANDS[req.getMethod()] + ":" + req.getURI();

        HA1 = H(A1);
        HA2 = H(A2);

        if (qop == QOP_AUTH)
        {
            // With qop, response = H(HA1:nonce:nc:cnonce:auth:HA2). Without qop, response =
            // H(HA1:nonce:HA2).
            digest = KD(HA1, nonce + ":" + nc + ":" + cnonce + ":auth:" + HA2);
        }
        else
        {
            digest = KD(HA1, nonce + ":" + HA2);
        }

        authHdr.append(",response=\"");
        authHdr.append(digest);
        authHdr.append("\"");

        return authHdr.toString();
    }

    private String H(String text)
    {
        // The digest object is shared across calls, so it must be reset before each hash.
        md5.reset();
        byte [] inBytes;
        try
        {
            inBytes = text.getBytes("ASCII7");
        }
        catch (UnsupportedEncodingException ex)
        {
            // Falls back to the platform default charset if that encoding name is not supported.
            inBytes = text.getBytes();
        }
        byte [] outBytes = md5.digest(inBytes);
        StringBuffer outBuf = new StringBuffer(2 * outBytes.length);
        for (int i = 0; i < outBytes.length; i++)
        {
            byte b = outBytes[i];
            // Each byte becomes two lowercase hex digits, high nibble first. The mask keeps
            // negative bytes in range, for example -1 (0xFF) gives "ff". A 16-byte MD5 result
            // gives 32 characters.
            outBuf.append(Character.forDigit((b >> 4) & 0x0F, 16));
            outBuf.append(Character.forDigit(b & 0x0F, 16));
        }
        return outBuf.toString();
    }

    private String KD(String secret, String data)
    {
        return H(secret + ":" + data);
    }

    private String getNC(String nonce)
    {
        StringBuffer nc = new StringBuffer(8);
        int digit;
        // The same nonce increments the count, and a new nonce restarts it at 1.
        if (nonce.equals(lastNonce))
        {
            ++lastNonceCount;
        }
        else
        {
            lastNonceCount = 1;
        }
        lastNonce = nonce;
        // Eight zero-padded hex digits, most significant first. A count of 1 gives "00000001" and
        // a count of 26 gives "0000001a".
        for (int i = 7; i >= 0; --i)
        {
            digit = (lastNonceCount >> (4 * i)) & 0x0F;
            nc.append(Character.forDigit(digit, 16));
        }
        return nc.toString();
    }

    /**
     * Parse an authentication header for the digest authentication scheme.
     *
     * @param name the scheme being processed
     * @param args the argument list for the scheme
     *
     * @return if this handler has completed processing of the authentication header
     */
    public boolean scheme(String name, HashMap args)
    {
        // The name must be exactly "digest". Returning true lets parsing go on to other schemes,
        // and false stops it once a usable digest challenge has been taken.
        if (!name.equals("digest"))
        {
            return true;
        }
        if (!setArgs(args))
        {
            return true;
        }
        String stale = (String)args.get("stale");
        staleNonce = stale != null && !stale.equalsIgnoreCase("false");
        // A challenge that is not marked stale means the held credentials were rejected, so they
        // are voided. With stale=true only the nonce expired, so the credentials are kept.
        if ((stale == null || stale.equalsIgnoreCase("false")) && authData != null)
        {
            ProxyAuthDataStore.voidAuthData(authData);
            authData = null;
        }
        return false;
    }
}

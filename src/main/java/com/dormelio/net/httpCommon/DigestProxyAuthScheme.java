package com.dormelio.net.httpCommon;

import com.dormelio.net.ProxyAuthData;
import com.dormelio.net.ProxyAuthDataStore;
import com.dormelio.util.HttpHeaders;
import com.dormelio.util.HttpRequest;
import com.dormelio.util.HttpResponse;
import com.sun.java.util.collections.HashMap;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;
import java.util.StringTokenizer;

/**
 * Implements the "Digest" scheme for Proxy-Authenticate authentication.
 */
public class DigestProxyAuthScheme
        implements ProxyAuthScheme, AuthenticateHandler
{
    // qop values
    private static final byte QOP_INVALID = -1;
    /**
     * No qop directive: the response digest uses the older form without nc and cnonce.
     */
    private static final byte QOP_NONE = 0;
    private static final byte QOP_AUTH = 1;

    // parameters associated with this authentication scheme
    private String realm = null;

    private String algorithm = null;

    private String auth = null;

    /** authentication data. */
    private ProxyAuthData authData = null;

    // DIGEST specific arguments
    private String nonce = null;

    private String opaque = null;

    /**
     * Stays invalid until setArgs accepts a challenge.
     */
    private byte qop = QOP_INVALID;

    // internal state
    private String lastNonce = null;

    /**
     * Number of headers built with lastNonce; supplies the nc field.
     */
    private int lastNonceCount = 0;

    private MessageDigest md5 = null;

    private Random rnd = new Random();

    /** disconnect flag. */
    private boolean disconnect = true;

    /** Whether the last challenge was marked stale. */
    private boolean staleNonce = false;

    /**
     * Sets the parameters associated with the DIGEST scheme.
     *
     * @param args the scheme parameters.
     * @return true if the algorithm is supported and an acceptable
     *         'qop' option is present.
     */
    public boolean setArgs(HashMap args)
    {
        // the MD5 digest is needed for all hashing
        if (this.md5 == null) {
            try {
                // Created once and shared by every hash; H resets it before each use.
                this.md5 = MessageDigest.getInstance("MD5");
            }
            catch (NoSuchAlgorithmException ex) {
                return false;
            }
        }
        // Values are checked in locals first, so a rejected challenge leaves the previous realm,
        // nonce and qop untouched.
        String chkRealm = (String) args.get("realm");
        String chkAlgorithm = (String) args.get("algorithm");
        String chkNonce = (String) args.get("nonce");
        String chkOpaque = (String) args.get("opaque");
        byte chkQop = QOP_INVALID;

        // An absent algorithm means plain MD5.
        if (chkAlgorithm == null) {
            chkAlgorithm = "MD5";
        }
        if (!(chkAlgorithm.equals("MD5") || chkAlgorithm.equals("MD5-sess"))) {
            return false;
        }

        String qopValue = (String) args.get("qop");

        if (qopValue != null) {
            // qop is a comma-separated list; only "auth" is supported, so a list offering just
            // other options is rejected.
            for (StringTokenizer t = new StringTokenizer(qopValue, ","); t.hasMoreTokens(); ) {
                String option = t.nextToken();

                if (option.equals("auth")) {
                    chkQop = QOP_AUTH;
                    break;
                }
            }
        }
        else {
            // Without qop, only plain MD5 is accepted; MD5-sess without qop is rejected.
            if (chkAlgorithm.equals("MD5")) {
                chkQop = QOP_NONE; // pre RFC2617 compat
            }
        }

        if (chkQop == QOP_INVALID) {
            // We don't understand any specified qop options
            return false;
        }

        this.realm = chkRealm;
        this.algorithm = chkAlgorithm;
        this.nonce = chkNonce;
        this.opaque = chkOpaque;
        this.qop = chkQop;

        return true;
    }

    /**
     * Returns the strength of this authentication scheme.  For "digest", this
     * value is hard-coded against the relative strength of the "basic" scheme.
     *
     * @return a strength value for this authentication scheme. Higher
     *         values represent stronger schemes.
     */
    public int getStrength()
    {
        // Above the basic scheme's 5, so this scheme is preferred when both are offered.
        return 20;  // strength is hardcoded
    }

    /**
     * Checks to see that the proxy authentication was successful.
     *
     * @param resp the HTTP network response message.
     * @return true if the authentication failed and the request should be retried.
     * @throws IOException if an authentication header is missing or cannot be parsed.
     */
    public boolean checkResponse(NetHttpResponse resp)
            throws IOException
    {
        boolean status = false;

        switch (((HttpResponse) resp).getCode()) {
            case 200: {
                // On success the proxy may supply a next nonce; adopting it makes getNC restart nc
                // at 1 on the next request.
                String hdr = ((HttpHeaders) resp).getHeader("proxy-authentication-info");

                if (hdr != null) {
                    // Authentication-Info header
                    HashMap args = HttpHeaderParser.parseArgList(hdr);

                    if (args.containsKey("nextnonce")) {
                        this.nonce = (String) args.get("nextnonce");
                    }
                }
                this.disconnect = false;
            }
            break;

            case 407:
                // parse the authentication header
                staleNonce = false;
                HttpHeaderParser.parseAuth(resp, this);
                // Credentials that just failed are voided so fresh ones are requested on the
                // retry; a stale challenge keeps them.
                if (authData != null && !staleNonce) {
                    ProxyAuthDataStore.voidAuthData(authData);
                    authData = null;
                }
                this.disconnect = true;
                this.auth = null;
                status = true;
                break;

            default:// not a proxy authentication failure
                this.disconnect = false;
                break;
        }

        return status;
    }

    /**
     * Authenticate the proxy connection.  Set the 'Proxy-Authorization' header.
     *
     * @param req the HTTP request message.
     * @throws IOException if authentication data cannot be retrieved.
     */
    public void authenticate(NetHttpRequest req)
            throws IOException
    {
        // Credentials are kept across requests and are dropped only by a 407 or by a challenge
        // that is not marked stale.
        if (authData == null) {
            authData = ProxyAuthDataStore.getAuthData("basic", realm);
        }
        // The header is rebuilt for every request because nc and cnonce change each time.
        auth = getDigestAuth(req);
        ((HttpHeaders) req).setHeader("Proxy-Authorization", this.auth);
    }

    /**
     * Checks to see the that connection needs to be closed and reopened
     * before another request can be sent.
     *
     * @return true if a disconnect is required before resubmitting a request.
     */
    public boolean disconnectRequired()
    {
        return this.disconnect;
    }

    /**
     * Converts the given request into a string digest value using the "digest"
     * scheme. This method is intended to be used with a GET request. If sending
     * a message body, don't use this version of authorization.
     *
     * @param req the HTTP request.
     * @return the encoded authentication string: "Digest " + encoding.
     */
    private String getDigestAuth(NetHttpRequest req)
            throws IOException
    {
        StringBuffer authHdr = new StringBuffer("Digest ");
        // 64 random bits written as hex, up to 16 digits with no leading zeros.
        String cnonce = (new BigInteger(64, rnd)).toString(16);
        String user = authData.getUser();
        String pass = authData.getPass();

        authHdr.append("username=\"");
        authHdr.append(user);
        authHdr.append("\",realm=\"");
        authHdr.append(this.realm);
        authHdr.append("\",nonce=\"");
        authHdr.append(this.nonce);
        authHdr.append("\",uri=\"");
        authHdr.append(((HttpRequest) req).getURI());
        authHdr.append("\"");
        if (this.opaque != null) {
            authHdr.append(",opaque=\"");
            authHdr.append(this.opaque);
            authHdr.append("\"");
        }

        // NC is calculated only once
        String nc = getNC(this.nonce);

        if (this.qop == QOP_AUTH) {
            authHdr.append(",qop=\"auth\",nc=");
            authHdr.append(nc);
            authHdr.append(",cnonce=\"");
            authHdr.append(cnonce);
            authHdr.append("\"");
        }

        // A1 is user:realm:password; MD5-sess replaces it with H(A1):nonce:cnonce.
        String A1 = user + ":" + this.realm + ":" + pass;

        if (this.algorithm.equals("MD5-sess")) {
            A1 = H(A1) + ":" + this.nonce + ":" + cnonce;
        }

        // A2 is method:uri, e.g. "GET:/index.html", with the method name looked up by its code.
        String A2 = HttpRequest.COMMANDS[((HttpRequest) req).getMethod()] + ":" + ((HttpRequest) req).getURI();
        String HA1 = H(A1);
        String HA2 = H(A2);
        String digest;

        if (this.qop == QOP_AUTH) {
            // With nonce "abc", nc "00000001" and cnonce "f3", this is H(HA1 +
            // ":abc:00000001:f3:auth:" + HA2).
            digest = KD(HA1, this.nonce + ":" + nc + ":" + cnonce + ":" + "auth" + ":" + HA2);
        }
        else {
            // Without qop the digest is H(HA1 + ":" + nonce + ":" + HA2).
            digest = KD(HA1, this.nonce + ":" + HA2);
        }
        authHdr.append(",response=\"");
        authHdr.append(digest);
        authHdr.append("\"");
        return authHdr.toString();
    }

    /**
     * Converts the string to its RFC2617 MD5 representation, as lower case
     * hexadecimal (ASCII) text.
     *
     * @param s the String to process.
     * @return the hex representation of the given string.
     */
    private String H(String s)
    {
        // Clears any state left in the shared digest from an earlier call.
        this.md5.reset();

        byte[] inBytes, outBytes;

        try {
            inBytes = s.getBytes("ASCII7");
        }
        catch (UnsupportedEncodingException ex) {
            inBytes = s.getBytes();
        }
        outBytes = this.md5.digest(inBytes);

        StringBuffer outBuf = new StringBuffer(32);

        for (int i = 0; i < outBytes.length; i++) {
            byte b = outBytes[i];

            // Masking with 0xf drops the sign extension of negative bytes, e.g. byte 0xA5 gives
            // "a5"; 16 digest bytes give 32 lowercase hex characters.
            outBuf.append(Character.forDigit((b >> 4) & 0xf, 16));
            outBuf.append(Character.forDigit(b & 0xf, 16));
        }

        return outBuf.toString();
    }

    /**
     * Computes the keyed digest of the data with the given secret.
     *
     * @param s1 the secret.
     * @param s2 the data.
     * @return the hex representation of the digest of "secret:data".
     */
    private String KD(String s1, String s2)
    {
        return H(s1 + ":" + s2);
    }

    /**
     * Returns an eight digit, hexadecimal representation of the request
     * identified by the nonce. The value 1 is the first request presented
     * for the given nonce, and is incremented for each subsequent request.
     *
     * @param nonce the request identifier.
     * @return an eight digit, hexadecimal identifier for the current transaction
     *         for the nonce.
     */
    private String getNC(String nonce)
    {
        StringBuffer nc = new StringBuffer(8);

        // Repeating the same nonce increments the count; a new nonce restarts it at 1. Each call
        // advances it, so call this only once per header.
        if (nonce.equals(lastNonce)) {
            lastNonceCount++;
        }
        else {
            lastNonceCount = 1;
        }
        lastNonce = nonce;

        // Zero-padded, most significant digit first: a count of 26 gives "0000001a".
        for (int i = 7; i >= 0; i--) {
            int digit = (lastNonceCount >> (4 * i)) & 0x0F;

            nc.append(Character.forDigit(digit, 16));
        }

        return nc.toString();
    }

    /**
     * Handles digest authentication of scheme.
     *
     * @param name   the name of the scheme encountered.
     * @param params the parameters for this scheme.
     * @return false if this scheme is acceptable.
     */
    public boolean scheme(String name, HashMap params)
    {
        // Returning true rejects the scheme and lets the parser go on; the name must be lowercase,
        // which the parser supplies.
        if (!name.equals("digest")) {
            return true;
        }

        if (!setArgs(params)) {
            return true;
        }

        // stale=true means only the nonce expired, so the credentials are kept; otherwise they are
        // voided and fresh ones are fetched.
        String stale = (String) params.get("stale");
        staleNonce = (stale != null) && !stale.equalsIgnoreCase("false");

        if ((stale == null) || stale.equalsIgnoreCase("false")) {
            if (authData != null) {
                ProxyAuthDataStore.voidAuthData(authData);
                authData = null;
            }
        }
        return false;
    }
}

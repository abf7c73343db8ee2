package com.dormelio.platform.windows;

import com.dormelio.util.Base64;
import com.dormelio.util.EncodingException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Wrapper around the native Windows NTLM support. It is used as a simple
 * state machine: {@link #setCredentials setCredentials}, then
 * {@link #getType1 getType1}, then {@link #getType3 getType3}.
 */
public class WinNetNtlmAuth
{
    private static final String LIB_NAME = "WinPlatform";
    // Whether or not the library was successfully loaded
    private static boolean initialized = false;

    // charset used to encode strings for the native FSM
    private static String charset;

    /**
     * Runs once when the class is first used. The flag is set only after the library loads and
     * native setup completes. Strings go to native code in the platform's native encoding, falling
     * back to file.encoding when that property is absent.
     */
    static
    {
        System.loadLibrary(LIB_NAME);
        nativeInitialize();
        charset = System.getProperty("sun.jnu.encoding");
        if (charset == null)
        {
            charset = System.getProperty("file.encoding");
        }
        initialized = true;
    }

    /**
     * Handle for credentials information (CredHandle for the FSM)
     */
    private long credentials = 0;
    /**
     * Handle for negotiation context (CtxtHandle for the FSM)
     */
    private long context = 0;

    /**
     * Sets the user's NT domain credentials, this is the equivalent of
     * Microsoft's AcquireCredentialsHandle.
     *
     * @param user   user that is logged in
     * @param pass   password for above user
     * @param domain NT domain to authenticate against
     * @throws IOException on error, if native support is not available or some
     *                     other error has occurred
     */
    public void setCredentials(String user, String pass, String domain)
        throws IOException
    {
        if (!initialized)
        {
            throw new IOException("Native NTLM support is not available.");
        }

        // The native call signals success only by storing a nonzero handle in the credentials
        // field.
        nativeGetCredentials(getCString(user), getCString(pass),
            getCString(domain));

        if (credentials == 0)
        {
            throw new IOException("Could not get credentials handle");
        }
    }

    /**
     * Get and encode the first stage NTLM token for passing to an HTTP server.
     * This is the equivalent of Microsoft's InitializeSecurityContext
     *
     * @return String-ized token exchanged between client and server
     * @throws IllegalStateException if {@link #setCredentials setCredentials}
     *                               has not been called yet.
     * @throws IOException           on error
     */
    public String getType1()
        throws IOException
    {
        final byte[] bytes;
        String type1 = null;

        // A nonzero credentials handle with a zero context marks a fresh exchange; anything else
        // is out of order.
        if (credentials == 0)
        {
            throw new IllegalStateException(
                "getType1 called without setCredentials.");
        }
        if (context != 0)
        {
            throw new IllegalStateException(
                "getType1 called more than once from a single context.");
        }

        // The native call is expected to fill in the context handle that getType3 requires. On any
        // failure both handles are cleared and null is returned instead of an exception, so
        // setCredentials must be called again.
        try
        {
            bytes = nativeGetType1();
            type1 = Base64.encode(bytes);
        }
        catch (Throwable t)
        {
            // any failure resets the state machine
            credentials = 0;
            context = 0;
        }

        return type1;
    }

    /**
     * Get and encode the second stage NTLM token for passing to an HTTP server.
     * This is the equivalent of Microsoft's InitializeSecurityContext
     *
     * @param encoded Encoded (base64) token received from an HTTP server.
     * @return String-ized token exchanged between client and server
     * @throws IllegalStateException if {@link #setCredentials setCredentials}
     *                               has not been called yet or
     *                               {@link #getType1 getType1} was not already
     *                               called.
     * @throws IOException           on error
     */
    public String getType3(String encoded)
        throws IOException
    {
        final byte[] type2;
        final byte[] type3;
        String type3String = null;

        if (credentials == 0)
        {
            throw new IllegalStateException(
                "getType3 called without setCredentials.");
        }
        if (context == 0)
        {
            throw new IllegalStateException(
                "getType3 called without getType1.");
        }

        try
        {
            // Only a Base64 decoding problem becomes an IOException; other failures propagate
            // after the finally block.
            type2 = Base64.decode(encoded);
            type3 = nativeGetType3(type2);
            type3String = Base64.encode(type3);
        }
        catch (EncodingException ex)
        {
            throw new IOException("Invalid type2 response received from " +
                "server.");
        }
        finally
        {
            // Cleared on success and failure alike, so each setCredentials allows exactly one
            // type1/type3 exchange.
            credentials = 0;
            context = 0;
        }

        return type3String;
    }

    /**
     * Native method stub for performing one-time initialization. This is
     * called by the static block after the native library is loaded.
     */
    private static native void nativeInitialize();

    /**
     * Native FSM call to get credentials, this is the equivalent of Microsoft's
     * AcquireCredentialsHandle.
     *
     * @param user      user that is logged in
     * @param password  password for above user
     * @param ntdomain  NT domain to authenticate against
     */
    private native void nativeGetCredentials(byte[] user, byte[] password,
                                             byte[] ntdomain);

    /**
     * Native FSM call to get the first negotiation token. This is the equivalent
     * of Microsoft's InitializeSecurityContext.
     */
    private native byte[] nativeGetType1();

    /**
     * Native FSM call to get the second negotiation token. This is the equivalent
     * of Microsoft's InitializeSecurityContext.
     *
     * @param type2 challenge bytes received from the server
     */
    private native byte[] nativeGetType3(byte[] type2);

    /**
     * Encodes a string to the C-style NULL-terminated byte array expected by the
     * state machine.
     *
     * @param value String value to encode.
     * @return The C-style NULL-terminated byte[] array, or null if the value
     *         is null or cannot be encoded
     */
    private static byte[] getCString(String value)
    {
        // A null value reaches native code as null.
        if (value == null)
        {
            return null;
        }
        else
            try
            {
                byte[] bytes = value.getBytes(charset);
                // One extra byte holds the terminator; "bob" in a single-byte charset becomes 4
                // bytes, the last being 0.
                byte[] cstring = new byte[bytes.length + 1];
                System.arraycopy(bytes, 0, cstring, 0, bytes.length);
                cstring[bytes.length] = 0; // terminating null character
                return cstring;
            }
            catch (UnsupportedEncodingException uex)
            {
                // An unsupported charset is handled like a null value.
                return null;
            }
    }
}

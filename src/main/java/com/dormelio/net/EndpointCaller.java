package com.dormelio.net;

import com.dormelio.net.direct.DirectEndpoint;
import com.sun.java.util.collections.HashMap;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.StringTokenizer;

/**
 * <p> Provides a simple and uniform interface to all the currently
 * supported endpoints intermediaries (IM) for making tcp applications
 * more platform independent.  Provides miscellaneous services for
 * controling the behavior of the endpoints such as setting global
 * endpoint method defaults and use of a custom proxy authentication data
 * storage source. Tunnelling implementations are looked up by method
 * name as {@link EndpointTunnelImpl} classes. </p> 
 *
 */
public class EndpointCaller
{
    //-------------------------------------------------------------------------
    // Control Data

    /**
     * Maps default options according to the tunnel method name as lower case.
     */
    private static HashMap defaultOptions = new HashMap ();


  
    //--------------------------------------------------------------------------
    // Constructors

    private EndpointCaller ()
    {
        // Undefined
    } // ctor()



    //-------------------------------------------------------------------------
    // Public Methods



    //-------------------------------------------------------------------------
    // Direct Connections

    /**
     * Create an instance connected to the destination host using
     * a direct socket channel. If a problem occurs,
     * an <code>IOException</code> will be thrown.
     *
     * @param host The destination host.
     * @param port The port on the destination host.
     *
     * @return an instance of {@link Endpoint} representing the
     *   communication channel.
     * @throws IOException if there is a problem connecting to the destination.
     *
     * @see #direct(InetAddress,int).
     */
    public static Endpoint direct (String host, int port)
        throws IOException
    {
        return new DirectEndpoint (host, port);
    } // direct ()


    /**
     * Create an instance connected to the destination host using
     * a direct socket channel. If a problem occurs,
     * an <code>IOException</code> will be thrown.
     *
     * @param addr The destination host address.
     * @param port The port on the destination host.
     *
     * @return an instance of {@link Endpoint} representing the
     *   communication channel.
     * @throws IOException if there is a problem connecting to the destination.
     *
     * @see #direct(String,int).
     */
    public static Endpoint direct (InetAddress addr, int port)
        throws IOException
    {
        return new DirectEndpoint (addr, port);
    } // direct ()



    //-------------------------------------------------------------------------
    // Tunnelled Connections

    /**
     * Create an instance connected to the destination host tunnelled
     * over TCP using an industry standard method such as HTTP or SOCKS.
     * If a problem occurs, an <code>EndpointException</code> will be thrown.
     * The default options associated with the specified tunnel method will
     * be used.
     *
     * @param host The destination host.
     * @param port The port on the destination host.
     * @param proxyHost The tunneling proxy server host.
     * @param proxyPort The port on the tunneling proxy server.
     * @param method The name of the tunneling method.
     *   
     * @return an instance of {@link Endpoint} representing the
     *   communication channel.
     *
     * @throws UnknownHostException if a hostname cannot be resolved
     * @throws IOException if there is a problem connecting to the proxy server
     *   or the final destination host
     * @throws EndpointException if there is a problem negotiating with the 
     *   tunnel server
     *
     * @see #tunnel(String,int,String,int,String,String).
     */
    public static Endpoint tunnel (
        String host,
        int port,
        String proxyHost,
        int proxyPort,
        String method)
        throws UnknownHostException,
        IOException,
        EndpointException
    {
        // A null options string selects the defaults stored for this method.
        return tunnel (host, port, proxyHost, proxyPort, method, null);
    } // tunnel ()


    /**
     * Create an instance connected to the destination host tunnelled
     * over TCP using an industry standard method such as HTTP or SOCKS.
     * If a problem occurs, an {@link EndpointException} will be thrown.
     *
     * @param host The destination host.
     * @param port The port on the destination host.
     * @param proxyHost The tunneling proxy server host.
     * @param proxyPort The port on the tunneling proxy server.
     * @param method The name of the tunneling method (ex:"socks4")
     * @param options Extended options for the tunneling method, provided as a
     *   comma delimited list of "key=value" pairs. If this string is <code>
     *   null</code>, the previous default options associated with the 
     *   specified tunneling method will be used.
     *   
     * @return an instance of {@link Endpoint} representing the
     *   communication channel.
     *
     * @see #tunnel(String,int,String,int,String).
     * @see #setDefaultOptions(String,String).
     */
    public static Endpoint tunnel (
        String host,
        int port,
        String proxyHost,
        int proxyPort,
        String method,
        String options)
        throws UnknownHostException,
        IOException,
        EndpointException
    {
        // The implementation is loaded and instantiated again on every call.
        EndpointTunnelImpl impl = getTunnelImpl (method);

        if (impl == null)
        {
            // Reached both for unknown names and for classes that exist but fail to load or
            // instantiate.
            throw new EndpointException ("Unknown tunnelling method '" + method + "'");
        } // if
        else
        {
            // opts is null when options is null and no defaults were ever set for this method.
            HashMap opts = getOptions (method, options);

            return impl.getInstance (host, port, proxyHost, proxyPort, opts);
        } // else
    } // tunnel ()


    /**
     * Determine if the specified tunneling method is available for use.
     *
     * @param method The name of the tunneling method.
     *
     * @return Whether the method is available.
     */
    public static boolean isTunnelMethodAvailable (String method)
    {
        return getTunnelImpl (method) != null;
    } // isTunnelMethodAvailable()


    /**
     * Lazy load the specified tunneling implementation.
     *
     * @param method Tunneling method name.
     *
     * @return Tunneling implementation, or <code>null</code> if it could not
     *   be loaded.
     */
    private static EndpointTunnelImpl getTunnelImpl (String method)
    {
        // Capitalise the method name to build the implementation class name
        method = method.substring (0, 1).toUpperCase ()
            + method.substring (1).toLowerCase ();

        // For example "socks4" or "SOCKS4" gives "com.dormelio.net.socks4.Socks4TunnelImpl". An
        // empty name throws StringIndexOutOfBoundsException from substring above, outside the try.
        String className =
            "com.dormelio.net." + method.toLowerCase () + "." + method +
            "TunnelImpl";

        EndpointTunnelImpl impl = null;

        try
        {
            Class cls = Class.forName (className);

            // Needs a public no-argument constructor; a class that is not an EndpointTunnelImpl
            // fails the cast and also yields null.
            impl = (EndpointTunnelImpl)cls.newInstance ();

            return impl;
        } // try
        catch (Exception ex)
        {
            return null;
        } // catch
    } // getTunnelImpl()


    /**
     * Returns the options associated with specific tunneling method.
     * Current defaults are returned if the indicated options
     * parameter is <code>null</code>.
     *
     * @param method The name of the tunnel method.
     * @param options Optional options for the method in the form of a
     * comma separated list.
     *
     * @return the actual options to use.
     * @throws IllegalArgumentException if the parameter string is mallformed.
     */
    private static HashMap getOptions (String method, String options)
    {
        if (options == null)
        {
            // Keys are stored lower case by setDefaultOptions, so the lookup ignores the case of
            // the method name.
            return (HashMap)defaultOptions.get (method.toLowerCase ());
        } // if
        else
        {
            // Explicit options replace the defaults entirely; they are not merged with them.
            return parseOptions (options);
        } // else
    } // getOptions()


    /**
     * Parses a properties string into key value pairs.
     *
     * @param options A list of properties in the form "<i>key</i>=<i>value</i>{,<i>key</i>=<i>value</i>}" where
     * the key has leading and trailing whitespace trimmed. The braces indicate a part that may be repeated.
     *
     * @return a hash map containing the parsed key value pairs.
     * @throws IllegalArgumentException if the string is malformed.
     */
    private static HashMap parseOptions (String options)
    {
        // Delimiters are returned as tokens so the state machine can check where each comma and
        // '=' falls.
        StringTokenizer parser = new StringTokenizer (options, ",=", true);
        HashMap map = new HashMap ();
        String name = null;
        String value = null;
        byte state = STATE_NAME;

        while (parser.hasMoreTokens ())
        {
            String token = parser.nextToken ();
            boolean isComma = token.equals (",");
            boolean isEquals = token.equals ("=");
            boolean isDelim = isComma || isEquals;

            switch (state)
            {
            case STATE_NAME:
                {
                    if (isDelim)
                    {
                        throw new IllegalArgumentException (options);
                    } // if
                    else
                    {
                        // Only the name is trimmed; the value is stored exactly as written, so "a
                        // = 1" maps "a" to " 1".
                        name = token.trim ();
                        state = STATE_EQUALS;
                    } // else
                } // case
                break;
            case STATE_EQUALS:
                {
                    if (isEquals)
                    {
                        state = STATE_VALUE;
                    } // if
                    else
                    {
                        throw new IllegalArgumentException (options);
                    } // else
                } // case
                break;
            case STATE_VALUE:
                {
                    if (isDelim)
                    {
                        throw new IllegalArgumentException (options);
                    } // if
                    else
                    {
                        // A repeated key keeps the last value given.
                        map.put (name, token);
                        name = null;
                        state = STATE_SEP;
                    } // else
                } // case
                break;
            case STATE_SEP:
                {
                    if (isComma)
                    {
                        state = STATE_NAME;
                    } // if
                    else
                    {
                        throw new IllegalArgumentException (options);
                    } // else
                } // case
                break;
            } // switch
        } // while

        // Input must end right after a value: an empty string, a trailing comma or a missing value
        // such as "a=" all fail here.
        if (state != STATE_SEP)
        {
            throw new IllegalArgumentException (options);
        } // if

        return map;
    } // parseOptions()


    /**
     * Set the current default options for a tunneling method.
     *
     * @param method The name of the tunnel method.
     * @param options Optional new options for the method.
     */
    public static void setDefaultOptions (
        String method,
        String options)
    {
        // Parsing first means a malformed string throws and leaves the previous defaults in place.
        HashMap opts = parseOptions (options);

        // The lower case key matches the lookup in getOptions.
        defaultOptions.put (method.toLowerCase (), opts);
    } // setDefaultOptions()


    //-------------------------------------------------------------------------
    // Miscellaneous Connections

    /**
     * Sets the proxy authentication data provider that this vm will use
     * to acquire needed authentication data during connections.
     *
     * @param src instance of {@link ProxyAuthDataProvider}
     *
     * @see ProxyAuthDataStore
     */
    public static void setProxyAuthDataSource (ProxyAuthDataProvider src)
    {
        ProxyAuthDataStore.setProvider (src);
    } // setProxyAuthDataSource()



    //-------------------------------------------------------------------------
    // State constants for parsing options strings

    /** Expect to parse a name token */
    private final static byte STATE_NAME = 1;

    /** Expect to parse an '=' token */
    private final static byte STATE_EQUALS = 2;

    /** Expect to parse a value token */
    private final static byte STATE_VALUE = 3;

    /** Expect to parse a comma or the end of the string */
    private final static byte STATE_SEP = 4;  
} // EndpointCaller

package com.dormelio.net;

import com.dormelio.util.Debug;
import com.dormelio.util.DebugFlag;

/**
 * The debug flags of the networking code.
 */
public class NetDebug
{
    /** Debug for opening and closing of tunnelled connections. */
    public static final DebugFlag CONNECTIONS = Debug.getDebugFlag("net.connections");

    /** Debug for the HTTP tunnel. */
    public static final DebugFlag HTTP = Debug.getDebugFlag("net.http");

    /** Debug for proxy authentication. */
    public static final DebugFlag HTTP_AUTH = Debug.getDebugFlag("net.http.auth");

    /** Debug for parsing of proxy authentication headers. */
    public static final DebugFlag HTTP_AUTH_PARSE = Debug.getDebugFlag("net.http.authParse");

    /** Debug for HTTP headers sent and received. */
    public static final DebugFlag HTTP_HDR = Debug.getDebugFlag("net.http.headers");

    /** Debug for TLS. */
    public static final DebugFlag SSL = Debug.getDebugFlag("net.ssl");
}

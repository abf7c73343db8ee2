package com.dormelio.net;

import com.sun.java.util.collections.HashMap;

import java.io.IOException;
import java.net.UnknownHostException;

/**
 * Interface to the implementation class for the Endpoint tunnel method.
 */
public interface EndpointTunnelImpl
{
   public Endpoint getInstance(String host, int port, String httpProxyServer,
      int httpProxyPort, HashMap properties)
      throws UnknownHostException, IOException;
}

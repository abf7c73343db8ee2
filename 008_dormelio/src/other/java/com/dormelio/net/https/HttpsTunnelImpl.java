/*
 * Supplies the EndpointTunnelImpl factory for HTTPS endpoints: getInstance passes its target, via
 * host, via port and options unchanged into a new HttpsEndpoint.
 */
package com.dormelio.net.https;

import com.dormelio.net.Endpoint;
import com.dormelio.net.EndpointTunnelImpl;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.HashMap;

/**
 * Tunnel implementation that creates HTTPS endpoints.
 * 
 */
public class HttpsTunnelImpl implements EndpointTunnelImpl {
  /**
   * @see com.dormelio.net.EndpointTunnelImpl#getInstance(String,int,String,int,HashMap)
   */
  @Override
  public Endpoint 
  getInstance( String host, int port, String viaHost, int viaPort, HashMap options )
    throws IOException, UnknownHostException
  {
    // Each call builds a new endpoint with nothing cached or reused, and any IOException or
    // UnknownHostException from the HttpsEndpoint constructor reaches the caller.
    return new HttpsEndpoint( host, port, viaHost, viaPort, options );
  }
 
  
}

package com.dormelio.jinx;

import com.dormelio.util.log.LogSupport;

/**
 *  A Jinx client that can attach to any transceiver, not just a socket.
 *  Default construction invoked the parent constructor.
 */
public class AttachableClient
    extends Client
{
   /**
    *  Constructs an unconnected client.
    */
   public AttachableClient()
   {
   } // AttachableClient()


   /**
    *  Constructs an unconnected client.
    *
    * @param conf the conference name
    */
   public AttachableClient(ConferenceName conf)
   {
      setConferenceName(conf);
   } // AttachableClient()


   /**
    *  Attach to a remote endpoint, typically in the same JMV or through
    *  shared memory.
    *
    * @param tx connected endpoint.
    */
   public void attach(Transceiver tx)
   {
      NetworkConnector nc = new NetworkConnector();
      nc.setTransceiver(tx);
      // This replaces the inherited connector field that hangup() later disconnects.
      this.connector = nc;
      connector.addConnectionListener(this);
      // If listener registration fails, the connector is dropped so hangup() treats the client as
      // unattached.
      try
      {
         connector.addMessageListener((byte) 0, this);
      }
      catch (Exception ex)
      {
         LogSupport.exception(this, "call", ex, true);
         connector = null;
      }
   } // attach()


   /**
    *  Hangs up the currently attached transceiver.
    */
   public void hangup()
   {
      // Does nothing when not attached, so repeated calls are harmless.
      if (connector != null)
      {
         resetProperties();
         connector.disconnect();
         connector = null;
      }
   } // hangup()


} // AttachableClient()

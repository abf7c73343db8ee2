package com.dormelio.util;

import java.net.URL;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.HashMap;

/**
 * This class is used to manage protocol handlers installed via the
 * URL factory mechanisms.
 */
public class URLProtocolMgr implements URLStreamHandlerFactory
{

   /**
    * The singleton instance of this class. 
    */
   private static URLProtocolMgr instance = null;

   /**
    * The lock to hold when accessing the instance information. 
    */
   private static Object lock = new Object();
   
   /**
    * The map of protocol keys to URL stream handlers. 
    */
   private HashMap handlers = new HashMap();
   
   /**
    * The class constructor is private. You cannot construct one of these.
    */
   private URLProtocolMgr()
   {
      ;
   }
   
   /**
    * Returns the registered {@link URLStreamHandler} for the specified protocol. 
    * @param protocol              the protocol name.
    * @return                      the URL handler for the protocol, or
    *                              <code>null</code> if none is registered. 
    */
   public URLStreamHandler createURLStreamHandler(String protocol)
   {
      URLStreamHandler handler;
      synchronized (handlers)
      {
         handler = (URLStreamHandler)handlers.get(protocol);
      }
      return handler;
   }
   
   /**
    * Add a new handler for a protocol.
    * @param protocol              the protocol (URL type).
    * @param handler               the handler for the protocol.
    * @exception IllegalArgumentException If there is already an handler
    *                              for the protocol.
    */
   public void addHandler(String protocol, URLStreamHandler handler)
   {
      synchronized (handlers)
      {
         if (handlers.containsKey(protocol))
            throw new IllegalArgumentException(
               "Duplicate URL protocol handlers registered for " + protocol
            );
         handlers.put(protocol, handler);
      }
   }
   
   /**
    * Remove an existing protocol handler.
    * @param protocol              the protocol to remove.
    * @return                      <code>true</code> the protocol handler was found
    *                              and removed.
    */
   public boolean removeHandler(String protocol)
   {
      boolean removed;
      synchronized (handlers)
      {
         removed = handlers.remove(protocol) != null;
      }
      return removed;
   }
   
   /**
    * Access the singleton instance. 
    * @return                      the protocol mapper for this virtual machine.
    */
   public static URLProtocolMgr getInstance()
   {
      synchronized (lock)
      {
         if (instance == null)
         {
            instance = new URLProtocolMgr();
            URL.setURLStreamHandlerFactory(instance);
         }
      }
      return instance;
   }

}

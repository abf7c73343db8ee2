package com.dormelio.util.net;

import java.net.URL;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.HashMap;

/**
 *  Class responsible for looking up protocol handlers for URL protocols.
 */
public class URLProtocolMgr implements URLStreamHandlerFactory
{
   /**
    *  Construct a new URLProtocolMgr.
    */
   private URLProtocolMgr()
   {
      handlers = new HashMap();
   }

   /**
    *  Create a URLStreamHandler for the requested protocol, or return null 
    *  if it is not handled here.
    *  
    *  @param protocol     the requested protocol
    */
   public URLStreamHandler createURLStreamHandler(String protocol)
   {
      // Locked because the JDK calls the factory from whatever thread creates a URL, while
      // handlers may be added or removed at the same time. Returning null lets the JDK fall back
      // to its built-in handler for the protocol.
      synchronized (handlers)
      {
         return (URLStreamHandler) handlers.get(protocol);
      }
   }

   /**
    *  Add a new URLStreamHandler for the designated protocol.
    *  
    *  @param protocol     the protocol to be handled
    *  @param handler      the handler for the protocol
    *  @throws IllegalArgumentException
    *                      if a handler for the specified protocol is already 
    *                      registered
    */
   public void addHandler(String protocol, URLStreamHandler handler)
   {
      synchronized (handlers)
      {
         // A protocol has at most one handler, so remove the old one before registering a
         // replacement.
         if (handlers.containsKey(protocol))
            throw new IllegalArgumentException(
                  "Duplicate URL protocol handlers registered for " + protocol);
         handlers.put(protocol, handler);
      }
   }

   /**
    *  Remove the handlers for the designated protocol.
    *  
    *  @param protocol     the protocol whose handlers are to be removed
    *  @return             true if there was previously a handler for this 
    *                      protocol
    */
   public boolean removeHandler(String protocol)
   {
      synchronized (handlers)
      {
         // A handler registered as null is removed but reported as false.
         return handlers.remove(protocol) != null;
      }
   }

   /**
    *  Get the singleton URLProtocolMgr object. If this is the first call to 
    *  this method, create the manager and register it as the JVM instance's 
    *  stream handler factory.
    */
   public static URLProtocolMgr getInstance()
   {
      // The JDK accepts a stream handler factory only once per JVM and throws an Error on a second
      // call, so registration happens once, under the lock.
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

   /** Singleton instance */
   private static URLProtocolMgr instance = null;

   /** Synchronize the manager instantiation */
   private static Object lock = new Object();

   /** Collection of URLStreamHandler for different protocols */
   private HashMap handlers;
}

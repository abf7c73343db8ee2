package com.dormelio.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A utility class that acts as a dynamic Swing wrapper. In other words, we 
 * use reflection to access the following Swing utility methods for cases
 * where we may or may not have Swing support available.
 */
public class Swing
{

   /**
    * The Swing utility method container class. 
    */
   private static Class swingUtils = null;

   /**
    * The <code>isEventDispatchThread</code> method. 
    */
   private static Method isEventThread = null;    
   
   /**
    * The <code>invokeLater</code> method. 
    */
   private static Method invokeLater = null;     
   
   /**
    * The <code>invokeAndWait</code> method. 
    */
   private static Method invokeAndWait = null;
      
   /**
    * Set when initialization has been done.  
    */
   private static boolean initialized = false;
   
   /**
    * An empty argument array for invoking methods.
    */
   private static Object[] nullArgs = new Object[0];
   
   /**
    * Set when Swing functionality may be accessed.  
    */
   private static boolean useSwing = true;
   
   /**
    * Not instantiable. 
    */
   private Swing() { ; }
   
   /**
    * Test Swing availability. 
    * @return                      <code>true</code> if the Swing utilities
    *                              class is present in the classpath and 
    *                              Swing access is enabled. You can alter the
    *                              availability with {@link #setUseSwing(boolean)}.
    */
   public static boolean isAvailable()
   {
      if (!useSwing)
         return false;
      init();
      return swingUtils != null;
   }
   
   /**
    * Test main event thread status. 
    * @return                      <code>true</code> if the current thread is the
    *                              event dispatch thread. 
    */
   public static boolean isEventThread()
   {
      if (!isAvailable())
         return false;
      try
      {
         return ((Boolean)isEventThread.invoke(null, nullArgs)).booleanValue();
      }
      catch (Throwable t)
      {
         return false;
      }
   }

   /**
    * Perform an asynchronous task using the main event thread. If Swing is
    * not available the task is run on the current thread. Otherwise the 
    * task is passed to the Swing <code>SwingUtilities</code> class using 
    * reflection. Any exceptions raised by that call are caught and logged.
    * @param r                     the runnable task to execute.
    */
   public static void invokeLater(Runnable r)
   {
      Object[] args = new Object[] { r };
      if (!isAvailable())
         r.run();
      else
      {
         try
         {
            invokeLater.invoke(null, args);
         }
         catch (InvocationTargetException itx)
         {
            Throwable cause = itx.getTargetException();
            if (cause != null)
               Debug.exception(
                  Swing.class, "invokeAndWait", cause, false,
                  "Processing: " + r
               );
            else
               Debug.exception(
                  Swing.class, "invokeAndWait", itx, false,
                  "Processing: " + r
               );
         }
         catch (Throwable t)
         {
            Debug.exception(
               Swing.class, "invokeAndWait", t, false,
               "Processing: " + r
            );
         }
      }
   }
   
   /**
    * Perform a synchronous task using the main event thread. If Swing is
    * not available or if the current thread is already the main event 
    * thread, the task is run on the current thread. Otherwise it is passed
    * to the Swing <code>SwingUtilities</code> class using reflection. Any
    * <code>InterruptedExceptions</code> are propagated to the caller. All
    * other exceptions are caught and logged.
    * @param r                     the runnable task to execute.
    * @exception InterruptedException If the wait is interrupted.
    */
   public static void invokeAndWait(Runnable r)
      throws InterruptedException
   {
      if (!isAvailable() || isEventThread())
         r.run();
      else
      {
         Object[] args = new Object[] { r };
         try
         {
            invokeAndWait.invoke(null, args);
         }
         catch (InvocationTargetException itx)
         {
            Throwable cause = itx.getTargetException();
            if (cause instanceof InterruptedException)
               throw (InterruptedException)cause;
            else if (cause != null)
               Debug.exception(
                  Swing.class, "invokeAndWait", cause, false,
                  "Processing: " + r
               );
            else
               Debug.exception(
                  Swing.class, "invokeAndWait", itx, false,
                  "Processing: " + r
               );
         }
         catch (Throwable t)
         {
            Debug.exception(
               Swing.class, "invokeAndWait", t, false,
               "Processing: " + r
            );
         }
      }
   }

   /**
    * Perform an asynchronous task using the main event thread. If Swing is
    * not available or the current thread <b>is</b> the main event 
    * thread, the task is run on the current thread. Otherwise the 
    * task is passed to the Swing <code>SwingUtilities</code> class using 
    * reflection. Any exceptions raised by that call are caught and logged.
    * @param r                     the runnable task to execute.
    */
   public static void invokeOnEventThread(Runnable r)
   {
      if (!isAvailable() || isEventThread())
         r.run();
      else
      {
         Object[] args = new Object[] { r };
         try
         {
            invokeLater.invoke(null, args);
         }
         catch (InvocationTargetException itx)
         {
            Throwable cause = itx.getTargetException();
            if (cause != null)
               Debug.exception(
                  Swing.class, "invokeAndWait", cause, false,
                  "Processing: " + r
               );
            else
               Debug.exception(
                  Swing.class, "invokeAndWait", itx, false,
                  "Processing: " + r
               );
         }
         catch (Throwable t)
         {
            Debug.exception(
               Swing.class, "invokeAndWait", t, false,
               "Processing: " + r
            );
         }
      }
   }
     
   /**
    * Initialize the Swing API reflection stuff.
    */
   private static void init()
   {
      if (!initialized)
      {
         try
         {
            Class[] invokeSig = new Class[] { Runnable.class };      
            Class[] isEventSig = new Class[0];
            swingUtils = Class.forName("javax.swing.SwingUtilities");
            invokeLater = swingUtils.getMethod("invokeLater", invokeSig);
            invokeAndWait = swingUtils.getMethod("invokeAndWait", invokeSig);
            isEventThread = swingUtils.getMethod(
               "isEventDispatchThread", isEventSig
            );
         }
         catch (Throwable t)
         {
            ; 
         }
         initialized = true;
      }
   }

   /**
    * Control Swing availability.
    * @param swing                 set <code>true</code> if we are to use
    *                              Swing-based entry-points, <code>false</code>
    *                              if we are to always do it all on the current
    *                              thread.
    */
   public static void setUseSwing(boolean swing)
   {
      useSwing = swing;
   }

}

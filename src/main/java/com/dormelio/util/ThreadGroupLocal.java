package com.dormelio.util;

import java.util.HashMap;

/**
 * This class provides "global" access to data that is tied to a specific 
 * threadgroup. The data items are referenced by integers that are treated as 
 * local identifiers.
 */
public class ThreadGroupLocal extends ThreadGroup
{

   /**
    * The names that have been registered. Maps name (string) into IDs
    * (integers). 
    */
   private static HashMap registeredNames = new HashMap();
   
   /**
    * The array of global data. Elements are added to the end of this 
    * array as names are registered.
    */
   private static Object[] globals = new Object[0];
   
   /**
    * The synchronization token to make sure we play nice. 
    */
   private Object localsLock = new Object();
   
   /**
    * The array of thread group local data. These "mirror" {@link #globals}.
    * Note that this reference is changed when the array is expanded. Thus
    * you must hold the localsLock resource to ensure safe access.
    */
   private Object[] locals = new Object[0];

   /**
    * Allocate a new <code>ThreadGroupLocal</code> tied to the current 
    * threadgroup.
    * @param name                  the name to give this group. Primarily 
    *                              for diagnostics.
    */
   public ThreadGroupLocal(String name)
   {
      super(name);
      init();
   }

   /**
    * Allocate a new <code>ThreadGroupLocal</code> hierarchically 
    * under an existing threadgroup.
    * @param parent                the threadgroup to attach to.
    * @param name                  the name to give this group. Primarily 
    *                              for diagnostics.
    */
   public ThreadGroupLocal(ThreadGroup parent, String name)
   {
      super(parent, name);
      init();
   }

   /**
    * This should be used to "shut down" a <code>ThreadGroupLocal</code> 
    * before throwing away the thread-group that owns it. It cleans up the 
    * class private thread group data and "destroys" the wrapped threadgroup.
    * You should <b>not</b> try to use the threadgroup or its local data 
    * after calling this method. Note that this shutdown will be incomplete 
    * if there are live threads running in the threadgroup. This method can
    * be called more than once.
    * @param maxWait               the maximum time to wait, in milliseconds, 
    *                              for the active threads to finish.
    * @return                      <code>null</code> if all threads are cleared
    *                              in an orderly manner, otherwise a still-
    *                              populated array of threads in this possibly
    *                              orphaned threadgroup.
    */
   public Thread[] dispose(long maxWait)
   {
      Thread[] threads = new Thread[1];
      int n = 0;
      long now = System.currentTimeMillis();
      long deadline = now + maxWait;
      long wait;
      while ((wait = deadline - now) > 0 && (n = enumerate(threads)) > 0)
      {
         try
         {
            threads[0].join(wait);
         }
         catch (Throwable t)
         {
            ;
         }
         now = System.currentTimeMillis();
      }
      if (n > 0)
      {
         synchronized (this)
         {
            n = activeCount();
            if (n > 0)
            {
               Thread[] larger = new Thread[n+4];
               n = enumerate(larger);
               threads = new Thread[n];
               System.arraycopy(larger, 0, threads, 0, n);
            }
            else 
               threads = null;
         }
      }
      else 
         threads = null;
      synchronized (localsLock)
      {
         locals = null;
      }
      if (!isDestroyed())
      {
         try
         {
            destroy();
            threads = null;
         }
         catch (IllegalThreadStateException itsx)
         {
            ; // Threads still running
         }
         catch (Throwable t)
         {
            Debug.exception(this, "dispose", t, true);
         }
      }
      return threads;
   }
   
   /**
    * Initialize the data that needs initializing. 
    */
   private void init()
   {
      synchronized (registeredNames)
      {
         synchronized (localsLock)
         {
            locals = new Object[registeredNames.size()];
         }
      }
   }

   /**
    * Register a name for a global object. Repeated registrations will
    * return the same ID.
    * @param name                  the name of the global entry.
    * @return                      the local ID for this global name.
    */
   public static int register(String name)
   {
      Integer id = null;
      
      synchronized (registeredNames)
      {
         id = (Integer)registeredNames.get(name);
         if (id == null)
         {
            id = new Integer(registeredNames.size());
            registeredNames.put(name, id);
            Object[] newGlobals = new Object[registeredNames.size()];
            System.arraycopy(globals, 0, newGlobals, 0, globals.length);
            globals = newGlobals;
         }
      }
      return id.intValue();
   }

   /**
    * Register a name for a global object.  If the name is already
    * registered the <code>-1</code> will be returned.
    * @param name                  the name of the global entry.
    * @return                      the local ID for this global name.
    */
   public static int registerUnique(String name)
   {
      Integer id = new Integer(-1);
      
      synchronized (registeredNames)
      {
         Integer existing = (Integer)registeredNames.get(name);
         if (existing == null)
         {
            id = new Integer(registeredNames.size());
            registeredNames.put(name, id);
            Object[] newGlobals = new Object[registeredNames.size()];
            System.arraycopy(globals, 0, newGlobals, 0, globals.length);
            globals = newGlobals;
         }
      }
      return id.intValue();
   }

   /**
    * Converts a global name to the corresponding local ID.
    * @param name                  the name of the global.
    * @return                      the corresponding local ID, or
    *                              <code>-1</code> if the name is not
    *                              registered.
    */
   public static int getID(String name)
   {
      Integer id;
      
      synchronized (registeredNames)
      {
         id = (Integer)registeredNames.get(name);
         if (id == null)
            return -1;
      }
      return id.intValue();
   }
   
   /**
    * Accesses a global by name. The value to which it is set 
    * is a reference that is unique to the current threadgroup.
    * @param name                  the name of the global entry.
    * @return                      the reference that has been "stuck" to the
    *                              particular object.
    */
   public static Object get(String name)
   {
      int id = getID(name);
      if (id < 0)
         throw new IllegalArgumentException("Invalid ThreadGroupLocal name " + name);
      return get(id);
   }

   /**
    * Accesses a global by ID. The value is a reference that 
    * is unique to the current threadgroup.
    * @param id                    the ID of the global object to reference.
    * @return                      the reference that has been "stuck" to the
    *                              particular object.
    */
   public static Object get(int id)
   {
      return get(Thread.currentThread().getThreadGroup(), id);
   }

   /**
    * Accesses a global by ID. The value is a reference that is unique 
    * to the threadgroup <code>g</code>.
    * @param g                     the threadgroup. If the threadgroup is not
    *                              a ThreadGroupLocal, the default (global)
    *                              value is returned.
    * @param id                    the ID of the global object to reference.
    * @return                      the reference that has been "stuck" to the
    *                              particular threadgroup.
    */
   public static Object get(ThreadGroup g, int id)
   {
      ThreadGroupLocal grp = null;
      Object[] localRef;
      
      try 
      {
         grp = (ThreadGroupLocal)g;
         localRef = grp.locals;
         
         // If we're not currently valid, return the default
         
         if (localRef == null)
            return getDefault(id);

         // Return local object
         
         return localRef[id]; 
      }
      catch (ArrayIndexOutOfBoundsException oobx)
      {
         // The locals array may have been replaced by a larger one since
         // it was read, so check again under the lock.
         
         synchronized (grp.localsLock)
         {
            if (id >= 0 && id < grp.locals.length)
               return grp.locals[id];
         }
         return null;
      }
      catch (ClassCastException ccx)
      {
         return getDefault(id);
      }
      catch (Throwable t)
      {
         return null;
      }
      
   }

   /**
    * Sets a global value by name. The value to which it is set 
    * is a reference that is unique to the current threadgroup.
    * @param name                  the name of the global entry.
    * @param value                 the value to "stick" to the particular
    *                              thread group. 
    */
   public static void set(String name, Object value)
   {
      int id = getID(name);
      if (id < 0)
         throw new IllegalArgumentException("Invalid ThreadGroupLocal name " + name);
      set(id, value);
   }

   /**
    * Sets a global value by ID. The value is a reference that 
    * is unique to the current threadgroup.
    * @param id                    the ID of the global object to reference.
    * @param value                 the value to "stick" to the particular
    *                              thread group. 
    */
   public static void set(int id, Object value)
   {
      ThreadGroup g = Thread.currentThread().getThreadGroup();
      set(g, id, value);
   }

   /**
    * Sets a global value by ID. The value is a reference that is unique 
    * to the threadgroup <code>g</code>.
    * @param g                     the threadgroup. If the threadgroup is not
    *                              a ThreadGroupLocal, the default (global)
    *                              value is set.
    * @param id                    the ID of the global object to reference.
    * @param value                 the value to "stick" to the particular
    *                              thread group. 
    */
   public static void set(ThreadGroup g, int id, Object value)
   {
      ThreadGroupLocal grp = null;
      try 
      {
         grp = (ThreadGroupLocal)g;
         synchronized (grp.localsLock)
         {
            if (grp.locals != null)
               grp.locals[id] = value;
         }
      }
      catch (ClassCastException ccx)
      {
         setDefault(id, value);
      }
      catch (ArrayIndexOutOfBoundsException oobx)
      {
         // Names may have been registered since the locals array was sized

         if (id < 0)
            throw new IllegalArgumentException("Invalid ThreadGroupLocal id " + id);
         synchronized (registeredNames)
         {
            if (id >= registeredNames.size())
               throw new IllegalArgumentException("Invalid ThreadGroupLocal id " + id);
            synchronized (grp.localsLock)
            {
               Object[] newLocal = new Object[registeredNames.size()];
               System.arraycopy(grp.locals, 0, newLocal, 0, grp.locals.length);
               grp.locals = newLocal;
               grp.locals[id] = value;
            }
         }
      }
   }
   
   /**
    * Accesses a global default value by name. 
    * @param name                  the name of the global entry.
    * @return                      the default value for the particular object.
    */
   public static Object getDefault(String name)
   {
      int id = getID(name);
      if (id < 0)
         throw new IllegalArgumentException("Invalid ThreadGroupLocal name " + name);
      return getDefault(id);
   }

   /**
    * Accesses a global default by ID. 
    * @param id                    the ID of the global object to reference.
    * @return                      the default value for the particular object.
    */
   public static Object getDefault(int id)
   {
      try
      {
         return globals[id];
      }
      catch (ArrayIndexOutOfBoundsException oobx)
      {
         throw new IllegalArgumentException("Invalid ThreadGroupLocal id " + id);
      }
   }
   
   /**
    * Sets a global default value by name. The value will 
    * become the global default if the threadgroup uses the
    * default.
    * @param name                  the name of the global entry.
    * @param value                 the value to "stick" to the particular
    *                              global entry. 
    */
   public static void setDefault(String name, Object value)
   {
      int id = getID(name);
      if (id < 0)
         throw new IllegalArgumentException("Invalid ThreadGroupLocal name " + name);
      setDefault(id, value);
   }

   /**
    * Sets a global value by ID. The value will become the
    * default entry if the threadgroup uses the default
    * entry.
    * @param id                    the ID of the global object to reference.
    * @param value                 the value to set.
    */
   public static void setDefault(int id, Object value)
   {
      try
      {
         globals[id] = value;
      }
      catch (ArrayIndexOutOfBoundsException oobx)
      {
         throw new IllegalArgumentException("Invalid ThreadGroupLocal id " + id);
      }
   }


}

package com.dormelio.util.event;

import com.google.inject.Inject;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * <p>
 * Register listeners and fire events to those listeners.  A non-null
 * ThrowableListener is required.  Exceptions thrown by listeners are caught
 * and passed to exceptionListener.exceptionThrown(ex), and Errors are caught
 * and passed to exceptionListener.errorThrown(e).
 * </p><p>
 * E.g.:
 * </p><p><code>
 * ListenerRegistry<MessageListener> messageListeners =
 *    new ListenerRegistry<MessageListener>(throwableListener);
 *
 * messageListeners.fire(new FiringFunctor<MessageListener>() {
 *     public void fire(MessageListener listener) {
 *          listener.messageRead((Message)source);
 *     }});
 * </code></p>
 *
 */
public class ListenerRegistry<T>
   implements Iterable<T>
{
   /**
    * Copy-on-write: fire() and iterator() walk a snapshot, so listeners may be added or removed
    * during a fire without error. Such changes take effect on the next fire. The returned iterator
    * does not support remove().
    */
   private final CopyOnWriteArrayList<T> listeners = new CopyOnWriteArrayList<>();
   private ThrowableListener exceptionListener;

   @Inject
   public ListenerRegistry(ThrowableListener el)
   {
      setThrowableListener(el);
   }

   public void setThrowableListener(ThrowableListener el)
   {
      // Rejected here so that fire() can hand off any caught failure without a null check.
      if (el == null) { throw new IllegalArgumentException("ThrowableListener can not be null"); }
      exceptionListener = el;
   }
   
   public ThrowableListener getThrowableListener()
   {
      return exceptionListener;
   }

   public void add(T listener)
   {
      if(listener == null) { return; }
      // Duplicates are ignored, so a listener added twice is still called only once per fire.
      if(!listeners.addIfAbsent(listener))
      {
         // TODO: log ?
      }
   }

   public void remove( T listener )
   {
      if(listener == null) { return; }
      if(!listeners.remove(listener))
      {
         // TODO: log ?
      }
   }

   public void fire( FiringFunctor<T> fc )
   {
      // Each listener is guarded on its own, so one that throws, even an Error, does not stop the
      // rest from being called.
      for (T listener: listeners)
         try {
            fc.fire(listener);
         }
         catch (Exception e) {
            exceptionListener.exceptionThrown(e);
         }
         catch (Error e) {
            exceptionListener.errorThrown(e);
         }
   }
   
   public int size()
   {
      return listeners.size();
   }

   public Iterator<T> iterator()
   {
      return listeners.iterator();
   }
}

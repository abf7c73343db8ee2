package com.dormelio.compatibility;

import com.dormelio.util.Debug;

import java.awt.event.MouseEvent;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;

/**
 * This is a proxy wrapper for the Mouse-Wheel event class, which was only
 * defined in Java 1.4 and later. This wrapper has several purposes: it defines
 * the additional methods of <code>MouseWheelEvent</code>, it provides
 * cross-version compatibility, and it allows you to define a version of the
 * interface <code>MouseWheelListener</code> that can communicate with later
 * versions of the class that implements that interface, even if the current
 * version does not.
 *
 * @see java.awt.event.MouseWheelEvent
 *
 * @see ProxyFactory#findListenerProxy(com.dormelio.compatibility.CMouseWheelListener)
 * ProxyFactory.findListenerProxy
 * @see ProxyFactory#createListenerProxy(com.dormelio.compatibility.CMouseWheelListener)
 * ProxyFactory.createListenerProxy
 * @see ProxyFactory#removeListenerProxy(com.dormelio.compatibility.CMouseWheelListener)
 * ProxyFactory.removeListenerProxy
 * @see ProxyFactory#clear ProxyFactory.clear
 */
public class CMouseWheelEvent extends MouseEvent {

   /** This is the value of <code>WHEEL_UNIT_SCROLL</code>. */
   public static final int WHEEL_UNIT_SCROLL;

   /** This is the value of <code>WHEEL_BLOCK_SCROLL</code>. */
   public static final int WHEEL_BLOCK_SCROLL;

   /** Reference to <code>MouseWheelListener</code> class. */
   private static Class listenerClass;

   /** Reference to <code>MouseWheelEvent</code> class. */
   private static Class wheelEventClass;

   /** Reference to <code>MouseWheelEvent.getScrollAmount</code> method. */
   private static Method getAmountMethod;

   /** Reference to <code>MouseWheelEvent.getScrollType</code> method. */
   private static Method getTypeMethod;

   /** Reference to <code>MouseWheelEvent.getUnitsToScroll</code> method. */
   private static Method getUnitsMethod;

   /** Reference to <code>MouseWheelEvent.getWheelRotation</code> method. */
   private static Method getRotationMethod;

   /** Reference to the proxy class for <code>MouseWheelListener</code>. */
   private static Class proxyClass = null;

   /** Constant to deliver empty argument array. */
   private static final Class[] noArgs = new Class[0];

   /** Cached <code>InvocationHandler</code> class. */
   static Class invocationHandlerClass;

   // Initialize reflection handles
   static {
      // These fallbacks equal the JDK's own values for the two constants, so the pair stays
      // distinct when the wheel classes are unavailable.
      int wheelUnit = 0;
      int wheelBlock = 1;

      try {
         // If any of these lookups fails, all handles are cleared below
         listenerClass = Class.forName("java.awt.event.MouseWheelListener");
         wheelEventClass = Class.forName("java.awt.event.MouseWheelEvent");

         getAmountMethod = wheelEventClass.getMethod("getScrollAmount", noArgs);
         getTypeMethod = wheelEventClass.getMethod("getScrollType", noArgs);
         getUnitsMethod = wheelEventClass.getMethod("getUnitsToScroll", noArgs);
         getRotationMethod =
                 wheelEventClass.getMethod("getWheelRotation", noArgs);

         Field fld = wheelEventClass.getField("WHEEL_UNIT_SCROLL");
         // Both constants are static fields, hence the null receiver.
         wheelUnit = ((Number) fld.get(null)).intValue();

         fld = wheelEventClass.getField("WHEEL_BLOCK_SCROLL");
         wheelBlock = ((Number) fld.get(null)).intValue();

      } catch (Throwable t) {
         // Clearing every handle means a partial lookup is never used. A null wheelEventClass
         // disables event copying, and a null listenerClass disables proxy creation.
         listenerClass = null;
         wheelEventClass = null;
         getAmountMethod = null;
         getTypeMethod = null;
         getUnitsMethod = null;
         getRotationMethod = null;
      }

      // Each blank final is assigned exactly once, after the try, so it is definitely assigned on
      // both the success path and the failure path.
      WHEEL_UNIT_SCROLL = wheelUnit;
      WHEEL_BLOCK_SCROLL = wheelBlock;
   }    // static

   /**
    * Constructs a dummy wheel event.
    */
   private CMouseWheelEvent() {
      super(null,
            0,
            System.currentTimeMillis(),
            0,
            0,
            0,
            0,
            false);
   }    // CMouseWheelEvent

   /**
    * Constructs a wheel event. If this class is used in versions below
    * Java 1.4, or the given event is not a wheel event, the wheel values keep
    * their defaults.
    *
    * @param me A plain old <code>MouseEvent</code>
    */
   public CMouseWheelEvent(MouseEvent me) {
      super(me.getComponent(), me.getID(), me.getWhen(), me.getModifiers(),
            me.getX(), me.getY(), me.getClickCount(), me.isPopupTrigger(),
            me.getButton());

      // Field initializers declared below still run right after the super call, so an early return
      // leaves amount 0, type WHEEL_UNIT_SCROLL, units 0 and rotation 0.
      if (wheelEventClass == null) {
         return;
      }

      if (!wheelEventClass.isInstance(me)) {
         return;
      }

      // If one getter fails partway, the fields copied before it keep their values and the rest
      // keep their defaults.
      try {
         this.amount = ((Number) getAmountMethod.invoke(me, noArgs)).intValue();
         this.type = ((Number) getTypeMethod.invoke(me, noArgs)).intValue();
         this.units = ((Number) getUnitsMethod.invoke(me, noArgs)).intValue();
         this.rotation =
                 ((Number) getRotationMethod.invoke(me, noArgs)).intValue();
      } catch (Throwable ignored) {
      }
   }    // CMouseWheelEvent

   /** The scrolling amount. */
   private int amount = 0;

   /** The scrolling type. */
   private int type = WHEEL_UNIT_SCROLL;

   /** The scrolling units. */
   private int units = 0;

   /** The wheel rotation. */
   private int rotation = 0;

   /**
    * Returns the number of units that should be scrolled per one rotation of
    * the mouse wheel.
    *
    * @return The amount of mouse-wheel scrolling units for this one event
    *
    * @see #getWheelRotation
    * @see #WHEEL_UNIT_SCROLL
    * @see #getScrollType
    */
   public int getScrollAmount() {
      return this.amount;
   }    // getScrollAmount

   /**
    * Generally indicates the type of mouse scrolling.
    *
    * @return <code>WHEEL_UNIT_SCROLL</code> if the scroll amount field is a
    * <b>unit</b> value, or <code>WHEEL_BLOCK_SCROLL</code> if the scroll amount
    * field is a <b>block</b> value
    *
    * @see #getScrollAmount
    * @see #WHEEL_UNIT_SCROLL
    * @see #WHEEL_BLOCK_SCROLL
    */
   public int getScrollType() {
      return this.type;
   }    // getScrollType

   /**
    * Indicates how many units to scroll; specifically, this is the value to
    * multiply by the "unit increment" or the "block increment" for the
    * scrolling object.
    *
    * @return The amount of mouse-wheel scrolling units for this one event
    *
    * @see #getScrollAmount
    * @see #getScrollType
    */
   public int getUnitsToScroll() {
      return this.units;
   }    // getUnitsToScroll

   /**
    * Indicates how many scroll <b>clicks</b> have occurred.
    *
    * @return The "wheel rotation" for this one event
    *
    * @see #getScrollAmount
    */
   public int getWheelRotation() {
      return this.rotation;
   }    // getWheelRotation

   /**
    * The class that creates proxies for replacing mouse-wheel listeners.
    */
   public static class ProxyFactory {

      /** The mapping of listeners to proxies. */
      private HashMap mapping = new HashMap();

      /**
       * Creates a new <code>ProxyFactory</code>.
       */
      public ProxyFactory() {
      }    // ProxyFactory

      /**
       * Returns a <code>MouseWheelListener</code> proxy for the given
       * listener.
       *
       * @param l The listener that is to be invoked for wheel events
       *
       * @return Object from wrapped class that is to be added to the current
       * version of <code>Component.addMouseWheelListener(java.awt.event.MouseWheelListener)</code>,
       * or <code>null</code> if none could be created
       */
      public Object createListenerProxy(CMouseWheelListener l) {
         // A null result means this JVM has no wheel listener type, and callers must handle it.
         if (listenerClass == null) {
            return null;
         }

         // proxyClass is static and shared by every factory. A repeated lookup for the same loader
         // and interface returns the same class, so creating it twice is harmless.
         if (proxyClass == null) {
            proxyClass =
                    Proxy.getProxyClass(listenerClass.getClassLoader(), new Class[]{
                              listenerClass
                           });
         }

         Object proxy = null;
         try {
            // A null listener throws IllegalArgumentException. It is caught below and logged, and
            // null is returned with nothing added to the mapping.
            ProxyImpl impl = new ProxyImpl(l);
            // Proxy classes expose a single constructor taking an InvocationHandler; that handler
            // type is cached in a static field on first use.
            Constructor ctor =
                    proxyClass.getConstructor(
                    invocationHandlerClass == null
                    ? (invocationHandlerClass = CMouseWheelEvent.classForName(
                    "java.lang.reflect.InvocationHandler"))
                    : invocationHandlerClass);
            proxy = ctor.newInstance(impl);
         } catch (Throwable t) {
            proxy = null;
            Debug.exception(ProxyFactory.this, "createListenerProxy", t, true);
         }

         if (proxy != null) {
            // Keyed by the listener's equals and hashCode. A second proxy for the same listener
            // replaces the first mapping, so the earlier proxy can no longer be found or removed
            // here.
            mapping.put(l, proxy);
         }

         return proxy;
      }    // createListenerProxy

      /**
       * Finds a proxy that was previously created for a given listener that has
       * not been removed.
       *
       * @param l Listener to search for
       *
       * @return Object from wrapped class that is to be found in the current
       * version of <code>Component.getMouseWheelListeners()</code>,
       * or <code>null</code> if none exists
       *
       */
      public Object findListenerProxy(CMouseWheelListener l) {
         // Returns null for a listener that was never mapped or has been removed.
         return mapping.get(l);
      }    // findListenerProxy

      /**
       * Removes the proxy for the given listener.
       *
       * @param l The listener that had previously been used to create a proxy;
       * the proxy will be removed from the internal cache and returned to
       * caller
       *
       * @return The proxy that was removed, or <code>null</code> if none was
       * found
       *
       */
      public Object removeListenerProxy(CMouseWheelListener l) {
         return mapping.remove(l);
      }    // removeListenerProxy

      /**
       * Removes all retained listener proxies; this is typically done when the
       * caller is done with the factory.
       */
      public void clear() {
         // This only forgets the mappings; proxies still registered on components keep delivering
         // events.
         mapping.clear();
      }    // clear
   }    // ProxyFactory

   /**
    * Looks up a class by its name.
    *
    * @param name The fully-qualified class name
    *
    * @return the class that was found
    *
    * @throws java.lang.NoClassDefFoundError If the class cannot be found
    */
   static Class classForName(String name) {
      try {
         return Class.forName(name);
      } catch (ClassNotFoundException e) {
         // Rethrown unchecked so the call can sit inside an expression; createListenerProxy still
         // catches it through its Throwable handler.
         throw new NoClassDefFoundError(e.getMessage());
      }
   }    // classForName

   /**
    * Delegator interface proxy implementation for "mouse wheel" events.
    */
   static class ProxyImpl implements InvocationHandler {

      /** The listener that will receive the forwarded events. */
      CMouseWheelListener listener = null;

      /**
       * Creates a new <code>ProxyImpl</code>.
       *
       * @param l The listener that will receive the forwarded events
       */
      ProxyImpl(CMouseWheelListener l) {
         if (l == null) {
            throw new IllegalArgumentException("Null CMouseWheelListner");
         }

         listener = l;
      }    // ProxyImpl

      /**
       * Simply creates a {@link CMouseWheelEvent} and forwards it to the
       * delegate listener by invoking its <code>mouseWheelMoved</code> method
       * with that event as its argument.
       *
       * @param proxy Unused
       * @param m The mouse-wheel event method
       * @param argv Unused except for the mouse event
       *
       * @return <code>null</code>
       *
       * @throws java.lang.Throwable if wrapped listener throws one
       */
      public Object invoke(Object proxy, Method m, Object[] argv)
              throws Throwable {
         // The name is checked first. Proxy passes null argv to no-argument methods, and this
         // order keeps argv from being dereferenced for them. hashCode and equals use the proxy's
         // identity; every other call does nothing and returns null.
         if (m.getDeclaringClass() == Object.class) {
            if ("hashCode".equals(m.getName())) {
               return new Integer(System.identityHashCode(proxy));
            }
            if ("equals".equals(m.getName())) {
               return Boolean.valueOf(proxy == argv[0]);
            }
         }
         if ("mouseWheelMoved".equals(m.getName()) && (argv.length > 0)
                 && (argv[0] instanceof MouseEvent)) {
            // A new wrapper is built for every event, copying the wheel values through reflection.
            listener.mouseWheelMoved(new CMouseWheelEvent((MouseEvent) argv[0]));
         }

         return null;
      }    // invoke
   }    // ProxyImpl
}    // CMouseWheelEvent

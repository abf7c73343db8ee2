/*
 * Brings mouse wheel support, found by reflection, into a plain MouseEvent subclass and a listener
 * interface that need no compile-time link to the AWT wheel types. The static initializer looks up
 * the wheel listener and event classes and four getters once. The constructor reads a real wheel
 * event's scroll values through those getters. ProxyFactory builds a dynamic proxy for the AWT
 * wheel listener whose ProxyImpl wraps each event in this class and forwards it to a
 * CMouseWheelListener.
 */
package com.dormelio.compatibility;

import com.dormelio.util.Debug;

import java.awt.event.MouseEvent;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;

public class CMouseWheelEvent extends MouseEvent
{
    /**
     * Taken from the AWT constants when they can be read, otherwise 0 for unit scroll and 1 for
     * block scroll, the defaults set at the top of the static block.
     */
    public static final int WHEEL_UNIT_SCROLL;
    public static final int WHEEL_BLOCK_SCROLL;

    private static Class listenerClass;
    private static Class wheelEventClass;
    private static Method getAmountMethod;
    private static Method getTypeMethod;
    private static Method getUnitsMethod;
    private static Method getRotationMethod;

    /**
     * Built lazily on first use and shared by every ProxyFactory instance.
     */
    private static Class proxyClass = null;

    private static final Class[] noArgsSig = new Class[0];
    private static final Object[] noArgs = new Object[0];

    static
    {
        int wheelUnit = 0;
        int wheelBlock = 1;

        try
        {
            // Any failure from here on nulls every reflective reference, so later code tests these
            // for null to decide whether wheel support exists; a constant read before the failure
            // keeps its value.
            listenerClass = Class.forName("java.awt.event.MouseWheelListener");
            wheelEventClass = Class.forName("java.awt.event.MouseWheelEvent");
            getAmountMethod = wheelEventClass.getMethod("getScrollAmount",
                    noArgsSig);
            getTypeMethod = wheelEventClass.getMethod("getScrollType",
                    noArgsSig);
            getUnitsMethod = wheelEventClass.getMethod("getUnitsToScroll",
                    noArgsSig);
            getRotationMethod = wheelEventClass.getMethod("getWheelRotation",
                    noArgsSig);

            Field fld = wheelEventClass.getField("WHEEL_UNIT_SCROLL");

            wheelUnit = ((Number) fld.get(null)).intValue();

            fld = wheelEventClass.getField("WHEEL_BLOCK_SCROLL");
            wheelBlock = ((Number) fld.get(null)).intValue();
        } catch (Throwable t) {
            listenerClass = null;
            wheelEventClass = null;
            getAmountMethod = null;
            getTypeMethod = null;
            getUnitsMethod = null;
            getRotationMethod = null;
        }

        WHEEL_UNIT_SCROLL = wheelUnit;
        WHEEL_BLOCK_SCROLL = wheelBlock;
    }

    /**
     * These defaults are what the getters return for an event that is not a wheel event, or when
     * the wheel classes were not found.
     */
    private int amount = 0;
    private int type = WHEEL_UNIT_SCROLL;
    private int units = 0;
    private int rotation = 0;

    private CMouseWheelEvent()
    {
        super(null, 0, System.currentTimeMillis(), 0, 0, 0, 0, false);
    }

    public CMouseWheelEvent(MouseEvent me)
    {
        // Copies the plain mouse data, button included, so the wrapped event works as a MouseEvent
        // even without wheel values.
        super(me.getComponent(), me.getID(), me.getWhen(), me.getModifiers(),
                me.getX(), me.getY(), me.getClickCount(), me.isPopupTrigger(),
                me.getButton());

        if (wheelEventClass == null)
        {
            return;
        }

        if (wheelEventClass.isInstance(me) == false)
        {
            return;
        }

        // Values are read in order; if one call throws, the fields already read keep their values
        // and the rest stay at their defaults.
        try
        {
            amount = ((Number) getAmountMethod.invoke(me, noArgs)).intValue();
            type = ((Number) getTypeMethod.invoke(me, noArgs)).intValue();
            units = ((Number) getUnitsMethod.invoke(me, noArgs)).intValue();
            rotation = ((Number) getRotationMethod.invoke(me, noArgs)).intValue();
        } catch (Throwable ignored)
        {
        }
    }

    public int getScrollAmount()
    {
        return (amount);
    }

    public int getScrollType()
    {
        return (type);
    }

    public int getUnitsToScroll()
    {
        return (units);
    }

    public int getWheelRotation()
    {
        return (rotation);
    }

    public static class ProxyFactory
    {
        /**
         * Maps each CMouseWheelListener to its proxy so a caller can later find or remove it;
         * creating twice for one listener replaces the earlier entry.
         */
        private HashMap mapping = new HashMap();

        public ProxyFactory()
        {
        }

        public Object createListenerProxy(CMouseWheelListener l)
        {
            // Cannot create a proxy if the listener class can't be loaded!

            if (listenerClass == null)
            {
                return (null);
            }

            if (proxyClass == null)
            {
                proxyClass = Proxy.getProxyClass(
                        listenerClass.getClassLoader(), listenerClass);
            }

            Object proxy = null;

            try
            {
                ProxyImpl impl = new ProxyImpl(l);
                // The proxy class's public constructor takes one InvocationHandler, whose Class
                // object is cached in a static field on first use.
                Constructor ctor = proxyClass.getConstructor(invocationHandlerClass == null ?
                        (invocationHandlerClass = classForName("java.lang.reflect.InvocationHandler")) :
                        invocationHandlerClass);

                proxy = ctor.newInstance(impl);
            } catch (Throwable t)
            {
                // On failure the error goes to Debug.exception, and null is returned with nothing
                // stored in the mapping.
                proxy = null;
                Debug.exception(this, "createListenerProxy", t, true);
            }

            if (proxy != null)
            {
                mapping.put(l, proxy);
            }

            return (proxy);
        }

        public Object findListenerProxy(CMouseWheelListener l)
        {
            return (mapping.get(l));
        }

        public Object removeListenerProxy(CMouseWheelListener l)
        {
            return (mapping.remove(l));
        }

        public void clear()
        {
            mapping.clear();
        }
    }

    static Class invocationHandlerClass;

    /**
     * Turns a checked ClassNotFoundException into an unchecked NoClassDefFoundError, so the lookup
     * inside createListenerProxy needs no catch of its own.
     */
    static Class classForName(String className)
    {
        try
        {
            return (Class.forName(className));
        } catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    static class ProxyImpl implements InvocationHandler
    {
        CMouseWheelListener listener = null;

        /**
         * A null listener is rejected here, so a handler never exists without a target.
         */
        ProxyImpl(CMouseWheelListener l)
        {
            if (l == null)
            {
                throw new IllegalArgumentException(
                        "Null CMouseWheelListner");
            }

            listener = l;
        }

        /**
         * Only mouseWheelMoved with a MouseEvent argument reaches the listener. hashCode and
         * equals use the proxy's identity; every other call on the proxy returns null without
         * touching it.
         */
        public Object invoke(Object proxy, Method m, Object[] args)
                throws Throwable
        {
            if (m.getDeclaringClass() == Object.class)
            {
                if ("hashCode".equals(m.getName()))
                    return Integer.valueOf(System.identityHashCode(proxy));
                if ("equals".equals(m.getName()))
                    return Boolean.valueOf(proxy == args[0]);
            }
            if ("mouseWheelMoved".equals(m.getName()) &&
                (args.length > 0) && (args[0] instanceof MouseEvent))
            {
                // Each delivered event is wrapped in a new CMouseWheelEvent, whose constructor
                // reads the scroll values by reflection.
                listener.mouseWheelMoved(new CMouseWheelEvent(
                        (MouseEvent) args[0]));
            }

            return (null);
        }
    }
}

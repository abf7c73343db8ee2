/*
 * Gives browser implementations shared listener management, event dispatch and a simple property
 * store, and leaves navigation and the component to subclasses. Listener lists are copy-on-write:
 * add and remove clone the list under listenerLock and swap in the new copy, while the protected
 * fire methods iterate the current list without locking. A listener added or removed during
 * dispatch therefore affects only later events. An exception from one listener is logged and does
 * not stop the rest.
 */
package com.dormelio.browser;

import com.dormelio.util.log.LogSupport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Adapter class to implement some of the state management methods of
 * the interface BrowserPaneImpl
 *
 */
public abstract class BrowserPaneImplAdapter implements BrowserPaneImpl
{
    /**
     * Values set through setProperty, keyed by name; HashMap accepts null keys and values, so
     * getProperty returns null both for unset names and for names set to null.
     */
    private HashMap<String, Object> props = new HashMap<String, Object>();

    /**
     * Guards props; because it is protected, subclasses can synchronize on it too.
     */
    protected final Object propsLock = new Object();

    /**
     * Replaced wholesale rather than modified in place, so an iterator taken by a fire method
     * keeps seeing the list as it was when iteration began.
     */
    private ArrayList navListeners = new ArrayList();

    private ArrayList uiListeners = new ArrayList();

    private final Object listenerLock = new Object();

    @Override
    public void addNavigationListener(NavigationListener l)
   {
      synchronized (listenerLock)
      {
         // contains uses equals, so a listener that is already present, or equal to one, is not
         // added again.
         if (!navListeners.contains(l))
         {
            ArrayList nlist =
               (ArrayList) navListeners.clone();
            nlist.add(l);
            navListeners = nlist;
         }
      }
   }


    @Override
    public void removeNavigationListener(NavigationListener l)
   {
      synchronized (listenerLock)
      {
         // Clones only when the listener is present, so removing an unknown listener leaves the
         // list untouched.
         if (navListeners.contains(l))
         {
            ArrayList nlist =
               (ArrayList) navListeners.clone();
            nlist.remove(l);
            navListeners = nlist;
         }
      }
   }


   protected void fireOnNavigate(String frame, String url)
   {
      // A single event object is shared by all listeners in this dispatch.
      NavigationEvent e = new NavigationEvent(this, frame, url);
      for (Iterator i = navListeners.iterator(); i.hasNext();)
      {
         NavigationListener l = (NavigationListener)i.next();
         try
         {
            l.onNavigate(e);
         }
         catch (Throwable t)
         {
            // The listener's Throwable is logged and the loop continues with the next listener.
            LogSupport.exception(this, "fireOnNavigate", t, true);
         }
      }
   }


   protected void fireOnNavigate(String url)
   {
      // A null frame is passed when no frame is named.
      fireOnNavigate(null, url);
   }


   protected void fireStop()
   {
      for (Iterator i = navListeners.iterator(); i.hasNext();)
      {
         NavigationListener l = (NavigationListener)i.next();
         try
         {
            l.onStop();
         }
         catch (Throwable t)
         {
            LogSupport.exception(this, "fireStop", t, true);
         }
      }
   }


   @Override
   public void addUIListener(UIListener l)
   {
      synchronized (listenerLock)
      {
         if (!uiListeners.contains(l))
         {
            ArrayList nlist =
               (ArrayList) uiListeners.clone();
            nlist.add(l);
            uiListeners = nlist;
         }
      }
   }


   @Override
   public void removeUIListener(UIListener l)
   {
      synchronized (listenerLock)
      {
         if (uiListeners.contains(l))
         {
            ArrayList nlist =
               (ArrayList) uiListeners.clone();
            nlist.remove(l);
            uiListeners = nlist;
         }
      }
   }


   protected void fireSetCurrentURL(String url)
   {
      for (Iterator i = uiListeners.iterator(); i.hasNext();)
      {
         UIListener l = (UIListener)i.next();
         try
         {
            l.setCurrentURL(url);
         }
         catch (Throwable t)
         {
            LogSupport.exception(this, "fireSetCurrentURL", t, true);
         }
      }
   }


   protected void fireSetPageTitle(String title)
   {
      for (Iterator i = uiListeners.iterator(); i.hasNext();)
      {
         UIListener l = (UIListener)i.next();
         try
         {
            l.setPageTitle(title);
         }
         catch (Throwable t)
         {
            LogSupport.exception(this, "fireSetPageTitle", t, true);
         }
      }
   }


   protected void fireSetBackEnabled(boolean enabled)
   {
      for (Iterator i = uiListeners.iterator(); i.hasNext();)
      {
         UIListener l = (UIListener)i.next();
         try
         {
            l.setBackEnabled(enabled);
         }
         catch (Throwable t)
         {
            LogSupport.exception(this, "fireSetBackEnabled", t, true);
         }
      }
   }


   protected void fireSetFwdEnabled(boolean enabled)
   {
      for (Iterator i = uiListeners.iterator(); i.hasNext();)
      {
         UIListener l = (UIListener)i.next();
         try
         {
            l.setFwdEnabled(enabled);
         }
         catch (Throwable t)
         {
            LogSupport.exception(this, "fireSetFwdEnabled", t, true);
         }
      }
   }

    @Override
    public boolean hasFrameSupport()
   {
      return false;
   }


    @Override
    public void openURL(String frame, String url)
   {
      // Goes with hasFrameSupport returning false; a subclass that reports frame support needs to
      // override this method as well.
      throw new UnsupportedOperationException();
   }


    @Override
    public void repaintContent()
   {
      // Nothing to repaint by default.
   }

    @Override
    public boolean isPropertySupported(String prop)
   {
      // By default no property is reported as supported, but setProperty and getProperty still
      // store and return values for any name.
      return false;
   }


    @Override
    public void setProperty(String prop, Object val)
   {
      synchronized (propsLock)
      {
         // A repeated name overwrites the earlier value.
         props.put(prop, val);
      }
   }


    @Override
    public Object getProperty(String prop)
   {
      synchronized (propsLock)
      {
         return props.get(prop);
      }
   }

}

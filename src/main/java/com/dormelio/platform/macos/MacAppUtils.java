package com.dormelio.platform.macos;

import com.apple.eawt.AboutHandler;
import com.apple.eawt.AppEvent;
import com.apple.eawt.Application;
import com.apple.eawt.OpenURIHandler;
import com.apple.eawt.PreferencesHandler;
import com.apple.eawt.QuitHandler;
import com.apple.eawt.QuitResponse;
import com.google.inject.Singleton;

import java.lang.reflect.Method;
import java.net.URI;

/**
 * Utility methods to manage Mac-specific application features.
 */
@Singleton
public final class MacAppUtils
{
    /** Mac "About" handler method. */
    private Method aboutMethod = null;

    /** Mac "About" handler object. */
    private Object aboutHandler = null;

    /** Mac "Preferences" handler method. */
    private Method preferencesMethod = null;

    /** Mac "Preferences" handler object. */
    private Object preferencesHandler = null;

    /** Mac "Quit" handler method. */
    private Method quitMethod = null;

    /** Mac "Quit" handler object. */
    private Object quitHandler = null;

    /** Mac "OpenURI" handler method. */
    private Method uriMethod = null;

    /** Mac "OpenURI" handler object. */
    private Object uriHandler = null;

    /**
     * Record the "About" handler. Currently, only the last handler registered
     * will be used. If no handler method is available, the default "About"
     * menu item will have no effect.
     *
     * @param object the object implementing the handler
     * @param method the invocable "About-handling" method
     */
    public void setAboutHandler(Object object, final Method method)
    {
        // Only a call made while no object is stored registers with Application. Later calls just
        // replace the stored target, which the listener reads when the event fires. If a null
        // object is stored, the next call registers another listener.
        boolean register = (aboutHandler == null);

        aboutHandler = object;
        aboutMethod = method;

        if (!register)
            return;

        // The listener goes through doAbout, which reads the fields at event time, so replacing
        // the target later needs no new registration.
        Application.getApplication().setAboutHandler(new AboutHandler()
        {
            public void handleAbout(AppEvent.AboutEvent e)
            {
                doAbout();
            }
        });
    }

    /**
     * Record the "Preferences" handler. Currently, only the last handler
     * registered will be used. If no handler method is available, the default
     * "Preferences" menu item will have no effect.
     *
     * @param object the object implementing the handler
     * @param method the invocable "Preferences-handling" method
     */
    public void setPreferencesHandler(Object object, final Method method)
    {
        // The same first-call registration rule as setAboutHandler applies here.
        boolean register = (preferencesHandler == null);

        preferencesHandler = object;
        preferencesMethod = method;

        if (!register)
            return;

        Application.getApplication().setPreferencesHandler(new PreferencesHandler()
        {
            public void handlePreferences(AppEvent.PreferencesEvent e)
            {
                doPreferences();
            }
        });
    }

    /**
     * Record the "Quit" handler. Currently, only the last handler registered
     * will be used. If no handler method is available, the default "Quit" menu
     * item will have no effect.
     *
     * @param object the object implementing the handler
     * @param method the invocable "Quit-handling" method
     */
    public void setQuitHandler(Object object, final Method method)
    {
        // The same first-call registration rule as setAboutHandler applies here.
        boolean register = (quitHandler == null);

        quitHandler = object;
        quitMethod = method;

        if (!register)
            return;

        Application.getApplication().setQuitHandler(new QuitHandler()
        {
            public void handleQuitRequestWith(AppEvent.QuitEvent e, QuitResponse r)
            {
                doQuit();
                r.cancelQuit();
            }
        });
    }

    /**
     * Record the "OpenURI" handler. Currently, only the last handler registered
     * will be used. If no handler method is available, opening a URI will have
     * no effect.
     *
     * @param object the object implementing the handler
     * @param method the invocable "OpenURI-handling" method
     */
    public void setOpenURIHandler(Object object, final Method method)
    {
        // The same first-call registration rule as setAboutHandler applies here.
        boolean register = (uriHandler == null);

        uriHandler = object;
        uriMethod = method;

        if (!register)
            return;

        Application.getApplication().setOpenURIHandler(new OpenURIHandler()
        {
            public void openURI(AppEvent.OpenURIEvent e)
            {
                doOpenURI(e.getURI());
            }
        });
    }

    /**
     * Perform "About"-related actions. Invokes the saved method to perform
     * reflection. Only available if the handler and method are set up via the
     * {@link #setAboutHandler(Object, java.lang.reflect.Method)} method.
     */
    private void doAbout()
    {
        // A null method makes the menu item a no-op. The method is invoked with no arguments, so
        // it must declare none. A null target object only works with a static method. Any failure,
        // including an exception thrown by the handler, is swallowed silently.
        if (aboutMethod != null)
        {
            try
            {
                aboutMethod.invoke(aboutHandler);
            }

            catch (Exception ex)
            {
                // Nothing to be done here...
            }
        }
    }

    /**
     * Perform "Preferences"-related actions. Invokes the saved method to
     * perform reflection. Only available if the handler and method are set up
     * via the
     * {@link #setPreferencesHandler(Object, java.lang.reflect.Method)} method.
     */
    private void doPreferences()
    {
        if (preferencesMethod != null)
        {
            try
            {
                // This is invoked with no arguments, as in doAbout, and failures are swallowed.
                preferencesMethod.invoke(preferencesHandler);
            }

            catch (Exception ex)
            {
                // Nothing to be done here...
            }
        }
    }

    /**
     * Perform "Quit"-related actions. Invokes the saved method to perform
     * reflection. Only available if the handler and method are set up via the
     * {@link #setQuitHandler(Object, java.lang.reflect.Method)} method.
     */
    private void doQuit()
    {
        if (quitMethod != null)
        {
            try
            {
                // This is invoked with no arguments, as in doAbout, and failures are swallowed.
                quitMethod.invoke(quitHandler);
            }

            catch (Exception ex)
            {
                // Nothing to be done here...
            }
        }
    }

    /**
     * Perform "Open URI"-related actions. Invokes the saved method to perform
     * reflection. Only available if the handler and method are set up via the
     * {@link #setOpenURIHandler(Object, java.lang.reflect.Method)} method.
     *
     * @param uri the URI to be processed
     */
    private void doOpenURI(URI uri)
    {
        if (uriMethod != null)
        {
            try
            {
                // The URI is passed as the only argument, so the method must declare exactly one
                // parameter that accepts a URI.
                uriMethod.invoke(uriHandler, uri);
            }

            catch (Exception ex)
            {
                // Nothing to be done here...
            }
        }
    }

}

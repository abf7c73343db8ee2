/*
 * Lets the macOS About and Quit menu requests run caller-chosen code. The constructor registers
 * this object with MRJApplicationUtils for both requests. When one arrives, the matching method
 * given to setAboutHandler or setQuitHandler is invoked reflectively on its target object. Until
 * both target and method are set, a request does nothing.
 */
package com.dormelio.platform.macos;

import com.apple.mrj.MRJAboutHandler;
import com.apple.mrj.MRJApplicationUtils;
import com.apple.mrj.MRJQuitHandler;

import java.lang.reflect.Method;

/**
 * <p>
 * This class handles About and Quit requests from the Macintosh OS.
 * </p>
 */
public final class MacAppUtils implements MRJQuitHandler, MRJAboutHandler
{
    /**
     * Must be a method that takes no parameters, because handleAbout invokes it with an empty
     * argument array.
     */
    Method aboutMethod = null;

    Object aboutHandler = null;

    Method quitMethod = null;

    Object quitHandler = null;

    public MacAppUtils()
    {
        MRJApplicationUtils.registerAboutHandler(this);
        MRJApplicationUtils.registerQuitHandler(this);
    }

    public void setAboutHandler(Object handler, Method method)
    {
        aboutHandler = handler;
        aboutMethod = method;
    }

    public void setQuitHandler(Object handler, Method method)
    {
        quitHandler = handler;
        quitMethod = method;
    }

    public void handleAbout()
    {
        if ((aboutHandler != null) && (aboutMethod != null))
        {
            try
            {
                // Any exception from the reflective call is caught here, so a failing handler
                // never reaches the MRJ caller.
                aboutMethod.invoke(aboutHandler, new Object[] { });
            }
            catch (Exception e)
            {
            }
        }
    }

    public void handleQuit()
    {
        if ((quitHandler != null) && (quitMethod != null))
        {
            try
            {
                quitMethod.invoke(quitHandler, new Object[] { });
            }
            catch (Exception e)
            {
            }
        }
    }
}

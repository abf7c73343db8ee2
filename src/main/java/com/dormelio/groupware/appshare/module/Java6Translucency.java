package com.dormelio.groupware.appshare.module;

import com.dormelio.util.Debug;
import com.dormelio.util.log.LogSupport;

import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Window;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * TranslucencyHelper implementation for JRE 1.6.
 */
class Java6Translucency extends TranslucencyHelper
{
    //-------------------------------------------------------------------------------
    // Class Constructors
    //-------------------------------------------------------------------------------

    /**
     * Construct a support instance for Java 1.6.
     */
    Java6Translucency()
    {
        // Reset up front so that any early return or failure below leaves the helper unavailable.
        available = false;

        try
        {
            // All three AWTUtilities methods are resolved before the Linux check. A JRE without
            // that class lands in the catch and is logged, while the known-bug case returns
            // quietly with available still false.
            utilitiesClass = Class.forName("com.sun.awt.AWTUtilities");
            setOpaqueMethod = utilitiesClass.getMethod(
                    "setWindowOpaque", Window.class, boolean.class);
            setShapeMethod = utilitiesClass.getMethod(
                    "setWindowShape", Window.class, Shape.class);
            isCapableMethod = utilitiesClass.getMethod(
                    "isTranslucencyCapable", GraphicsConfiguration.class);

            // TRANS_OVERRIDE lets the feature run even where LINUX_TRANS_BUG is set; in that case
            // it only adds a log line.
            if (!TRANS_OVERRIDE && LINUX_TRANS_BUG)
            {
                // Don't enable the feature if it's known to be buggy.
                return;
            } else if (TRANS_OVERRIDE && LINUX_TRANS_BUG)
            {
                LogSupport.message(Java6Translucency.class, "<init>",
                                   "Transparency override in effect.");
            }
            // translucencySupport and shapeSupport may already be set by this check even when it
            // returns false.
            available = checkPerPixelTranslucency();
        }
        catch (Throwable t)
        {
            LogSupport.message(Java6Translucency.class, "<init>",
                               Debug.getStackTrace(t));
            available = false;
        }
    }


    //-------------------------------------------------------------------------------
    // TranslucencyHelper Support
    //-------------------------------------------------------------------------------


    /**
     * Determine if translucency features are available.
     *
     * @return <code>true</code> if translucency features are available.
     */
    public boolean isAvailable()
    {
        return available;
    }


    /**
     * Determine if windows support translucency.
     *
     * @return <code>true</code> if windows are known to support translucency.
     */
    public boolean isWindowTranslucencySupported()
    {
        return translucencySupport;
    }


    /**
     * Obtain a GraphicsConfiguration that is compatible with per-pixel
     * translucency for use in creating capable Windows for a
     * GraphicsDevice.  A per-pixel translucency capable Window must have an
     * associated GraphicsConfiguration that supports ARGB bit masks.  This
     * method allows one to choose a compatible GraphicsConfiguration from
     * the set of GraphicsConfiguration objects supported by the
     * GraphicsDevice.
     *
     * @param gDev
     *          the device for which a translucency capable graphics
     *          configuration is needed.  This value may be <code>null</code>,
     *          which will result in use of the current default display device.
     *
     * @return the translucency compatible graphics configuration.
     */
    public GraphicsConfiguration getCompatibleGC(GraphicsDevice gDev)
    {
        // Every failure is reported as UnsupportedOperationException, never as a null result, so
        // callers must check isAvailable first or catch.
        if (!available)
        {
            throw new UnsupportedOperationException(
                    "No shaped/translucent window support.");
        } else if (gDev == null)
        {
            gDev = getDefaultDevice();
        }

        GraphicsConfiguration gc = gDev.getDefaultConfiguration();
        // The default configuration's bounds pin the search to the same screen area, so a capable
        // configuration covering a different area is never returned.
        Rectangle bounds = gc.getBounds();

        if (isCapable(gc))
        {
            // Default configuration is okay.
            return gc;
        }

        // This fallback scan runs only when the default configuration is not capable. The first
        // capable configuration with matching bounds wins, in device order.
        GraphicsConfiguration[] gcList = gDev.getConfigurations();

        for (int ix = 0; ix < gcList.length; ix++)
        {
            gc = gcList[ix];

            if (bounds.equals(gc.getBounds()) && isCapable(gc))
            {
                return gc;
            }
        }

        LogSupport.message(Java6Translucency.class, "getCompatibleGC",
                           "No translucency capable configuration available.");
        // This can be thrown even when available is true, if no configuration on the device
        // qualifies.
        throw new UnsupportedOperationException(
                "No capable configuration found for device.");
    }


    /**
     * Set whether the window is opaque.  When translucency is not
     * available this only logs a message.
     * @param win specifies the window to change
     * @param opaque indicates whether or not the window is opaque.
     * @see #isWindowTranslucencySupported()
     */
    public void setWindowOpaque(Window win, boolean opaque)
    {
        if (!available)
        {
            LogSupport.message(Java6Translucency.class, "setWindowOpaque",
                               "not available");
            return;
        }

        try
        {
            // AWTUtilities methods are static, hence the null receiver. Failures are only logged,
            // so the window keeps its previous opacity.
            setOpaqueMethod.invoke(null, win, opaque);
        }
        catch (Throwable t)
        {
            LogSupport.message(this, "setWindowOpaque", Debug.getStackTrace(t));
        }
    }


    /**
     * Updates the shape of the specified window.  Passing null as the shape
     * parameter removes any shape specification and returns the window to a
     * rectangular shape.
     * <p>When shaped windows are not supported this method is a no-op.</p>
     * @param win specifies the window to apply the shape to.
     * @param shape specifies the shape to apply to the window.
     * @see #isWindowTranslucencySupported()
     */
    public void setWindowShape(Window win, Shape shape)
    {
        // On the Mac this returns silently, before the availability checks and their log messages.
        if (IS_MAC)
        {
            return;
        } else if (!available)
        {
            LogSupport.message(Java6Translucency.class, "setWindowShape",
                               "translucency not available");
            return;
        } else if (!shapeSupport)
        {
            // available can be true without shape support when only per-pixel translucency was
            // found, so shapes are refused separately here.
            LogSupport.message(Java6Translucency.class, "setWindowShape",
                               "shaped windows not available");
            return;
        }

        try
        {
            // This is a static call, and a null shape clears any shape. Errors are logged and
            // swallowed.
            setShapeMethod.invoke(null, win, shape);
        }
        catch (Throwable t)
        {
            LogSupport.message(this, "setWindowShape", Debug.getStackTrace(t));
        }
    }


    //-------------------------------------------------------------------------------
    // Java 6 Operation Support
    //-------------------------------------------------------------------------------


    /**
     * Test for support of translucent, and specifically per-pixel translucent,
     * window effects.  Confirm them for the default graphics device.
     *
     * @return <code>true</code> for support
     */
    @SuppressWarnings("unchecked")
    private boolean checkPerPixelTranslucency()
    {
        try
        {
            GraphicsDevice gDev = getDefaultDevice();

            if (gDev == null)
            {
                LogSupport.message(Java7Translucency.class,
                                   "checkPerPixelTranslucency",
                                   "Unable to obtain default GraphicsDevice.");
                return false;
            }

            // The translucency constants are read reflectively from the nested class, so nothing
            // here depends on com.sun.awt at compile time.
            Class translucencyClass =
                    Class.forName("com.sun.awt.AWTUtilities$Translucency");
            Method supportMethod = utilitiesClass.getMethod(
                    "isTranslucencySupported", new Class[] {translucencyClass});
            Field translucent = translucencyClass.getField("TRANSLUCENT");
            Field perPixelTranslucent =
                    translucencyClass.getField("PERPIXEL_TRANSLUCENT");
            Field perPixelTransparent =
                    translucencyClass.getField("PERPIXEL_TRANSPARENT");
            // isTranslucencySupported is static and takes no device, so Method.invoke ignores the
            // gDev receiver passed in the calls below.
            Boolean result = (Boolean)supportMethod.invoke(
                    null, new Object[] {translucent.get(null)});

            // TRANS_OVERRIDE forces only this flag; the per-pixel checks below still depend on the
            // JRE.
            translucencySupport = TRANS_OVERRIDE || result.booleanValue();

            if (!translucencySupport)
            {
                LogSupport.message(Java6Translucency.class,
                                   "checkPerPixelTranslucency",
                                   "Window translucency not supported by JRE.");
            }

            // Per-pixel transparency is what shaped windows need. When it is present, the
            // per-pixel translucency query is skipped entirely.
            result = (Boolean)supportMethod.invoke(
                    gDev, new Object[] {perPixelTransparent.get(null)});
            shapeSupport = result.booleanValue();

            if (shapeSupport)
            {
                return true;
            }

            // Reached only without shape support. Success here still returns true but leaves
            // shapeSupport false.
            result = (Boolean)supportMethod.invoke(
                    gDev, new Object[] {perPixelTranslucent.get(null)});

            if (result.booleanValue())
            {
                // Without shaped windows, per-pixel translucency stands in for
                // them.  Return true, but only the shapeSupport flag governs
                // whether shapes are applied.
                if (!IS_MAC)
                {
                    LogSupport.message(Java6Translucency.class,
                                       "checkPerPixelTranslucency",
                                       "No shaped window support, faking it with translucency.");
                }
                return true;
            } else
            {
                LogSupport.message(Java6Translucency.class,
                                   "checkPerPixelTranslucency",
                                   "Per-pixel translucency not supported by JRE.");
            }
        }
        catch (Throwable t)
        {
            LogSupport.message(Java6Translucency.class,
                               "checkPerPixelTranslucency",
                               Debug.getStackTrace(t));
        }

        // Reached after any exception, and when per-pixel translucency is missing.
        return false;
    }


    /**
     * Determine if the given GraphicsConfiguration is translucency capable.
     *
     * @param gc  the graphics configuration to check.
     *
     * @return <code>true</code> if gc is translucency capable.
     */
    private boolean isCapable(GraphicsConfiguration gc)
    {
        try
        {
            // Static call with the configuration as argument. A reflection failure or a null
            // result counts as not capable.
            Boolean result = (Boolean)isCapableMethod.invoke(
                    null, new Object[] {gc});

            if (!result.booleanValue())
            {
                // GraphicsConfiguration is not capable
                return false;
            }
        }
        catch (Throwable t)
        {
            LogSupport.message(Java6Translucency.class, "isCapable",
                               Debug.getStackTrace(t));
            return false;
        }

        return true;
    }


    //-------------------------------------------------------------------------------
    // Instance Variables
    //-------------------------------------------------------------------------------

    private boolean available = false;

    private boolean translucencySupport = false;

    private boolean shapeSupport = false;

    private Class utilitiesClass;
    private Method isCapableMethod;
    private Method setOpaqueMethod;
    private Method setShapeMethod;
}

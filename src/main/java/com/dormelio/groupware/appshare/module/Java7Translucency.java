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
 * TranslucencyHelper implementation for JRE 1.7.
 */
class Java7Translucency extends TranslucencyHelper
{
    //-------------------------------------------------------------------------------
    // Class Constructors
    //-------------------------------------------------------------------------------

    /**
     * Construct a support instance for Java 1.7.
     */
    Java7Translucency()
    {
        // Reset up front so that any early return or failure below leaves the helper unavailable.
        available = false;

        try
        {
            // Both lookups use the Java 7 API and run before the Linux check. If either is
            // missing, the catch logs it and the helper stays unavailable.
            setShapeMethod = Window.class.getMethod(
                "setShape", new Class[] { Shape.class } );
            isCapableMethod = GraphicsConfiguration.class.getMethod(
                "isTranslucencyCapable", new Class[0] );

            // TRANS_OVERRIDE bypasses the known Linux bug; without it, the bug case returns with
            // no log message.
            if (!TRANS_OVERRIDE && LINUX_TRANS_BUG)
            {
                // Don't enable the feature if it's known to be buggy.
                return;
            }
            else if (TRANS_OVERRIDE && LINUX_TRANS_BUG)
            {
                LogSupport.message(Java7Translucency.class, "<init>",
                                   "Transparency override in effect.");
            }

            // translucencySupport and shapeSupport may already be set by this check even when it
            // returns false.
            available = checkPerPixelTranslucency();
        }
        catch (Throwable t)
        {
            LogSupport.message(Java7Translucency.class, "<init>",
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
        }
        else if (gDev == null)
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

        LogSupport.message(Java7Translucency.class, "getCompatibleGC",
                           "No translucency capable configuration available.");
        throw new UnsupportedOperationException(
            "No capable configuration found for device.");
    }


    /**
     * Set whether the window is opaque.  This implementation does nothing.
     * @param win specifies the window to change
     * @param opaque indicates whether or not the window is opaque.
     * @see #isWindowTranslucencySupported()
     */
    public void setWindowOpaque(Window win, boolean opaque)
    {
        // Intentionally a no-op: windows are left non-translucent.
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
        // shapeSupport can only become true after the constructor resolved setShapeMethod and the
        // support check ran, so available needs no separate test.
        if (!shapeSupport)
        {
            LogSupport.message(Java7Translucency.class, "setWindowShape",
                               "shaped windows not available");
            return;
        }

        try
        {
            // Window.setShape is an instance method, so the window itself is the receiver. A null
            // shape restores the rectangle.
            setShapeMethod.invoke(win, new Object[] { shape });
        }
        catch (Throwable t)
        {
            LogSupport.message(this, "setWindowShape", Debug.getStackTrace(t));
        }
    }


    //-------------------------------------------------------------------------------
    // Java 7 Operation Support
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
        // This guard runs before any flag is set, so on the Mac both flags stay false unless
        // MACOS_TRANS_FIXED or TRANS_OVERRIDE holds.
        if (IS_MAC && !MACOS_TRANS_FIXED && !TRANS_OVERRIDE)
        {
            // MacOS doesn't have this working yet
            return false;
        }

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

            Class translucencyClass =
                Class.forName("java.awt.GraphicsDevice$WindowTranslucency");
            Method supportMethod = GraphicsDevice.class.getMethod(
                "isWindowTranslucencySupported", translucencyClass);
            Field translucent = translucencyClass.getField("TRANSLUCENT");
            Field perPixelTranslucent =
                translucencyClass.getField("PERPIXEL_TRANSLUCENT");
            Field perPixelTransparent =
                translucencyClass.getField("PERPIXEL_TRANSPARENT");
            // The check here is an instance method of GraphicsDevice, so every result is specific
            // to the default device.
            Boolean result = (Boolean)supportMethod.invoke(
                gDev, new Object[] { translucent.get(null) } );

            // TRANS_OVERRIDE forces only this flag; the per-pixel checks below still depend on the
            // device.
            translucencySupport = TRANS_OVERRIDE || result.booleanValue();

            if (!translucencySupport)
            {
                LogSupport.message(Java7Translucency.class,
                                   "checkPerPixelTranslucency",
                                   "Window translucency not supported by JRE.");
            }

            // Per-pixel transparency is what shaped windows need. When it is present, the
            // per-pixel translucency query is skipped entirely.
            result = (Boolean)supportMethod.invoke(
                gDev, new Object[] { perPixelTransparent.get(null) });
            shapeSupport = result.booleanValue();

            if (shapeSupport)
            {
                return true;
            }

            result = (Boolean)supportMethod.invoke(
                gDev, new Object[] { perPixelTranslucent.get(null) } );

            // Per-pixel translucency alone still makes the helper available, but shapes stay
            // refused because shapeSupport is false.
            if (result.booleanValue())
            {
                LogSupport.message(Java7Translucency.class,
                                   "checkPerPixelTranslucency",
                                   "No shaped window support, faking it with translucency.");
                return true;
            }
            else
            {
                LogSupport.message(Java7Translucency.class,
                                   "checkPerPixelTranslucency",
                                   "Per-pixel translucency not supported by JRE.");
            }
        }
        catch (Throwable t)
        {
            LogSupport.message(Java7Translucency.class,
                               "checkPerPixelTranslucency",
                               Debug.getStackTrace(t));
        }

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
            // isTranslucencyCapable is an instance method here, so gc is the receiver. A
            // reflection failure or a null result counts as not capable.
            Boolean result = (Boolean)isCapableMethod.invoke(
                gc, new Object[0]);

            if (!result.booleanValue())
            {
                // GraphicsConfiguration is not capable
                return false;
            }
        }
        catch (Throwable t)
        {
            LogSupport.message(Java7Translucency.class, "isCapable",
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

    private Method isCapableMethod;
    private Method setShapeMethod;
}

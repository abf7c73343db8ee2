package com.dormelio.groupware.appshare.module;

import com.dormelio.platform.Platform;

import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Shape;
import java.awt.Window;

/**
 * A helper class that handles translucent/shaped windows on each supported
 * platform. This is an abstract class with platform specific implementations
 * in each of the concrete subclasses.
 */
public abstract class TranslucencyHelper
{
    /**
     * The platform and version flags are evaluated once, when the class loads.
     */
    protected static final boolean IS_MAC =
	    Platform.getPlatform() == Platform.PLATFORM_MACINTOSH;
    protected static final boolean IS_LINUX =
	    Platform.getOS() == 300;
    protected static final boolean MAC_LEOPARD =
	    Platform.checkOSVersion(202, "10.5+");
    protected static final boolean JAVA_6U10 =
	    Platform.checkJavaVersion("1.6.0_10+");
    protected static final boolean JAVA_7 =
	    Platform.checkJavaVersion("1.7+");

    // set on 64-bit Linux
    protected static final boolean LINUX_TRANS_BUG =
	IS_LINUX && Platform.is64BitAddressable();

    // system property to allow translucency
    protected static final boolean TRANS_OVERRIDE =
	    Boolean.getBoolean("com.dormelio.live.allowTranslucency");

    // optional Java version from which Mac OS translucency is considered fixed
    protected static final String MACOS_FIX_VERSION =
	System.getProperty("com.dormelio.macos.transVersion");
    /**
     * With no version property set, Mac OS translucency is never treated as fixed.
     */
    protected static final boolean MACOS_TRANS_FIXED =
	(MACOS_FIX_VERSION == null ? false :
	 Platform.checkJavaVersion(MACOS_FIX_VERSION));


    /**
     * Create a new instance of the correct type of TranslucencyHelper based
     * on platform and runtime Java version. Note that the object may not
     * actually support anything or may have restricted support.
     *
     * @return the new helper, or null if none applies
     */
    public static TranslucencyHelper create()
    {
	// Checked newest first, so Java 7 wins over 6u10, and either wins over the Mac Leopard path.
	// None matching returns null, so callers must check.
	TranslucencyHelper result = null;

	// prefer the newest available implementation
	if (JAVA_7)
	    result = new Java7Translucency();
	else if (JAVA_6U10)
	    result = new Java6Translucency();
	else if (MAC_LEOPARD)
	    result = new MacTranslucency();

	return(result);
    }


    /**
     * Returns true if translucency support is actually available.
     *
     * @return true if translucency support is actually included.
     */
    public abstract boolean isAvailable();


    /**
     * Returns true if window translucency is currently supported.
     *
     * @return  true if translucency is currently supported.
     */
    public abstract boolean isWindowTranslucencySupported();


    /**
     * Given a device, get a graphics configuration that supports
     * translucency.
     *
     * @param  device the screen device to create window on
     * @return the translucency configuration (null on failure)
     */
    public abstract GraphicsConfiguration getCompatibleGC(
	    GraphicsDevice device);


    /**
     * Set whether the given window is opaque.
     *
     * @param win     the window we're operating on
     * @param opaque true if completely opaque
     */
    public abstract void setWindowOpaque(Window win, boolean opaque);


    /**
     * Set the shape of the given window.
     *
     * @param win     the window we're operating on
     * @param shape  a valid shape (may be null for no shape).
     */
    public abstract void setWindowShape(Window win, Shape shape);


    //----- Internal methods -----

    /**
     * The default screen device for the local graphics environment.
     *
     * @return  the default graphics device for the local graphics env.
     */
    protected GraphicsDevice getDefaultDevice()
    {
	// Always the default screen, never the screen a window is on.
	GraphicsEnvironment gEnv =
		GraphicsEnvironment.getLocalGraphicsEnvironment();
	return(gEnv.getDefaultScreenDevice());
    }


}

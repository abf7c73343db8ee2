package com.dormelio.platform.macos;

import com.dormelio.util.Debug;

import java.awt.Window;

/**
 * Wrapper class for the JNI native library functions that are used to access
 * JAWT functionality that is not directly available through Java methods.
 *
 */
public class JAWTServices
{
	/** Load native library at class load. */
	static
	{
		System.loadLibrary("CocoaWindowServices");

		// Packed as major.minor.fix in one int; for example 0x00010203 prints as 1.2.3. The major
		// part is not masked, so it takes all bits above 16.
		int vers = getVersionNative();
		Debug.message(JAWTServices.class, "<clinit>",
				"Loaded cocoa window services lib version " +
				(vers >> 16) + "." +
				((vers >> 8) & 0xFF) + "." +
				(vers & 0xFF));
	}

	/** Gets the version number of the library as a single integer. The
	 * format of the version number is:
	 *
	 *      ((major << 16)&0xFFFF0000) | ((minor << 8)&0x0000FF00) + (fix &0x000000FF)
	 *
	 * @return the library version number
	 */
	private static native int getVersionNative();

	/**
	 * Calls the native code necessary to set the floating window hint on a
	 * window pointer.
	 * @param w the window to toggle floating window hint
	 * @param mode the state of the hint that we wish to establish
	 * @return the native status of the underlying call
	 */
	private static native int floatWindowNative(Window w, boolean mode);

	public static void setFloatingWindow(Window w, boolean mode)
	{
		// The native status is ignored, so callers get no sign of whether the hint was applied.
		floatWindowNative(w, mode);
	}

}

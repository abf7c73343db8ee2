package com.dormelio.compatibility.imageLoading.macos;

import com.dormelio.compatibility.imageLoading.JNIScreenCap;
import com.dormelio.platform.MacCommonBase;
import com.dormelio.util.Debug;
import com.dormelio.util.UtilDebug;

import java.awt.Rectangle;
import java.util.concurrent.Callable;

/**
 * <P>
 * <b>Description:</b> An implementation of api for screen capture
 * on Mac OS X, backed by a JNI library.
 * </P><P>
 * All native calls are run through the VM-wide Carbon lock.
 * </P>
 */
public class JNIMacScreenCap extends JNIScreenCap {


    /**
     * Name of the library that performs the
     * native work on Mac OS X.
     */
    private static final String libName = "vClassScreenCap";

    /**
     * If the library for Mac OS X has been properly initialized
     */
    private static boolean libLoaded = false;

    /**
     * Reference to the VM-wide instance of {@linkplain MacCommonBase.CarbonLock CarbonLock}
     */
    private static MacCommonBase.CarbonLock carbLock = null;

    static {

        try {

            // The lock is fetched before the library load; if fetching it throws, the library is
            // never loaded and libLoaded stays false.
            carbLock = MacCommonBase.getCarbonLock();

            System.loadLibrary(libName);
            // Set only after loadLibrary returns without throwing.
            libLoaded = true;

        } catch (Throwable t) {
            libLoaded = false;
            if (UtilDebug.APP_SNAP.show()) {
                // loadLibrary reports failure with UnsatisfiedLinkError, an Error, so catching
                // Exception would not be enough.
                Debug.exception("JNIMacScreenCap", "<<static>>", t, true);
            }
        }
    }


    /**
     * Only this method checks libLoaded; the other methods call native code directly, so callers
     * should check isAvailable first.
     */
    protected boolean isCaptureAvailable() {

        return ((libLoaded));
    }



    protected void getDesktopArea(final Rectangle rDesktop) {

        carbLock.runCarbon(new Runnable() { public void run() { getDesktopAreaNative(rDesktop); }});

    }



    protected Rectangle[] getDeviceRects() {

        return (Rectangle[]) carbLock.runCarbonObj(new Callable() { public Object call() { return getDeviceRectsNative(); }});

    }



    protected int getPixelData(final int x, final int y, final int w, final int h, final int[] rgbPixels) {

        // Arguments are validated before the Carbon lock is taken.
        if (w < 0 || h < 0) throw new IllegalArgumentException("Invalid dimension " + w + "x" + h);

        // The array must hold w * h ints: a 100 x 50 region needs at least 5000.
        if (w * h > rgbPixels.length) 
            throw new IllegalArgumentException("Insufficient array space: " + rgbPixels.length);

        // An empty region skips the native call and returns -1, which getImage treats as failure.
        if (w == 0 || h == 0) return -1;

        int out = carbLock.runCarbonInt(new Callable() { 
                public Object call() { return Integer.valueOf(getPixelDataNative(x, y, w, h, rgbPixels)); }}
        );

        return out;

    }





    ///////////////////////////////////////////////////////////////////////////
    //
    // Implemented in jni library
    //
    ///////////////////////////////////////////////////////////////////////////


    /**
     * Writes desktop dimensions to a passed rectangle.
     */
    static native void getDesktopAreaNative(Rectangle rDesktop);


    /**
     * Returns the bounds of the screen devices.
     */
    static native Rectangle[] getDeviceRectsNative();


    /**
     * Captures the pixels of the given desktop region into the array.
     * @return a status code, zero on success.
     */
    static native int getPixelDataNative(int x, int y, int w, int h,
                                         int[] rgbPixels);

}

package com.dormelio.compatibility.imageLoading;

import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.UtilDebug;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.ImageProducer;
import java.awt.image.MemoryImageSource;

/**
 * <P>
 * <b>Description:</b> Java interface to the Platform-specific library that
 * provides native bindings to API for screen capture.
 * </P><P>
 * This class interfaces with platform-specific screen-capture implementations
 * generally contained in JNI libraries. It provides a single common API
 * for invoking native screen capture functions.
 * </P>
 */
public abstract class JNIScreenCap {

    /**
     * The Mac implementation is named as a string and loaded by reflection in manufacture, so this
     * class loads on every platform even where that class cannot link.
     */
    private static final String MAC_IMPLEMENTATION =
                    "com.dormelio.compatibility.imageLoading.macos.JNIMacScreenCap";

    /**
     * The instance through which the generics of screen capture are accessed.
     * References an instance of some class that extends {@linkplain JNIScreenCap JNIScreenCap},
     * or equals {@code null} when the platform does not support screen
     * capture. It is initialized in the static code.
     */
    private static final JNIScreenCap instance = manufacture();

    /**
     * To be initialized lazily
     */
    static Class jniScreenCapClass;

    /**
     * Subclasses are created with Class.newInstance in manufacture, so each needs an accessible
     * no-argument constructor.
     */
    protected JNIScreenCap() {}



    /**
     * Test whether the native bindings for screen capture are available
     * in this JVM. These are considered to be not present if this class has
     * failed to properly initialize.
     * @return whether the native bindings for screen capture are
     *          available in this JVM.
     */
    public static boolean isAvailable() {
        // A non-null instance does not imply working native code: the Mac implementation is still
        // created when its library fails to load, and then reports false here.
        return ((instance != null) && instance.isCaptureAvailable());
    }




    /**
     * Get the size of the desktop as a {@linkplain Dimension Dimension}.
     * @return the size of the desktop (width and height) as a
     *          {@linkplain Dimension Dimension}. If this JVM does not support the 
     *          API provided by this class, a Dimension of (0, 0) is returned.
     */
    public static Dimension getDesktopSize() {

        Rectangle r = new Rectangle();

        if (instance == null) return new Dimension();
        
        // The implementation fills r in place rather than returning a value, so size and origin
        // are both read from the same rectangle.
        instance.getDesktopArea(r);
        return r.getSize();

    }




    /**
     * Get the origin of the desktop as a {@linkplain Point Point}.
     * @return the origin of the desktop as a {@linkplain Point Point}.
     *          If this JVM does not support the 
     *          API provided by this class, a Point of (0, 0) is returned.
     */
    public static Point getDesktopOrigin() {

        Rectangle r = new Rectangle();

        if (instance == null) return new Point();

        instance.getDesktopArea(r);
        return r.getLocation();

    }



    /**
     * Get the size and origin of the desktop as a {@linkplain Rectangle Rectangle}.
     * @return the size and origin of the desktop as a {@linkplain Rectangle Rectangle}.
     *          If this JVM does not support the 
     *          API provided by this class, a Rectangle(0, 0, 0, 0) is returned.
     */
    public static Rectangle getDesktopArea() {

        Rectangle r = new Rectangle();

        // When no implementation exists, r is returned still all zero, as documented.
        if (instance == null) return r;

        instance.getDesktopArea(r);
        return r;

    }


    /**
     * Get the regions of the desktop that are covered by all installed screen
     * devices.
     * @return the regions of the desktop that are covered by all installed
     *          screen devices.
     *          If this JVM does not support the 
     *          API provided by this class, a zero-length array of Rectangles
     *          is returned.
     */
    public static Rectangle[] getScreenRects() {

        // Never null when unsupported; with an implementation, the array is whatever it returns.
        if (instance == null) return new Rectangle[0];

        return instance.getDeviceRects();


    }



    /**
     * Retrieve the pixel-color data corresponding to a region on the
     * desktop. The caller must provide a pixel array of sufficient size,
     * as determined by computing the product w * h.
     * @param x x-coordinate of upper-left corner of region.
     * @param y y-coordinate of upper-left corner of region.
     * @param w width of region.
     * @param h height of region.
     * @param rgbPixels a pre-allocated array of integers that receives the
     *          pixel data in row-major order starting from the upper left
     *          corner of the region.
     * @return status value where:
     * <ul>
     * <li>0 = no error
     * <li>1 = no screen-capture implementation is available on this platform
     * </ul>
     *
     * @throws IllegalArgumentException if any of the dimensional arguments are negative.
     * @throws IllegalArgumentException if the array is not sufficiently large to
     *          contain the image data for the requested image region.
     */
    public static int getPixels(int x, int y, int w, int h, int[] rgbPixels) {

        // Status 1 only signals a missing implementation. Other nonzero values come from the
        // implementation; the Mac one returns -1 for a zero width or height.
        if (instance == null)return 1;

        return instance.getPixelData(x, y, w, h, rgbPixels);
    }


    /**
     * Retrieve the pixel-color data corresponding to a region on the
     * desktop. The caller must provide a pixel array of sufficient size,
     * as determined by computing the product area.width * area.height.
     * @param area the rectangular region measured on the global desktop
     *          coordinate system.
     * @param rgbPixels a pre-allocated array of integers that receives the
     *          pixel data in row-major order starting from the upper left
     *          corner of the region.
     * @return status value where:
     * <ul>
     * <li>0 = no error
     * <li>1 = no screen-capture implementation is available on this platform
     * </ul>
     *
     * @throws IllegalArgumentException if any of the dimensional arguments are negative.
     * @throws IllegalArgumentException if the array is not sufficiently large to
     *          contain the image data for the requested image region.
     */
    public static int getPixels(Rectangle area, int[] rgbPixels) {

        if (instance == null) return 1;

        return instance.getPixelData(area.x, area.y, area.width, area.height, rgbPixels);
    }




    /**
     * Returns null whenever getPixels reports a nonzero status, including empty regions on Mac.
     * The array is sized before any check: w = -1, h = 2 gives new int[-2] and a
     * NegativeArraySizeException.
     */
    public static Image getImage(int x, int y, int w, int h) {

        int[] imgData = new int[w * h];
        Image img = null;

        if (JNIScreenCap.getPixels(x, y, w, h, imgData) == 0) {

            // Offset 0 and scan width w mean rows are packed with no padding: with w = 3, pixel
            // (1, 2) is imgData[2 * 3 + 1] = imgData[7].
            ImageProducer source = new MemoryImageSource(w, h, 
                                                         imgData, 0, w);
            img = Toolkit.getDefaultToolkit().createImage(source);

        }

        return img;
    }

    public static Image getImage(Rectangle r) {

        return getImage(r.x, r.y, r.width, r.height);

    }




    protected abstract boolean isCaptureAvailable();


    protected abstract void getDesktopArea(Rectangle rDesktop);


    protected abstract Rectangle[] getDeviceRects();


    protected abstract int getPixelData(int x, int y, int w, int h, int[] rgbPixels);

    


    ///////////////////////////////////////////////////////////////////


    
    private static JNIScreenCap manufacture() {
        
        String implClassName = null;
        Class implClass = null;
        JNIScreenCap impl = null;

        if (UtilDebug.APP_SNAP.show()) {
            String message = 
                "Loading on platform " + String.valueOf(Platform.getInfo());
            
            // Resolves the Class object on first use and caches it in jniScreenCapClass;
            // classForName turns a missing class into an Error.
            Debug.message(jniScreenCapClass == null ? (jniScreenCapClass = classForName("com.dormelio.compatibility.imageLoading.JNIScreenCap")) : jniScreenCapClass, "manufacture", message);
        }

        if (Platform.getOS() == Platform.OS_MAC_CLASSIC) {

            // On any other OS impl stays null, and every public method takes its unsupported path.
            implClassName = MAC_IMPLEMENTATION;

            // Throwable is caught so that linkage errors and failures in the implementation's
            // static initializer leave instance null rather than failing this class's
            // initialization.
            try {

                implClass = Class.forName(implClassName);
                impl = (JNIScreenCap) implClass.newInstance();
            } catch (Throwable t) {

                impl = null;
                if (UtilDebug.APP_SNAP.show()) {

                    Debug.exception(jniScreenCapClass == null ? (jniScreenCapClass = classForName("com.dormelio.compatibility.imageLoading.JNIScreenCap")) : jniScreenCapClass, "manufacture", t, true, "Error instantiating " + MAC_IMPLEMENTATION);
                }
            }
        }

        // Runs once, during static initialization; null means screen capture is unsupported.
        return impl;



    }







    /**
     * Converts the checked ClassNotFoundException into an Error so the lookup can sit inside an
     * expression with no try block.
     */
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }


}

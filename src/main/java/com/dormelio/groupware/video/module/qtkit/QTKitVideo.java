package com.dormelio.groupware.video.module.qtkit;

import com.dormelio.groupware.video.VideoDebug;
import com.dormelio.groupware.video.module.VideoBean;
import com.dormelio.groupware.video.module.VideoSupport;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.Preferences;

import java.awt.Component;
import java.util.ArrayList;

/**
 * This class acts as the bridge between the public API and the native
 * OS X QuickTime/QTKit video capture code. The method comments in this
 * class describe the desired behaviors.
 */
public class QTKitVideo implements VideoSupport {

    /**
     * Interval, in milliseconds, to wait for a frame of data to be received
     * before giving up on the connection. The value is 2 seconds.
     */
    private static final int FRAME_TIMEOUT = 2000;

    static {
        // Insist on full OS X 10.5, else do not
        if (!Platform.checkOSVersion(202, "10.5+")) {
            // Throwing here makes class initialization fail, so the native library is never loaded
            // on an unsupported system and the class cannot be used.
            throw new RuntimeException("Unsupported OS X version "
                    + Platform.getVersionString() 
                    + ", 10.5+ required.");
        }

        // Insist on Java 5 / 1.5, else do not
        if (!Platform.checkJavaVersion("1.5+")) {
            throw new RuntimeException("Unsupported Java version "
                    + System.getProperty("java.version") 
                    + ", 1.5+ required.");
        }

        // Now that we have the OS version nailed down load the library
        System.loadLibrary("QTKitVideo");

        // Report the library version When the class is loaded
        int vers = getLibraryVersionNative();
        // The version is unpacked as major in the high bits, then one byte each for minor and
        // patch; for example 0x010203 is logged as 1.2.3.
        Debug.message(QTKitVideo.class, "<clinit>", "Loaded QTKit"
                + " native lib " + (vers >> 16) 
                + "." + ((vers >> 8) & 0xFF) 
                + "." + (vers & 0xFF)
        );
    }

    /**
     * Guards the device and capture state below.
     */
    private final Object lock = new Object();
    /**
     * A null device means not connected. connect() sets device only after capturer is created and
     * the device is found, and disconnect() clears capturer before device. So while connected,
     * capturer is non-zero.
     */
    private DeviceInfo device = null;
    /**
     * width and height are 0 whenever capture is not open; open() sets them and close() resets
     * them.
     */
    private int width = 0;
    private int height = 0;
    /**
     * rate is used only in the open() log message. read() does not enforce it.
     */
    private int rate = 0;
    private long capturer = 0;
    private boolean capturing = false;

    /** Default constructor, but does nothing. */
    public QTKitVideo() {
    }

    /**
     * Releases all resources and other system entities bound to this object. 
     */
    public void dispose() {
        // disconnect() returns at once when not connected, so dispose() on an unused or already
        // disposed object does nothing.
        disconnect();
    }

    /**
     * Native entry point to obtain the native library version
     *
     * @return the library version from the native lib
     */
    private static native int getLibraryVersionNative();

    /**
     * Native entry point to create a capturer object
     *
     * @return a pointer to the created object
     */
    private static native long createCapturerNative();

    /**
     * Native entry point to dispose of a capturer object
     *
     * @param capturerHandle the object to be disposed
     */
    private static native void disposeCapturerNative(long capturerHandle);

    /**
     * Native entry point to enumerate available capture devices. This method
     * has no OO constraints as there is no per-object state information
     * required. Each enumerated device is delivered in the form of a
     * DeviceInfo.
     *
     * @param devices list to receive the DeviceInfo objects representing
     * available devices
     */
    private static native void enumerateDevicesNative(ArrayList devices);

    /**
     * Native entry point to locate an available capture device with the
     * specified identifier. The identifier codes are strings assigned by the
     * system. For example, "0x1420000046650AC8" is such an identifier for a
     * device.
     *
     * @param deviceUID the identifier of the device
     * @return DeviceInfo object representing the device or null if not found
     */
    private static native DeviceInfo findDeviceNative(String deviceUID);

    /**
     * Native entry point to open a connection to a specific device and setup
     * parameters.
     *
     * @param capturerHandle capture object to use to open a device
     * @param deviceUID identifier of the device to be opened
     * @param frameWidth desired width of each frame in pixels
     * @param frameHeight desired height of each frame in pixels
     */
    private static native void capturerStartNative(long capturerHandle,
            String deviceUID, int frameWidth, int frameHeight);

    /**
     * Native entry point to close a connection to a specific device once a
     * device has been opened.
     *
     * @param capturerHandle capture object to use to close a device
     */
    private static native void capturerStopNative(long capturerHandle);

    /**
     * Native entry point to convert a quartz frame into a frame of pixel
     * data. The method returns an indication of whether or not the array
     * has been set. It will fail if a suitable frame of video is not
     * available.
     *
     * @param capturerHandle capture object to use to get the pixels
     * @param pixels array to receive the frame pixels; must be large enough
     * to receive all pixels in the frame
     * @param frameWidth the width of the frame (pixels per row)
     * @param frameHeight the height of the frame (rows)
     * @return true if the array was set, else false indicating that no
     * frame is currently available
     */
    private static native boolean blitFrameNative(long capturerHandle,
            int[] pixels, int frameWidth, int frameHeight);

    /**
     * Enables or disables debugging within the native library from the
     * current client state.
     *
     * @param enable true to enable, or false to disable
     */
    private static native void setDebugNative(boolean enable);

    /**
     * Close the client as a video source by freeing resources. The client
     * video source is in an indeterminate state and should not be accessed
     * until it is opened again via a call to open(), if it is to be used.
     */
    public void close() {
        if (VideoDebug.NATIVE.show()) {
            Debug.message(this, "close", device + " "
                    + Long.toHexString(capturer)
            );
        }

        synchronized (lock) {
            capturerStopNative(capturer);
            // Clearing capturing makes read() throw until open() is called again. The capturer
            // stays allocated, so open() can restart it without a new connect().
            capturing = false;
            height = 0;
            width = 0;
        }
    }

    /**
     * Prepare this object for access to previously identified video source
     * client device. The combination of connect(), open(), read(), and 
     * close() define the sequence of operations that makes use of a client
     * video source (e.g., camera) when video is being broadcast.
     *
     * <P>Other methods such as enumerate() and getDisplayName() may be used
     * before establishing a connection.</P>
     *
     * @param sourceDesc the non-null, multiplexed device descriptor string
     * that identifies the video source device to which this object should
     * prepare itself to communicate.
     * @throws NullPointerException if the source is null
     * @throws IllegalArgumentException if the source is not recognized
     * @throws IllegalStateException if already connected
     */
    public void connect(String sourceDesc) {
        if (sourceDesc == null) {
            throw new NullPointerException("Video source device is null");
        }

        synchronized (lock) {
            if (device != null) {
                throw new IllegalStateException("Already connected to "
                        + device
                );
            }

            if (capturer != 0) {
                throw new IllegalStateException("Capturer already created.");
            }

            // The capturer is created before the device lookup, so an unrecognized device must
            // dispose of it again below.
            capturer = createCapturerNative();
            DeviceInfo di = new DeviceInfo(sourceDesc);

            if (findDeviceNative(di.getDeviceUID()) == null) {
                // Release the capturer so a later connect can succeed
                long tmp = capturer;
                // The field is cleared first so it never refers to a disposed capturer, and so the
                // "capturer != 0" check above lets a later connect() through.
                capturer = 0;
                disposeCapturerNative(tmp);
                throw new IllegalArgumentException("Unrecognized device: "
                        + di
                );
            }

            device = di;
        }

        if (VideoDebug.NATIVE.show()) {
            Debug.message(this, "connect", device + " "
                    + Long.toHexString(capturer)
            );
        }
    }

    /**
     * Relinquishes communication with the video source. 
     * It is safe to reconnect to a video source after disconnecting.
     */
    public void disconnect() {
        synchronized (lock) {
            // When not connected there is nothing to release, so repeated disconnect() calls do
            // nothing.
            if (device == null) {
                return;
            }

            if (capturing) {
                // close() takes the same lock again. Java monitors are reentrant, so calling it
                // while already holding the lock does not deadlock.
                close();
            }

            if (capturer != 0) {
                if (VideoDebug.NATIVE.show()) {
                    Debug.message(this, "disconnect", device + " "
                            + Long.toHexString(capturer)
                    );
                }

                // The field is cleared before the native dispose so it never holds a handle that
                // has already been freed. This also keeps open() and read() from reaching that
                // handle.
                long tmp = capturer;
                capturer = 0;
                disposeCapturerNative(tmp);
            }

            device = null;
        }
    }

    /**
     * Returns an array containing descriptive names of any video source
     * client devices that use this module and can be detected. Each returned
     * array element has both the device name and the module name multiplexed
     * into a single string and so can be used as the argument to both
     * getDisplayName() and connect(). The returned array may be empty, but
     * will not be null.
     *
     * @return the non-null array containing zero or more descriptive names
     * of any video source client devices that the module can detect
     */
    public String[] enumerate() {

        // Only static native state is used here, so no lock is taken and no connection is needed.
        // An empty list yields a zero-length array, never null.
        ArrayList deviceList = new ArrayList();
        enumerateDevicesNative(deviceList);

        String[] result = new String[deviceList.size()];
        for (int ix = 0; ix < result.length; ix++) {
            result[ix] = ((DeviceInfo) deviceList.get(ix)).getMultiplexed();
        }

        return (result);
    }

    /**
     * Given a multiplexed device descriptor string identifying a specific
     * video source client device as returned by enumerate(), returns the
     * device descriptive name suitable for presentation to the user. The
     * valid values of sourceDesc must all have been previously obtained from
     * the enumerate() method of this object.
     *
     * @param sourceDesc the multiplexed device descriptor string
     * that identifies the device of interest.
     * @return the non-empty string that describes the identified device,
     * "???" if it has no name, or null if sourceDesc is null.
     * @see DeviceInfo
     */
    public String getDisplayName(String sourceDesc) {
        String result = null;

        if (sourceDesc != null) {
            DeviceInfo di = new DeviceInfo(sourceDesc);
            result = di.getDisplayName();

            // A null, empty or whitespace-only name is shown as "???".
            if (result == null || result.trim().equals("")) {
                result = "???";
            }
        }
        return (result);
    }

    /**
     * Returns whether the module will show the proprietary properties dialog
     * of the module from within the showPropsDialog() method. If true then
     * it is safe to call showPropsDialog() when the module is open and
     * retrieving samples. If false then no source client specific properties
     * dialog is shown. This method may be called before a connection is made.
     *
     * @return true if a call to showPropsDialog() would actually show its
     * dialog, else false
     */
    public boolean havePropsDialog() {
        // This is always false, which matches showPropsDialog() doing nothing.
        return (false);
    }

    /**
     * Set up the capture parameters and open the capture until closed.
     *
     * @param frameWidth the number of pixels that will be returned per row by
     * each call to read(int[]).
     * @param frameHeight the number of rows of pixel data that will be
     * returned by each call to read(int[]).
     * @param maxFrameRate the maximum number of times per second that the
     * read(int[]) operation can be called to receive a frame.
     * @throws IllegalStateException if no device is connected
     * @throws IllegalArgumentException if any specified dimension is invalid
     */
    public void open(int frameWidth, int frameHeight, int maxFrameRate) {
        synchronized (lock) {
            if (device == null) {
                throw new IllegalStateException("No device connected");
            }

            if (capturer == 0) {
                throw new IllegalStateException("Connection failed "
                        + device
                );
            }

            // Dimensions are checked only after the state checks, so an unconnected object reports
            // IllegalStateException even when given bad sizes.
            if (frameWidth < 1) {
                throw new IllegalArgumentException("Invalid frame width: "
                        + frameWidth
                );
            }

            if (frameHeight < 1) {
                throw new IllegalArgumentException("Invalid frame height: "
                        + frameHeight
                );
            }

            if (maxFrameRate < 1) {
                throw new IllegalArgumentException("Invalid frame rate: "
                        + maxFrameRate
                );
            }

            // The native start comes before any field is updated. If it throws, capturing stays
            // false and read() keeps refusing.
            capturerStartNative(capturer, device.
                    getDeviceUID(),
                    frameWidth,
                    frameHeight
            );

            capturing = true;
            width = frameWidth;
            height = frameHeight;
            rate = maxFrameRate;
        }

        if (VideoDebug.NATIVE.show()) {
            Debug.message(this, "open", device + " "
                    + Long.toHexString(capturer)
                    + " " + width + "x" + height + "@" + rate
            );
        }
    }

    /**
     * Reads the next available frame of data from the client video source.
     * The pixel data is correctly oriented and packed into each 4-byte
     * integer of the given array before the method returns
     *
     * <P>The actual time required to obtain the next frame is not specified.
     * However, the call must not block indefinitely. If no frames can be
     * obtained within a few seconds then an exception should be thrown. Also,
     * this method does not check if it is called at a valid frame rate
     * (i.e., within the constraints passed to open).</P>
     *
     * <P>The format of each data element (pixel) is the same as specified
     * by the getPixelFormat method, accepting any pad byte in the high-order
     * 8 bits -- the 24-bit RGB subset of the pixel format is what matters,
     * but the pad byte must be provided to meet the requirements of the
     * format spec being accurately reported.<P>
     *
     * @param pixels non-null integer array of at least W*H elements, where
     * W is width and H is the height, both as originally passed to the
     * open() method. The array will receive the pixel data of a single frame.
     * @throws IllegalArgumentException if the given array is smaller than
     * W*H integers
     * @throws IllegalStateException if not open
     */
    public void read(int[] pixels) {
        // The lock is held for the whole wait below, up to about two seconds, so close(),
        // disconnect() and open() on other threads block until a frame arrives or the wait times
        // out.
        synchronized (lock) {
            // The buffer size is checked before the state checks, so a short array gives
            // IllegalArgumentException even when not open, and a null array gives
            // NullPointerException. After close() both sizes are 0, so this check passes and the
            // capturing check below throws instead. For 640x480 at least 307200 elements are
            // needed.
            if (pixels.length < width * height) {
                throw new IllegalArgumentException("Pixel buffer is too small");
            }

            if (device == null) {
                throw new IllegalStateException("No video source connected");
            }

            if (capturer == 0) {
                throw new IllegalStateException("Connection failed "
                        + device
                );
            }

            if (!capturing) {
                throw new IllegalStateException("Video source " + device
                        + " is not open"
                );
            }

            // The deadline is two seconds from now. With a 20 ms sleep between attempts, that
            // allows roughly 100 tries before the "Video stream stalled" exception.
            long abortTime = System.currentTimeMillis() + FRAME_TIMEOUT;

            while (!blitFrameNative(capturer, pixels, width, height)) {
                if (System.currentTimeMillis() > abortTime) {
                    throw new RuntimeException(
                            "Video stream stalled"
                    );
                }

                try {
                    Thread.sleep(20);
                } catch (InterruptedException intx) {
                    // On interrupt this returns without a new frame, so the array may not hold
                    // fresh pixels. The interrupt flag is set again so the caller can still see
                    // it.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /**
     * Loads, as needed, all support module configuration settings from the
     * specified preferences manager. All property names are relative to the
     * specified path prefix.
     *
     * @param prefix the non-null string that identifies the unique package
     * path and class name of this object.
     * @param preferences the preferences from which to load the
     * configuration, if loading is needed.
     * @see Preferences#getProperty(String, String)
     */
    public void loadPreferences(String prefix, Preferences preferences) {
    }

    /**
     * Saves all support module configuration settings, as needed, to the
     * specified preferences manager. All property names are relative to the
     * specified path prefix.
     *
     * @param prefix the non-null string that identifies the unique package
     * path and class name of this object.
     * @param preferences the preferences to which configuration is saved, if
     * saving is needed.
     * @see Preferences#setProperty(String, String)
     */
    public void savePreferences(String prefix, Preferences preferences) {
    }

    /**
     * Called when a producer or consumer object is created and passed a
     * reference to the VideoBean that owns it and uses this client video
     * source. This method is only called once and before the connect() call.
     *
     * @param bean the parent VideoBean of this source.
     */
    public void setBean(VideoBean bean) {
    }

    /**
     * Enables or disables debugging within the native library from the
     * current client state.
     *
     * @param enable true to enable, or false to disable
     */
    public void setDebug(boolean enable) {
        setDebugNative(enable);
    }

    /**
     * Pops up a configuration dialog for the specific and particular client
     * video source device if and only if the havePropsDialog() will return
     * true. If a configuration dialog is not supported then nothing happens.
     *
     * @param videoPane visual component that contains the video being
     * displayed
     * @see #havePropsDialog()
     */
    public void showPropsDialog(Component videoPane) {
    }
}

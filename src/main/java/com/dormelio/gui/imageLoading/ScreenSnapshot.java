package com.dormelio.gui.imageLoading;

import com.dormelio.compatibility.Compatibility;
import com.dormelio.gui.GUIDebug;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;

import java.awt.AWTException;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;

/**
 * This class provides the interface for capturing snapshots of the screen.
 * This is accomplished by using the {@link Robot} class.
 *
 */
public class ScreenSnapshot {

    /**
     * Returned as is by isAvailable.
     */
    static boolean isOK = true;

    /**
     * Created lazily and shared under the class lock in captureAllScreens. It is used only for
     * delay and idle waiting. Each screen is captured with its own Robot.
     */
    static Robot robot = null;
    /**
     * Set after an OutOfMemoryError, so the next capture runs System.gc once before allocating.
     */
    static boolean forceGC = false;


    /**
     * Evaluated once at class load. Together with IS_PANTHER_131, it decides whether capture
     * rectangles are shifted to device coordinates.
     */
    private static final boolean IS_JAGUAR =
            Platform.checkOSVersion(202, "10.2*");

    private static final boolean IS_PANTHER_131 =
            Platform.checkOSVersion(202, "10.3*") &&
                    Platform.checkJavaVersion("1.3.1");


    /** Buffered image. */
    BufferedImage image = null;

    /** Snapshot area. */
    Rectangle bounds = new Rectangle();

    /** Timestamp (mSec) of when the snapshot was taken. */
    long timeStamp = 0;


    /**
     * Create the snapshot.
     */
    public ScreenSnapshot() {
    }


    /** {@inheritDoc} */
    public String toString() {
        return getClass().getName() + " time=" + timeStamp +
                " (" + (System.currentTimeMillis() - timeStamp) + " msec ago)" +
                " bounds=" + bounds +
                " image=" + image;
    }


    /**
     * Check if the screen snapshot operation is available.
     *
     * @return boolean true if the snapshot facility is usable
     */
    public static boolean isAvailable() {
        return isOK;
    }


    /**
     * Check if a screen snapshot exists.  The snapshot can be cleared
     * by {@link #clear}.
     *
     * @return boolean true if this object contains a snapshot image
     */
    public boolean hasSnapshot() {
        // Both a non-empty area and an image are required. clear resets both together.
        return !bounds.isEmpty() && image != null;
    }


    /**
     * Return the bounds of the screen snapshot.
     *
     * @return Rectangle bounds from the snapshot (may be empty if no snapshot
     *         has been taken)
     */
    public Rectangle getBounds() {
        return bounds;
    }


    /**
     * Return the time of the last snapshot.
     *
     * @return long timestamp (mSec) of when the last snapshot was taken
     */
    public long getSnapTime() {
        return timeStamp;
    }


    /**
     * Clear the existing screen snapshot, if any.
     */
    public void clear() {
        bounds.setBounds(0, 0, 0, 0);

        if (image != null) {
            image.flush();
        }

        image = null;
        timeStamp = 0;
    }


    /**
     * Take a screen snapshot.
     * <P>On a capture failure an error message is posted and the result
     * is false.
     *
     * @return boolean true if the snapshot was successful
     * @see #takeSnapshot(java.awt.Rectangle)
     */
    public boolean takeSnapshot() {
        return takeSnapshot(Compatibility.getDesktopBounds());
    }


    /**
     * Take a screen snapshot using the given desktop bounds.
     * <P>On a capture failure an error message is posted and the result
     * is false.
     *
     * @param area desktop bounds
     * @return boolean true if the snapshot was successful
     * @see #takeSnapshot()
     */
    public boolean takeSnapshot(Rectangle area) {
        boolean success = false;
        try {
            // Remember the old image, if any
            BufferedImage oldImg = image;

            // Get the new image
            BufferedImage newImage = null;

            newImage = captureAllScreens(area);
            // On a null capture the previous snapshot, bounds and time stay intact. Only an
            // exception clears them.
            if (newImage == null) {
                return false;
            }

            image = newImage;
            bounds.setBounds(area);
            success = true;
            // The timestamp is set only after a successful capture.
            timeStamp = System.currentTimeMillis();

            // If we made it this far, get rid of the old image
            if (oldImg != null) {
                // The old image is flushed only after the replacement is in place.
                oldImg.flush();
            }
        }
        catch (Exception ex) {
            // Any exception discards the previous snapshot too, leaving hasSnapshot false.
            clear();
            success = false;
            Debug.exception(this, "takeSnapshot", ex, true,
                    "area=" + area);
        }

        return success;
    }


    /**
     * Return the snapshot image.
     *
     * @return Image snapshot image (may be null if there is no snapshot or
     *         if the snapshot is empty)
     * @see #getImage(java.awt.Rectangle)
     */
    public Image getImage() {
        if (bounds.isEmpty() || image == null) {
            return null;
        }

        return image;
    }


    /**
     * Return the snapshot image trimmed to the given area.
     *
     * @param area desktop rectangle the image must fit in
     * @return Image matching the given area of the snapshot (may be null if there
     *         is no snapshot or if the snapshot is empty)
     * @see #getImage()
     */
    public Image getImage(Rectangle area) {
        if (bounds.isEmpty() || image == null) {
            return null;
        }

        // area is in desktop coordinates, as bounds is.
        Rectangle clip = bounds.intersection(area);
        if (clip.isEmpty()) {
            return null;
        }

        if (clip.equals(bounds)) {
            // When the clip covers the whole snapshot, the snapshot image itself is returned
            // rather than a copy.
            return image;
        }

        Point loc = bounds.getLocation();
        // Moves the clip from desktop to image coordinates. For example, with bounds at (-1280,0)
        // and a clip at (-1000,100), the image offset is (280,100).
        clip.translate(-loc.x, -loc.y);

        // BufferedImage.getSubimage shares its pixel data with the snapshot image.
        return image.getSubimage(clip.x, clip.y, clip.width, clip.height);
    }


    /**
     * Return the snapshot image trimmed to the given area and scaled to the
     * given width and height.
     *
     * @param area desktop rectangle the image must fit in
     * @param width image width to be used
     * @param height image height to be used
     * @return Image matching the given area of the snapshot (may be null if there
     *         is no snapshot or if the snapshot is empty)
     * @see #getScaledImage(java.awt.Rectangle, int, int, boolean)
     */
    public Image getScaledImage(Rectangle area, int width, int height) {
        return getScaledImage(area, width, height, false);
    }


    /**
     * Return the snapshot image trimmed to the given area and scaled to the
     * given width and height.
     *
     * @param area desktop rectangle the image must fit in
     * @param width image width to be used
     * @param height image height to be used
     * @param fast boolean true if speed is more important than quality
     * @return Image matching the given area of the snapshot (may be null if there
     *         is no snapshot or if the snapshot is empty)
     * @see #getScaledImage(java.awt.Rectangle, int, int)
     */
    public Image getScaledImage(Rectangle area, int width, int height, boolean fast) {
        if (bounds.isEmpty() || image == null) {
            return null;
        }

        Rectangle clip = bounds.intersection(area);
        if (clip.isEmpty()) {
            return null;
        }

        Point loc = bounds.getLocation();
        clip.translate(-loc.x, -loc.y);

        // The size is checked only after a non-empty clip is found.
        if (width <= 0 || height <= 0) {
            return null;
        }

        // Brute force image scaling.  In fast mode each destination pixel
        // takes the nearest source pixel; otherwise it is the average of the
        // block of source pixels it covers, clamped to the clip edges.

        BufferedImage srcImage = image;
        if (srcImage == null) {
            return null;
        }

        int[] pixels = new int[width * height];

        // Source pixels per destination pixel. For example, a clip 1920 wide scaled to 480 gives
        // 4.0.
        double xScale = (double)clip.width / (double)width;
        double yScale = (double)clip.height / (double)height;
        int pix = 0;
        int startRow = 0;

        for (int y = 0; y < height; y++) {
            double yImg = y * yScale;
            int yInt = (int)(yImg + .5);
            if (yInt >= clip.height)
                yInt = clip.height - 1;

            for (int x = 0; x < width; x++) {
                int val;

                double xImg = x * xScale;
                int xInt = (int)(xImg + .5);
                if (xInt >= clip.width)
                    xInt = clip.width - 1;

                if (fast) {
                    val = srcImage.getRGB(clip.x + xInt, clip.y + yInt);
                }
                else {
                    // The averaged block runs from this pixel's rounded start to the next one's.
                    // It is clamped to the last clip column or row and is at least 1x1. For
                    // example, with xScale 4.0, x=0 covers columns 0 to 3.
                    int xNext = (int)((x + 1) * xScale + .5);
                    if (xNext >= clip.width)
                        xNext = clip.width - 1;

                    int yNext = (int)((y + 1) * yScale + .5);
                    if (yNext >= clip.height)
                        yNext = clip.height - 1;

                    int xCount = xNext - xInt;
                    int yCount = yNext - yInt;

                    if (xCount < 1) xCount = 1;
                    if (yCount < 1) yCount = 1;

                    int total = xCount * yCount;
                    int red = 0;
                    int grn = 0;
                    int blu = 0;
                    for (int iy = 0; iy < yCount; iy++) {
                        for (int ix = 0; ix < xCount; ix++) {
                            int cur = srcImage.getRGB(clip.x + xInt + ix, clip.y + yInt + iy);
                            red += (cur >> 16) & 0xff;
                            grn += (cur >> 8) & 0xff;
                            blu += cur & 0xff;
                        }
                    }

                    // Rounded average. For example, a total of 16 and a red sum of 2000 give
                    // (2000+8)/16 = 125.
                    red = (red + total / 2) / total & 0xff;
                    grn = (grn + total / 2) / total & 0xff;
                    blu = (blu + total / 2) / total & 0xff;

                    // Alpha is forced to opaque. The TYPE_INT_RGB result has no alpha channel in
                    // any case.
                    val = 0xff000000 | (red << 16) | (grn << 8) | blu;
                }

                pixels[pix++] = val;
            }
        }

        BufferedImage result = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        result.setRGB(0, 0, width, height, pixels, 0, width);

        return result;
    }


    /**
     * Capture the desktop area in the given rectangle, compositing all the
     * monitor screens.  It is assumed that the desktop ordering is identical
     * to that of GraphicsDevice.
     *
     * @param area bounds to be captured
     * @return BufferedImage of the image capture
     * @throws AWTException unsupported platform
     */
    private static synchronized BufferedImage captureAllScreens(Rectangle area) throws AWTException {

        // The class lock on this method guards robot and forceGC.
        if (robot == null) {
            robot = new Robot();
        }

        if (GUIDebug.APP_SNAP.show()) {
            Debug.message(ScreenSnapshot.class, "captureAllScreens",
                    "Capture desktop: " + area);
        }

        // Use heavy weapons right here
        if (forceGC) {
            forceGC = false;

            Debug.message(ScreenSnapshot.class, "captureAllScreens", "Forcing GC...");
            System.gc();

            if (GUIDebug.APP_SNAP.show()) {
                Debug.message(ScreenSnapshot.class, "captureAllScreens",
                        "After GC: " + Platform.getMemoryStatus());
            }
        }

        // Allow OS some time to manipulate the desktop
        robot.delay(100);
        // Robot.waitForIdle throws if called on the event dispatch thread. takeSnapshot catches
        // that and returns false.
        robot.waitForIdle();

        BufferedImage result = null;
        try {
            // Covers the whole requested area at 4 bytes per pixel. For example, 3840x1200 needs
            // 18432000 bytes. New pixels start black, so parts of the area no screen covers stay
            // black.
            result = new BufferedImage(area.width, area.height, BufferedImage.TYPE_INT_RGB);
        }

        // Large desktops may not fit into memory
        catch (OutOfMemoryError oome) {
            Debug.error(ScreenSnapshot.class, "captureAllScreens",
                    "Failed to create " + area.width + "x" + area.height + " snapshot image: " + oome);

            // Try to clean up some memory
            System.gc();
            // Collects memory now and flags another collection for the next attempt. Returning
            // null makes takeSnapshot keep the previous snapshot.
            forceGC = true;

            return null;
        }

        // Create the graphics context and composite the snapshots into
        // the buffered image
        Graphics2D gc = null;
        try {
            gc = result.createGraphics();
            if (!compositeAllScreens(area, gc)) {
                // A failure on any screen discards the whole composite.
                result.flush();
                return null;
            }
        }

        finally {
            if (gc != null) {
                gc.dispose();
            }
        }

        if (GUIDebug.APP_SNAP.show()) {
            Debug.message(ScreenSnapshot.class, "captureAllScreens", "Memory: " + Platform.getMemoryStatus());
        }

        return result;
    }


    /**
     * Composite the portion of the desktop area within the given rectangle
     * on to the given compositor.
     *
     * @param area rectangle for which the desktop is requested
     * @param gc graphics compositor for the capture
     * @return true if the compositing was successful
     */
    private static boolean compositeAllScreens(Rectangle area,
                                               Graphics2D gc) {

        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice mainScreen = ge.getDefaultScreenDevice();

        GraphicsDevice[] screens = ge.getScreenDevices();

        // Current configuration handling
        for (int ix = 0; ix < screens.length; ix++) {
            // Compared by identity with the default screen device. The main screen is never
            // skipped for sitting at the origin.
            boolean isMain = mainScreen == screens[ix];

            GraphicsConfiguration gConfig = screens[ix].getDefaultConfiguration();
            Rectangle bounds = gConfig.getBounds();
            if (bounds == null) {
                if (GUIDebug.APP_SNAP.show()) {
                    Debug.message(ScreenSnapshot.class, "compositeAllScreens",
                            "Config has no bounds: " + gConfig);
                }

                continue;
            }

            if (GUIDebug.APP_SNAP.show()) {
                Debug.message(ScreenSnapshot.class, "compositeAllScreens",
                        "Default config: " + gConfig + " " + bounds);
            }

            // Skip secondary screens that report an origin overlapping the
            // main screen in virtual space.
            if (!isMain && bounds.x == 0 && bounds.y == 0) {
                if (GUIDebug.APP_SNAP.show()) {
                    Debug.message(ScreenSnapshot.class, "compositeAllScreens",
                            "Skipping display overlapping in virtual space: " +
                                    screens[ix].getIDstring() + " [" +
                                    bounds.x + "," + bounds.y + "] " +
                                    bounds.width + "x" + bounds.height);
                }

                continue;
            }

            try {
                Robot displayBot = new Robot(screens[ix]);

                if (GUIDebug.APP_SNAP.show()) {
                    Debug.message(ScreenSnapshot.class, "compositeAllScreens",
                            "Capturing " + screens[ix].getIDstring() +
                                    (screens[ix] == mainScreen ? " (Main)" : "") +
                                    " [" + bounds.x + "," + bounds.y +
                                    "] " + bounds.width + "x" + bounds.height);
                }

                if (GUIDebug.APP_SNAP.show()) {
                    Debug.message(ScreenSnapshot.class, "compositeAllScreens",
                            "Intersecting display with " + area);
                }

                // Get the intersection of the screen bounds with the desired desktop
                // rectangle and check if the intersection is empty
                Rectangle capArea = area.intersection(bounds);
                if (capArea.isEmpty()) {
                    if (GUIDebug.APP_SNAP.show()) {
                        Debug.message(ScreenSnapshot.class, "compositeAllScreens",
                                "Screen capture area is empty: " + capArea +
                                        " / " + area);
                    }

                    continue;
                }

                // The offset into the result image is taken relative to area, before capArea is
                // shifted. For example, with area at (0,0) and a screen at (1920,0), a capArea x
                // of 1920 gives posX 1920 and device x 0.
                int posX = capArea.x - area.x;
                int posY = capArea.y - area.y;

                if (GUIDebug.APP_SNAP.show()) {
                    Debug.message(ScreenSnapshot.class, "compositeAllScreens",
                            "Desktop capture area: " + capArea);
                }

                // Adjust the screen grab coordinates to be relative to the
                // the display's origin, except on Jaguar and on Panther
                // with Java 1.3.1.
                if (!IS_JAGUAR && !IS_PANTHER_131) {
                    capArea.x -= bounds.x;
                    capArea.y -= bounds.y;
                }

                if (GUIDebug.APP_SNAP.show()) {
                    Debug.message(ScreenSnapshot.class, "compositeAllScreens",
                            "Device capture area: " + capArea);
                }

                BufferedImage screenCap = displayBot.createScreenCapture(capArea);

                if (GUIDebug.APP_SNAP.show()) {
                    Debug.message(ScreenSnapshot.class, "compositeAllScreens",
                            "Compositing image at " + posX + "," + posY);
                }

                gc.drawImage(screenCap, posX, posY, null);

                screenCap.flush();
            }

            // Try to cleanly terminate the snapshot on certain fatal error events
            catch (Throwable ex) {
                String message = "while capturing display " +
                        screens[ix].getIDstring() + " @ " +
                        bounds.x + "," + bounds.y + " for " +
                        bounds.width + "x" + bounds.height + " in desktop " +
                        area.x + "," + area.y + " " + area.width + "x" + area.height;

                // Allow capture problems for a given monitor to cause the
                // whole snapshot to return an error
                if (ex instanceof OutOfMemoryError) {
                    Debug.message(ScreenSnapshot.class, "compositeAllScreens", ex + ": " + message);

                    // Use heavy weapons right here
                    forceGC = true;
                }
                else {
                    Debug.exception(ScreenSnapshot.class, "compositeAllScreens", ex, true, message);
                }

                return false;
            }
        }

        // Also true when no screen intersects area, which leaves the image all black.
        return true;
    }
}

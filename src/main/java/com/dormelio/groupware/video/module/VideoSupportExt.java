package com.dormelio.groupware.video.module;

import com.dormelio.groupware.video.VideoDebug;
import com.dormelio.util.Preferences;

import java.awt.Component;
import java.awt.Polygon;

/**
 * This is the extended video support class. This is primarily used to wrap
 * around the native video support object and add the test pattern support (used
 * for debugging and testing purposes when real video is not used).
 */
public class VideoSupportExt implements VideoSupport
{
    /** This is the set of test pattern names used. */
    private static final String[] TestPatternNames = { "Tetragon Generator", "Tetrastar Generator",
            "Pentagon Generator", "Pentastar Generator", "Hexagon Generator", "Hexastar Generator" };

    /** This is the reference to the native video support. */
    private VideoSupport nativeVideoSupport;

    // Test pattern variables
    private int testPatternHeight = 0;

    /**
     * Index into TestPatternNames of the connected test pattern, or -1 when no pattern is
     * connected. Every source method checks this first.
     */
    private int testPatternIdx = -1;

    /**
     * Test pattern frame of width times height pixels; null until open and after close or
     * disconnect.
     */
    private int[] testPatternPixels = null;

    /**
     * Reused for every frame and reset before each shape is built.
     */
    private Polygon testPatternPolygon = new Polygon();

    private int testPatternWidth = 0;

    /**
     * Creates the video support extension object based on the given instance of
     * a native video support object. This will wrap around the given video
     * support object and extend it by allowing it to handle test patterns.
     * Passing in a null object here will disable all movie input sources (and
     * enable only the test patterns).
     *
     * @param nativeVideoSupport
     *            the native video support object being wrapped.
     */
    public VideoSupportExt(VideoSupport nativeVideoSupport)
    {
        // With a null native support only test patterns work; connect, open, read and
        // havePropsDialog then throw for other sources, while preference and debug calls do
        // nothing.
        this.nativeVideoSupport = nativeVideoSupport;
    }

    /**
     * Closes the source open for reading. If the source is a test pattern, this
     * will release the test pattern buffer.
     */
    @Override
    public void close()
    {
        // A test pattern stays connected after close; only its buffer is released, so open must
        // run again before read.
        if (testPatternIdx >= 0) {
            testPatternPixels = null;
        } else if (nativeVideoSupport != null) {
            nativeVideoSupport.close();
        }
    }

    /**
     * Connects the input source. If the input source string matches a test
     * pattern name (as returned by {@link #enumerate()}), that test pattern is
     * connected. If the input source string does not match a test pattern name,
     * the request is passed to the native video support (if present) or a
     * RuntimeException is thrown.
     *
     * @param sourceDesc
     *            the input source to connect to.
     */
    @Override
    public void connect(String sourceDesc)
    {
        // First check if the connect request is for one of the test pattern
        // sources and make the test pattern connection.
        for (int i = 0; i < TestPatternNames.length; i++) {
            // Matching is exact and case-sensitive; a null sourceDesc throws NullPointerException
            // here.
            if (sourceDesc.equals(TestPatternNames[i])) {
                testPatternIdx = i;
                return;
            }
        }

        // Make sure we are disconnected from test pattern and then perform the
        // connection to the native connection.
        testPatternIdx = -1;
        // Reaching here leaves testPatternIdx at -1 even if the native connect throws.
        if (nativeVideoSupport != null) {
            nativeVideoSupport.connect(sourceDesc);
        } else
            throw new RuntimeException("Native video support not found.");
    }

    /**
     * Disconnects from input source. If the video source is a test pattern,
     * this will disconnect it. Otherwise, it will pass the request to the
     * native video support object (if present, or otherwise do nothing).
     */
    @Override
    public void disconnect()
    {
        if (testPatternIdx >= 0) {
            testPatternIdx = -1;
            testPatternPixels = null;
        } else if (nativeVideoSupport != null) {
            nativeVideoSupport.disconnect();
        }
    }

    /**
     * Runs the enumeration for the input video sources and returns an array of
     * available input video devices (including test pattern generators if
     * enabled and present).
     *
     * @return the array of available input source devices by matching names.
     */
    @Override
    public String[] enumerate()
    {
        // Start with the native sources list.
        String[] sources;
        if (nativeVideoSupport == null) {
            sources = new String[0];
        } else {
            sources = nativeVideoSupport.enumerate();
        }

        // Put the test pattern generator sources in front if enabled.
        if (VideoDebug.TEST_PATTERN.isEnabled()) {
            // Test patterns take indexes 0 to 5 and native sources follow, so native indexes shift
            // by six while the debug flag is on.
            String[] oldSources = sources;
            sources = new String[oldSources.length + TestPatternNames.length];
            for (int i = 0; i < TestPatternNames.length; i++)
                sources[i] = TestPatternNames[i];
            for (int i = 0; i < oldSources.length; i++)
                sources[i + TestPatternNames.length] = oldSources[i];
        }

        return sources;
    }

    /**
     * Returns the readable display name for the given input source. If the
     * source is a test pattern, the source string will be returned, if not, the
     * request will be passed to the native video support object.
     *
     * @param sourceDesc
     *            the input source name for which a readable name needs to be
     *            returned.
     * @return the readable name for the input source.
     */
    @Override
    public String getDisplayName(String sourceDesc)
    {
        // Check for whether this is one of the test pattern sources
        for (int i = 0; i < TestPatternNames.length; i++)
            if (TestPatternNames[i].equals(sourceDesc))
                return sourceDesc;

        // Otherwise, pass the request to native video support
        if (nativeVideoSupport != null)
            return nativeVideoSupport.getDisplayName(sourceDesc);

        // If all else fails, return the same string we got
        return sourceDesc;
    }

    /**
     * Returns whether the input source dialog is available to call. This will
     * return whether the currently connected input source is a test pattern or
     * not. If it is not, the request for availability of the properties dialog
     * is passed to the native video support object.
     *
     * @return whether the input source properties dialog is available.
     */
    @Override
    public boolean havePropsDialog()
    {
        // With no test pattern and no native support this throws rather than returning false.
        if (testPatternIdx >= 0)
            return false; // There is no test pattern properties dialog
        else if (nativeVideoSupport == null)
            throw new IllegalStateException("No video source is connected");
        else
            return nativeVideoSupport.havePropsDialog();
    }

    /**
     * Opens the current input video source. If the input source is a test
     * pattern, then just a test pattern buffer is allocated. If the input
     * source is not a test pattern, the request is passed to the native video
     * support (if present or otherwise throws IllegalStateException).
     *
     * @param frameWidth
     *            the desired frame width to open.
     * @param frameHeight
     *            the desired frame height to open.
     * @param maxFrameRate
     *            the maximum frame rate allowed to be delivered by the source.
     */
    @Override
    public void open(int frameWidth, int frameHeight, int maxFrameRate)
    {
        if (testPatternIdx >= 0) {
            testPatternWidth = frameWidth;
            testPatternHeight = frameHeight;
            // One int per pixel, row by row; 320 by 240 allocates 76,800. maxFrameRate is not used
            // here, so test frames come as fast as read is called.
            testPatternPixels = new int[frameWidth * frameHeight];
        } else {
            if (nativeVideoSupport == null)
                throw new IllegalStateException("No video source is connected");
            else
                nativeVideoSupport.open(frameWidth, frameHeight, maxFrameRate);
        }
    }

    /**
     * Reads a video frame from the source. If the input source is a test
     * pattern, then the next test pattern frame is generated, otherwise, the
     * request is passed to the native video support (if present or otherwise
     * throws IllegalStateException).
     *
     * @param pixels
     *            the array of 32-bit pixels to fill with the next video frame.
     */
    @Override
    public void read(int[] pixels)
    {
        // Draws one random shape per call onto the existing buffer, which is never cleared, so
        // earlier shapes stay visible. Needs open after connect, and pixels at least width times
        // height long, or the copy throws.
        if (testPatternIdx >= 0) {
            // Compute the test pattern variables
            int order = testPatternIdx / 2 + 4;
            // Indexes pair up: 0 and 1 give 4 outer points, 2 and 3 give 5, 4 and 5 give 6; odd
            // indexes are stars.
            boolean isStar = testPatternIdx % 2 != 0;
            // A random start angle in [0, pi/2) rotates the shape.
            double angle = Math.PI / 2.0 * Math.random();
            // Radius is 10 plus up to a third of the height; for height 240 that is 10 to 89.
            int radius = 10 + (int) (0.33 * testPatternHeight * Math.random());
            // The center can be anywhere in the frame, so the shape may reach past the edges; the
            // clipping below handles that.
            int xCenter = (int) (testPatternWidth * Math.random());
            int xMax = 0;
            int xMin = testPatternWidth;
            int yCenter = (int) (testPatternHeight * Math.random());
            int yMax = 0;
            int yMin = testPatternHeight;

            // Construct the test pattern polygon
            testPatternPolygon.reset();
            for (int i = 0; i < order; i++) {
                int x = xCenter + (int) (radius * Math.cos(angle));
                // y is subtracted because screen y grows downward, so increasing angles run
                // counter-clockwise on screen.
                int y = yCenter - (int) (radius * Math.sin(angle));
                if (xMin > x) {
                    xMin = x;
                }
                if (xMax < x) {
                    xMax = x;
                }
                if (yMin > y) {
                    yMin = y;
                }
                if (yMax < y) {
                    yMax = y;
                }
                testPatternPolygon.addPoint(x, y);

                // Only outer points update the bounding box; inner points at half radius lie
                // inside the outer hull for orders 4 to 6.
                if (isStar) {
                    // Star adds an inner point between each pair of outer points.
                    angle += Math.PI / order;
                    x = xCenter + (int) (0.5 * radius * Math.cos(angle));
                    y = yCenter - (int) (0.5 * radius * Math.sin(angle));
                    testPatternPolygon.addPoint(x, y);
                    // Two steps of pi/order equal the polygon step of 2pi/order, so a star of
                    // order 5 has 10 vertices.
                    angle += Math.PI / order;
                } else {
                    // Polygon just advances by the exact amount.
                    angle += Math.PI * 2.0 / order;
                }
            }

            // Clip the bounding box to the frame.
            if (xMin < 0) {
                // Clipping keeps every index written below inside the buffer.
                xMin = 0;
            }
            if (xMax >= testPatternWidth) {
                xMax = testPatternWidth - 1;
            }
            if (yMin < 0) {
                yMin = 0;
            }
            if (yMax >= testPatternHeight) {
                yMax = testPatternHeight - 1;
            }
            int red = (int) (256 * Math.random());
            int blu = (int) (256 * Math.random());
            int grn = (int) (256 * Math.random());
            // Opaque ARGB: alpha 0xFF in the top byte, then red, green and blue, each 0 to 255.
            int color = 0xFF000000 + (red << 16) + (grn << 8) + blu;

            for (int y = yMin; y <= yMax; y++) {
                for (int x = xMin; x <= xMax; x++) {
                    // Only pixels inside the shape are painted; the rest keep their previous
                    // colour.
                    if (testPatternPolygon.contains(x, y))
                        testPatternPixels[y * testPatternWidth + x] = color;
                }
            }

            // Copies exactly width times height entries, whatever the length of pixels.
            System.arraycopy(testPatternPixels, 0, pixels, 0, testPatternPixels.length);
        } else {
            if (nativeVideoSupport == null)
                throw new IllegalStateException("No video source is open");
            else
                nativeVideoSupport.read(pixels);
        }
    }

    /**
     * Retrieves the storage from the given preferences object. This is only
     * passed to the native video support object (if present).
     *
     * @param prefix
     *            this is the prefix string for the keys. All keys start with
     *            this prefix string.
     * @param preferences
     *            this is the preferences object to retrieve the preferences
     *            from.
     */
    @Override
    public void loadPreferences(String prefix, Preferences preferences)
    {
        if (nativeVideoSupport != null)
            nativeVideoSupport.loadPreferences(prefix, preferences);
    }

    /**
     * Stores the preferences into the given preferences object. This is only
     * passed to the native video support object (if present).
     *
     * @param prefix
     *            this is the prefix string for the keys. All keys start with
     *            this prefix string.
     * @param preferences
     *            this is the preferences object to store preferences into.
     */
    @Override
    public void savePreferences(String prefix, Preferences preferences)
    {
        if (nativeVideoSupport != null)
            nativeVideoSupport.savePreferences(prefix, preferences);
    }

    /**
     * Sets the video bean owning this class. This is only passed to the native
     * video support object (if present).
     *
     * @param bean
     *            the video bean owning this class.
     */
    @Override
    public void setBean(VideoBean bean)
    {
        if (nativeVideoSupport != null)
            nativeVideoSupport.setBean(bean);
    }

    /**
     * Sets the debugging mode for the video support. This is only passed to the
     * native video support object (if present).
     *
     * @param enable
     *            the debugging mode to be set.
     */
    @Override
    public void setDebug(boolean enable)
    {
        if (nativeVideoSupport != null)
            nativeVideoSupport.setDebug(enable);
    }

    /**
     * Displays the properties dialog for the currently open input source. If
     * the input source is a test pattern, then this does nothing. Otherwise the
     * request is passed to the native video support (if present or otherwise
     * throws IllegalStateException).
     *
     * @param videoPane
     *            the video pane component for which the properties panel needs
     *            to be displayed.
     */
    @Override
    public void showPropsDialog(Component videoPane)
    {
        if (testPatternIdx >= 0) {
            // Do nothing, since there is no test pattern properties dialog
        } else if (nativeVideoSupport == null) {
            throw new IllegalStateException("No video source is connected");
        } else {
            nativeVideoSupport.showPropsDialog(videoPane);
        }
    }
}

package com.dormelio.groupware.appshare.module;

import com.dormelio.compatibility.Utils;
import com.dormelio.util.Debug;
import com.dormelio.util.LightweightTimer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.image.MemoryImageSource;

import javax.swing.JPanel;

/**
 * An image display component that shows the live content of a shared
 * area.
 * <p>
 * The source image is built from live data that is delivered in a
 * packed RGB555 format and is rendered as opaque RGB888, scaled down as
 * needed to fit within the configured maximum extents.
 */
public class MonitorPane
extends JPanel
implements MonitorListener
{
    /**
     * Display mode showing the shared area at full size;
     * value is zero.
     */
    public static final int SHOW_FULL_SIZE = 0;

    /**
     * Display mode limiting the shared area to a large thumbnail;
     * value is one.
     */
    public static final int SHOW_LARGE_THUMBNAIL = 1;

    /**
     * Display mode limiting the shared area to a small thumbnail;
     * value is two.
     */
    public static final int SHOW_SMALL_THUMBNAIL = 2;

    /** max width that thumbnail can be */
    private static final int MAX_WIDTH = 384;

    /** max height that thumbnail can be */
    private static final int MAX_HEIGHT = 256;

    /** integer formatted background pixel value */
    private int background;

    /** max width that thumbnail can be */
    private int maxWidth;

    /** max height that thumbnail can be */
    private int maxHeight;

    /** object containing the shared area bounds */
    private Rectangle areaBounds;

    /** object containing the bounds of pending updates */
    private Rectangle pending;

    /** workarea image raster */
    private int[] raster;

    /** pending image producer */
    private MemoryImageSource producer;

    /** most recent image */
    private Image image;

    /** synchronization object */
    private Object synchromesh;

    /** animator for the image */
    private LightweightTimer animationTimer;

    /** action to fire when the preferred size changes */
    private Runnable resizer;

    /** deferred revalidation and resize action */
    private Runnable deferredResize;

    /**
     * Creates an application monitor.
     *
     * @param    bg    background color for the image
     */
    public MonitorPane (short bg)
    {
        background = 0;
        maxWidth = 192;
        maxHeight = 128;
        areaBounds = new Rectangle();
        pending = new Rectangle();
        raster = null;
        producer = null;
        image = null;
        synchromesh = new Object();
        animationTimer = null;
        resizer = null;
        deferredResize = null;

        // The background is kept as an opaque ARGB pixel so it can be written straight into the
        // raster.
        background = fromRGB15 (bg);
        // The mask keeps only the RGB bits, so the Swing background matches the raster fill
        // colour.
        setBackground (new Color (background & 0x00FFFFFF));

        // Updates are merged into one pending rectangle and pushed to the image at most every 500
        // ms, which limits repaint traffic.
        animationTimer = new LightweightTimer (new Runnable() {
            public void run ()
            {
                boolean needsPaint = false;

                synchronized (synchromesh) {
                    if (producer != null && !pending.isEmpty()) {
                        needsPaint = true;

                        producer.newPixels (
                            pending.x - areaBounds.x,
                            pending.y - areaBounds.y,
                            pending.width,
                            pending.height);
                        // Pending is cleared under the same lock that imageChanged uses to add to
                        // it, so no update is lost between push and clear.
                        pending.setBounds (0, 0, 0, 0);
                    }
                }

                if (needsPaint) {
                    // repaint is requested outside the lock so paintComponent, which also takes
                    // the lock, is not held up.
                    repaint();
                }
            }
        });

        deferredResize = new Runnable() {
            public void run ()
            {
                revalidate();

                Runnable resizeAction = resizer;

                if (resizeAction != null) {
                    resizeAction.run();
                }

                repaint();
            }
        };
    }

    /**
     * Sets a callback to be invoked when the size of the preferred layout
     * might change.
     *
     * @param    r    the callback to be invoked
     */
    public void setResizeAction (Runnable r)
    {
        resizer = r;

        doResizeAction();
    }

    /**
     * Schedules the callback set by {@link #setResizeAction setResizeAction}
     * on the Swing event thread.
     */
    public void doResizeAction ()
    {
        Runnable r = resizer;

        if (r != null) {
            Debug.swingInvokeLater (r);
        }
    }

    /**
     * Gets the display mode that the size constraints stand for.
     *
     * @return one of the static <code>SHOW_*</code> constants
     */
    public int getDisplayMode ()
    {
        if (maxWidth == Integer.MAX_VALUE) {
            return SHOW_FULL_SIZE;
        }
        return maxWidth == MAX_WIDTH ? SHOW_LARGE_THUMBNAIL : SHOW_SMALL_THUMBNAIL;
    }

    /**
     * Sets the size constraints for sizing the shared area.
     * <p>
     * This method uses one of the static <code>SHOW_*</code> constants to
     * relate display size.
     *
     * @param    displayMode    the display mode for this monitor
     */
    public void setDisplayMode (int displayMode)
    {
        // Any mode other than the three constants falls through to the small thumbnail, 192x128,
        // which is also the initial limit.
        int w = -1, h = -1;

        switch (displayMode) {
            case SHOW_FULL_SIZE:
                // Integer.MAX_VALUE limits mean getPreferredSize never scales, so the area is
                // shown at full size.
                w = Integer.MAX_VALUE;
                h = Integer.MAX_VALUE;
                break;

            case SHOW_LARGE_THUMBNAIL:
                w = MAX_WIDTH;
                h = MAX_HEIGHT;
                break;

            case SHOW_SMALL_THUMBNAIL:
            default:
                w = MAX_WIDTH / 2;
                h = MAX_HEIGHT / 2;
                break;
        }

        if (w < 1 || h < 1) {
            return;
        }

        // An unchanged limit returns early, so no needless resize callback is scheduled.
        if (w == maxWidth && h == maxHeight) {
            return;
        }

        maxWidth = w;
        maxHeight = h;

        doResizeAction();
    }

    /**
     * Sets the size constraints for sizing the shared area.
     *
     * @param    wMax    width to which the shared area might be scaled
     * @param    hMax    height to which the shared area might be scaled
     */
    public void setMaxExtents (int wMax, int hMax)
    {
        // Non-positive extents are ignored, which keeps the scale divisors in getPreferredSize
        // positive.
        if (wMax < 1 || hMax < 1) {
            return;
        }

        if (wMax == maxWidth && hMax == maxHeight) {
            return;
        }

        maxWidth = wMax;
        maxHeight = hMax;

        doResizeAction();
    }

    /**
     * Initializes the image.
     *
     * @param    area    the initial area bounds
     */
    public void start (Rectangle area)
    {
        int[] newRaster = null;

        // An empty area gets no raster, and setArea then leaves the image null.
        if (!area.isEmpty()) {
            newRaster = new int[area.width * area.height];

            for (int ix = 0; ix < newRaster.length; ix++) {
                newRaster[ix] = background;
            }
        }

        setArea (area, newRaster);
        // The timer starts after the image exists, so its first tick has a producer to push to.
        animationTimer.scheduleEvery (500L);
    }

    /**
     * Releases the image resources.
     */
    public void stop (){
      // The timer is cancelled before the image is released, so no further pixel pushes are
      // scheduled.
      animationTimer.cancel();
      setArea (new Rectangle(), null);
    }

    /**
     * Takes a snapshot of the current image.
     *
     * @return    a freestanding image or <code>null</code> if there is no
     *            current image
     */
    public Image getImage (){
      Image result = null;

      synchronized (synchromesh) {
        if (image != null && !areaBounds.isEmpty()) {
            // The copy is made under the lock, so raster writes from imageChanged cannot change it
            // partway through.
            result = Utils.makeBufferedImage (image);
        }
      }

      return result;
    }

    /**
     * Called when the shared area definition changes.
     *
     * @param    ev    the monitor's view of the current state
     */
    public void sharedBoundsChanged (MonitorEvent ev)
    {
        Rectangle newBounds = ev.getBounds();

        if (newBounds == null) {
            return;
        }

        // Identical bounds change nothing, so the raster and image are kept.
        if (areaBounds.equals (newBounds)) {
            return;
        }

        // reset the image
        if (newBounds.isEmpty()) {
            setArea (newBounds, null);
            doResizeAction();

            return;
        }

        // create a raster for the new extents; pixels that previously
        // existed are copied to their new raster location
        int x = newBounds.x;
        int y = newBounds.y;
        int w = newBounds.width;
        int h = newBounds.height;
        int[] oldRaster = raster;
        int[] newRaster = new int[w * h];

        // Pixels keep their screen position. With old area (0,0,100,100) and new area
        // (50,0,100,100), new index 0 is point (50,0) and copies from old index 50.
        if (!areaBounds.isEmpty() && oldRaster != null) {
            for (int ix = 0; ix < newRaster.length; ix++) {
                int col = background;
                int x1 = (x + (ix % w));
                int y1 = (y + (ix / w));

                if (areaBounds.contains (x1, y1)) {
                    int from =
                        ((y1 - areaBounds.y) * areaBounds.width) +
                        (x1 - areaBounds.x);

                    if (from >= 0 && from < oldRaster.length) {
                        col = oldRaster[from];
                    }
                }

                newRaster [ix] = col;
            }
        } else {
            // newly created raster
            for (int ix = 0; ix < newRaster.length; ix++) {
                newRaster[ix] = background;
            }
        }

        setArea (newBounds, newRaster);
        // The producer is new after setArea, so the whole frame is pushed at once instead of
        // waiting for the timer.
        producer.newPixels();
        doResizeAction();
    }

    /**
     * Called when the image content changes.
     *
     * @param    ev    the monitor's view of the current state
     */
    public void imageChanged (MonitorEvent ev)
    {
        if (raster == null) {
            return;
        }

        if (producer == null) {
            return;
        }

        synchronized (synchromesh) {
            Rectangle updtBounds = ev.getBounds();
            short[] pixels = ev.getPixels();

            // Update pixels are row-major with the update's own width. Pixels outside the shared
            // area are skipped. Null pixel data paints the region in the background colour.
            for(int y = 0; y < updtBounds.height; y++) {
                int y1 = y + updtBounds.y;
                for(int x = 0; x < updtBounds.width; x++) {
                    int x1 = x + updtBounds.x;

                    if (areaBounds.contains (x1, y1)) {
                        int col = background;

                        if (pixels != null) {
                            col = fromRGB15 (pixels[(y * updtBounds.width) + x]);
                        }

                        raster [((y1 - areaBounds.y) * areaBounds.width) +
                                (x1 - areaBounds.x)] = col;
                    }
                }
            }

            // The update is only recorded here. The animation timer pushes it to the image later.
            pending.add (updtBounds);
        }
    }

    /**
     * Gets the preferred display size of this component.
     *
     * @return    the requested size
     */
    public Dimension getPreferredSize (){
      int w = areaBounds.width;
      int h = areaBounds.height;

      if(w < 0) {
        w = 0;
      }

      if(h < 0) {
        h = 0;
      }

      // Only shrinking is done, keeping the aspect ratio. Example: an area of 768x400 with limits
      // 384x256 gives scale min(0.5, 0.64) = 0.5, so 384x200.
      if(w > maxWidth || h > maxHeight) {
        double scale =
            Math.min (
                (double) maxWidth / (double) w,
                (double) maxHeight / (double) h);

        w = (int) (scale * (double) w);
        h = (int) (scale * (double) h);
      }

      return new Dimension (w, h);
    }

    /**
     * Renders the component.
     *
     * @param    g    the graphics context to use to perform the rendering
     */
    public void paintComponent (Graphics g)
    {
        super.paintComponent (g);

        synchronized (synchromesh) {
            if (image != null) {
                Insets ins = getInsets();
                int x = ins.left;
                int y = ins.top;
                int iw = areaBounds.width;
                int ih = areaBounds.height;
                int vw = getWidth() - (ins.left + ins.right);
                int vh = getHeight() - (ins.top + ins.bottom);
                int w, h;
                double scale;

                if (iw <= 0 || ih <= 0) {
                    return;
                }

                scale =
                    Math.min (
                        (double) vw / (double) iw,
                        (double) vh / (double) ih);

                // The image is never enlarged past its natural size. Example: 1000x500 in a
                // 500x500 view gives scale 0.5 and draws 500x250, rounded to the nearest pixel.
                if (scale > 1.0d) {
                    scale = 1.0d;
                }

                w = (int) (((double) iw * scale) + 0.5d);
                h = (int) (((double) ih * scale) + 0.5d);

                g.drawImage (image, x, y, w, h, null);
            }
        }
    }

    /**
     * Changes the monitored area.
     *
     * @param    area         the changed area bounds
     * @param    newRaster    the internal raster
     */
    private void setArea (Rectangle area, int[] newRaster)
    {
        // Bounds, raster, producer and image are swapped together under the lock, so painting and
        // the timer never see a mixed state.
        synchronized (synchromesh) {
            areaBounds.setBounds (area);
            pending.setBounds (0, 0, 0, 0);

            if (image != null) {
                // The previous image is flushed to release its resources before it is replaced.
                image.flush();
            }

            if (area.isEmpty() || newRaster == null) {
                raster = null;
                producer = null;
                image = null;
            } else {
                raster = newRaster;
                producer = new MemoryImageSource (area.width, area.height,
                                                  raster, 0, area.width);
                // Animated mode lets later newPixels calls update the same image in place.
                producer.setAnimated (true);
                image = createImage (producer);
            }
        }
    }

    private int fromRGB15 (short c)
    {
        // expands packed RGB555 into an opaque ARGB8888 pixel
        int r = ((c >> 10) & 0x1f);
        int g = ((c >> 5) & 0x1f);
        int b = ((c >> 0) & 0x1f);

        // Each 5-bit channel is scaled to 0..255 rounded to nearest: 31 gives 255, 16 gives 132, 0
        // gives 0. Bit 15 of the short is ignored.
        r = (((r * 255) + 15) / 31) & 0xff;
        g = (((g * 255) + 15) / 31) & 0xff;
        b = (((b * 255) + 15) / 31) & 0xff;

        return (0xff000000 | (r << 16) | (g << 8) | (b << 0));
    }
}

package com.dormelio.groupware.appshare.module;

import com.dormelio.groupware.appshare.AppShareDebug;
import com.dormelio.groupware.appshare.AppShareTile;
import com.dormelio.util.Debug;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Image source for AppShare viewer. This class serves as the interface between
 * AppShare and the low-level Java image management stuff. The purpose of the
 * class is to present an image to a consumer which can have tile image data
 * (provided by {@link #setTile}) or pixel image data (provided by
 * {@link #setPixels}) or any combination thereof sporadically patched in.
 */

public final class TileImageSource
    implements ImageProducer
{
    private static final int TILE_SIZE = 16;    // width/height of tiles
    /**
     * This must equal TILE_SIZE * TILE_SIZE, because tile buffers are indexed as rows of TILE_SIZE
     * pixels.
     */
    private static final int N_PIXELS = 256;    // # pixels in a tile

    private Rectangle region = null;    // image dimensions and offset
    private ColorModel model = null;    // ARGB pixel color model
    private AppShareTile blank = null;    // blank tile to start with
    private int row0 = 0, col0 = 0;    // first row/col, whole width/height
    private int nRows = 0, nCols = 0;    // # rows/cols, whole width/height
    private int pLeft = 0, pRight = 0;    // partial column widths
    private int pTop = 0, pBottom = 0;    // partial row heights

    private ImageConsumer ic = null;    // image consumer

    // Tiles and pixel blocks received while no consumer is attached
    private LinkedList pending = new LinkedList();

    /*
     * ================================================================= Nested
     * classes =================================================================
     */

    /** An internal class for queueing an incoming pixel block. */
    private static final class PendingRawPixels
    {
        int x, y, w, h;
        int[] data;

        PendingRawPixels(Rectangle bounds, int[] pixels)
        {
            x = bounds.x;
            y = bounds.y;
            w = bounds.width;
            h = bounds.height;
            data = pixels;
        }
    }

    /*
     * ================================================================= Public
     * constructors =================================================================
     */

    /**
     * Create a new tile image source with the given image rectangle and
     * background color. The top-left pixel of the rectangle becomes pixel
     * (0,0) of the produced image.
     * 
     * @param rect
     *            the image rectangle (upper-left will be adjusted to 0,0)
     * @param bg
     *            the image background color.
     */
    public TileImageSource(Rectangle rect, Color bg)
    {
        model = ColorModel.getRGBdefault();

        region = new Rectangle(rect);

        int pixels[] = new int[N_PIXELS];
        Arrays.fill(pixels, bg.getRGB());
        blank = new AppShareTile(0, 0, pixels);

        // col0 and row0 are the grid indices of the tile holding the region's top-left pixel.
        // pLeft and pTop are how far into that tile the region starts.
        col0 = rect.x / TILE_SIZE;
        row0 = rect.y / TILE_SIZE;

        pLeft = rect.x % TILE_SIZE;
        pTop = rect.y % TILE_SIZE;

        // pRight and pBottom count the unused pixels past the right and bottom edges inside the
        // last tile, so a nonzero remainder is subtracted from TILE_SIZE below.
        pRight = (rect.x + rect.width) % TILE_SIZE;
        pBottom = (rect.y + rect.height) % TILE_SIZE;

        if (pRight != 0)
            pRight = TILE_SIZE - pRight;
        if (pBottom != 0)
            pBottom = TILE_SIZE - pBottom;

        // The column count covers the left partial plus the width, rounded up to whole tiles.
        // Example: x=20 and width=40 give col0=1 and pLeft=4. The right edge is 60, so
        // pRight=16-12=4, and nCols=(40+4+15)/16=3. Three tiles span 48 pixels, and trimming 4 on
        // each side leaves 40.
        nCols = (rect.width + pLeft + TILE_SIZE - 1) / TILE_SIZE;
        nRows = (rect.height + pTop + TILE_SIZE - 1) / TILE_SIZE;
    }

    /*
     * ================================================================= Public
     * section =================================================================
     */

    /**
     * Erase the image source back to its original background color.
     */
    public void erase()
    {
        Debug.lockEnter(this, "erase", null, this);
        try {
            synchronized (this) {
                // Queued updates are dropped so they are not replayed over the blank image when a
                // consumer attaches.
                if (pending != null)
                    pending.clear();

                for (int r = 0; r < nRows; ++r)
                    for (int c = 0; c < nCols; ++c)
                        sendTilePixels(r, c, blank.pixels, false);
            }
        } finally {
            Debug.lockLeave(this, "erase", null, this);
        }
        // This is called after leaving the synchronized block because frameComplete takes the lock
        // itself.
        this.frameComplete();
    }

    /*
     * ================================================================
     * ImageProducer methods
     * ================================================================
     */

    /**
     * Accept a new consumer. This initial implementation only allows for a
     * single consumer.
     * 
     * @param consumer
     *            the new consumer.
     */
    public void addConsumer(ImageConsumer consumer)
    {

        try {
            Debug.lockEnter(this, "addConsumer", null, this);
            synchronized (this) {
                // Adding the current consumer again does nothing, so a repeated startProduction
                // does not resend. A different consumer is rejected while one is attached.
                if (ic == null) {
                    ic = consumer;
                    // The color model and dimensions go to the consumer before any pixels, as the
                    // ImageConsumer protocol expects.
                    ic.setColorModel(model);
                    ic.setDimensions(region.width, region.height);
                    ic.setHints(ImageConsumer.RANDOMPIXELORDER);

                    // Send a "blank page" to the new consumer, then send any
                    // pending tiles or pixels that we've received since creating
                    // ourself.
                    for (int r = 0; r < nRows; ++r)
                        for (int c = 0; c < nCols; ++c)
                            sendTilePixels(r, c, blank.pixels, false);
                    // Send all the pending tiles to the consumer
                    Iterator i = pending.iterator();
                    // Pending items are replayed in arrival order over the blank page, so later
                    // updates overwrite earlier ones. Fire is false, so the consumer gets one
                    // frameComplete at the end rather than one per item.
                    while (i.hasNext()) {
                        Object cur = i.next();
                        if (cur instanceof AppShareTile) {
                            AppShareTile t = (AppShareTile) cur;
                            // Queued tiles keep absolute row and column indices, and queued pixel
                            // blocks keep region coordinates; both are converted only here.
                            sendTilePixels(t.row - row0, t.col - col0,
                                    t.pixels, false);
                        }
                        else if (cur instanceof PendingRawPixels) {
                            PendingRawPixels pp = (PendingRawPixels) cur;
                            sendRawPixels(pp.x - region.x, pp.y - region.y,
                                    pp.w, pp.h, pp.data, false);
                        }
                    }
                    pending.clear();
                    this.frameComplete();
                }
                else
                    if (ic != consumer)
                        throw new IllegalStateException(
                                "Only one consumer allowed for TileImageSource");
            }
        } finally {
            Debug.lockLeave(this, "addConsumer", null, this);
        }
    }

    /**
     * Remove an existing consumer. This initial implementation only allows for
     * a single consumer.
     * 
     * @param consumer
     *            the consumer that has been using the image.
     */
    public void removeConsumer(ImageConsumer consumer)
    {

        Debug.lockEnter(this, "removeConsumer", null, this);
        synchronized (this) {
            // After removal, new updates are queued again. Pixels sent earlier are not kept, so
            // the next consumer sees the blank page plus only what arrived after this point.
            if (ic == consumer)
                ic = null;
        }
        Debug.lockLeave(this, "removeConsumer", null, this);
    }

    /**
     * Check whether a consumer is already in use.
     * 
     * @param consumer
     *            the consumer to check.
     * @return true if consumer is using, else false.
     */
    public boolean isConsumer(ImageConsumer consumer)
    {
        boolean isIC = false;

        Debug.lockEnter(this, "isConsumer", null, this);
        synchronized (this) {
            isIC = ic == consumer;
        }
        Debug.lockLeave(this, "isConsumer", null, this);
        return isIC;
    }

    /**
     * Start production for a new consumer.
     * 
     * @param consumer
     *            the new consumer to use.
     */
    public void startProduction(ImageConsumer consumer)
    {
        addConsumer(consumer);
    }

    /**
     * Request a top-down, left-right resend of the image. Resend requests are
     * ignored.
     * 
     * @param consumer
     *            the consumer being used for the image.
     */
    public void requestTopDownLeftRightResend(ImageConsumer consumer)
    {
    }

    /*
     * ================================================================ Tile
     * Management methods ================================================================
     */

    /**
     * Tile data provider method. This method takes a tile and draws the tile
     * pixels at the proper location within the image. Tiles are assumed to be
     * TILE_SIZE by TILE_SIZE pixels in size. Thus we can efficiently handle the
     * special (and usual) case where tile boundaries are entirely within region
     * boundaries -- but we also have to handle the case where tile boundaries
     * may overlap each edge. Note that it is valid to send tiles whose row and
     * column indices fall outside the image being supported by this image
     * source. These tiles will be silently ignored.
     * 
     * @param t
     *            a newly updated tile.
     */
    public void setTile(AppShareTile t)
    {
        setTile(t, true);
    }

    /**
     * Tile data provider method. This method takes a tile and draws the tile
     * pixels at the proper location within the image. Tiles are assumed to be
     * TILE_SIZE by TILE_SIZE pixels in size. Thus we can efficiently handle the
     * special (and usual) case where tile boundaries are entirely within region
     * boundaries -- but we also have to handle the case where tile boundaries
     * may overlap each edge. Note that it is valid to send tiles whose row and
     * column indices fall outside the image being supported by this image
     * source. These tiles will be silently ignored.
     * 
     * @param t
     *            a newly updated tile.
     * @param fire
     *            the boolean value of true means this call will fire an update.
     */
    public void setTile(AppShareTile t, boolean fire)
    {
        // Tile indices are absolute, while r and c are relative to the grid starting at row0 and
        // col0. Tiles outside that grid are dropped before any debug work or queueing.
        final int r = t.row - row0, c = t.col - col0;
        int pixels[] = t.pixels;

        if (r < 0 || r >= nRows || c < 0 || c >= nCols)
            return;

        if (AppShareDebug.SHOW_GRID.show()) {
            Debug.message(
                    this,
                    "setTile",
                    "(" + t.row + "," + t.col + ") -> (" + r + "," + c + ")");

            // The outline is drawn on a copy so the caller's tile is left unchanged.
            pixels = pixels.clone();

            // Invert the right column and bottom row to outline the tile
            for (int offset = 0; offset < TILE_SIZE; ++offset) {
                // XOR with 0x00FFFFFF inverts the RGB bits and leaves alpha unchanged.
                pixels[offset * TILE_SIZE + (TILE_SIZE - 1)] ^= 0x00FFFFFF;
                pixels[(TILE_SIZE - 1) * TILE_SIZE + offset] ^= 0x00FFFFFF;
            }
        }

        Debug.lockEnter(this, "setTile", null, this);
        synchronized (this) {
            if (ic == null) {
                // Queue it
                if (pixels == t.pixels)
                    pixels = pixels.clone();
                pending.add(new AppShareTile(t.col, t.row, pixels));
            }
            else
                sendTilePixels(r, c, pixels, fire);
        }
        Debug.lockLeave(this, "setTile", null, this);
    }

    /**
     * Raw data provider method. The bounds are given in the same coordinates
     * as the image rectangle passed to the constructor; pixels outside the
     * image are clipped.
     * 
     * @param bounds
     *            the rectangle which bounds the pixel data. This may overlap the
     *            image region, be entirely within it, or completely enclose it.
     *            Null, empty or non-intersecting bounds are ignored.
     * @param pixels
     *            sized to the width and height of the region parameter,
     *            describes the color of the pixels within the region.
     */
    public void setPixels(Rectangle bounds, int[] pixels)
    {
        setPixels(bounds, pixels, true);
    }

    /**
     * Raw data provider method. The bounds are given in the same coordinates
     * as the image rectangle passed to the constructor; pixels outside the
     * image are clipped.
     * 
     * @param bounds
     *            the rectangle which bounds the pixel data. This may overlap the
     *            image region, be entirely within it, or completely enclose it.
     *            Null, empty or non-intersecting bounds are ignored.
     * @param pixels
     *            sized to the width and height of the region parameter,
     *            describes the color of the pixels within the region.
     * @param fire
     *            the boolean value of true means this call will fire an update.
     */
    public void setPixels(Rectangle bounds, int[] pixels, boolean fire)
    {
        if (bounds == null) {
            return;
        }

        if (bounds.isEmpty()) {
            return;
        }

        // Bounds that miss the region are dropped here, so they are never queued.
        if (!region.intersects(bounds)) {
            return;
        }

        Debug.lockEnter(this, "setPixels", null, this);
        synchronized (this) {
            if (ic == null) {
                PendingRawPixels pp = new PendingRawPixels(bounds, pixels);
                pending.add(pp);
            }
            else
                sendRawPixels(bounds.x - region.x, bounds.y - region.y,
                        bounds.width, bounds.height, pixels, fire);
        }
        Debug.lockLeave(this, "setPixels", null, this);
    }

    /**
     * Completed frame method. This is called by an external entity when it has
     * finished updating the image. We simply tell the consumer, if any, that
     * a frame is done.
     */
    public void frameComplete()
    {
        Debug.lockEnter(this, "frameComplete", null, this);
        synchronized (this) {
            if (ic != null)
                ic.imageComplete(ImageConsumer.SINGLEFRAMEDONE);
        }
        Debug.lockLeave(this, "frameComplete", null, this);
    }

    /*
     * ================================================================
     * Private methods
     * ================================================================
     */

    /** Push pixels to the image consumer for the specified tile. */
    private void sendTilePixels(int r, int c, int[] pixels, boolean complete)
    {
        int x = c * TILE_SIZE, y = r * TILE_SIZE;
        int w = TILE_SIZE, h = TILE_SIZE;
        int off = 0, len = TILE_SIZE * TILE_SIZE;

        // Edge tiles are trimmed. The first row and column drop pTop and pLeft pixels and start
        // that far into the tile buffer; the last ones drop pBottom and pRight. With only one row
        // or column, both trims apply to the same tile.
        if (r == 0) {
            y += pTop;
            h -= pTop;
            off += pTop * TILE_SIZE;
        }

        if (c == 0) {
            x += pLeft;
            w -= pLeft;
            off += pLeft;
        }

        if (r == nRows - 1)
            h -= pBottom;

        if (c == nCols - 1)
            w -= pRight;

        // Tile positions are relative to the tile grid, so make them IMAGE
        // relative.
        x -= pLeft;
        y -= pTop;

        // A zero-sized region leaves no width or height here, so nothing is sent. The ic check
        // lets erase run with no consumer attached.
        if (w > 0 && h > 0 && ic != null)
            ic.setPixels(x, y, w, h, model, pixels, off, TILE_SIZE);

        if (complete)
            this.frameComplete();
    }

    /**
     * Push pixels to the image consumer for an arbitrary width rectangle. The
     * arbitrary rectangle location/size is specified in IMAGE-relative (not
     * REGION-relative) pixel coordinates.
     */
    private void sendRawPixels(int x, int y, int w, int h, int[] pixels,
            boolean complete)
    {
        // The caller must hold the lock with a consumer attached, since ic is not checked here.
        // Clipping changes w but not rowLen, which stays the stride of the caller's buffer.
        // Example: x=-3 and w=10 become x=0, w=7 and off=3.
        int off = 0;
        int rowLen = w;

        if (y < 0) {
            // This skips the whole source rows that lie above the image.
            off -= y * rowLen;
            h += y;
            y = 0;
        }

        if (x < 0) {
            off -= x;
            w += x;
            x = 0;
        }

        // After clipping, w or h can be zero or negative, and then the send is skipped.
        if (y + h > region.height)
            h = region.height - y;

        if (x + w > region.width)
            w = region.width - x;

        if (w > 0 && h > 0)
            ic.setPixels(x, y, w, h, model, pixels, off, rowLen);

        if (complete)
            this.frameComplete();
    }
} // end class TileImageSource

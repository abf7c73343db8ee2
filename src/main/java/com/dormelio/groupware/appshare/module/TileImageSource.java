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

/**
 * This is an annoying java.awt.image.ImageProducer that presents a
 * decomposition of large image into 16x16 tiles to its consumer, while
 * accepting the replication of pixels from a 2D source image into these
 * tiles.
 */

public final class TileImageSource
    implements ImageProducer
{
    /**
     * Tiles sit on a grid of absolute image coordinates in multiples of 16, not relative to the
     * region.
     */
    private static final int TILE_SIZE    = 16;
    private static final int N_PIXELS     = TILE_SIZE * TILE_SIZE;

    private Rectangle        region     = null;
    private ColorModel       model      = null;
    private AppShareTile     blank      = null;
    private int              background = 0;
    private int              row0       = 0;
    private int              col0       = 0;
    private int              nRows      = 0;
    private int              nCols      = 0;
    private int              pLeft      = 0;
    private int              pRight     = 0;
    private int              pTop       = 0;
    private int              pBottom    = 0;
    private ImageConsumer    imageConsumer  = null;
    /**
     * Tiles received while no consumer is registered, indexed (row - row0) * nCols + (col - col0).
     * A later tile replaces an earlier one. They are handed to the first consumer that is added.
     */
    private Object[]         pending    = null;
    
    /**
     * Constructor requires the dimensions of the image region to be
     * produced.
     *
     * @param rect  Rectangle defining the desired image size.
     * @param bg    The background color of the resulting image.
     */

    public TileImageSource(Rectangle rect, Color bg)
    {
        model = ColorModel.getRGBdefault();
        region = new Rectangle(rect);
        background = bg.getRGB();

        int[] pixels = new int[N_PIXELS];
        Arrays.fill(pixels, background);
        blank = new AppShareTile(0, 0, pixels);
        
        // For x=20, y=5, w=40, h=30: col0=1, row0=0, pLeft=4, pTop=5, pRight=16-60%16=4,
        // pBottom=16-35%16=13, nCols=(40+4+15)/16=3, nRows=(30+5+15)/16=3.
        col0 = rect.x / TILE_SIZE;
        row0 = rect.y / TILE_SIZE;

        pLeft   = rect.x % TILE_SIZE;
        pTop    = rect.y % TILE_SIZE;
        pRight  = (rect.x + rect.width) % TILE_SIZE;
        pBottom =  (rect.y + rect.height) % TILE_SIZE;

        if (pRight != 0) pRight = TILE_SIZE - pRight;
        if (pBottom != 0) pBottom = TILE_SIZE - pBottom;

        nCols = (rect.width + pLeft + TILE_SIZE - 1) / TILE_SIZE;
        nRows = (rect.height + pTop + TILE_SIZE - 1) / TILE_SIZE;
    }

    /**
     * Replace all pixels in this TileImageSource with its background color.
     * This is presented to the associated consumer as a frameComplete().
     */
    public void erase()
    {
        Debug.lockEnter(this, "erase", null, this);
        try
        {
            synchronized (this)
            {
                // Pending tiles are dropped so a later consumer does not get content from before
                // the erase.
                if (pending != null)
                {
                    for (int index = 0; index < pending.length; index++)
                        pending[index] = null;
                    pending = null;
                }

                // Each tile is sent without completion, so the consumer gets a single
                // imageComplete at the end.
                for (int r = 0; r < nRows; r++)
                    for (int c = 0; c < nCols; c++)
                        sendTilePixels(r, c, blank.pixels, false);
            }
        }
        finally
        {
            Debug.lockLeave(this, "erase", null, this);
        }
        frameComplete();
    }

    /** Add an ImageConsumer */

    public void addConsumer(ImageConsumer consumer)
    {
        try
        {
            Debug.lockEnter(this, "addConsumer", null, this);
            synchronized (this)
            {
                // Only one consumer is allowed. Adding the same one again resends nothing, and
                // adding a different one throws.
                if (imageConsumer == null)
                {
                    imageConsumer = consumer;
                    imageConsumer.setColorModel(model);
                    imageConsumer.setDimensions(region.width, region.height);
                    imageConsumer.setHints(ImageConsumer.RANDOMPIXELORDER);

                    // Background goes first so tiles never received show the background. Pending
                    // tiles then overwrite it.
                    for (int r = 0; r < nRows; r++)
                        for (int c = 0; c < nCols; c++)
                            sendTilePixels(r, c, blank.pixels, false);
                    
                    if (pending != null)
                    {
                        for (int index = 0; index < pending.length; index++)
                        {
                            if (pending[index] != null)
                            {
                                // Turns the flat index back into a region-relative row (index /
                                // nCols) and column (index % nCols).
                                sendTilePixels(index / nCols,
                                               index % nCols,
                                               (int[])pending[index],
                                               false);
                                pending[index] = null;
                            }
                        }
                        pending = null;
                    }
                    
                    frameComplete();
                }
                else if (imageConsumer != consumer)
                {
                    throw new IllegalStateException
                        ("Only one consumer allowed for TileImageSource");
                }
            }
        }
        finally
        {
            Debug.lockLeave(this, "addConsumer", null, this);
        }
    }
    
    /** Remove an ImageConsumer (or do nothing if it isn't present). */

    public void removeConsumer(ImageConsumer consumer)
    {
        Debug.lockEnter(this, "removeConsumer", null, this);
        synchronized (this)
        {
            // Once the consumer is removed, later tiles and pixels collect in pending.
            if (imageConsumer == consumer)
                imageConsumer = null;
        }
        Debug.lockLeave(this, "removeConsumer", null, this);
    }

    /** Test whether an ImageConsumer is currently registered. */

    public boolean isConsumer(ImageConsumer consumer)
    {
        boolean result = false;
        Debug.lockEnter(this, "isConsumer", null, this);
        synchronized (this)
        {
            result = (imageConsumer == consumer);
        }
        Debug.lockLeave(this, "isConsumer", null, this);
        return result;
    }

    /** Start sending image to consumer (from scratch) */

    public void startProduction(ImageConsumer consumer)
    {
        // For a consumer that is already registered, this sends nothing new.
        addConsumer(consumer);
    }

    /** Ignored. */

    public void requestTopDownLeftRightResend(ImageConsumer consumer) { }

    /**
     * Incoming tiles correspond directly to the underlying image
     * tessellation.  Edge tiles have extra pixels that never reach
     * the picture.  For efficiency, this low-level interface requires
     * tiles only; non-tile pixel writes require a special call below.
     */

    public void setTile(AppShareTile t)
    {
        setTile(t, true);
    }

    /**
     * Incoming tiles correspond directly to the underlying image
     * tessellation.  Edge tiles have extra pixels that never reach
     * the picture.  For efficiency, this low-level interface requires
     * tiles only.  Non-tile pixel writes require a special call below;
     * @see {@link #frameComplete()}
     */

    public void setTile(AppShareTile t, boolean complete)
    {
        // The tile's absolute row and column are converted to region-relative ones. Tiles outside
        // the region are dropped.
        int r = t.row - row0;
        int c = t.col - col0;
        int[] pixels = t.pixels;

        if (r < 0 || r >= nRows) return;
        if (c < 0 || c >= nCols) return;

        if (AppShareDebug.SHOW_GRID.show())
        {
            Debug.message(this, "setTile", "(" + t.row + "," + t.col +
                                           ") -> (" + r + "," + c + ")");
            // A clone keeps the caller's tile unchanged. XOR with 0xffffff inverts the RGB of the
            // right column and the bottom row and leaves alpha as it is.
            pixels = pixels.clone();
            for (int i = 0; i < TILE_SIZE; i++)
            {
                pixels[i * TILE_SIZE + TILE_SIZE - 1] ^= 0xffffff;
                pixels[TILE_SIZE * (TILE_SIZE - 1) + i] ^= 0xffffff;
            }
        }
                              
        Debug.lockEnter(this, "setTile", null, this);
        synchronized (this)
        {
            if (imageConsumer != null)
                sendTilePixels(r, c, pixels, complete);
            else
            {
                if (pending == null)
                    pending = new Object[nCols * nRows];
                // A stored array must not be shared with the caller's tile, so it is cloned unless
                // the grid code already cloned it.
                if (pixels == t.pixels)
                    pixels = pixels.clone();
                pending[(t.row-row0)*nCols + t.col-col0] = pixels;
            }
        }
        Debug.lockLeave(this, "setTile", null, this);
    }

    /**
     * Update the contents of a rectangular region of the image with
     * a given array of pixels by locking down and translating the appropriate
     * tiles by a copy-down per tile.  Useful for gross changes and locks
     * the victim tiles for the duration.  It only makes sense to use this
     * with a freshly-created TileImageSource that is certain to receive at
     * least one complete tiling of the image before its partial pieces are
     * needed through setTile().
     *
     * @param bounds The rectangular region of the image to set to the pixels.
     * @param data   The row-major array of pixels to replace the region.
     */

    public void setPixels(Rectangle bounds, int[] data)
    {
        setPixels(bounds, data, true);
    }

    /**
     * Update the contents of a rectangular region of the image with
     * a given array of pixels by locking down and translating the appropriate
     * tiles by a copy-down per tile.  Useful for gross changes and locks
     * the victim tiles for the duration.  It only makes sense to use this
     * with a freshly-created TileImageSource that is certain to receive at
     * least one complete tiling of the image before its partial pieces are
     * needed through setTile().
     *
     * @param bounds The rectangular region of the image to set to the pixels.
     * @param data   The raw source pixdata to be copied into the image.
     * @param complete Whether a frameComplete message should be sent after
     *                 the image has been set.
     */

    public void setPixels(Rectangle bounds, int[] data, boolean complete)
    {
        if (bounds == null)
            return;
        if (bounds.isEmpty())
            return;
        if (!region.intersects(bounds))
            return;

        Debug.lockEnter(this, "setPixels", null, this);
        synchronized (this)
        {
            if (imageConsumer != null)
            {
                // With a consumer, bounds are converted to region-relative coordinates and clipped
                // in sendRawPixels.
                sendRawPixels(bounds.x - region.x, bounds.y - region.y,
                              bounds.width, bounds.height, data, complete);
            }
            else
            {
                if (pending == null)
                    pending = new Object[nCols * nRows];
                // Without a consumer, data is cut into tiles on the absolute 16-pixel grid. Parts
                // of a tile outside bounds become background and replace any earlier pending tile
                // whole.
                for (int r = bounds.y / TILE_SIZE;
                     r * TILE_SIZE < bounds.y + bounds.height;
                     r++)
                {
                    for (int c = bounds.x / TILE_SIZE;
                         c * TILE_SIZE < bounds.x + bounds.width;
                         c++)
                    {
                        int x0 = c * TILE_SIZE;
                        int y0 = r * TILE_SIZE;
                        int x = x0;
                        int y = y0;
                        int w = TILE_SIZE;
                        int h = TILE_SIZE;

                        if (x < bounds.x)
                        {
                            w -= bounds.x - x;
                            x = bounds.x;
                        }
                        if (y < bounds.y)
                        {
                            h -= bounds.y - y;
                            y = bounds.y;
                        }

                        if (x >= bounds.x + bounds.width ||
                            y >= bounds.y + bounds.height)
                            continue;

                        w -= Math.max(0, (x + w) - (bounds.x + bounds.width));
                        h -= Math.max(0, (y + h) - (bounds.y + bounds.height));
                        
                        if (w <= 0 || h <= 0)
                            continue;   // should not happen anyway

                        int[] pixels = new int[TILE_SIZE * TILE_SIZE];
                        Arrays.fill(pixels, background);
                        for (int y1 = y; y1 < y + h; y1++)
                        {
                            // For bounds x=20, y=5, width 40 and tile r=0, c=1 (x0=16, y0=0):
                            // x=20, w=12, y=5, h=11. The first row copies from dataIdx 0 to pixIdx
                            // 5*16+4=84.
                            int dataIdx = (y1 - bounds.y) * bounds.width +
                                          x - bounds.x;
                            int pixIdx = (y1 - y0) * TILE_SIZE + x - x0;
                            System.arraycopy(data, dataIdx, pixels, pixIdx, w);
                        }
                        if (r - row0 >= 0 && r - row0 < nRows &&
                            c - col0 >= 0 && c - col0 < nCols)
                            pending[(r-row0) * nCols + c - col0] = pixels;
                    }
                }
            }
        }
        Debug.lockLeave(this, "setPixels", null, this);
    }

    /** Tell the consumer, if any, that a frame is complete. */

    public void frameComplete()
    {
        Debug.lockEnter(this, "frameComplete", null, this);
        synchronized (this)
        {
            if (imageConsumer != null)
                imageConsumer.imageComplete(ImageConsumer.SINGLEFRAMEDONE);
        }
        Debug.lockLeave(this, "frameComplete", null, this);
    }

    /* Send one tile's pixels to the consumer, clipped to the image region */
    private void sendTilePixels(int r, int c, int[] pixels, boolean complete)
    {
        // Edge tiles are clipped. Row 0 and column 0 skip pTop and pLeft, and the last row and
        // column trim pBottom and pRight. The offset skips cut pixels, and the scan size stays 16.
        // With pLeft=4, column 0 gives x=0, w=12, off=4, and column 1 gives x=12.
        int x = c * TILE_SIZE;
        int y = r * TILE_SIZE;
        int w = TILE_SIZE;
        int h = TILE_SIZE;
        int off = 0;
        int len = N_PIXELS;
        if (r == 0)
        {
            y += pTop;
            h -= pTop;
            off += pTop * TILE_SIZE;
        }
        if (c == 0)
        {
            x += pLeft;
            w -= pLeft;
            off += pLeft;
        }
        if (r == nRows - 1)
        {
            h -= pBottom;
        }
        if (c == nCols - 1)
        {
            w -= pRight;
        }
        x -= pLeft;
        y -= pTop;
        if (w > 0 && h > 0 && imageConsumer != null)
        {
            imageConsumer.setPixels(x, y, w, h, model, pixels, off, TILE_SIZE);
        }
        // Runs under this object's lock. frameComplete locks it again, which Java allows for the
        // same thread.
        if (complete) frameComplete();
    }

    private void sendRawPixels(int x, int y, int w, int h, int[] pixels,
                               boolean complete)
    {
        int off = 0;
        int rowLen = w;
        
        // Clipping negative origins moves the offset forward while rowLen keeps the original width
        // as the scan size. For y=-2 and w=10: off=20, and two rows are dropped.
        if (y < 0)
        {
            off -= y * rowLen;
            h += y;
            y = 0;
        }
        if (x < 0)
        {
            off -= x;
            w += x;
            x = 0;
        }
        if (y + h > region.height)
            h = region.height - y;
        if (x + w > region.width)
            w = region.width - x;
        
        if (w > 0 && h > 0)
            imageConsumer.setPixels(x, y, w, h, model, pixels, off, rowLen);
        if (complete) frameComplete();
    }
}

package com.dormelio.compatibility.attendeeService;

import com.dormelio.mediastream.imageprocessing.CompressedTile;
import com.dormelio.mediastream.imageprocessing.ImageUtilities;

import java.awt.Image;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.zip.CRC32;

/**
 * One 16x16 pixel tile of a frame. It holds the raw bytes, a CRC of those bytes and a compressed
 * form that is built on demand.
 */
public class Tile
{
    /**
     * One CRC32 shared by every tile. Each use locks it and resets it after reading, so results
     * never mix.
     */
    private static CRC32 crc;
    private static int DEFAULT_FILL_COLOR = 0xFFFFFFFF;
    
    static
    {
        crc = new CRC32();
    }

    private Point tileLoc;              // tile's location in the frame
    private Integer tileNumber;         // tile's position in the frame
    private byte[] tileData;            // decompressed data
    private CompressedTile compressedTile = null; // compressed data
    private Integer crcValue = null;    // crc of the tile data

    private long tileTime = 0L;
    
    /* constructor */
    public Tile(int x, int y, long time)
    {
        /* the integer form of the tile number */
        tileNumber = new Integer(ImageUtilities.getTileNumberFromPixel(x,y));
        
        /* the point of the upper left corner of the tile in the image */
        tileLoc = ImageUtilities.getPixelFloorFromTileNumber(tileNumber);
        tileTime = time;
        /* but it is empty for now */
        setTileData((int[]) null);

    }
    
    /**
     * Takes another tile's content under a new tile number. The byte array and compressed tile are
     * the same objects, not copies.
     */
    public Tile(Tile tile,Integer tileNbr)
    {
        tileNumber=tileNbr;
        tileLoc = ImageUtilities.getPixelFloorFromTileNumber(tileNumber);
        tileData=tile.tileData;             
        compressedTile=tile.compressedTile; 
        crcValue=tile.crcValue;             
        tileTime = tile.getTileTime();
    }

    public Point getLoc()
    {
        return tileLoc;
    }
    
    public Integer getTileNumber()
    {
        return tileNumber;
    }
    
    public long getTileTime()
    {
        return tileTime;
    }
    
    /* set the tile data and compute the CRC but set the compressed data to null */
    public void setTileData(int[] tileData)
    {
        if (tileData != null)
        {
            // Four bytes per pixel, interleaved, most significant first: 0x11223344 becomes 11 22
            // 33 44.
            this.tileData = new byte[tileData.length * 4];
            int j = 0;
            for (int i = 0; i < tileData.length; i++)
            {
                this.tileData[j++] = (byte) ((tileData[i] >> 24) & 0xFF);
                this.tileData[j++] = (byte) ((tileData[i] >> 16) & 0xFF);
                this.tileData[j++] = (byte) ((tileData[i] >> 8) & 0xFF);
                this.tileData[j++] = (byte) (tileData[i] & 0xFF);
            }

            synchronized(crc)
            {
                /* generate a crc of the data and then clear it because it is reused */
                crc.update(this.tileData);
                // The CRC32 value fits in 32 bits, so the cast keeps it whole, but it may come out
                // negative.
                crcValue = new Integer((int)crc.getValue());
                crc.reset();
            }
        }
        else
        {
            this.tileData = null;
            crcValue = null;
        }

        /* the compressed tile no longer reflects the new tile content */
        compressedTile = null;
    }

    /* set the tile data and compute the CRC but set the compressed data to null */
    public void setTileData(final int[] imageData, final int imageWidth, final int imageHeight) throws IOException
    {
        // Always a full tile of 16 * 16 * 4 = 1024 bytes, even at the right or bottom edge of the
        // image.
        tileData = new byte[16 * 16 * 4];

        int lastX = Math.min(tileLoc.x + 16, imageWidth);
        int lastY = Math.min(tileLoc.y + 16, imageHeight);

        int pixelIndex = 0;
        int pixelCount = (16 * 16);
        int alphaIndex = 0;
        // Planar layout: all 256 alpha bytes come first, then red, green and blue at offsets 256,
        // 512 and 768. This differs from the interleaved order of setTileData(int[]), so the same
        // pixels hash differently in the two forms.
        int redIndex = alphaIndex + pixelCount;
        int greenIndex = redIndex + pixelCount;
        int blueIndex = greenIndex + pixelCount;

        for (int y = tileLoc.y; y < tileLoc.y + 16; y++)
        {
            for (int x = tileLoc.x; x < tileLoc.x + 16; x++)
            {
                int pixel;
                if (x < lastX && y < lastY)
                {
                    pixel = imageData[x + (y * imageWidth)];
                }
                else
                {
                    // Pixels past the image edge are padded with opaque white, so edge tiles
                    // always hash the same way.
                    pixel = DEFAULT_FILL_COLOR;
                }

                tileData[alphaIndex++] = (byte) ((pixel >> 24) & 0xFF);
                tileData[redIndex++] = (byte) ((pixel >> 16) & 0xFF);
                tileData[greenIndex++] = (byte) ((pixel >> 8) & 0xFF);
                tileData[blueIndex++] = (byte) (pixel & 0xFF);
            }
        }

        synchronized(crc)
        {
            /* generate a crc of the data and then clear it because it is reused */
            crc.update(tileData);
            crcValue = new Integer((int)crc.getValue());
            crc.reset();
        }

        /* the compressed tile no longer reflects the new tile content */
        compressedTile = null;
    }
        
    /* set the tile data and compute the CRC but set the compressed data to null */
    public void setTileData(BufferedImage image)
    {
        Point loc = ImageUtilities.getPixelFloorFromTileNumber(tileNumber);
        // Clipped to the image: at loc.x = 624 with an image 630 wide, width is 6. Rows still sit
        // 16 ints apart because of the scan size, and unfilled columns stay 0. Any exception is
        // printed, and the earlier data and CRC are kept.
        int width = Math.min(loc.x + 16, image.getWidth()) - loc.x;
        int height = Math.min(loc.y + 16, image.getHeight()) - loc.y;

        try
        {
            setTileData(image.getRGB(loc.x, loc.y, Math.min(width, 16), Math.min(height, 16), (int[])null, 0, 16));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        /* the compressed tile no longer reflects the new tile content */
        compressedTile = null;
    }


    /* set the time of this tile */    
    public void setTileTime(long time)
    {
        tileTime = time;
    }
    
    /* get the compressed data of this tile */
    public byte[] getCompressedTile()
    {
        /* create it if needed. discard tile data because it can be regenerated. */
        if (compressedTile == null)
        {
            // After the first call the raw bytes are dropped, leaving only the compressed form and
            // the CRC. Any setTileData clears the compressed form, so the next call compresses
            // again.
            compressedTile = ImageUtilities.compressTileData(tileData);
            tileData = null;
        }
        

        return compressedTile.getCompressedTile();
    }
    
    /* get the crc data of this tile */    
    public Integer getTileCRC()
    {
        return crcValue;
    }
    
    /* get an immediate copy of the tile data in an Image object, from its compressed form */
    public Image getTileImage()
    {
        return ImageUtilities.getImageForTile(getCompressedTile());
    }
    
    public String toString()
    {
        return "Tile: CRC: " + crcValue + ", compressedTile: " + compressedTile + ", tileData: " + tileData 
                + ", tileNumber: " + tileNumber + ", tileLoc: " + tileLoc; 
    }
}

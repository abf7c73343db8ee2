package com.dormelio.groupware.whiteboard.module.imageloading;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

public abstract class WBImageUtils
{
    public static final boolean SUPPORT_ANIMATION = true;

    /**
     * Prevent instances.
     */
    private WBImageUtils()
    {
    }

    /**
     * Determine approximate 'distance' between RGB values encoded in int's.
     *
     * @param pixel1 one pixel
     * @param pixel2 other pixel
     * @return the distance between the two pixels, this is the actual distance
     *    squared not the square root of that
     */
    public static int pixelDistance2(int pixel1, int pixel2)
    {
        // Channels come from bits 16-23, 8-15 and 0-7, and alpha is ignored. Pure red against
        // black gives 255*255 = 65025. The maximum, 3*65025 = 195075, fits in an int.
        int dRed = ((pixel1 >> 16) & 255) - ((pixel2 >> 16) & 255);
        int dGrn = ((pixel1 >> 8) & 255) - ((pixel2 >> 8) & 255);
        int dBlu = (pixel1 & 255) - (pixel2 & 255);

        return dRed * dRed + dGrn * dGrn + dBlu * dBlu;
    }

    /**
     * Generate an Image from the foreground pixels that differ from the
     * background; all other pixels become fully transparent.
     *
     * @param foreground The imageBits of the foreground.
     *
     * @param background The imageBits of the background.
     *
     * @param area The smallest bounding rectangle found.
     *
     * @param opaque Receives at index 0 whether the image is opaque.
     *
     * @return The Image based on the clip mask.
     */
    public static Image clipImage(int[] foreground,
            int[] background, Rectangle area, boolean[] opaque)
    {
        // On entry area.width and area.height must be the full image size, and both arrays must
        // hold at least width*height pixels. area is overwritten with the bounding box.
        boolean isOpaque = true;

        // boundArea starts scanning from area.x and area.y, so they must be 0 to cover the whole
        // image.
        area.setLocation(0, 0);

        // Keeps the original row stride, because area shrinks to the bounding box.
        Dimension dim = new Dimension(area.width, area.height);

        boundArea(background, foreground, dim, area);

        // Returns null when every pixel matches the background; opaque is then left untouched.
        if (area.width == 0 || area.height == 0)
        {
            return null;
        }

        BufferedImage resultImage = new BufferedImage(area.width,
                area.height, BufferedImage.TYPE_INT_ARGB);

        int alphaValue;
        int pixel;

        int[] outputRow = new int[area.width];

        for (int y = 0; y < area.height; y++)
        {
            for (int x = 0; x < area.width; x++)
            {
                int srcIndex =
                        (y + area.y) * dim.width + (x + area.x);

                // A squared distance of 9 or less counts as background. For example, 1 in each
                // channel gives 3, and 3 in one channel gives 9.
                if (pixelDistance2(background[srcIndex],
                        foreground[srcIndex]) > 9)
                {
                    alphaValue = 255;
                    pixel = foreground[srcIndex];
                }
                else
                {
                    alphaValue = 0;
                    pixel = 0;
                    // A single background pixel inside the box makes the result non-opaque.
                    isOpaque = false;
                }

                // ARGB
                outputRow[x] = (alphaValue << 24) | (pixel & 0x00FFFFFF);
            }

            // One reused row buffer is written per scanline.
            resultImage.setRGB(0, y, area.width, 1, outputRow,
                    0, area.width);
        }

        if (opaque != null && opaque.length > 0)
        {
            opaque[0] = isOpaque;
        }

        return resultImage;
    }

    /**
     * Use an Image base clip mask.
     *
     * @param imageData The imageBits of the clipart image.
     *
     * @param area The smallest bounding rectangle found.
     *
     * @return The Image based on the clip mask.
     */
    public static Image clipImage(int[] imageData, Rectangle area)
    {
        // Unlike the other overload, area's location is not reset. The scan starts from the x and
        // y passed in, with width and height as the full size.
        Dimension dim = new Dimension(area.width, area.height);

        findOccupiedArea(imageData, dim, area);

        if (area.width == 0 || area.height == 0)
        {
            return null;
        }

        BufferedImage resultImage = new BufferedImage(area.width,
                area.height, BufferedImage.TYPE_INT_ARGB);

        int[] outputRow = new int[area.width];

        for (int y = 0; y < area.height; y++)
        {
            for (int x = 0; x < area.width; x++)
            {
                int srcIndex = (y + area.y) * dim.width + (x + area.x);

                // Pixels are copied unchanged, including their alpha.
                outputRow[x] = imageData[srcIndex];
            }

            resultImage.setRGB(0, y, area.width, 1, outputRow,
                    0, area.width);
        }

        return resultImage;
    }

    /**
     * On entry area.x and area.y are the first column and row to scan, and width and height are
     * exclusive right and bottom limits. Left and right are searched only within the rows found by
     * top and bottom. With one differing pixel at (3,5) in 10x10, the result is x=3, y=5, width=1,
     * height=1. If nothing differs, height ends at 0.
     */
    public static void boundArea(int[] background,
            int[] foreground, Dimension dim, Rectangle area)
    {
        // find the bounding rectangle of the non-matching pixels
        // first Top
        topLoop:
        for (; area.y < area.height; area.y++)
        {
            // Top and bottom scans use every column, not just those from area.x.
            for (int x = 0; x < dim.width; x++)
            {
                int index = area.y * dim.width + x;
                if (pixelDistance2(background[index],
                        foreground[index]) > 9)
                {
                    break topLoop;
                }
            }
        }

        // then Bottom
        bottomLoop:
        for (; area.height > area.y; area.height--)
        {
            for (int x = 0; x < dim.width; x++)
            {
                int index = (area.height - 1) * dim.width + x;
                if (pixelDistance2(background[index],
                        foreground[index]) > 9)
                {
                    break bottomLoop;
                }
            }
        }

        // then Left
        leftLoop:
        for (; area.x < dim.width; area.x++)
        {
            for (int y = area.y; y < area.height; y++)
            {
                int index = y * dim.width + area.x;
                if (pixelDistance2(background[index],
                        foreground[index]) > 9)
                {
                    break leftLoop;
                }
            }
        }

        // then finally, Right
        rightLoop:
        for (; area.width > area.x; area.width--)
        {
            for (int y = area.y; y < area.height; y++)
            {
                int index = y * dim.width + (area.width - 1);
                if (pixelDistance2(background[index],
                        foreground[index]) > 9)
                {
                    break rightLoop;
                }
            }
        }

        // Adjust width and height! (were right and bottom)
        area.height -= area.y;
        // area.width held the exclusive right edge until here, and area.height the exclusive
        // bottom.
        area.width -= area.x;
    }


    /* N.B. note the need for coordinates for JAVA are set to (0, 0) for       */
    /* the top left pixel, so the 'right' edge is 'width - 1' and the          */
    /* 'bottom' is 'height - 1'.                                               */

    public static void findOccupiedArea(int[] imageBytes,
            Dimension dim, Rectangle area)
    {
        // find the bounding rectangle of the non-'alpha == 0' pixels
        // first Top
        topLoop:
        for (; area.y < area.height; area.y++)
        {
            // The same four-sided scan as boundArea, but a pixel counts as occupied when its alpha
            // byte is non-zero.
            for (int x = 0; x < dim.width; x++)
            {
                int index = area.y * dim.width + x;
                // Only the alpha byte is tested: a fully transparent pixel counts as empty
                // whatever its colour.
                if ((imageBytes[index] & 0xff000000) != 0x00000000)
                {
                    break topLoop;
                }
            }
        }

        // then Bottom
        bottomLoop:
        for (; area.height > area.y; area.height--)
        {
            for (int x = 0; x < dim.width; x++)
            {
                int index = (area.height - 1) * dim.width + x;
                if ((imageBytes[index] & 0xff000000) != 0x00000000)
                {
                    break bottomLoop;
                }
            }
        }

        // then Left
        leftLoop:
        for (; area.x < dim.width; area.x++)
        {
            for (int y = area.y; y < area.height; y++)
            {
                int index = y * dim.width + area.x;
                if ((imageBytes[index] & 0xff000000) != 0x00000000)
                {
                    break leftLoop;
                }
            }
        }

        // then finally, Right
        rightLoop:
        for (; area.width > area.x; area.width--)
        {
            for (int y = area.y; y < area.height; y++)
            {
                int index = y * dim.width + (area.width - 1);

                if ((imageBytes[index] & 0xff000000) != 0x00000000)
                {
                    break rightLoop;
                }
            }
        }

        // Adjust width and height! (were right and bottom)
        area.height -= area.y;
        area.width -= area.x;
    }
}

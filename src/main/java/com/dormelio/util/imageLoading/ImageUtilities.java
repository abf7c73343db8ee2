/*
 * Static helpers that crop ARGB pixel arrays to the region that differs from a background or has
 * non-zero alpha, and that convert between Image objects and PNG bytes, JPEG bytes or int pixel
 * arrays. getImageArray yields the pixel arrays that the clipping methods scan. The bound-finding
 * methods use the Rectangle's height and width as exclusive bottom and right edges while scanning,
 * then turn them back into a size.
 */
package com.dormelio.util.imageLoading;

import com.dormelio.compatibility.Utils;
import com.dormelio.util.Debug;
import com.dormelio.util.image.PngEncoder;
import com.sun.jimi.core.Jimi;
import com.sun.jimi.core.JimiWriter;
import com.sun.jimi.core.options.JPGOptions;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class ImageUtilities {
    private ImageUtilities() {
    }

    /**
     * area holds the full image size on entry and the cropped bounds on return. Differing pixels
     * are copied fully opaque, matching pixels become transparent white, and opaque[0], if
     * present, tells whether no pixel was made transparent.
     */
    public static Image clipImage(int[] foreground, int[] background,
                                  Rectangle area, boolean[] opaque) {
        boolean isOpaque = true;

        // Scanning starts at the top-left corner whatever location the caller passed.
        area.setLocation(0, 0);

        // dim keeps the full width as the row stride, since area is narrowed by boundArea.
        Dimension dim = new Dimension(area.width, area.height);

        boundArea(background, foreground, dim, area);

        int[] output = new int[area.width * area.height];

        for (int y = 0; y < area.height; y++) {
            for (int x = 0; x < area.width; x++) {
                int dstIndex = (y * area.width) + x;
                // Maps the cropped pixel back to the full image, whose rows are dim.width long.
                int srcIndex = ((y + area.y) * dim.width) + (x + area.x);

                int tempData;
                int alphaValue;

                if (background[srcIndex] != foreground[srcIndex]) {
                    tempData = foreground[srcIndex];
                    alphaValue = 255;
                } else {
                    tempData = 0x00FFFFFF;
                    alphaValue = 0;
                    isOpaque = false;
                }

                // Keeps only the RGB bits of the source and puts the chosen alpha in the top byte.
                output[dstIndex] = (tempData & 0x00FFFFFF)
                        | (alphaValue << 24);
            }
        }

        Image resultImage = Toolkit.getDefaultToolkit().createImage(
                new MemoryImageSource(area.width, area.height, output, 0, area.width));

        // The flag is written only when the caller supplies a non-empty array.
        if (opaque != null && opaque.length > 0)
            opaque[0] = isOpaque;

        return resultImage;
    }

    /**
     * Crops to the pixels with non-zero alpha, starting the scan from area's current location,
     * with area's width as the row stride.
     */
    public static Image clipImage(int[] imageData, Rectangle area) {
        Dimension dim = new Dimension(area.width, area.height);

        findOccupiedArea(imageData, dim, area);

        int[] output = new int[area.width * area.height];

        for (int y = 0; y < area.height; y++) {
            for (int x = 0; x < area.width; x++) {
                int dstIndex = (y * area.width) + x;
                int srcIndex = ((y + area.y) * dim.width) + (x + area.x);

                output[dstIndex] = imageData[srcIndex];
            }
        }

        Image resultImage = Toolkit.getDefaultToolkit().createImage(
                new MemoryImageSource(area.width, area.height, output, 0, area.width));

        return resultImage;
    }

    /**
     * Moves the top edge down and the bottom, left and right edges in past rows or columns where
     * background and foreground match everywhere. For example, in a 10x10 image whose differences
     * lie in rows 2 to 4 and columns 3 to 6, the result is x=3, y=2, width 4, height 3. If nothing
     * differs, the result is 0x0.
     */
    public static void boundArea(int[] background, int[] foreground,
                                 Dimension dim, Rectangle area) {
        findTop: while (area.y < area.height) {
            for (int x = 0; x < dim.width; x++) {
                int index = (area.y * dim.width) + x;
                if (background[index] != foreground[index])
                    break findTop;
            }

            area.y++;
        }

        findBottom: while (area.height > area.y) {
            for (int x = 0; x < dim.width; x++) {
                int index = ((area.height - 1) * dim.width) + x;
                if (background[index] != foreground[index])
                    break findBottom;
            }

            area.height--;
        }

        findLeft: while (area.x < dim.width) {
            // Column scans check only the rows still inside the top and bottom bounds found above.
            for (int y = area.y; y < area.height; y++) {
                int index = (y * dim.width) + area.x;
                if (background[index] != foreground[index])
                    break findLeft;
            }

            area.x++;
        }

        findRight: while (area.width > area.x) {
            for (int y = area.y; y < area.height; y++) {
                int index = (y * dim.width) + area.width - 1;
                if (background[index] != foreground[index])
                    break findRight;
            }

            area.width--;
        }

        // Converts the exclusive bottom and right edges back to a height and width.
        area.height -= area.y;
        area.width -= area.x;
    }

    /**
     * Same narrowing as boundArea, but a pixel counts as occupied when its alpha byte is non-zero.
     */
    public static void findOccupiedArea(int[] imageBytes, Dimension dim,
                                        Rectangle area) {
        findTop: while (area.y < area.height) {
            for (int x = 0; x < dim.width; x++) {
                int index = (area.y * dim.width) + x;
                if ((imageBytes[index] & 0xFF000000) != 0)
                    break findTop;
            }

            area.y++;
        }

        findBottom: while (area.height > area.y) {
            for (int x = 0; x < dim.width; x++) {
                int index = ((area.height - 1) * dim.width) + x;
                if ((imageBytes[index] & 0xFF000000) != 0)
                    break findBottom;
            }

            area.height--;
        }

        findLeft: while (area.x < dim.width) {
            for (int y = area.y; y < area.height; y++) {
                int index = (y * dim.width) + area.x;
                if ((imageBytes[index] & 0xFF000000) != 0)
                    break findLeft;
            }

            area.x++;
        }

        findRight: while (area.width > area.x) {
            for (int y = area.y; y < area.height; y++) {
                int index = (y * dim.width) + area.width - 1;
                if ((imageBytes[index] & 0xFF000000) != 0)
                    break findRight;
            }

            area.width--;
        }

        area.height -= area.y;
        area.width -= area.x;
    }

    /**
     * Returns null after printing the stack trace if encoding throws; compression is passed
     * unchanged to PngEncoder.
     */
    public static byte[] createPNGImage(Image renderedImage, int compression) {
        byte[] bytesCompressed = null;

        try {
            PngEncoder encoder = new PngEncoder(renderedImage, true, 0, compression);
            bytesCompressed = encoder.pngEncode(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bytesCompressed;
    }

    /**
     * Encodes through a Jimi JPEG writer at the given quality; any Throwable, including Errors,
     * yields null.
     */
    public static byte[] createJPEGImage(Image renderedImage, int quality) {
        byte[] bytesCompressed = null;
        try {

            ByteArrayOutputStream bo = new ByteArrayOutputStream();

            JPGOptions jopts = new JPGOptions();
            jopts.setQuality(quality);
            JimiWriter jw = Jimi.createJimiWriter("image/jpeg", bo);
            jw.setOptions(jopts);
            jw.setSource(renderedImage);
            jw.putImage(bo);

            bo.flush();
            bo.close();

            bytesCompressed = bo.toByteArray();

        } catch (Throwable e) {
            e.printStackTrace();

            bytesCompressed = null;
        }
        return bytesCompressed;
    }

    /**
     * Picks the decoder from the pathname's MIME type and returns null if decoding throws or the
     * image never finishes loading.
     */
    public static Image makeImage(byte[] imageBytes, String pathname) {
        Image image = null;
        try {
            String mimeType = ImageFileFilter.getMimeType(pathname);
            image = Jimi.getImage(new ByteArrayInputStream(imageBytes), mimeType);

            if (!Utils.waitForImage(image))
                image = null;
        } catch (Exception ex) {
            image = null;
        }

        return image;
    }

    /**
     * Reads the size without an observer, so the image must already be loaded. PixelGrabber fills
     * the array in the default ARGB layout that the clipping methods expect.
     */
    public static int[] getImageArray(Image image) {
        int imgW = image.getWidth(null);
        int imgH = image.getHeight(null);
        int[] imageArray = new int[imgW * imgH];
        PixelGrabber imagegrabber = new PixelGrabber(image, 0, 0, imgW, imgH,
                imageArray, 0, imgW);
        try {
            imagegrabber.grabPixels();
        } catch (InterruptedException ex) {
            Debug.exception(ImageUtilities.class, "getImageArray", ex, true);
        }

        return imageArray;
    }

}

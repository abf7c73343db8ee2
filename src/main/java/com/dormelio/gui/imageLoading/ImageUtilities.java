package com.dormelio.gui.imageLoading;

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
import java.io.InputStream;

/**
 * Static helpers for cropping pixel arrays, encoding images as PNG or JPEG, and decoding image
 * bytes. The class cannot be instantiated.
 */
public class ImageUtilities
{
	/**
	 * Lowest and highest PNG compression levels. createPNGImage passes its level on without
	 * checking it against these.
	 */
	public static final int MIN_PNG_COMPRESSION = 0;
	public static final int MAX_PNG_COMPRESSION = 9;

	private ImageUtilities () {}

	/**
 	 * This method takes two arrays of integers corresponding to RGB pixels.  One
     * of the arrays should be the base image and the other should be the base image
     * with an overlay added.  This method compares the two and removes the base
     * image definition leaving only the overlay.  This method requires two parallel
     * arrays and compares them pixel by pixel.
     *
     * @param foreground The array of RGB pixels of the base image with an overlay.
     * @param background The array of RGB pixels of the base image.
     * @param area The Rectangle representing the dimensions of the original
     * image.  The following attributes are used in this method: width, height.
     * On return it holds the bounds of the overlay.
     * @param opaque If not null or empty, its first element is set to whether
     * every pixel of the result is opaque.
     *
     * @return Image An image with only the overlay and a transparent background.
     */
	public static Image clipImage (
            int[] foreground,
            int[] background,
            Rectangle area,
            boolean[] opaque)
    {
        Image retval;
        boolean isOpaque = true;
        //Dimension of the full image
        area.setLocation(0,0);
        // dim keeps the full image size while boundArea shrinks area. Source indexes must
        // therefore use dim.width, never area.width. The location is reset to 0,0 above because
        // boundArea starts its scans at area.x and area.y.
        Dimension dim = new Dimension(area.width, area.height);

        //Find occupied area of annotation
        boundArea(background, foreground, dim, area);

        //Copy only the occupied area into the output array
        int[] output = new int[area.width * area.height];
        int tempData = 0;
        int alphaValue = 0;
        int srcIndex = 0;
        int dstIndex = 0;

        for (int y = 0; y < area.height; y++)
        {
            for (int x = 0; x < area.width; x++)
            {
                dstIndex = y * area.width + x;
                // Maps the output pixel back into the full image. Example: with dim.width 100 and
                // area at (10,5), output pixel (0,0) reads source index 5*100+10 = 510.
                srcIndex = ((y + area.y) * dim.width) + (x + area.x);

                // A pixel that differs keeps the foreground RGB with alpha forced to 0xFF. An
                // unchanged pixel becomes transparent white. Example: a differing foreground pixel
                // 0x80336699 gives 0xFF336699.
                if(background[srcIndex] != foreground[srcIndex])
                {
                    tempData = foreground[srcIndex];
                    alphaValue = 0x000000FF;
                }
                else
                {
                    tempData = 0x00FFFFFF;
                    alphaValue = 0x00000000;
                    // A single unchanged pixel inside the bounds is enough to report the result as
                    // not opaque.
                    isOpaque = false;
                }

                output[dstIndex] = ((alphaValue << 24) | (tempData & 0x00FFFFFF));
            }
        }

        // Identical inputs leave area at 0 by 0, so output is empty here.
        retval = Toolkit.getDefaultToolkit().createImage(new MemoryImageSource(area.width, area.height,
            output, 0, area.width));

        // opaque is an out parameter. A null or empty array means the caller does not want the
        // flag.
        if(opaque != null && opaque.length > 0)
        {
            opaque[0] = isOpaque;
        }

        return retval;
    }

    /**
     * This method takes a single array of integers corresponding to ARGB pixels
     * and crops it to the smallest area that contains every pixel whose
     * alpha value is not zero.
     *
     * @param imageData The array of ARGB pixels of the image.
     * @param area The Rectangle representing the dimensions of the original
     * image.  The following attributes are used in this method: width, height.
     * On return it holds the bounds of the occupied area.
     *
     * @return Image An image of the occupied area only.
     */
	public static Image clipImage (
            int[] imageData,
            Rectangle area)
    {
        Image retval;

        //Dimension of the full image
        area.setLocation(0,0);
        Dimension dim = new Dimension(area.width, area.height);

        //Find occupied area of annotation
        findOccupiedArea(imageData, dim, area);

        //Copy only the occupied area into the output array
        int[] output = new int[area.width * area.height];
        int tempData = 0;
        int srcIndex = 0;
        int dstIndex = 0;

        for (int y = 0; y < area.height; y++)
        {
            for (int x = 0; x < area.width; x++)
            {
                dstIndex = y * area.width + x;
                srcIndex = ((y + area.y) * dim.width) + (x + area.x);

                // Pixels are copied unchanged, alpha included, so partly transparent pixels stay
                // partly transparent.
                output[dstIndex] = imageData[srcIndex];
            }
        }

        retval = Toolkit.getDefaultToolkit().createImage(new MemoryImageSource(area.width, area.height,
            output, 0, area.width));
        return retval;
    }

	/**
     * Find the topmost,bottom most,left most and right most pixels that are different
     * in the base image and the overlay of a given size.  These four locations
     * contain pixels outside which the base image pixels and the overlay pixels
     * are identical.   Specifying an area within this area will lose the
     * information of the annotation as this information will exist outside
     * this area.
     *
     * @param background The array of RGB pixels of the base image.  This
     * image does not have any annotation on it.
     * @param foreground The array of RGB pixels of the base image.  This
     * image has the overlay.
     * @param dim The Dimension representing the size of the original image.
     * @param area Receives the bounds of the differing pixels.
     */
	public static void boundArea(
                    int[] background,
                    int[] foreground,
                    Dimension dim,
                    Rectangle area)
    {
        //Find topmost pixel
        Outer: while(area.y < area.height)
        {
            // During the scans, area.height and area.width act as exclusive bottom and right edges
            // rather than sizes. They become sizes again only at the end.
            int index = 0;
            for(int x = 0; x < dim.width; x++)
            {
                index = (area.y * dim.width) + x;
                if(background[index] != foreground[index])
                {
                    break Outer;
                }
            }

            area.y++;
        }

        //Find bottommost pixel
        Outer: while(area.height > area.y)
        {
            int index = 0;
            for(int x = 0; x < dim.width; x++)
            {
                // Rows are tested from the bottom up. The loop condition stops at the top row
                // already found.
                index = ((area.height - 1) * dim.width) + x;
                if(background[index] != foreground[index])
                {
                    break Outer;
                }
            }

            area.height--;
        }

        //Find leftmost pixel
        Outer: while(area.x < dim.width)
        {
            int index = 0;
            // Top and bottom are narrowed first, so the column scans only visit the rows that can
            // hold differences. If no row differed, this range is empty: area.x runs to dim.width
            // and the right-edge loop exits at once.
            for(int y = area.y; y < area.height; y++)
            {
                index = (y * dim.width) + area.x;
                if(background[index] != foreground[index])
                {
                    break Outer;
                }
            }

            area.x++;
        }

        //Find rightmost pixel
        Outer: while(area.width > area.x)
        {
            int index = 0;
            for(int y = area.y; y < area.height; y++)
            {
                index = (y * dim.width) + (area.width - 1);
                if(background[index] != foreground[index])
                {
                    break Outer;
                }
            }

            area.width--;
        }

        // Converts edges back to sizes. Example: in a 100x80 image with differences only in rows
        // 10 to 19 and columns 30 to 49, y=10 and the bottom edge 20 give height 10, while x=30
        // and the right edge 50 give width 20. Identical arrays give width and height 0.
        area.height -= area.y;
        area.width -= area.x;
    }

    /**
     * Find the topmost,bottom most,left most and right most pixels whose
     * alpha value is not zero.
     *
     * @param imageBytes The array of ARGB pixels of the image.
     * @param dim The Dimension representing the size of the original image.
     * @param area Receives the bounds of the occupied pixels.
     */
	public static void findOccupiedArea(
                    int[] imageBytes,
                    Dimension dim,
                    Rectangle area)
    {
        //Find topmost pixel
        Outer: while(area.y < area.height)
        {
            // This uses the same edge scheme as boundArea: height and width hold exclusive edges
            // until the final subtraction.
            int index = 0;
            for(int x = 0; x < dim.width; x++)
            {
                index = (area.y * dim.width) + x;
                // A pixel counts as occupied when its alpha byte is non-zero. Its colour bits are
                // ignored.
                if((imageBytes[index] & 0xFF000000) != 0)
                {
                    break Outer;
                }
            }

            area.y++;
        }

        //Find bottommost pixel
        Outer: while(area.height > area.y)
        {
            int index = 0;
            for(int x = 0; x < dim.width; x++)
            {
                index = ((area.height - 1) * dim.width) + x;
                if((imageBytes[index] & 0xFF000000) != 0)
                {
                    break Outer;
                }
            }

            area.height--;
        }

        //Find leftmost pixel
        Outer: while(area.x < dim.width)
        {
            int index = 0;
            for(int y = area.y; y < area.height; y++)
            {
                index = (y * dim.width) + area.x;
                if((imageBytes[index] & 0xFF000000) != 0)
                {
                    break Outer;
                }
            }

            area.x++;
        }

        //Find rightmost pixel
        Outer: while(area.width > area.x)
        {
            int index = 0;
            for(int y = area.y; y < area.height; y++)
            {
                index = (y * dim.width) + (area.width - 1);
                if((imageBytes[index] & 0xFF000000) != 0)
                {
                    break Outer;
                }
            }

            area.width--;
        }

        // Fully transparent input ends with width and height 0.
        area.height -= area.y;
        area.width -= area.x;
    }

    /**
     *
     *  A Utility method that takes an Image,
     *  encodes it as PNG and returns the
     *  resulting byte array.
     *
     *  @param renderedImage Image to be processed.
     *  @param compression PNG compression level.
     *  @return the byte array that contains the PNG image,
     *  null if an error occurs.
     */
    public static byte[] createPNGImage (Image renderedImage,int compression)
    {
        byte[] bytesCompressed = null;

        try
        {
            // Any exception is printed and null is returned, so callers must check the result.
            PngEncoder encoder = new PngEncoder(renderedImage,true,0,compression);
            bytesCompressed = encoder.pngEncode(true);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return bytesCompressed;
    }

    /**
     *   Takes an image tries to create a JPEG compressed byte array using
     * the quality setting provided.
     *
     *  @param renderedImage Image to be processed.
     * 	@param quality integer only between 0 and 100 (0 being the smallest
     * 	size and lowest quality, 100 being the largest size and best quality
     *  @return the byte array that contains the JPEG image.  null is returned
     * 	if an error occurs for it failing to create the byte array.
     */
    public static byte[] createJPEGImage (Image renderedImage, int
            quality)
    {
        byte[] bytesCompressed = null;
        try
        {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            JPGOptions jopts = new JPGOptions();
            // quality is handed to Jimi unchecked.
            jopts.setQuality(quality);
            JimiWriter jw = Jimi.createJimiWriter("image/jpeg", bo);
            jw.setOptions(jopts);
            jw.setSource(renderedImage);
            jw.putImage(bo);
            bo.flush();
            bo.close();
            // toByteArray still works after close, because closing a ByteArrayOutputStream has no
            // effect.
            bytesCompressed = bo.toByteArray();
        }
        catch(Throwable ex)
        {
            ex.printStackTrace();
            bytesCompressed = null;
        }

        return bytesCompressed;
    }

    /**
     *  Creates a image from a byte buffer
     *  of the given mimetype with the jimi toolkit.
     *  if the mimetype has a value of: image/gif
     *  then use the default toolkit.
     *
     *  @param mime String of the mimetype.
     *  @param imageBytes byte array that contains the image.
     *  @return Image, or null if an error occurs.
     */
    public static Image makeImage (String mime, byte[] imageBytes)
    {
        Image image = null;
        try
        {
            // A null mime throws NullPointerException here, and the catch turns it into a null
            // result.
            if(mime.equals("image/gif"))
            {
                image = Toolkit.getDefaultToolkit().createImage(imageBytes);
            }
            else
            {
                image = Jimi.getImage(new ByteArrayInputStream(imageBytes), mime);
            }
           if (!Utils.waitForImage(image))
           {
                image = null;
           }
        }
        catch(Exception ex)
        {
            image = null;
        }

        return image;
    }

    /**
     *  Create an image from a byte array,
     *  Uses the file extension of the filename
     *  passed to get a mimetype,
     *  creates an image with the Jimi toolkit
     *  and returns that image.
     *
     *  @param imageBytes byte array that represents the image.
     *  @param fileName the string name of the file,
     *         the file extension should determine the
     *         mimetype of this file.
     *  @return Tries to return some form of Image object with
     *  some representation of the image data, returns null
     *  if an error occurs.
     */
    public static Image makeImage (byte[] imageBytes, String fileName)
    {
        Image image = null;
        try
        {
            String mimeType = ImageFileFilter.getMimeType(fileName);
            // GIF is not routed to the AWT toolkit here. Every type goes through Jimi, using the
            // type derived from the file name.
            image = Jimi.getImage(new ByteArrayInputStream(imageBytes), mimeType);
            if (!Utils.waitForImage(image))
            {
                image = null;
            }
        }
        catch(Exception ex)
        {
            image = null;
        }
        return image;
    }

    /**
     *  Create an 1 demensional array of
     *  ARGB pixel values representing the image.
     *  @param image
     *  @return int[].
     */
    public static int[] getImageArray(Image image)
    {
       //Retrieve image data by converting image into integer array
       //of size image's width and height.
       int imgW = image.getWidth(null);
       // The image must already be loaded, because getWidth and getHeight with a null observer
       // return -1 while the size is still unknown.
       int imgH = image.getHeight(null);

       int [] imageArray = new int[imgW * imgH];
       // PixelGrabber fills the array in the default ARGB model, row by row, with a scan width of
       // imgW.
       PixelGrabber imagegrabber = new PixelGrabber(image, 0, 0, imgW,
            imgH, imageArray, 0, imgW);

       try
       {
           imagegrabber.grabPixels();
       }
       catch (InterruptedException ex)
       {
           // On interruption the error is logged, and the array is returned as far as it was
           // filled.
           Debug.exception(ImageUtilities.class, "getImageArray", ex, true);
       }

       return  imageArray;
    }

    /*
     * Returns an image that was created from
     * a byte array created from an input stream.
     * If successful an Image is returned and
     * if a failure occurs a null value is returned.
     */
    public static Image getPictImage(InputStream is)
    {
        try
        {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int length;
            while ((length = is.read(buffer)) != -1)
            {
                bo.write(buffer, 0, length);
            }
            byte[] imageBytes = bo.toByteArray();

            // The stream data gets 512 zero bytes in front before conversion. convertPICT returns
            // null when PICT support is unavailable.
            byte[] paddedImageBytes = PICTImporter.padHeader(imageBytes);
            return PICTImporter.convertPICT(paddedImageBytes);
        }
        catch(Exception ex)
        {
            // Any failure is logged and null is returned.
            Debug.exception(ImageUtilities.class, "getPictImage", ex, true);
		}

        return null;
    }
}

package com.dormelio.gui.imageLoading;

import com.dormelio.compatibility.Utils;
import com.dormelio.util.Debug;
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

/** Utility class for basic operations on Loaded Images. */
public class ImageUtilities {

   /** Private constructor for a Utility class. */
   private ImageUtilities() {}

   /** Legal Range for PNG compression parameter, at least 0 */
   public static final int MAX_PNG_COMPRESSION = 9;
   public static final int MIN_PNG_COMPRESSION = 0;

   /**
    * Clips the bounds of an image from an array of int's, using the
    * supplied background bytes in comparison to rendering outside the
    * bounds truly occupied.  The input background data is compared to
    * the foreground pixel information, and bounding areas of transparency
    * are trimmed until an occupied image is reached.
    *
    * @param background Raw integer information for a blank image.
    * @param foreground Raw integer information for an image containing exactly
    *                   one object in any form.
    * @param area       the area of the background and foreground images,
    *                   expressed as a dimension with a square starting point of 0,0.
    *                   This routine will return the bounds of the occupied area
    *                   within the area as its top-left x,y position and width, height.
    * @param opaque     an optional parameter that allows the caller to get
    *                   information about the opaqueness of the returned image.  Pass null
    *                   here if you don't care about this information; otherwise, pass a
    *                   boolean[] of at least one element.  On return, its first
    *                   element is set to true if foreground != background
    *                   for every pixel in the resulting image (meaning the resulting image
    *                   contains no transparent pixels).
    * @return An Image formatted from the provided arrays, trimming the
    *         total dimensions of the background image to just the bounds of the
    *         foreground image (as compared to the foreground).
    */
   public static Image clipImage(final int[] foreground,
                                 final int[] background,
                                 final Rectangle area,
                                 final boolean[] opaque)
   {
      boolean isOpaque = true;
      // Any offset the caller passes in is discarded. area.width and area.height must be the full
      // image size. On return, area holds the occupied bounds.
      area.setLocation(0, 0);

      // dim keeps the full size, because boundArea() changes area and the source row stride is
      // still needed.
      final Dimension dim = new Dimension(area.width, area.height);
      boundArea(background, foreground, dim, area);

      // If foreground equals background everywhere, area ends up 0x0 and a zero-sized image is
      // produced.
      final int[] output = new int[area.width * area.height];

      for (int y = 0; y < area.height; y++) {
         for (int x = 0; x < area.width; x++) {
            final int  dstIndex = y * area.width + x;
            // Source rows use the full-image stride. With dim.width 100 and area at (10,5), output
            // pixel (0,0) reads source index 5*100+10 = 510.
            final int srcIndex = (y + area.y) * dim.width + (x + area.x);

            final int tempData;
            final int alphaValue;
            // A pixel that differs from the background keeps its RGB with alpha forced to 0xff. A
            // matching pixel becomes fully transparent white.
            if (background[srcIndex] != foreground[srcIndex]) {
               tempData = foreground[srcIndex];
               alphaValue = 0xff;
            } else {
               tempData = 0xffffff;
               alphaValue = 0x00;
               isOpaque = false;
            }

            output[dstIndex] = (tempData & 0xffffff) | (alphaValue << 24);
         }
      }

      final Image resultImage = Toolkit.getDefaultToolkit().
          createImage(new MemoryImageSource(area.width, area.height, output, 0, area.width));

      if (opaque!=null && opaque.length>0) {
         opaque[0] = isOpaque;
      }

      return resultImage;
   }

   /**
    * Clips the bounds of an image from an array of int's, occuping
    * some non-transparent space with respect to the alpha channel.  Use the
    * routine above to clip borders around image whose bounds are unknown.
    *
    * @param imageData Raw integer information for an image containing exactly
    *                  one object in any form.
    * @param area The area of the image, expressed as a dimension with
    *        square starting point of 0,0.  This routine will return
    *        the bounds of the occupied area within the image bounds as
    *        it's top-left x,y position, and width & height.
    *
    * @return An image formatted from the provided arrays, trimming the
    * total dimensions of the image to just the bounds of the
    * non-transparent image information within.
    */
   public static Image clipImage(final int[] imageData,
                                 final Rectangle area)
   {
      // area is not reset here, so it must start at 0,0 with the full image size.
      final Dimension dim = new Dimension(area.width, area.height);
      ImageUtilities.findOccupiedArea(imageData, dim, area);

      final int[] output  = new int[area.width * area.height];

      for (int y = 0; y < area.height; y++) {
         for (int x = 0; x < area.width; x++) {
            final int  dstIndex = y * area.width + x;
            final int srcIndex = (y + area.y) * dim.width + (x + area.x);

            output[dstIndex] = imageData[srcIndex];
         }
      }

      final Image resultImage = Toolkit.getDefaultToolkit().
          createImage(new MemoryImageSource(area.width, area.height, output, 0, area.width));

      return resultImage;
   }

   /**
    * Routine for scanning two image areas on the outside edges and determining
    * the occupied area of the image.  Algorithm is brute force... start at
    * the borders, and loop inward until nonblank data is found on each edge.
    *
    * @param background A Background Image, of the same size and resolution
    *                   as the foregrounded image to crop.
    * @param foreground A Foreground Image, of the same size and resolution
    *                   of the background image.
    * @param dim A Dimension representing the dimensions of the background
    *            and foreground images.
    * @param area A Rectangle representing the desired area on the foreground
    *             to claim as occupied.   The Rectangle will be resized
    *             such that the top/bottom & left/right displacements are
    *             consistent with the distance of the received area.x,
    *             area.y values to the bounds of occupied area.
    */
   public static void boundArea(final int [] background,
                                final int [] foreground,
                                final Dimension dim,
                                final Rectangle area)
   {
      // During the scans, area.height and area.width serve as exclusive bottom and right edges.
      // They turn back into sizes at the end. Rows are checked across the full dim.width, and
      // columns only within the rows that were kept. For example, on a 10x10 image whose
      // differences lie in rows 2..4 and columns 3..6, the result is y=2, height=3, x=3, width=4.
      topScan:
      while (area.y < area.height) {
         for (int x = 0; x < dim.width; x++) {
            final int index = area.y * dim.width + x;
            if (background[index] != foreground[index]) {
               break topScan;
            }
         }
         area.y++;
      }

      bottomScan:
      while (area.height > area.y) {
         for (int x = 0; x < dim.width; x++) {
            final int index = (area.height - 1) * dim.width + x;

            if (background[index] != foreground[index]) {
               break bottomScan;
            }
         }
         area.height--;
      }

      // The left scan is bounded by dim.width, so it also ends when every row was removed.
      leftScan:
      while (area.x < dim.width) {
         for (int y = area.y; y < area.height; y++) {
            final int index  = y * dim.width + area.x;
            if (background[index] != foreground[index]) {
               break leftScan;
            }
         }
         area.x++;
      }

      rightScan:
      while (area.width > area.x) {
         for (int y = area.y; y < area.height; y++) {
            final int index = y * dim.width + (area.width - 1);
            if (background[index] != foreground[index]) {
               break rightScan;
            }
         }
         area.width--;
      }

      area.height -= area.y;
      area.width -= area.x;
   }

   /**
    * Routine for determining the occupied area of a Transparent image, based on the
    * alpha channel.  Algorithm is brute force... start at the borders, and
    * loop inward until blank data is no longer found.... using the alpha-value
    * contents of the provided image to make an occupied area determination.
    *
    * @param imageBytes Raw integer pixel data of the image.
    *
    * @param dim A Dimension representing the dimensions of the image.
    * @param area A Rectangle representing the desired area on the foreground
    *             to claim as occupied.   The Rectangle will be resized
    *             such that the top/bottom & left/right displacements are
    *             consistent with the distance of the received area.x,
    *             area.y values to the bounds of occupied area.
    */
   public static void findOccupiedArea(final int [] imageBytes,
                                       final Dimension dim,
                                       final Rectangle area)
   {
      // Same scan as boundArea(), but a pixel counts as occupied when its alpha byte is nonzero.
      topScan:
      while (area.y < area.height) {
         for (int x = 0; x < dim.width; x++) {
            final int index = area.y * dim.width + x;
            if((imageBytes[index] & 0xff000000) != 0) {
               break topScan;
            }
         }
         area.y++;
      }

      bottomScan:
      while (area.height > area.y) {
         for (int x = 0; x < dim.width; x++) {
            final int index = (area.height - 1) * dim.width + x;

            if((imageBytes[index] & 0xff000000) != 0) {
               break bottomScan;
            }
         }
         area.height--;
      }

      leftScan:
      while (area.x < dim.width) {
         for (int y = area.y; y < area.height; y++) {
            final int index  = y * dim.width + area.x;
            if((imageBytes[index] & 0xff000000) != 0) {
               break leftScan;
            }
         }
         area.x++;
      }

      rightScan:
      while (area.width > area.x) {
         for (int y = area.y; y < area.height; y++) {
            final int index = y * dim.width + (area.width - 1);
            if((imageBytes[index] & 0xff000000) != 0) {
               break rightScan;
            }
         }
         area.width--;
      }

      area.height -= area.y;
      area.width -= area.x;
   }


   /**
    * Generates a PNG image from the received renderedImage.
    *
    * @param renderedImage The image to process into a PNG of the specified
    *        compression.
    *
    * @param compression The compression factor, must be in the range
    *        {@value #MIN_PNG_COMPRESSION} (best speed) to
    *        {@value #MAX_PNG_COMPRESSION} (best compression)
    *
    * @return a byte array containing the PNG image.  null
    *         will be returned if any kind of error occurs.
    */
   public static byte[] createPNGImage(final java.awt.Image renderedImage, final int compression) {
      byte [] bytesCompressed = null;
      try {
         // compression is not range-checked here. Any failure in encoding returns null.
         final PngEncoder encoder = new PngEncoder(renderedImage, true, 0, compression);

         bytesCompressed = encoder.pngEncode(true);
      }
      catch (Exception e) { e.printStackTrace(); }

      return bytesCompressed;
   }

   /**
    * Creates a JPEG rendering of a source image.
    *
    * @param renderedImage The source image
    * @param quality Compression quality.
    *
    * @return a byte array containing the JPEG image.  null
    *         will be returned if any kind of error occurs.
    */
   public static byte [] createJPEGImage(final Image renderedImage, final int quality) {
      byte [] bytesCompressed = null;
      try {
         final ByteArrayOutputStream bo  = new ByteArrayOutputStream();
         final JPGOptions jopts = new JPGOptions();
         jopts.setQuality(quality);

         // The JPEG is written entirely in memory. Any Throwable, including an Error, yields null.
         final JimiWriter jw = Jimi.createJimiWriter("image/jpeg", bo);
         jw.setOptions(jopts);
         jw.setSource(renderedImage);
         jw.putImage(bo);
         bo.flush();
         bo.close();
         bytesCompressed = bo.toByteArray();
      }
      catch (Throwable e) {
         e.printStackTrace();
         bytesCompressed = null;
      }

      return bytesCompressed;
   }

   /**
    * Creates an image from an image file in byte format
    *
    * @param mime The mime type of the image file
    * @param imageBytes The actual bytes of the image
    *
    * @return The image from the given file or null if it's not a valid image
    */
   public static java.awt.Image makeImage(final String mime, final byte [] imageBytes) {
      java.awt.Image image = null;
      try {
         // GIFs use the AWT toolkit and other types use Jimi. An image that fails to finish
         // loading yields null.
         if (mime.equals("image/gif")) {
            image = Toolkit.getDefaultToolkit().createImage(imageBytes);
         }
         else {
            image = Jimi.getImage(new ByteArrayInputStream(imageBytes), mime);
         }
         if(!Utils.waitForImage(image)) {
            image = null;
         }
      }
      catch (Exception ex) {
         image = null;
      }

      return image;
   }

   /**
    * Creates an image from an image file in byte format
    *
    * @param imageBytes The actual bytes of the image
    * @param fileName The filename is needed to better identify the bytes
    *
    * @return The image from the given file or null if it's not a valid image
    */
   public static java.awt.Image makeImage(final byte [] imageBytes, final String fileName) {
      java.awt.Image image = null;
      try {
         // The MIME type comes from the file name, and every type, GIF included, is decoded by
         // Jimi.
         String mimeType = ImageFileFilter.getMimeType(fileName);
         image = Jimi.getImage(new ByteArrayInputStream(imageBytes), mimeType);
         
         if(!Utils.waitForImage(image)) {
            image = null;
         }
      }
      catch (Exception ex) {
         image = null;
      }

      return image;
   }

   /**
    * Returns an array of ints representing the image
    *
    * @param image The image from which to get the array
    *
    * @return The int array of the image's pixels
    */
   public static int[] getImageArray(Image image) {
      // The image must already be loaded so its size is known. The array holds w*h pixels in
      // row-major order, in the default RGB model.
      int imgW = image.getWidth(null);
      int imgH = image.getHeight(null);
      int[] imageArray = new int[imgW*imgH];
      PixelGrabber imagegrabber= new PixelGrabber(image, 0, 0, imgW, imgH, imageArray, 0, imgW);

      try {
         imagegrabber.grabPixels();
      }
      catch (InterruptedException ex) {
         Debug.exception(imageUtilitiesClass == null ?
             (imageUtilitiesClass = classForName("com.dormelio.gui.imageLoading.ImageUtilities")) :
             imageUtilitiesClass, "getImageArray", ex, true);
      }

      return imageArray;
   }

   /**
    * Filled the first time a pixel grab is interrupted.
    */
   static Class imageUtilitiesClass;
   
   static Class classForName(String className)
   {
      try {
         return Class.forName(className);
      }
      catch (ClassNotFoundException e) {
         throw new NoClassDefFoundError(e.getMessage());
      }
   }
}

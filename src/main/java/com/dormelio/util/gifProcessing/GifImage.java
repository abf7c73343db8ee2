package com.dormelio.util.gifProcessing;

import com.dormelio.compatibility.Utils;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;

/**
 * One frame of a GIF. Keeps the encoded bytes and a raster the size of the logical screen, with
 * this frame layered over the previous frame's raster.
 */
public class GifImage
{
   // The mime type of the underlying image data
   private String mimeType;
   // The (binary) image data contained within this GifImage
   private byte[] imageData;
   // The raster
   private int[] raster = null;
   // The left position in the container of this GifImage
   private int left;
   // The top position in the container of this GifImage
   private int top;
   // The width of this Gif image
   private int width;
   // The height of this Gif image
   private int height;
   // The width of the logical display area (MAY be different from image width!)
   private int logicalWidth;
   // The height of the logical display area (MAY be different from image height!)
   private int logicalHeight;
   // The delay time of this GifImage
   private long delay;
   // The image created from this object
   private Image image = null;
   // The MemoryImageSource instance if any
   private MemoryImageSource imageSource;
   // Whether this is a partial GifImage
   private boolean partFrame = false;
   // The Gif disposal method
   private int disposalMethod = 0;
   // The amount of pixels used by the image
   private int pixelCount = 0;

   /**
    * Construct a new gif image
    *
    * @param previousRaster
    * @param type
    * @param newImageData
    * @param top
    * @param left
    * @param width
    * @param height
    * @param delay
    * @param disposalMethod
    */
   public GifImage(
      int[] previousRaster,
      String type,
      byte[] newImageData,
      int top,
      int left,
      int width,
      int height,
      long delay,
      int disposalMethod)
   {
      this.mimeType = type;
      this.imageData = newImageData;
      this.left = left;
      this.top = top;
      this.width = width;
      this.height = height;
      this.delay = delay;
      this.disposalMethod = disposalMethod;
      this.logicalWidth = width;
      this.logicalHeight = height;
      // Here the logical size equals the frame size, so the pixel count is width * height.
      pixelCount = logicalWidth * logicalHeight;
      makeRaster(previousRaster);
   }

   /**
    * Special constructor for partial GifImages
    *
    * @param previousRaster
    * @param type
    * @param header
    * @param bytes
    * @param drawingIdIndex
    * @param terminalIndex
    * @param left
    * @param top
    * @param width
    * @param height
    * @param logicalWidth
    * @param logicalHeight
    * @param delay
    * @param disposalMethod
    */
   public GifImage(
      int[] previousRaster,
      String type,
      byte[] header,
      byte[] bytes,
      int drawingIdIndex,
      int terminalIndex,
      int left,
      int top,
      int width,
      int height,
      int logicalWidth,
      int logicalHeight,
      long delay,
      int disposalMethod)
   {
      this.mimeType = type;
      // Room for the header, the bytes from drawingIdIndex up to but not including terminalIndex,
      // and one trailing byte. Example: header 20, drawingIdIndex 100, terminalIndex 150 gives 20
      // + 50 + 1 = 71 bytes.
      imageData = new byte[header.length + terminalIndex - drawingIdIndex + 1];
      System.arraycopy(header, 0, imageData, 0, header.length);
      System.arraycopy(bytes, drawingIdIndex, imageData, header.length,
         terminalIndex - drawingIdIndex);
      // 0x3b is the GIF trailer byte. It ends the buffer so the toolkit can decode the fragment as
      // a complete GIF.
      imageData[imageData.length - 1] = 0x3b;
      this.left = left;
      this.top = top;
      this.width = width;
      this.height = height;
      this.logicalWidth = logicalWidth;
      this.logicalHeight = logicalHeight;
      this.delay = delay;
      this.disposalMethod = disposalMethod;
      // The pixel count is the logical screen area, not width * height of this part.
      pixelCount = logicalWidth * logicalHeight;
      makeRaster(previousRaster);
   }

   /**
    * Get the offset in pixels of this image within its container
    *
    * @return
    */
   public int getTopOffset()
   {
      return top;
   }

   /**
    * Get the offset in pixels of this image within its container
    *
    * @return
    */
   public int getLeftOffset()
   {
      return left;
   }

   /**
    * Get the width of the image
    *
    * @return
    */
   public int getWidth()
   {
      return width;
   }

   /**
    * Get the height of the image
    *
    * @return
    */
   public int getHeight()
   {
      return height;
   }

   /**
    * Get the underlying binary image data
    *
    * @return
    */
   public byte[] getImageData()
   {
      return imageData;
   }

   /**
    * Get the mime type of the underlying binary image data
    *
    * @return
    */
   public String getMimeType()
   {
      return mimeType;
   }

   /**
    * Null once getImage has run, because getImage releases the raster.
    */
   int[] getRaster()
   {
      return raster;
   }

   /**
    * Build the raster of this frame on top of the previous frame's raster
    *
    * @param previousRaster
    */
   private void makeRaster(int[] previousRaster)
   {
      // Create an image from the gif image data
      Image im = Toolkit.getDefaultToolkit().createImage(imageData);
      // Toolkit images load asynchronously, so the image is waited on before its pixels are
      // grabbed.
      com.dormelio.compatibility.Utils.waitForImage(im);
      int[] imageRaster = new int[width * height];
      // Grabs the region at (left, top) into a frame-sized array, one row every width entries.
      PixelGrabber grabber = new PixelGrabber(im, left, top, width, height, imageRaster, 0, width);

      // Grab the gif pixels
      try
      {
         // Waits at most 3000 ms. Pixels not delivered stay 0 and count as fully transparent
         // below.
         grabber.grabPixels(3000);
      }
      catch (InterruptedException ie)
      {
      }
      // Only imageRaster is used after this, so the decoded image's resources are released here.
      im.flush();
      im = null;

      // Now layer the image data upon the previous frame or
      // a frame with some background color
      int heightLimit = Math.min(height + top, logicalHeight);
      // The limits clip the frame to the logical screen. Example: left 90, width 20, logicalWidth
      // 100 lets x run 90..99.
      int widthLimit = Math.min(width + left, logicalWidth);
      if (previousRaster == null)
         raster = GifFile.fillRaster(null, logicalWidth, logicalHeight, 0);
      else
      {
         // The previous raster is copied and never written, so the previous frame keeps its own
         // pixels.
         raster = new int[previousRaster.length];
         System.arraycopy(previousRaster, 0, raster, 0, previousRaster.length);
      }
      for (int y = top; y < heightLimit; y++) {
         for (int x = left; x < widthLimit; x++) {
            // The source index is relative to the frame and the destination to the logical screen.
            // Example: top 5, left 3, width 10, logicalWidth 100 at (x 4, y 6) gives source 11 and
            // destination 604.
            int sourceIndex = (y - top) * width + x - left;
            int sourcePixel = imageRaster[sourceIndex];
            int destinationIndex = y * logicalWidth + x;
            // Only pixels with nonzero alpha overwrite, so transparent GIF pixels let the earlier
            // frame show through.
            if ((sourcePixel & 0xff000000) != 0)
               raster[destinationIndex] = sourcePixel;
         }
      }
      imageRaster = null;
   }

   /**
    * Retrieve the image from this GifImage instance. The image is created once from the raster,
    * after which the raster is released.
    *
    * @return
    * @throws InterruptedException
    */
   public Image getImage()
      throws InterruptedException
   {
      // The image is built only once. Later calls return the same instance.
      if (image != null)
         return image;
      try
      {
         imageSource = new MemoryImageSource(logicalWidth, logicalHeight, raster, 0, logicalWidth);
         image = Toolkit.getDefaultToolkit().createImage(imageSource);
      }
      catch (Exception ex)
      {
         ex.printStackTrace();
      }
      // The raster is dropped after the first call even if creation failed, and getRaster then
      // returns null.
      raster = null;
      return image;
   }

   /**
    * Get the disposal method of this image
    *
    * @return
    */
   public int getDisposalMethod()
   {
      return disposalMethod;
   }

   /**
    * Get the currently occupied pixels of this gif part
    *
    * @return
    */
   public int getPixelCount()
   {
      return pixelCount;
   }

   /**
    * Get the delay time of this image
    *
    * @return
    */
   public long getDelay()
   {
      return delay;
   }
}

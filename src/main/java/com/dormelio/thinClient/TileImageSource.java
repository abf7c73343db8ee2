package com.dormelio.thinClient;

import com.dormelio.mediastream.imageprocessing.ImageUtilities;

import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Panel;
import java.awt.Point;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.awt.image.PixelGrabber;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * An image producer that serves tiled pixel data.
 */
public class TileImageSource implements ImageProducer
{
   /** Component used by the media tracker. */
   private static Panel observer = null;

   /** Used to make sure image is loaded. */
   private static MediaTracker mt;

   /** Current pixel values. */
   private int[] pixels = null;

   /** Width of pixel buffer. */
   private int pixelWidth;

   /** Height of pixel buffer. */
   private int pixelHeight;

   /** Width of image. */
   private int imageWidth;

   /** Height of image. */
   private int imageHeight;
 
   /** The hashtable of registered ImageConsumers. */
   private Hashtable imageConsumers = new Hashtable();

   /** Constructor for ImageProducer */
   public TileImageSource( )
   {
      // Empty buffer; the first setSize allocates one.
      pixels = new int[0];
      pixelWidth = 0;
      pixelHeight = 0;
      imageWidth = 0;
      imageHeight = 0;
   }

   /**
    * Creates an image source to produce tiles of the size specified.
    *@param width Pixel width of the image.
    *@param height Pixel height of the image.
    */
   public TileImageSource(int width, int height)
   {
      setImageSize(width, height);
   }

   /**
    * Creates an image source to produce tiles, with the initial pixels set to
    * the image specified.
    *@param image Image to load pixels from.
    *@throws InterruptedException
    */
   public TileImageSource(Image image) throws InterruptedException
   {
      // Runs the no-argument constructor first, so the fields are initialized before the buffer is
      // replaced.
      this();
      loadImage(image);
   }

   /**
    * Adds the ImageConsumer to this producer.
    *@param ic The ImageConsumer to be added.
    */
   public void addConsumer(ImageConsumer ic)
   {
      // Registration sends the current image. Later setSize, setTile or duplicateTiles calls send
      // updates.
      startProduction(ic);
   }

   /**
    * Indicates whether a specific ImageConsumer is registered with the
    * ImageProducer.
    *@param ic The ImageConsumer that possibly is registered with
    *@return boolean value
    *
    */
   public boolean isConsumer(ImageConsumer ic)
   {
      // Hashtable.contains searches values; each consumer is stored as both key and value, so this
      // matches registration.
      return imageConsumers.contains(ic);
   }

   /**
    * Removes the ImageConsumer from this producer.
    *@param ic The ImageConsumer to be removed.
    */
   public void removeConsumer(ImageConsumer ic)
   {
      imageConsumers.remove(ic);
   }

   /**
    * Registers the ImageConsumer passed in to receive image data.
    *@param ic The ImageConsumer to send data to.
    */
   public void startProduction(ImageConsumer ic)
   {
      // The consumer is its own key, so adding it twice keeps one entry.
      imageConsumers.put(ic, ic);
      ic.setDimensions(imageWidth, imageHeight);
      sendToConsumer(ic);
      ic.imageComplete(ImageConsumer.SINGLEFRAMEDONE);
   }

   /**
    * Requests resend; this has no effect for this producer.
    *@param ic The ImageConsumer requesting resend.
    */
   public void requestTopDownLeftRightResend(ImageConsumer ic)
   {
   }

   /**
    * Sets the pixel size of the image.
    *@param width Pixel width of the image.
    *@param height Pixel height of the image.
    */
   public void setSize(int width, int height)
   {
      // Reallocates when the image outgrows the buffer in either direction. The new buffer fits
      // the new size only, so the other dimension may shrink.
      if (width > pixelWidth || height > pixelHeight ||
            width * height * 10 > pixels.length * 15)
      {
         int oldPixelWidth = pixelWidth;
         int oldPixelHeight = pixelHeight;
         // Rounds past the width to the next tile multiple: 30 becomes 32, 32 becomes 48.
         pixelWidth = (width / ImageUtilities.TILE_WIDTH + 1) * ImageUtilities.TILE_WIDTH;
         pixelHeight = (height / ImageUtilities.TILE_HEIGHT + 1) * ImageUtilities.TILE_HEIGHT;
         int[] newPixels = new int[pixelWidth*pixelHeight];
         // Keep the pixels where the old and new buffers overlap; rows use their own widths as
         // strides.
         for (int y = 0; y < oldPixelHeight && y < pixelHeight; y++)
            System.arraycopy(pixels, y*oldPixelWidth, newPixels, y*pixelWidth, Math.min(pixelWidth, oldPixelWidth));
         pixels = newPixels;
      }
      imageWidth = width;
      imageHeight = height;

      // Push the whole visible image to every consumer.
      sendTile(0, 0, imageWidth, imageHeight);
   }

   /**
    * Sets a tile of data into the pixel data. Data is sent immediately to
    * any ImageConsumers.
    *@param tileNumber Tile number to reference.
    *@param imageData The image data for entire tile.
    */
   public void setTile(int tileNumber, int[] imageData)
   {
      Point loc = ImageUtilities.getPixelFloorFromTileNumber(tileNumber);
      // A tile is written only if it fits within the buffer; other
      // tiles are dropped without notice.
      if (loc.x <= pixelWidth - ImageUtilities.TILE_WIDTH && loc.y <= pixelHeight -
            ImageUtilities.TILE_HEIGHT)
      {
         for (int y = 0; y < ImageUtilities.TILE_HEIGHT; y++)
            System.arraycopy(imageData, y*ImageUtilities.TILE_WIDTH, pixels,
               (loc.y+y)*pixelWidth + loc.x, ImageUtilities.TILE_WIDTH);
         sendTile(loc.x, loc.y, ImageUtilities.TILE_WIDTH, ImageUtilities.TILE_HEIGHT);
      }
   }


   /**
    * Duplicate the first tile to the position of the remaining tiles as
    * pixel copies.
    *@param tileNumbers Tile numbers, the first being the source.
    */
   public void duplicateTiles(short[] tileNumbers)
   {
      // tileNumbers[0] is the source; an empty array throws. If the source is out of range nothing
      // is copied.
      Point loc = ImageUtilities.getPixelFloorFromTileNumber(tileNumbers[0]);
      if (loc.x <= pixelWidth - ImageUtilities.TILE_WIDTH && loc.y <= pixelHeight -
            ImageUtilities.TILE_HEIGHT)
      {
         for (int i = 1; i < tileNumbers.length; i++)
         {
            Point targetLoc = ImageUtilities.getPixelFloorFromTileNumber(tileNumbers[i]);
            // Each target is range-checked on its own; targets that fail are skipped.
            if (targetLoc.x <= pixelWidth - ImageUtilities.TILE_WIDTH && targetLoc.y <= pixelHeight -
                  ImageUtilities.TILE_HEIGHT)
            {
               for (int y = 0; y < ImageUtilities.TILE_HEIGHT; y++)
               {
                  // Copies within one buffer, row by row; a target equal to the source copies onto
                  // itself.
                  System.arraycopy(pixels, (loc.y + y) * pixelWidth + loc.x,
                     pixels, (targetLoc.y + y) * pixelWidth + targetLoc.x,
                     ImageUtilities.TILE_WIDTH);
               }
               sendTile(targetLoc.x, targetLoc.y, ImageUtilities.TILE_WIDTH,
                  ImageUtilities.TILE_HEIGHT);
            }
         }
      }
   }

   /**
    * Sends the current image to the specified ImageConsumer.
    *@param ic The ImageConsumer the data should be sent to.
    */
   private void sendToConsumer(ImageConsumer ic)
   {
      sendTile(ic, 0, 0, imageWidth, imageHeight);
   }

   /**
    * Sends the image tile specified to the ImageConsumer; Data will be
    * carved from the image at the pixel location indicated with the
    * pixel size supplied.
    *@param ic ImageConsumer the tile should be sent to.
    *@param x Pixel x location to start copying pixels from.
    *@param y Pixel y location to start copying pixels from.
    *@param width Width in pixels to copy.
    *@param height Height in pixels to copy.
    */
   private void sendTile(ImageConsumer ic, int x, int y, int width, int height)
   {
      if (pixels != null)
      {
         // Requests reaching past the buffer are logged to stderr and not sent.
         if ((y + height - 1) * pixelWidth + (x + width) <= pixels.length)
            ic.setPixels(x, y, width, height, ColorModel.getRGBdefault(), pixels,
               y * pixelWidth + x, pixelWidth);
         else
            System.err.println("TileImageSource.sendTile: location beyond bounds: " + x +
               ", " + y + ". pixels: " + pixelWidth + ", " + pixelHeight);
      }
   }

   /**
    * Sends the image tile specified to all registered ImageConsumers
    *@param x Pixel x location to start copying pixels from.
    *@param y Pixel y location to start copying pixels from.
    *@param width Width in pixels to copy.
    *@param height Height in pixels to copy.
    */
   private void sendTile(int x, int y, int width, int height)
   {
      ImageConsumer ic;
      for (Enumeration e = imageConsumers.keys(); e.hasMoreElements(); )
      {
         ic = (ImageConsumer) e.nextElement();
         sendTile(ic, x, y, width, height);
      }
   }

   /**
    * Sets the image pixel size and creates the pixel buffer of that size.
    *@param width Pixel width of the image.
    *@param height Pixel height of the image.
    */
   private void setImageSize( int width, int height )
   {
      imageWidth = width;
      imageHeight = height;
      // Always one tile wider than needed to hold the image: width 32 gives a 48-pixel buffer.
      pixelWidth = (width / ImageUtilities.TILE_WIDTH + 1) * ImageUtilities.TILE_WIDTH;
      pixelHeight = (height / ImageUtilities.TILE_HEIGHT + 1) * ImageUtilities.TILE_HEIGHT;
      pixels = new int[pixelWidth * pixelHeight];
   }

   /**
    * Loads the image specified into the pixel buffer.
    *@param img image to load.
    *@exception InterruptedException If interrupted while waiting for the image or its pixels.
    */
   private void loadImage(Image img)
      throws InterruptedException
   {
      // Wait for a full load so getWidth and getHeight return real sizes, not -1.
      waitForImage(img);

      setImageSize(img.getWidth(null), img.getHeight(null));
      // Grab with the buffer's width as scan width so image rows land at pixelWidth stride.
      PixelGrabber pg = new PixelGrabber(img, 0, 0, pixelWidth,
         pixelHeight, pixels, 0, pixelWidth);

      //get the rgb pixel data
      if (!pg.grabPixels())
      {
         throw new RuntimeException("TileImageSource - cannot grab pixels from supplied Image.");
      }
   }

   /**
    * Utility to wait for the supplied image to be loaded into memory.
    *@exception InterruptedException If interrupted while waiting for the media tracker.
    */
   private void waitForImage( Image img )
           throws InterruptedException
   {
      // The panel and tracker are created once and shared by all instances.
      if ( observer == null )
      {
         observer = new Panel( );
         observer.addNotify( );
         mt = new MediaTracker( observer );
      }
      // Tell the media tracker to monitor this image.
      mt.addImage( img, 0 );
      // Every image uses id 0, so this waits on all images currently added to the tracker.
      try
      {
         mt.waitForAll( );
      }
      finally
      {
         mt.removeImage( img, 0 );
      }
   }

}

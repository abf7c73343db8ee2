package com.dormelio.util.gifProcessing;

import java.awt.Image;

/**
 * A set of AnimationFrames for one image, each carrying the time at which it ends in the cycle.
 */
public class ImageObject
{
   // The AnimationFrame objects representing this image
   private AnimationFrame[] imageArray;
   // The end-points of the animation frames
   private long[] animationTimes = new long[0];
   // The number of frames (images) stored in this object
   private int frameCount = 0;
   // The cycle time of this gif
   private long cycleTime = 0;
   // This image's width
   private int width;
   // This image's height
   private int height;
   // The sum of the pixel counts of all AnimFrames in this object
   private int pixelCountSum = 0;

   // The source GifFile
   private GifFile gifFile;

   /**
    * A readable description of this object
    *
    * @return
    */
   public String toString()
   {
      StringBuffer str = new StringBuffer();
      str.append("ImageObject: ").append(gifFile).append(", frames: ").append(imageArray.length);
      return str.toString();
   }

   /**
    * Create a new image Object from the given gif source and name
    *
    * @param gifFile
    * @param name
    * @throws InterruptedException
    */
   public ImageObject(
      GifFile gifFile,
      String name)
      throws InterruptedException
   {
      this.gifFile = gifFile;
      frameCount = gifFile.getImageCount();
      this.width = gifFile.getWidth();
      this.height = gifFile.getHeight();
      imageArray = new AnimationFrame[frameCount];
      for (int i = 0; i < imageArray.length; i++)
      {
         GifImage image = gifFile.getGifImage(i);
         // Each frame counts for at least 10 delay units, so cycleTime is a running end time.
         // Example: delays 0, 50, 20 give end times 10, 60, 80.
         cycleTime += Math.max(10, image.getDelay());
         imageArray[i] = new AnimationFrame(image, cycleTime, i);
         pixelCountSum += imageArray[i].getPixelCount();
      }
   }

   /**
    * Create an image object from a static image
    *
    * @param image
    * @param name
    */
   public ImageObject(
      Image image,
      String name)
   {
      frameCount = 1;
      this.width = image.getWidth(null);
      this.height = image.getHeight(null);
      imageArray = new AnimationFrame[frameCount];
      // A static image is a single frame at offset 0,0 with zero times.
      imageArray[0] = new AnimationFrame(image, 0, 0, 0L, 0L, 0);
      pixelCountSum = imageArray[0].getPixelCount();
   }

   /**
    * Create an image object from another image object under different paramenters
    *
    * @param oldObject
    * @param name
    * @param desiredWidth
    * @param desiredHeight
    * @param retainAspect
    * @param scaleUp
    * @param scaleDown
    */
   public ImageObject(
      ImageObject oldObject,
      String name,
      int desiredWidth,
      int desiredHeight,
      boolean retainAspect,
      boolean scaleUp,
      boolean scaleDown)
   {
      this.width = oldObject.getWidth();
      this.height = oldObject.getHeight();
      // Example: 200x100 to a desired 100x100 gives scaleWidth 0.5 and scaleHeight 1.0.
      double scaleWidth = desiredWidth / (double) width;
      double scaleHeight = desiredHeight / (double) height;
      int newWidth, newHeight;
      if ((scaleUp && (desiredWidth > width || desiredHeight > height))
         || (scaleDown && (desiredWidth < width || desiredHeight < height)))
      {
         if (retainAspect == true)
         {
            // The smaller factor is used so both sides fit. In the example above, 0.5 gives
            // 100x50.
            if (scaleWidth < scaleHeight)
            {
               // The cast truncates, so 0.5 * 199 gives 99.
               newWidth = (int) (scaleWidth * width);
               newHeight = (int) (scaleWidth * height);
            }
            else
            {
               newWidth = (int) (scaleHeight * width);
               newHeight = (int) (scaleHeight * height);
            }
         }
         else
         {
            newWidth = (int) (scaleWidth * width);
            newHeight = (int) (scaleHeight * height);
         }
      }
      else
      {
         // Rescale not required
         newWidth = width;
         newHeight = height;
      }
      // The width and height fields take the new size, newWidth and newHeight.
      this.width = newWidth;
      this.height = newHeight;
      frameCount = oldObject.getFrameCount();
      imageArray = new AnimationFrame[frameCount];
      for (int i = 0; i < frameCount; i++)
      {
         Image image = oldObject.imageArray[i].getImage();
         // Only the pixels are scaled. Offsets and animation times are copied unchanged from the
         // old frame.
         imageArray[i] = new AnimationFrame(image.getScaledInstance(newWidth, newHeight, Image.SCALE_SMOOTH), oldObject.imageArray[i].getLeftOffset(),
            oldObject.imageArray[i].getTopOffset(), oldObject.imageArray[i].getAnimationTime(), oldObject.imageArray[i].getAnimationEnd(), i);
         pixelCountSum += imageArray[i].getPixelCount();
      }
   }

   /**
    * Get the number of frames in this image object
    *
    * @return
    */
   public int getFrameCount()
   {
      return frameCount;
   }

   /**
    * Flush the parts of this ImageObject
    */
   public void flush()
   {
      // Entries are nulled after flushing, so a second flush does nothing and getAnimationFrame
      // then returns null.
      for (int i = 0; i < imageArray.length; i++)
      {
         if (imageArray[i] != null)
         {
            imageArray[i].flush();
            imageArray[i] = null;
         }
      }
   }

   /**
    * Get the given animation frame of this ImageObject
    *
    * @param imageIndex
    * @return
    */
   public AnimationFrame getAnimationFrame(int imageIndex)
   {
      return imageArray[imageIndex];
   }

   /**
    * Get the first (only) animation frame of this ImageOject
    *
    * @return
    */
   public AnimationFrame getAnimationFrame()
   {
      // Requires at least one frame. With zero frames this index is out of range.
      return imageArray[0];
   }

   /**
    * Get the width of this Image
    *
    * @return
    */
   public int getWidth()
   {
      return width;
   }

   /**
    * Get the height of this Image
    *
    * @return
    */
   public int getHeight()
   {
      return height;
   }

   /**
    * Get the total number of pixels used at once by this image including animation frames
    *
    * @return
    */
   public int getPixelSum()
   {
      return pixelCountSum;
   }

}

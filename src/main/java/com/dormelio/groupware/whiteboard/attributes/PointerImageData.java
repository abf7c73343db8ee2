package com.dormelio.groupware.whiteboard.attributes;

import com.dormelio.util.image.gif.ImageObject;

import java.awt.Point;

import javax.swing.ImageIcon;

/**
 * Encapsulates image data used by PointerImageAttribute objects.
 */
public class PointerImageData
{
   /** The image used to draw the pointer */
   private ImageObject image;
   /**
    * The image used on the button - usually the same image as above
    */
   private ImageIcon buttonImage;
   /** The image drawn on the button, animated where the pointer is */
   private ImageObject buttonImageObject;
   /** the hotspot of the pointer */
   private Point hotspot;

   /**
    * Create an Pointer data item with the given info
    * 
    * @param image
    *           the image to use for the pointer
    * @param buttonImage
    *           the image to use on the button (usually the same as the above)
    * @param buttonImageObject
    *           the image drawn on the button
    * @param x
    *           the x position of the hotspot
    * @param y
    *           the y position of the hotspot
    */
   public PointerImageData(ImageObject image, ImageIcon buttonImage, ImageObject buttonImageObject, int x, int y)
   {
      // Either image may be null if its resource lookup failed. The button image is often the same
      // object as the pointer image.
      this.image = image;
      this.buttonImage = buttonImage;
      this.buttonImageObject = buttonImageObject;
      // getHotspot returns this same mutable Point, so a caller that moves it changes this data.
      hotspot = new Point(x, y);
   }

   /**
    * @return the image to use for the pointer
    */
   public ImageObject getImage()
   {
      return image;
   }

   /**
    * @return the image to use on the button
    */
   public ImageIcon getButtonImage()
   {
      return buttonImage;
   }

   /**
    * @return the image drawn on the button, animated where the pointer is
    */
   public ImageObject getAnimatedButtonImageObject()
   {
      return buttonImageObject;
   }

   /**
    * Releases the frames of the images.
    */
   public void flush()
   {
      if (image != null)
         image.flush();
      if (buttonImageObject != null && buttonImageObject != image)
         buttonImageObject.flush();
   }

   /**
    * @return the hotspot of the pointer
    */
   public Point getHotspot()
   {
      return hotspot;
   }
}

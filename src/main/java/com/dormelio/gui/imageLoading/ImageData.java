package com.dormelio.gui.imageLoading;

import com.dormelio.compatibility.Utils;
import com.dormelio.util.Debug;
import com.sun.jimi.core.Jimi;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.ByteArrayInputStream;
import java.io.File;

import javax.swing.ImageIcon;

/**
 * This class holds the data for a single image and its related data
 */
public class ImageData implements Cloneable
{
   /** The actual bytes of the image - compressed */
   private byte[] imageBytes = null;

   /** The pathname of the image, which could be different from the filename of the source */
   private String pathname = "";

   /** The filename that comes after the pathname and with its suffix included */
   private String suffixedFileName = "";

   /** The filename that comes after the pathname and minus its suffix */
   private String name = "";

   /** The filename given in the property file that contains its path and possibly its extension */
   private String sourceFile = "";

   /** The URL of the image resource */
   private String url = "";

   /** The mimeType of the image resource */
   private String mimeType = "";

   /** The icon if one exists */
   private ImageIcon imageIcon = null;

   /** The image if an icon hasn't been created for it yet */
   private Image image = null;

   /** The string for the tool tip */
   private String toolTipString = null;

   // for size of the image

   private int width = 0;

   private int height = 0;

   /** The current index of the animation */
   private int animationIndex = 0;

   /** The last animation time */
   private long animationTime = 0;

   /**
    * Create a new ImageData object to support an image
    * 
    * @param imageBytes
    *           the image bytes
    * @param pathname
    *           the pathname of the image
    * @param sourceFile
    *           if from file then the filename of the source
    * @param url
    *           if from url then the url of the resource
    * @param suppliedImage
    *           if not null then this image is used instead of decoding the image bytes
    */
   public ImageData(byte[] imageBytes, String pathname, String sourceFile, String url, Image suppliedImage)
   {
      this.imageBytes = imageBytes;
      this.pathname = pathname;
      this.sourceFile = sourceFile;
      this.url = url;

      // Everything after the last separator is the file name. With '/' as separator,
      // "icons/logo.png" gives startName 6 and "logo.png"; with no separator the whole pathname is
      // used.
      int startName = pathname.lastIndexOf(File.separatorChar);

      if (startName < 0)
      {
         startName = 0;
      }
      else
      {
         startName++;
      }

      suffixedFileName = pathname.substring(startName);
      // Only the last dot is cut, so "a.b.png" gives "a.b"; a name without a dot stays whole.
      int endName = suffixedFileName.lastIndexOf(".");
      name = endName < 0 ? suffixedFileName : suffixedFileName.substring(0, endName);

      // The tool tip is the bare name until setToolTipString replaces it.
      toolTipString = name;
      // Unknown extensions give "application/x-octet-stream", which goes to the Jimi branch below.
      mimeType = ImageFileFilter.getMimeType(pathname);
      imageIcon = null;

      if (suppliedImage == null)
      {
         // create an image
         if (mimeType.equals("image/gif"))
         {
            // GIFs are created through the Toolkit
            image = Toolkit.getDefaultToolkit().createImage(imageBytes);
         }
         else
         {
            // other formats are decoded by Jimi
            image = Jimi.getImage(new ByteArrayInputStream(imageBytes), mimeType);
         }

         // wait for the image to finish loading
         if (!Utils.waitForImage(image))
         {
            // image failed to load
            Debug.message(this, "<init>", "image failed to load: " + suffixedFileName);

            // A failed load leaves image null and width and height at 0, so hasImage() is false
            // and getImageIcon returns null.
            image = null;

            return;
         }
      }
      else
      {
         // use the given image instead
         image = suppliedImage;
      }

      // A supplied image that has not finished loading reports -1 here.
      width = image.getWidth(null);
      height = image.getHeight(null);
   }

   /*
    * (non-Javadoc)
    * 
    * @see java.lang.Object#finalize()
    */
   protected void finalize() throws Throwable
   {
      flushImageData();

      super.finalize();
   }

   /**
    * Get rid of the heavyweight peer image data held by the image icon if it exists and the image object
    * 
    * @return nothing
    */
   public void flushImageData()
   {
      if (image != null)
      {
         // flush releases the pixel resources; AWT rebuilds them if the image is drawn again.
         image.flush();
      }

      if (imageIcon != null)
      {
         // The icon may hold a scaled instance separate from image, so that is flushed too.
         Image iconImage = imageIcon.getImage();

         if (iconImage != null)
         {
            iconImage.flush();
         }
      }
   }

   /**
    * Accessor method for the image's width
    * 
    * @return the width in pixels
    */
   public int getWidth()
   {
      return width;
   }

   /**
    * Accessor method for the image's height
    * 
    * @return the height in pixels
    */
   public int getHeight()
   {
      return height;
   }

   /**
    * Accessor method for the url
    * 
    * @return the url
    */
   public String getURL()
   {
      return url;
   }

   /**
    * Accessor method for the pathname
    * 
    * @return the pathname
    */
   public String getPathname()
   {
      return pathname;
   }

   /**
    * Accessor method for the suffixed file name
    * 
    * @return the suffixed file name
    */
   public String getSuffixedFileName()
   {
      return suffixedFileName;
   }

   /**
    * Accessor method for the filename
    * 
    * @return the filename
    */
   public String getName()
   {
      return name;
   }

   /**
    * Accessor method for the filename of the source
    * 
    * @return the filename
    */
   public String getSourceFile()
   {
      return sourceFile;
   }

   /**
    * Accessor method for the mimeType
    * 
    * @return the mimeType
    */
   public String getMimeType()
   {
      return mimeType;
   }

   /**
    * Accessor method for the image bytes
    * 
    * @return the image bytes
    */
   public byte[] getImageBytes()
   {
      return imageBytes;
   }

   /**
    * Accessor method for the tool tip string
    * 
    * @return the tool tip string
    */
   public String getToolTipString()
   {
      return toolTipString;
   }

   /**
    * Set the tool tip string
    * 
    * @param toolTipString
    *           the tool tip string to set
    * @return nothing
    */
   public void setToolTipString(String toolTipString)
   {
      this.toolTipString = toolTipString;
   }

   /**
    * Accessor method for the image icon. The icon is created on first use and scaled down to fit the given size if the image is larger.
    * 
    * @param width
    *           the maximum width
    * @param height
    *           the maximum height
    * @return the image icon
    */
   public ImageIcon getImageIcon(int width, int height)
   {
      if (image == null && imageIcon == null)
      {
         return null;
      }

      // The icon is built once and cached, so later calls return it unchanged whatever bounds they
      // pass.
      if (imageIcon == null)
      {
         // A ratio above 1 means the image exceeds that bound. A 400x200 image in a 100x100 box
         // gives 4.0 and 2.0, so width limits and the result is 100x50.
         float scaleWidth = (float) image.getWidth(null) / width;
         float scaleHeight = (float) image.getHeight(null) / height;

         if (scaleWidth > 1 || scaleHeight > 1)
         {
            // the image is too big and we need to scale it
            if (scaleWidth > scaleHeight)
            {
               // A -1 dimension lets getScaledInstance keep the aspect ratio.
               imageIcon = new ImageIcon(image.getScaledInstance(width, -1, Image.SCALE_SMOOTH));
            }
            else
            {
               imageIcon = new ImageIcon(image.getScaledInstance(-1, height, Image.SCALE_SMOOTH));
            }
         }
         else
         {
            // Images that already fit are used at their own size and never enlarged.
            imageIcon = new ImageIcon(image);
         }
      }
      return imageIcon;
   }

   /**
    * Determine if the image icon is set
    * 
    * @return true if it is set
    */
   public boolean isImageIconSet()
   {
      return imageIcon != null;
   }

   /**
    * Accessor method for the image.
    * 
    * @return the image
    */
   public Image getImage()
   {
      return image;
   }

   /**
    * Determine whether the image data object has an image
    * 
    * @return true if it does
    */
   public boolean hasImage()
   {
      return image != null || imageIcon != null;
   }

   /*
    * (non-Javadoc)
    * 
    * @see java.lang.Object#clone()
    */
   public Object clone() throws CloneNotSupportedException
   {
      // super.clone copies references, so the copy shares imageBytes, image and imageIcon.
      // flushImageData on either object, including from finalize, flushes the shared images.
      ImageData data = (ImageData) super.clone();

      // Only the animation counters are per copy, and they restart at zero.
      data.animationIndex = 0;
      data.animationTime = 0;

      return data;
   }

   /*
    * (non-Javadoc)
    * 
    * @see java.lang.Object#toString()
    */
   public String toString()
   {
      StringBuffer buf = new StringBuffer();
      // A byte count of -1 means imageBytes is null.
      buf.append("ImageData: bytes: " + (imageBytes == null ? -1 : imageBytes.length) + ", size: " + width + "x" + height + ", path: "
            + pathname + ", name: " + name + ", source: "
            + sourceFile + ", mime: " + mimeType + ", toolTip: " + toolTipString);

      return buf.toString();
   }
}

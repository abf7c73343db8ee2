/*
 * Loads PICT data from bytes, a URL or a file through PICTImporter, and refuses every store. Each
 * load sends the decoded BufferedImage through checkImageSize, which rejects images larger than
 * maxSize unless auto-scaling is on. When auto-scaling is on, it instead shrinks images that
 * exceed the size from autoScaleSizeProvider, after ScaleUtil confirms there is enough memory. The
 * default size provider reads maxSize, so setMaxSize also moves the auto-scale limit until
 * setAutoScaleSizeProvider replaces the provider.
 */
package com.dormelio.util.image;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * ImageProvider implementation which loads PICT image data.  Stores are unsupported.
 */
public class PICTImageProvider implements ImageProviderAPI
{
   private static final String[] PICT_TYPES = { "image/pict", "image/x-pict" };

   /**
    * by default use the maximum image size.
    */
   private SizeProvider autoScaleSizeProvider = new SizeProvider()
   {
      /** {@inheritDoc} */
      public Dimension getSize()
      {
         // The field is read on each call, so a later setMaxSize is picked up here as well.
         return maxSize;
      }
   };

   private Dimension maxSize = new Dimension( Integer.MAX_VALUE, Integer.MAX_VALUE);
   private ScaleUtil scaleUtil;

   /**
    * Construction fails with a RuntimeException when PICTImporter reports no PICT support, so
    * callers must be ready for the provider to be unavailable.
    */
   PICTImageProvider()
   {
      super();

      if (!PICTImporter.isSupported())
      {
         throw new RuntimeException( "PICT import not supported.");
      }

      scaleUtil = new ScaleUtil(Runtime.getRuntime());
   }

   /** {@inheritDoc} */
   public String[] getInputTypes()
   {
      return PICTImporter.getMIMETypes();
   }

   /** {@inheritDoc} */
   public String[] getOutputTypes()
   {
      return new String[0];
   }

   /** {@inheritDoc} */
   public boolean isSupportedInputType( String mime)
   {
      if (mime == null)
         return false;

      return PICTImporter.isPICT( mime);
   }

   /** {@inheritDoc} */
   public boolean isSupportedOutputType( String mime)
   {
      return false;
   }

   /** {@inheritDoc} */
   public void setMaxSize( Dimension d)
   {
      maxSize = d;
   }

   /** {@inheritDoc} */
   public Image loadImage( byte[] imageData, String mime)
      throws IOException
   {
      if (!PICTImporter.isPICT( mime))
      {
         return null;
      }

      return checkImageSize(PICTImporter.convertPICT( imageData));
   }

   /** {@inheritDoc} */
   public ImageInfo loadImage(byte[] imageData, String mime, boolean autoScale) throws IOException
   {
      return checkImageSize(PICTImporter.convertPICT( imageData), autoScale);
   }

   /** {@inheritDoc} */
   public Image loadImage( URL url)
      throws IOException
   {
      Image img = null;
      URLConnection con = url.openConnection();
      // Only the server's content type decides; a non-PICT type returns null before the body is
      // read.
      if (!PICTImporter.isPICT( con.getContentType()))
      {
         return null;
      }
      InputStream is = con.getInputStream();

      return checkImageSize(PICTImporter.convertPICT(is,false));
   }

   /** {@inheritDoc} */
   public Image loadImage( File f)
      throws IOException
   {
      if (!PICTImporter.isPICT( f))
      {
         return null;
      }

      return checkImageSize(PICTImporter.loadPICT( f));
   }

   /** {@inheritDoc} */
   public Image loadImage( File f, boolean autoScale)
      throws IOException
   {
      if (!PICTImporter.isPICT( f))
      {
         return null;
      }
      
      return checkImageSize(PICTImporter.loadPICT( f), autoScale).getImage();
   }

   /** {@inheritDoc} */
   public boolean storeImage( Image img, OutputStream outStrm, String mime, int param)
   {
      return false;    // Unsupported.
   }

   private Image checkImageSize( BufferedImage img)
   {
      // With auto-scaling off, only the oversize check applies.
      return checkImageSize(img, false).getImage();
   }

   private ImageInfo checkImageSize( BufferedImage img, boolean autoScale)
   {
      ImageInfo result = new ImageInfo();
      result.setImage(img);

      if (img != null)
      {
         int w = img.getWidth(null);
         int h = img.getHeight(null);

         // For example, with maxSize 800x600 a 1024x500 image fails on width alone; it is flushed
         // and the exception carries 480000.
         if (!autoScale && isBigger(w, h, maxSize))
         {
            img.flush(); // get rid of the image
            throw new ImageSupport.OversizeImageException(maxSize.width * maxSize.height);
         }

         // When auto-scaling, the maxSize check above is skipped, so this provider's size is the
         // only limit.
         Dimension autoScaleSize = autoScaleSizeProvider.getSize();
         // only scale when auto-scaling and the image exceeds the auto-scale size
         if (autoScale && isBigger(w, h, autoScaleSize))
         {
            // Memory is checked against the full unscaled pixel count w*h before any scaling; on
            // failure the exception carries the reduction ScaleUtil computes.
            if (!scaleUtil.canScale(w * h, autoScaleSize))
            {
               throw new ImageSupport.InsufficientMemoryExcetpion(
                     scaleUtil.calcSizeReductionRequiredToLoad(w, h, autoScaleSize));
            }

            Image scaledImg = scaleUtil.scaleToLimit(img, autoScaleSize);
            result.setImage(scaledImg);
            // The scaled flag is true only when scaleToLimit returned a different object from the
            // input.
            result.setScaled(img != scaledImg);
         }
      }

      return result;
   }

   private boolean isBigger( int w, int h, Dimension s)
   {
      // The comparison is strictly greater-than, so an 800x600 image against an 800x600 limit is
      // not bigger.
      return w > s.width || h > s.height;
   }

   /**
    * {@inheritDoc}
    */
   public void setAutoScaleSizeProvider( SizeProvider asp )
   {
      autoScaleSizeProvider = asp;
   }

}

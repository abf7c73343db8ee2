package com.dormelio.util.image;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;

/**
 * This ImageProviderAPI implements file loading and storing
 * using the Java ImageIO APIs.
 */
public class IIOImageProvider implements ImageProviderAPI
{

   /**
    * Passed as the autoScale flag, so the plain load methods enforce maxSize and throw
    * OversizeImageException instead of scaling.
    */
   private static final boolean AUTO_SCALE_OFF = false;

   /**
    * Unbounded by default. It must stay non-null, since every load reads its width and height.
    */
   private Dimension maxSize = new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);

   private ScaleUtil scaleUtil;

   /**
    * by default use the maximum image size.
    */
   private SizeProvider autoScaleSizeProvider = new AutoScaleSizeProvider();

   private class AutoScaleSizeProvider implements SizeProvider
   {
      /** {@inheritDoc} */
      public Dimension getSize()
      {
         // Reads the field on each call, so a later setMaxSize is picked up without replacing this
         // provider.
         return maxSize;
      }
   }

   public IIOImageProvider()
   {
      super();

      scaleUtil = new ScaleUtil(Runtime.getRuntime());
   }

   /** {@inheritDoc} */
   public String[] getInputTypes()
   {
      return ImageIO.getReaderMIMETypes();
   }

   /** {@inheritDoc} */
   public String[] getOutputTypes()
   {
      return ImageIO.getWriterMIMETypes();
   }

   /** {@inheritDoc} */
   public boolean isSupportedInputType( String mime)
   {
      if (mime == null)
         return false;

      // The argument and each reader type both go through getRawImageMimeType before the
      // case-insensitive comparison, so both sides are compared in the same form.
      mime = ImageMimeUtilities.getRawImageMimeType(mime);

      for (String t: getInputTypes())
      {
         String raw = ImageMimeUtilities.getRawImageMimeType(t);
         if (mime.equalsIgnoreCase(raw))
         {
            return true;
         }
      }

      return false;
   }

   /** {@inheritDoc} */
   public boolean isSupportedOutputType( String mime)
   {
      if (mime == null)
         return false;

      mime = ImageMimeUtilities.getRawImageMimeType(mime);

      for (String t: getOutputTypes())
      {
         if (mime.equalsIgnoreCase(ImageMimeUtilities.getRawImageMimeType(t)))
         {
            return true;
         }
      }

      return false;
   }

   /** {@inheritDoc} */
   public void setMaxSize( Dimension max)
   {
      maxSize = max;
   }

   /** {@inheritDoc} */
   public Image loadImage( byte[] imageData, String mime)
      throws IOException
   {
      // Null when ImageIO has no reader registered for the MIME type.
      ImageInfo info = loadImage(imageData, mime, AUTO_SCALE_OFF);
      return info == null ? null : info.getImage();
   }

   /** {@inheritDoc} */
   public ImageInfo loadImage( byte[] imageData, String mime, boolean autoScale)
       throws IOException
   {
      // Only the first reader registered for the MIME type is tried.
      Iterator<ImageReader> itr = ImageIO.getImageReadersByMIMEType(mime);
      
      if (itr.hasNext())
      {
         ImageSourceInfo sourceInfo = null;

         try
         {
            sourceInfo = new ImageSourceInfo(imageData);
            ImageInfo info = loadImage(sourceInfo.getImageInputStream(), itr.next(), autoScale);
            info.setMimeType(mime);
            return info;
         }
         finally
         {
            // Runs whether decoding succeeds or throws. The reader itself is disposed inside the
            // private loadImage.
            if (sourceInfo != null)
               sourceInfo.close();
         }
      }

      return null;
   }

   /** {@inheritDoc} */
   public Image loadImage( URL url)
      throws IOException
   {
      ImageSourceInfo sourceInfo = null;

      try
      {
         sourceInfo = new ImageSourceInfo(url);
         return loadImage(sourceInfo.getImageInputStream(), AUTO_SCALE_OFF);
      }
      finally
      {
         if (sourceInfo != null)
            sourceInfo.close();
      }
   }

   /** {@inheritDoc} */
   public Image loadImage( File f)
      throws IOException
   {
      return loadImage(f, AUTO_SCALE_OFF);
   }

   /** {@inheritDoc} */
   public Image loadImage( File f, boolean autoScale)
      throws IOException
   {
      ImageSourceInfo sourceInfo = null;

      try
      {
         sourceInfo = new ImageSourceInfo(f);
         return loadImage(sourceInfo.getImageInputStream(), autoScale);
      }
      finally
      {
         if (sourceInfo != null)
            sourceInfo.close();
      }
   }

   /**
    * Utility class to manage the inputs to ImageIO.   The user passes in
    * different sources of data, this class will consume the data and
    * produce an ImageInputStream for reading.  If the data looks
    * small it is cached in memory, otherwise a file-caching
    * ImageInputStream is created with the the data.  The determination
    * is done by checking the length of the incoming data if possible.
    * If length is atypical, a file-caching stream is used.  This relieves
    * the file-caching ImageInputStream of the responsibility of closing
    * the source (as mentioned in its documentation).  The close()
    * method may be called at any time.
    */
   public static class ImageSourceInfo
   {
      /**
       * Negative when a URL connection does not report a content length. Zero for an empty or
       * missing file. Either value takes the createImageInputStream branch in open().
       */
      private long length;
      private InputStream source;
      private ImageInputStream stream;

      /**
       * Needs a source, as file loading typically does.
       * No big deal if we can't get the length.
       */
      public ImageSourceInfo( File f) throws IOException
      {
         length = f.length();
         source = new FileInputStream( f);
         open();
      }

      /**
       * Needs a source, as file loading typically does.
       * No big deal if we can't get the length.
       */
      public ImageSourceInfo( URL url) throws IOException
      {
         URLConnection connect = url.openConnection();
         length = connect.getContentLength();
         source = connect.getInputStream();
         open();
      }

      /**
       * This is easy as no other source needs to be managed.
       * That makes this method useful by itself to other classes.
       */
      public ImageSourceInfo( byte[] imageData) throws IOException
      {
         length = imageData.length;
         source = new ByteArrayInputStream( imageData);
         open();
      }

      public ImageInputStream getImageInputStream()
      {
         return stream;
      }

      private void open() throws IOException
      {
         // Stays false if stream creation throws, so the finally block closes the source and a
         // failed constructor does not leave the file or connection open.
         boolean succeeded = false;
         try
         {
          // if length is atypically large or small, we insist on file-caching
             if ((length <= 0) || (length > 131072L))
             {
                // Chosen when the length is at most 0 or above 131072 bytes (128 KiB). For
                // example, a 200,000-byte file comes here. createImageInputStream can return null,
                // and the loaders then report no image.
                stream =  ImageIO.createImageInputStream( source);
             }
          // otherwise we allow memory-caching (not STRICTLY necessary)
             else
             {
                stream = new MemoryCacheImageInputStream( source);
             }
             succeeded = true;
         }
         finally
         {
            if (!succeeded)
               close();
         }
      }

    /**
     * Close the stream.
     */
      public void close()
      {
         // The stream is closed before its source. Both fields are nulled afterwards, so repeated
         // calls do nothing.
         if (stream != null)
         {
            try
            {
               stream.close();
            }
            catch (Throwable tossMe)
            {
              /* ignore - closing on error only */
            }
            stream = null;
         }
      // the stream doesn't close this, so we will
         if (source != null)
         {
            try
            {
               source.close();
            }
            catch (Throwable tossMe)
            {
              /* ignore - closing on error only */
            }
            source = null;
         }
      }
   }

   /**
    * Handles finding an ImageReader for the file and loading its image.
    * @throws IOException
    */
   private Image loadImage( ImageInputStream strm, boolean autoScale)
      throws IOException
   {
      // A null stream means no image, not an error.
      if (strm == null)
         return null;

      Iterator<ImageReader> itr = ImageIO.getImageReaders( strm);
      if (itr.hasNext())
      {
         // Uses the first reader whose format detection matches the stream content.
         return loadImage( strm, itr.next(), autoScale).getImage();
      }

      return null;
   }

   private ImageInfo loadImage( ImageInputStream strm,
                                ImageReader reader,
                                boolean autoScale)
         throws IOException
   {
      if (strm == null || reader == null)
      {
         return null;
      }

      try
      {
         // Metadata is ignored. Seeking is not forward-only, so the header can be read for the
         // size and the stream re-read for the pixels.
         reader.setInput( strm, false, true);

         // Only image index 0 is used. Its size comes from the header, so oversize images are
         // rejected before any pixels are decoded.
         int w = reader.getWidth( 0);
         int h = reader.getHeight( 0);

      // check the maximum values unless auto-scaling
         if (!autoScale && (w > maxSize.width || h > maxSize.height))
         {
            // image is too big
            throw new ImageSupport.OversizeImageException( maxSize.height*maxSize.width);
         }

         // The provider's size is capped at maxSize. For example, with a max of 2000x1500 and a
         // provider size of 2400x1000, the width is not smaller, so 2000x1500 is used.
         Dimension autoScaleSize = autoScaleSizeProvider.getSize();
         if (!isSmallerThanMaxSize(autoScaleSize))
            autoScaleSize = maxSize;

      // we know this image isn't going to be too big
         if (!autoScale || (w < autoScaleSize.width && h < autoScaleSize.height))
         {
            // Without auto-scaling, any image that passed the max check loads unscaled. With
            // auto-scaling, only images strictly smaller in both dimensions skip the scaling path.
            return new ImageInfo(reader.read( 0),false);
         }

      // as the image is bigger check if we have enough memory
      // to load the image first.  Even if we could scale this image
      // it could be too big to load into memory.
         if (!scaleUtil.canScale(w * h, autoScaleSize))
         {
            throw new ImageSupport.InsufficientMemoryExcetpion(
                  scaleUtil.calcSizeReductionRequiredToLoad(w, h, autoScaleSize));
         }

      // read in the image and scale if necessary
         BufferedImage img = reader.read( 0);
         Image scaledImg = scaleUtil.scaleToLimit(img, autoScaleSize);
         // Reference comparison: scaleToLimit returning the same object means nothing was scaled.
         boolean scaled = img != scaledImg;
         
      // if the image was scaled release memory back to the system
         if (scaled)
            img.flush();
         
         return new ImageInfo(scaledImg, scaled);
      }
      finally
      {
         if (reader != null)
         {
            // Runs on every path, including exceptions. The reader cannot be reused after this
            // call.
            reader.dispose();
         }
      }
   }


   private boolean isSmallerThanMaxSize(Dimension autoScaleSize)
   {
      // Strict in both dimensions, so a provider size equal to maxSize also falls back to maxSize.
      return autoScaleSize.width < maxSize.width && autoScaleSize.height < maxSize.height;
   }

   /** {@inheritDoc} */
   public boolean storeImage( Image img, OutputStream outStrm, String mime, int param)
      throws IOException
   {
      // Only the first writer is used. Returns false when there is no writer or no output stream
      // can be created for outStrm.
      Iterator<ImageWriter> itr = ImageIO.getImageWritersByMIMEType(mime);
      if (itr.hasNext())
      {
         ImageWriter writer = null;

         try
         {
            writer = itr.next();
            BufferedImage bImage = ImageSupport.toBufferedImage( img);

            ImageOutputStream imgStrm = ImageIO.createImageOutputStream( outStrm);
            if (imgStrm != null)
            {
               try
               {
                  writer.setOutput( imgStrm);
                  IIOImage iioImage = new IIOImage( bImage, null, null);
                  ImageWriteParam iwParam = prepareParam( writer, mime, param);
                  // A null iwParam lets the writer use its defaults.
                  writer.write( null, iioImage, iwParam);

                  return true;
               }
               finally
               {
                  imgStrm.close();
               }
            }
         }
         finally
         {
            if (writer != null)
               writer.dispose();
         }
      }

      return false;
   }

   private ImageWriteParam prepareParam( ImageWriter writer, String mime, int param)
   {
      ImageWriteParam result = null;

      // param is clamped to 1..100 and divided by 100. For example, 75 gives quality 0.75, and 0
      // is raised to 1, giving 0.01.
      if ("image/jpeg".equalsIgnoreCase(mime))
      {
         // quality is in the range of 1-100
         //
         if (param > 100)
            param = 100;
         if (param < 1)
            param = 1;
         try
         {
            ImageWriteParam iwp = writer.getDefaultWriteParam();
            if (iwp.canWriteCompressed())
            {
               iwp.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
               iwp.setCompressionQuality((float) param / 100F);
               result = iwp;
            }
         }
         catch (Throwable tossMe)
         {
         // some image writers will not let use tweek the compression param.  In that
         // case we just return null.
         }
      }
      else if ("image/png".equalsIgnoreCase(mime))
      {
         // quality is in the range of 1-9
         //
         if (param > 9)
            param = 9;
         // param is clamped to 1..9 and mapped inversely. For example, 9 gives quality 0.0, and 1
         // gives about 0.889.
         if (param < 1)
            param = 1;
         try
         {
            ImageWriteParam iwp = writer.getDefaultWriteParam();
            if (iwp.canWriteCompressed())
            {
               iwp.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
               iwp.setCompressionQuality( 1.0F - ((float) param) / 9F);
               result = iwp;
            }
         }
         catch (Throwable tossMe)
         {
         // some image writers will not let use tweek the compression param.  In that
         // case we just return null.
         }
      }

      // Null for any other MIME type, or when the writer cannot take explicit compression.
      return result;
   }

   /**
    * {@inheritDoc}
    */
   public void setAutoScaleSizeProvider( SizeProvider asp )
   {
      // Must not be null. Every load that gets past the max-size check calls getSize on it.
      autoScaleSizeProvider = asp;
   }

}

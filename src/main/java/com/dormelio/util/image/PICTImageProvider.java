package com.dormelio.util.image;

import java.awt.Image;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Implementation of {@link ImageProviderAPI} that will process PICT images
 * for input. No output formats are supported.
 */
public class PICTImageProvider implements ImageProviderAPI
{
    private static final String[] PICT_TYPES =
    {
        "image/pict",
        "image/x-pict"
    };

    private int maxPixels;


    /** Constructs an {@code PICTImageProvider} instance. */
    PICTImageProvider()
    {
        // The limit is unbounded until ImageSupport.setMaxPixels pushes a value.
        maxPixels  = Integer.MAX_VALUE;

        // Throwing here makes ImageSupport's reflective loader skip this provider where PICT
        // import is unsupported.
        if (!PICTImporter.isSupported())
        {
            throw new RuntimeException("PICT import not supported.");
        }
    }


    /**
     * Return an array of the mime types this object can decode.
     *
     * @return the input types supported by this provider
     */
    @Override
    public String[] getInputTypes()
    {
        // PICTImporter returns a copy, so callers cannot alter its type list.
        return PICTImporter.getMIMETypes();
    }

    /**
     * Return an array of the mime types this object can encode.
     *
     * @return the output types supported by this provider
     */
    @Override
    public String[] getOutputTypes()
    {
        // An empty array means ImageSupport registers no output types for this provider.
        return new String[0];
    }

    /**
     * Return true if mime is a valid mime type for loading.
     *
     * @param mime The mime type to test
     */
    @Override
    public boolean isSupportedInputType(String mime)
    {
        if (mime == null)
        {
            return false;
        }

        return PICTImporter.isPICT(mime);
    }

    /**
     * Return true if mime is a valid type for saving.
     *
     * @param mime The mime type to test
     */
    @Override
    public boolean isSupportedOutputType(String mime)
    {
        return false;
    }

    /**
     * Set the input image pixel size limit.
     *
     * @param maxPixels max number of pixels allowed in the input image
     */
    @Override
    public void setMaxPixels(int maxPixels)
    {
        this.maxPixels = maxPixels;
    }

    /**
     * Load an image from an array of bytes and return an AWT {@code Image}
     * object, or {@code null} if the mime type is not PICT or the data could
     * not be converted.
     *
     * @param imageData the image data in the specified mime type
     * @param mime the image's mime type
     * @return the image or {@code null}
     * @throws IOException on error
     * @throws ImageSupport.OversizeImageException if the image exceeds the set
     *             {@link ImageSupport#getMaxPixels() maximum pixel size}
     */
    @Override
    public Image loadImage(byte[] imageData, String mime) throws IOException
    {
        if (!PICTImporter.isPICT(mime))
        {
            return null;
        }

        Image img = null;

        // The data is passed without a padded header. The 512-byte header is optional for byte
        // input.
        img = PICTImporter.convertPICT(imageData);
        
        if (img != null)
        {
            int w = img.getWidth(null);
            int h = img.getHeight(null);

            // The size is checked only after a full decode. An oversized image is flushed to
            // release its resources before the exception is thrown.
            if (w * h > maxPixels)
            {
                img.flush();
                throw new ImageSupport.OversizeImageException(maxPixels);
            }
        }

        return img;
    }

    /**
     * Load an image from a URL and return an AWT {@code Image} object, or
     * {@code null} if the content type is not PICT or the data could not be
     * converted.
     *
     * @param url the URL of the image
     * @return the image or {@code null}
     * @throws IOException on error
     * @throws ImageSupport.OversizeImageException if the image exceeds the set
     *             {@link ImageSupport#getMaxPixels() maximum pixel size}
     */
    @Override
    public Image loadImage(URL url) throws IOException
    {
        Image img = null;
        // This opens its own connection, separate from the one ImageSupport used, and checks the
        // content type again.
        URLConnection con = url.openConnection();

        if (!PICTImporter.isPICT(con.getContentType()))
        {
            return null;
        }

        InputStream is = con.getInputStream();

        // pad is false, and the stream is read to its end during conversion.
        img = PICTImporter.convertPICT(is, false);
        
        if (img != null)
        {
            int w = img.getWidth(null);
            int h = img.getHeight(null);

            if (w * h > maxPixels)
            {
                img.flush();
                throw new ImageSupport.OversizeImageException(maxPixels);
            }
        }
        
        return img;
    }

    /**
     * Load an image from a file and return an AWT {@code Image} object, or
     * {@code null} if the file is not PICT or could not be converted.
     *
     * @param f the name of the file to read and decode
     * @return the image or {@code null}
     * @throws IOException on error
     * @throws ImageSupport.OversizeImageException if the image exceeds the set
     *             {@link ImageSupport#getMaxPixels() maximum pixel size}
     */
    @Override
    public Image loadImage(File f) throws IOException
    {
        // The type is judged from the file name via Platform; the contents are not inspected.
        if (!PICTImporter.isPICT(f))
        {
            return null;
        }
        
        Image img = PICTImporter.loadPICT(f);
        
        if (img != null)
        {
            int w = img.getWidth(null);
            int h = img.getHeight(null);

            if (w * h > maxPixels)
            {
                img.flush();
                throw new ImageSupport.OversizeImageException(maxPixels);
            }
        }
        
        return img;
    }

    /**
     * Saving is not supported by this provider; always returns {@code false}.
     *
     * @param img the image to be saved in the specified mime type
     * @param outStrm the stream to store the the image in
     * @param mime the image's mime type
     * @param param an encoding param
     * @return always {@code false}
     */
    @Override
    public boolean storeImage(Image img, OutputStream outStrm, String mime, int param)
    {
        return false;
    }
}

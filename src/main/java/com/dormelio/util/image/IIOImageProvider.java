package com.dormelio.util.image;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

/**
 * ImageIO is a <i>java.awt</i> Image provider.  It can load 
 * <i>java.awt.Image</i> objects from URL, File and byte[] sources.  
 * It can store an image in the formats for which ImageIO has writers
 * installed.
 */
public class IIOImageProvider implements ImageProviderAPI
{
    /**
     * The default of Integer.MAX_VALUE effectively disables the size check.
     */
    private int maxPixels = Integer.MAX_VALUE;

    /**
     * Returns the MIME types supported for various image input operations.
     * 
     * @return an array object
     * @see ImageProviderAPI#getInputTypes()
     */
    public String[] getInputTypes()
    {
        return (ImageIO.getReaderMIMETypes());
    }

    /**
     * Returns the MIME types supported for various image output operations.
     * This implementation assumes the image type is the treated the same 
     * for storing the image as well.
     * 
     * @return an array object
     * @see ImageProviderAPI#getOutputTypes()
     */
    public String[] getOutputTypes()
    {
        return (ImageIO.getWriterMIMETypes());
    }

    /**
     * Returns whether data of the given MIME type is supported through 
     * a direct utilization of mime-type matching between the given type
     * and the provided types (provider-dependent matches indicating 
     * partial compatibility should be reported as unsupported).  The 
     * supplied type can refer to a fully qualified MIME type.
     * 
     * @param mime the MIME type to interrogate
     * @return <code>true</code> if the given {@link String} 
     *            <code>type</code> is supported.
     * @see ImageProviderAPI#isSupportedInputType(String)
     */
    public boolean isSupportedInputType(String mime)
    {
        if (mime == null)
            return (false);
        
        // Parameters are stripped from both sides and case is ignored, so "image/PNG; foo=bar"
        // matches "image/png". A null check comes first because the stripped value would be null.
        mime = ImageMimeUtilities.getRawImageMimeType(mime);
        String[] types = getInputTypes();
        for (String t : types) {
            String raw = ImageMimeUtilities.getRawImageMimeType(t);
            if (mime.equalsIgnoreCase(raw)) {
                return (true);
            }
        }
        return (false);
    }

    /**
     * Returns whether images can be stored in the given MIME type,
     * ignoring any parameters included in the type.
     * 
     * @param mime the MIME type to interrogate
     * @return <code>true</code> if the given {@link String} 
     *            <code>type</code> is supported for output.
     * @see ImageProviderAPI#isSupportedOutputType(String)
     */
    public boolean isSupportedOutputType(String mime)
    {
        if (mime == null)
            return (false);
        
        // Same matching as for input: parameters stripped on both sides, case ignored.
        mime = ImageMimeUtilities.getRawImageMimeType(mime);
        String[] types = getOutputTypes();
        for (String t : types) {
            if (mime.equalsIgnoreCase(ImageMimeUtilities.getRawImageMimeType(t))) {
                return (true);
            }
        }
        return (false);
    }

    /**
     * Sets the maximum number of pixels allowable to be parsed for
     * in-memory data (<var>imageData</var> in the {@link 
     * #loadImage(byte[], String)} call.  Any image under the limit 
     * will be allowed to load.  Parsers that do not support 
     * interrogating the input or pixel data for byte array constructs
     * can ignore this value.
     * 
     * @param maxPixels the maximum number of pixels to attempt on
     *            reading image data from memory.
     */
    public void setMaxPixels(int maxPixels)
    {
        // No range check is made. A value of 0 or less rejects every image that has any pixels.
        this.maxPixels = maxPixels;
    }

    /**
     * Attempts to load an Image from the provided array of data
     * bytes.   If a valid <i>java.awt.Image</i> source cannot be
     * constructed, <code>null</code> is returned
     * 
     * <p><b>Note</b>:  this call <b>will not</b> load byte arrays 
     * that are not parsable determined by <var>mime</var> or if the
     * pixel data is more than the stored max pixels setting {@link 
     * #maxPixels}.</p>
     * 
     * @param imageData the image data of type <var>mime</var> to load
     *            an image from.  image types
     * @param mime the type of the <var>imageData</var> object by 
     *            MIME-type.
     * @return Image object constructed from the provided <var>imageData</var>
     *            array or <code>null</code> if conditions do not support
     *            extracting data through a constructor.
     * @throws ImageSupport.OversizeImageException if the number of pixels
     *            in the image exceeds the set limit from {@link 
     *            #setMaxPixels(int)}.
     */
    public Image loadImage(byte[] imageData, String mime) throws IOException
    {
        Image result = null;
        // Only the first reader registered for this MIME type is tried. With no reader, or no
        // stream, the method returns null rather than throwing.
        Iterator<ImageReader> itr = ImageIO.getImageReadersByMIMEType(mime);
        if (itr.hasNext()) {
            ImageReader reader = null;
            ImageInputStream strm = null;
            try {
                reader = itr.next();
                ByteArrayInputStream inStrm = new ByteArrayInputStream(imageData);
                strm = ImageIO.createImageInputStream(inStrm);
                if (strm != null) {
                    // Metadata is ignored. The stream is not seek-forward-only, so the reader may
                    // revisit the header before read(0).
                    reader.setInput(strm, false, true);
                    // Only the header dimensions are read here. This lets an oversized image be
                    // rejected before read(0) decodes its pixels.
                    int w = reader.getWidth(0);
                    int h = reader.getHeight(0);
                    // The long cast keeps the product from overflowing. For example, 50000 x 50000
                    // = 2,500,000,000 is above Integer.MAX_VALUE and would wrap negative as an
                    // int, slipping past the limit.
                    if ((long) w * h > maxPixels) {
                        throw new ImageSupport.OversizeImageException(maxPixels);
                    }
                    result = reader.read(0);
                }
            } finally {
                // Runs on every exit, including an OversizeImageException, so the reader is always
                // disposed.
                if (reader != null)
                    reader.dispose();
                if (strm != null)
                    strm.close();
            }
        }
        return (result);
    }

    /**
     * Attempts to load an <i>java.awt.Image</i> from the provided 
     * URL.  If a valid Image cannot be procured from the URL, 
     * <code>null</code> is returned.  
     * 
     * @param url the data to build an image from
     * @return an Image object constructed from the provided <var>url</var> 
     * @throws IOException if problems in accessing the file occur
     * @throws ImageSupport.OversizeImageException if the number of
     *            pixels to download exceeds the limit set from {@link 
     *            #setMaxPixels(int)}.
     */
    public Image loadImage(URL url) throws IOException
    {
        Image result = null;
        ImageReader reader = null;
        InputStream urlStrm = null;
        ImageInputStream strm = null;
        try {
            // The reader is chosen by sniffing the stream content, not by a MIME type.
            // Unrecognised content yields null.
            urlStrm = url.openStream();
            strm = ImageIO.createImageInputStream(urlStrm);
            if (strm == null)
                return (result);
            Iterator<ImageReader> itr = ImageIO.getImageReaders(strm);
            if (itr.hasNext()) {
                reader = itr.next();
                reader.setInput(strm, false, true);
                int w = reader.getWidth(0);
                int h = reader.getHeight(0);
                if ((long) w * h > maxPixels) {
                    throw new ImageSupport.OversizeImageException(maxPixels);
                }
                result = reader.read(0);
            }
            return (result);
        } finally {
            if (reader != null)
                reader.dispose();
            try {
                if (strm != null)
                    strm.close();
            } finally {
                if (urlStrm != null)
                    urlStrm.close();
            }
        }
    }

    /**
     * Attempts to load an <i>java.awt.Image</i> from the provided 
     * <var>File</var> object.  If a valid Image 
     * cannot be procured from the provided <var>f</var> parameter, 
     * <code>null</code> is returned.  
     * 
     * @param f the data to build an image from
     * @return an Image object constructed from the provided <var>f</var> 
     *            parameter or <code>null</code> if the operation
     *            fails for any reason
     * @throws IOException if problems in accessing the file occur
     * @throws ImageSupport.OversizeImageException if the number of
     *            pixels to download exceeds the limit set from {@link 
     *            #setMaxPixels(int)}.
     */
    public Image loadImage(File f) throws IOException
    {
        Image result = null;
        ImageReader reader = null;
        ImageInputStream strm = null;
        try {
            // Same sniffing as the URL variant. A null stream or no matching reader returns null.
            strm = ImageIO.createImageInputStream(f);
            if (strm == null)
                return (result);
            Iterator<ImageReader> itr = ImageIO.getImageReaders(strm);
            if (itr.hasNext()) {
                reader = itr.next();
                reader.setInput(strm, false, true);
                int w = reader.getWidth(0);
                int h = reader.getHeight(0);
                if ((long) w * h > maxPixels) {
                    throw new ImageSupport.OversizeImageException(maxPixels);
                }
                result = reader.read(0);
            }
            return (result);
        } finally {
            if (reader != null)
                reader.dispose();
            if (strm != null)
                strm.close();
        }
    }

    /**
     * Stores the given image into the recognized data format of the given
     * MIME-type <var>mime</var> provided in <var>param</var>.  Serialization 
     * of the data is sent directly to the stream given in <var>outputStream</var>. 
     * 
     * @param img the image to convert to streamed data
     * @param outStrm the destination for the output operation
     * @param mime the format for the output
     * @param param the parameter to further describe the way the image
     *            is converted.
     * @return <code>true</code> if the image was stored into the given 
     *            stream; otherwise, <code>false</code>
     * 
     * @throws IOException if problems accessing the file occur
     */
    public boolean storeImage(Image img, OutputStream outStrm, String mime, int param) throws IOException
    {
        // Only the first writer for the MIME type is used. No writer, or no output stream, returns
        // false.
        Iterator<ImageWriter> itr = ImageIO.getImageWritersByMIMEType(mime);
        if (itr.hasNext()) {
            ImageWriter writer = null;
            try {
                writer = itr.next();
                // IIOImage needs a RenderedImage, so a generic Image is converted first.
                BufferedImage bImage = ImageSupport.toBufferedImage(img);
                ImageOutputStream imgStrm = ImageIO.createImageOutputStream(outStrm);
                if (imgStrm != null) {
                    try {
                        writer.setOutput(imgStrm);
                        IIOImage iioImage = new IIOImage(bImage, null, null);
                        // A null parameter object makes the writer use its own defaults.
                        ImageWriteParam iwParam = prepareParam(writer, mime, param);
                        writer.write(null, iioImage, iwParam);
                        return (true);
                    } finally {
                        imgStrm.close();
                    }
                }
            } finally {
                if (writer != null)
                    writer.dispose();
            }
        }
        return (false);
    }

    private ImageWriteParam prepareParam(ImageWriter writer, String mime, int param)
    {
        // Stays null for every type except JPEG and PNG, and whenever the writer cannot compress
        // or setup throws.
        ImageWriteParam result = null;
        
        /* Catch the JPEG types and process these.  */
        if ("image/jpeg".equalsIgnoreCase(mime)) {
            // Quality is clamped to 1..100 and scaled to 0..1. For example, 75 gives 0.75, 0
            // becomes 1 and gives 0.01, and 250 becomes 100 and gives 1.0.
            if (param > JPEG_MAX_QUALITY)
                param = JPEG_MAX_QUALITY;
            if (param < JPEG_MIN_QUALITY)
                param = JPEG_MIN_QUALITY;
            try {
                ImageWriteParam iwp = writer.getDefaultWriteParam();
                if (iwp.canWriteCompressed()) {
                    iwp.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                    iwp.setCompressionQuality(param / (float) JPEG_MAX_QUALITY);
                    result = iwp;
                }
            } catch (Throwable t) {}
        } else if ("image/png".equalsIgnoreCase(mime)) {
            /* This is for PNG file options. */
            if (param > PNG_MAX_COMPRESS)
                param = PNG_MAX_COMPRESS;
            if (param < PNG_MIN_COMPRESS)
                param = PNG_MIN_COMPRESS;
            try {
                ImageWriteParam iwp = writer.getDefaultWriteParam();
                if (iwp.canWriteCompressed()) {
                    iwp.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                    // The compression level (1..9) is inverted into a quality value. 9 gives 0.0,
                    // the strongest compression, and 1 gives about 0.889.
                    iwp.setCompressionQuality(1.0f - param / (float) PNG_MAX_COMPRESS);
                    result = iwp;
                }
            } catch (Throwable t) {}
        }
        return (result);
    }
}

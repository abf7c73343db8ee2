package com.dormelio.util.image;

import java.awt.Image;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;

/**
 * ImageProviders in this package provide both loading and storing 
 * capability for images.  They are not completely generic but provide 
 * a fairly standard base of operations for such a concept.  Use as a 
 * general reference for understanding the methods in the providers 
 * returned by the {@link ImageSupport} interface.
 */
public interface ImageProviderAPI
{
    /** Minimum setting for JPEG quality  */
    public static final int JPEG_MIN_QUALITY = 1;
    /** Maximum setting for JPEG quality  */
    public static final int JPEG_MAX_QUALITY = 100;
    /** Minimum setting for PNG compress  */
    public static final int PNG_MIN_COMPRESS = 1;
    /** Maximum setting for PNG compress  */
    public static final int PNG_MAX_COMPRESS = 9;

    /**
     * Returns the MIME types supported for various image input operations.
     * @return an array object with Strings indicating Image types.
     */
    public String[] getInputTypes();

    /**
     * Returns the MIME types supported for various image output operations.
     * This implementation assumes the image type is the treated the same for 
     * storing the image as well.
     * @return an array object with Strings indicating Image types.
     */
    public String[] getOutputTypes();

    /**
     * Returns whether data of the given MIME type is supported through a direct 
     * utilization of mime-type matching between the given type and the provided 
     * types (provider-dependent matches indicating partial compatibility should be
     * reported as unsupported).
     * @param mime the MIME type to interrogate
     * @return <code>true</code> if data of the given mime-type are supported; 
     *            otherwise <code>false</code>
     */
    public boolean isSupportedInputType(String mime);

    /**
     * Returns whether images can be stored in the given MIME type.
     * @param mime the format type to interrogate
     * @return <code>true</code> if the given {@link String} <code>type</code> is
     *            supported for output.
     */
    public boolean isSupportedOutputType(String mime);

    /**
     * Sets the maximum number of pixels allowable to be parsed for in-memory 
     * data (<var>imageData</var> in the {@link #loadImage(byte[], String)} call.
     * Any image under the limit will be allowed to load.  Parsers that do not
     * support interrogating the input for byte array constructs can ignore this 
     * value.
     * @param maxPixels the maximum number of pixels to attempt on reading image 
     *           data from memory.
     */
    public void setMaxPixels(int maxPixels);

    /**
     * Attempts to load an Image from the provided array of data bytes.   If a 
     * valid <i>java.awt.Image</i> source cannot be constructed, <code>null</code> 
     * is returned
     * <p>
     * <b>Note</b>:  this call <b>will not</b> load byte arrays that are not 
     * parsable determined by <var>mime</var> or if the pixel data is more than 
     * the max pixels setting from {@link #setMaxPixels(int)}.
     * @param imageData the image data of type <var>mime</var> to load an image 
     *           from.  image types
     * @param mime the type of the <var>imageData</var> object by MIME-type.
     * @return Image object constructed from the provided <var>imageData</var> 
     *           array or <code>null</code> if conditions do not support extracting 
     *           data through a constructor.
     * @throws ImageSupport.OversizeImageException on a restricted operation to a
     *            specific set of pixel sizes
     * @throws IOException on any inability to read the provided data
     */
    public Image loadImage(byte[] imageData, String mime) throws IOException;

    /**
     * Attempts to load an <i>java.awt.Image</i> from the provided URL.  If a 
     * valid Image cannot be procured from the URL, <code>null</code> is returned.  
     * This is a void call for implementations of this interface which do not 
     * support this method.
     * @param url the data to build an image from
     * @return an Image object constructed from the provided <var>url</var> or 
     *            <code>null</code> if the operation fails for any reason
     * @throws ImageSupport.OversizeImageException on a restricted operation to a
     *            specific set of pixel sizes
     * @throws IOException on any inability to read the provided data
     */
    public Image loadImage(URL url) throws IOException;

    /**
     * Attempts to load an <i>java.awt.Image</i> from the provided <var>File</var> 
     * object.  If a valid Image cannot be procured from the 
     * provided <var>f</var> parameter, <code>null</code> is returned. This is a 
     * void call for implementations of this interface which do not support this 
     * method.
     * @param f the data to build an image from
     * @return an Image object constructed from the provided <var>f</var> parameter
     *            or <code>null</code> if the operation fails for any reason
     * @throws ImageSupport.OversizeImageException on a restricted operation to a
     *            specific set of pixel sizes
     * @throws IOException on any inability to read the provided data
     */
    public Image loadImage(File f) throws IOException;

    /**
     * Stores the given image into the recognized data format of the given
     * MIME-type <var>mime</var> provided in <var>param</var>.  Serialization 
     * of the data is sent directly to the stream given in <var>outputStream</var>. 
     * This operation is a void call for implementations of this interface which 
     * do not support this method.
     * @param img the image to convert to streamed data
     * @param outStrm the destination for the output operation
     * @param mime the format for the output
     * @param param the parameter to further describe the way the image is converted.
     * @return <code>true</code> if the given image was stored in the provided  
     *           stream or <code>false</code> if storage to the format was unsuccessful.
     * @throws IOException on any inability to store the image data into the 
     *            given stream <var>outStrm</var>
     */
    public boolean storeImage(Image img, OutputStream outStrm, String mime, int param) throws IOException;
}

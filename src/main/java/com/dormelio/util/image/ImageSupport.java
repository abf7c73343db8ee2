package com.dormelio.util.image;

import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.StringUtils;
import com.dormelio.util.UtilDebug;
import com.dormelio.util.log.LogSupport;

import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * Centralized access to image loading and encoding providers.
 */
public class ImageSupport
{
    /** The JPEG image type (mime type, actually). */
    public static final String JPEG_MIME_TYPE = "image/jpeg"; //$NON-NLS-1$
    /** The PNG image type (mime type, actually). */
    public static final String PNG_MIME_TYPE = "image/png"; //$NON-NLS-1$

    /**
     * Exception that gets thrown when an image is too big.
     */
    @SuppressWarnings("serial")
    public static class OversizeImageException extends RuntimeException
    {
        /**
         * Constructor for OversizeImageException
         *
         * @param max the current maximum number of allowed pixels
         */
        public OversizeImageException(long max)
        {
            super("Image too large, exceeds pixel limit of " + max); //$NON-NLS-1$
        }
    }

    /**
     * The exception that gets thrown when an image cannot be loaded from the
     * provided data for any reason.
     */
    @SuppressWarnings("serial")
    public static class UnsupportedImageDataTypeOrContentException extends RuntimeException
    {
        /**
         * Constructor for UnsupportedImageDataTypeOrContentException
         *
         * @param source the source of the failed load, e.g. its filename
         */
        public UnsupportedImageDataTypeOrContentException(String source)
        {
            super("Failed to decode image data: " + source); //$NON-NLS-1$
        }
    }

    /**
     * Providers are tried in list order, so the order of PROVIDER_CLASS decides which provider
     * handles a mime type that several of them accept. The list is filled only in the static
     * initializer.
     */
    private static final ArrayList<ImageProviderAPI> providers;
    /**
     * Linked sets keep the types in provider order and drop a type that a later provider reports
     * again.
     */
    private static final LinkedHashSet<String> inputTypes;
    private static final LinkedHashSet<String> outputTypes;
    /**
     * Providers are created by name through reflection. A provider whose class cannot be loaded,
     * or whose constructor throws, is left out instead of failing class initialization. For
     * example, the PICT provider throws when PICT import is unsupported.
     */
    private static final String[] PROVIDER_CLASS =
    {
        "com.dormelio.util.image.IIOImageProvider",
        "com.dormelio.util.image.PICTImageProvider"
    };

    /**
     * This holds the value last passed to setMaxPixels. Each provider enforces its own copy, and
     * this field is not pushed to providers when they are created.
     */
    private static int maxPixels = Integer.MAX_VALUE;

    /**
     * A single tracker is shared by every waitForImage call. Each call registers its image under a
     * fresh ID, so concurrent waits only observe their own image.
     */
    private static final MediaTracker tracker;
    private static int trackerID;

    static
    {
        providers = new ArrayList<ImageProviderAPI>();
        inputTypes = new LinkedHashSet<String>();
        outputTypes = new LinkedHashSet<String>();

        for (String name : PROVIDER_CLASS)
        {
            try
            {
                // Throwable is caught so that errors such as linkage failures, as well as
                // exceptions, only drop the one provider.
                Class cls = Class.forName(name);
                ImageProviderAPI prov = (ImageProviderAPI)cls.newInstance();
                providers.add(prov);
            }
            catch (Throwable t)
            {
                if (UtilDebug.IMAGE_LOADING.show())
                {
                    LogSupport.message(ImageSupport.class, "<clinit>", //$NON-NLS-1$
                                       "Failed to initialize image loading provider " + name //$NON-NLS-1$
                                           + "\n" + Debug.getStackTrace(t)); //$NON-NLS-1$
                }
            }
        }

        // This must run after the provider list is complete. The type sets are derived from the
        // providers and are rebuilt only here.
        updateImageTypes();

        // MediaTracker requires a Component. An empty Container that is never displayed serves
        // that purpose.
        tracker = new MediaTracker(new Container()
        {
        });
        trackerID = 0;
    }

    /**
     * Both sets are rebuilt from scratch. Null or blank types reported by a provider are skipped,
     * and the first occurrence of a type fixes its position.
     */
    private static void updateImageTypes()
    {
        inputTypes.clear();
        outputTypes.clear();

        Iterator<ImageProviderAPI> itr = providers.iterator();

        while (itr.hasNext())
        {
            ImageProviderAPI ip = itr.next();

            if (UtilDebug.IMAGE_LOADING.show())
            {
                LogSupport.message(ImageSupport.class, "updateImageTypes", //$NON-NLS-1$
                                   ip.getClass().getName() 
                                       + " input=" + StringUtils.getStringValue(ip.getInputTypes()) //$NON-NLS-1$
                                       + " output=" + StringUtils.getStringValue(ip.getOutputTypes())); //$NON-NLS-1$
            }

            for (String t : ip.getInputTypes())
            {
                if (t != null && t.trim().length() != 0)
                {
                    inputTypes.add(t);
                }
            }

            for (String t : ip.getOutputTypes())
            {
                if (t != null && t.trim().length() != 0)
                {
                    outputTypes.add(t);
                }
            }
        }

        if (UtilDebug.IMAGE_LOADING.show())
        {
            LogSupport.message(ImageSupport.class, "updateImageTypes", //$NON-NLS-1$
                               "inputTypes:  " + inputTypes + "\n" + //$NON-NLS-1$ //$NON-NLS-2$
                               "outputTypes: " + outputTypes); //$NON-NLS-1$
        }
    }

    /**
     * Return the supported input mime types.
     *
     * @return the input mime types
     */
    public static String[] getInputTypes()
    {
        // A new array is returned on each call, so callers can modify it without affecting the
        // set.
        return inputTypes.toArray(new String[inputTypes.size()]);
    }

    /**
     * Return the supported output mime types.
     *
     * @return the output mime types
     */
    public static String[] getOutputTypes()
    {
        return outputTypes.toArray(new String[outputTypes.size()]);
    }

    /**
     * Return the current limit for the number of pixels (width * height) in
     * an input image.
     *
     * @return the maximum allowed pixel size of the image, or {@link
     *         Integer#MAX_VALUE}
     */
    public static long getMaxPixels()
    {
        return maxPixels;
    }

    /**
     * Set the pixel limit for the input image and pass it on to every
     * provider.
     *
     * @param mp the maximum number of pixels (that is, width * height)
     */
    public static void setMaxPixels(int mp)
    {
        // There is no range check. Zero or negative values are stored and passed on unchanged, and
        // each provider applies the limit itself when loading.
        maxPixels = mp;

        Iterator<ImageProviderAPI> itr = providers.iterator();

        while (itr.hasNext())
        {
            ImageProviderAPI ip = itr.next();
            ip.setMaxPixels(mp);
        }
    }

    /**
     * Load an image from an array of bytes and return an Image object. If no
     * provider can decode the byte array, an exception is thrown.
     *
     * @param mime the mime type of the byte array
     * @param imageBytes the encoded image data
     * @return the newly created Image
     * @throws IOException in case of an I/O error
     * @throws UnsupportedImageDataTypeOrContentException if no provider could
     *             load the image
     * @throws OversizeImageException if the image exceeds the set
     *             {@link ImageSupport#getMaxPixels() maximum pixel size}
     */
    public static Image loadImage(String mime, byte[] imageBytes)
        throws IOException
    {
        Image result = null;
        Iterator<ImageProviderAPI> itr = providers.iterator();

        // The first provider that accepts the type and returns a non-null image wins. A null
        // result lets the next provider try, but an exception such as IOException or
        // OversizeImageException ends the search.
        while (itr.hasNext() && result == null)
        {
            ImageProviderAPI ip = itr.next();

            if (ip.isSupportedInputType(mime))
            {
                result = ip.loadImage(imageBytes, mime);

                if (result != null)
                {
                    if (UtilDebug.IMAGE_LOADING.show())
                    {
                        LogSupport.message(
                            ImageSupport.class, "loadImage", "Loaded " + mime + " using " + ip); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    }
                }
            }
        }

        if (result == null)
        {
            // This is thrown both when no provider accepts the type and when every accepting
            // provider returned null.
            throw new UnsupportedImageDataTypeOrContentException(mime);
        }

        return result;
    }

    /**
     * Load an image from an array of bytes, using the given file to determine
     * the mime type. If no provider can decode the data, an exception is
     * thrown.
     *
     * @param imageBytes the encoded image data
     * @param file the File to use for determining the mime type
     * @return the newly created Image
     * @throws IOException in case of an I/O error
     * @throws UnsupportedImageDataTypeOrContentException if no provider could
     *             load the image
     * @throws OversizeImageException if the image exceeds the set
     *             {@link ImageSupport#getMaxPixels() maximum pixel size}
     */
    public static Image loadImage(byte[] imageBytes, File file)
        throws IOException
    {
        // The type comes only from Platform's lookup for the file. The bytes themselves are not
        // inspected here.
        String mimeType = Platform.getMimeType(file);
        return loadImage(mimeType, imageBytes);
    }

    /**
     * Load an image from a URL storing the data in an Image object. If no
     * provider can decode the data, an exception is thrown.
     *
     * @param url the URL to load
     * @return the newly created Image
     * @throws IOException in case of an I/O error
     * @throws UnsupportedImageDataTypeOrContentException if no provider could
     *             load the image
     */
    public static Image loadImage(URL url) throws IOException
    {
        Image result = null;
        // A connection is opened here only to read the content type. Each provider reads the URL
        // itself, and the PICT provider opens its own connection. The content type can be null,
        // which the PICT provider rejects.
        String mimeType = url.openConnection().getContentType();
        Iterator<ImageProviderAPI> itr = providers.iterator();

        while (itr.hasNext() && result == null)
        {
            ImageProviderAPI ip = itr.next();

            if (ip.isSupportedInputType(mimeType))
            {
                result = ip.loadImage(url);

                if (result != null)
                {
                    if (UtilDebug.IMAGE_LOADING.show())
                    {
                        LogSupport.message(ImageSupport.class, "loadImage", //$NON-NLS-1$
                                           "Loaded " + url + " using " + ip); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    }
                }
            }
        }

        if (result == null)
        {
            throw new UnsupportedImageDataTypeOrContentException(url.toString());
        }

        return result;
    }

    /**
     * Load an image file storing the data in an Image object. If no provider
     * can decode the file, an exception is thrown.
     *
     * @param f the file to load
     * @return the newly created Image
     * @throws IOException in case of an I/O error
     * @throws UnsupportedImageDataTypeOrContentException if no provider could
     *             load the image
     */
    public static Image loadImage(File f) throws IOException
    {
        Image result = null;
        // As with the byte overload, the type comes from Platform's lookup for the file, not from
        // its contents.
        String mimeType = Platform.getMimeType(f);
        Iterator<ImageProviderAPI> itr = providers.iterator();

        while (itr.hasNext() && result == null)
        {
            ImageProviderAPI ip = itr.next();

            if (ip.isSupportedInputType(mimeType))
            {
                result = ip.loadImage(f);

                if (result != null)
                {
                    if (UtilDebug.IMAGE_LOADING.show())
                    {
                        LogSupport.message(ImageSupport.class, "loadImage", //$NON-NLS-1$
                                           "Loaded " + f.getName() + " using " + ip); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    }
                }
            }
        }

        if (result == null)
        {
            throw new UnsupportedImageDataTypeOrContentException(f.getName());
        }

        return result;
    }

    /**
     * Convert the provided Image into a BufferedImage.
     * <p>
     * The BufferedImage is of type {@link BufferedImage#TYPE_INT_ARGB}.
     * </p>
     *
     * @param img the image to convert
     * @return the converted image
     */
    public static BufferedImage toBufferedImage(Image img)
    {
        return toBufferedImage(img, BufferedImage.TYPE_INT_ARGB);
    }

    /**
     * Convert the provided Image into a BufferedImage using the provided type.
     *
     * @param img the image to convert
     * @param type the BufferedImage type
     * @return the converted image
     */
    public static BufferedImage toBufferedImage(Image img, int type)
    {
        if (img == null)
        {
            return null;
        }

        // The image is returned as is, without copying, and the type argument is ignored. The
        // result may therefore not be of the requested type.
        if (img instanceof BufferedImage)
        {
            return (BufferedImage)img;
        }

        // Precondition: img must already be loaded (see waitForImage). With a null observer, an
        // image whose size is still unknown reports -1, and the BufferedImage constructor rejects
        // it.
        int w = img.getWidth(null);
        int h = img.getHeight(null);
        BufferedImage result = new BufferedImage(w, h, type);
        Graphics2D g = null;

        try
        {
            g = result.createGraphics();
            g.drawImage(img, 0, 0, null);
        }
        finally
        {
            if (g != null)
            {
                g.dispose();
            }
        }

        return result;
    }

    /**
     * Convenience method that returns a scaled instance of the provided
     * BufferedImage.
     *
     * @param img the original image to be scaled
     * @param targetWidth the desired width of the scaled instance, in pixels
     * @param targetHeight the desired height of the scaled instance, in pixels
     * @param hint one of the rendering hints that corresponds to {@link
     *            RenderingHints#KEY_INTERPOLATION} (e.g. {@link
     *            RenderingHints#VALUE_INTERPOLATION_NEAREST_NEIGHBOR},
     *            {@link RenderingHints#VALUE_INTERPOLATION_BILINEAR},
     *            {@link RenderingHints#VALUE_INTERPOLATION_BICUBIC})
     * @param higherQuality if true, this method will use a multi-step scaling
     *            technique that provides higher quality than the usual one-step
     *            technique (only useful in down-scaling cases, where
     *            {@code targetWidth} or {@code targetHeight} is smaller than
     *            the original dimensions)
     * @return a scaled version of the original {@code BufferedImage}
     */
    public static BufferedImage getScaledInstance(BufferedImage img, int targetWidth, int targetHeight,
            Object hint, boolean higherQuality)
    {
        if (img == null)
        {
            return null;
        }

        // Opaque sources get an RGB target so that no alpha channel is carried along. All other
        // sources keep alpha.
        int type = (img.getTransparency() == Transparency.OPAQUE) ? BufferedImage.TYPE_INT_RGB
                : BufferedImage.TYPE_INT_ARGB;
        BufferedImage ret = img;
        int w;
        int h;

        if (higherQuality)
        { // Use multi-step technique: start with original size, then
          // scale down in multiple passes with drawImage() until
          // the target size is reached
            w = Math.max(img.getWidth(), targetWidth);
            h = Math.max(img.getHeight(), targetHeight);
        }
        else
        { // Use one-step technique: scale directly from original
          // size to target size with a single drawImage() call
            w = targetWidth;
            h = targetHeight;
        }

        // Worked example with higherQuality, scaling 1000x600 to 300x200. Pass 1 gives 500x300.
        // Pass 2 halves to 250x150, which is clamped to 300x200, and the loop ends. In one-step
        // mode w and h already equal the targets, so the body runs once.
        do
        {
            // Each pass halves a dimension that is still above its target, but never goes below
            // the target. This ensures the final pass lands exactly on the target size.
            if (higherQuality && w > targetWidth)
            {
                w /= 2;

                if (w < targetWidth)
                {
                    w = targetWidth;
                }
            }

            if (higherQuality && h > targetHeight)
            {
                h /= 2;

                if (h < targetHeight)
                {
                    h = targetHeight;
                }
            }

            // A new image is created for each pass, and the previous intermediate image is
            // dropped.
            BufferedImage tmp = new BufferedImage(w, h, type);
            Graphics2D g2 = null;

            try
            {
                g2 = tmp.createGraphics();
                g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, hint);
                // Each pass draws the previous pass's result rather than the original, so each
                // step scales by at most half.
                g2.drawImage(ret, 0, 0, w, h, null);
            }
            finally
            {
                g2.dispose();
            }

            ret = tmp;
        }
        while (w != targetWidth || h != targetHeight);

        return ret;
    }

    /**
     * Given an image, return an array of integers containing the individual
     * pixel raster data.
     *
     * @param image the image
     * @return the int array of pixel buffer data
     */
    public static int[] getImageArray(Image image)
    {
        if (image == null)
        {
            return null;
        }

        int imgW = image.getWidth(null);
        int imgH = image.getHeight(null);
        // The array holds one int per pixel in row-major order, with the width as the row stride.
        int[] imageRaster = new int[imgW * imgH];
        getImageArray(image, imgW, imgH, imageRaster);

        return imageRaster;
    }

    /**
     * Given an image, fill the provided array with the individual pixel
     * raster data.
     *
     * @param image the image
     * @param imgW the image's width
     * @param imgH the image's height
     * @param imageRaster the image array
     */
    @SuppressWarnings("boxing")
    public static void getImageArray(Image image, int imgW, int imgH, int[] imageRaster)
    {
        if (image == null)
        {
            throw new IllegalArgumentException("image is null"); //$NON-NLS-1$
        }

        if (image instanceof BufferedImage)
        {
            BufferedImage bi = (BufferedImage)image;
            // getRGB yields default ARGB pixels whatever the image's type. With a stride of imgW,
            // pixel (x, y) is stored at y*imgW + x; in a 4x3 image, (1, 2) lands at index 9.
            bi.getRGB(0, 0, imgW, imgH, imageRaster, 0, imgW);
        }
        else
        {
            // Other images go through PixelGrabber, which also delivers default ARGB values.
            // grabPixels blocks until the grab ends.
            PixelGrabber grabber = new PixelGrabber(image, 0, 0, imgW, imgH, imageRaster, 0, imgW);

            try
            {
                grabber.grabPixels();
            }
            catch (InterruptedException ex)
            {
                // An interrupted grab is only logged. The method returns normally with whatever
                // pixels were delivered so far.
                LogSupport.exception(ImageSupport.class, "getImageArray", ex, true); //$NON-NLS-1$
            }
        }
    }

    /**
     * Return an array with a PNG encoded image, or {@code null} if an error
     * occurs or the image cannot be encoded.
     *
     * @param img the image to encode
     * @param compression the PNG compression level
     * @return the encoded data or {@code null}
     */
    public static byte[] encodeAsPNG(Image img, int compression)
    {
        return encodeImage(img, PNG_MIME_TYPE, compression);
    }

    /**
     * Return an array with a PNG encoded image, or {@code null} if an error
     * occurs or the image cannot be encoded. A compression level of {@code 9}
     * is always used.
     *
     * @param img the image to encode
     * @return the encoded data or {@code null}
     */
    public static byte[] encodeAsPNG(Image img)
    {
        return encodeImage(img, PNG_MIME_TYPE, 9);
    }

    /**
     * Encode the given Image in the JPEG format. Return it as a byte array.
     *
     * @param img the image to convert
     * @param quality the Quality to use for the encoding in the range 0..100
     * @return the encoded bytes or {@code null} if the image is {@code null}
     */
    @SuppressWarnings("boxing")
    public static byte[] encodeAsJPEG(Image img, int quality)
    {
        return encodeImage(img, JPEG_MIME_TYPE, quality);
    }

    /**
     * Encode the given Image in the desired format. Return it as a byte array.
     *
     * @param img the image to convert
     * @param mime the desired encoding MIME type
     * @param param an encoding param, passed on to the provider
     * @return the encoded bytes or {@code null} if the image is {@code null}
     *         or no provider could encode it
     */
    public static byte[] encodeImage(Image img, String mime, int param)
    {
        if (img == null)
        {
            return null;
        }

        byte[] result = null;
        Iterator<ImageProviderAPI> itr = providers.iterator();

        // Unlike saveToStream, this checks isSupportedOutputType first and catches exceptions per
        // provider, so one failing provider does not stop the search.
        while (itr.hasNext())
        {
            ImageProviderAPI ip = itr.next();
            // A fresh buffer for each provider keeps partial output from a failed attempt out of
            // the result.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            try
            {
                if (ip.isSupportedOutputType(mime) && ip.storeImage(img, bos, mime, param))
                {
                    result = bos.toByteArray();
                    break;
                }
            }
            catch (Exception e)
            {
                // No joy -- keep looking
            }
        }

        return result;
    }

    /**
     * Save the provided image to the specified file as a PNG.
     *
     * @param img the image to save
     * @param compression the PNG compression level (1-9)
     * @param f the target file
     * @throws IOException if an I/O error occurs (probably from the file system)
     */
    public static void saveAsPNG(Image img, int compression, File f) throws IOException
    {
        saveToFile(img, f, PNG_MIME_TYPE, compression);
    }

    /**
     * Save the provided image to the specified file as a JPEG.
     *
     * @param img the image to save
     * @param quality the JPEG compression quality (0-100)
     * @param f the target file
     * @throws IOException if an I/O error occurs (probably from the file system)
     */
    public static void saveAsJPEG(Image img, int quality, File f) throws IOException
    {
        saveToFile(img, f, JPEG_MIME_TYPE, quality);
    }

    /**
     * Save the provided image to the specified file using the specified format.
     * PNG uses a compression level of {@code 9}, JPEG a quality of {@code 85}.
     *
     * @param img the image to save
     * @param f the file where the image should be written
     * @param mime the requested mime type of the target
     * @throws IOException if an I/O error occurs (probably from the file system)
     */
    public static void saveToFile(Image img, File f, String mime) throws IOException
    {
        // Any mime other than PNG or JPEG gets 0, which the param contract says is ignored for
        // other formats.
        int param = 0;

        if (PNG_MIME_TYPE.equals(mime))
        {
            param = 9;
        }
        else if (JPEG_MIME_TYPE.equals(mime))
        {
            param = 85;
        }

        saveToFile(img, f, mime, param);
    }

    /**
     * Save the provided image to the specified file as the specified mime
     * encoding.
     *
     * @param img the image to save
     * @param f the file where the image should be written
     * @param mime the requested mime type of the target
     * @param param an encoding param, in the range 0 to 100 for JPEG or in the
     *            range 0 to 9 for PNG, ignored for others
     * @throws IOException if the file cannot be written
     */
    public static void saveToFile(Image img, File f, String mime, int param) throws IOException
    {
        if (img == null)
        {
            throw new IllegalArgumentException("image is null"); //$NON-NLS-1$
        }

        FileOutputStream fos = null;
        BufferedOutputStream bos = null;

        try
        {
            fos = new FileOutputStream(f);
            // Writes go through a 16 KiB buffer rather than straight to the file.
            bos = new BufferedOutputStream(fos, 16 * 1024);
            saveToStream(img, bos, mime, param);
            bos.flush();
        }
        finally
        {
            // Closing the buffered stream flushes it into fos. Close failures are swallowed so
            // that they cannot replace an exception thrown by saveToStream.
            if (bos != null)
            {
                try
                {
                    bos.close();
                }
                catch (Throwable t)
                {
                    // ignore
                }
            }

            // fos is also closed on its own, which covers the case where bos was never created.
            if (fos != null)
            {
                try
                {
                    fos.close();
                }
                catch (Throwable t1)
                {
                    // ignore
                }
            }
        }
    }

    /**
     * Write the provided image to the stream using the first provider that
     * can store it.
     *
     * @param img the image to save
     * @param outStrm the stream where the image should be written
     * @param mime the requested mime type
     * @param param an encoding param, in the range 0 to 100 for JPEG or in the
     *            range 0 to 9 for PNG, ignored for others
     * @throws IOException on error
     */
    public static void saveToStream(Image img, OutputStream outStrm, String mime, int param)
        throws IOException
    {
        if (img == null)
        {
            throw new IllegalArgumentException("image is null"); //$NON-NLS-1$
        }

        boolean success = false;
        Iterator<ImageProviderAPI> itr = providers.iterator();

        while (itr.hasNext())
        {
            ImageProviderAPI ip = itr.next();

            // Providers are not filtered by isSupportedOutputType here; each one decides inside
            // storeImage. Exceptions are not caught, so one thrown by a provider ends the search.
            if (ip.storeImage(img, outStrm, mime, param))
            {
                success = true;
                break;
            }
        }

        if (!success)
        {
            // This is also thrown when mime is null or names a format no provider writes.
            throw new UnsupportedImageDataTypeOrContentException(mime);
        }
    }

    /**
     * Wait up to 5 seconds for the {@code Image} to finish loading (success or
     * failure). If image loading debugging is ON, then any problems
     * encountered while loading the image are reported.
     *
     * @param image the image in question
     * @return {@code true} if the wait succeeded and no errors were detected
     */
    public static boolean waitForImage(Image image)
    {
        return waitForImage(image, 5000);
    }

    /**
     * Wait up to {@code timeout} milliseconds for the {@code Image} to finish
     * loading (success or failure). If image loading debugging is ON, then any
     * problems encountered while loading the image are reported.
     *
     * @param image the image in question
     * @param timeout the maximum time to wait, in milliseconds
     * @return {@code true} if the wait succeeded and the image is neither
     *         errored nor still loading
     */
    public static boolean waitForImage(Image image, long timeout)
    {
        if (image == null)
        {
            return false;
        }

        int id;

        synchronized (tracker)
        {
            // IDs are handed out under the lock because the increment is not atomic. A unique ID
            // makes waitForID and statusID see only this call's image.
            id = trackerID++;
        }

        tracker.addImage(image, id);

        try
        {
            try
            {
                // waitForID returns when the load ends or the timeout passes, without saying
                // which, so the status is read next.
                tracker.waitForID(id, timeout);

                // Passing false means this query does not start loading. A status of 0 means
                // loading never began.
                int status = tracker.statusID(id, false);

                if (status == 0)
                {
                    LogSupport.message(ImageSupport.class, "waitForImage", //$NON-NLS-1$
                                       "Failed to start loading image, status=" + status); //$NON-NLS-1$

                    return false;
                }

                // This logs only when some flag other than COMPLETE is set.
                if (UtilDebug.IMAGE_LOADING.show() &&
                    (status & ~MediaTracker.COMPLETE) != 0)
                {
                    StringBuilder buf = new StringBuilder();

                    if ((status & MediaTracker.ERRORED) != 0)
                    {
                        if (buf.length() > 0)
                        {
                            buf.append(","); //$NON-NLS-1$
                        }
                        buf.append("errored"); //$NON-NLS-1$
                    }

                    if ((status & MediaTracker.ABORTED) != 0)
                    {
                        if (buf.length() > 0)
                        {
                            buf.append(","); //$NON-NLS-1$
                        }
                        buf.append("aborted"); //$NON-NLS-1$
                    }

                    if ((status & MediaTracker.LOADING) != 0)
                    {
                        if (buf.length() > 0)
                        {
                            buf.append(","); //$NON-NLS-1$
                        }
                        buf.append("loading"); //$NON-NLS-1$
                    }

                    if ((status & MediaTracker.COMPLETE) != 0)
                    {
                        if (buf.length() > 0)
                        {
                            buf.append(","); //$NON-NLS-1$
                        }
                        buf.append("complete"); //$NON-NLS-1$
                    }

                    int allKnownFlags = (MediaTracker.ERRORED | MediaTracker.ABORTED
                        | MediaTracker.LOADING | MediaTracker.COMPLETE);

                    if ((status & ~allKnownFlags) != 0)
                    {
                        if (buf.length() > 0)
                        {
                            buf.append(","); //$NON-NLS-1$
                        }
                        buf.append("UNKNOWN"); //$NON-NLS-1$
                    }

                    LogSupport.message(ImageSupport.class, "waitForImage", //$NON-NLS-1$
                                       "Incomplete image load, status=" + buf + "=0x" //$NON-NLS-1$ //$NON-NLS-2$
                                           + Integer.toHexString(status));
                }

                // Only ERRORED or LOADING make this false. LOADING covers a timeout while still
                // loading. ABORTED on its own still returns true.
                return (status & (MediaTracker.ERRORED | MediaTracker.LOADING)) == 0;
            }
            catch (Exception ex)
            {
                LogSupport.exception(ImageSupport.class, "waitForImage", ex, true); //$NON-NLS-1$

                return false;
            }
        }
        finally
        {
            // The image is always removed, including after the early return, so the shared tracker
            // keeps no reference to it.
            tracker.removeImage(image, id);
        }
    }

    /**
     * Instance form of {@link #waitForImage(Image)}.
     *
     * @param image the image in question
     * @return {@code true} if the wait succeeded and no errors were detected
     */
    public boolean waitFor(Image image)
    {
        return waitForImage(image);
    }
}

package com.dormelio.util.image;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * PNG encoder built on the Java ImageIO classes.
 * <p/>
 * The constructor takes the image, an alpha flag, a filter value (ignored) and a compression level
 * from 0 to 9; {@link #pngEncode()} returns the encoded PNG bytes.
 */
public class PngEncoder
{
    /**
     * MIME type definition.
     */
    public static final String PNG_MIME = "image/png";

    /** No filtering */
    public static final int FILTER_NONE = 0;
    /**
     * Minimal compression.
     */
    public static final int MIN_COMPRESSION = 0;
    /**
     * Maximum compression.
     */
    public static final int MAX_COMPRESSION = 9;

    /**
     * Image that is being encoded.
     */
    protected Image img;

    /**
     * Compression level.
     */
    protected int cmp;

    /**
     * Whether the image is expected to have alpha transparency or not.
     */
    protected boolean alpha;

    // --------------------------------------------------- constructors

    /**
     * Creates a new encoder.
     * 
     * @param theImage the image that is to be encoded.
     * @param isAlpha if false, inform the encoder that the image data has no alpha information; if
     *            true, indicates that the image has varying degrees of transparency.
     * @param theFilter not used in this class.
     * @param theCompressionLevel level of compression to apply to the output image. Values are
     *            clamped to the range 0 to 9.
     */
    public PngEncoder(Image theImage, boolean isAlpha, int theFilter, int theCompressionLevel)
    {
        // Out-of-range levels are clamped rather than rejected, so -3 becomes 0 and 12 becomes 9.
        this.img = theImage;
        this.alpha = isAlpha;
        if (theCompressionLevel < MIN_COMPRESSION)
            this.cmp = MIN_COMPRESSION;
        else if (theCompressionLevel > MAX_COMPRESSION)
            this.cmp = MAX_COMPRESSION;
        else
            this.cmp = theCompressionLevel;
    }

    // --------------------------------------------------- public methods

    /**
     * Encode the image specified in the constructor and return the PNG equivalent as a byte array.
     * The <code>forClipboard</code> parameter is not used, pass any value, it will be ignored.
     * 
     * @param forClipboard ignored.
     * @return the output encoded as an array of bytes, null if encoding failed.
     */
    public byte[] pngEncode(boolean forClipboard)
    {
        // Only the first registered PNG writer is used; if none is registered the method falls
        // through to return null.
        Iterator itr = ImageIO.getImageWritersByMIMEType(PNG_MIME);
        if (itr.hasNext())
        {
            ImageWriter writer = null;
            try
            {
                writer = (ImageWriter) itr.next();
                // Without alpha the image is redrawn as TYPE_INT_RGB, so any transparency in the
                // source is dropped.
                BufferedImage bImage = ImageSupport.toBufferedImage(img,
                                alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
                ByteArrayOutputStream baStr = new ByteArrayOutputStream();
                ImageOutputStream imgStrm = ImageIO.createImageOutputStream(baStr);
                // ImageIO returns null when no output stream provider fits the target; encoding
                // then gives up with null.
                if (imgStrm == null)
                    return null;
                writer.setOutput(imgStrm);
                IIOImage iioImage = new IIOImage(bImage, null, null);
                // May be null, in which case the writer uses its own default settings.
                ImageWriteParam iwParam = prepareParam(writer);
                try
                {
                    writer.write(null, iioImage, iwParam);
                }
                finally
                {
                    imgStrm.close();
                }
                return baStr.toByteArray();
            }
            catch (IOException iox)
            {} // image unrepresentable
            finally
            {
                // Runs on every exit path, including the early null return and a caught
                // IOException.
                if (writer != null)
                    writer.dispose();
            }
        }
        // Reached when no PNG writer exists or the write threw an IOException.
        return null;
    }

    /**
     * Encode the image specified in the constructor and return the PNG equivalent as a byte array.
     * 
     * @return the output encoded as an array of bytes, null if encoding failed.
     */
    public byte[] pngEncode()
    {
        return pngEncode(false);
    }

    // --------------------------------------------------- private & protected methods

    /**
     * Prepare the write parameters to apply compression in the PNG file size.
     * 
     * @param writer the writer used to write the image
     * @return the appropriately configured image write parameters object, null if compression
     *         cannot be set
     */
    private ImageWriteParam prepareParam(ImageWriter writer)
    {
        ImageWriteParam result = null;
        try
        {
            ImageWriteParam iwp = writer.getDefaultWriteParam();
            if (iwp.canWriteCompressed())
            {
                // Compress using a quality scale of 1-0 based on the compression level provided.
                iwp.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                // Maps level 0..9 onto quality 1..0, e.g. level 0 gives 1.0, level 3 gives about
                // 0.667 and level 9 gives 0.0.
                iwp.setCompressionQuality(1.0F - (float) cmp / MAX_COMPRESSION);
                result = iwp;
            }
        }
        catch (Throwable th)
        {
            // if anything goes wrong here proceed without explicit compression settings.
        }

        // Stays null when the writer cannot compress or setting the mode throws.
        return result;
    }
}

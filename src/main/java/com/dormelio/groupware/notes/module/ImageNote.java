package com.dormelio.groupware.notes.module;

import com.dormelio.gui.imageLoading.ImageUtilities;

import java.awt.Image;
import java.io.IOException;

/**
 * A note object which contains image data as the note data.  This class is
 * responsible for the encoding and decoding of the image from/to the encoded
 * data.
 */
class ImageNote extends Note
{
    public static final String IMAGE_PROPERTY = "image";

    private static final int PNG_COMPRESSION = 9;
    private static final int JPEG_COMPRESSION = 70;

    private Image image;

    /**
     * Creates a new instance of <code>ImageNote</code> with the specified
     * content type.  The content type must start with <code>"image/png"</code>
     * or <code>"image/jpeg"</code>.
     *
     * @param  contentType the content type for this note
     *
     * @throws IllegalArgumentException if the content type is not one of the
     *                                  valid content types
     */
    public ImageNote(String contentType)
    {
        super(contentType);

        // This is a prefix test, so a type with parameters after the base type is still accepted.
        // Anything else is rejected after the superclass has been constructed.
        if (!(contentType.startsWith("image/png") ||
                contentType.startsWith("image/jpeg")))
        {
            throw new IllegalArgumentException(
                "unsupported content type: " + contentType);
        }
    }

    /**
     * Obtains the encoded note data corresponding to the stored image.  If
     * created with the content type of <code>"image/jpeg"</code>, the data
     * will be returned as compressed JPEG data.  Otherwise, the method
     * returns PNG data.
     *
     * @return the encoded form of the image being stored
     *
     * @exception IOException if there is a problem creating the encoded data
     */
    public byte[] getData()
        throws IOException
    {
        // Any type not starting with image/jpeg is encoded as PNG. The constructor leaves PNG as
        // the only other case.
        String ctype = getContentType();

        if (ctype.startsWith("image/jpeg"))
        {
            // The image is encoded again on every call, so the bytes returned need not equal those
            // given to setData.
            return ImageUtilities.createJPEGImage(image, JPEG_COMPRESSION);
        }

        return ImageUtilities.createPNGImage(image, PNG_COMPRESSION);
    }

    /**
     * Loads the passed image byte data into an image object that is retained
     * as the data for this note.
     *
     * @param  data the byte array with data to be converted to an image
     *
     * @exception IOException if the image data cannot be decoded or is not
     *                        in a supported format
     */
    public void setData(byte[] data)
        throws IOException
    {
        // Unlike setImage, this fires no property change.
        image = ImageUtilities.makeImage(getContentType(), data);
    }

    /**
     * Always returns null for images as they cannot be converted to text.
     *
     * @return null
     */
    public String getDataAsText()
    {
        return null;
    }

    /**
     * Used to determine if the image note has no data associated with it.
     * That is, if there is no image for this note.
     *
     * @return true if this note is empty, false if it contains an image
     */
    public boolean isEmpty()
    {
        // True until setData or setImage supplies a non-null image.
        return image == null;
    }

    /**
     * Obtains the image data that is retained for this note instance.
     *
     * @return the java image object for this note
     */
    public Image getImage()
    {
        return image;
    }

    /**
     * Sets a new image as the data for this image note.  This fires a
     * property change event on the notes special image property.
     *
     * @param image the new image to use for this note
     */
    public void setImage(Image image)
    {
        Image oldImage = this.image;
        this.image = image;
        // Fires IMAGE_PROPERTY with both the old and new image. PropertyChangeSupport sends
        // nothing when both are non-null and equal.
        changeSupport.firePropertyChange(IMAGE_PROPERTY, oldImage, image);
    }
}

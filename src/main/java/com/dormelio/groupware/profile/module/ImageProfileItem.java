package com.dormelio.groupware.profile.module;

import com.dormelio.groupware.profile.ImageDataProfileItem;
import com.dormelio.groupware.profile.ProfileItemID;
import com.dormelio.gui.imageLoading.ImageUtilities;

import java.awt.Image;
import java.io.DataInputStream;
import java.io.IOException;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * Definition for an image profile item.
 *
 */
public class ImageProfileItem
	extends ImageDataProfileItem
 {
	/** The image data quality value to use when creating a {@link #data} */
	public static final int IMAGE_QUALITY = 70;

	/** The source image of the image data, if we have it */
	protected Image image = null;

	/**
	 * Construct an ImageProfileItem with a specific identity from an Image.
	 * The Image is converted to an image in the <code>image/jpeg</code> MIME
	 * format.
	 *
	 * @param id    the identity of the new profile item.
	 * @param image the initial image data of the new profile item.
	 */
	public ImageProfileItem(ProfileItemID id, Image image)
	 {
		// The image is encoded as JPEG at quality 70 before the superclass stores it. Height and
		// width come from the source image, and AWT reports -1 if they are not yet known.
		super(id,
			ImageUtilities.createJPEGImage(image, IMAGE_QUALITY),
			image.getHeight(null),
			image.getWidth(null));
		// Keeping the source image lets getImage return it without decoding the JPEG data again.
		this.image = image;
	 }

	/**
	 * Construct an ImageProfileItem with a specific identity from raw image
	 * data and a MIME type. The raw image data is converted to an image in the
	 * <code>image/jpeg</code> MIME format.
	 *
	 * @param id   the identity of the new profile item.
	 * @param data the initial image data of the new profile item.
	 * @param mime the mime type of the image data.
	 * @throws RuntimeException if an image cannot be constructed from the
	 * provided data
	 */
	public ImageProfileItem(ProfileItemID id, byte[] data, String mime)
		throws RuntimeException
	 {
		super(id);

		// The decoded image goes into a local variable, not the field, so getImage later rebuilds
		// it from the JPEG data.
		Image image = ImageUtilities.makeImage(mime, data);
			// A null image becomes a RuntimeException, so no item is built without image data.
			if (image == null)
				throw new RuntimeException("Unable to create an ImageProfileItem from " + mime + " data");

			this.data = ImageUtilities.createJPEGImage(image, IMAGE_QUALITY);
			height = image.getHeight(null);
			width = image.getWidth(null);
	 }

	/**
	 * Construct a profile item from a DOM. If this object cannot be
	 * constructed, a JDOMException is thrown.
	 *
	 * @param element the element containing the profile item's
	 * information
	 *
	 * @throws JDOMException thrown if either the required attributes are
	 * missing or the value of an attribute cannot be resolved. This may
	 * leave a partially constructed object.
	 */
	public ImageProfileItem(Element element)
		throws JDOMException
	 {
		super(element);
	 }

	/**
	 * Construct a ImageProfileItem from a data input stream.
	 *
	 * @throws IOException if there is a problem reading from the stream
	 * @param id the item identifier
	 * @param istream the input stream containing the profile item
	 */
	public ImageProfileItem(ProfileItemID id,
		DataInputStream istream)
		throws IOException
	 {
		super(id, istream);
	 }

	/**
	 * Get this profile item as an AWT image. If the image data was not
	 * originally supplied as an image when this profile item was
	 * constructed, then it is converted to an AWT image.  Repeated calls
	 * will return the same image.
	 *
	 * @return the image or <code>null</code>
	 */
	public Image getImage()
	{
		// Decoded lazily from the stored JPEG data and cached. If decoding gives null, the next
		// call tries again.
		if (image == null)
		{
			this.image = ImageUtilities.makeImage("image/jpeg", data);
		}
		return (image);
	}
 }

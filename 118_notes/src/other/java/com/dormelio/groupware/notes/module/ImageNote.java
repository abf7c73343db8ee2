package com.dormelio.groupware.notes.module;

import com.dormelio.gui.imageLoading.ImageUtilities;

import java.awt.Image;
import java.io.IOException;

/**
 * A note holding a PNG or JPEG image.
 */
class ImageNote extends Note
{
	public static final String IMAGE_PROPERTY = "image";

	private static final int PNG_COMPRESSION = 9;
	private static final int JPEG_COMPRESSION = 70;

	private Image image;

	/**
	 * Creates an ImageNote.
	 */
	public ImageNote(String contentType)
	{
		super(contentType);
		// This is a prefix match, so parameters may follow the type. Any other type is rejected
		// here, which means getData only ever sees PNG or JPEG.
		if (contentType.startsWith("image/png") || contentType.startsWith("image/jpeg"))
		{
			// all is well..
		}
		else
		{
			throw new IllegalArgumentException("unsupported content type: " + contentType);
		}
	}

	/**
	 * Gets the data for this note.
	 * 
	 * @return the raw data for use in encoding for transport, file storage, etc.
	 */
	public byte[] getData() throws IOException
	{
		byte[] imageData;
		String ctype = getContentType();
		// Every type other than JPEG is encoded as PNG. The constructor allows only these two.
		if (ctype.startsWith("image/jpeg"))
		{
			imageData = ImageUtilities.createJPEGImage(this.image, JPEG_COMPRESSION);
		}
		else
		{
			imageData = ImageUtilities.createPNGImage(this.image, PNG_COMPRESSION);
		}

		return imageData;
	}

	/**
	 * Set the data for this note.
	 * 
	 * @param data the raw data, decoded from some persistent storage format or transport format.
	 */
	public void setData(byte[] data) throws IOException
	{
		this.image = ImageUtilities.makeImage(this.getContentType(), data);
	}

	public String getDataAsText()
	{
		// Image notes have no text form.
		return null;
	}

	/**
	 * Determines if a note is empty.
	 * 
	 * @return true if the note is empty
	 */
	public boolean isEmpty()
	{
		// The note is empty until data or an image is set, and again after setImage(null).
		return image == null;
	}

	public Image getImage()
	{
		return image;
	}

	public void setImage(Image image)
	{
		Image oldImage = this.image;
		this.image = image;
		// The event carries the old image so listeners can compare it with the new one.
		changeSupport.firePropertyChange(IMAGE_PROPERTY, oldImage, image);
	}
}

package com.dormelio.groupware.profile;

import java.awt.Image;
import java.io.DataInputStream;
import java.io.IOException;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * This interface defines methods that must be implemented in a factory
 * for creating profile items.
 *
 */
public interface ProfileItemFactory
{
	/**
	 * Create a Profile item from XML data.
	 *
	 * @param  e the XML Element defining the profile item
	 *
	 * @throws  JDOMException  if the element is not valid
	 */
	public ProfileItem getInstance(Element e) throws JDOMException;

	/**
	 * Create a Profile item from serialized data.  The next serialized item is
	 * read from the input stream.
	 *
	 * @param  istr input stream inside at the start of the serialized data
	 *
	 * @throws  IOException  if an error reading the input stream occurs
	 */
	public ProfileItem getInstance(DataInputStream istr) throws IOException;

	/**
	 * Get a profile instance when only text data is provided.
	 *
	 * @param  id     the ID of the profile item to create
	 * @param  value  the text value of the item
	 */
	public ProfileItem getInstance(ProfileItemID id, String value);

	/**
	 * Get a profile instance when only an image is provided.
	 *
	 * @param  id     the ID of the profile item to create
	 * @param  value  the image value of the item
	 */
	public ProfileItem getInstance(ProfileItemID id, Image value);

	/**
	 * Get a profile instance when binary image data is provided in a byte
	 * array.
	 *
	 * @param  id    the ID of the profile item to create
	 * @param  img   the byte array containing image data
	 * @param  mime  the mime type of the image data
	 */
	public ProfileItem getInstance(ProfileItemID id, byte[] img, String mime);
}

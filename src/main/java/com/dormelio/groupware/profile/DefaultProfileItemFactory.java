package com.dormelio.groupware.profile;

import com.dormelio.util.Debug;

import java.awt.Image;
import java.io.DataInputStream;
import java.io.IOException;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * This factory builds new profile items based upon the MIME type specified.
 * This factory is sufficient to deal with the default MIME types.
 *
 */
public class DefaultProfileItemFactory implements ProfileItemFactory
{
	/**
	 * Builds a new profile item from the given parsed XML element.
	 *
	 * @param elem  complete parsed XML element
	 * @return the built profile item, or null if the MIME type is missing,
	 *         unknown, or the element content is invalid
	 * @exception JDOMException  if the element has invalid content
	 */
	public ProfileItem getInstance(Element elem)
		throws JDOMException
	{
		// The "mime" attribute selects the item class. An element without it yields null rather
		// than an exception.
		Attribute mime = elem.getAttribute("mime");
		if (mime == null)
			return (null);

		try {
			// Only text and JPEG items can be rebuilt from XML. ProxyProfileItem.write always
			// throws, so no proxy element is expected, and any other MIME value falls through to
			// null.
			if (mime.getValue().equals(TextProfileItem.MIME))
				return(new TextProfileItem(elem));
			else if (mime.getValue().equals(ImageDataProfileItem.MIME))
				return(new ImageDataProfileItem(elem));
		}
		catch (JDOMException e) {
			// A JDOMException from an item constructor is logged and turned into null, so one bad
			// element does not abort the caller.
			Debug.error(this, "getInstance", e.toString());
		}
		return (null);
	}

	/**
	 * Builds a new profile item from the given data stream.  The item type
	 * byte is read first; a type of zero yields null.
	 *
	 * @param istr        data stream
	 *
	 * @return the built profile item, or null for an empty or unknown type
	 *
	 * @exception IOException  if an I/O error occurs while reading
	 */
	public ProfileItem getInstance(DataInputStream istr)
		throws IOException
	{
		byte	itemType;

		// The type byte comes first. Zero marks an empty entry, and nothing more is read for it.
		itemType = istr.readByte();
		if (itemType == 0)
			return (null);

		// Every item type shares this prefix: type byte, identifier, then a type-specific body.
		// For an unknown type the identifier is consumed but the body is left unread.
		ProfileItemID	id = ProfileItemID.read(istr);

		if (itemType == TextProfileItem.ITEM_TYPE)
			return (new TextProfileItem(id, istr));
		else if (itemType == ImageDataProfileItem.ITEM_TYPE)
			return (new ImageDataProfileItem(id, istr));
		else if (itemType == ProxyProfileItem.ITEM_TYPE)
			return (new ProxyProfileItem(id, istr));
		else
			return (null);
	}

	/**
	 * Builds a new text profile item from the given value.
	 *
	 * @param id         identifier for the item
	 * @param value      encapsulated text value
	 *
	 * @return the built profile item
	 */
	public ProfileItem getInstance(ProfileItemID id, String value)
	{
		return (new TextProfileItem(id, value));
	}

	/**
	 * Builds a new image profile item from the given image.
	 *
	 * @param id         identifier for the item
	 * @param image      encapsulated image
	 *
	 * @return the built profile item
	 */
	public ProfileItem getInstance(ProfileItemID id, Image image)
	{
		return (new ImageDataProfileItem(id, image));
	}

	/**
	 * Builds a new 'raw' image profile item from the given image data.
	 *
	 * @param id         identifier for the item
	 * @param img        encapsulated image
	 * @param mime       image data format indicator
	 *
	 * @return the built profile item
	 */
	public ProfileItem getInstance(ProfileItemID id, byte[] img, String mime)
	{
		return (new ImageDataProfileItem(id, img, mime));
	}

	/**
	 * Builds a new proxy profile item.  A proxy represents local metadata about
	 * an item which resides on another client.
	 *
	 * @param id         identifier for the item
	 * @param istr       incoming data stream
	 *
	 * @return the built profile item
	 *
	 * @exception IOException  if an I/O error occurs while reading
	 */
	protected ProfileItem getProxy(ProfileItemID id,
								   DataInputStream istr)
		throws IOException
	{
		// Same result as the ProxyProfileItem branch of getInstance(DataInputStream).
		return (new ProxyProfileItem(id, istr));
	}
}

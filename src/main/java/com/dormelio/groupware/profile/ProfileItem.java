package com.dormelio.groupware.profile;

import java.awt.Image;
import java.io.DataOutputStream;
import java.io.IOException;

import org.jdom.Element;

/**
 * This abstract class is the parent of all classes that implement user profile
 * items.
 *
 */
public abstract class ProfileItem
{
	/**
	 * A profile item type indicating that no profile items follow in a stream
	 * of serialized profile items.
	 *
	 * @see  #send(DataOutputStream)
	 * @see  #sendDeferred(DataOutputStream)
	 */
	public static final byte EOF_ITEM_TYPE = 0;

	/** the kind of this profile item, as a byte */
	protected byte kind;

	/** the ID of this profile item */
	protected ProfileItemID id;

	/** the mime type of this profile item */
	protected String mime;

	/**
	 * Initialize this profile item to an empty value with the given ID.
	 *
	 * @param  id    the value to assign to the ID of the new profile item.
	 * @param  kind  the profile item kind
	 * @param  mime  the mime type of the profile item
	 */
	protected ProfileItem(ProfileItemID id, byte kind, String mime)
	{
		// Values are stored as given. send writes kind as the first byte, so kind must differ from
		// EOF_ITEM_TYPE (0) or readers would stop at this item.
		this.id = id;
		this.kind = kind;
		this.mime = mime;
	}

	/**
	 * Get the ID of this profile item.
	 *
	 * @return  the type of item being described
	 */
	public ProfileItemID getID()
	{
		// May be null when the item was read from a stream carrying an unknown predefined ID byte.
		return id;
	}

	/**
	 * Get the name of this profile item, which is the name of the item's ID.
	 *
	 * @return  the name of the profile item, not localized
	 *
	 * @see  #getID()
	 * @see  ProfileItemID#getName()
	 */
	public String getName()
	{
		return id.getName();
	}

	/**
	 * Get the mime type of this profile item.
	 *
	 * @return  the mime type of this profile item (defined by the actual
	 *          implementation
	 */
	public String getMime()
	{
		return mime;
	}

	/**
	 * Get the raw data referenced by this profile item.  If no data is
	 * available, a null reference is returned.
	 *
	 * @return  the raw data in its native format
	 */
	public abstract byte[] getRaw();

	/**
	 * Get the text value of this profile item.
	 *
	 * @return  the text value of this profile item
	 */
	public abstract String getText();

	/**
	 * Get the image of this profile item, as an instance of an AWT Image.
	 *
	 * @return  the AWT image representing the photo (if known)
	 */
	public abstract Image getImage();

	/**
	 * Get the height of this profile item.  The default is 0.
	 *
	 * @return  the height of the profile item
	 */
	public int getHeight()
	{
		// Items without dimensions report 0; the image and proxy items override this.
		return 0;
	}

	/**
	 * Get the width of this profile item.  The default is 0.
	 *
	 * @return  the width of the profile item
	 */
	public int getWidth()
	{
		return 0;
	}

	/**
	 * Write the profile item as part of a user profile file.
	 *
	 * @param  parent  the parent Element in which the profile item is placed
	 *
	 * @throws  IOException  if it is not possible to write the profile item
	 *                       (current implementation)
	 */
	public abstract void write(Element parent) throws IOException;

	/**
	 * Send this profile item via a stream.
	 *
	 * @param  ostr  stream on which the item is transmitted
	 *
	 * @throws  IOException  if an error occurs transmitting the item
	 */
	public abstract void send(DataOutputStream ostr) throws IOException;

	/**
	 * Send a proxy for this profile item without sending the attached data.
	 *
	 * @param  ostr  stream on which the item is transmitted
	 *
	 * @throws  IOException  if an error occurs transmitting the item
	 */
	public abstract void sendDeferred(DataOutputStream ostr) throws IOException;
}

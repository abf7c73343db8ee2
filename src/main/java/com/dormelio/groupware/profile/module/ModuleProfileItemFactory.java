package com.dormelio.groupware.profile.module;

import com.dormelio.groupware.profile.DefaultProfileItemFactory;
import com.dormelio.groupware.profile.ProfileItem;
import com.dormelio.groupware.profile.ProfileItemID;
import com.dormelio.groupware.profile.TextProfileItem;
import com.dormelio.util.Debug;

import java.awt.Image;
import java.io.DataInputStream;
import java.io.IOException;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * ModuleProfileItemFactory implements a factory for obtaining basic profile
 * items.
 *
 */
public class ModuleProfileItemFactory
	extends DefaultProfileItemFactory
 {
	/**
	 * Construct a profile item based on the first JDOM element.  If there
	 * isn't an item, <code>null</code> is returned and the element isn't
	 * consumed.
	 *
	 * @param element the JDOM element to use as input
	 *
	 * @return a profile item constructed from the element
	 *
	 * @throws JDOMException if an error occurred reading the element
	 */
	@Override
	public ProfileItem getInstance(
		Element element)
		throws JDOMException
	 {
		// The mime attribute selects the item class; an element without it yields null.
		Attribute matt = element.getAttribute("mime");

		if (matt == null)
			return (null);

		try
		 {
			// Only text/plain and image/jpeg are built here. Any other type returns null, and so
			// does a parse failure, which is logged rather than thrown.
			if (matt.getValue().equals("text/plain"))
				return (new TextProfileItem(element));
			else if (matt.getValue().equals("image/jpeg"))
				return (new ImageProfileItem(element));
		 }
		catch (JDOMException jdomx)
		 {
			Debug.error(this, "getInstance", jdomx.toString());
		 }
		return (null);
	}

	/**
	 * Construct a profile item based from serialized data the data
	 * stream.  If there isn't an item, <code>null</code> is returned.
	 *
	 * @param dataStream the data stream to get serialized data from
	 * @return the profile item constructed from the data stream
	 * @throws java.io.IOException if an error occurred in reading
	 */
	public ProfileItem getInstance(
		DataInputStream dataStream)
		throws IOException
	 {
		// Each item starts with a one-byte type code. For code 0 nothing more is read; for any
		// other code an item id follows.
		byte code = dataStream.readByte();

		// Item type codes: 0 none, 1 text, 2 image, 3 proxy
		if (code == 0)
			return (null);

		ProfileItemID id = ProfileItemID.read(dataStream);

		if (code == 1)
			return (new TextProfileItem(id, dataStream));
		else if (code == 2)
			return (new ImageProfileItem(id, dataStream));
		else if (code == 3)
			return (super.getProxy(id, dataStream));
		// An unknown code returns null after the id has been read, leaving the item's remaining
		// bytes in the stream.
		return (null);
	}

	/**
	 * Construct a profile item from an existing AWT image.
	 *
	 * @param id    the profile item identifier to be used for the
	 *              constructed profile item
	 * @param value the raw value to be used to initialize the profile
	 *              item
	 *
	 * @return a new profile item
	 */
	@Override
	public ProfileItem getInstance(
		ProfileItemID id,
		Image value)
	 {
		return (new ImageProfileItem(id, value));
	 }

	/**
	 * Construct a profile item from a MIME typed array. A new image is
	 * constructed and the original array may not be saved within the
	 * profile item.
	 *
	 * @param id   the profile item identifier to be used for the
	 *             constructed profile item
	 * @param data the raw data to be used to initialize the profile item
	 * @param mime the MIME type of the raw data
	 *
	 * @return a new profile item
	 */
	@Override
	public ProfileItem getInstance(
		ProfileItemID id,
		byte[] data,
		String mime)
	 {
		// This always builds an image item, whatever the MIME type. Data that cannot be decoded
		// raises a RuntimeException from the constructor.
		return (new ImageProfileItem(id, data, mime));
	 }
 }

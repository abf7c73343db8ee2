/*
 * Wraps a string value for a profile item. It converts from an XML element whose trimmed text is
 * the value, and to and from a stream record made of a type byte, an identifier and a writeUTF
 * string.
 */
package com.dormelio.groupware.profile;

import java.awt.Image;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * Contains strings or text values.  Permits general use of the shared profile
 * mechanism.
 *
 */
public class TextProfileItem extends ProfileItem
{
	/** MIME type identifier for string values */
	public final static String		MIME = "text/plain";
	/** Packet type identifier for string values */
	public final static byte		ITEM_TYPE = 1;

	protected String				value;

	public TextProfileItem(ProfileItemID id, String value)
	{
		super(id, ITEM_TYPE, MIME);
		this.value = value;
	}

	public TextProfileItem(ProfileItemID id,
						   DataInputStream istr)
		throws IOException
	{
		super(id, ITEM_TYPE, MIME);
		// readUTF expects the two-byte length prefix and modified UTF-8 that writeUTF produces in
		// send.
		value = istr.readUTF();
	}

	public TextProfileItem(Element e)
		throws JDOMException
	{
		super(ProfileItemID.get(e), ITEM_TYPE, MIME);
		String		s = e.getTextTrim();

		// Text made only of whitespace trims to empty and is rejected too.
		if (s.equals(""))
			throw new JDOMException("No 'text' attribute or embedded"+
									" text in '"+MIME+"' element.");
		value = s;
	}

	public byte[] getRaw()
	{
		// A text item has no raw bytes, so this call always throws.
		throw new RuntimeException();
	}

	public void send(DataOutputStream ostr)
		throws IOException
	{
		ostr.writeByte(kind);
		id.send(ostr);
		// writeUTF throws UTFDataFormatException if the encoded value exceeds 65535 bytes.
		ostr.writeUTF(value);
	}

	/**
	 * Text has no bulky payload to defer, so the full record is sent.
	 */
	public void sendDeferred(DataOutputStream ostr)
		throws IOException
	{
		send(ostr);
	}

	public String getText() { return (value); }
	public Image getImage() { return (null); }

	public void write(Element parent)
	{
		Element	e = new Element(id.getName());

		e.setAttribute("mime", MIME);
		e.setText(value);

		parent.addContent(e);
	}

	public String toString()
	{
		return (id+"("+MIME+")="+value);
	}

	public boolean equals(Object o)
	{
		try
		{
			TextProfileItem	tpi = (TextProfileItem)o;
			// The identifier must be the same instance, and the values must be equal. A null value
			// or a non-text argument gives false through the catch block.
			return (id == tpi.id && value.equals(tpi.value));
		}
		catch (Throwable t)
		{
			return (false);
		}
	}

	public int hashCode()
	{
		return (id.hashCode() ^ value.hashCode());
	}
}

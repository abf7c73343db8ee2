/*
 * Carries only the height, width and data length of an image whose bytes are held elsewhere. It is
 * read from a stream record whose type byte and identifier the factory has already consumed. send
 * writes the record back in the same layout under the proxy type, so a proxy can be forwarded but
 * never written to XML.
 */
package com.dormelio.groupware.profile;

import java.awt.Image;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.jdom.Element;

/**
 * Stands in for image data held by another client, carrying only the image
 * dimensions and data length.
 *
 */
public class ProxyProfileItem extends ProfileItem
{
	/** MIME type identifier for image proxy values */
	public final static String		MIME = "image/proxy";
	/** Packet type identifier for image proxy values */
	public final static byte		ITEM_TYPE = 3;

	private int		len;
	private int		height;
	private int		width;

	protected ProxyProfileItem(ProfileItemID id,
							   DataInputStream istr)
		throws IOException
	{
		super(id, ITEM_TYPE, MIME);
		// Height and width are single signed bytes, and len is whatever int the stream holds; no
		// range check applies here.
		height = istr.readByte();
		width = istr.readByte();
		len = istr.readInt();
	}

	public byte[] getRaw() { return (null); }

	public void send(DataOutputStream ostr)
		throws IOException
	{
		ostr.writeByte(kind);
		id.send(ostr);
		ostr.writeByte(height);
		ostr.writeByte(width);
		ostr.writeInt(len);
	}

	/**
	 * A proxy has no bytes to hold back, so its deferred form equals its full form.
	 */
	public void sendDeferred(DataOutputStream ostr)
		throws IOException
	{
		send(ostr);
	}

	public String getText() { return (null); }
	public Image getImage() { return (null); }
	public int getHeight() { return (height); }
	public int getWidth() { return (width); }

	public void write(Element parent)
		throws IOException
	{
		throw new IOException("Proxy profile items may not be saved.");
	}

	/**
	 * Height and width are ignored here. Identifiers must be the same instance, and the lengths
	 * must be equal. Any other type, or null, gives false through the catch block.
	 */
	public boolean equals(Object o)
	{
		try
		{
			ProxyProfileItem	p = (ProxyProfileItem)o;

			if (id != p.id)
				return (false);
			else
				return (len == p.len);
		}
		catch (Throwable t)
		{
			return (false);
		}
	}

	public int hashCode()
	{
		return (id.hashCode() ^ len);
	}

	public String toString()
	{
		return (id+"("+MIME+")=[" + width + "x" + height + ","+
				len+" bytes]");
	}
}

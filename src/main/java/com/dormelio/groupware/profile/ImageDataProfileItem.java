/*
 * Holds JPEG bytes with a height and width, and converts them between an XML element (height and
 * width attributes plus Base64 text), a binary stream record, and a metadata-only proxy record.
 * The stream record written by send has this layout: type byte, identifier, height byte, width
 * byte, int length, then the bytes. The stream constructor reads this record from the height
 * onward, after the factory has already consumed the type byte and the identifier. sendDeferred
 * writes the same header under the proxy type, with no bytes after the length, and
 * ProxyProfileItem reads that record back.
 */
package com.dormelio.groupware.profile;

import com.dormelio.util.Base64;

import java.awt.Image;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * Contains picture or image data which is already encoded in JPEG format.
 *
 */
public class ImageDataProfileItem extends ProfileItem
{
	/**
	 * A length read from a stream must lie in 0..65536 inclusive; any other value makes the stream
	 * constructor throw before it allocates the array.
	 */
	private static final int		MAX_IMAGE_SIZE = 65536;

	/** MIME type identifier for byte array values */
	public final static String		MIME = "image/jpeg";
	/** Packet type identifier for byte array values */
	public final static byte		ITEM_TYPE = 2;

	/**
	 * The array stays null only through the protected identifier-only constructor; send then
	 * writes a length of 0.
	 */
	protected byte[]		data;
	protected int			height;
	protected int			width;

	public ImageDataProfileItem(ProfileItemID id, Image image)
	{
		super(id, ITEM_TYPE, MIME);
		throw new RuntimeException("Unable to create an ImageDataProfileItem" +
								   " from an image.");
	}

	/**
	 * The caller's array is copied, so later changes to it do not reach this item. Any mime other
	 * than image/jpeg is rejected, and height and width stay 0.
	 */
	public ImageDataProfileItem(ProfileItemID id, byte[] img, String mime)
	{
		super(id, ITEM_TYPE, MIME);
		if (mime.equals(MIME))
		{
			data = new byte[img.length];
			System.arraycopy(img, 0, data, 0, img.length);
		}
		else
			throw new RuntimeException("Unable to create an ImageDataProfileItem" +
									   " from "+mime+" data.");
	}

	/**
	 * The given array is kept as it is, without a copy, so the caller must not change it
	 * afterwards.
	 */
	public ImageDataProfileItem(ProfileItemID id, byte[] bytes, int h, int w)
	{
		super(id, ITEM_TYPE, MIME);
		if (bytes == null)
			throw new IllegalArgumentException("Null image data reference.");

		data = bytes;
		height = h;
		width = w;
	}

	/**
	 * getIntValue raises a JDOMException subtype for a non-integer attribute. Any failure while
	 * decoding the Base64 text becomes a JDOMException.
	 */
	public ImageDataProfileItem(Element e)
		throws JDOMException
	{
		super(ProfileItemID.get(e), ITEM_TYPE, MIME);
		Attribute	h = e.getAttribute("height"),
					w = e.getAttribute("width");
		String		s;

		if (h == null)
			throw new JDOMException("Missing height attribute on "+
									e.getName()+" element");
		if (w == null)
			throw new JDOMException("Missing width attribute on "+
									e.getName()+" element");

		height = h.getIntValue();
		width = w.getIntValue();

		s = e.getTextTrim();
		try
		{
			data = Base64.decode(s);
		}
		catch (Throwable t)
		{
			throw new JDOMException("Invalid image data in "+MIME+" item.");
		}
	}

	public ImageDataProfileItem(ProfileItemID id,
								DataInputStream istr)
		throws IOException
	{
		super(id, ITEM_TYPE, MIME);
		// Height and width each travel as one signed byte, matching the writeByte calls in send.
		height = istr.readByte();
		width = istr.readByte();
		final int len = istr.readInt();
		// For example, a declared length of 70000 or -1 fails here.
		if (len < 0 || len > MAX_IMAGE_SIZE)
			throw new IOException("Invalid image length.");
		data = new byte[len];
		// readFully fills all len bytes or throws EOFException if the stream ends early.
		istr.readFully(data);
	}

	protected ImageDataProfileItem(ProfileItemID id)
	{
		super(id, ITEM_TYPE, MIME);
		data = null;
		height = 0;
		width = 0;
	}

	public byte[] getRaw() { return (data); }

	public void send(DataOutputStream ostr)
		throws IOException
	{
		ostr.writeByte(kind);
		id.send(ostr);
		ostr.writeByte(height);
		ostr.writeByte(width);
		if (data != null)
		{
			ostr.writeInt(data.length);
			ostr.write(data);
		}
		else
			ostr.writeInt(0);
	}

	/**
	 * Sends only the image metadata, tagged as a proxy item.
	 */
	public void sendDeferred(DataOutputStream ostr)
		throws IOException
	{
		ostr.writeByte(ProxyProfileItem.ITEM_TYPE);
		id.send(ostr);
		ostr.writeByte(height);
		ostr.writeByte(width);
		// Only the length is sent, so a receiver learns the size without receiving the bytes.
		ostr.writeInt(data !=  null ? data.length : 0);
	}

	public String getText() { return (null); }
	public Image getImage() { return (null); }
	public int getHeight() { return (height); }
	public int getWidth() { return (width); }

	public void write(Element parent)
	{
		Element		e = new Element(id.getName());
		String		s;

		e.setAttribute("mime", MIME);
		e.setAttribute("height", Integer.toString(height));
		e.setAttribute("width", Integer.toString(width));
		s = Base64.encode(data, 72);
		e.addContent("\n");
		e.addContent(s);

		parent.addContent(e);
	}

	public String toString()
	{
		return (id+"("+MIME+")=[" + width + "x" + height + ","+
				data.length+" bytes]");
	}

	/**
	 * Identifiers are compared with !=, so two items match only if they share one ProfileItemID
	 * instance. A non-image argument, null or null data lands in the catch block and gives false.
	 */
	public boolean equals(Object o)
	{
		try
		{
			ImageDataProfileItem	ipi = (ImageDataProfileItem)o;
			int						i;

			if (id != ipi.id)
			{
				return (false);
			}
			if (height != ipi.height)
			{
				return (false);
			}
			if (width != ipi.width)
			{
				return (false);
			}
			if (data.length != ipi.data.length)
			{
				return (false);
			}
			for (i = 0; i < data.length; i++)
			{
				if (data[i] != ipi.data[i])
				{
					return (false);
				}
			}
			return (true);
		}
		catch (Throwable t)
		{
			return (false);
		}
	}

	public int hashCode()
	{
		// Arrays.hashCode returns 0 for null data, so the id-only constructor still hashes.
		return (id.hashCode() ^ Arrays.hashCode(data) ^ height ^ width);
	}
}

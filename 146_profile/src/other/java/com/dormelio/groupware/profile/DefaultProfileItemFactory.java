/*
 * Builds profile items from XML elements chosen by their mime attribute, from a binary stream
 * chosen by a leading type byte, or directly from a text, image or byte value. Stream reading
 * takes the type byte, then the item ID via ProfileItemID.read, then passes the stream to the
 * item's constructor. Unrecognized types yield null.
 */
package com.dormelio.groupware.profile;

import com.dormelio.util.log.LogSupport;

import java.awt.Image;
import java.io.DataInputStream;
import java.io.IOException;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * Default implementation of the profile item factory.
 */
public class DefaultProfileItemFactory
	implements ProfileItemFactory
{
	public ProfileItem getInstance(Element e) throws JDOMException
	{
		ProfileItem ret = null;
		Attribute mimeAttr = e.getAttribute("mime");
		if (mimeAttr != null)
		{
			try
			{
				// Any other mime value leaves ret null, as does a missing attribute.
				if (mimeAttr.getValue().equals("text/plain"))
				{
                    ret = new TextProfileItem(e);
				}
                else if (mimeAttr.getValue().equals("image/jpeg"))
                {
                    ret = new ImageDataProfileItem(e);
                }
			}
			catch(JDOMException jdomx)
			{
                // A failing constructor is logged and null is returned instead of rethrowing.
                LogSupport.error(this, "getInstance", jdomx.toString());
			}
		}
		return ret;
	}

	public ProfileItem getInstance(DataInputStream str) throws IOException
	{
		ProfileItem ret = null;
		byte itemType = str.readByte();
		// Type byte 0 marks no item: nothing more is read.
		if (itemType != 0) {
            ProfileItemID id = ProfileItemID.read(str);

            // Types other than 1 to 3 return null after the ID has been consumed.
            switch (itemType)
            {
                case 1:
                    ret = new TextProfileItem(id, str);
                    break;
                case 2:
                    ret = new ImageDataProfileItem(id, str);
                    break;
                case 3:
                    ret = new ProxyProfileItem(id, str);
                    break;
            }
		}
		return ret;
	}

	public ProfileItem getInstance(ProfileItemID id, String value)
	{
		return new TextProfileItem(id, value);
	}

	public ProfileItem getInstance(ProfileItemID id, Image value)
	{
        return new ImageDataProfileItem(id, value);
	}

    public ProfileItem getInstance(ProfileItemID id, byte[] img, String mime)
    {
        return new ImageDataProfileItem(id, img, mime);
    }

    protected ProfileItem getProxy(ProfileItemID id, DataInputStream str) throws IOException
    {
        return new ProxyProfileItem(id, str);
    }
}

package com.dormelio.groupware.whiteboard.xml;

import com.dormelio.compatibility.CSoftReference;
import com.dormelio.compatibility.Utils;

import org.jdom.Text;

/**
 * Text node holding raw image bytes; their hex text is built only when read.
 */
public class DeferredImageContent extends Text
{
	private byte[] imageBytes;
	private CSoftReference valueReference = null;

	public DeferredImageContent(byte[] imageBytes)
	{
		this.imageBytes = imageBytes;
	}

	public String getValue()
	{
		String value;

		// The hex text is built on demand and held only softly, so it can be reclaimed and rebuilt later
		if((valueReference == null) || (valueReference.get() == null))
		{
			value = Utils.bytesToHex(imageBytes);

			valueReference = new CSoftReference(value);
		}
		else
			value = (String)valueReference.get();

		return value;
	}

	public String getText()
	{
		// Shares the softly cached hex string that getValue builds.
		return getValue();
	}
}

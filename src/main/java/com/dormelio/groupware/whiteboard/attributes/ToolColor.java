package com.dormelio.groupware.whiteboard.attributes;

import com.dormelio.compatibility.CompatibleColor;
import com.dormelio.groupware.whiteboard.WBUtils;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.conference.WBInputStream;
import com.dormelio.groupware.whiteboard.conference.WBOutputStream;
import com.dormelio.groupware.whiteboard.dataModel.RegisteredTemplate;
import com.dormelio.groupware.whiteboard.interfaces.ProgressUpdate;
import com.dormelio.groupware.whiteboard.xml.WBElement;

import java.io.DataInputStream;
import java.io.IOException;

import org.jdom.Attribute;

/**
 * A color attribute stored both as separate 8-bit channels and as one packed ARGB long. The
 * getters and stream output read through masterColor, while every setColor overload writes this
 * instance's own fields.
 */
public class
	ToolColor
	extends AbstractAttribute
	implements Cloneable, ToolColorInterface
{
	/**
	 * Cached color object built from <code>rgba</code>.
	 */
	Object color = null;

	/**
	 * The default name of this attribute.
	 */
	static final String toolName = "ToolColor";

	/**
	 * The default alpha level or opaqueness.  255 is fully opaque, 0 is fully
	 * transparent.
	 */
	static final int DEFAULT_ALPHA = 255;

	/**
	 * Each channel is masked to 0..255 by every setColor overload and stays consistent with the
	 * matching byte of rgba.
	 */
	int red = 0;

	int green = 0;

	int blue = 0;

	int alpha = DEFAULT_ALPHA;

	/**
	 * Combined alpha, red, green and blue value.
	 */
	long rgba = 0xff000000L;

	/**
	 * The attribute that actually holds the color information.
	 */
	private ToolColor masterColor = this;

	/**
	 * Create a new instance of this ToolColor with a default name of
	 * "ToolColor".
	 *
	 * @param context
	 *            the context in which this Whiteboard is running.
	 */
	public
		ToolColor(WhiteboardContext context)
	{
		this(context,
				toolName);
	}

	/**
	 * Create a new instance of this ToolColor with a user-specified name.
	 *
	 * @param context
	 *            the context in which this Whiteboard is running.
	 * @param name
	 *            name to assign to the attribute.
	 */
	public
		ToolColor(WhiteboardContext context,
				String name)
	{
		super(context,
				name);

		editorUIName = "com.dormelio.groupware.whiteboard.module.ui.attributeEditors.ToolColorEditorUI";
	}

	/**
	 * Create an instance of a <code>ToolColor</code> defined by the given red,
	 * green, and blue color values.  These values range from 0 to 255 (8 bits)
	 * where 0 is black & 255 is highest saturation.  Alpha defaults to opaque.
	 *
	 * @param context
	 *            the context in which this Whiteboard is running.
	 * @param red
	 *            the red color separation.
	 * @param green
	 *            the green color separation.
	 * @param blue
	 *            the blue color separation.
	 */
	public
		ToolColor(WhiteboardContext context,
				int red,
				int green,
				int blue)
	{
		this(context,
				red,
				green,
				blue,
				DEFAULT_ALPHA);
	}

	/**
	 * Create an instance of a <code>ToolColor</code> defined by the given color
	 * value.  This value should be a 24-bit value corresponding to a red, green,
	 * blue color value.  With 8 bits per color, the most significant byte
	 * represents the red, the next significant byte the green, and the least
	 * significant byte is the blue.  Alpha value defaults to opaque.
	 *
	 * @param context
	 *            the context in which this Whiteboard is running.
	 * @param rgb
	 *            the 24-bit color value.
	 */
	public
		ToolColor(WhiteboardContext context,
				int rgb)
	{
		this(context);
		setColor(rgb,
				DEFAULT_ALPHA);
	}

	/**
	 * Create an instance of a <code>ToolColor</code> defined by the given red,
	 * green, blue, and alpha value.  The color values range from 0 to 255 (8
	 * bits) where 0 is black & 255 is highest saturation, while alpha is highest
	 * opaqueness.
	 *
	 * @param context
	 *            the context in which this Whiteboard is running.
	 * @param red
	 *            the red color separation.
	 * @param green
	 *            the green color separation.
	 * @param blue
	 *            the blue color separation.
	 * @param alpha
	 *            the alpha color separation.
	 */
	public
		ToolColor(WhiteboardContext context,
				int red,
				int green,
				int blue,
				int alpha)
	{
		this(context);
		setColor(red,
				green,
				blue,
				alpha);
	}

	/**
	 * Create a color attribute with default values.  The element and status
	 * indicator are not used.
	 *
	 * @param context
	 *            the context in which this Whiteboard is running.
	 * @param element
	 *            the element defining the attribute information.
	 * @param status
	 *            the status indicator, or <code>null</code> if none.
	 */
	public
		ToolColor(WhiteboardContext context,
				WBElement element,
				ProgressUpdate status)
	{
		this(context);
	}

	/**
	 * Create a color attribute with default values.  The stream is not read.
	 *
	 * @param context
	 *            the context in which this Whiteboard is running.
	 * @param istr
	 *            the data input stream.
	 */
	public
		ToolColor(WhiteboardContext context,
				DataInputStream istr)
	{
		this(context);
	}

	/**
	 * Clone this attribute; the clone becomes its own master color.
	 */
	public Object
		clone()
			throws CloneNotSupportedException
	{
		// super.clone copies fields shallowly, so the cached color object and the master reference
		// would still point at the source. Resetting them lets the clone build and own its color.
		ToolColor color = (ToolColor)super.clone();
		color.color = null;
		color.masterColor = color;

		return color;
	}

	public void
		delete()
	{
		super.delete();
	}

	/**
	 * Return the reference to the attribute that is truly responsible for storing
	 * this color information.
	 *
	 * @return Returns the master color.
	 */
	public ToolColor
		getMasterColor()
	{
		return masterColor;
	}

	/**
	 * Set the attribute which is really responsible for storing color information.
	 *
	 * @param masterColor
	 *            The master color to set.
	 */
	public void
		setMasterColor(ToolColor masterColor)
	{
		this.masterColor = masterColor;
		// An attribute that defers to another master has its editor UI suppressed. Pointing it
		// back at itself turns the UI on again.
		setSuppressUI(masterColor != this);
	}

	/**
	 * Return the master color's color object, creating and caching it if needed.
	 */
	public Object
		getColor()
	{
		if (masterColor.color != null)
		{
			return masterColor.color;
		}
		else
		{
			// The int cast keeps all 32 packed bits, alpha in the top byte. For example alpha 128
			// with pure red is 0x80FF0000.
			return masterColor.color = CompatibleColor.makeColor((int)masterColor.rgba);
		}
	}

	public void
		setColor(int red,
				int green,
				int blue,
				int alpha)
	{
		// Masking wraps rather than clamps, so 256 becomes 0 and -1 becomes 255.
		this.red = red & 0xFF;
		this.green = green & 0xFF;
		this.blue = blue & 0xFF;
		this.alpha = alpha & 0xFF;

		// The cast to long keeps an alpha above 127 out of the sign bit. For example red 0x12,
		// green 0x34, blue 0x56 and alpha 0xFF give 0xFF123456.
		rgba = ((long)this.alpha << 24)
				+ ((long)this.red << 16)
				+ ((long)this.green << 8)
				+ this.blue;
		color = null;

		// This overload notifies on every call, even when the color is unchanged.
		setAttributeChanged();
		notifyVisibleChange();
		notifyAttributeChange();
	}

	/**
	 * Set the color from the lower 24 bits of <code>rgba</code> and the given
	 * alpha value.
	 */
	@Override
	public void
		setColor(long rgba,
				int alpha)
	{
		// Both flags are computed before any field is overwritten. The visible-change notice goes
		// out while the old alpha is still stored.
		boolean alphaChanged = this.alpha != (alpha & 0xff);
		boolean colorChanged = (this.rgba & 0xffffffL) != (rgba & 0xffffffL);

		if (alphaChanged)
		{
			notifyVisibleChange();
		}

		this.alpha = alpha & 0xff;
		// Only the low 24 bits of the argument are kept, and its top byte is replaced by the alpha
		// argument. For example setColor(0x7F00FF00L, 255) stores 0xFF00FF00.
		this.rgba = (rgba & 0xffffffL) | ((long)this.alpha << 24);

		red = ((int)(rgba >> 16)) & 0xFF;
		green = ((int)(rgba >> 8)) & 0xFF;
		blue = ((int)rgba) & 0xFF;
		color = null;

		// Nothing is notified when neither the alpha nor the 24-bit color differs. This overload
		// does not call setAttributeChanged.
		if (alphaChanged || colorChanged)
		{
			this.color = null;
			notifySizingChange();
			notifyAttributeChange();
		}
	}

	public void
		setColor(Object rgbaObject)
	{
		setColor(rgbaObject,
				DEFAULT_ALPHA);
	}

	/**
	 * Set the color from a color object; non-color objects are treated as
	 * black.
	 */
	public void
		setColor(Object rgbaObject,
				int alpha)
	{
		boolean alphaChanged = this.alpha != (alpha & 0xff);

		if (alphaChanged)
		{
			notifyVisibleChange();
		}

		this.alpha = alpha & 0xff;
		long newRGBA;
		long oldRGBA = rgba;

		// Anything CompatibleColor does not report as a color object is stored as black.
		if (CompatibleColor.isColorObject(rgbaObject))
		{
			newRGBA = CompatibleColor.getColor(rgbaObject);
		}
		else
		{
			newRGBA = CompatibleColor.black;
		}

		// The color object's own alpha is discarded, and the alpha argument always wins.
		rgba = (newRGBA & 0xffffffL) | ((long)this.alpha << 24);

		red = ((int)(rgba >> 16)) & 0xFF;
		green = ((int)(rgba >> 8)) & 0xFF;
		blue = ((int)rgba) & 0xFF;
		color = null;

		// This compares the full packed value, so a change to alpha alone also notifies.
		if (rgba != oldRGBA)
		{
			setAttributeChanged();
			notifySizingChange();
			notifyAttributeChange();
		}
	}

	/**
	 * Return the number of bits describing the alpha channel transparency level.
	 * 255 means completely opaque, 0 means completely transparent.
	 *
	 * @return the alpha value.
	 */
	@Override
	public int
		getAlpha()
	{
		return masterColor.alpha;
	}

	/**
	 * Sets the alpha value for this color.  255 indicates the color is completely
	 * opaque, 0 completely transparent.
	 *
	 * @param alpha
	 *            the new alpha value.
	 */
	@Override
	public void
		setAlpha(int alpha)
	{
		// This passes this instance's own rgba, whose top byte setColor(long, int) ignores, so
		// only the alpha changes.
		setColor(rgba,
				alpha);
	}

	/**
	 * Return whether the given color object has the same red, green, blue and
	 * alpha values as the master color.
	 */
	public boolean
		equalColor(Object colorObject)
	{
		boolean result = false;

		if (CompatibleColor.isColorObject(colorObject))
		{
			// RGB and alpha are compared separately, so the object's packed form need not carry
			// alpha in the same place.
			result =
					(((CompatibleColor.getColor(colorObject)) & 0x00ffffffL) == (masterColor.rgba & 0x00ffffffL))
							&& (CompatibleColor.getAlpha(colorObject) == masterColor.alpha);
		}

		return result;
	}

	/**
	 * Merge an attribute into this attribute.  Logically, this method copies the
	 * given attribute to <code>this</code> attribute.
	 *
	 * @param newAttribute
	 *            the new attribute to be copied.
	 */
	public void
		merge(AbstractAttribute newAttribute)
	{
		if (newAttribute instanceof ToolColor)
		{
			// Notifications raised by setColor stay suppressed until the copy is complete.
			setAttributeNotificationSuppression();

			ToolColor newColor = (ToolColor)newAttribute;

			// The color is read through the source's master, so a source that defers supplies its
			// master's color.
			setColor(newColor.getColor(),
					newColor.getAlpha());

			clearAttributeNotificationSuppression(true);
		}
	}

	/**
	 * Read this object's data from a stream.
	 *
	 * @param istr
	 *            the whiteboard input stream from which to read.
	 * @return always <code>null</code>.
	 * @throws Exception
	 *             if unable to stream this object from the given stream.
	 */
	@Override
	public RegisteredTemplate
		streamToObject(WBInputStream istr)
			throws Exception
	{
		super.streamToObject(istr);

		// The read order must match objectToStream: superclass data, then alpha, then the 24-bit
		// RGB.
		int alpha = WBUtils.readInt(istr,
				"ToolColor alpha");
		long rgba = WBUtils.readInt(istr,
				"ToolColor rgb");

		setColor(rgba,
				alpha);

		return null;
	}

	/**
	 * Return a string representation of a creation object from data in a stream.
	 *
	 * @param istr
	 *            the whiteboard input stream from which to read.
	 * @return a String representation of this type of object.
	 */
	@Override
	public String
		streamToString(WBInputStream istr)
	{
		try
		{
			// This consumes the same two ints as streamToObject, only to display them in hex.
			int rgb, alpha;

			alpha = WBUtils.readInt(istr,
					"ToolColor alpha string");
			rgb = WBUtils.readInt(istr,
					"ToolColor rgb string");

			return getName() + ": RGB=" + Integer.toHexString(rgb) + ", Alpha=" +
					Integer.toHexString(alpha);
		}
		catch (IOException ioe)
		{
			return getName() + " IOException: " + ioe.getMessage();
		}
	}

	/**
	 * Store this object to the given stream.
	 *
	 * @param ostr
	 *            the whiteboard output stream on which to store this object.
	 *
	 * @throws Exception
	 *             if unable to stream this object to the given stream.
	 */
	@Override
	public void
		objectToStream(WBOutputStream ostr)
			throws Exception
	{
		super.objectToStream(ostr);

		// The master's values are written, so an attribute that defers serializes its master's
		// color.
		ostr.writeInt(masterColor.alpha);
		ostr.writeInt((int)(masterColor.rgba & 0xffffffL));
	}

	/**
	 * Set this object from the information in the element.
	 *
	 * @param element
	 *            the element describing the object.
	 * @param status
	 *            the status indicator to update.
	 * @return always <code>null</code>.
	 */
	@Override
	public RegisteredTemplate
		elementToObject(WBElement element,
				ProgressUpdate status)
	{
		long rgb = 0L;
		int alpha = DEFAULT_ALPHA;
		String rgbString = element
				.getAttributeValue("RGB");

		// A missing or empty RGB leaves 0, which is black. objectToElement omits RGB exactly when
		// it is 0.
		if ((rgbString != null) && !rgbString.equals(""))
		{
			try
			{
				// Decimal parsing is tried first, and hex is used only if it fails. A hex string
				// of digits only, such as "10", is therefore read as decimal 10, not 16.
				rgb = Integer.parseInt(rgbString);
			}
			catch (Exception e)
			{
				rgb = hexToInt(rgbString);
			}
		}

		String alphaString = element
				.getAttributeValue("ALPHA");

		// A missing or empty ALPHA leaves 255, which objectToElement omits.
		if ((alphaString != null) && !alphaString.equals(""))
		{
			try
			{
				alpha = Integer.parseInt(alphaString);
			}
			catch (Exception e)
			{
				alpha = hexToInt(alphaString);
			}
		}

		setColor(rgb,
				alpha);

		return null;
	}

	/**
	 * Add an element containing the information required to define the object
	 * to the parent.
	 *
	 * @param parent
	 *            the parent element.
	 * @param status
	 *            the status indicator to update.
	 * @return always <code>null</code>.
	 */
	@Override
	public WBElement
		objectToElement(WBElement parent,
				ProgressUpdate status)
	{
		WBElement tc = new WBElement(getName());
		// Defaults are left out of the element: RGB 0 and alpha 255 produce no attribute. These
		// are this instance's fields, not the master's.
		int rgb = (int)(rgba & 0xffffffL);

		if (rgb != 0)
		{
			tc.setAttribute(new Attribute("RGB",
					Integer.toString(rgb)));
		}

		if (alpha != DEFAULT_ALPHA)
		{
			tc.setAttribute(new Attribute("ALPHA",
					Integer.toString(alpha)));
		}

		parent.addContent(tc);

		return null;
	}

	@Override
	public String
		toString()
	{
		return super.toString() + " (" + rgba + ", alpha: " + alpha + ")";
	}

	/**
	 * Convert hex string to integer.
	 *
	 * @param hString
	 *            hex string to convert.
	 * @return resultant integer.
	 */
	public int
		hexToInt(
				String hString)
	{
		// Each character shifts the result left by four bits. '0' and any non-hex character both
		// add a zero nibble, so "ff" is 255 and "1x" is 0x10. Digits beyond the eighth push the
		// high ones out of the int.
		int result = 0;

		for (int i = 0; i < hString.length(); i++)
		{
			char c = hString.charAt(i);

			result <<= 4;
			switch (c)
			{
				case '1':
					result |= 0x01;
					break;
				case '2':
					result |= 0x02;
					break;
				case '3':
					result |= 0x03;
					break;
				case '4':
					result |= 0x04;
					break;
				case '5':
					result |= 0x05;
					break;
				case '6':
					result |= 0x06;
					break;
				case '7':
					result |= 0x07;
					break;
				case '8':
					result |= 0x08;
					break;
				case '9':
					result |= 0x09;
					break;
				case 'a':
				case 'A':
					result |= 0x0a;
					break;
				case 'b':
				case 'B':
					result |= 0x0b;
					break;
				case 'c':
				case 'C':
					result |= 0x0c;
					break;
				case 'd':
				case 'D':
					result |= 0x0d;
					break;
				case 'e':
				case 'E':
					result |= 0x0e;
					break;
				case 'f':
				case 'F':
					result |= 0x0f;
					break;
				default:
					break;
			}
		}

		return result;
	}
}

package com.dormelio.groupware.whiteboard.attributes;

import com.dormelio.groupware.whiteboard.WBUtils;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.compatibility.CompatibleFont;
import com.dormelio.groupware.whiteboard.conference.WBInputStream;
import com.dormelio.groupware.whiteboard.conference.WBOutputStream;
import com.dormelio.groupware.whiteboard.dataModel.RegisteredTemplate;
import com.dormelio.groupware.whiteboard.interfaces.ProgressUpdate;
import com.dormelio.groupware.whiteboard.xml.WBElement;

import java.awt.Font;
import java.io.DataInputStream;
import java.io.IOException;

import org.jdom.Attribute;

/**
 * This class defines a font attribute for use by tools.
 */
public class
	ToolFont
	extends AbstractAttribute
	implements ToolFontInterface, Cloneable
{
	/**
	 * The font referenced by this attribute.
	 */
	private CompatibleFont font = null;

	/**
	 * The font name.
	 */
	private String fontName;

	/**
	 * The font style.  Bold, italic, or plain.
	 */
	private int fontStyle;

	/**
	 * The font size.
	 */
	private int fontSize;

	/**
	 * The font underline.
	 */
	private boolean fontUnderline;

	/**
	 * Create an instance of a font attribute with a default name.
	 *
	 * @param context
	 *            the context in which this Whiteboard is running.
	 */
	public
		ToolFont(WhiteboardContext context)
	{
		// This leaves fontName null and style and size at 0 until a setter, merge or a load method
		// fills them in.
		super(context,
				"ToolFont");

		editorUIName = "ToolFontEditorUI";
	}

	/**
	 * Create an instance of a font attribute with a name and font.
	 *
	 * @param context
	 *            the context in which this Whiteboard is running.
	 * @param toolName
	 *            name of the font tool logic creating these attributes.
	 * @param fontName
	 *            the font name to use.
	 * @param fontStyle
	 *            the style of the font.
	 * @param size
	 *            the point size of the font.
	 * @param underline
	 *            the underline of the font.
	 */
	public
		ToolFont(WhiteboardContext context,
				String toolName,
				String fontName,
				int fontStyle,
				int size,
				boolean underline)
	{
		// No font object is built here. getFont creates it on first use.
		super(context,
				toolName);

		this.fontName = fontName;
		this.fontStyle = fontStyle;
		fontSize = size;
		fontUnderline = underline;

		editorUIName = "com.dormelio.groupware.whiteboard.module.ui.attributeEditors.ToolFontEditorUI";
	}

	/**
	 * Create an instance of a font attribute with a default name and the given
	 * font, not underlined.
	 *
	 * @param context
	 *            the context in which this Whiteboard is running.
	 * @param fontName
	 *            the font name to use.
	 * @param fontStyle
	 *            the style of the font.
	 * @param size
	 *            the point size of the font.
	 */
	public
		ToolFont(WhiteboardContext context,
				String fontName,
				int fontStyle,
				int size)
	{
		this(context);

		font = null;
		this.fontName = fontName;
		this.fontStyle = fontStyle;
		fontSize = size;
		fontUnderline = false;
	}

	/**
	 * Create a font attribute with a default name.  The element and status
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
		ToolFont(WhiteboardContext context,
				WBElement element,
				ProgressUpdate status)
	{
		this(context);
	}

	/**
	 * Create a font attribute with a default name.  The stream is not read.
	 *
	 * @param context
	 *            the context in which this Whiteboard is running.
	 * @param istr
	 *            the data input stream.
	 */
	public
		ToolFont(WhiteboardContext context,
				DataInputStream istr)
	{
		this(context);
	}

	public Object
		clone()
			throws CloneNotSupportedException
	{
		// The cached font is dropped so the clone builds its own from the copied fields.
		ToolFont toolFont = (ToolFont)super.clone();
		toolFont.font = null;
		return toolFont;
	}

	public void
		delete()
	{
		super.delete();
	}

	/**
	 * Return the font object associated with this font attribute, creating it
	 * if needed.
	 *
	 * @return the font.
	 */
	@Override
	public CompatibleFont
		getFont()
	{
		// The font is built lazily and cached. Whatever changes the fields behind it must reset
		// font to null, as merge and the load methods do.
		if (font == null)
		{
			font = new CompatibleFont(fontName,
					fontStyle,
					fontSize,
					fontUnderline);
		}

		return font;
	}

	/**
	 * Set the font for this attribute.
	 *
	 * @param font
	 *            the new font.
	 */
	@Override
	public void
		setFont(CompatibleFont font)
	{
		// Save the font
		//
		notifyVisibleChange();
		// The given font is kept as the cache and must be non-null. The four fields are copied
		// from it so they agree with it.
		this.font = font;
		fontName = font.getName();
		fontStyle = font.getStyle();
		fontSize = font.getSize();
		fontUnderline = font.isUnderline();
		setAttributeChanged();
		notifySizingChange();
		notifyAttributeChange();
	}

	@Override
	public void
		setUnderline(boolean underline)
	{
		// The field changes and the cached font is dropped; no notification is sent.
		fontUnderline = underline;
		font = null;
	}

	/**
	 * Return the font name.
	 *
	 * @return the name of the font.
	 */
	public String
		getFontName()
	{
		return fontName;
	}

	/**
	 * Return the font style for this font.
	 *
	 * @return the font style.
	 */
	public int
		getFontStyle()
	{
		return fontStyle;
	}

	/**
	 * Return the font size for this font.
	 *
	 * @return the font size.
	 */
	public int
		getFontSize()
	{
		return fontSize;
	}

	/**
	 * Return the font underline for this font.
	 *
	 * @return the font underline.
	 */
	@Override
	public boolean
		isUnderline()
	{
		return fontUnderline;
	}

	/**
	 * Return a string representation of this ToolFont object.
	 *
	 * @return a string representation of this object.
	 */
	@Override
	public String
		toString()
	{
		return super.toString() + ": Name=" + fontName +
				", Style=" + fontStyle + ", Size=" + fontSize +
				", Underline=" + fontUnderline;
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
		if (newAttribute instanceof ToolFont)
		{
			// The fields are copied directly rather than through setFont, so no per-field
			// notifications arise. Dropping the cache makes getFont rebuild from the new values.
			setAttributeNotificationSuppression();

			ToolFont newFont = (ToolFont)newAttribute;

			fontName = newFont.getFontName();
			fontStyle = newFont.getFontStyle();
			fontSize = newFont.fontSize;
			fontUnderline = newFont.fontUnderline;
			font = null;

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
		// The read order must match objectToStream: name, style, size, then underline.
		super.streamToObject(istr);
		fontName = WBUtils.readUTF(istr,
				"ToolFont name");
		fontStyle = WBUtils.readInt(istr,
				"ToolFont style");
		fontSize = WBUtils.readInt(istr,
				"ToolFont size");
		fontUnderline = WBUtils.readBoolean(istr,
				"ToolFont underline");

		// These notifications go out only after all four fields have been read.
		notifyVisibleChange();
		font = null;
		notifySizingChange();
		notifyAttributeChange();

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
		// This consumes the same four fields as streamToObject, in the same order.
		try
		{
			// Read the creation information from the stream
			//
			String fontName = WBUtils.readUTF(istr,
					"ToolFont name string");
			int fontStyle = WBUtils.readInt(istr,
					"ToolFont style string");
			int fontSize = WBUtils.readInt(istr,
					"ToolFont size string");
			boolean fontUnderline = WBUtils.readBoolean(istr,
					"ToolFont underline string");

			// Generate a string representation of this attribute
			//
			return getName() + ": Name=" + fontName +
					", Style=" + fontStyle + ", Size=" +
					fontSize +
					", Underline=" + fontUnderline;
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
		ostr.writeUTF(fontName);
		ostr.writeInt(fontStyle);
		ostr.writeInt(fontSize);
		ostr.writeBoolean(fontUnderline);
	}

	/**
	 * Set this object from the information in the element.
	 *
	 * @param element
	 *            the element describing the object.
	 * @param status
	 *            the status indicator to update.
	 * @return always <code>null</code>.
	 * @throws Exception
	 *             if a style, size or underline value is invalid.
	 */
	@Override
	public RegisteredTemplate
		elementToObject(WBElement element,
				ProgressUpdate status)
			throws Exception
	{
		// These defaults must match the values objectToElement leaves out: Serif, plain, 20 and no
		// underline.
		fontSize = 20;
		fontStyle = Font.PLAIN;
		fontName = "Serif";
		fontUnderline = false;

		String fontNameString = element
				.getAttributeValue("name");

		if ((fontNameString != null) && !fontNameString.equals(""))
		{
			fontName = fontNameString;
		}

		String fontStyleString = element
				.getAttributeValue("style");

		try
		{
			if ((fontStyleString != null) && !fontStyleString.equals(""))
			{
				// Text that is not an integer, such as "bold", becomes an Exception naming the
				// attribute and the text.
				fontStyle = Integer.valueOf(
						fontStyleString);
			}
		}
		catch (Exception e)
		{
			throw new Exception(
					getName() + ": Invalid integer value for style: " +
							fontStyleString);
		}

		String fontSizeString = element
				.getAttributeValue("size");

		try
		{
			if ((fontSizeString != null) && !fontSizeString.equals(""))
			{
				fontSize = Integer.valueOf(
						fontSizeString);
			}
		}
		catch (Exception e)
		{
			throw new Exception(
					getName() + ": Invalid integer value for size: " +
							fontSizeString);
		}

		String fontUnderlineString = element
				.getAttributeValue("underline");

		try
		{
			if ((fontUnderlineString != null)
					&& !fontUnderlineString.equals(""))
			{
				// Boolean.valueOf never throws. Any text other than "true", ignoring case, gives
				// false.
				fontUnderline = Boolean.valueOf(
						fontUnderlineString);
			}
		}
		catch (Exception e)
		{
			throw new Exception(
					getName() + ": Invalid boolean value "
							+ "for underline: "
							+ fontUnderlineString);
		}

		notifyVisibleChange();
		font = null;
		notifySizingChange();
		notifyAttributeChange();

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
		WBElement tf = new WBElement(getName());

		// A value equal to elementToObject's default is omitted. Changing a default therefore
		// means changing both methods.
		if (!fontName.equals("Serif"))
		{
			tf.setAttribute(new Attribute("name",
					fontName));
		}

		if (fontStyle != Font.PLAIN)
		{
			tf.setAttribute(new Attribute("style",
					Integer.toString(fontStyle)));
		}

		if (fontSize != 20)
		{
			tf.setAttribute(new Attribute("size",
					Integer.toString(fontSize)));
		}

		if (fontUnderline)
		{
			tf.setAttribute(new Attribute("underline",
					Boolean.toString(fontUnderline)));
		}

		parent.addContent(tf);

		return null;
	}
}

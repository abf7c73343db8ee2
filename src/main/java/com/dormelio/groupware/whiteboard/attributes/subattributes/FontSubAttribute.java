package com.dormelio.groupware.whiteboard.attributes.subattributes;

import com.dormelio.groupware.whiteboard.WBUtils;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.attributes.AbstractAttribute;
import com.dormelio.groupware.whiteboard.conference.WBInputStream;
import com.dormelio.groupware.whiteboard.conference.WBOutputStream;
import com.dormelio.groupware.whiteboard.dataModel.RegisteredTemplate;
import com.dormelio.groupware.whiteboard.interfaces.ProgressUpdate;
import com.dormelio.groupware.whiteboard.xml.WBElement;

import java.io.IOException;

/**
 * A FontSubAttribute is a SubAttribute that carries Font information
 * (name, style, size, underline) and it's StyleId.
 */
@SuppressWarnings("serial")
public class FontSubAttribute extends StyleSubAttribute {
	//	 -------------------------------------------------------------------------------------------------
	//	 Data
	//	 -------------------------------------------------------------------------------------------------
	/** Name of the Font for this StyleFontAttr */
	private String fontName = new String();

	/** Style of the Font for the StyleFontAttr */
	private int fontStyle = 0;

	/** Size of the Font for the StyleFontAttr */
	private int fontSize = 0;

	/**
	 * Written to XML only when true. If absent, it reads back as false.
	 */
	private boolean underline = false;

	/** tool name / tag for serialized classes */
	static final String toolName = "FontSubAttribute";

	//	 -------------------------------------------------------------------------------------------------
	//	 Constructors/Initializers/Finalizers
	//	 -------------------------------------------------------------------------------------------------
	
	public FontSubAttribute(final WhiteboardContext context)
	{
		this(context, toolName);
	}
	/**
	 * Construct a FontSubAttribute with the a name
	 * 
	 * @param name Name of the Attribute
	 */
	public FontSubAttribute(final WhiteboardContext context, final String name)
	{
		super(context, name);
	}

	//	 -------------------------------------------------------------------------------------------------

	/**
	 * Construct a FontSubAttribute with the given paremeters.
	 * 
	 * @param name Name of the SubAttribute
	 * @param id SubAttribute ID of the StyleFontAttribute type
	 */
	public FontSubAttribute(final WhiteboardContext context, final String name, final int id)
	{
		super(context, name, id);
	}

	//	 -------------------------------------------------------------------------------------------------
	//	 Accessors
	//	 -------------------------------------------------------------------------------------------------
	/**
	 * Return the Style of the Font
	 * 
	 * @return Font Style
	 */
	public int getFontStyle()
	{
		return fontStyle;
	}

	/**
	 * Return the Size of the Font
	 * 
	 * @return Size of the Font
	 */
	public int getFontSize()
	{
		return fontSize;
	}

	/**
	 * Set the Name of font attribute
	 * 
	 * @param fontName name of font
	 */
	public void setFontName(String fontName)
	{
		// Null is stored as is. objectToElement calls fontName.equals, so a null name makes it
		// throw.
		this.fontName = fontName;
	}

	/**
	 * Set the Style of font attribute
	 * 
	 * @param fontStyle Style of a font
	 */
	public void setFontStyle(int fontStyle)
	{
		this.fontStyle = fontStyle;
	}

	/**
	 * Set the Size of font attribute
	 * @param fontSize Size of a font
	 */
	public void setFontSize(int fontSize)
	{
		this.fontSize = fontSize;
	}

	/**
	 * Set the underline attribute
	 * 
	 * @param underline true if should be underlined
	 */
	public void setUnderline(boolean underline)
	{
		this.underline = underline;
	}

	/**
	 * Get the Name of the Font
	 * 
	 * @return Name of the Font
	 */
	public String getFontName()
	{
		return fontName;
	}

	/**
	 * get underline
	 * 
	 * @return true if should be underlined
	 */
	public boolean isUnderline()
	{
		return underline;
	}

	//	 -------------------------------------------------------------------------------------------------

	/**
	 * Merge Member data from passed Attribute into this FontSubAttribute.
	 * 
	 * @param newAttribute FontSubAttribute containing desired values
	 */

	@Override
	public void merge(AbstractAttribute newAttribute)
	{
		// Only another FontSubAttribute is merged, and super.merge copies the inherited fields
		// first.
		if (newAttribute instanceof FontSubAttribute) {
			super.merge(newAttribute);
			setAttributeNotificationSuppression();
			FontSubAttribute newSubAttr = (FontSubAttribute)newAttribute;
			setFontName(newSubAttr.getFontName());
			setFontSize(newSubAttr.getFontSize());
			setFontStyle(newSubAttr.getFontStyle());
			setUnderline(newSubAttr.isUnderline());

			clearAttributeNotificationSuppression(true);
		}
	}

	//	 -------------------------------------------------------------------------------------------------
	//	 Conference Methods
	//	 -------------------------------------------------------------------------------------------------

	/**
	 * Delegates to the immediate Super Class super.streamToObject(WBInputStream),
	 * then reads the font name, size, style and underline.
	 * 
	 * @param istr Handle to the input stream
	 * @return null
	 * @throws Exception if reading fails
	 */
	@Override
	public RegisteredTemplate streamToObject(WBInputStream istr)
			throws Exception
	{
		super.streamToObject(istr);

		// The order is name, size, style, underline, the same order objectToStream writes. Reading
		// in any other order misaligns the stream.
		String name = WBUtils.readUTF(istr, "FontSubAttribute Name");
		int size = WBUtils.readInt(istr, "FontSubAttribute Size");
		int style = WBUtils.readInt(istr, "FontSubAttribute Style");
		boolean underline = WBUtils.readBoolean(istr, "FontSubAttribute underline");
		setFontName(name);
		setFontSize(size);
		setFontStyle(style);
		setUnderline(underline);
		return null;

	}

	//	 -------------------------------------------------------------------------------------------------

	/**
	 * StreamToString<br>
	 * Debug function that returns String for this element
	 * 
	 * @param istr Handle to the input stream
	 * @return description of the streamed data
	 */
	@Override
	public String streamToString(WBInputStream istr)
	{
		try {
			// Mirrors the order in streamToObject. Size and style print in hex, so size 20 shows
			// as "Size=14".
			String name = WBUtils.readUTF(istr, "FontSubAttribute Name");
			int size = WBUtils.readInt(istr, "FontSubAttribute Size");
			int style = WBUtils.readInt(istr, "FontSubAttribute Style");
			boolean underline = WBUtils.readBoolean(istr, "FontSubAttribute underline");

			return getName() + ": Font Name=" + name + ", Size=" + Integer.toHexString(size)
					+ ", Style=" + Integer.toHexString(style) + ", Underline="
					+ Boolean.toString(underline);

		} catch (IOException ioe) {
			return getName() + " IOException: " + ioe.getMessage();
		}
	}

	//	 -------------------------------------------------------------------------------------------------
	//	 RoomData Methods
	//	 -------------------------------------------------------------------------------------------------

	/**
	 * Send the object to the WBOutputStream.
	 * 
	 * @param ostr
	 * @throws Exception
	 */
	@Override
	public void objectToStream(WBOutputStream ostr)
			throws Exception
	{

		super.objectToStream(ostr);
		// This order is the wire format that streamToObject and streamToString read back.
		ostr.writeUTF(getFontName());
		ostr.writeInt(getFontSize());
		ostr.writeInt(getFontStyle());
		ostr.writeBoolean(isUnderline());

	}

	//	 -------------------------------------------------------------------------------------------------

	/**
	 * Read in the Attribute information from the WBElement.
	 * 
	 * @param element WBElement blob to process on
	 * @return null
	 * @throws Exception if anything goes wrong
	 */
	@Override
	public RegisteredTemplate elementToObject(WBElement element, ProgressUpdate progress)
			throws Exception
	{

		/** Read the inherited id first */
		super.elementToObject(element, progress);

		/** Defaults for values absent from the element */
		fontSize = 20;
		fontStyle = 0;
		fontName = "Serif";
		underline = false;

		String fontNameString = element.getAttributeValue("name");
		if (fontNameString != null && !fontNameString.equals("")) {
			// An empty name attribute is treated as absent and leaves "Serif".
			fontName = fontNameString;
		}

		String fontStyleString = element.getAttributeValue("style");
		try {
			if (fontStyleString != null && !fontStyleString.equals("")) {
				// Unboxed into the int field. A non-numeric or out-of-range value ends in the
				// Exception below.
				fontStyle = Integer.valueOf(fontStyleString);
			}
		} catch (Exception e) {
			throw new Exception(getName() + ": Invalid integer value for style: " + fontStyleString);
		}

		String fontSizeString = element.getAttributeValue("size");
		try {
			if (fontSizeString != null && !fontSizeString.equals("")) {
				fontSize = Integer.valueOf(fontSizeString);
			}
		} catch (Exception e) {
			throw new Exception(getName() + ": Invalid integer value for size: " + fontSizeString);
		}

		String underlineString = element.getAttributeValue("underline");
		try {
			if (underlineString != null && !underlineString.equals("")) {
				// Boolean.valueOf never throws. "true" in any case gives true; anything else gives
				// false.
				underline = Boolean.valueOf(underlineString);
			}
		} catch (Exception e) {
			throw new Exception(getName() + ": Invalid boolean value for Underline: "
					+ underlineString);
		}
		return null;

	}

	//	 -------------------------------------------------------------------------------------------------

	/**
	 * Create a output element from the concrete instance.<br>
	 * Is called recursively to deal with the inheritance hierarchy.
	 * Values equal to the defaults are not written.
	 * 
	 * @param progress Provide progress updates
	 * @return null
	 */
	@Override
	public WBElement objectToElement(WBElement parent, ProgressUpdate progress)
			throws Exception
	{

		WBElement tf = new WBElement(getName());
		// Inherited attributes go into tf first, and tf is added to the parent once all attributes
		// are set.
		super.objectToElement(parent, tf, progress);

		// These checks must match the defaults set in elementToObject ("Serif", style 0, size 20,
		// no underline). A value equal to a default is left out and restored from there on
		// reading. The field initial values (empty name, size 0) are not these defaults.
		if (!fontName.equals("Serif")) {
			tf.setAttribute(new org.jdom.Attribute("name", fontName));
		}

		if (fontStyle != 0) {
			tf.setAttribute(new org.jdom.Attribute("style", Integer.toString(fontStyle)));
		}

		if (fontSize != 20) {
			tf.setAttribute(new org.jdom.Attribute("size", Integer.toString(fontSize)));
		}

		// Underline is written only when true, as "true".
		if (underline) {
			tf.setAttribute(new org.jdom.Attribute("underline", Boolean.toString(underline)));
		}

		parent.addContent(tf);
		return null;
	}

	//	 -------------------------------------------------------------------------------------------------

	/**
	 * Create a output element from the concrete instance.<br>
	 * Is called recursively to deal with the inheritance hierarchy.
	 * Values equal to the defaults are not written.
	 *
	 * @param progress Provide progress updates
	 * @param parent parent composite
	 * @param tf WBElement composite
	 * @return null
	 * @throws Exception
	 */
	@Override
	public WBElement objectToElement(WBElement parent, WBElement tf, ProgressUpdate progress)
			throws Exception
	{

		// Uses the same omission rules as the other objectToElement, so keep the two in step with
		// each other and with elementToObject.
		super.objectToElement(parent, tf, progress);

		if (!fontName.equals("Serif")) {
			tf.setAttribute(new org.jdom.Attribute("name", fontName));
		}

		if (fontStyle != 0) {
			tf.setAttribute(new org.jdom.Attribute("style", Integer.toString(fontStyle)));
		}

		if (fontSize != 20) {
			tf.setAttribute(new org.jdom.Attribute("size", Integer.toString(fontSize)));
		}

		if (underline) {
			tf.setAttribute(new org.jdom.Attribute("underline", Boolean.toString(underline)));
		}

		return null;

	}

	//	 -------------------------------------------------------------------------------------------------
	//	 OBJECT METHODS
	//	 -------------------------------------------------------------------------------------------------
	/**
	 * ToString, which returns String for this element.
	 *
	 * @return String representation of the object
	 */
	@Override
	public String toString()
	{
		StringBuffer sbuf = new StringBuffer(super.toString());
		// Style and size print in decimal here, unlike in streamToString.
		sbuf.append(", fontName: ").append(fontName).append(", Style: ").append(fontStyle).append(
				" Size: ").append(fontSize).append(", underline: ").append(underline);
		return sbuf.toString();
	}
}

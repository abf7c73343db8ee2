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
 * <pre>
 * A ColorSubAttribute is a SubAttribute that carries Color information,
 * it's Transperency level and it's StyleId.
 * </pre>
 */
@SuppressWarnings("serial")
public class ColorSubAttribute extends StyleSubAttribute {
	//	 -------------------------------------------------------------------------------------------------
	//	 Data
	//	 -------------------------------------------------------------------------------------------------
	/** Color Transperency  */
	int alpha = 255;
	
	/** Color of the SubAttribute */
	long rgba = 0xFF000000L;

	/** tool name / tag for serialized classes */
	static final String toolName = "ColorSubAttribute";

	//	 -------------------------------------------------------------------------------------------------
	//	 Constructors/Initializers/Finalizers
	//	 -------------------------------------------------------------------------------------------------
	public ColorSubAttribute(final WhiteboardContext context)
	{
		super(context, toolName);
	}

	/**
	 * Construct a Color SubAttribute with the given Name
	 * 
	 * @param name Name of the SubAttribute
	 */
	public ColorSubAttribute(final WhiteboardContext context, final String name)
	{
		super(context, name);
	}

	/**
	 * Construct a Color SubAttribute with the given parameters
	 * 
	 * @param name Name of the SubAttribute
	 * @param id SubAttribute Id for the Style / Subattribute
	 */
	public ColorSubAttribute(final WhiteboardContext context, final String name, final int id)
	{
		super(context, name, id);
	}

	/**
	 * Construct a Color SubAttribute with the given parameters
	 * 
	 * @param name Name of the SubAttribute
	 * @param id SubAttribute ID for the Style
	 * @param rgba RGBA color of a attribute
	 * @param alpha Transperency level
	 */
	public ColorSubAttribute(final WhiteboardContext context, final String name, final int id,
			final long rgba, final int alpha)
	{
		// Stored exactly as given. Unlike the setters, alpha is not masked to 8 bits and rgba's
		// top byte is not replaced.
		super(context, name, id);
		this.rgba = rgba;
		this.alpha = alpha;
	}

	//	 -------------------------------------------------------------------------------------------------
	//	 Accessors
	//	 -------------------------------------------------------------------------------------------------
	public void setAlpha(int alpha)
	{
		// Keeps only the low 8 bits, so 300 becomes 44 and -1 becomes 255.
		this.alpha = alpha & 0xFF; // 8 bit
	}

	//	 -------------------------------------------------------------------------------------------------
	public void setRgba(long rgba)
	{
		// The low 24 bits come from the argument and the top byte from the alpha held at call
		// time. With alpha 0x80, 0x12345678 becomes 0x80345678. A later setAlpha does not update
		// rgba.
		this.rgba = (rgba & 0xFFFFFFl) | ((long)alpha << 24); // OR in Alpha
	}

	//	 -------------------------------------------------------------------------------------------------

	/**
	 * Get alpha
	 * 
	 * @return Transparency level
	 */
	public int getAlpha()
	{
		return alpha;
	}

	//	 -------------------------------------------------------------------------------------------------

	/**
	 * Get Color
	 * 
	 * @return Color
	 */
	public long getRgba()
	{
		return rgba;
	}

	//	 -------------------------------------------------------------------------------------------------

	/**
	 * Merge attributes
	 * 
	 * @param newAttribute ColorSubAttribute containing desired values
	 */
	@Override
	public void merge(AbstractAttribute newAttribute)
	{
		// Only another ColorSubAttribute is merged, and super.merge copies the inherited fields
		// first.
		if (newAttribute instanceof ColorSubAttribute) {
			super.merge(newAttribute);
			setAttributeNotificationSuppression();
			ColorSubAttribute newSubAttr = (ColorSubAttribute)newAttribute;
			setAlpha(newSubAttr.getAlpha());
			setRgba(newSubAttr.getRgba());
			clearAttributeNotificationSuppression(true);
		}
	}

	//	 -------------------------------------------------------------------------------------------------
	//	 Conference Methods
	//	 -------------------------------------------------------------------------------------------------

	/**
	 * Delegates to the immediate Super Class super.streamToObject(WBInputStream),
	 * then reads the alpha and the color.
	 * 
	 * @param istr Handle to the input stream
	 * @return null
	 * @throws Exception general exception
	 */
	@Override
	public RegisteredTemplate streamToObject(WBInputStream istr)
			throws Exception
	{
		super.streamToObject(istr);
		// Alpha is read before rgb, which is the order objectToStream writes them after the
		// inherited fields.
		int alpha = WBUtils.readInt(istr, "ColorSubAttribute alpha");
		// The int widens to long with its sign. setRgba keeps only 24 bits, so the sign does not
		// carry over.
		long rgba = WBUtils.readInt(istr, "ColorSubAttribute rgb");
		setAlpha(alpha);
		setRgba(rgba);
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
			// Uses the same field order as objectToStream: alpha, then rgb, both shown in hex.
			int alpha = WBUtils.readInt(istr, "ColorSubAttribute alpha string");
			int rgb = WBUtils.readInt(istr, "ColorSubAttribute rgb string");
			return getName() + ": RGB=" + Integer.toHexString(rgb) + ", Alpha="
					+ Integer.toHexString(alpha);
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
		// Alpha travels as its own int rather than inside rgba.
		ostr.writeInt(alpha);
		// Only the colour's low 24 bits are sent, so 0xFF336699 is written as 0x336699.
		ostr.writeInt((int)(rgba & 0xFFFFFFl));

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
		// Read the inherited id first
		super.elementToObject(element, progress);
		// Reset first so that attributes absent from this element do not keep values from an
		// earlier state.
		alpha = 255;
		rgba = 0xFF000000L;

		String rgbaString = element.getAttributeValue("rgba");
		try {
			if (rgbaString != null && !rgbaString.equals("")) {
				// Parsed as a decimal long and stored unmasked.
				rgba = Long.valueOf(rgbaString);
			}
		} catch (Exception e) {
			throw new Exception(getName() + ": Invalid long value for rgba: " + rgbaString);
		}

		String alphaString = element.getAttributeValue("alpha");
		try {
			if (alphaString != null && !alphaString.equals("")) {
				alpha = Integer.valueOf(alphaString);
			}
		} catch (Exception e) {
			throw new Exception(getName() + ": Invalid integer value for alpha: " + alphaString);
		}
		return null;

	}

	//	 -------------------------------------------------------------------------------------------------

	/**
	 * Create a output element from the concrete instance.<br>
	 * Is called recursively to deal with the inheritance hierarchy.
	 *
	 * @param progress Provide progress updates
	 * @return null
	 */
	@Override
	public WBElement objectToElement(WBElement parent, ProgressUpdate progress)
			throws Exception
	{

		WBElement tf = new WBElement(getName());
		// Inherited attributes go into the same element, which is added to the parent only once,
		// below.
		super.objectToElement(parent, tf, progress);

		// Each attribute is written only when it passes its check. A missing alpha reads back as
		// 255.
		if (rgba != 0) {
			tf.setAttribute(new org.jdom.Attribute("rgba", Long.toString(rgba)));
		}
		if (alpha != 255) {
			tf.setAttribute(new org.jdom.Attribute("alpha", Integer.toString(alpha)));
		}
		parent.addContent(tf);
		return null;

	}

	//	 -------------------------------------------------------------------------------------------------

	/**
	 * Create a output element from the concrete instance.<br>
	 * Is called recursively to deal with the inheritance hierarchy.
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

		super.objectToElement(parent, tf, progress);
		if (rgba != 0) {
			tf.setAttribute(new org.jdom.Attribute("rgba", Long.toString(rgba)));
		}
		if (alpha != 255) {
			tf.setAttribute(new org.jdom.Attribute("alpha", Integer.toString(alpha)));
		}
		return null;

	}

	//	 -------------------------------------------------------------------------------------------------
	//	 OBJECT METHODS
	//	 -------------------------------------------------------------------------------------------------
	/**
	 * ToString, which returns String for this element.
	 * @return String representation of the object
	 */
	@Override
	public String toString()
	{
		StringBuffer sbuf = new StringBuffer(super.toString());
		// rgba is printed in decimal here.
		sbuf.append(", rgb: ").append(rgba).append(", alpha: ").append(alpha);
		return sbuf.toString();
	}
}

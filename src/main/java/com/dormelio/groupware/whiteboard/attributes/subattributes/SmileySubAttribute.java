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
 * A SmileySubAttribute is a SubAttribute that carries a smiley pattern, and the StyleId
 */
@SuppressWarnings("serial")
public class SmileySubAttribute extends StyleSubAttribute {
	//	 -------------------------------------------------------------------------------------------------
	//	 Data
	//	 -------------------------------------------------------------------------------------------------
	/** The pattern for the Smiley */
	private String pattern = "";

	/** tool name / tag for serialized classes */
	static final String toolName = "SmileySubAttribute";

	//	 -------------------------------------------------------------------------------------------------
	//	 Constructors/Initializers/Finalizers
	//	 -------------------------------------------------------------------------------------------------
	
	public SmileySubAttribute(final WhiteboardContext context)
	{
		this(context, toolName);
	}

	/**
	 * Construct a SmileySubAttribute with the the passed name.
	 * 
	 * @param name Name of the AbstractSubAttribute
	 */
	public SmileySubAttribute(final WhiteboardContext context, final String name)
	{
		super(context, name);
	}

	//	 -------------------------------------------------------------------------------------------------

	/**
	 * Construct a SmileySubAttribute with the the passed parameters.
	 * 
	 * @param name Name of the AbstractSubAttribute
	 * @param id SubAttribute ID for the Smiley
	 */
	public SmileySubAttribute(final WhiteboardContext context, final String name, final int id)
	{
		super(context, name, id);
	}

	//	 -------------------------------------------------------------------------------------------------
	//	 Accessors
	//	 -------------------------------------------------------------------------------------------------
	/**
	 * Get the Smiley pattern String for this SubAttribute
	 * 
	 * @return Pattern string
	 */
	public String getPattern()
	{
		return pattern;
	}

	//	 -------------------------------------------------------------------------------------------------

	/**
	 * Set the Smiley Pattern string
	 * 
	 * @param pattern String containing the pattern to use for the smiley
	 */
	public void setPattern(String pattern)
	{
		// The pattern is stored as given, including null.
		this.pattern = pattern;
	}

	//	 -------------------------------------------------------------------------------------------------

	/**
	 * Merge Member data from passed SmileySubAttribute into this SmileySubAttribute.
	 * 
	 * @param newAttribute SmileySubAttribute containing desired values
	 */

	@Override
	public void merge(AbstractAttribute newAttribute)
	{
		// Only another SmileySubAttribute is merged, and super.merge copies the inherited fields
		// first.
		if (newAttribute instanceof SmileySubAttribute) {
			super.merge(newAttribute);
			setAttributeNotificationSuppression();
			SmileySubAttribute newSubAttr = (SmileySubAttribute)newAttribute;
			setPattern(newSubAttr.getPattern());
			clearAttributeNotificationSuppression(true);
		}
	}

	//	 -------------------------------------------------------------------------------------------------
	//	 Conference Methods
	//	 -------------------------------------------------------------------------------------------------

	/**
	 * Delegates to the immediate Super Class super.streamToObject(WBInputStream),
	 * then reads the smiley pattern.
	 * 
	 * @param istr Handle to the input stream
	 * @return null
	 * @throws Exception if reading fails
	 */
	@Override
	public RegisteredTemplate streamToObject(WBInputStream istr)
			throws Exception
	{
		// Inherited fields come first, then the pattern as one UTF string, which is the order
		// objectToStream writes.
		super.streamToObject(istr);

		String pattern = WBUtils.readUTF(istr, "SmileySubAttribute pattern");
		setPattern(pattern);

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
			// Reads only the pattern string, not the inherited fields that objectToStream writes
			// before it.
			String pattern = WBUtils.readUTF(istr, "SmileySubAttribute pattern");
			return getName() + ": Smiley pattern=" + pattern;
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
		// Must stay the last field written, to match the read in streamToObject.
		ostr.writeUTF(getPattern());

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
		// Reset so that an element without a pattern clears any earlier value. An empty attribute
		// counts as missing.
		pattern = "";
		String patternString = element.getAttributeValue("pattern");

		if (patternString != null && !patternString.equals("")) {
			pattern = patternString;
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
		// Inherited attributes go into tf before the pattern, and tf joins the parent only after
		// that.
		super.objectToElement(parent, tf, progress);

		if (pattern != "") {
			tf.setAttribute(new org.jdom.Attribute("pattern", pattern));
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
	 * @return null
	 */
	@Override
	public WBElement objectToElement(WBElement parent, WBElement tf, ProgressUpdate progress)
			throws Exception
	{

		// Fills the caller's element. Adding it to the parent is left to the caller.
		super.objectToElement(parent, tf, progress);

		if (pattern != "") {
			tf.setAttribute(new org.jdom.Attribute("pattern", pattern));
		}

		return null;

	}
}

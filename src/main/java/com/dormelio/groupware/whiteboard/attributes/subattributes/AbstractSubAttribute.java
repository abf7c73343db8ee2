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
 * The Base Sub-Attribute for all User Defined Sub-Attributes.
 */

@SuppressWarnings("serial")
public abstract class AbstractSubAttribute extends AbstractAttribute {
	//	 -------------------------------------------------------------------------------------------------
	//	 Data
	//	 -------------------------------------------------------------------------------------------------
	/** Sub-Attribute ID */
	private int saId = 1;

	/** tool name / tag for serialized classes */
	static final String toolName = "SubAttribute";

	//	 -------------------------------------------------------------------------------------------------
	//	 Constructors/Initializers/Finalizers
	//	 -------------------------------------------------------------------------------------------------
	
	public AbstractSubAttribute(final WhiteboardContext context)
	{
		// Uses this class's own toolName; each subclass declares its own toolName and passes it in
		// explicitly.
		this(context, toolName);
	}

	public AbstractSubAttribute(final WhiteboardContext context, final String name)
	{
		super(context, name);
	}
	/**
	 * Construct an Abstract Sub Attribute with the given Name and Id
	 * 
	 * @param name Name of the SubAttribute
	 * @param id Sub-Attribute Id
	 */
	public AbstractSubAttribute(final WhiteboardContext context, final String name, final int id)
	{
		this(context, name);
		// Assigned after chaining, so it replaces the default id of 1.
		saId = id;
	}

	//	 -------------------------------------------------------------------------------------------------
	//	 Accessors
	//	 -------------------------------------------------------------------------------------------------
	/**
	 * Set the style SubAttribute Id
	 * 
	 * @param id Integer Id for the sub-attribute
	 */
	public void setSaId(int id)
	{
		saId = id;
	}

	//	 -------------------------------------------------------------------------------------------------

	/**
	 * Get the style SubAttribute Id
	 * 
	 * @return Sub-Attribute Id
	 */
	public int getSaId()
	{
		return saId;
	}

	//	 -------------------------------------------------------------------------------------------------

	/**
	 * Merge Member data from passed SubAttribute into this SubAttribute.
	 * 
	 * @param newAttribute SubAttribute containing desired values
	 **/

	public void merge(AbstractAttribute newAttribute)
	{
		// An attribute of any other type is ignored without error.
		if (newAttribute instanceof AbstractSubAttribute) {
			// Subclass merges call super.merge first, so the id is set inside its own suppression
			// bracket before the subclass opens its bracket.
			setAttributeNotificationSuppression();
			AbstractSubAttribute newSubAttr = (AbstractSubAttribute)newAttribute;
			setSaId(newSubAttr.getSaId());
			clearAttributeNotificationSuppression(true);
		}
	}

	/**
	 * Delegates to the immediate Super Class super.streamToObject(WBInputStream),
	 * then reads the Sub-Attribute Id.
	 * 
	 * @param istr Handle to the input stream
	 * @return null
	 * @throws Exception if reading fails
	 **/
	@Override
	public RegisteredTemplate streamToObject(WBInputStream istr)
			throws Exception
	{
		// The superclass fields come first and the id last, the same order objectToStream writes
		// them. Changing one side misaligns the other.
		super.streamToObject(istr);
		int id = WBUtils.readInt(istr, "StyleSubAttribute Style Id");
		setSaId(id);
		return null;

	}

	/**
	 * StreamToString<br>
	 * Debug function that returns String for this element
	 * 
	 * @param istr Handle to the input stream
	 * @return description of the streamed data
	 **/

	@Override
	public String streamToString(WBInputStream istr)
	{
		try {
			// Reads only the id and shows it in hex, so id 26 prints as "StyleId=1a". A read
			// failure is returned as text, not thrown.
			int id = WBUtils.readInt(istr, "StyleSubAttribute Style Id");
			return getName() + ": StyleId=" + Integer.toHexString(id);
		} catch (IOException ioe) {
			return getName() + " IOException: " + ioe.getMessage();
		}
	}
	
	
	// -----------------------------------------------------------------------
	// RoomData Methods
	// -----------------------------------------------------------------------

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
		ostr.writeInt(getSaId());

	}

	/**
	 * Read in the Attribute information from the WBElement.
	 * 
	 * @param element WBElement blob to process on
	 * @return null
	 * @throws Exception if anything goes wrong
	 **/

	@Override
	public RegisteredTemplate elementToObject(WBElement element, ProgressUpdate progress)
			throws Exception
	{
		// A missing or empty id attribute yields 0, not the field default of 1. A non-numeric one
		// throws with this attribute's name.
		int id = 0;

		String idString = element.getAttributeValue("id");
		if (idString != null && !idString.equals("")) {
			try {
				id = Integer.parseInt(idString);
			} catch (Exception e) {
				throw new Exception(getName() + ": Invalid integer value for StyleId: " + idString);
			}
		}

		setSaId(id);
		return null;

	}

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

		// The id is always written, even when it equals the default.
		WBElement tf = new WBElement(getName());
		tf.setAttribute(new org.jdom.Attribute("id", Integer.toString(saId)));
		parent.addContent(tf);
		return null;

	}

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
	public WBElement objectToElement(WBElement parent, WBElement tf, ProgressUpdate progress)
			throws Exception
	{

		// Fills an element the caller created. Adding it to the parent is left to the caller.
		tf.setAttribute(new org.jdom.Attribute("id", Integer.toString(saId)));
		return null;

	}

	

	/**
	 * ToString, returns String for this element
	 *
	 * @return String representation of the object
	 */
	@Override
	public String toString()
	{
		StringBuffer sbuf = new StringBuffer().append(getName()).append(", id: ").append(saId);

		return sbuf.toString();
	}
}

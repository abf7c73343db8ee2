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
 * A StyleRunSubAttribute is a SubAttribute that carries the offset and length
 * of a style run and it's StyleId.
 */
@SuppressWarnings("serial")
public class StyleRunSubAttribute extends AbstractSubAttribute {

	//	 -------------------------------------------------------------------------------------------------
	//	 Data
	//	 -------------------------------------------------------------------------------------------------
	/** offset of the style run in the overall element*/
	private int offset = 0;
	
	/** Length of the style run*/
	private int length = 0;

	/** tool name / tag for serialized classes */
	static final String toolName = "StyleRunSubAttribute";

	//	 -------------------------------------------------------------------------------------------------
	//	 Constructors/Initializers/Finalizers
	//	 -------------------------------------------------------------------------------------------------
	
	public StyleRunSubAttribute(final WhiteboardContext context)
	{
		super(context, toolName);
	}
	
	/**
	 * Construct a StyleRunSubAttribute with the the passed name.
	 * 
	 * @param name Name of the SubAttribute
	 */

	public StyleRunSubAttribute(final WhiteboardContext context, final String name)
	{
		super(context, name);

	}

	//	 -------------------------------------------------------------------------------------------------

	/**
	 * Construct a StyleRunSubAttribute with the the given parameters.
	 * 
	 * @param name Name of the SubAttribute
	 * @param offs Offset in the parent Attribute text
	 * @param len Length of this run
	 * @param id SubAttribute ID of the StyleRunAttribute type
	 */
	public StyleRunSubAttribute(final WhiteboardContext context, final String name, final int offs,
			final int len, final int id)
	{
		// The id comes last here, after offset and length.
		super(context, name, id);
		this.length = len;
		this.offset = offs;
	}

	//	 -------------------------------------------------------------------------------------------------
	//	 Accessors
	//	 -------------------------------------------------------------------------------------------------
	/**
	 * Set the Length of the run
	 * 
	 * @param len run-length
	 */
	public void setLength(int len)
	{
		// No range check is made, so negative lengths and runs past the end of the text are stored
		// as given.
		this.length = len;
	}

	//	 -------------------------------------------------------------------------------------------------

	/**
	 * set Offset - Relative to parent
	 * 
	 * @param offs
	 */
	public void setOffset(int offs)
	{
		this.offset = offs;
	}

	//	 -------------------------------------------------------------------------------------------------

	/**
	 * get Length
	 * 
	 * @return run-length
	 */
	public int getLength()
	{
		return length;
	}

	//	 -------------------------------------------------------------------------------------------------

	/**
	 * Get Offset
	 * 
	 * @return offs
	 */
	public int getOffset()
	{
		return offset;
	}

	//	 -------------------------------------------------------------------------------------------------

	/**
	 * Merge Member data from passed Attribute into this StyleRunSubAttribute.
	 * 
	 * @param newAttribute StyleRunSubAttribute containing desired values
	 */

	@Override
	public void merge(AbstractAttribute newAttribute)
	{
		// Only another StyleRunSubAttribute is merged, and super.merge copies the id first.
		if (newAttribute instanceof StyleRunSubAttribute) {
			super.merge(newAttribute);
			setAttributeNotificationSuppression();
			StyleRunSubAttribute newSubAttr = (StyleRunSubAttribute)newAttribute;
			setOffset(newSubAttr.getOffset());
			setLength(newSubAttr.getLength());
			clearAttributeNotificationSuppression(true);
		}
	}

	//	 -------------------------------------------------------------------------------------------------
	//	 Conference Methods
	//	 -------------------------------------------------------------------------------------------------

	/**
	 * Delegates to the immediate Super Class super.streamToObject(WBInputStream),
	 * then reads the offset and length of the run.
	 * 
	 * @param istr Handle to the input stream
	 * @return null
	 */
	@Override
	public RegisteredTemplate streamToObject(WBInputStream istr)
			throws Exception
	{
		// This class extends AbstractSubAttribute directly, so the stream holds the inherited
		// fields and the id, then offset and length, as objectToStream writes them.
		super.streamToObject(istr);

		int offs = WBUtils.readInt(istr, "StyleRunSubAttribute Offset");
		int len = WBUtils.readInt(istr, "StyleRunSubAttribute Length");

		setOffset(offs);
		setLength(len);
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
			// Consumes the id before offset and length, matching the stream layout. The parts are
			// joined without a separator: for a run named R with id 3, offset 10 and length 5 the
			// result is "R: StyleId=3R: Offset=a, Length=5". If super fails to read, its error
			// text is kept and the offset reads still run.
			String baseResp = super.streamToString(istr);
			int offs = WBUtils.readInt(istr, "StyleRunSubAttribute Offset");
			int len = WBUtils.readInt(istr, "StyleRunSubAttribute Length");
			return baseResp + getName() + ": Offset=" + Integer.toHexString(offs) + ", Length="
					+ Integer.toHexString(len);
		} catch (IOException ioe) {
			return getName() + " IOException: " + ioe.getMessage();
		}
	}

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
		// Offset is written before length, and both stream readers rely on this order.
		ostr.writeInt(getOffset());
		ostr.writeInt(getLength());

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

		// The id is set here even if offset or length then fails to parse.
		super.elementToObject(element, progress);
		// A missing or empty attribute gives 0.
		int offs = 0;
		int len = 0;
		String offsString = element.getAttributeValue("offset");
		if (offsString != null && !offsString.equals("")) {
			try {
				offs = Integer.parseInt(offsString);
			} catch (Exception e) {
				throw new Exception(getName() + ": Invalid integer value for offset: " + offsString);
			}
		}

		String lenString = element.getAttributeValue("length");
		if (lenString != null && !lenString.equals("")) {
			try {
				len = Integer.parseInt(lenString);
			} catch (Exception e) {
				throw new Exception(getName() + ": Invalid integer value for length: " + lenString);
			}
		}

		// Both values are parsed before either is set, so a bad length leaves the old offset in
		// place.
		setOffset(offs);
		setLength(len);

		return null;

	}

	//	 -------------------------------------------------------------------------------------------------

	/**
	 * Create a output element from the concrete instance.<br>
	 * Is called recursively to deal with the inheritance hierarchy.
	 * @param progress Provide progress updates
	 * @return null
	 */
	@Override
	public WBElement objectToElement(WBElement parent, ProgressUpdate progress)
			throws Exception
	{

		WBElement tf = new WBElement(getName());
		super.objectToElement(parent, tf, progress);
		// Offset and length are always written, even when they are 0.
		tf.setAttribute(new org.jdom.Attribute("offset", Integer.toString(offset)));
		tf.setAttribute(new org.jdom.Attribute("length", Integer.toString(length)));
		parent.addContent(tf);
		return null;

	}

	//	 -------------------------------------------------------------------------------------------------

	/**
	 * Create a output element from the concrete instance.<br>
	 * Is called recursively to deal with the inheritance hierarchy.
	 * @param progress Provide progress updates
	 * @return null
	 */
	@Override
	public WBElement objectToElement(WBElement parent, WBElement tf, ProgressUpdate progress)
			throws Exception
	{

		// Fills the caller's element. Adding it to the parent is left to the caller.
		super.objectToElement(parent, tf, progress);

		tf.setAttribute(new org.jdom.Attribute("offset", Integer.toString(offset)));
		tf.setAttribute(new org.jdom.Attribute("length", Integer.toString(length)));
		return null;

	}

	//	 -------------------------------------------------------------------------------------------------
	//	 Object Methods
	//	 -------------------------------------------------------------------------------------------------
	/**
	 * ToString, which returns String for this element.
	 *
	 * @return string
	 */
	@Override
	public String toString()
	{
		StringBuffer sbuf = new StringBuffer(super.toString());
		// The text from super already holds the name and the id.
		sbuf.append(", offset: ").append(offset).append(", length: ").append(length);
		return sbuf.toString();
	}
}

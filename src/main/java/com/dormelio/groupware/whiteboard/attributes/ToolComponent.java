package com.dormelio.groupware.whiteboard.attributes;

import com.dormelio.groupware.whiteboard.WBUtils;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.conference.WBInputStream;
import com.dormelio.groupware.whiteboard.conference.WBOutputStream;
import com.dormelio.groupware.whiteboard.dataModel.RegisteredTemplate;
import com.dormelio.groupware.whiteboard.interfaces.JDOMTransferrable;
import com.dormelio.groupware.whiteboard.interfaces.ProgressUpdate;
import com.dormelio.groupware.whiteboard.xml.WBElement;

import java.io.DataInputStream;
import java.io.IOException;

import org.jdom.Attribute;

/**
 * An attribute holding one scroll adjustment value.
 */
public class
	ToolComponent
	extends AbstractAttribute
	implements Cloneable, JDOMTransferrable
{
	/**
	 * The default name of this attribute.
	 */
	private static final String toolName = "ComponentProperties";

	/**
	 * The scroll adjustment value.
	 */
	private int scrollAdjustment = 0;

	/**
	 * Create a new instance of this ToolComponent with a default name of
	 * "ComponentProperties".
	 *
	 * @param context
	 *            the context in which this Whiteboard is running.
	 */
	public
		ToolComponent(WhiteboardContext context)
	{
		this(context,
				toolName);
	}

	/**
	 * Create a new instance of this ToolComponent with a user-specified name.
	 *
	 * @param context
	 *            the context in which this Whiteboard is running.
	 * @param name
	 *            name to assign to the attribute.
	 */
	public
		ToolComponent(WhiteboardContext context,
				String name)
	{
		super(context,
				name);
	}

	/**
	 * Create a component information attribute with default values.  The
	 * element and status indicator are not used.
	 *
	 * @param context
	 *            the context in which this Whiteboard is running.
	 * @param element
	 *            the element defining the attribute information.
	 * @param status
	 *            the status indicator, or <code>null</code> if none.
	 */
	public
		ToolComponent(WhiteboardContext context,
				WBElement element,
				ProgressUpdate status)
	{
		this(context);
	}

	/**
	 * Create a component information attribute with default values.  The
	 * stream is not read.
	 *
	 * @param context
	 *            the context in which this Whiteboard is running.
	 * @param istr
	 *            the data input stream.
	 */
	public
		ToolComponent(WhiteboardContext context,
				DataInputStream istr)
	{
		this(context);
	}

	public Object
		clone()
			throws CloneNotSupportedException
	{
		// This class adds only an int field, which the shallow copy from super.clone already
		// carries.
		ToolComponent doc = (ToolComponent)super.clone();
		return doc;
	}

	public void
		delete()
	{
		super.delete();
	}

	/**
	 * @param scrollAdjustment
	 *            The scrollAdjustment to set.
	 */
	public void
		setScrollAdjustment(int scrollAdjustment)
	{
		// Only a real change notifies. The visible-change notice goes out before the new value is
		// stored, and the others after.
		if (this.scrollAdjustment != scrollAdjustment)
		{
			notifyVisibleChange();
			this.scrollAdjustment = scrollAdjustment;
			setAttributeChanged();
			notifySizingChange();
			notifyAttributeChange();
		}
	}

	/**
	 * @return Returns the scrollAdjustment.
	 */
	public int
		getScrollAdjustment()
	{
		return scrollAdjustment;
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
		if (newAttribute instanceof ToolComponent)
		{
			// Notifications raised by the setter stay suppressed until the copy is complete.
			setAttributeNotificationSuppression();

			ToolComponent newDoc = (ToolComponent)newAttribute;

			setScrollAdjustment(newDoc.getScrollAdjustment());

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

		// The read order must match objectToStream: superclass data, then one int.
		int adjustment = WBUtils.readInt(istr,
				"ToolComponent adjustment");

		// These notifications fire even when the value is unchanged. The setter adds its own set
		// only when the value differs.
		notifyVisibleChange();
		setScrollAdjustment(adjustment);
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
		// This reads the same single int as streamToObject and shows it in hex, so -1 appears as
		// ffffffff.
		try
		{
			// Read the creation information from the stream
			//
			int adjustment = WBUtils.readInt(istr,
					"ToolComponent adjustment");

			// Generate a string representation of this attribute
			//
			return getName() + ": ToolComponent adjustment value=" +
					Integer.toHexString(
							adjustment);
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
		ostr.writeInt(getScrollAdjustment());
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
	 *             if the adjustment value is not a valid integer.
	 */
	@Override
	public RegisteredTemplate
		elementToObject(WBElement element,
				ProgressUpdate status)
			throws Exception
	{
		// The value is reset first, so a missing or empty attribute yields 0, which
		// objectToElement omits. It is assigned directly, so setAttributeChanged is not called.
		scrollAdjustment = 0;

		String adjustmentString = element
				.getAttributeValue("adjustment");

		try
		{
			if ((adjustmentString != null) && !adjustmentString.equals(""))
			{
				// Any parse failure, such as "1.5" or "0x10", leaves 0 in place and is rethrown as
				// an Exception naming the attribute and the text.
				scrollAdjustment = Integer.valueOf(
						adjustmentString);
				notifyVisibleChange();
				notifySizingChange();
				notifyAttributeChange();
			}
		}
		catch (Exception e)
		{
			throw new Exception(
					getName() + ": Invalid integer value "
							+ "for adjustment: " + adjustmentString);
		}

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

		if (scrollAdjustment != 0)
		{
			tf.setAttribute(new Attribute("adjustment",
					Integer.toString(
							scrollAdjustment)));
		}

		parent.addContent(tf);

		return null;
	}
}

package com.dormelio.groupware.whiteboard.tools;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.attributes.ToolColor;
import com.dormelio.groupware.whiteboard.conference.WBInputStream;
import com.dormelio.groupware.whiteboard.conference.WBOutputStream;
import com.dormelio.groupware.whiteboard.dataModel.RegisteredTemplate;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.dataModel.WBNode;
import com.dormelio.groupware.whiteboard.interfaces.ProgressUpdate;
import com.dormelio.groupware.whiteboard.xml.WBElement;
import com.dormelio.util.Debug;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

/**
 * Draw a rectangle.
 */
@SuppressWarnings("serial")
public class RectangleToolModel extends AbstractToolModel implements Cloneable
{
	/** WBD node name for saving tool in content data */
	final static String WBD_NAME = "RectangleTool";
	/**
	 * Rectangles are drawn by the box UI; render casts it to BoxUIInterface.
	 */
	final static String RECTANGLE_UI_CLASS = "com.dormelio.groupware.whiteboard.compatibility.module.ui.BoxUI";

	protected ToolColor fillColor = null;
	protected boolean filled = false;

	/**
	 * Normal constructor for a new rectangle object to be used as a tool.
	 * 
	 * @param context
	 *        contextual information
	 */
	public RectangleToolModel(WhiteboardContext context)
	{
		this(context, WBD_NAME);
	}

	/**
	 * Constructor to create an object with a different name (to make it look
	 * different to the user running in a test harness)
	 * 
	 * @param context
	 *        contextual information
	 * @param name
	 *        name of the object
	 */
	public RectangleToolModel(WhiteboardContext context, String name)
	{
		super(context, name);
		color.setAlternateName("BorderColor");
		color.setQuickAttribute(true);
		stroke.setQuickAttribute(true);
		fillColor = new ToolColor(context, "FillColor");
		fillColor.setDisplayName(I18N.getString("tool.fillColor"));
		fillColor.setPanelKey("shapeProperties");
		fillColor.setColor(Color.white, 0);
		registerIfClass("RectangleToolModel");
	}

	/**
	 * Create all the attributes that are intrinsic to the Rectangle model.
	 */
	protected void registerAttributes()
	{
		super.registerAttributes();
		// fillColor is null after delete, so it is skipped then.
		if (fillColor != null){
			addAttribute(fillColor);
		}
	}

	/**
	 * Convert an XML element to display object.
	 * 
	 * @param context
	 *        contextual information
	 * @param element
	 *        XML element
	 * @param progress
	 *        progress update interface, may be null
	 */
	public RectangleToolModel(WhiteboardContext context, WBElement element,
			ProgressUpdate progress)
	{
		this(context);

		try
		{
			elementToObject(element, progress);
		}
		catch (Exception ex)
		{
			Debug.exception(this, "JDOM constructor", ex, true);
		}
	}

	/**
	 * Recover (deserialize) an object that's been sitting in blob for a while
	 * but now needs to be used again. This should be called as an alternate
	 * to the constructor, and it depends on a constructor of zero length
	 * to have been recently called (which is bound to happen coming in
	 * from the stream).
	 * 
	 * @param context
	 *        contextual information
	 * @param istr
	 *        blob data stream
	 */
	public RectangleToolModel(WhiteboardContext context, WBInputStream istr)
	{
		this(context);

		try
		{
			streamToObject(istr);
		}
		catch (Exception ex)
		{
			Debug.exception(this, "stream constructor", ex, true);
		}
	}

	/**
	 * This tool has no reciprocal action.
	 * 
	 * @return false
	 */
	public boolean hasReciprocalAction()
	{
		return false;
	}

	/**
	 * Clone ourselves from this base object.
	 * 
	 * @param screen
	 *        ScreenModel, not used
	 * @param container
	 *        parent WBNode
	 * @param e
	 *        ActionEvent
	 * @param reciprocal
	 *        is same tool selected again?
	 * @return cloned object of type RectangleToolModel.
	 */
	public AbstractToolModel toolFactory(ScreenModel screen,
			WBNode container, ActionEvent e, boolean reciprocal)
	{
		RectangleToolModel rectangleToolModel;

		try
		{
			rectangleToolModel = (RectangleToolModel) clone();
		}
		catch (CloneNotSupportedException ex)
		{
			Debug.exception(this, "toolFactory", ex, true);
			rectangleToolModel = new RectangleToolModel(context);
		}

		// Applied even on the fallback path, so every new tool starts uninitialized with a 1x1
		// rectangle.
		rectangleToolModel.initialized = false;
		rectangleToolModel.toolRect.setSize(1.0, 1.0);

		return rectangleToolModel;
	}

	/**
	 * Cloning from an ancestor is not supported for this tool.
	 * 
	 * @param screen
	 *        ScreenModel, not used
	 * @param container
	 *        parent WBNode
	 * @param reciprocal
	 *        is same tool selected again?
	 * @param ancestor
	 *        ancestor node to clone from
	 * @return always null
	 */
	public AbstractToolModel toolFactory(ScreenModel screen,
			WBNode container, boolean reciprocal, AbstractToolModel ancestor)
	{
		return null;
	}

	/**
	 * Clone ourselves using the built-in clone() method and then fix up the
	 * remaining references.
	 * 
	 * @return clone of this object
	 * @throws CloneNotSupportedException
	 *         should never see this
	 */
	public Object clone() throws CloneNotSupportedException
	{
		RectangleToolModel rectangleToolModel = (RectangleToolModel) super.clone();

		// Each clone gets its own fill color, so setting one box's fill does not change the
		// template.
		if (fillColor != null){
			rectangleToolModel.fillColor = (ToolColor) fillColor.clone();
		}
		rectangleToolModel.registerIfClass("RectangleToolModel");

		return rectangleToolModel;
	}

	/**
	 * Describe whether the object is to be filled or not.
	 * 
	 * @param filled
	 *        true if this object is to be filled, false if not.
	 */
	protected void setFilled(boolean filled)
	{
		this.filled = filled;
		if (fillColor != null){
			if (filled){
				// When filled, the fill follows the border color; otherwise the fill color is its
				// own master.
				fillColor.setMasterColor(color);
			}				
			else{
				fillColor.setMasterColor(fillColor);
			}
		}
		
	}

	/**
	 * True if object should only created on the rendered image, and not in the
	 * display hierarchy. This would be true if the tool only modifies the image
	 * by some drawing method. False means that the object should be created in
	 * the object hierarchy.
	 * 
	 * @return true for object on the screen only, false for object in the
	 *         hierarchy
	 */
	public boolean createOnlyToScreen()
	{
		return false;
	}

	/**
	 * This method is called to continue the process of creation
	 * 
	 * @param e
	 *        event
	 * @return response code for the controller
	 */
	public int creationMouseEvent(MouseEvent e)
	{
		int response = 0;
		switch (e.getID()) {
			case MouseEvent.MOUSE_PRESSED:
				// Unlike the pen, a press alone completes the shape. The 1x1 size keeps a plain
				// click visible.
				initialized = true;
				toolRect.setSize(1.0, 1.0, false);
				setLocation(e.getX(), e.getY());
				break;
				
			case MouseEvent.MOUSE_RELEASED:
				response = 2;
				break;

			case MouseEvent.MOUSE_DRAGGED:
				// Width and height are relative to the press point and go negative when dragging
				// up or left; setSize receives them signed.
				int x = e.getX() - getLocation().getIntLocation().x;
				int y = e.getY() - getLocation().getIntLocation().y;

				// Shift constrains the rectangle to a square
				if (e.isShiftDown()) {
					// Both sides take the larger magnitude and keep their signs; zero counts as
					// negative. Examples: (-30,10) becomes (-30,30) and (0,20) becomes (-20,20).
					int max = Math.max(Math.abs(x), Math.abs(y));
					x = (x <= 0) ? -max : max;
					y = (y <= 0) ? -max : max;
				}

				setSize(x, y);
				break;

			default:
				break;
		}
		return response;
	}

	/**
	 * Pass released keys on to the controller for navigation.
	 * 
	 * @return possible tool termination code
	 */
	public int creationKeyEvent(KeyEvent event)
	{
		if (event.getID() == KeyEvent.KEY_RELEASED && context.getController() != null)
			context.getController().processNavKey(event);

		return 0;
	}

	/**
	 * Return a custom UI that knows how to draw ourselves nicely.
	 * 
	 * @return UI
	 */
	public AbstractUI getUI()
	{
		// Our toolUI can only be instantiated by the controller
		if (toolUI == null && context.getController() != null)
			toolUI = toolUIFactory(RECTANGLE_UI_CLASS);

		return toolUI;
	}

	/**
	 * Totally done with this object. Get rid of all the references, to make
	 * a quick GC.
	 */
	public void delete()
	{
		fillColor = null;
		super.delete();
	}

	/**
	 * Save ourselves to a file or other object stream.
	 * 
	 * @param ostr
	 *        output stream
	 * @throws Exception
	 *         passthru
	 */
	public void objectToStream(WBOutputStream ostr) throws Exception
	{
		super.objectToStream(ostr);
	}

	/**
	 * Convert our local structure into a tool set
	 * 
	 * @param istr
	 *        input stream
	 * @throws Exception
	 *         passthru exceptions
	 */
	public RegisteredTemplate streamToObject(WBInputStream istr) throws Exception
	{
		RectangleToolModel tool = (RectangleToolModel) super.streamToObject( istr);
		// The filled state is not restored from the stream; a loaded box is always unfilled.
		tool.setFilled(false);
		return tool;
	}

	/**
	 * Convert an XML element to display object. We _must_ call the superclass
	 * elementToObject so the parent can set style and name (and other useful
	 * things).
	 * 
	 * @param element
	 *        XML element
	 * @param progress
	 *        progress update interface, may be null
	 * @throws Exception
	 *         errors
	 */
	public RegisteredTemplate elementToObject(WBElement element,
			ProgressUpdate progress) throws Exception
	{
		RectangleToolModel tool = (RectangleToolModel) super.elementToObject(element, progress);
		// XML loading likewise always leaves the box unfilled.
		setFilled(false);
		return tool;
	}

	/**
	 * Save ourselves as an XML element.
	 * 
	 * @param progress
	 *        progress update interface, may be null
	 * @return pointer to the XML element for this object
	 * @throws Exception
	 *         passthru from the stream save
	 */
	public WBElement objectToElement(WBElement parent, ProgressUpdate progress)
			throws Exception
	{
		// The element is named after getName(), so a tool created with a custom name is saved
		// under that name.
		WBElement element = new WBElement(getName());
		super.objectToElement(element, progress);
		return element;
	}

	/*
	 * TOOL METHODS
	 */

	/**
	 * Ask the UI to draw this model in the passed graphics canvas.
	 * 
	 * @param g
	 *        graphics canvas
	 */
	public void render(Graphics g)
	{
		((BoxUIInterface) getUI()).draw(g, this);
	}

	/*
	 * PROPERTY METHODS:
	 */

	/**
	 * Get the fill color of this box.
	 * 
	 * @return color of this box.
	 */
	public ToolColor getFillColor()
	{
		return (fillColor);
	}

	/**
	 * Set the fill color of this box.
	 * 
	 * @param color
	 *        color to set this box.
	 */
	public void setFillColor(Object color)
	{
		// Ignored after delete, when fillColor is null.
		if (fillColor != null)
		{
			fillColor.setColor(color);
			notifyVisibleChange();
		}
	}
}

package com.dormelio.groupware.whiteboard.tools;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.attributes.ToolPath;
import com.dormelio.groupware.whiteboard.attributes.ToolStroke;
import com.dormelio.groupware.whiteboard.conference.WBInputStream;
import com.dormelio.groupware.whiteboard.conference.WBOutputStream;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.dataModel.WBNode;
import com.dormelio.groupware.whiteboard.interfaces.ProgressUpdate;
import com.dormelio.groupware.whiteboard.xml.WBElement;
import com.dormelio.util.Debug;

import java.awt.BasicStroke;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

/**
 * A tool for drawing freehand lines.
 */
@SuppressWarnings("serial")
public class PenToolModel extends AbstractToolModel implements Cloneable
{
	/** WBD node name for saving tool in content data */
	private static final String WBD_NAME = "PenTool";
	/**
	 * Reflectively named UI class. It is only created through toolUIFactory once a controller
	 * exists.
	 */
	private static final String PEN_UI_CLASS = "com.dormelio.groupware.whiteboard.module.ui.PenUI";

	protected ToolPath path = null;
	/**
	 * Creation buffer of x,y pairs stored as shorts. pointsIndex counts shorts written, so it is
	 * always even and is twice the point count.
	 */
	private short[] points = new short[0];
	private int pointsIndex = 0;

	/**
	 * Normal constructor for a new pen object to be used as a tool.
	 * 
	 * @param context
	 *            contextual information
	 */
	public PenToolModel(WhiteboardContext context)
	{
		this(context, WBD_NAME);
	}

	/**
	 * Constructor to create an object with a different name (to make it look different to the user running in a test
	 * harness)
	 * 
	 * @param context
	 *            contextual information
	 * @param name
	 *            name of the object
	 */
	public PenToolModel(WhiteboardContext context, String name)
	{
		super(context, name);
		path = new ToolPath(context);
		toolRect.setOptional(true);
		stroke = new ToolStroke(context, 2.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
		stroke.setName("PenStroke");
		stroke.setAlternateName("ToolStroke");
		stroke.setDisplayName(I18N.getString("tool.stroke"));
		stroke.setPanelKey("shapeProperties");
		color.setAlternateName("BorderColor");
		color.setQuickAttribute(true);
		stroke.setQuickAttribute(true);
		registerIfClass("PenToolModel");
	}

	/**
	 * Create all the attributes that are intrinsic to the pen model.
	 */
	protected void registerAttributes()
	{
		super.registerAttributes();
		addAttribute(path);
	}

	/**
	 * Convert an XML element to display object.
	 * 
	 * @param context
	 *            contextual information
	 * @param element
	 *            XML element
	 * @param progress
	 *            progress update interface, may be null
	 */
	public PenToolModel(WhiteboardContext context, WBElement element, ProgressUpdate progress)
	{
		this(context);

		// A failed load is only logged; the tool keeps the defaults set by this(context).
		try {
			elementToObject(element, progress);
		} catch (Exception ex) {
			Debug.exception(this, "JDOM constructor", ex, true);
		}
	}

	/**
	 * Recover (deserialize) an object that's been sitting in blob for a while but now needs to be used again. This
	 * should be called as an alternate to the constructor, and it depends on a constructor of zero length to have been
	 * recently called (which is bound to happen coming in from the stream).
	 * 
	 * @param context
	 *            contextual information
	 * @param istr
	 *            blob data stream
	 */
	public PenToolModel(WhiteboardContext context, WBInputStream istr)
	{
		this(context);

		try {
			streamToObject(istr);
		} catch (Exception ex) {
			Debug.exception(this, "stream constructor", ex, true);
		}
	}

	/**
	 * Clone ourselves from this base object.
	 * 
	 * @param screen
	 *            ScreenModel, not used
	 * @param container
	 *            parent WBNode
	 * @param e
	 *            ActionEvent
	 * @param reciprocal
	 *            is same tool selected again?
	 * @return cloned object of type PenToolModel.
	 */
	public AbstractToolModel toolFactory(ScreenModel screen, WBNode container, ActionEvent e, boolean reciprocal)
	{
		PenToolModel penToolModel;
	
		try {
			penToolModel = (PenToolModel) clone();
			// The clone starts with an empty path and uninitialized, so a new stroke never
			// inherits the template's drawing.
			penToolModel.getPath().setPath(new short[0], 0, true);
			penToolModel.initialized = false;
		} catch (CloneNotSupportedException ex) {
			Debug.exception(this, "toolFactory", ex, true);
			penToolModel = new PenToolModel(context);
		}

		return penToolModel;
	}

	/**
	 * Cloning from an ancestor is not supported for this tool.
	 * 
	 * @param screen
	 *            ScreenModel, not used
	 * @param container
	 *            parent WBNode
	 * @param reciprocal
	 *            is same tool selected again?
	 * @param ancestor
	 *            ancestor node to clone from
	 * @return always null
	 */
	public AbstractToolModel toolFactory(ScreenModel screen, WBNode container, boolean reciprocal,
			AbstractToolModel ancestor)
	{
		return null;
	}

	/**
	 * Clone ourselves using the built-in clone() method and then fix up the remaining references.
	 * 
	 * @return clone of this object
	 * @throws CloneNotSupportedException
	 *             should never see this
	 */
	public Object clone() throws CloneNotSupportedException
	{
		PenToolModel penToolModel = (PenToolModel) super.clone();

		// Each clone gets its own ToolPath; otherwise clearing the clone's path in toolFactory
		// would also clear this one.
		penToolModel.path = (ToolPath) path.clone();
		penToolModel.registerIfClass("PenToolModel");

		return penToolModel;
	}

	/**
	 * True if object should only created on the rendered image, and not in the display hierarchy. This would be true if
	 * the tool only modifies the image by some drawing method. False means that the object should be created in the
	 * object hierarchy.
	 * 
	 * @return true for object on the screen only, false for object in the hierarchy
	 */
	public boolean createOnlyToScreen()
	{
		return false;
	}

	/**
	 * This method is called to continue the process of creation
	 * 
	 * @param e
	 *            event
	 * @return response code for the controller
	 */
	public int creationMouseEvent(MouseEvent e)
	{
		int response = 0;
		switch (e.getID()) {
			case MouseEvent.MOUSE_PRESSED:
				// Each press starts a fresh buffer of 1024 shorts (512 points). Coordinates are
				// cast to short, so values outside -32768..32767 wrap.
				points = new short[1024];
				pointsIndex = 0;
				points[pointsIndex++] = (short) e.getX();
				points[pointsIndex++] = (short) e.getY();
				// Passing null to makePath starts a new UI path rather than extending the previous
				// stroke.
				setUIInvalid(false);
				setUIData(((PenUIInterface) getUI()).makePath(null, e.getX(), e.getY(), stroke.getWidth(), this, context
						.getController()));
				evaluateBounds();
				break;
	
			case MouseEvent.MOUSE_RELEASED:
				// A click without drag leaves one point (index 2). Repeating it gives index 4, so
				// initialized becomes true and a zero-length segment is stored.
				if (pointsIndex == 2) {
					// Simulate a single point at this location for single clicks
					points[pointsIndex++] = points[0];
					points[pointsIndex++] = points[1];
				}
				// Bounds are cleared and re-evaluated around setPath, so the final bounds come
				// from the stored path and not from the drag-time UI data.
				setBounds(new Rectangle(0, 0, 0, 0));
				evaluateBounds();
				path.setPath(points, pointsIndex, false);
				setUIInvalid(true);
				evaluateBounds();
				initialized = (pointsIndex > 2);
				// The buffer is dropped after release; only the next press allocates a new one.
				points = null;
				pointsIndex = 0;
				context.getController().repaint(this);
				response = 2;
				break;
	
			case MouseEvent.MOUSE_DRAGGED:
				// Grows by 1024 shorts when full. Because the length stays a multiple of 1024 and
				// the index is even, both x and y always fit after this check. Example: a full
				// 1024-short buffer becomes 2048.
				if (pointsIndex >= points.length)
				{
					short[] oldPoints = points;
					points = new short[oldPoints.length + 1024];
					System.arraycopy(oldPoints, 0, points, 0, oldPoints.length);
				}
				points[pointsIndex++] = (short) e.getX();
				points[pointsIndex++] = (short) e.getY();
				
				// The stroke counts as initialized once a second point exists (more than 2
				// shorts).
				initialized = (pointsIndex > 2);
				setUIInvalid(false);
				setUIData(((PenUIInterface) getUI()).makePath(getUIData(), e.getX(), e.getY(), stroke.getWidth(), this, context
						.getController()));
				evaluateBounds();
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
			toolUI = toolUIFactory(PEN_UI_CLASS);

		return toolUI;
	}

	/**
	 * Totally done with this object. Get rid of all the references (esp the Path), to make a quick GC.
	 */
	public void delete()
	{
		path = null;
		super.delete();
	}

	/**
	 * Save ourselves to a file or other object stream.
	 * 
	 * @param ostr
	 *            output stream
	 * @throws Exception
	 *             passthru
	 */
	public void objectToStream(WBOutputStream ostr) throws Exception
	{
		super.objectToStream(ostr);
	}

	/**
	 * Save ourselves as an XML element.
	 * 
	 * @param progress
	 *            progress update interface, may be null
	 * @return pointer to the XML element for this object
	 * @throws Exception
	 *             passthru from the stream save
	 */
	public WBElement objectToElement(WBElement parent, ProgressUpdate progress) throws Exception
	{
		WBElement element = new WBElement(getName());
		super.objectToElement(element, progress);
		return element;
	}

	/**
	 * Ask the UI to draw this model in the passed graphics canvas.
	 * 
	 * @param g
	 *            graphics canvas
	 */
	public void render(Graphics g)
	{
		// Nothing is drawn until either a stroke is in progress or a stored path exists.
		if (getUIData() != null || path.hasPath())
			((PenUIInterface) getUI()).draw(g, this);
	}

	/**
	 * Sizing has changed on this object. We need to recalculate the scale for the screen size.
	 */
	public void notifySizingChange()
	{
		super.notifySizingChange();
		path.calculateScale();
	}

	/*
	 * PROPERTY METHODS:
	 */

	/**
	 * Set the pen-line color of this pen.
	 * 
	 * @param col
	 *            color of the pen-line to set.
	 */
	public void setColor(Object col)
	{
		color.setColor(col);
		notifyVisibleChange();
	}

	/**
	 * Set the stroke of the pen to write with.
	 * 
	 * @param str
	 *            desired pen stroke
	 */
	public void setStroke(Object str)
	{
		// The visible change is signalled before the width changes, so the old area is repainted;
		// sizing is recalculated afterwards for the new width.
		notifyVisibleChange();
		stroke.setStroke(str);
		notifySizingChange();
	}

	/**
	 * Get the actual path that represents what goes on the whiteboard
	 */
	public ToolPath getPath()
	{
		return path;
	}

	/**
	 * Set the whole path that will be shown on the canvas
	 * 
	 * @param pth
	 *            path to use
	 */
	public void setPath(ToolPath pth)
	{
		notifyVisibleChange();
		// Copies the whole array of the passed path, using its full length as the point count.
		path.setPath(pth.getPath(), pth.getPath().length, false);
		notifySizingChange();
	}
}

package com.dormelio.groupware.whiteboard.tools;

import com.dormelio.compatibility.Compatibility;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.attributes.AbstractAttribute;
import com.dormelio.groupware.whiteboard.attributes.PointerImageAttribute;
import com.dormelio.groupware.whiteboard.attributes.PointerImageData;
import com.dormelio.groupware.whiteboard.conference.WBInputStream;
import com.dormelio.groupware.whiteboard.conference.WBOutputStream;
import com.dormelio.groupware.whiteboard.dataModel.DDimension;
import com.dormelio.groupware.whiteboard.dataModel.RegisteredTemplate;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.dataModel.WBNode;
import com.dormelio.groupware.whiteboard.interfaces.ProgressUpdate;
import com.dormelio.groupware.whiteboard.xml.WBElement;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;

import java.awt.BasicStroke;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;

@SuppressWarnings("serial")
public class PointerToolModel extends AbstractToolModel implements Cloneable
{
	/**
	 * The anonymous class is declared inside this class, so I18n is handed a class from this
	 * package.
	 */
	static final I18n i18n = I18n.create(new Object()
	{
	});

	/**
	 * Static and shared by all pointers. Every constructor that runs with a controller overwrites
	 * it, so the last one wins.
	 */
	static Cursor PRESSED_CURSOR = null;

	/** WBD node name for saving tool in content data */
	static final String WBD_NAME = "PointerTool";
	static final String POINTER_UI_CLASS = "com.dormelio.groupware.whiteboard.module.ui.PointerUI";

	protected PointerImageAttribute image = null;
	private PointerImageData oldPointerImageData = null;
	private boolean visible = false;
	private PointerImageData pointerImageData = null;
	private Point mouseLocation = new Point(0, 0);
	private Point hotSpot = new Point(0,0);
	
	/**
	 * Normal constructor for a new pointer object to be used as a tool.
	 * 
	 * @param context
	 *        contextual information
	 */
	public PointerToolModel(WhiteboardContext context)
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
	public PointerToolModel(WhiteboardContext context, String name)
	{
		super(context, name);
		image = new PointerImageAttribute(context);
		image.setPanelKey("pointerProperties");
		image.setQuickAttribute(true);
		toolNeedsInking = true;
		stroke.setPanelKey(null);
		stroke.setDisplayName(i18n.getString("tool.imageBorder"));
		stroke.setStroke(1.0f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_BEVEL, 0.0f, (float[])null, 0.0f);
		color.setName("BorderColor");
		color.setDisplayName(i18n.getString("tool.borderColor"));
		color.setPanelKey(null);
		registerIfClass("PointerToolModel");
		initialized = true;
		controllerPaneSelectable = false;
		objectExplorerSelectable = false;
		deleteOnDisconnect = true;
		image.setNeedsEditor(false);
		deselectOnDelete = true;
		if (context.getController() != null)
		{
			Cursor cursor = null;
			try
			{
				// The returned best size is not used; the icon image is passed to
				// createCustomCursor as loaded.
				Compatibility.getBestCursorSize(16, 16);
				ImageIcon cursorIcon = i18n.getIcon("PointerToolModel.PRESSED_CURSOR");
				if (cursorIcon != null)
				{
					int x = 0;
					int y = 0;
					// Hotspot at the icon's top-left corner.
					Point hotspot = new Point(x, y);
					cursor = Compatibility.createCustomCursor(
							cursorIcon.getImage(), hotspot, "NO CURSOR");
				}
			}
			catch (Throwable ex)
			{
				cursor = null;
			}
			if (cursor == null)
			{
				cursor = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
			}
			PRESSED_CURSOR = cursor;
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
	public PointerToolModel(WhiteboardContext context, WBElement element,
			ProgressUpdate progress)
	{
		this(context);

		try
		{
			elementToObject(element, progress);
		}
		catch (Exception ex)
		{
			Debug.exception(this, "elementToObject constructor", ex, true);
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
	public PointerToolModel(WhiteboardContext context, WBInputStream istr)
	{
		this(context);
		// A pointer received from the stream has no local mouse location, so getPointerImageData
		// will not move or resize it when its image changes.
		mouseLocation = null;
		try
		{
			streamToObject(istr);
		}
		catch (Exception ex)
		{
			Debug.exception(this, "streamToObject constructor", ex, true);
		}
	}

	/**
	 * Create a tool placed on the passed Rectangle. The image data and file
	 * name are not used.
	 * 
	 * @param context
	 *        contextual information
	 * @param imageData
	 *        image data array
	 * @param fileName
	 *        name of the imaged file the user selected
	 * @param area
	 *        rectangle to place the tool in.
	 */
	public PointerToolModel(WhiteboardContext context, byte[] imageData,
			String fileName, Rectangle area)
	{
		this(context);
		// imageData and fileName are ignored; only the area is used.
		setTemplate(context);
		setBounds(area);
		evaluateBounds();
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
	 *        not used
	 * @return cloned object of type PointerToolModel.
	 */
	public AbstractToolModel toolFactory(ScreenModel screen,
			WBNode container, ActionEvent e, boolean reciprocal)
	{
		PointerToolModel newTool = null;
		try
		{
			newTool = (PointerToolModel) clone();
		}
		catch (CloneNotSupportedException ex)
		{
			Debug.exception(this, "toolFactory", ex, true);
			newTool = new PointerToolModel(context);
		}

		return newTool;
	}

	/**
	 * Clone ourselves from the passed ancestor, falling back to cloning this
	 * base object.
	 * 
	 * @param screen
	 *        ScreenModel, not used
	 * @param container
	 *        parent WBNode
	 * @param reciprocal
	 *        passed on to the fallback
	 * @param ancestor
	 *        ancestor node to clone from
	 * @return new cloned object of type PointerToolModel.
	 */
	public AbstractToolModel toolFactory(ScreenModel screen,
			WBNode container, boolean reciprocal, AbstractToolModel ancestor)
	{
		try
		{
			// The ancestor must be a PointerToolModel, or the cast throws. If it cannot be cloned,
			// this template is cloned instead.
			return (PointerToolModel) ancestor.clone();
		}
		catch (CloneNotSupportedException ex)
		{
			return toolFactory(screen, container, (ActionEvent) null, reciprocal);
		}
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
		PointerToolModel pointerToolModel = (PointerToolModel) super.clone();

		// Each clone gets its own image attribute, so changing one pointer's image leaves the
		// others unchanged.
		pointerToolModel.image = (PointerImageAttribute) image.clone();
		pointerToolModel.registerIfClass("PointerToolModel");
		setUIInvalid(true);
		
		return pointerToolModel;
	}

	/**
	 * Create all the attributes that are intrinsic to the pointer model.
	 */
	protected void registerAttributes()
	{
		super.registerAttributes();
		addAttribute(image);
	}

	/**
	 * Get notified of changes of selectable state.
	 * 
	 * @param inConference
	 *        true if it's in conference
	 */
	public void setInConference(boolean inConference)
	{
		super.setInConference(inConference);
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
		return true;
	}

	/**
	 * Return true if the tool has been fully initialized to have all elements
	 * set. If a tool is initially true then it's instantly dismissed. This method
	 * must be implemented by all tools and must return true if all the elements
	 * have been set to produce a non-null object on the screen.
	 * 
	 * @return true if completely done, false if still being set up.
	 */
	public boolean isInitialized()
	{
		return initialized;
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
	
		boolean repaintImage = false;
	
		try
		{
			switch (e.getID())
			{
				case MouseEvent.MOUSE_CLICKED:
					// The repaint before the move and the one after the switch cover both the old
					// and the new pointer area.
					context.getController().repaint(this);
					repaintImage = true;
					break;
					
				case MouseEvent.MOUSE_PRESSED:
					context.getController().repaint(this);
					repaintImage = true;
					mouseLocation = e.getPoint();
					// Offsets by the image hotspot so the hotspot sits under the mouse. Example:
					// mouse (100,50) with hotspot (8,4) places the pointer at (92,46).
					setLocation((double) e.getX() - hotSpot.x, (double) e.getY() - hotSpot.y);
					visible = true;
					context.getController().setCanvasCursor(PRESSED_CURSOR);
					// A press returns 0 for a conference node and 6 otherwise.
					if (isConferenceNode())
					{
						response = 0;
					}
					else
					{
						response = 6;
					}
					break;
					
				case MouseEvent.MOUSE_RELEASED:
					mouseLocation = e.getPoint();
					setLocation((double) e.getX() - hotSpot.x, (double) e.getY() - hotSpot.y);
					context.getController().setCanvasCursor(getDrawingCursor());
					break;
	
				case MouseEvent.MOUSE_MOVED:
					context.getController().setCanvasCursor(getDrawingCursor());
					break;
	
				case MouseEvent.MOUSE_DRAGGED:
					context.getController().repaint(this);
					repaintImage = true;
					mouseLocation = e.getPoint();
					setLocation((double) e.getX() - hotSpot.x, (double) e.getY() - hotSpot.y);
					context.getController().setCanvasCursor(PRESSED_CURSOR);
					break;
	
				default:
					break;
			}
		}
		catch (Exception ex)
		{
			// If there's nothing it would do, then dismiss the tool
			response = 3;
		}
	
		if (repaintImage)
		{
			context.getController().repaint(this);
		}
		return response;
	}

	/**
	 * True if the cursor is visible and needs an image.
	 */
	public boolean isVisible()
	{
		return visible;
	}

	/**
	 * Escape dismisses the tool; released keys are passed on to the
	 * controller for navigation.
	 * 
	 * @return possible tool termination code
	 */
	public int creationKeyEvent(KeyEvent event)
	{
		// this is how you stop
		if (event.getKeyCode() == KeyEvent.VK_ESCAPE)
		{
			notifyVisibleChange();
			return 3;
		}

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
			toolUI = toolUIFactory(POINTER_UI_CLASS);

		return toolUI;
	}

	/**
	 * Totally done with this object.
	 */
	public void delete()
	{
		super.delete();
	}

	/**
	 * Finish creating this object.
	 */
	public void endCreating()
	{
		super.endCreating();
	}
	
	/**
	 * Convenience method from the action button. If the object is a conference
	 * node, it will exit cleanly. It checks for the internal objectID as the
	 * marker for inConference.
	 */
	public void quiesceTool()
	{
		toolComplete();
		context.getController().repaint(this);
	}

	/**
	 * Drawing with the tool is done. Remove from conference, then this node can
	 * be removed entirely from the object tree.
	 */
	public void toolComplete()
	{

		// Reset first, so the tool no longer reports itself initialized. A pointer without an
		// object ID is left in place; one without a parent is not deleted.
		initialized = false;
		if (getObjectID() != null)
		{
			if (isConferenceNode())
			{
				context.getDataExporter().removeFromConference(this);
			}
			if (getParent() != null)
			{
				getParent().remove(this);
				delete();
			}
		}
	}

	private Cursor getPressedCursor()
	{
		return PRESSED_CURSOR;
	}

	/**
	 * Get a summary of what's been loaded from the other stream. Just do the
	 * base class.
	 * 
	 * @param istr
	 *        the input stream to read from.
	 * @return short description of the node.
	 */
	public String streamToString(WBInputStream istr)
	{
		StringBuffer msg = new StringBuffer();

		msg.append(super.streamToString( istr));
		return msg.toString();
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
		super.streamToObject(istr);
		// A pointer loaded from the stream is shown immediately.
		visible = true;
		return this;
	}

	/**
	 * Convert an XML element to display object. Only marks the pointer as
	 * visible; the element itself is not read.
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
		visible = true;
		return this;
	}

	/**
	 * The pointer is not saved as an XML element.
	 * 
	 * @param progress
	 *        progress update interface, may be null
	 * @return always null
	 * @throws Exception
	 *         passthru from the stream save
	 */
	public WBElement objectToElement(WBElement parent, ProgressUpdate progress)
			throws Exception
	{
		// Pointers are never written to XML content.
		return null;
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
		// A fully transparent color hides the pointer completely.
		if (color.getAlpha() > 0)
			((PointerUIInterface) getUI()).draw(g, this);
	}

	/**
	 * Resize this object to the size of the current pointer image.
	 */
	public void setSize()
	{
		notifyVisibleChange();
		pointerImageData = image.getPointerImage();
		// The size equals the image's pixel dimensions; the image must be loaded at this point.
		setSize(new DDimension(pointerImageData.getImage().getWidth(), pointerImageData.getImage().getHeight()));
		setUIInvalid(true);
		notifySizingChange();
	}

	/**
	 * Get the image of how the pointer looks, updating location and size
	 * when the image has changed.
	 * 
	 * @return image data of how the pointer looks
	 */
	public PointerImageData getPointerImageData()
	{
		PointerImageData pointerImageData = image.getPointerImage();
		// Compares references, so only a different image object triggers relocation, even if its
		// contents are equal.
		if (oldPointerImageData != pointerImageData)
		{
			// Recorded even when mouseLocation is null, so a streamed pointer never retries
			// relocation for this image.
			oldPointerImageData = pointerImageData;
			if (mouseLocation != null)
			{
				// The new hotspot also applies to later mouse events, keeping the image's hotspot
				// under the cursor.
				hotSpot = pointerImageData.getHotspot();
				setLocation(mouseLocation.x - hotSpot.x, mouseLocation.y - hotSpot.y);
				setSize();
			}
		}
		return pointerImageData;
	}

	/**
	 * Get the PointerImageAttribute.
	 * 
	 * @return PointerImageAttribute for how the pointer looks
	 */
	public PointerImageAttribute getPointImageAttribute()
	{
		return image;
	}

	@Override
	public void onAttributeChange(AbstractAttribute attribute)
	{
		super.onAttributeChange(attribute);
		// Any attribute change may have swapped the image, so location and size are rechecked.
		getPointerImageData();
	}
}

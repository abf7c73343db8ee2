package com.dormelio.groupware.whiteboard.tools;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.attributes.WBImage;
import com.dormelio.groupware.whiteboard.conference.WBInputStream;
import com.dormelio.groupware.whiteboard.dataModel.ActionUtilities;
import com.dormelio.groupware.whiteboard.dataModel.DPoint;
import com.dormelio.groupware.whiteboard.dataModel.RegisteredTemplate;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.dataModel.WBNode;
import com.dormelio.groupware.whiteboard.interfaces.ProgressUpdate;
import com.dormelio.groupware.whiteboard.xml.WBElement;
import com.dormelio.util.Debug;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

/**
 * A group tool that is not selectable in the controller pane and has no UI. Creating it groups or
 * ungroups existing tools rather than returning a new one.
 */
public class BackgroundTool extends GroupToolModel implements Cloneable
{
	private static final String WBD_NAME = "Background";
	private static final String DISPLAY_NAME = "Background";

	public BackgroundTool(WhiteboardContext context)
	{
		this(context, WBD_NAME);
	}

	public BackgroundTool(WhiteboardContext context, String name)
	{
		super(context, name);

		controllerPaneSelectable = false;
		setZOrder(-1);

		registerIfClass("BackgroundTool");
	}

	/**
	 * Load errors are logged, not thrown, so a failed load leaves a partly restored tool.
	 */
	public BackgroundTool(WhiteboardContext context, WBElement wbele, ProgressUpdate progress)
	{
		this(context);

		try {
			this.elementToObject(wbele, progress);
		} catch (Exception e) {
			Debug.exception(this, "elementToObject constructor", e, true);
		}
	}

	public BackgroundTool(WhiteboardContext context, WBInputStream istr)
	{
		this(context);

		try {
			this.streamToObject(istr);
		} catch (Exception e) {
			Debug.exception(this, "streamToObject constructor", e, true);
		}

	}

	/**
	 * Delegates to the factory variant that takes an ancestor tool, passing this tool.
	 */
	@Override
	public AbstractToolModel toolFactory(ScreenModel screen, WBNode parent, ActionEvent ae, boolean hasReciprocalAction)
	{
		return toolFactory(screen, parent, hasReciprocalAction, this);
	}

	/**
	 * Groups the selected tools into a background, or ungroups the first background
	 * when the reciprocal action is requested. No new tool is returned.
	 */
	@Override
	public AbstractToolModel toolFactory(ScreenModel screen, WBNode parent, boolean hasReciprocalAction, AbstractToolModel toolNeedingSoul)
	{

		if (hasReciprocalAction) {

			// Remove the background tool.
			performReciprocalAction(screen, parent);

		} else {

			// With nothing selected, a non-reciprocal call changes nothing.
			if (!screen.selectedToolListIsEmpty()) {
				// Group the selected tools into a background.
				ActionUtilities.groupSelectedToolsToBackground(screen, context);
			}
		}
		return null;

	}

	/**
	 * Only the first background is ungrouped. Returns true whether or not one was found.
	 */
	private boolean performReciprocalAction(ScreenModel screen, WBNode parent)
	{
		BackgroundTool backgroundToolFirst = ActionUtilities.getFirstBackground(screen);
		if (backgroundToolFirst != null)
			ActionUtilities.ungroupTools(new AbstractToolModel[] {
					backgroundToolFirst
			}, screen, context);
		return true;
	}

	/**
	 * (Overrides ToolModel method). Template overrides clone method; need to register objects created.
	 * 
	 * @return an object that is a clone of this setup.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		// The shallow copy shares referenced fields with this tool, and the copy registers itself
		// on its own.
		BackgroundTool it = (BackgroundTool) super.clone(); // shallow copy
		it.registerIfClass("BackgroundTool");
		return it;
	}

	@Override
	protected void registerAttributes()
	{
		super.registerAttributes();
	}

	/**
	 * Forces creation of this tool's template directly within the common children collection of the whiteboard.
	 * 
	 * @return boolean
	 */
	@Override
	public boolean createOnlyToScreen()
	{
		return true;
	}

	@Override
	public boolean unselectOnCreation()
	{
		return false;
	}

	/**
	 * Every mouse event returns 3, the same code creationKeyEvent returns.
	 */
	public int creationMouseEvent(MouseEvent e)
	{
		return 3; // Terminates the tool immediately.
	}

	public int creationKeyEvent(KeyEvent e)
	{
		// Only key releases reach the navigation handler, and only when a controller exists.
		if (e.getID() == KeyEvent.KEY_RELEASED) {
			if (context.getController() != null) {
				context.getController().processNavKey(e);
			}
		}
		return 3;
	}

	@Override
	public AbstractUI getUI()
	{
		return null;
	} // This tool returns no UI whatsoever.

	@Override
	public boolean hasReciprocalAction()
	{
		return true;
	}

	@Override
	public String getDisplayName()
	{
		return DISPLAY_NAME;
	}

	/**
	 * When the element carries a name, an image child is restored from it and placed at the top-left corner.
	 */

	@Override
	public RegisteredTemplate elementToObject(WBElement wbele, ProgressUpdate progress) throws Exception
	{
		BackgroundTool bt = null;

		if (wbele.getAttribute("name") != null) {

			// Restore the group's own attributes first.
			super.elementToObject(wbele, progress);

			// The image child is put into the object manager before its image is read from the
			// same element.
			ImageToolModel child = new ImageToolModel(context);
			child.setTemplate(context);
			context.getObjectManager().setObjectInMap(child);

			WBImage img = child.getImage();
			img.elementToObject(wbele, progress);

			// forces background objects to be flush with top-left corner of device
			child.setLocation(new DPoint(0., 0.));

			// This runs after the location is forced to 0,0, so any position carried in the
			// element is overridden.
			child.setSize();
			child.setFrameVisible(false);
			this.add(child);

		}
		else {
			super.elementToObject(wbele, progress);
		}

		return bt;
	}
}

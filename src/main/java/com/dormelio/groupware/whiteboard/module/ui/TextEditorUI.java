package com.dormelio.groupware.whiteboard.module.ui;

import com.dormelio.groupware.whiteboard.attributes.AbstractAttribute;
import com.dormelio.groupware.whiteboard.attributes.subattributes.StyleSubAttribute;
import com.dormelio.groupware.whiteboard.module.ui.swingsupport.WBUIComponent;
import com.dormelio.groupware.whiteboard.tools.AbstractToolModel;
import com.dormelio.groupware.whiteboard.tools.AbstractUI;
import com.dormelio.groupware.whiteboard.tools.TextEditorToolModel;
import com.dormelio.groupware.whiteboard.tools.TextEditorUIInterface;
import com.dormelio.util.log.LogSupport;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

/**
 * This class is the ToolUI implementation for the TextEditorTool. Basically,
 * it knows how to create and position the WBUIComponent which houses the UI
 * for this tool, as well as drawing the tool.
 */
public class TextEditorUI extends AbstractUI implements TextEditorUIInterface
{
	/**
	 * Draws the specified tool to the specified graphics object.
	 * <P>
	 * This is a convenience method which simply calls draw(g, g, tool)
	 * 
	 * @param g
	 *            the graphics object to draw on
	 * @param tool
	 *            the tool to draw
	 */
	@Override
	public void draw(Graphics g, AbstractToolModel tool)
	{
		// Pass both the graphics object and the same graphics object as the
		// unscaled graphics object for systems that do not need the alt
		// graphics object.
		draw(g, g, tool);
	}

	/**
	 * Draw the text editor window (WBUIComponent), creating it and adding it
	 * to the canvas if it does not exist yet. While creating, only the
	 * outline rectangle is drawn.
	 */
	@Override
	public void draw(Graphics g, Graphics unscaledG, AbstractToolModel tool)
	{
		// Callers must pass a TextEditorToolModel. Any other model fails this cast with a
		// ClassCastException.
		TextEditorToolModel editorTool = (TextEditorToolModel) tool;

		// If the UI Component hasn't been set, create it...
		WBUIComponent wbTextPane = (WBUIComponent) editorTool.getUIData();
		ControllerPane controller = (ControllerPane) editorTool.getContext().getController();

		// The pane is created lazily on the first draw. It is stored on the tool so later draws
		// reuse it, and it is added to the canvas once.
		if (wbTextPane == null)
		{
			wbTextPane = controller.getCanvas().getUIComponent(editorTool);

			editorTool.setUIData(wbTextPane);
			controller.getCanvas().addComponent(wbTextPane);
		}

		// The pane's visibility is remembered here so it can be restored at the end. Drawing a
		// tool from another screen then does not leave its pane showing.
		boolean leaveVisible = wbTextPane.isVisible();

		// Make the text pane visible while drawing a tool that is not on
		// the canvas' current screen
		if (tool.getScreenParent() != controller.getCanvas().getScreen()) {
			wbTextPane.setVisible(true);
		}

		// Check if we are active anymore. If we aren't, set the ui component
		// in-active.
		if (!editorTool.isSelected())
		{
			// This runs on every draw, so a tool that loses selection has its component
			// deactivated at the next repaint.
			editorTool.setUiComponentActive(false);
		}

		// Failures are logged rather than thrown. That way the invalid flag and the visibility
		// restore below still run.
		try
		{
			if (editorTool.isCreating())
			{
				// Stroke and colour are changed on a copy, so they do not leak into the caller's
				// graphics object.
				Graphics2D g2 = (Graphics2D)g.create(); // create fresh graphics object for each draw
				// The stroke must be a BasicStroke. Any other kind throws here and is only logged
				// by the catch below.
				g2.setStroke((BasicStroke) tool.getStroke().getStroke());
				g2.setColor(Color.black);
				int x = tool.getBounds().x;
				int y = tool.getBounds().y;
				int width = tool.getBounds().width;
				int height = tool.getBounds().height;
				g2.drawRect(x, y, width, height);
			}
			else
			{
				// The stroke width is truncated to an int for the border. For example, 2.7 becomes
				// 2 and 0.5 becomes 0.
				int lineWidth = (int) ((BasicStroke) tool.getStroke().getStroke()).getLineWidth();
			    wbTextPane.setBorder((Color)tool.getColor().getColor(), lineWidth);
				// This renders to the unscaled graphics. The two-argument draw passes the same
				// object for both.
				wbTextPane.render(unscaledG);
			}
		}
		catch (Throwable ex)
		{
			LogSupport.exception(this, "draw() - Repainting the tool", ex, true);
		}

		// The flag is cleared even if rendering above failed.
		if (editorTool.isUIInvalid())
		{
			editorTool.setUIInvalid(false);
		}

		// Hide the text pane if it wasn't visible before
		if (!leaveVisible) {
			wbTextPane.setVisible(false);
		}
	}

	/**
	 * Execute the end of an input method composition.
	 */
	@Override
	public void endComposition(AbstractToolModel tool)
	{
		TextEditorToolModel editorTool = (TextEditorToolModel) tool;

		WBUIComponent wbTextPane = (WBUIComponent) editorTool.getUIData();
		// This assumes the pane already exists. It throws a NullPointerException if the tool was
		// never drawn.
		wbTextPane.endComposition();
	}


	/**
	 * Remove the editor window
	 */
	@Override
	public void removeEditor(AbstractToolModel tool)
	{

		TextEditorToolModel editorTool = (TextEditorToolModel) tool;

		// Set the ui component in-active.
		editorTool.setUiComponentActive(false);

		// Remove the text pane from the canvas and allow for the cache to clean.
		ControllerPane controller = (ControllerPane) tool.getContext().getController();
		// The pane is removed from the canvas before its cached component is disposed.
		controller.getCanvas().removeComponent((WBUIComponent)tool.getUIData());
		controller.getCanvas().disposeUIComponent(tool);

	}

	/**
	 * Returns whether the editor window has the focus; false if there is no
	 * editor window or the check fails.
	 */
	@Override
	public boolean hasFocus(AbstractToolModel tool)
	{
		// Any failure is logged and reported as "no focus" instead of being propagated.
		try
		{
			WBUIComponent wbTextPane = (WBUIComponent) tool.getUIData();
			if (wbTextPane == null)
			{
				return false;
			}
			return wbTextPane.hasFocus();
		}
		catch (Exception ex)
		{
			LogSupport.exception(this, "hasFocus", ex, true);
		}
		return false;
	}

	/**
	 * Grab the focus for typing.
	 */
	@Override
	public void grabFocus(AbstractToolModel tool)
	{
		try
		{
			WBUIComponent wbTextPane = (WBUIComponent) tool.getUIData();
			if (wbTextPane != null)
			{
				wbTextPane.grabFocus();
			}
		}
		catch (Exception ex)
		{
			LogSupport.exception(this, "grabFocus", ex, true);
		}
	}

	/**
	 * Apply a style change to the tool's selected range in the editor window.
	 */
	@Override
	public void applyAttributeChange(AbstractToolModel tool, StyleSubAttribute sa)
	{
		try
		{
			WBUIComponent wbTextPane = (WBUIComponent) tool.getUIData();
			if (wbTextPane != null)
			{
				int xStart = ((TextEditorToolModel) tool).getXStart();
				// The second argument is a length, not an end position. For example, xStart 4 and
				// xEnd 10 give an offset of 6.
				int offset = ((TextEditorToolModel) tool).getXEnd()
						- ((TextEditorToolModel) tool).getXStart();
				wbTextPane.applyAttributeChange(sa, xStart, offset);
			}
		}
		catch (Exception ex)
		{
			LogSupport.exception(this, "attributeChange", ex, true);
		}
	}

	/**
	 * Pass an attribute update received from the conference on to the
	 * editor window.
	 */
	@Override
	public void updateUIFromConference(AbstractToolModel tool, AbstractAttribute att)
	{
		try
		{
			WBUIComponent wbTextPane = (WBUIComponent) tool.getUIData();
			if (wbTextPane != null)
			{
				wbTextPane.updateUIFromConference(att);
			}
		}
		catch (Exception ex)
		{
			LogSupport.exception(this, "attributeChange", ex, true);
		}
	}

	/**
	 * This tool implements an alternate draw method which can be called to draw
	 * the tool into an image.
	 */
	@Override
	public void drawImage(Graphics g, AbstractToolModel tool)
	{
		TextEditorToolModel editorTool = (TextEditorToolModel) tool;

		WBUIComponent wbTextPane = (WBUIComponent) editorTool.getUIData();
		if (wbTextPane == null)
		{
			ControllerPane controller = (ControllerPane) editorTool.getContext().getController();
			// Unlike draw(), the pane created here is stored on the tool but not added to the
			// canvas.
			wbTextPane = controller.getCanvas().getUIComponent(editorTool);
			editorTool.setUIData(wbTextPane);
		}

		try
		{
			Graphics2D g2 = (Graphics2D)g.create(); // create graphics object for each draw
			// The image is placed using getVBounds(), not getBounds() as in draw().
			int x = tool.getVBounds().x;
			int y = tool.getVBounds().y;
			int width = tool.getVBounds().width;
			int height = tool.getVBounds().height;
			Image textImage = wbTextPane.getImage();
			// The pane's image is scaled to fill the bounds width and height.
			g2.drawImage(textImage, x, y, width, height, null);
			g2.dispose();
		}

		catch (Throwable ex)
		{
			LogSupport.exception(this, "drawImage", ex, true, "Repainting the tool");
		}
	}

	/**
	 * Determine whether or not the mouse event is over a link in the editor
	 * window.
	 */
	@Override
	public boolean isLink(AbstractToolModel tool, MouseEvent e)
	{
		WBUIComponent wbTextPane = (WBUIComponent) tool.getUIData();
		if (wbTextPane != null)
		{
			return wbTextPane.isLink(e);
		}
		else
		{
			return false;
		}
	}


	/**
	 * Returns the cursor of the editor window's component, or null if there
	 * is none.
	 * 
	 * @param tool
	 * @return the current cursor, or null
	 */
	@Override
	public Cursor getCurrentCursor(AbstractToolModel tool)
	{
		WBUIComponent wbTextPane = (WBUIComponent) tool.getUIData();
		if (wbTextPane != null)
		{
			JComponent ui = wbTextPane.getUI();
			if (ui != null)
			{
				return ui.getCursor();
			}
		}
		return null;
	}


	/**
	 * The mouse button was released with the text tool in the textPane.
	 * The editor's ui component handles this mouse event, offset by the
	 * tool's position.
	 */
	@Override
	public void handleMouseRelease(MouseEvent e, AbstractToolModel tool)
	{
		WBUIComponent wbTextPane = (WBUIComponent) tool.getUIData();
		// This assumes the pane exists. The event is handled relative to the tool's X and Y
		// offsets.
		wbTextPane.handleMouseRelease(e,tool.getToolXOffset(),tool.getToolYOffset());
	}

}

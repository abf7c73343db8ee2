/*
 * Carries one step of a tool's life cycle from a ToolSlip to its listeners, and drives the
 * interactive creation of a tool from a template. The constructor registers a supplied tool with
 * its controller unless the event is a finalization. makeRealTool builds the tool lazily from the
 * template on the first mouse or key event. processResponse turns each integer code the tool
 * returns into a finalization, an abort, an installation or a fresh genesis event that is handed
 * back to the source through setNewEvent. The mutable tool field is shared by these methods:
 * processResponse clears it after finishing or aborting, so a later creation event builds a new
 * tool through makeRealTool.
 */
package com.dormelio.groupware.whiteboard.module.ui;

import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.dataModel.WBNode;
import com.dormelio.groupware.whiteboard.tools.AbstractToolModel;
import com.dormelio.util.Debug;
import com.dormelio.util.ExternalDataBean;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.EventObject;

public class ToolSlipEvent
	extends EventObject
{

	/**
	 * The constructor marks the tool as creating only for TOOL_GENESIS, and processResponse emits
	 * TOOL_FINALIZATION, TOOL_INSTALLATION and TOOL_GENESIS events.
	 */
	public static final int TOOL_GENESIS = 0, TOOL_FINALIZATION = 1,
		TOOL_DEATH = 2, TOOL_INSTALLATION = 3, TOOL_REGENERATION = 4;

	/**
	 * The -1 default is always overwritten by the constructor.
	 */
	private int type = -1;
	private AbstractToolModel tool = null;
	private AbstractToolModel toolTemplate = null;
	private WBNode container = null;
	private ScreenModel screen;
	private ActionEvent actionEvent;
	private boolean reciprocal = false;
	/**
	 * When non-null, makeRealTool uses the data-bean overload of toolFactory instead of the action
	 * event.
	 */
	private ExternalDataBean toolData = null;

	public ToolSlipEvent(ToolSlip source, ScreenModel screen, ActionEvent actionEvent,
		int type, AbstractToolModel tool, AbstractToolModel template, WBNode container,
		boolean reciprocal)
	{
		super(source);
		this.type = type;
		this.toolTemplate = template;
		this.screen = screen;
		this.actionEvent = actionEvent;
		this.tool = tool;
		this.container = container;
		this.reciprocal = reciprocal;
		// This check runs after the fields are set; a null container throws NullPointerException
		// here, and a non-container node throws RuntimeException.
		if (!container.isContainer())
		{
			throw new RuntimeException("ToolSlipEvent Container: " + container
				+ ", is not a container.");
		}

		// A finalization event wraps an already finished tool, so it is not re-registered. Any
		// other type flags the tool as creating only if it is TOOL_GENESIS; for example,
		// TOOL_INSTALLATION sets creating to false. A template is required here whenever a tool is
		// given.
		if (tool != null && type != TOOL_FINALIZATION)
		{
			tool.setCreating(type == TOOL_GENESIS);
			template.getContext().getController().setToolCreche(tool);
			((ControllerPane) (tool.getContext().getController())).setToolSlipTool(tool, false);
		}
	}

	public ToolSlipEvent(ToolSlip source, ScreenModel screen, ActionEvent actionEvent,
		int type, AbstractToolModel tool, AbstractToolModel template, WBNode container,
		boolean reciprocal, ExternalDataBean toolData)
	{
		// Chaining runs the container check and the registration before toolData is stored, so
		// neither depends on toolData.
		this(source, screen, actionEvent, type, tool, template, container, reciprocal);
		this.toolData = toolData;
	}

	public int getType()
	{
		return type;
	}

	public AbstractToolModel getTool()
	{
		return tool;
	}

	public AbstractToolModel getToolTemplate()
	{
		return toolTemplate;
	}

	public WBNode getContainer()
	{
		return container;
	}

	public void creationMouseEvent(MouseEvent e)
	{
		// Builds the tool if needed, then passes the tool's response code to processResponse.
		makeRealTool();
		processResponse(tool.creationMouseEvent(e));
	}

	public void creationKeyEvent(KeyEvent e)
	{
		makeRealTool();
		if (null != tool)
		{
			processResponse(tool.creationKeyEvent(e));
		}
	}

	// Creates the actual tool from the template when none exists yet.
	private void makeRealTool()
	{
		if (null == tool)
		{
			if (toolData == null)
			{
				tool = toolTemplate.toolFactory(screen, container, actionEvent, reciprocal);
			}
			else
			{
				tool = toolTemplate.toolFactory(toolData, screen, container, reciprocal);
			}
			// A null result is only logged; the registration below still runs with the null tool.
			if (null == tool)
			{
				Debug.error(this, "makeRealTool", "toolFactory returned null for: "
					+ toolTemplate);
			}
			// Registers the new tool as the creche and slip tool, as the constructor does for a
			// supplied tool.
			toolTemplate.getContext().getController().setToolCreche(tool);
			((ControllerPane) (toolTemplate.getContext().getController()))
				.setToolSlipTool(tool, false);
		}
	}

	/**
	 * Response codes: 1 finishes and returns to select mode, 2 finishes and restarts from the
	 * template, 3 aborts, 6 installs and keeps the tool, 7 restarts without finishing, and 8
	 * repeats finish-and-restart. Any other value does nothing.
	 */
	public void processResponse(int response)
	{
		// A deleted container can't complete the creation process.
		if (getContainer() instanceof WBNode && getContainer().isDeleted())
		{
			// Forces the abort path (case 3). The instanceof test is true for any non-null
			// container, so only isDeleted decides.
			response = 3;
		}

		ToolSlipEvent event = null;
		switch (response)
		{
			case 1:
				// finish the tool and return to select mode
				tool.endCreating();
				// Listeners hear about the finalization only for an initialized tool, but the tool
				// is unregistered either way.
				if (tool.isInitialized())
				{
					event = new ToolSlipEvent((ToolSlip) source, screen, actionEvent,
						TOOL_FINALIZATION, tool, toolTemplate, container, reciprocal);
					((ToolSlip) source).fireToolSlipListeners(event);
				}
				((ControllerPane) (tool.getContext().getController()))
					.unsetToolSlipTool(tool);
				((ControllerPane) (toolTemplate.getContext().getController()))
					.setNextMode();
				tool = null;
				((ControllerPane) (toolTemplate.getContext().getController()))
					.setSelectMode();
				break;

			case 2:
				// finish the tool and start a new one from the template
				tool.endCreating();
				if (tool.isInitialized())
				{
					event = new ToolSlipEvent((ToolSlip) source, screen, actionEvent,
						TOOL_FINALIZATION, tool, toolTemplate, container, reciprocal);
					((ToolSlip) source).fireToolSlipListeners(event);
				}
				((ControllerPane) (tool.getContext().getController()))
					.unsetToolSlipTool(tool);
				// Uses the container itself if it is a ScreenModel, otherwise its nearest screen
				// ancestor. Only the genesis event gets this screen; the factory receives the
				// current one.
				ScreenModel newScreen = container instanceof ScreenModel ? (ScreenModel) container
					: container.findScreenParent();
				// The finished tool is passed to the factory along with the template.
				AbstractToolModel newTool = toolTemplate.toolFactory(screen, container,
					reciprocal, tool);
				// Constructing a TOOL_GENESIS event registers newTool with the controller, which
				// is why the old tool was unset first.
				event = new ToolSlipEvent((ToolSlip) source, newScreen, actionEvent,
					TOOL_GENESIS, newTool, toolTemplate, container, reciprocal);
				tool = null;
				((ToolSlip) source).setNewEvent(event);
				break;

			case 3:
				// abort the tool without finalization
				tool.endCreating();
				((ControllerPane) (tool.getContext().getController()))
					.unsetToolSlipTool(tool);
				((ControllerPane) (toolTemplate.getContext().getController()))
					.setNextMode();
				tool = null;
				break;

			case 6:
				// install the tool while keeping it in the slip
				tool.endCreating();
				// The tool is neither unset nor cleared, so later creation events keep working on
				// the same instance.
				if (tool.isInitialized())
				{
					event = new ToolSlipEvent((ToolSlip) source, screen, actionEvent,
						TOOL_INSTALLATION, tool, toolTemplate, container, reciprocal);
					((ToolSlip) source).fireToolSlipListeners(event);
				}
				break;

			case 7:
				// start a new tool from the template without finalizing the current one
				((ControllerPane) (tool.getContext().getController()))
					.unsetToolSlipTool(tool);
				// Unlike case 2, there is no endCreating call and no finalization event for the
				// current tool.
				newScreen = container instanceof ScreenModel ? (ScreenModel) container
					: container.findScreenParent();
				newTool = toolTemplate.toolFactory(screen, container, reciprocal, tool);
				event = new ToolSlipEvent((ToolSlip) source, newScreen, actionEvent,
					TOOL_GENESIS, newTool, toolTemplate, container, reciprocal);
				tool = null;
				((ToolSlip) source).setNewEvent(event);
				break;

			case 8:
				// keep finishing and restarting while the new tool asks to continue
				do
				{
					// Each pass finalizes the current tool before it is replaced.
					tool.endCreating();
					if (tool.isInitialized())
					{
						event = new ToolSlipEvent((ToolSlip) source, screen,
							actionEvent, TOOL_FINALIZATION, tool, toolTemplate,
							container, reciprocal);
						((ToolSlip) source).fireToolSlipListeners(event);
					}
					((ControllerPane) (tool.getContext().getController()))
						.unsetToolSlipTool(tool);
					newScreen = container instanceof ScreenModel ? (ScreenModel) container
						: container.findScreenParent();
					newTool = toolTemplate.toolFactory(screen, container, reciprocal,
						tool);
					event = new ToolSlipEvent((ToolSlip) source, newScreen, actionEvent,
						TOOL_GENESIS, newTool, toolTemplate, container, reciprocal);
					tool = null;
					((ToolSlip) source).setNewEvent(event);
					// Moves to the new tool so the loop condition asks it whether to continue; the
					// loop repeats while it answers 8.
					tool = newTool;
				}
				while (tool.continuedResponse() == 8);
				break;

			default:
				break;
		}
	}
// end processResponse()

	public String toString()
	{
		// The hash in hex makes separate events distinguishable in debug output.
		return "ToolSlipEvent: @" + Integer.toHexString(this.hashCode()) + "\n\tType: "
			+ getType() + ", tool: " + tool;
	}
}

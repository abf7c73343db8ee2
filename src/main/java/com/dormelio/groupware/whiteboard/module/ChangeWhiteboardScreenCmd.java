package com.dormelio.groupware.whiteboard.module;

import com.dormelio.engine.CommandExecutionException;
import com.dormelio.engine.CommandParameterException;
import com.dormelio.engine.command.ChangeWhiteboardScreenCommand;
import com.dormelio.groupware.Module;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;

/**
 * A Command to change the current whiteboard screen to a named screen or the nth screen in the
 * current topic.
 */
public class ChangeWhiteboardScreenCmd extends AbstractWhiteboardCommand implements
		ChangeWhiteboardScreenCommand
{
	/* ------------------ Instance Variables ------------------ */

	protected String screen = null;

	/**
	 * False means the search starts at the current screen's parent, that is, among its siblings.
	 */
	protected boolean rootSearch = false;

	protected boolean searchChildren = false;

	/* ------------------ Constructor(s) ------------------ */

	/**
	 * Create a new ChangeWhiteboardScreenCmd object.
	 * 
	 * <p>
	 * @param mod The command processing module.
	 */
	public ChangeWhiteboardScreenCmd(Module mod)
	{
		super(mod);
	}


	/* ------------------ Accessor Methods ------------------ */

	/**
	 * Set the screen name or index of the screen to change the whiteboard to.
	 * 
	 * <p>
	 * @param screen Screen name, or index number one based.
	 */
	public void setScreen(String screen)
	{ this.screen = screen; }


	/**
	 * Set whether the search should be made from the root. If true, then the root of the current
	 * screen is used to start from. If false, then the search starts from the current screen's
	 * parent.
	 * <P>
	 * If the screen is indexed as opposed to named, and sub topics are searched, then the index is
	 * a 'flat' index, counted depth-first through the children of the screen searched from.
	 * <P>
	 * @param rootSearch Whether to search from the ROOT parent.
	 * @see #setSearchSubTopics(boolean)
	 */
	public void setSearchFromScreenGroup(boolean rootSearch)
	{
		this.rootSearch = rootSearch;
	}

	/**
	 * Set whether sub topics/children should be searched as well.
	 * 
	 * <p>
	 * @param searchChildren Search child topics.
	 * @see #setSearchFromScreenGroup(boolean)
	 */
	public void setSearchSubTopics(boolean searchChildren)
	{
		this.searchChildren = searchChildren;
	}

	@Override
	public void doexecute() throws CommandExecutionException
	{
		WhiteboardBean bean = getWhiteboardBean();
		/*
		 * When participants follow the instructor, only the chair may change screens.
		 */
		if(bean.getContext().getController().isFollowInstructorSelected())
		{
			// The chair check runs before any lookup.
			validateIsChair();
		}
		if(!isValidFindWhiteboardParameters(this.screen))
		{
			throw new CommandParameterException("Invalid parameters to find the desired screen");
		}
		// A null or empty screen resolves to the current screen, so the command re-selects it
		// rather than failing.
		ScreenModel scr = findScreenModel(screen, rootSearch, searchChildren);
		/*
		 * If we don't find the requested screen, throw an exception
		 */
		if(scr != null)
		{
			bean.getContext().getController().gotoUIScreen(scr.getObjectID(), false);
		}
		else
		{
			// A missing screen is an execution error, while rejected parameters raise a
			// CommandParameterException.
			throw new CommandExecutionException("Could not find the requested ScreenModel");
		}
	}
}

package com.dormelio.groupware.whiteboard.module;

import com.dormelio.engine.CommandExecutionException;
import com.dormelio.engine.CommandParameterException;
import com.dormelio.engine.command.GoToNextWhiteboardScreenCommand;
import com.dormelio.groupware.Module;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;

/**
 * A Command to change to the next whiteboard screen.
 */
public class GoToNextWhiteboardScreenCmd extends AbstractWhiteboardCommand implements
		GoToNextWhiteboardScreenCommand
{

	/* ------------------ Instance Variables ------------------ */

	private boolean withinCurrentTopic = true;

	/* ------------------ Constructor(s) ------------------ */

	/**
	 * Create a new GoToNextWhiteboardScreenCmd object.
	 * 
	 * <p>
	 * @param module The command processing module.
	 */
	public GoToNextWhiteboardScreenCmd(Module module)
	{
		super(module);
	}


	/* ------------------ Accessor Methods ------------------ */

	@Override
	public void setWithinCurrentTopic(boolean withinCurrentTopic)
	{
		this.withinCurrentTopic = withinCurrentTopic;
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
			validateIsChair();
		}
		ScreenModel cur = getCurrentScreenModel();
		ScreenModel next = null;
		// Within a topic, children are ignored. Otherwise a screen with children moves to its
		// first child, which is the pre-order successor.
		if(withinCurrentTopic || cur.getScreenCount() == 0)
		{
			ScreenModel scr = cur;
			ScreenModel p = null;
			// Climbing stops at the root, which has no parent.
			while((p = scr.getScreenParent()) != null)
			{
				int index = p.getIndex(scr);
				// An index of -1, meaning scr is not among its parent's screens, ends the search
				// with no next screen.
				if(index != -1
						&& (index < (p.getScreenCount() - 1) || (withinCurrentTopic == false)))
				{
					// At the last child, the within-topic case stops. Otherwise the loop climbs,
					// so the last page of topic T moves to T's next sibling.
					if(index + 1 < p.getScreenCount())
					{
						next = (ScreenModel) p.getScreenAt(index + 1);
						break;
					}
					else if(!withinCurrentTopic)
					{
						/*
						 * Bump up to parent if there are no more kids of the current screen, and
						 * we're not restricted to the current topic.
						 */
						scr = p;
						continue;
					}
				}
				else
				{
					break;
				}
			}
		}
		else
		{
			/*
			 * If there are kids, then set the current to the first kid
			 */
			next = (ScreenModel) cur.getScreenAt(0);
		}
		if(next == null)
		{
			// No following screen is reported as a parameter error.
			throw new CommandParameterException("The current screen is the last screen");
		}
		bean.getContext().getController().gotoUIScreen(next.getObjectID(), false);
	}
}

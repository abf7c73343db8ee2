package com.dormelio.groupware.whiteboard.module;

import com.dormelio.engine.CommandExecutionException;
import com.dormelio.engine.CommandParameterException;
import com.dormelio.engine.command.GoToPreviousWhiteboardScreenCommand;
import com.dormelio.groupware.Module;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.groupware.whiteboard.dataModel.ScreenRoot;

/**
 * A Command to change to the previous whiteboard screen.
 */
public class GoToPreviousWhiteboardScreenCmd extends AbstractWhiteboardCommand implements
		GoToPreviousWhiteboardScreenCommand
{
	/* ------------------ Instance Variables ------------------ */

	private boolean withinCurrentTopic = true;

	/* ------------------ Constructor(s) ------------------ */

	/**
	 * Create a new GoToPreviousWhiteboardScreenCmd object.
	 * 
	 * <p>
	 * @param module The command processing module.
	 */
	public GoToPreviousWhiteboardScreenCmd(Module module)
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
		ScreenModel scr = cur;
		ScreenModel prev = null;
		ScreenModel p = null;
		while((p = scr.getScreenParent()) != null)
		{
			int index = p.getIndex(scr);
			// Within a topic, the first child ends the search. Otherwise the first child falls
			// through to the parent case below.
			if(index != -1 && (index > 0 || (withinCurrentTopic == false)))
			{
				if((index - 1) >= 0)
				{
					// Outside a topic, this descends to the last descendant of the previous
					// sibling. For siblings A (children A1, A2) and B, the screen before B is A2.
					scr = (ScreenModel) p.getScreenAt(index - 1);
					if(!withinCurrentTopic)
					{
						int n;
						/*
						 * While there are more kids, descend through them
						 */
						while((n = scr.getScreenCount()) != 0)
						{
							scr = (ScreenModel) scr.getScreenAt(n - 1);
						}
					}
					prev = scr;
					break;
				}
				else
				{
					if(withinCurrentTopic)
					{
						continue;
					}
					else
					{
						/*
						 * At the first kid and not restricted to the current topic, the parent is
						 * the previous screen, unless it is the root.
						 */
						if(!(p instanceof ScreenRoot))
						{
							// The parent is used unless it is the root, so the first screen under
							// the root has no previous screen.
							prev = p;
						}
						break;
					}
				}
			}
			else
			{
				/*
				 * Break if we've hit the first one of the current topic or group.
				 */
				break;
			}
		}
		if(prev == null)
		{
			// No earlier screen is reported as a parameter error.
			throw new CommandParameterException("The current screen is the first screen");
		}
		bean.getContext().getController().gotoUIScreen(prev.getObjectID(), false);
	}
}

package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;
import com.dormelio.platform.Platform;

import java.awt.Font;
import java.awt.event.ActionEvent;

public class AlignDistributeAction extends WBAbstractAction
{
	WhiteboardContext context;
	ScreenModel screen;
	AlignDistributeInterface alignDistribute = null;

	public AlignDistributeAction(WhiteboardContext context, Object housing, ScreenModel sm)
	{
		super(context, housing, "AlignDistributeMenu");
		this.context = context;
		setScreen(sm);
	}

	public void actionPerformed(ActionEvent e)
	{
		// OS code 209 with Java 1.3+ uses an internal frame instead of a dialog
		if (Platform.getOS() == Platform.OS_SOLARIS && Platform.checkJavaVersion("1.3+"))
		{
			// The window is built only while the field is null, so the first variant chosen is
			// reused for every later call.
			if (alignDistribute == null)
			{
				alignDistribute = new AlignDistributeInternalFrame(context);
			}	
		}
		else
		{
			if (alignDistribute == null)
			{
				alignDistribute = new AlignDistributeDialog(context);
			}
		}
		alignDistribute.setVisible(true);
	}

	public void setScreen(ScreenModel sm)
	{
		// Needs more than one selected tool, judged on the screen passed to this call.
		boolean enabled =
			(sm != null) && (sm.getSelectedToolCount() > 1);

		screen = sm;
		setEnabled(enabled);

		// An existing window is kept pointing at the current screen.
		if (alignDistribute != null)
		{
			alignDistribute.setScreen(screen);
		}
	}
}

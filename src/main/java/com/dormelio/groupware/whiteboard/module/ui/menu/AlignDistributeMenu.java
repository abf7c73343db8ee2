/*
 * Menu that opens one shared align and distribute dialog and is enabled only when more than one
 * tool is selected.
 */
package com.dormelio.groupware.whiteboard.module.ui.menu;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.dataModel.ScreenModel;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class AlignDistributeMenu extends WBAbstractJMenu implements ActionListener
{
	AlignDistributeDialog dialog = null; 
	
	public AlignDistributeMenu(WhiteboardContext context, Object housing, ScreenModel sm)
	{
		super(context, housing, "AlignDistributeMenu");
		
		
		setScreen(sm);
	}
	
	public void actionPerformed(ActionEvent e)
	{
		// Built on the first click, then reused.
		if (dialog == null)
		{
			dialog = new AlignDistributeDialog(context);
		}
		dialog.setVisible(true);
	}
	
	public void setScreen(ScreenModel sm)
	{
		boolean enabled = (sm != null) && (sm.getSelectedToolCount() > 1);
		
		screen = sm;
		setEnabled(enabled);
		
		// Before the first click there is no dialog, so only the menu state changes.
		if (dialog != null)
		{
			dialog.setScreen(screen);
		}
	}
}

package com.dormelio.groupware.whiteboard.module.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class NameTableMouseAdapter extends MouseAdapter
{
	private final NewScreenDialog dialog;


	NameTableMouseAdapter(NewScreenDialog dialog)
	{
		this.dialog = dialog;
	}


	public void mouseReleased(MouseEvent e)
	{
		// Only clicks in the name column count as changes; other clicks leave the state as it is.
		if (dialog.screenNameTable.columnAtPoint(e.getPoint()) == 1)
			dialog.setHaveChanges(true);
	}
}

/*
 * On a mouse release over the dialog, reprocesses the screen count, but only when the size panel
 * validates its sizes first.
 */
package com.dormelio.groupware.whiteboard.module.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class DialogClickAdapter extends MouseAdapter
{
	private final NewScreenDialog dialog;


	DialogClickAdapter(NewScreenDialog dialog)
	{
		this.dialog = dialog;
	}


	public void mouseReleased(MouseEvent e)
	{
		if(dialog.screenSizePanel.validateSizes())
		{
			dialog.processScreenCount();
		}
	}
}

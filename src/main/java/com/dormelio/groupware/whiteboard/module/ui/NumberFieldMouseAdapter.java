/*
 * A mouse release on the screen-count field marks the dialog as changed, which enables Apply if
 * the size is valid.
 */
package com.dormelio.groupware.whiteboard.module.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class NumberFieldMouseAdapter extends MouseAdapter
{
	private final NewScreenDialog dialog;


	NumberFieldMouseAdapter(NewScreenDialog dialog)
	{
		this.dialog = dialog;
	}


	public void mouseReleased(MouseEvent e)
	{
		dialog.setHaveChanges(true);
	}
}

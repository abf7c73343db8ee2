package com.dormelio.groupware.whiteboard.module.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Mouse handling for the empty area of the name table's scroll viewport.
 */
class ViewportMouseAdapter extends MouseAdapter
{
	private final NewScreenDialog dialog;


	ViewportMouseAdapter(NewScreenDialog dialog)
	{
		this.dialog = dialog;
	}


	public void mousePressed(MouseEvent e)
	{
		// gives the focus back to the table when the user
		// clicks inside the viewport but not onto a cell
		dialog.screenNameTable.requestFocus();
	}


	/**
	 * Releasing in the empty viewport area removes any row selection, so no row stays highlighted.
	 */
	public void mouseReleased(MouseEvent e)
	{
		dialog.screenNameTable.clearSelection();
	}
}

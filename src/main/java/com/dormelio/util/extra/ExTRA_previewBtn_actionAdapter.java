/*
 * Forwards every action event it receives to the previewBtn_actionPerformed method of the ExTRA
 * instance it was constructed with.
 */
package com.dormelio.util.extra;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ExTRA_previewBtn_actionAdapter implements ActionListener
{
	ExTRA adaptee;

	ExTRA_previewBtn_actionAdapter(ExTRA adaptee)
	{
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e)
	{
		adaptee.previewBtn_actionPerformed(e);
	}
}

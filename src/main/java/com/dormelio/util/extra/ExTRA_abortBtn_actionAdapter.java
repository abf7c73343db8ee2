/*
 * Forwards every action event it receives to the abortBtn_actionPerformed method of the ExTRA
 * instance it was constructed with.
 */
package com.dormelio.util.extra;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ExTRA_abortBtn_actionAdapter implements ActionListener
{
	ExTRA adaptee;

	ExTRA_abortBtn_actionAdapter(ExTRA adaptee)
	{
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e)
	{
		adaptee.abortBtn_actionPerformed(e);
	}
}

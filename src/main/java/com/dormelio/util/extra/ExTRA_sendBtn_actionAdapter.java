/*
 * Forwards every action event it receives to the sendBtn_actionPerformed method of the ExTRA
 * instance it was constructed with.
 */
package com.dormelio.util.extra;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ExTRA_sendBtn_actionAdapter implements ActionListener
{
	ExTRA adaptee;

	ExTRA_sendBtn_actionAdapter(ExTRA adaptee)
	{
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e)
	{
		adaptee.sendBtn_actionPerformed(e);
	}
}

package com.dormelio.classroom.swing.components;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;

/**
 * FocusListener which, when added to a JButton for example, causes the button rollover state to be triggered
 * while the button has the keyboard focus. The rollover state is triggered whether focus is gained through
 * mouse clicks or tabbing. However, if the button is armed when it gains focus, the rollover effect is not
 * triggered.
 */
public class ButtonFocusDisplayer
	implements FocusListener
{
	/**
	 * Set only when this listener turned rollover on, so focusLost never clears a rollover that
	 * the mouse produced on its own.
	 */
	private boolean overridingRollover;

	@Override
	public void focusGained(FocusEvent e)
	{
		AbstractButton b=(AbstractButton)e.getComponent();
		ButtonModel m=b.getModel();
		// An armed button keeps whatever rollover state its model already has.
		if(!m.isArmed())
		{
			m.setRollover(true);
			overridingRollover=true;
		}
	}

	@Override
	public void focusLost(FocusEvent e)
	{
		if(overridingRollover)
		{
			AbstractButton b=(AbstractButton)e.getComponent();
			b.getModel().setRollover(false);
			overridingRollover=false;
		}
	}
}

package com.dormelio.classroom.swing.components;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.ButtonModel;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * FocusListener and PopupMenuListener which, when added to an SMenuButton, causes the button rollover state to be
 * triggered while the button has the keyboard focus. The rollover state is triggered whether focus is gained through
 * mouse clicks or tabbing. However, if the button is armed when it gains focus, the rollover effect is not triggered.
 * While a popup menu is shown, the rollover state is retained whether or not the button is focused.
 */
public class MenuButtonFocusDisplayer
	implements FocusListener, PopupMenuListener
{
	/**
	 * Set only by this listener, so focusLost clears only a rollover it created.
	 */
	private boolean overridingRollover;
	/**
	 * Set when the popup hides; the next focusGained, i.e. focus coming back from the popup, does
	 * not turn rollover on.
	 */
	private boolean hidingPopup;
	private boolean showingPopup;

	@Override
	public void focusGained(FocusEvent e)
	{
		SMenuButton b=(SMenuButton)e.getComponent();
		ButtonModel m=b.getModel();
		// The hiding flag is consumed on the next focus gain whether or not rollover was applied.
		if(!m.isArmed()&&!hidingPopup)
		{
			m.setRollover(true);
			overridingRollover=true;
		}
		hidingPopup=false;
	}

	@Override
	public void focusLost(FocusEvent e)
	{
		// While the popup is visible, losing focus to it keeps rollover on.
		if(overridingRollover&&!showingPopup)
		{
			SMenuButton b=(SMenuButton)e.getComponent();
			b.getModel().setRollover(false);
			overridingRollover=false;
		}
	}

	@Override
	public void popupMenuWillBecomeVisible(PopupMenuEvent e)
	{
		showingPopup=true;
	}

	@Override
	public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
	{
		showingPopup=false;
		hidingPopup=true;
	}

	@Override
	public void popupMenuCanceled(PopupMenuEvent e)
	{
	}
}

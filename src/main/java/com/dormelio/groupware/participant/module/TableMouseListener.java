/*
 * Forwards mouse events on the participant table: presses and plain releases go to the table,
 * popup triggers show the one registered context menu, and hovering drives the profile popup.
 */
package com.dormelio.groupware.participant.module;

import com.dormelio.groupware.ContextMenuListener;
import com.google.inject.Inject;

import java.awt.event.MouseEvent;
import java.util.TooManyListenersException;

import javax.swing.event.MouseInputAdapter;

public class TableMouseListener extends MouseInputAdapter
{
	private ProfilePopupClerk profileClerk;
	private ParticipantTable tUsers;
	private ContextMenuListener contextListener;
	private ProfileContextPopupListener contextPopupListener;

	@Inject
	public TableMouseListener(ProfilePopupClerk profileClerk,
		ParticipantTable tUsers,
		ProfileContextPopupListener popupListener)
	{
		this.profileClerk = profileClerk;
		this.tUsers = tUsers;
		this.contextPopupListener = popupListener;
	}

	public void setContextMenuListener(ContextMenuListener l)
		throws TooManyListenersException
	{
		// Only one context listener may be set; a second call fails until
		// removeContextMenuListener is given the same instance.
		if (contextListener != null)
		{
			throw new TooManyListenersException(
				"Only one context menu listener allowed.");
		}

		contextListener = l;
		contextListener.addPopupMenuListener(contextPopupListener);
	}

	public void removeContextMenuListener(ContextMenuListener l)
	{
		if (contextListener == l)
		{
			if (contextListener != null)
			{
				contextListener.removePopupMenuListener(contextPopupListener);
			}
			contextListener = null;
		}
	}

	@Override
	public void mousePressed(MouseEvent e)
	{
		tUsers.mousePressed(e);
		// The popup trigger is platform dependent, so it is checked on press here and again on
		// release below.
		fireContextMenu(e);
	}

	@Override
	public void mouseReleased(MouseEvent e)
	{
		if (e.isPopupTrigger())
			fireContextMenu(e);
		else
			tUsers.mouseClicked(e);
	}

	@Override
	public void mouseEntered(MouseEvent e)
	{
		profileClerk.cancelHideTimer();
		profileClerk.show(e.getPoint());
	}

	@Override
	public void mouseExited(MouseEvent e)
	{
		profileClerk.hide();
	}

	@Override
	public void mouseMoved(MouseEvent e)
	{
		profileClerk.show(e.getPoint());
	}

	void fireContextMenu(MouseEvent e)
	{
		if (e.isPopupTrigger() && contextListener != null)
			contextListener.showContextMenu(tUsers, e);
	}
}

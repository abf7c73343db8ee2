/*
 * Declares the callbacks for showing a context menu for a component at a mouse event and for
 * adding or removing popup-menu listeners.
 */
package com.dormelio.groupware;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.EventListener;

import javax.swing.event.PopupMenuListener;

public interface ContextMenuListener extends EventListener
{
	public void showContextMenu(Component sourceComponent, MouseEvent mouseEvent);
	public void addPopupMenuListener(PopupMenuListener listener);
	public void removePopupMenuListener(PopupMenuListener listener);
}

package com.dormelio.gui.event;

import java.util.EventListener;

/**
 * Allows tracking modal dialog requests as they are shown and dismissed.
 */
public interface ModalDialogAsyncListener extends EventListener
{
	/**
	 * Invoked when the request causes a dialog to be shown.
	 *
	 * @param ev the event
	 */
	void dialogShown(ModalDialogAsyncEvent ev);

	/**
	 * Invoked when a dialog shown by the request is dismissed.
	 * <p>
	 * Note that this does <i>not</i> imply that the request is {@linkplain
	 * ModalDialogAsyncRequest#isCompleted() completed}. It merely indicates
	 * that the dialog has been dismissed.
	 * </p>
	 *
	 * @param ev the event
	 */
	void dialogDismissed(ModalDialogAsyncEvent ev);
}

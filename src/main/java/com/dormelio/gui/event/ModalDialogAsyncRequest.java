package com.dormelio.gui.event;

/**
 * A request to show a modal dialog.
 * <p>
 * Instances of this interface allow maintaining state about a modal dialog
 * that is shown asynchronously. Much like {@link
 * java.util.concurrent.Future}, they allow requests to {@linkplain #cancel()
 * cancel} the dialog or to {@linkplain #getResult() retrieve the return
 * value} from the dialog that was shown.
 * </p>
 * <p>
 * Clients can {@linkplain #addListener(ModalDialogAsyncListener) listen}
 * for events that trigger the dialog to be shown and dismissed.
 * </p>
 *
 * @see java.util.concurrent.Future
 */
public interface ModalDialogAsyncRequest
{
	/**
	 * Cancels the dialog request.
	 */
	void cancel();

	/**
	 * Determines whether or not this dialog request has been completed.
	 *
	 * @return {@code true} if this request has been completed, {@code
	 *         false} otherwise
	 * @see #cancel()
	 */
	boolean isCompleted();

	/**
	 * Determines whether or not a dialog belonging to this request is
	 * currently being shown to the user.
	 *
	 * @return {@code true} this request has caused a dialog to be
	 *         shown, {@code false} otherwise
	 * @see #cancel()
	 */
	boolean isShowing();

	/**
	 * Determines whether or not the request is still waiting to be
	 * executed.
	 *
	 * @return {@code true} if the request is waiting to be executed,
	 *         {@code false} otherwise
	 */
	boolean isWaiting();

	/**
	 * Retrieves the results of a dialog shown by this request. The exact
	 * nature of the returned results depends on the dialog request type
	 * that created this object.
	 *
	 * @return the results, if any, returned by the dialog
	 */
	Object getResult();

	/**
	 * Adds a listener to receive notification about any dialogs shown or
	 * dismissed.
	 *
	 * @param l the listener
	 */
	void addListener(ModalDialogAsyncListener l);

	/**
	 * Removes a listener from receiving notifications about any dialogs shown
	 * or dismissed.
	 *
	 * @param l the listener
	 */
	void removeListener(ModalDialogAsyncListener l);
}

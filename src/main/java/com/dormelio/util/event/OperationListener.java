package com.dormelio.util.event;

import java.util.EventListener;

/**
 * <p>The operation listener interface is used to monitor the progress of
 * {@link Operation} class operation.</p>
 *
 */
public interface OperationListener extends EventListener
{
	/**
	 * Called by an operation to notify the listener that an operation has
	 * started.
	 *
	 * @param  e The operation event
	 */
	void progressStarted(OperationEvent e);

	/**
	 * Called by an operation to notify the listener that the progress has
	 * changed.
	 *
	 * @param  e The operation event
	 */
	void progressChanged(OperationEvent e);

	/**
	 * Called by an operation to notify the listener that an operation has
	 * completed.
	 *
	 * @param  e The operation event
	 */
	void progressFinished(OperationEvent e);

	/**
	 * Called by an operation to notify the listener that an operation was
	 * canceled.
	 *
	 * @param  e The operation event
	 */
	void progressCanceled(OperationEvent e);

	/**
	 * Called by an operation to notify the listener that an exception occurred
	 * during an operation.
	 *
	 * @param  e The operation event
	 */
	void progressError(OperationEvent e);
}

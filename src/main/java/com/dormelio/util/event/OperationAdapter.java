package com.dormelio.util.event;

/**
 * <p>The operation adapter provides empty progress listener methods that
 * perform no operation.</p>
 *
 */
public abstract class OperationAdapter implements OperationListener
{
	/** {@inheritDoc} */
	public void progressStarted(OperationEvent e) {}

	/** {@inheritDoc} */
	public void progressChanged(OperationEvent e) {}

	/** {@inheritDoc} */
	public void progressFinished(OperationEvent e) {}

	/** {@inheritDoc} */
	public void progressCanceled(OperationEvent e) {}

	/** {@inheritDoc} */
	public void progressError(OperationEvent e) {}
}

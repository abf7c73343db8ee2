package com.dormelio.util.event;

/**
 * <p>The operation exception is thrown by the
 * {@link Operation#checkCanceled()}
 * method when a progress operation has been canceled.</p>
 *
 */
public class OperationCanceledException
	extends OperationProgressException
{
	/**
	 * Constructs a canceled operation exception with no detail message.
	 */
	public OperationCanceledException()
	{
	}

	/**
	 * Constructs a canceled operation exception with a specified detail
	 * message.
	 *
	 * @param  s The detail message, or {@code NULL} for no detail message
	 */
	public OperationCanceledException(String s)
	{
		// As a subclass, this is also caught by any handler for OperationProgressException;
		// Operation.run() catches it first.
		super(s);
	}
}

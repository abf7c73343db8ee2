package com.dormelio.util.event;

/**
 * <p>The operation exception is thrown by any
 * {@link Operation#perform()} method that encounters a fatal error and needs
 * to halt the operation.</p>
 *
 */
public class OperationProgressException
	extends Exception
{
	/**
	 * Constructs an operation progress exception with no detail message.
	 */
	public OperationProgressException()
	{
	}

	/**
	 * Constructs an operation progress exception with a specified detail
	 * message.
	 *
	 * @param  s The detail message, or {@code NULL} for no detail message
	 */
	public OperationProgressException(String s)
	{
		// Thrown from perform(); Operation.run() reports it as PROGRESS_ERROR and does not rethrow
		// or pass it on.
		super(s);
	}
}

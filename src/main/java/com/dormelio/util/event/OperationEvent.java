package com.dormelio.util.event;

import java.util.EventObject;

/**
 * <p>This object is used to notify registered listeners of an operation
 * progress event.</p>
 *
 */
public class OperationEvent extends EventObject
{
	/** The progress started event */
	public static final int PROGRESS_STARTED = 1;

	/** The progress changed event */
	public static final int PROGRESS_CHANGED = 2;

	/** The progress finished event */
	public static final int PROGRESS_FINISHED = 3;

	/** The progress canceled event */
	public static final int PROGRESS_CANCELED = 4;

	/** The progress error event */
	public static final int PROGRESS_ERROR = 5;

	/** The event ID */
	private int id;

	/**
	 * Constructs a new operation progress event with the specified source and
	 * event ID.
	 *
	 * @param  operation The operation that dispatched the event
	 * @param  id        The event ID
	 */
	public OperationEvent(Operation operation, int id)
	{
		super(operation);
		// The ID is not checked against the PROGRESS_ constants; Operation.fireProgressEvent()
		// delivers nothing for other values.
		this.id = id;
	}

	/**
	 * Returns the event ID.
	 *
	 * @return The event ID
	 */
	public int getID()
	{
		return id;
	}

	/**
	 * Returns the operation that dispatched the event.
	 *
	 * @return The operation
	 */
	public Operation getOperation()
	{
		// The constructor only accepts an Operation as source, so this cast succeeds.
		return (Operation)source;
	}
}

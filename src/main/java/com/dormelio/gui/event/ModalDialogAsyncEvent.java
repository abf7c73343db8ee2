/*
 * An event whose source is a modal dialog request, telling whether that request's dialog was shown
 * or dismissed.
 */
package com.dormelio.gui.event;

import java.util.EventObject;

/**
 * Represents a dialog show or dismiss event.
 */
public class ModalDialogAsyncEvent extends EventObject
{
	public enum EventType
	{
		INVALID,
		SHOWN,
		DISMISSED
	}

	private EventType type = EventType.INVALID;

	public ModalDialogAsyncEvent(ModalDialogAsyncRequest source,
		EventType type)
	{
		super(source);

		if (type == null)
			throw new NullPointerException("Null event type");

		// INVALID is only the field's default; rejecting it and null here means getEventType
		// returns SHOWN or DISMISSED.
		if (type == EventType.INVALID)
			throw new IllegalArgumentException("Invalid event type");

		this.type = type;
	}

	public EventType getEventType()
	{
		return type;
	}

	public ModalDialogAsyncRequest getRequest()
	{
		// The cast holds because the constructor accepts only a ModalDialogAsyncRequest as source.
		return (ModalDialogAsyncRequest)getSource();
	}

	public String toString()
	{
		return super.toString() + " type=" + type;
	}
}

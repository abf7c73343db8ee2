package com.dormelio.groupware.imps.view;

/**
 * This class defines the event that the View Controller fires to indicate
 * a mode change.
 */
public class ViewModeEvent
{
	private Object source;
	private short initiator;
	private ViewMode from;
	private ViewMode to;


	/**
	 * Initializes the event with the appropriate arguments.
	 *
	 * @param src the source of the event
	 * @param from the old mode
	 * @param to the new mode
	 * @param initiator the subject of the change, or 0 if the change was from
	 * the local client
	 */
	public ViewModeEvent(Object src, ViewMode from, ViewMode to, short initiator)
	{
		// All fields are assigned only here, and there are no setters, so the event never changes
		// after construction.
		source = src;
		// Zero marks a locally made change. Any other value is the subject that initiated it.
		this.initiator = initiator;
		this.from = from;
		this.to = to;
	}


	/**
	 * Returns the source of the event.
	 *
	 * @return the source of the event
	 */
	public Object getSource()
	{
		return source;
	}


	/**
	 * Returns the subject of the change event or 0 if the change was initiated
	 * locally.
	 *
	 * @return the change subject or 0 for a local change
	 */
	public short getInitiator()
	{
		return initiator;
	}


	/**
	 * Returns the old mode.
	 *
	 * @return the old mode
	 */
	public ViewMode getOldMode()
	{
		return from;
	}


	/**
	 * Returns the new mode.
	 *
	 * @return the new mode
	 */
	public ViewMode getNewMode()
	{
		return to;
	}

}

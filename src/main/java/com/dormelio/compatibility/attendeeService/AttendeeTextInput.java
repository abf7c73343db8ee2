package com.dormelio.compatibility.attendeeService;

/**
 * An interface to process the text content of an AttendeeCommand that contains
 * text.
 */
public interface AttendeeTextInput {

	/**
	 * Called to process a text packet contained in an attendee command
	 * packet.
	 *
	 * @param msg the text packet contained in the attendee command
	 */
	public void textInput(String msg);
}

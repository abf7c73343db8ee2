package com.dormelio.groupware.profile.module;

/**
 * DeferredException is thrown internally by data retrieval methods of
 * {@link ProfileLibrary ProfileLibrary} to indicate that the
 * requested information is not immediately available, but may become
 * available in the future.  Methods taking arguments "tryGet..."
 * belong to this category.
 *
 */
public class DeferredException
	extends Exception
 {
	/**
	 * Construct a DeferredException instance without any description
	 * of the condition causing it.
	 */
	public DeferredException()
	 {
	 }

	/**
	 * Construct a DeferredException instance with a description of the
	 * condition.  Normally this is not displayed since DeferredException
	 * is a control flow exception.  This is for use in debugging
	 * environments.
	 *
	 * @param message a description of the condition causing this
	 * exception.
	 */
	public DeferredException(String message)
	 {
		// The message only aids debugging; getProfileImage and processWebRequests catch this
		// exception to wait for the data and retry rather than show it.
		super(message);
	 }
 }

package com.dormelio.groupware.imps.filetransfer;

import com.dormelio.util.I18nMessage;

/**
 * Thrown when a file transfer exception occurs.
 */
public class FileTransferException extends Exception
{
	private static final long serialVersionUID = 8117917005616569526L;

	private I18nMessage msg = null;
	/**
	 * -1 marks an exception with no asynchronous request. getRequestID returns it unless the
	 * request-ID constructor was used.
	 */
	private int req = -1;

	/**
	 * Initializes the exception.
	 */
	public FileTransferException()
	{
		super();
	}


	/**
	 * Initializes the exception with the indicated message.
	 *
	 * @param msg the exception message
	 */
	public FileTransferException(I18nMessage msg)
	{
		this();
		this.msg = msg;
	}


	/**
	 * Initializes the asynchronous request exception with the indicated
	 * message.
	 *
	 * @param req the request ID for this exception
	 * @param msg the exception message
	 */
	public FileTransferException(int req, I18nMessage msg)
	{
		// Chains through this(msg), so both the message and the request ID are set.
		this(msg);
		this.req = req;
	}


	/** {@inheritDoc} */
	@Override
	public String getMessage()
	{
		// With no message set, null is returned rather than any default text.
		if (msg == null) {
			return null;
		}
		return msg.toString();
	}


	/**
	 * Returns the request ID associated with an asynchronous request error.
	 * The return value will be less than 0 unless the exception was set with
	 * a particular request ID.
	 *
	 * @return the request ID or -1
	 */
	public int getRequestID()
	{
		return req;
	}

}

package com.dormelio.groupware.quiz;

import com.dormelio.jinx.JinxProtocolAdapter;
import com.dormelio.jinx.ProtocolResponder;

import java.io.DataInputStream;

/**
 * The quiz protocol class.
 */
public class QuizProtocol extends JinxProtocolAdapter
{
	///////////////////////////////////////////////////////////////////
	// Constants:
	///////////////////////////////////////////////////////////////////
	/**
	 * The channel prefix
	 */
	public static final String CHANNEL = "quiz";

	/**
	 * The quiz enabled or disabled property.
	 */
	public static final String PROPERTY = CHANNEL + ".enabled";

	//////////////////////////////////////////////////////////////////
	// Request Codes:
	//////////////////////////////////////////////////////////////////
	/**
	 * No command indicating it has not been sent.
	 */
	public static final byte CMD_NONE = (byte)0x00;

	///////////////////////////////////////////////////////////////////
	// Quiz Database Codes:
	///////////////////////////////////////////////////////////////////
	/**
	 * Add the quiz to the library and assign it an ID.
	 */
	public static final byte LIB_ADD = (byte)0x01;

	/**
	 * Try to lock a quiz in the library.
	 */
	public static final byte LIB_ACQUIRE = (byte)0x02;

	/**
	 * Try to unlock a quiz without modifying it.
	 */
	public static final byte LIB_RELEASE = (byte)0x03;

	/**
	 * Update a quiz in the library.
	 */
	public static final byte LIB_UPDATE = (byte)0x04;

	/**
	 * Delete a quiz from the library.
	 */
	public static final byte LIB_DELETE = (byte)0x05;

	/**
	 * Complete library load.
	 */
	public static final byte LIB_LOAD = (byte)0x06;

	//////////////////////////////////////////////////////////////////
	// Quiz Control Codes:
	//////////////////////////////////////////////////////////////////
	/**
	 * Hand out a quiz to the participants.
	 */
	public static final byte HAND_OUT = (byte)0x21;

	/**
	 * Start the quiz (visible and active).
	 */
	public static final byte START = (byte)0x22;

	/**
	 * Stop the quiz (hidden and inactive).
	 */
	public static final byte STOP = (byte)0x23;

	/**
	 * The (final) results.  Stops the quiz if it is running.
	 */
	public static final byte RESPONSE = (byte)0x24;

	/**
	 * Hand in results from a participant.
	 */
	public static final byte HAND_IN = (byte)0x25;

	/**
	 * Allow a participant the review results of a quiz.
	 */
	public static final byte REVIEW = (byte)0x26;

	/**
	 * Remove the quiz from the participant's screen.
	 */
	public static final byte CLOSE = (byte)0x27;

	//////////////////////////////////////////////////////////////////
	// Exception Codes:
	//////////////////////////////////////////////////////////////////
	/**
	 * Okay.
	 */
	public static final byte OK = (byte)0x50;

	/**
	 * The base code which includes all failure codes listed.
	 */
	public static final byte FAIL = (byte)0x60;

	/**
	 * The quiz cannot be acquired because it is locked.
	 */
	public static final byte FAIL_LOCKED = (byte)0x61;

	/**
	 * The quiz cannot be updated because it is not locked.
	 */
	public static final byte FAIL_NOT_LOCKED = (byte)0x62;

	/**
	 * The quiz cannot be found in the library.
	 */
	public static final byte FAIL_NOT_FOUND = (byte)0x63;

	/**
	 * The client does not have access where the contents were trying to be
	 * accessed.  That is, the current state does not allow the operation.
	 */
	public static final byte FAIL_NO_ACCESS = (byte)0x64;

	/**
	 * The state does not allow the operation.
	 */
	public static final byte FAIL_BAD_STATE = (byte)0x65;

	/**
	 * The quiz does not have any participants.
	 */
	public static final byte FAIL_NO_PARTICIPANTS = (byte)0x66;

	/**
	 * The quiz is invalid (can't be loaded).
	 */
	public static final byte FAIL_INVALID = (byte)0x67;

	///////////////////////////////////////////////////////////////////
	// State Codes:
	//   TS_IDLE - not given out
	//   TS_SETUP - given out
	//   TS_TESTING - visible in the UI
	//   TS_CLEANUP - hidden from the UI
	//   TS_DONE - assumed to have given results
	///////////////////////////////////////////////////////////////////
	/**
	 * The quiz is idle.
	 */
	public static final short TS_IDLE = 0x00;

	/**
	 * The quiz is setup.
	 */
	public static final short TS_SETUP = 0x01;

	/**
	 * The quiz is running.
	 */
	public static final short TS_TESTING = 0x02;

	/**
	 * The quiz is being stopped and hidden.
	 */
	public static final short TS_CLEANUP = 0x03;

	/**
	 * The quiz is done.
	 */
	public static final short TS_DONE = 0x04;

	/**
	 * The teacher is giving results to individual participants.
	 */
	public static final short TS_REVIEW = 0x05;

	///////////////////////////////////////////////////////////////////
	// Time limit constants (in milliseconds):
	///////////////////////////////////////////////////////////////////
	/**
	 * The maximum amount of time to wait for a start response before the
	 * start attempt is assumed to have failed.
	 */
	public static final long START_TIME_LIMIT = 10000L;

	/**
	 * The amount of time to wait for a stop response before the quiz is
	 * forced to stop.
	 */
	public static final long STOP_TIME_LIMIT = 5000L;

	///////////////////////////////////////////////////////////////////
	// QuizProtocol Constructor:
	///////////////////////////////////////////////////////////////////
	/**
	 * Creates a quiz protocol.
	 */
	public QuizProtocol()
	{
		// Registers the quiz channel and its enabled property, which defaults to true.
		defineChannel(CHANNEL, (byte)1);
		defineProperty(PROPERTY, (byte)1, Boolean.TRUE);
	}

	///////////////////////////////////////////////////////////////////
	// QuizProtocol Public Methods:
	///////////////////////////////////////////////////////////////////
	/**
	 * Returns the command code as a string.
	 *
	 * @param cmd the code to display as a string
	 *
	 * @return a string representation of the protocol message
	 */
	public String commandToString(byte cmd)
	{
		// Library, control and result codes share one byte space: 0x01-0x06, 0x21-0x27, 0x50, and
		// FAIL 0x60 with its failures 0x61-0x67. A new code equal to an existing one would be a
		// duplicate case label and fail to compile. The TS_ state codes are shorts and are not
		// handled here.
		switch (cmd) {
		case LIB_ADD:
			return "library add";

		case LIB_ACQUIRE:
			return "library acquire";

		case LIB_RELEASE:
			return "library release";

		case LIB_UPDATE:
			return "library update";

		case LIB_DELETE:
			return "library delete";

		case LIB_LOAD:
			return "library load";

		case HAND_OUT:
			return "hand out";

		case START:
			return "start";

		case STOP:
			return "stop";

		case RESPONSE:
			return "response";

		case HAND_IN:
			return "hand in";

		case REVIEW:
			return "review";

		case CLOSE:
			return "close";

		case OK:
			return "Okay";

		case FAIL:
			return "Failed";

		case FAIL_LOCKED:
			return "Failed - quiz is locked";

		case FAIL_NOT_LOCKED:
			return "Failed - quiz not locked";

		case FAIL_NOT_FOUND:
			return "Failed - quiz not found";

		case FAIL_NO_ACCESS:
			return "Failed - no access";

		case FAIL_BAD_STATE:
			return "Failed - invalid state";

		case FAIL_NO_PARTICIPANTS:
			return "Failed - no participants";

		case FAIL_INVALID:
			return "Failed - invalid quiz";

		default:
			// Bytes are signed, so an unknown 0xF0 prints as -16.
			return "***** UNKNOWN COMMAND " + cmd + " *****";
		}
	}

	/**
	 * Returns a string for debugging with the provided data.
	 *
	 * @param cmd a command code
	 * @param str the message stream
	 *
	 * @return a string representation of the protocol message
	 */
	public String messageToString(byte cmd, DataInputStream str)
	{
		String desc = commandToString(cmd);
		// Parsing consumes the stream, so it cannot be read again afterwards. Parse errors are
		// logged inside QuizMessage, and a string is still returned.
		QuizMessage msg = new QuizMessage(cmd, str);

		return desc + " - " + msg;
	}

	/**
	 * Returns a new quiz responder.
	 *
	 * @return a new quiz responder
	 */
	public ProtocolResponder getResponder()
	{
		// Each call creates a new responder; no instance is shared.
		return new QuizResponder();
	}
}

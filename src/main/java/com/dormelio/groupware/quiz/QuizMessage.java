package com.dormelio.groupware.quiz;

import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.util.Debug;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A class that wraps quiz data into a message.  The fields included in
 * the message are flagged using a mask.
 */
public class QuizMessage
{
	///////////////////////////////////////////////////////////////////
	// Quiz Fields:
	///////////////////////////////////////////////////////////////////
	/**
	 * The quiz ID.
	 */
	public static final short QM_ID = 0x01;

	/**
	 * The quiz description.
	 */
	public static final short QM_DESC = 0x02;

	/**
	 * The question and metadata.
	 */
	public static final short QM_QUESTIONS = 0x04;

	/**
	 * The marking guide.
	 */
	public static final short QM_MARKING_GUIDE = 0x08;

	/**
	 * The participant results.
	 */
	public static final short QM_RESPONSES = 0x10;

	/**
	 * The assigned date.
	 */
	public static final short QM_DATE = 0x20;

	/**
	 * The quiz statistics.
	 */
	public static final short QM_STATS = 0x40;

	/**
	 * The response.
	 */
	public static final short QM_RESPONSE = 0x80;

	/**
	 * The timeout (limit and left).
	 */
	public static final short QM_TIME_LIMIT = 0x100;

	/**
	 * The request.
	 */
	public static final short QM_REQUEST = 0x200;

	/**
	 * The exception.
	 */
	public static final short QM_EXCEPTION = 0x400;

	/**
	 * An URL to where the quiz file is placed.
	 */
	public static final short QM_FILE_URL = 0x800;

	///////////////////////////////////////////////////////////////////
	// Filter Sets:
	///////////////////////////////////////////////////////////////////
	/**
	 * All fields.
	 */
	public static final short QM_ALL = 0xFFF;

	/**
	 * Quiz database fields.
	 */
	public static final short QM_QUIZ =
		QM_ID | QM_DESC | QM_QUESTIONS | QM_MARKING_GUIDE | QM_RESPONSES |
		QM_DATE | QM_STATS;

	/**
	 * Student review.
	 */
	public static final short QM_STUDENT =
		QM_ID | QM_DESC | QM_QUESTIONS | QM_DATE | QM_RESPONSE | QM_TIME_LIMIT;

	/**
	 * Teacher review.
	 */
	public static final short QM_REVIEW =
		QM_ID | QM_DESC | QM_QUESTIONS | QM_MARKING_GUIDE | QM_DATE |
		QM_STATS;

	///////////////////////////////////////////////////////////////////
	// QuizMessage Fields:
	///////////////////////////////////////////////////////////////////
	/**
	 * The quiz or null.
	 */
	private Quiz quiz = null;

	/**
	 * The quiz description from the quiz or null.
	 */
	private String desc = null;

	/**
	 * The ID of the quiz.
	 */
	private long id = 0;

	/**
	 * The quiz responses or null.
	 */
	private Responses resp = null;

	/**
	 * The time limit for the quiz or -1.
	 */
	private long timeLimit = -1;

	/**
	 * The time left for the quiz or -1.
	 */
	private long timeLeft = -1;

	/**
	 * The request code.
	 */
	private byte req = QuizProtocol.CMD_NONE;

	/**
	 * The exception that occurred.
	 */
	private QuizException ex = null;

	/**
	 * The file URL where the quiz or some other component is located.
	 */
	private String fileURL = null;

	//////////////////////////////////////////////////////////////////
	// QuizMessage Constructor:
	///////////////////////////////////////////////////////////////////
	/**
	 * Creates a quiz message without any contents.
	 */
	public QuizMessage()
	{
	}

	///////////////////////////////////////////////////////////////////
	// QuizMessage Constructor:
	///////////////////////////////////////////////////////////////////
	/**
	 * Parses the contents of the provided channel data event.
	 *
	 * @param e the protocol event with the message to parse
	 */
	public QuizMessage(ChannelDataEvent e)
	{
		// The stream is closed after parsing. A close failure is ignored since the contents are
		// already read.
		DataInputStream str = e.read();
		readMessage(e.getCommand(), str);
		try {
			str.close();
		} catch (IOException ex) {
		}
	}

	/**
	 * Parses the quiz contents from a data stream using the mask read
	 * from the stream for which fields to expect.  The next step might
	 * be to use the {@link #encode} method to write the parsed data to a
	 * channel data event.
	 *
	 * @param cmd the command for this message
	 * @param str the stream with the message to parse
	 */
	public QuizMessage(byte cmd, DataInputStream str)
	{
		readMessage(cmd, str);
	}

	/**
	 * Parses the contents of the provided data input stream.
	 *
	 * @param cmd the command code for this message
	 * @param str the stream with the message to parse
	 */
	private void readMessage(byte cmd, DataInputStream str)
	{
		try {
			// Wire format: a short field mask, then each flagged field in fixed order: quiz or ID
			// and desc, response, time limit and left, request, exception, file URL. encode writes
			// the same order, so changing one requires changing the other.
			short mask = str.readShort();
			if ((mask & QM_QUESTIONS) != 0) {
				// When questions are present, the ID and description travel inside the Quiz
				// encoding and are not read separately. The guide, responses, stats and date bits
				// tell Quiz which optional parts follow.
				quiz = new Quiz(str, ((mask & QM_MARKING_GUIDE) != 0),
								((mask & QM_RESPONSES) != 0),
								((mask & QM_STATS) != 0),
								((mask & QM_DATE) != 0));
			} else {
				if ((mask & QM_ID) != 0) {
					id = str.readLong();
				}
				if ((mask & QM_DESC) != 0) {
					desc = str.readUTF();
				}
			}

			if ((mask & QM_RESPONSE) != 0) {
				resp = new Responses(str);
			}

			if ((mask & QM_TIME_LIMIT) != 0) {
				timeLimit = str.readLong();
				timeLeft = str.readLong();
			}

			if ((mask & QM_REQUEST) != 0) {
				req = str.readByte();
			}

			if ((mask & QM_EXCEPTION) != 0) {
				ex = QuizException.read(cmd, str, false);
			}

			if ((mask & QM_FILE_URL) != 0) {
				fileURL = str.readUTF();
			}

		} catch (IOException ex) {
			// Fields parsed before a failure stay set and the rest keep their defaults. The error
			// is only logged, so a truncated message still yields an object.
			Debug.exception(this, "QuizMessage", ex, true);
		}
	}

	///////////////////////////////////////////////////////////////////
	// QuizMessage Public Methods:
	///////////////////////////////////////////////////////////////////
	/**
	 * Encodes this message into a protocol event.  It returns true if
	 * successful and false if not.
	 *
	 * @param e a channel data event to encode into
	 */
	public boolean encode(ChannelDataEvent e)
	{
		return encode(e, QM_ALL);
	}

	/**
	 * Encodes this message into a data stream layering on a filter using
	 * the provided mask to filter out fields.  If a field in the mask is not
	 * populated, then it is not sent.  It returns true if successful and
	 * false if not.
	 *
	 * @param e the protocol event output stream
	 * @param mask the mask specifying the fields to send
	 */
	public boolean encode(ChannelDataEvent e, short mask)
	{
		// Filtering first drops bits whose data is absent, so the mask written matches the fields
		// that follow it.
		mask = filterMask(mask);
		try {
			DataOutputStream str = e.write();
			str.writeShort(mask);
			if ((mask & QM_QUESTIONS) != 0) {
				quiz.encode(str, ((mask & QM_MARKING_GUIDE) != 0),
							((mask & QM_RESPONSES) != 0),
							((mask & QM_STATS) != 0),
							((mask & QM_DATE) != 0));

			} else {
				if ((mask & QM_ID) != 0) {
					str.writeLong(getID());
				}
				if ((mask & QM_DESC) != 0) {
					str.writeUTF(getDesc());
				}
			}

			if ((mask & QM_RESPONSE) != 0) {
				resp.encode(str);
			}

			if ((mask & QM_TIME_LIMIT) != 0) {
				str.writeLong(timeLimit);
				str.writeLong(timeLeft);
			}

			if ((mask & QM_REQUEST) != 0) {
				str.writeByte(req);
			}

			if ((mask & QM_EXCEPTION) != 0) {
				ex.encode(str, false);
			}

			if ((mask & QM_FILE_URL) != 0) {
				str.writeUTF(fileURL);
			}

			str.close();
			return true;

		} catch (IOException ex) {
			Debug.exception(this, "encode", ex, true);
		}

		return false;
	}

	/**
	 * Returns true if this message already has a parsed quiz.
	 */
	public boolean hasQuiz()
	{
		return (quiz != null);
	}

	/**
	 * Returns the quiz or null.
	 */
	public Quiz getQuiz()
	{
		return quiz;
	}

	/**
	 * Sets the quiz and the description and ID associated with it.
	 * Destroys the existing quiz.
	 */
	public void setQuiz(Quiz q)
	{
		quiz = q;
		// q must be non-null.
		desc = q.getText();
		id = q.getID();
	}

	/**
	 * Returns true if we have an ID.
	 */
	public boolean hasID()
	{
		if (quiz != null) {
			// When a quiz is present it is the source of the ID, and the cached value is refreshed
			// from it. An ID of 0 counts as no ID.
			id = quiz.getID();
		}
		return (id != 0);
	}

	/**
	 * Returns the ID for this message (the ID of the quiz).
	 */
	public long getID()
	{
		if (quiz != null) {
			id = quiz.getID();
		}
		return id;
	}

	/**
	 * Sets an ID to use when encoding.
	 */
	public void setID(long id)
	{
		this.id = id;
		if (quiz != null) {
			// Keeps the cached ID and the quiz's ID in step.
			quiz.setID(id);
		}
	}

	/**
	 * Returns true if this message already has a parsed description.
	 */
	public boolean hasDesc()
	{
		if (quiz != null) {
			// As with the ID, the quiz's text overrides the cached description.
			desc = quiz.getText();
		}
		return (desc != null);
	}

	/**
	 * Returns the desc or null.
	 */
	public String getDesc()
	{
		if (quiz != null) {
			desc = quiz.getText();
		}
		return desc;
	}

	/**
	 * Sets the description, also on the quiz if there is one.
	 */
	public void setDesc(String desc)
	{
		this.desc = desc;
		if (quiz != null) {
			quiz.setText(desc);
		}
	}

	/**
	 * Returns true if there is a file URL.
	 */
	public boolean hasFileURL()
	{
		return (fileURL != null);
	}

	/**
	 * Returns the URL to somewhere a quiz file may be placed or retrieved
	 * from.
	 */
	public String getFileURL()
	{
		return fileURL;
	}

	/**
	 * Sets the URL to somewhere a quiz file may be placed or retrieved from.
	 */
	public void setFileURL(String fileURL)
	{
		this.fileURL = fileURL;
	}

	/**
	 * Returns true if this message already has a parsed response.
	 */
	public boolean hasResponse()
	{
		return (resp != null);
	}

	/**
	 * Returns the Responses or null.
	 */
	public Responses getResponse()
	{
		return resp;
	}

	/**
	 * Sets the response.
	 */
	public void setResponse(Responses r)
	{
		resp = r;
	}

	/**
	 * Returns true if we have a request code in this message.
	 */
	public boolean hasRequest()
	{
		return (req != QuizProtocol.CMD_NONE);
	}

	/**
	 * Sets the request code.
	 */
	public void setRequest(byte request)
	{
		req = request;
	}

	/**
	 * Returns the request code.
	 */
	public byte getRequest()
	{
		return req;
	}

	/**
	 * Returns true if an exception has occurred.
	 */
	public boolean hasException()
	{
		return (ex != null);
	}

	/**
	 * Sets the exception.
	 */
	public void setException(QuizException ex)
	{
		this.ex = ex;
	}

	/**
	 * Returns the exception.
	 */
	public QuizException getException()
	{
		return ex;
	}

	/**
	 * Returns true if this message has time to complete the quiz.
	 *
	 * @return true if there is time
	 */
	public boolean hasTimeLimit()
	{
		// Only positive limits count. Both 0 and the default -1 mean no limit, and filterMask then
		// leaves the time fields unsent.
		return (timeLimit > 0);
	}

	/**
	 * Sets both limit and left to the provided time.
	 */
	public void setTimeLimit(long limit)
	{
		// Time left starts equal to the limit.
		setTimeLimit(limit, limit);
	}

	/**
	 * Sets the time limit and the time left.
	 */
	public void setTimeLimit(long limit, long left)
	{
		timeLimit = limit;
		timeLeft = left;
	}

	/**
	 * Returns the time limit for the quiz or a non-positive value.
	 */
	public long getTimeLimit()
	{
		return timeLimit;
	}

	/**
	 * Returns the time left for the quiz or a non-positive value.
	 */
	public long getTimeLeft()
	{
		return timeLeft;
	}

	/**
	 * Filters the provided mask based on the fields available.  Returns
	 * the filtered mask.
	 *
	 * @param mask the mask to filter
	 *
	 * @return the filtered mask
	 */
	private short filterMask(short mask)
	{
		if (quiz == null) {
			// Without a quiz, none of the quiz fields can be sent
			short filter = (short)~QM_QUIZ;
			// ID and description can still be sent on their own. For example, requesting
			// QM_STUDENT with no quiz, a desc, ID 0, no response and no time limit leaves only
			// QM_DESC (0x02).
			if (desc != null) {
				filter |= QM_DESC;
			}
			if (id != 0) {
				filter |= QM_ID;
			}

			mask &= filter;

		} else {
			// With a quiz, optional parts it lacks are dropped. QM_ID, QM_DESC and QM_QUESTIONS
			// stay as requested.
			if (quiz.hasParticipants() == false) {
				mask &= ~QM_RESPONSES;
			}
			if (quiz.hasMarkingGuide() == false) {
				mask &= ~QM_MARKING_GUIDE;
			}
			if (quiz.hasStats() == false) {
				mask &= ~QM_STATS;
			}
			if (quiz.hasDateGiven() == false) {
				mask &= ~QM_DATE;
			}
		}

		if (resp == null) {
			mask &= ~QM_RESPONSE;
		}

		if (timeLimit <= 0) {
			mask &= ~QM_TIME_LIMIT;
		}

		if (req == QuizProtocol.CMD_NONE) {
			mask &= ~QM_REQUEST;
		}

		if (ex == null) {
			mask &= ~QM_EXCEPTION;
		}

		if (fileURL == null) {
			mask &= ~QM_FILE_URL;
		}

		return mask;
	}

	/**
	 * Displays the contents of this object for debugging.
	 *
	 * @return a string representation of this object
	 */
	public String toString()
	{
		return toString("");
	}

	/**
	 * Displays the contents of this object for debugging.
	 *
	 * @param prefix the line prefix
	 *
	 * @return a string representation of this object
	 */
	public String toString(String prefix)
	{
		StringBuffer buf = new StringBuffer();

		buf.append(prefix);
		buf.append("QuizMessage:\n");

		if (quiz != null) {
			buf.append(quiz.toString(prefix + "    "));

		} else {
			if (id != 0) {
				buf.append(prefix);
				buf.append("    id=");
				buf.append(id);
				buf.append("\n");
			}

			if (desc != null) {
				buf.append(prefix);
				buf.append("    desc=");
				buf.append(desc);
				buf.append("\n");
			}
		}

		if (resp != null) {
			buf.append(resp.toString(prefix + "    "));
		}

		// Printed whenever the limit is >= 0, so a limit of 0 appears here even though
		// hasTimeLimit reports false.
		if (timeLimit >= 0) {
			buf.append(prefix);
			buf.append("    timeout=");
			buf.append(timeLeft);
			buf.append("/");
			buf.append(timeLimit);
			buf.append("\n");
		}

		if (req != QuizProtocol.CMD_NONE) {
			buf.append((new QuizProtocol()).commandToString(req));
		}

		if (ex != null) {
			buf.append(ex.toString());
		}

		return buf.toString();
	}
}

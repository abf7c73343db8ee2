package com.dormelio.jinx;

/**
 * This class encapsulates one line of an authorization response from the server.
 */

public class AuthResponse
{

	public static final int OK = 200; // operation successful
	public static final int ADDRESS = 201; // assigned participant address
	public static final int SECURE = 202; // operation will be secured
	public static final int LOGIN = 301; // client must send LOGIN command
	public static final int CHALLENGE = 302; // client must respond to CHALLENGE

	public static final int FAILED = 400; // operation not completed
	public static final int SYNTAX_ERROR = 401; // protocol violation
	public static final int ALREADY_JOINED = 402; // already in conference
	public static final int ACCESS_DENIED = 403; // improper access
	public static final int CONFERENCE_NOT_FOUND = 404; // conf does not exist
	public static final int TIMEOUT = 405; // operation not received in time
	public static final int SERVER_ERROR = 406; // server error
	public static final int UNDECIPHERABLE_RESPONSE = 407; // cannot decode response
	public static final int USER_LIMIT_REACHED = 408; // too many users in conference
	public static final int PROTOCOL_UNAVAILABLE = 409; // server cannot handle protocol
	public static final int CONFERENCE_LOCKED = 410; // requested conference is locked

	private int code;
	private String message;

	/**
	 * Expects "NNN text": three digits followed by a space. "404 no such conference" gives code
	 * 404 and message "no such conference". A shorter or malformed reply keeps
	 * UNDECIPHERABLE_RESPONSE, with the whole reply as the message.
	 */
	public AuthResponse(String reply)
	{
		// only required bytes "xxx c" for response code and delimiter
		code = UNDECIPHERABLE_RESPONSE;
		message = reply;
		if (reply.length() < 4)
			return;
		for (int i = 0; i < 3; i++)
		{
			if (!Character.isDigit(reply.charAt(i)))
				return;
		}
		if (reply.charAt(3) != ' ')
			return;
		String codeStr = reply.substring(0, 3);
		code = Integer.parseInt(codeStr);
		message = reply.substring(4);
	}


	public AuthResponse(int respCode, String msg)
	{
		code = respCode;
		// Codes outside 100-599 become SERVER_ERROR.
		if ((code < 100) || (code > 599))
		{
			code = AuthResponse.SERVER_ERROR;
		}
		message = msg;
	}

	public int getResponseCode()
	{
		return code;
	}

	public String getResponseMessage()
	{
		return message;
	}

	public boolean isSuccess()
	{
		// Classified by the hundreds digit, e.g. 201 / 100 = 2. A 3xx reply such as LOGIN counts
		// as neither success nor error.
		return code / 100 == 2;
	}

	public boolean isError()
	{
		return code / 100 == 4;
	}

	public String toString()
	{
		return code + " " + message;
	}
}

package com.dormelio.util;

/**The Command and CommandProcessor interfaces use 3-digit response codes
 * for communicating status.  These codes follow the pattern established by
 * many IETF standards.  These may be assumed as follows:
 *
 * <pre>
 *  100 = informational message
 *  200 = success
 *  300 = more input required
 *  400 = recoverable error
 *  500 = fatal or un-recoverable error
 * </pre>
 *
 * Additionally, results spanning more than one line are indicated by
 * a response code with the tens-digit set to 1, i.e. 110 is the
 * resulting response code of a response to 100.
 */

public interface CmdResponses {
	/** Informational message                                              */
	public static final int RESP_INFO=100;
	/** Command succeeded                                                  */
	public static final int RESP_OK=200;
	/** Version information                                                */
	public static final int RESP_VERSION=201;
	/** Succeeded so far but a subsequent challenge response is needed     */
	public static final int RESP_MORE=300;
	/** Command failed                                                     */
	public static final int RESP_ERROR=400;
	/** Command needs syntax error correction                              */
	public static final int RESP_SYNTAX_ERROR=401;
	/** Fatal error in command processing - disconnect                     */
	public static final int RESP_FATAL=500;
	/** Custom code indicating time out or other disconnection error       */
	public static final int RESP_TIMEOUT=501;
	/**Multiline reply value added to responses automatically by sendResponse    */
	public static final int RESP_DATA_FOLLOWS=10;
}

package com.dormelio.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;

/**
 * Adapter class to help implement the common properties of a Command object.
 * This Object is meant to simplify the task of implementing the Command
 * interface by providing some default behavior for declared methods and
 * protected members to simplify storage of commonly shared data.
 *
 * This class can handle a few tasks for commands.  First, it maintains
 * references to the PrintStream objects used by the execute methods.
 * A child class can choose whether to use the err and out streams.
 *
 * Secondly, it provides some helper functions for formatted responses from
 * the command: sendResponse, beginResponse, appendResponse and endResponse.
 */

public abstract class CommandAdapter implements Command
{
    protected BufferedReader console=null;
    protected PrintStream out=System.out;
    protected PrintStream err=System.err;
    protected String desc="No description available.";
    protected String usage="usage: @";

    /**
     * With responseCode -1 and responseMsg null, no response is open. A non-null responseMsg means
     * the first line is stored but not yet sent. A positive code with a null message means a
     * multi-line body is being written.
     */
    private int    responseCode=-1;
    private String responseMsg=null;


    /**
     * Default constructor for command interface object.  Notice the default
     * implementation wraps System.in by a BufferedReader, as well as
     * attaching a PrintStream to System.out and System.err.  This may be
     * changed by child classes if desired.
     */
    public CommandAdapter()
    {
	InputStreamReader reader=new InputStreamReader(System.in);
	console=new BufferedReader(reader);
	return;
    }


    /**
     * Specify a BufferedReader from which a processor can read commands.
     * By default the input has been connected to System.in.
     *
     * @param  in A BufferedReader source stream
     *
     * @see    CommandAdapter#getReader
     */
    public synchronized void setReader(BufferedReader in)
    {
	this.console=in;
	return;
    }


    /**Obtain the Command's reader.
     *
     * @return  The BufferedReader being used by this Command
     * @see     CommandAdapter#setReader
     */
    public BufferedReader getReader()
    {
	return this.console;
    }


    /**
     * Specify a PrintStream to be used for response messages (the 'output
     * stream').
     *
     * @param  out The output PrintStream to be used for responses
     * @see    CommandAdapter#setErrorStream
     * @see    CommandAdapter#getOutputStream
     * @see    CommandAdapter#getErrorStream
     */
    public synchronized void setOutputStream(PrintStream out)
    {
	this.out=out;
	return;
    }


    /**Obtain the Command's output stream.
     *
     * @return  The PrintStream being used by this Command
     * @see     CommandAdapter#setOutputStream
     */
    public PrintStream getOutputStream()
    {
	return this.out;
    }


    /**
     * Specify a PrintStream to be used for error messages (the 'error
     * stream').  If the command produces any output of its own, this
     * is the stream it should use.  Notice that specifying the error
     * stream does not affect the output stream.
     *
     * @param  err The PrintStream to be used for error messages
     * @see    CommandAdapter#setOutputStream
     * @see    CommandAdapter#getOutputStream
     * @see    CommandAdapter#getErrorStream
     */
    public synchronized void setErrorStream(PrintStream err)
    {
	this.err=err;
	return;
    }


    /**Obtain the Command's error stream.
     *
     * @return  The PrintStream being used by this Command
     * @see     CommandAdapter#setErrorStream
     */
    public PrintStream getErrorStream()
    {
	return this.err;
    }


    /**
     * Specify the long description for the Command.
     *
     * @param  desc The long description for the Command
     * @see    CommandAdapter#getDescription
     */
    public synchronized void setDescription(String desc)
    {
	this.desc=desc;
	return;
    }


    /**Obtain a reference to the Command's description.
     *
     * @return  The description for this Command
     * @see     CommandAdapter#setDescription
     */
    public String getDescription()
    {
	return this.desc;
    }


    /**
     * Specify the usage message for this command.  The '@' character may be
     * used to indicate the command name.
     *
     * @param  usage  The usage message for this command to be displayed to the
     *         user
     * @see    CommandAdapter#getUsage
     */
    public synchronized void setUsage(String usage)
    {
	this.usage=usage;
	return;
    }


    /**Obtain the Command's usage message.
     *
     * @param name The current form name for the command, used by commands
     *        which may have multiple names
     * @return  The current usage message for the command.
     * @see     CommandAdapter#setUsage
     */
    public String getUsage(String name)
    {
	StringBuffer buffer=new StringBuffer();
	// Every '@' is replaced, not just the first: "usage: @ [@-args]" with name "ls" gives "usage:
	// ls [ls-args]". A null name appends "null".
	for (int i=0; i<this.usage.length(); i++){
	    char c=this.usage.charAt( i );
	    if (c == '@') {
		buffer.append( name );
	    } else {
		buffer.append( c );
	    }
	}
	return buffer.toString();
    }


    /**Send response text to the output stream.  The msg
     * will be appended to ret output line as the response description.
     * Multi-line text gets RESP_DATA_FOLLOWS added to the code and is
     * terminated by a "." line.
     *
     * @param ret The response code
     * @param msg The textual message display with the response code
     */
    protected void sendResponse(int ret, String msg)
    {
	//
	// Multi-line text uses the RESP_DATA_FOLLOWS value and ends
	// with a "." line.
	if (msg.indexOf( '\n' ) >= 0) {
	    // For example, 200 with "a\nb" prints "210 a", "b" and ".". A message already ending in
	    // "\n." gets no second terminator, and a null msg throws NullPointerException above.
	    ret += RESP_DATA_FOLLOWS;
	    if (msg.endsWith( "\n." )) {
		this.out.println( ret+" "+msg );
	    } else {
		this.out.println( ret+" "+msg+"\n." );
	    }
	} else {
	    this.out.println( ret+" "+msg );
	}
	// Flushed on every call so the whole reply reaches the stream at once.
	this.out.flush();
	return;
    }


    /**Begin a response by storing response values but
     * not sending until the response sequence is completed with
     * {@link #appendResponse} or {@link #endResponse}.
     *
     * @param ret The response code
     * @param msg The textual message display with the response code
     */
    protected void beginResponse(int ret, String msg)
    {
	// Starting a new response first closes the old one, so callers need not call endResponse
	// between responses.
	if (this.responseMsg != null) {
	    //
	    // A previous response was never sent, so send it now:
	    sendResponse( this.responseCode, this.responseMsg );
	} else if (this.responseCode > 0) {
	    //
	    // A previous multi-line response is still open, so
	    // terminate it:
	    this.out.println( "." );
	}
	this.responseCode = ret;
	this.responseMsg = msg;
	return;
    }


    /**Add text to the response.
     *
     * @param msg The textual message display with the response code
     */
    protected void appendResponse(String msg)
    {
	if (this.responseMsg != null) {
	    //
	    // If msg isn't null, the response code needs to be a
	    // multi-line value:
	    this.responseCode += 10;
	    // The raised code is kept, so endResponse still sees a positive code and writes the
	    // terminating ".".
	    sendResponse( this.responseCode, this.responseMsg );
	    this.responseMsg = null;
	}
	// With no open response (code -1), appended text is silently dropped.
	if (this.responseCode > 0) {
	    // Body lines are not flushed here; flushing waits for endResponse or the next
	    // sendResponse.
	    this.out.println( msg );
	}
	return;
    }


    /**End a response started with {@link #beginResponse}.  If lines
     * were added with {@link #appendResponse}, a terminating "." line
     * is written.
     */
    protected void endResponse()
    {
	// begin(200, "List"), append("a"), append("b"), end() prints "210 List", "a", "b", ".". A
	// begin followed directly by end prints only "200 List".
	if (this.responseMsg != null) {
	    //
	    // No lines were appended, so send the stored response:
	    sendResponse( this.responseCode, this.responseMsg );
	} else if (this.responseCode > 0) {
	    this.out.println( "." );
	}
	this.out.flush();
	// Resets to the idle state, so a later appendResponse writes nothing until beginResponse is
	// called.
	this.responseCode = -1;
	this.responseMsg = null;
    }
}

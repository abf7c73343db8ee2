package com.dormelio.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;

/**
 * This class provides default implementations of methods common to most commands, as well as
 * convenient access to information to simplify the implementation of commands. No methods are
 * <code>final</code> so as to provide a maximum of implementation flexibility. Commands
 * implementing the <code>Command</code> interface should be owned by objects extending this
 * base class.
 */
public abstract class CommandAdapter implements Command
{
    /**
     * A reader for input. This may be typed in.
     */
    protected BufferedReader console = null;
    /**
     * A stream for output.
     */
    protected PrintStream out = System.out;
    /**
     * A stream for error messages.
     */
    protected PrintStream err = System.err;
    /**
     * Global (related to <code>getDescription</code>) short description for use by commands that
     * can list commands and describe them (commands may use something different internally.)
     */
    protected String desc = "No description available.";
    /**
     * Global (related to <code>getUsage</code>) usage string for this command - each '@'
     * character is replaced by the command name in <code>getUsage</code>.
     */
    protected String usage = "usage: @";
    /**
     * The last recorded response code (initially invalid.)
     */
    private int responseCode = -1;
    /**
     * The last recorded response message (initially null.)
     */
    private String responseMsg = null;

    /**
     * Construct an instance of this command that uses stdin and stdout. Other mechanisms are
     * possible by calling the appopriate set methods.
     */
    public CommandAdapter()
    {
        super( );
        // Input defaults to System.in wrapped for line reading; setReader replaces it.
        InputStreamReader reader = new InputStreamReader(System.in);
        console = new BufferedReader(reader);
    }   // constructor()

    /**
     * Sets the new BufferedReader from which this command will read user input.
     *
     * @param in the new BufferedReader to be used for reading user input.
     */
    public void setReader(BufferedReader in)
    {
        console = in;
    }   // setReader( BufferedReader in)

    /**
     * subclasses that are interactive (asking the user for input) use the BufferedReader as their
     * source for input from the user. By default, this is System.in.
     *
     * @return the BufferedReader currently set as this command's user interaction input source.
     */
    public BufferedReader getReader()
    {
        return console;
    }   // getReader()

    /**
     * Sets the new PrintStream to which normal output from this command will be written.
     *
     * @param out the new PrintStream to be used for normal output, including responses.
     */
    public void setOutputStream(PrintStream out)
    {
        this.out = out;
    }   // setOutputStream( PrintStream out)

    /**
     * subclasses and/or their helper objects would normally use this PrintStream to send output to
     * users. In the default implementation, this is System.out and is used by the response
     * methods to send responses to the user.
     *
     * @return the PrintStream currently being used as this command's default output target.
     */
    public PrintStream getOutputStream()
    {
        return out;
    }   // getOutputStream()

    /**
     * Sets the new PrintStream to which error messages from this command will be written.
     *
     * @param err the new PrintStream to be used for error messages.
     */
    public void setErrorStream(PrintStream err)
    {
        this.err = err;
    }   // setErrorStream( PrintStream err)

    /**
     * subclasses and/or their helper objects would normally use this PrintStream to provide error
     * information. In the default implementation, this is System.err and is not used by this class
     * (it is provided for the convenience of subclasses).
     *
     * @return the PrintStream currently being used as this command's error output target.
     */
    public PrintStream getErrorStream()
    {
        return err;
    }   // getErrorStream()

    /**
     * This is the default means of setting the short description used by this command when
     * <code>getDescription</code> is invoked. Subclasses should invoke this method to
     * register the brief name/description of the command they implement. If subclass commands
     * attempt to find implementations for specific commands, they should invoke this method with
     * that specific command description.
     *
     * @param desc the new short description to be used for this major command.
     */
    public void setDescription(String desc)
    {
        this.desc = desc;
    }   // setDescription( String desc)

    /**
     * This is the default means of access to the short description of this command.
     *
     * @return the short description of this command.
     */
    public String getDescription()
    {
        return desc;
    }   // getDescription()

    /**
     * This is the default means of setting the usage information for this command. Subclasses
     * which are appropriate targets for <code>help</code> should invoke this method to register
     * the usage information for this command.
     *
     * @param usage the new usage string for this command.
     */
    public void setUsage(String usage)
    {
        this.usage = usage;
    }   // setUsage( String usage)

    /**
     * This is the default means of access to the usage description of this object.
     *
     * @param name the display name of this command, substituted for each '@' in the usage.
     * @return the usage information for this command.
     */
    public String getUsage(String name)
    {
        StringBuffer result = new StringBuffer();

        for (int i = 0; i < usage.length(); i++) {
            char c = usage.charAt(i);
            if (c == '@') {
                result.append(name);
            } else {
                result.append(c);
            }   // if...else: display name...normal character
        }   // for: every character in the usage

        return result.toString();
    }   // getUsage( name)

    // /////////////////////////////////////////////////////////////////////
    // P R O T E C T E D R E S P O N S E S U P P O R T
    // /////////////////////////////////////////////////////////////////////

    /**
     * This method sends a response message of this command. This method is intended for one off
     * messages, multi-line responses should use <code>beginResponse</code>,
     * <code>appendResponse</code>, and <code>endResponse</code>.
     *
     * @param code the numeric code to send for this response.
     * @param msg the detail for this response.
     */
    protected void sendResponse(int code, String msg)
    {
        // msg must not be null. A message containing a newline is multi-line: its code is raised
        // by 10, and it ends with a line holding only ".", added unless already present. Code 200
        // with "a\nb" prints "210 a", "b" and ".".
        if (msg.indexOf('\n') >= 0) {
            code += 10;
            if (msg.endsWith("\n.")) {
                out.println(code + " " + msg);
            } else {
                out.println(code + " " + msg + "\n.");
            }   // if...else: message already ends with proper sequence
        } else {
            out.println(code + " " + msg);
        }   // if...else: multi-line message
    }   // sendResponse( int, String)

    /**
     * This notifies the listener that a response will be generated. Any response still pending
     * is completed first.
     *
     * @param code the message code that will be sent for this response.
     * @param msg the first line of the message for this response.
     */
    protected void beginResponse(int code, String msg)
    {
        // A still-pending single-line response is sent as is. A code above zero with no message
        // means a multi-line response is open and needs its "." terminator.
        if (responseMsg != null) {
            sendResponse(responseCode, responseMsg);
        } else if (responseCode > 0) {
            out.println(".");
        }   // if...else...if: sending a response
        // Only stored here; nothing is printed until the next append, begin or end call.
        responseCode = code;
        responseMsg = msg;
    }   // beginResponse( int, String)

    /**
     * If a multi-line response is being sent, this appends lines to the existing response.
     * <code>beginResponse</code> should be invoked once prior to using this method. Appending
     * lines with <code>appendResponse( String)</code> can be useful for producing a list of
     * items. If a single line message is being sent, the message code is incremented by 10 to
     * signal that a multi-line response follows.
     *
     * @param msg the next line to add to the response message for this command.
     */
    protected void appendResponse(String msg)
    {
        // The first append turns the pending response into a multi-line one. beginResponse(200,
        // "list") followed by appendResponse("x") prints "210 list" and then "x".
        if (responseMsg != null) {
            responseCode += 10;
            sendResponse(responseCode, responseMsg);
            responseMsg = null;
        }   // if: beginning of a multiline response
        // Without a preceding beginResponse the code is -1, and the line is dropped.
        if (responseCode > 0) {
            out.println(msg);
        }   // if: response already begun
    }   // appendResponse( String)

    /**
     * This notifies the listener that a response has completed. A pending single-line response
     * is sent; otherwise, if a multi-line response is in progress, the termination sequence (a
     * line with a single period) is sent. If no response was begun, nothing is sent.
     */
    protected void endResponse()
    {
        if (responseMsg != null) {
            sendResponse(responseCode, responseMsg);
        } else if (responseCode > 0) {
            out.println(".");
        }   // if...else...if: sending a response
        // -1 marks that no response is open, so a later append prints nothing until beginResponse
        // is called again.
        responseCode = -1;
        responseMsg = null;
    }   // endResponse()
}   // end class CommandAdapter

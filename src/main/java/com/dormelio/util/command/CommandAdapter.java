/*
 * Lets commands write replies in a line protocol where each reply starts with a numeric code. A
 * reply that spans several lines gets 10 added to its code and ends with a line holding only ".".
 * A command either calls sendResponse once, or calls beginResponse, then appendResponse any number
 * of times, then endResponse. The header held between those calls decides whether one line or many
 * go out.
 */
package com.dormelio.util.command;

import com.dormelio.util.Command;
import com.dormelio.util.log.LogSupport;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;

/**
 * An abstract class implementing basic {@link Command} functionality.  Provides
 * mechanisms to easily implement the single and multi-line send response
 * sequence.
 */
public abstract class CommandAdapter implements Command {
    /** Input stream for remote control. */
    protected BufferedReader console;
    /** Output stream for remote control. */
    protected PrintStream out;
    /** Output stream for remote control errors. */
    protected PrintStream err;
    /** Description of command. */
    protected String desc;
    /** Usage line for the command. */
    protected String usage;

    /** Response code for multi-line responses. */
    private int responseCode;
    /** Response message for multi-line responses. */
    private String responseMsg;

    /**
     * Usage starts as "usage: @", so a command invoked as "trace" gets "usage: trace";
     * responseCode -1 marks that no reply is in progress.
     */
    public CommandAdapter() {
        console = null;
        out = LogSupport.getSystemOut();
        err = LogSupport.getSystemErr();
        desc = "No description available.";
        usage = "usage: @";
        responseCode = -1;
        responseMsg = null;

        InputStreamReader reader = new InputStreamReader(System.in);
        console = new BufferedReader(reader);
    }

    /*-----------------------------------------------------------------------*\
     * Command interface implementation.
    \*-----------------------------------------------------------------------*/

    @Override
    public synchronized void setReader(BufferedReader in) {
        console = in;
    }

    @Override
    public BufferedReader getReader() {
        return console;
    }

    @Override
    public synchronized void setOutputStream(PrintStream out) {
        this.out = out;
    }

    @Override
    public PrintStream getOutputStream() {
        return out;
    }

    @Override
    public synchronized void setErrorStream(PrintStream err) {
        this.err = err;
    }

    @Override
    public PrintStream getErrorStream() {
        return err;
    }

    public synchronized void setDescription(String desc) {
        this.desc = desc;
    }

    @Override
    public String getDescription() {
        return desc;
    }

    public synchronized void setUsage(String usage) {
        this.usage = usage;
    }

    @Override
    public String getUsage(String name) {
        // Each '@' is replaced by the name the command was invoked as; for usage "@ [gc]" and name
        // "memory" the result is "memory [gc]".
        StringBuffer result = new StringBuffer();

        for (int i = 0; i < usage.length(); i++) {
            char c = usage.charAt(i);

            if (c == '@') {
                result.append(name);
            } else {
                result.append(c);
            }
        }

        return result.toString();
    }

    /*-----------------------------------------------------------------------*\
     * Internal methods.
    \*-----------------------------------------------------------------------*/

    protected void sendResponse(int code, String msg) {
        // msg must not be null. A newline marks a multi-line reply: code 200 becomes 210, and a
        // closing "." line is added unless msg already ends with one.
        if (msg.indexOf('\n') >= 0) {
            code += 10;

            if (msg.endsWith("\n.")) {
                out.println(code + " " + msg);
            } else {
                out.println(code + " " + msg + "\n.");
            }
        } else {
            out.println(code + " " + msg);
        }

        out.flush();
    }

    protected void beginResponse(int code, String msg) {
        // Starting a new reply first finishes any earlier one left open, either by sending its
        // pending header or by closing its appended lines with ".".
        if (responseMsg != null) {
            sendResponse(responseCode, responseMsg);
        } else if (responseCode > 0) {
            out.println(".");
        }

        responseCode = code;
        responseMsg = msg;
    }

    protected void appendResponse(String msg) {
        // The first appended line sends the pending header as multi-line, so 200 goes out as 210;
        // later lines print straight out, and without a prior beginResponse they are dropped.
        if (responseMsg != null) {
            responseCode += 10;
            sendResponse(responseCode, responseMsg);
            responseMsg = null;
        }

        if (responseCode > 0) {
            out.println(msg);
        }
    }

    protected void endResponse() {
        // A header with no appended lines goes out as a single reply; otherwise the open reply is
        // closed with ".". The state then resets for the next reply.
        if (responseMsg != null) {
            sendResponse(responseCode, responseMsg);
        } else if (responseCode > 0) {
            out.println(".");
        }

        out.flush();
        responseCode = -1;
        responseMsg = null;
    }
}

package com.dormelio.util;

import com.dormelio.util.command.CommandProcessor;

import java.io.BufferedReader;
import java.io.PrintStream;

/**
 * This interface is used to process text command lines in a
 * telnet/telnet-like processor.  It declares the methods that a
 * class must implement to process a command, and provide some descriptive
 * information about itself.
 *
 * Commands typically throw (or catch and report) their own exceptions.
 */

public interface Command extends CmdResponses
{
    /**
     * Specify a BufferedReader from which a processor can read commands.
     *
     * @param  in  A BufferedReader source stream.
     */
    public void setReader(BufferedReader in);


    /**
     * Return the command's associated BufferedReader.
     *
     * @return  The currently set BufferedReader
     */
    public BufferedReader getReader();


    /**
     * Specify a PrintStream to be used for response messages (the 'output
     * stream').
     *
     * @param  out  The output PrintStream to be used for responses
     */
    public void setOutputStream(PrintStream out);


    /**
     * Return the current PrintStream used for response messages.
     *
     * @return  The currently set PrintStream for response messages
     */
    public PrintStream getOutputStream();


    /**
     * Specify a PrintStream to be used for error messages (the 'error
     * stream').  If the command produces any output of its own, this
     * is the stream it should use.
     *
     * @param  err  The PrintStream to be used for error messages
     */
    public void setErrorStream(PrintStream err);


    /**
     * Get the current PrintStream used for error messages.
     *
     * @return  The currently set PrintStream for error messages
     */
    public PrintStream getErrorStream();


    /**
     * Execute the command.  Notice the Command does not need to actually know
     * anything about the parser which dispatched it.
     *
     * @param  parser The CommandProcessor that is executing this Command.
     *         This object can be used if the command issues any response to an
     *         ongoing dialog, such as a challenge or a different kind of
     *         followon command.
     * @param  name The 'name' of the command, or the name of the command
     *         this Command implements, defining the behavior of the execution.
     * @param  args The command's user-specified arguments
     *
     * @notes The 'name' of the command is needed in case the command can
     *        implement different protocol tokens.  For example, a command
     *        might have various aliases.  This Command must be able to
     *        determine what protocol is being used with a specific name.
     *        Note that the command must not modify this name.
     */
    public void execute(CommandProcessor parser,
	                    String            name,
                        QuotedStringTokenizer  args);


    /**
     * Obtain a short description of this command's operation.
     *
     * @return  A brief description of the command functionality
     */
    public String getDescription();


    /**
     * Obtain a short usage string for this command.
     *
     * @param   name  The 'name' of the command, or the name of the command
     *          this Command implements, defining the behavior of the
     *          execution.
     * @return  A String usage description for this Command
     */
    public String getUsage(String name);
}

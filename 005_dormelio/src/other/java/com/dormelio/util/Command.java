package com.dormelio.util;

import java.io.BufferedReader;
import java.io.PrintStream;
import java.util.StringTokenizer;

/**
 * A command to be executed by <b>CommandProcessor</b>.
 */
public interface Command extends CmdResponses
{
    /**
     * This is called by the CommandProcessor when the Command is registered
     * and whenever the processor's reader changes.
     * The implementation of this method only needs to store the reader
     * instance received.
     * @param   console Reader to read input from
     */
    public void setReader(BufferedReader console);

    /**
     * Return current reader prompting for command input
     * @return  BufferedReader
     */
    public BufferedReader getReader();

    /**
     * This is called by the CommandProcessor as soon as the
     * Command is registered.  It is sent before CommandProcessor
     * begins prompting for user input.
     */
    public void setOutputStream(PrintStream out);

    /**
     * Return current PrintStream
     */
    public PrintStream getOutputStream();

    /**
     * This is called by the CommandProcessor as soon as the
     * Command is registered.  It is sent before CommandProcessor
     * begins prompting for user input.
     */
    public void setErrorStream(PrintStream err);

    /**
     * Return current PrintStream
     */
    public PrintStream getErrorStream();

    /**
     * This is where the command's action is performed.
     * @param   cp  The CommandProcessor that is creating this instance
     * @param   cmd The name of this Command
     * @param   args    The argument list provided after the cmd name
     */
    public void execute(CommandProcessor cp, String cmd, StringTokenizer args);

    /**
     * Return the One-line description of this command to be used by
     * the default help command.  Return null if command description
     * should not be shown by help.
     * @return String One-line command description.
     */
    public String getDescription();

    /**
     * Return the usage information for this command to be used by help.  This
     * method is called with the actual name of the command which will display
     * the usage information.  This can be used if multiple instances of the same
     * command are registered with different names, to provide appropriate help for
     * each instance.
     * @param   cmd The name of this command.
     * @return String Verbose usage of this command or null if help is not appropriate.
     */
    public String getUsage(String cmd);
}

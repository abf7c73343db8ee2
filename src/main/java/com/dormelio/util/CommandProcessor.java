/*
 * Runs a line-oriented command loop in which registered Command objects are kept in a sorted map
 * by name. Each line read from the console is split on whitespace, and its first token picks the
 * command that gets the remaining tokens. The reader, output stream and error stream live here and
 * are pushed into every registered command on addCommand and on each setter, so commands use the
 * same streams as the loop. A built-in help command and an unknown-command handler run only when
 * no registered command matches the first token. run loops until stop is called or the map becomes
 * empty, and suppressPrompt skips the prompt for one iteration only.
 */
package com.dormelio.util;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;

/**
 * Processes Command input to perform actions.
 */
public class CommandProcessor implements CmdResponses {
    private String prompt = ">> ";
    private PrintStream out = System.out;
    private PrintStream err = System.err;
    private BufferedReader console;
    /**
     * Package-private and read directly by the help command; its key order, set by
     * StringComparator, is the order in which help lists names.
     */
    TreeMap commands = new TreeMap(new StringComparator());
    /**
     * Volatile so a stop from another thread is seen, but run checks it only between lines, so a
     * loop blocked in readLine ends after the next line arrives.
     */
    private volatile boolean done = false;
    private Command unknownCmd = null;
    private Command helpCmd = null;
    private boolean printPrompt = true;

    public CommandProcessor() {
        InputStreamReader reader = new InputStreamReader(System.in);
        console = new BufferedReader(reader);

        // Fallback for any first token that matches no registered command and is not "help"; it
        // reports a syntax error rather than throwing.
        unknownCmd = new CommandAdapter() {
            public void execute(CommandProcessor cp, String cmd,
                                StringTokenizer params) {
                beginResponse(RESP_SYNTAX_ERROR, "Unknown command - " + cmd);
                appendResponse("Type 'help' for a list of commands.");
                endResponse();
            }
        };

        helpCmd = new CommandAdapter() {
            public void execute(CommandProcessor cp, String cmd,
                                StringTokenizer args) {
                // With an argument, help shows that command's usage, but getCommand searches only
                // the map, so "help help" reports an unknown command unless a command named help
                // is registered.
                if (args.hasMoreTokens()) {
                    String which = args.nextToken();
                    Command what = cp.getCommand(which);
                    if (what == null) {
                        beginResponse(RESP_SYNTAX_ERROR, "Unknown command - " + which);
                        appendResponse(
                            "Type 'help' for a list of commands.");
                        endResponse();
                    }
                    else {
                        sendResponse(RESP_OK, what.getUsage(which));
                    }
                }
                else {
                    // Without an argument, help lists each registered command whose description is
                    // non-null and pads the name to 22 characters, so "quit" (4 characters) gets
                    // 18 spaces and descriptions line up. A name of 22 or more characters gets no
                    // padding, and the two built-ins are not in the map, so they are never listed.
                    Set keys = commands.keySet();
                    Iterator i = keys.iterator();
                    beginResponse(RESP_OK, "List of available commands:");
                    while (i.hasNext()) {
                        String which = (String) i.next();
                        Command what = (Command) commands.get(which);
                        StringBuffer msg = new StringBuffer("  ");
                        if (what.getDescription() != null) {
                            msg.append(which);
                            for (int w = 0;
                                 w < (22 - which.length());
                                 w++) {
                                msg.append(" ");
                            }
                            msg.append(what.getDescription());
                            appendResponse(msg.toString());
                        }
                    }
                    endResponse();
                }
            }
        };
    }

    /**
     * Each registered command and both built-ins are given the new reader, so they read from the
     * same source as the loop; the two stream setters below follow the same pattern.
     */
    public void setReader(BufferedReader in) {
        Iterator i = commands.values().iterator();
        console = in;
        while (i.hasNext()) {
            Command cmd = (Command) i.next();
            cmd.setReader(console);
        }
        unknownCmd.setReader(console);
        helpCmd.setReader(console);
    }

    public BufferedReader getReader() {
        return console;
    }

    public void setOutputStream(PrintStream out) {
        Iterator i = commands.values().iterator();
        this.out = out;
        while (i.hasNext()) {
            Command cmd = (Command) i.next();
            cmd.setOutputStream(out);
        }
        unknownCmd.setOutputStream(out);
        helpCmd.setOutputStream(out);
    }

    public PrintStream getOutputStream() {
        return out;
    }

    public void setErrorStream(PrintStream err) {
        Iterator i = commands.values().iterator();
        this.err = err;
        while (i.hasNext()) {
            Command cmd = (Command) i.next();
            cmd.setErrorStream(err);
        }
        unknownCmd.setErrorStream(err);
        helpCmd.setErrorStream(err);
    }

    public PrintStream getErrorStream() {
        return err;
    }

    public void setPrompt(String prompt) {
        this.prompt = prompt;
    }

    public String getPrompt() {
        return prompt;
    }

    /**
     * Add Command object to the Map of known commands.
     * @param   name    Command name to activate this Command.
     * @param   cmd     Command object representing action
     */
    public void addCommand(String name, Command cmd) {
        // The command gets the current streams before it is stored; putting a name that already
        // exists replaces the earlier command.
        cmd.setReader(console);
        cmd.setOutputStream(out);
        cmd.setErrorStream(err);
        commands.put(name, cmd);
    }

    /**
     * Remove this command from the list of known Commands.
     * @param   name    Command name to remove from the list of known Commands
     */
    public Command removeCommand(String name) {
        // Returns null if the name was not registered; removing the last command makes run stop at
        // its next loop check.
        return (Command) commands.remove(name);
    }

    public Command getCommand(String name) {
        return (Command) commands.get(name);
    }

    public Iterator iterator() {
        return commands.keySet().iterator();
    }

    /**
     * Read commands and execute until stop() is called or no commands
     * remain registered.
     */
    public void run()
        throws IOException {
        // Resetting both flags lets run be called again after stop.
        done = false;
        printPrompt = true;

        while ((!done) && (!commands.isEmpty())) {
            if (printPrompt) {
                out.print(prompt);
            }
            String line = console.readLine();
            if (line == null) {
                // End of input ends the loop with an exception instead of a normal return.
                throw new java.io.EOFException();
            }
            // Reset before execute so that a suppressPrompt call made during this command affects
            // only the next prompt; a blank line yields no token and simply prompts again.
            printPrompt = true;
            StringTokenizer parser = new StringTokenizer(line);
            if (parser.hasMoreTokens()) {
                String name = parser.nextToken();
                Command cmd = getCommand(name);
                if (cmd != null) {
                    cmd.execute(this, name, parser);
                }
                else if (name.equals("help")) {
                    helpCmd.execute(this, name, parser);
                }
                else {
                    unknownCmd.execute(this, name, parser);
                }
            }
        }
    }

    /**
     * Set prompt suppression flag.  When the prompt is suppressed it will
     * not be displayed after the current command returns.  Suppression
     * applies to the next prompt only, so if prompt suppression is desired
     * the command must keep issuing this request until the state it requires
     * is reached.
     */
    public void suppressPrompt() {
        printPrompt = false;
    }

    public void stop() {
        done = true;
    }
}

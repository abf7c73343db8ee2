package com.dormelio.util.command;

import com.dormelio.util.CmdResponses;
import com.dormelio.util.Command;
import com.dormelio.util.QuotedStringTokenizer;
import com.dormelio.util.StringComparator;
import com.dormelio.util.log.LogSupport;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;

/**
 * Manages a group of Commands.
 */
public class CommandProcessor implements CmdResponses {
    /** Prompt string. */
    private String prompt = ">> ";
    /** Output stream for remote control. */
    protected PrintStream out;
    /** Output stream for remote control errors. */
    protected PrintStream err;
    /** Input stream for remote control. */
    private BufferedReader console;
    /** Associates commands with their strings. */
    private TreeMap commands;
    /** Dummy Command for unknown commands. */
    private Command unknownCmd;
    /** Dummy Command for help. */
    private Command helpCmd;
    /** Flag that the processor has been asked to stop running. */
    private volatile boolean done;
    /** If false, the prompt will not be printed, and reset to true. */
    private boolean printPrompt;
    /** For accumulating direct response output. */
    private ByteArrayOutputStream directBytes;
    /** For direct response output. */
    private PrintStream directOut;

    /**
     * Commands are kept sorted by StringComparator, which sets the order of the help listing.
     */
    public CommandProcessor() {
        prompt = ">> ";
        commands = new TreeMap(new StringComparator());
        done = false;
        unknownCmd = null;
        helpCmd = null;
        printPrompt = true;
        directBytes = new ByteArrayOutputStream();
        console = null;
        out = LogSupport.getSystemOut();
        err = LogSupport.getSystemErr();

        InputStreamReader reader = new InputStreamReader(System.in);
        console = new BufferedReader(reader);

        // The built-in commands are not in the map. They never show in the help list and do not
        // keep run() going.
        unknownCmd = new CommandAdapter() {
                @Override
                public void execute(CommandProcessor cp,
                                    String cmd,
                                    QuotedStringTokenizer args) {
                    beginResponse(RESP_ERROR, "UnknownCommand - " + cmd);
                    appendResponse("Type 'help' for a list of commands.");
                    endResponse();
                }
            };

        helpCmd = new CommandAdapter() {
                @Override
                public void execute(CommandProcessor cp,
                                    String cmd,
                                    QuotedStringTokenizer args) {
                    if (args.hasMoreTokens()) {
                        String which = args.nextToken();
                        Command what = cp.getCommand(which);

                        if (what == null) {
                            beginResponse(RESP_SYNTAX_ERROR,
                                          "Unknown command - " + which);
                            appendResponse("Type 'help' for a list of commands.");
                            endResponse();
                        } else {
                            // A usage text with a newline goes out as a 210 multi-line response.
                            sendResponse(RESP_OK, what.getUsage(which));
                        }
                    } else {
                        // Lists only commands whose description is not null.
                        Set keys = commands.keySet();
                        Iterator i = keys.iterator();
                        beginResponse(RESP_OK, "List of available commands:");

                        while (i.hasNext()) {
                            String which = (String)i.next();
                            Command what = (Command)commands.get(which);
                            StringBuffer msg = new StringBuffer("  ");

                            if (what.getDescription() != null) {
                                msg.append(which);

                                // Pads names to 22 columns. A name of 22 or more characters gets
                                // no padding, so its description follows directly.
                                for (int w = 0; w < 22 - which.length(); w++) {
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

        // Direct output "stream" is UTF-8 encoded.
        try {
            // Autoflush is on. Every Java platform must support UTF-8, so the fallback to the
            // default encoding is not expected to run.
            directOut = new PrintStream(directBytes, true, "UTF-8");
        } catch (UnsupportedEncodingException uex) {
            directOut = new PrintStream(directBytes);
        }
    }

    /** Set the input stream. */
    public void setReader(BufferedReader in) {
        // A null reader means a new reader on System.in. The new reader goes to every registered
        // and built-in command. Commands added later get it through addCommand.
        Iterator i = commands.values().iterator();

        if (in == null) {
            in = new BufferedReader(new InputStreamReader(System.in));
        }

        console = in;

        while (i.hasNext()) {
            Command cmd = (Command)i.next();
            cmd.setReader(console);
        }

        unknownCmd.setReader(console);
        helpCmd.setReader(console);
    }

    /** Get the current input stream. */
    public BufferedReader getReader() {
        return console;
    }

    /** Set the output stream. */
    public void setOutputStream(PrintStream out) {
        // A null stream falls back to the system output.
        Iterator i = commands.values().iterator();

        if (out == null) {
            out = LogSupport.getSystemOut();
        }

        this.out = out;

        while (i.hasNext()) {
            Command cmd = (Command)i.next();
            cmd.setOutputStream(out);
        }

        unknownCmd.setOutputStream(out);
        helpCmd.setOutputStream(out);
    }

    /** Get the current output stream. */
    public PrintStream getOutputStream() {
        return out;
    }

    /** Set the error output stream. */
    public void setErrorStream(PrintStream err) {
        // A null stream falls back to the system error stream.
        Iterator i = commands.values().iterator();

        if (err == null) {
            err = LogSupport.getSystemErr();
        }

        this.err = err;

        while (i.hasNext()) {
            Command cmd = (Command)i.next();
            cmd.setErrorStream(err);
        }

        unknownCmd.setErrorStream(err);
        helpCmd.setErrorStream(err);
    }

    /** Get the error output stream. */
    public PrintStream getErrorStream() {
        return err;
    }

    /** Set the command prompt. */
    public void setPrompt(String prompt) {
        this.prompt = prompt;
    }

    /** Get the command prompt. */
    public String getPrompt() {
        return prompt;
    }

    /** Add a command to the processor. */
    public void addCommand(String name, Command cmd) {
        // A new command takes the processor's current streams. Adding an existing name replaces
        // the earlier command.
        cmd.setReader(console);
        cmd.setOutputStream(out);
        cmd.setErrorStream(err);
        commands.put(name, cmd);
    }

    /** Removes a command from the processor. */
    public Command removeCommand(String name) {
        return (Command)commands.remove(name);
    }

    /** Gets the current definition for a command. */
    public Command getCommand(String name) {
        return (Command)commands.get(name);
    }

    /** Find the command associated with the token. */
    Command findCommand(String name) {
        Command cmd = getCommand(name);

        if (cmd != null) {
            return cmd;
        } else if ("help".equals(name)) {
            return helpCmd;
        } else {
            return unknownCmd;
        }
    }

    /** Return the iterator for the available commands. */
    public Iterator iterator() {
        return commands.keySet().iterator();
    }

    /** Read and process commands from the connection. */
    public void run() throws IOException {
        String line;
        done = false;
        printPrompt = true;

        while (!done && !commands.isEmpty()) {
            if (printPrompt) {
                out.print(prompt);
            }

            line = console.readLine();

            if (line == null) {
                throw new EOFException();
            }

            // Reset after each read, so suppressPrompt affects only the prompt after the current
            // command.
            printPrompt = true;

            try {
                QuotedStringTokenizer parser = new QuotedStringTokenizer(line);

                if (parser.hasMoreTokens()) {
                    String name = parser.nextToken();
                    Command cmd = findCommand(name);

                    // Holding the command's lock keeps execute(String) from swapping its streams
                    // while it runs here.
                    synchronized (cmd) {
                        cmd.execute(this, name, parser);
                    }
                }
            } catch (Exception e) {
                // A failing command is logged and the loop goes on.
                e.printStackTrace(LogSupport.getSystemErr());
            }
        }
    }

    /**
     * Execute a command directly and return its trimmed output.
     */
    public String execute(String line) {
        // A blank line returns "".
        QuotedStringTokenizer parser = new QuotedStringTokenizer(line);

        if (!parser.hasMoreTokens()) {
            return ""; // Nothing to execute.
        }

        String name = parser.nextToken();
        Command cmd = findCommand(name);

        // Output and errors go to the shared buffer. Afterwards the processor's streams are
        // restored, not the command's earlier ones.
        synchronized (cmd) {
            directBytes.reset();
            try {
                cmd.setOutputStream(directOut);
                cmd.setErrorStream(directOut);
                cmd.execute(this, name, parser);
            } finally {
                cmd.setOutputStream(out);
                cmd.setErrorStream(err);
            }
        }

        // Extract result, make sure UTF-8, and reset.
        String response;

        try {
            response = directBytes.toString("UTF-8");
        } catch (UnsupportedEncodingException uex) {
            response = directBytes.toString();
        }

        // Cleared so the next call starts empty. Trimming drops the final newline.
        directBytes.reset();
        return response.trim();
    }

    /** Suppress the printing of the command prompt on the next command. */
    public void suppressPrompt() {
        printPrompt = false;
    }

    /** Stop executing this command set. */
    public void stop() {
        // done is volatile, so another thread can call this. It takes effect once the current
        // readLine returns.
        done = true;
    }
}

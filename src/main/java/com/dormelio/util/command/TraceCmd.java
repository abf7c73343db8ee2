/*
 * Turns a named debug flag on or off, or sends log output to the console or to a file, replying OK
 * on success.
 */
package com.dormelio.util.command;

import com.dormelio.util.DebugFlag;
import com.dormelio.util.QuotedStringTokenizer;
import com.dormelio.util.log.LogSupport;

import java.io.File;

/**
 * Command that sets debugging output controls.
 */
public class TraceCmd extends CommandAdapter {
    public TraceCmd() {
        setDescription("Select debugging output and redirection.");
        // This usage contains a newline, so every syntax error reply goes out with its code raised
        // by 10 and a closing "." line.
        setUsage("usage: @ on|off <traceFlagName>\n" +
                 "           @ log console|<log file name");
    }

    @Override
    public void execute(CommandProcessor cp, String cmd,
                        QuotedStringTokenizer args) {
        String state = null;
        String flag = null;

        if (args.hasMoreTokens()) {
            state = args.nextToken();
        }

        if (args.hasMoreTokens()) {
            flag = args.nextToken();
        }

        // Exactly two tokens are accepted: "on x", "off x" or "log target". One token or three
        // tokens fall through to the usage reply.
        if (state != null && flag != null && !args.hasMoreTokens()) {
            if (state.equalsIgnoreCase("on")) {
                DebugFlag f = DebugFlag.get(flag);
                f.setEnabled(true);
            } else if (state.equalsIgnoreCase("off")) {
                DebugFlag f = DebugFlag.get(flag);
                f.setEnabled(false);
            } else if (state.equalsIgnoreCase("log")) {
                // The word console turns file logging off and console logging on; any other value
                // is taken as a log file path.
                if (flag.equalsIgnoreCase("console")) {
                    LogSupport.setLoggingToConsole(true);
                    LogSupport.setLoggingToFile(false);
                } else {
                    try {
                        File f = new File(flag);
                        LogSupport.setLogFile(f);
                        LogSupport.setLoggingToConsole(false);
                    } catch (Exception ex) {
                        // If the log file cannot be set, console logging is switched back on so
                        // output still goes somewhere, and OK is not sent.
                        LogSupport.setLoggingToConsole(true);
                        sendResponse(RESP_ERROR,
                                     "Unable to set log file " + flag + " - " + ex);
                        return;
                    }
                }
            } else {
                sendResponse(RESP_SYNTAX_ERROR, getUsage(cmd));
                return;
            }

            sendResponse(RESP_OK, "OK");
        } else {
            sendResponse(RESP_SYNTAX_ERROR, getUsage(cmd));
        }
    }
}

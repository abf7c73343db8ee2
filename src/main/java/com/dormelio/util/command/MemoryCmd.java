/*
 * Reports memory status, optionally forcing a garbage collection first so the figures are read
 * after it.
 */
package com.dormelio.util.command;

import com.dormelio.platform.Platform;
import com.dormelio.util.CmdResponses;
import com.dormelio.util.QuotedStringTokenizer;

/**
 * Command that displays memory usage and optionally triggers garbage
 * collection.
 */
public class MemoryCmd extends CommandAdapter implements CmdResponses {
    public MemoryCmd() {
        setDescription("show memory usage and optionally force garbage collection.");
        setUsage("@ [gc]");
    }

    @Override
    public void execute(CommandProcessor cp, String cmd,
                        QuotedStringTokenizer args) {
        if (args.hasMoreTokens()) {
            String arg = args.nextToken();

            // "gc" matches in any letter case. A token other than gc is ignored and the status is
            // still shown, but any token after gc is a syntax error.
            if (arg.equalsIgnoreCase("gc")) {
                if (args.hasMoreTokens()) {
                    sendResponse(RESP_SYNTAX_ERROR, getUsage(cmd));
                    return;
                } else {
                    System.gc();
                }
            }
        }

        String mem = Platform.getMemoryStatus();
        sendResponse(RESP_OK, mem);
    }
}

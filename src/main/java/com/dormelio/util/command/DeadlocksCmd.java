/*
 * Replies with the virtual machine's deadlock report, or with a plain notice when detection is
 * unsupported or finds nothing.
 */
package com.dormelio.util.command;

import com.dormelio.util.QuotedStringTokenizer;
import com.dormelio.util.ThreadUtils;

/**
 * Command that checks for thread deadlocks in the virtual machine.
 */
public class DeadlocksCmd extends CommandAdapter {
    public DeadlocksCmd() {
        setDescription("Check for deadlocked threads.");
    }

    @Override
    public void execute(CommandProcessor cp, String cmd,
                        QuotedStringTokenizer args) {
        // Takes no arguments; any token yields the default usage, such as "usage: deadlocks" when
        // invoked as deadlocks.
        if (args.hasMoreTokens()) {
            sendResponse(RESP_SYNTAX_ERROR, getUsage(cmd));
        } else if (!ThreadUtils.isTrackingDeadlocksSupported()) {
            sendResponse(RESP_ERROR,
                         "Deadlock detection not supported.");
        } else {
            String report = ThreadUtils.reportDeadlocks(null);

            // A null report means no deadlocks; a report containing newlines is sent with its code
            // raised by 10.
            if (report == null) {
                sendResponse(RESP_OK, "No deadlocks detected.");
            } else {
                sendResponse(RESP_OK, report);
            }
        }
    }
}

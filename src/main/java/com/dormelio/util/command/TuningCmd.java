/*
 * Shows a named tuning parameter as name=value, or sets it when a second token is given, then
 * replies with the value read back.
 */
package com.dormelio.util.command;

import com.dormelio.util.CmdResponses;
import com.dormelio.util.QuotedStringTokenizer;
import com.dormelio.util.TuningParam;
import com.dormelio.util.UnknownTuningParamException;

/**
 * Command that displays or changes tuning parameters held in the
 * {@link com.dormelio.util.TuningParam} utility class.
 */
public class TuningCmd extends CommandAdapter implements CmdResponses {
    public TuningCmd() {
        setUsage("usage: @ <param name> {<new param value>}");
        setDescription("View or set tuning parameters for the server.");
    }

    @Override
    public void execute(CommandProcessor cp, String cmd,
                        QuotedStringTokenizer args) {
        if (!args.hasMoreTokens()) {
            sendResponse(RESP_SYNTAX_ERROR, getUsage(cmd));
        } else {
            String name = args.nextToken();
            TuningParam tp;

            try {
                // An unknown name ends the command with an error before any new value is looked
                // at.
                tp = TuningParam.get(name);
            } catch (UnknownTuningParamException utpx) {
                sendResponse(RESP_ERROR, "Unknown tuning parameter '" + name + "'");
                return;
            }

            // Only the next token is used as the new value; tokens after it are not checked.
            if (args.hasMoreTokens()) {
                /*
                 * Setting a new value.
                 */
                try {
                    tp.setValue(args.nextToken());
                    // The echoed value comes from getValue after the set, so it shows what the
                    // parameter now holds.
                    sendResponse(RESP_OK, name + "=" + tp.getValue());
                } catch (IllegalArgumentException iax) {
                    sendResponse(RESP_ERROR, iax.getMessage());
                } catch (Throwable t) {
                    // The newline in this message makes it a multi-line reply, so its code is
                    // raised by 10 and a "." line ends it.
                    sendResponse(RESP_ERROR,
                                 "Error setting tuning parameter '" + name + "':\n" + t);
                }
            } else {
                /*
                 * Just reporting the existing value.
                 */
                sendResponse(RESP_OK, name + "=" + tp.getValue());
            }
        }
    }
}

package com.dormelio.util;

import java.util.StringTokenizer;

/**
 * This is the command object class that responds to the "version" command by
 * sending the description provided by the VersionManager.
 *
 */
public class VersionCmd extends CommandAdapter
{
    /** Version string */
    private String version = null;

    /**
     * Displays the version information.
     *
     * @param cp   the CommandProcessor that invoked you - used to answer the command
     * @param cmd  the command in lower case, for your convenience
     * @param args the arguments to the command as a StringTokenizer
     */
    public void execute(CommandProcessor cp, String cmd, StringTokenizer args)
    {
        // Arguments are ignored; the reply is always the VersionManager description, sent with
        // code 201.
        VersionManager vm = VersionManager.getInstance();
        sendResponse(201, vm.toString());
    }
}

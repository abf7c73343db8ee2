package com.dormelio.groupware.imps;

import com.dormelio.imps.ImpsAPI;

/**
 * This interface defines services provided by a module that processes
 * accessibility command line interface commands.
 */

public interface AccessibilityCLIAPI extends ImpsAPI
{
    /**
     * Processes an accessibility command line interface command.
     *
     * @param cliCommand a command line interface command to process.
     * @return a value indicating whether the command was processed.
     * @throws AccessibilityCLIException if an error occured processing
     * the command.
     */

    boolean processCLICommand(String cliCommand)
        throws AccessibilityCLIException;
}

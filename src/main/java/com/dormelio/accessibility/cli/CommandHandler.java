package com.dormelio.accessibility.cli;

import com.dormelio.engine.CommandInstantiationException;
import com.dormelio.engine.CommandNotFoundException;
import com.dormelio.engine.command.Command;
import com.dormelio.util.QuotedStringTokenizer;

/**
 * A handler to define a command and the parameters for the command.
 */
public interface CommandHandler
{
    /**
     * Returns the parameter usage for a command.  This can be used to describe
     * the parameters that are allowed using the command.
     * 
     * @return the properly formatted parameter usage for the command
     */
    String getParameterUsage();

    /**
     * Prepares a command for execution.
     *
     * @param args the command arguments
     *
     * @return the command
     *
     * @throws CommandNotFoundException the command could not be located.
     * @throws CommandInstantiationException the command could not be created.
     * @throws CLICommandUsageException the command was used incorrectly.
     * @throws CLICommandAssistanceException the command requires some help
     * to determine the command's options.
     */
    Command prepareCommand(QuotedStringTokenizer args)
        throws CommandNotFoundException, CommandInstantiationException,
               CLICommandUsageException, CLICommandAssistanceException;
}

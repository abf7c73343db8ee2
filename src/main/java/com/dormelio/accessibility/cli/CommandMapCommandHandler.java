package com.dormelio.accessibility.cli;

import com.dormelio.engine.CommandInstantiationException;
import com.dormelio.engine.CommandNotFoundException;
import com.dormelio.engine.command.Command;
import com.dormelio.util.QuotedStringTokenizer;

import java.util.LinkedHashMap;

/**
 * Command handler that can map parameters to specific commands.
 *
 * @see OptionMapCommandHandler
 */
public abstract class CommandMapCommandHandler
    extends AbstractCommandHandler
{
    /**
     * Insertion order is kept so the usage string lists choices in the order they were mapped.
     */
    private LinkedHashMap<String, Class> commandMap =
        new LinkedHashMap<String, Class>();
    
    /**
     * Map the parameter to a specific command.
     *
     * @param parameter parameter to map.
     * @param commandClass command to execute for specified parameter.
     */
    protected void mapCommand(String parameter, Class commandClass)
    {
        // Parameters should be mapped in lower case. prepareCommand lower-cases the user's token
        // before lookup, so a mixed-case key can never match.
        commandMap.put(parameter, commandClass);
    }

    /**
     * Allow the user to display proper use of this command.
     *
     * @return the mapped parameters as a set of choices.
     */
    public String getParameterUsage()
    {
        return joinChoices(commandMap.keySet());
    }

    public Command prepareCommand(QuotedStringTokenizer args)
        throws CommandNotFoundException, CommandInstantiationException,
               CLICommandUsageException
    {
        // Exactly one parameter is accepted. None or several raise a usage error with no message.
        if (args.countTokens() != 1)
        {
            throw new CLICommandUsageException();
        }

        Class cmdClss = commandMap.get(args.nextToken().toLowerCase());

        if (cmdClss == null)
        {
            throw new CLICommandUsageException();
        }

        return createCommand(cmdClss);
    }
}

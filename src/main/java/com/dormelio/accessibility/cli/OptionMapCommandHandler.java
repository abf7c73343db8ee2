package com.dormelio.accessibility.cli;

import com.dormelio.engine.CommandInstantiationException;
import com.dormelio.engine.CommandNotFoundException;
import com.dormelio.engine.command.Command;
import com.dormelio.util.QuotedStringTokenizer;

import java.util.LinkedHashMap;

/**
 * The purpose of this command handler is to map singular options to different
 * parameters of the same command class.
 *
 * @see CommandMapCommandHandler
 */
public abstract class OptionMapCommandHandler
    extends AbstractCommandHandler
{
    private Class commandClass;

    /**
     * Insertion order is kept so getParameterUsage lists options in mapping order.
     */
    private LinkedHashMap<String, Object> optionMap = 
        new LinkedHashMap<String, Object>();

    /**
     * Create an option map command handler.
     *
     * @param commandClass command to handle.
     */
    protected OptionMapCommandHandler(Class commandClass)
    {
        this.commandClass = commandClass;
    }

    /**
     * Map a parameter to a specific command option.
     *
     * @param parameter user parameter.
     * @param commandOption command option.
     */
    protected void mapOption(String parameter, Object commandOption)
    {
        // Map parameters in lower case, because lookup lower-cases the user's token. A null option
        // makes the parameter act as unmapped, since a null lookup raises a usage error.
        optionMap.put(parameter, commandOption);
    }

    public String getParameterUsage()
    {
        return joinChoices(optionMap.keySet());
    }

    public Command prepareCommand(QuotedStringTokenizer args)
        throws CommandNotFoundException, CommandInstantiationException,
               CLICommandUsageException
    {
        // Exactly one parameter is accepted. None or several raise a usage error.
        if (args.countTokens() != 1)
        {
            throw new CLICommandUsageException();
        }

        Object opt = optionMap.get(args.nextToken().toLowerCase());

        if (opt == null)
        {
            throw new CLICommandUsageException();
        }

        // Every call creates a new command. It is configured with the mapped option before being
        // returned, so the caller never receives an unconfigured command.
        Command cmd = createCommand(commandClass);

        configureCommand(cmd, opt);

        return cmd;
    }

    /**
     * Configure the specified command using the parameter specified.
     *
     * @param cmd command to configure.
     * @param option command option to use on the command.
     */
    protected abstract void configureCommand(Command cmd, Object option);
}

package com.dormelio.accessibility.cli;

import com.dormelio.engine.CommandExecutionException;
import com.dormelio.engine.CommandInstantiationException;
import com.dormelio.engine.CommandNotChairException;
import com.dormelio.engine.CommandNotFoundException;
import com.dormelio.engine.CommandNotOnlineException;
import com.dormelio.engine.CommandNotPlaybackException;
import com.dormelio.engine.ConferencingEngine;
import com.dormelio.engine.command.Command;
import com.dormelio.util.QuotedStringTokenizer;

import java.util.HashMap;

/**
 * <code>AccessibilityInterpreter</code> is a basic hook for providing a
 * command-line interface to the engine.
 *
 * @see ConferencingEngine
 */
public class AccessibilityInterpreter
{
    /**
     * Keys are lower-cased names, so lookup ignores case. Registering a name again in any case
     * replaces the earlier entry.
     */
    private HashMap<String, CommandDescriptor> commands = 
        new HashMap<String, CommandDescriptor>();

    /**
     * The engine that the handlers create their commands with; null means the engine singleton.
     */
    private ConferencingEngine conferencingEngine;

    /**
     * Set the engine that commands are created with.
     *
     * @param engine the engine.
     */
    public void setConferencingEngine(ConferencingEngine engine)
    {
        conferencingEngine = engine;
    }

    /**
     * Register a command.
     *
     * @param name command name.
     * @param handler command handler.
     */
    public void registerCommand(String name, Class handler)
    {
        // The descriptor keeps the name as given; only the map key is lower-cased.
        commands.put(name.toLowerCase(), new CommandDescriptor(name, handler));
    }

    /**
     * Process a command.  If a command executor is available for the specified
     * command line, it will be invoked.  Any exceptions raised by the command
     * executor will be propagated to the caller.
     *
     * @param commandLine text of the command.
     *
     * @return <code>true</code> if the command was executed,
     * <code>false</code> if no command was executed.
     *
     * @throws CLICommandException there was a problem executing the command.
     */
    public boolean processCommand(String commandLine)
        throws CLICommandException
    {
        // If it doesn't start with a forward slash, stop
        if (!commandLine.startsWith("/"))
        {
            // Text without a leading slash is not a command. Returning false tells the caller
            // nothing was run.
            return false;
        }

        // Strip the leading slash and get the command's name
        QuotedStringTokenizer parser = 
            new QuotedStringTokenizer(commandLine.substring(1));

        // A bare "/" or a slash followed only by blanks has no command name.
        if (!parser.hasMoreTokens())
        {
            return false;
        }

        String commandName = parser.nextToken();

        // Locate the command's handler
        CommandDescriptor desc = commands.get(commandName.toLowerCase());

        // An unknown name is reported as "not executed", not as a usage error.
        if (desc == null)
        {
            return false;
        }

        CommandHandler hdlr;

        // Create the command's handler
        try
        {
            // A new handler is built for every command line through its no-argument constructor,
            // so handler state never carries over between calls. If construction fails, the line
            // is reported as not executed.
            hdlr = (CommandHandler) desc.handler.newInstance();
        }
        catch (InstantiationException ex)
        {
            return false;
        }
        catch (IllegalAccessException ex)
        {
            return false;
        }

        if (hdlr instanceof AbstractCommandHandler)
        {
            ((AbstractCommandHandler) hdlr).setConferencingEngine(conferencingEngine);
        }

        // Prepare the command
        Command cmd;

        try
        {
            cmd = hdlr.prepareCommand(parser);
        }
        catch (CLICommandUsageException ex)
        {
            // Handlers throw usage errors without these details. They are filled in here so the
            // message can show the name in the case the user typed it, plus the handler's choices.
            ex.setCommandName(commandName);
            ex.setParameterUsage(hdlr.getParameterUsage());
            throw ex;
        }
        catch (CommandNotFoundException ex)
        {
            // A command the engine does not have counts as not executed, the same as an unknown
            // name.
            return false;
        }
        catch (CommandInstantiationException ex)
        {
            return false;
        }

        // Execute the command
        try
        {
            // Each engine failure is wrapped in CLICommandException, so callers handle a single
            // type.
            cmd.execute();
        }
        catch (CommandNotOnlineException ex)
        {
            throw new CLICommandException(ex);
        }
        catch (CommandNotChairException ex)
        {
            throw new CLICommandException(ex);
        }
        catch (CommandNotPlaybackException ex)
        {
            throw new CLICommandException(ex);
        }
        catch (CommandExecutionException ex)
        {
            throw new CLICommandException(ex);
        }

        // Reached only after execute returns normally.
        return true;
    }


    /**
     * This private class is used to hold descriptors for each command that is
     * registered.
     */
    private static class CommandDescriptor
    {
        /** Command name. */
        public String name;

        /** Command handler. */
        public Class handler;

        /**
         * Create a command descriptor.
         *
         * @param name command name.
         * @param handler command handler.
         */
        public CommandDescriptor(String name, Class handler)
        {
            this.name = name;
            this.handler = handler;
        }
    }
}

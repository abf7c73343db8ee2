package com.dormelio.accessibility.cli;

import com.dormelio.engine.CommandInstantiationException;
import com.dormelio.engine.CommandNotFoundException;
import com.dormelio.engine.ConferencingEngine;
import com.dormelio.engine.command.Command;

import java.util.Collection;

/**
 * A base implementation of the {@link CommandHandler} interface. Provides the
 * basic command handling support that most command handlers will get benefit
 * out of.
 *
 * @see CommandMapCommandHandler
 * @see OptionMapCommandHandler
 */
public abstract class AbstractCommandHandler
    implements CommandHandler
{
    /**
     * The engine to create commands with; null means the engine singleton.
     */
    private ConferencingEngine conferencingEngine;

    /**
     * Set by the interpreter before the handler prepares its command.
     */
    void setConferencingEngine(ConferencingEngine engine)
    {
        conferencingEngine = engine;
    }

    /**
     * Returns no usage text by default. CommandMapCommandHandler and OptionMapCommandHandler
     * override this to list their accepted parameters.
     */
    public String getParameterUsage()
    {
        return null;
    }

    /**
     * Create an instance of the command.
     *
     * @param commandClass command to instantiate.
     *
     * @return command instance.
     *
     * @throws CommandNotFoundException command was not found in this instance
     * of the engine.
     * @throws CommandInstantiationException unable to instantiate this command.
     */
    protected Command createCommand(Class commandClass)
        throws CommandNotFoundException, CommandInstantiationException
    {
        // Engine lookup and creation failures reach the caller of prepareCommand unchanged.
        ConferencingEngine engine = conferencingEngine != null
            ? conferencingEngine : ConferencingEngine.getInstance();

        return engine.newCommand(commandClass);
    }

    /**
     * Join the elements together into a string that resembles what the user
     * might have typed in as parameters.
     *
     * @param parameters the parameters to join.
     *
     * @return string that resembles the user's parameters.
     */
    protected static String joinParameters(String... parameters)
    {
        StringBuilder b = new StringBuilder();

        for (String param : parameters)
        {
            // A space goes only between elements: ("a", "b") gives "a b", and no parameters give
            // "". An empty first element adds no separator, so ("", "b") gives "b".
            if (b.length() != 0)
            {
                b.append(" ");
            }

            b.append(param);
        }

        return b.toString();
    }

    /**
     * Join the set membership together into a string that resembles a choice
     * of possible parameters.
     *
     * @param choices the possible set list.
     *
     * @return the string that resembles a set of possible choices.
     */
    protected static String joinChoices(
        Collection<String> choices)
    {
        StringBuilder b = new StringBuilder();

        for (String choice : choices)
        {
            // Same joining with "|": choices "on" and "off" give "on|off", and an empty collection
            // gives "".
            if (b.length() != 0)
            {
                b.append("|");
            }

            b.append(choice);
        }

        return b.toString();
    }
}

package com.dormelio.accessibility.cli;

/**
 * Thrown to indicate that a command was executed with inappropriate or
 * missing parameters.
 */
public class CLICommandUsageException
    extends CLICommandException
{
    /**
     * Both fields stay null until AccessibilityInterpreter fills them in before rethrowing.
     * Handlers construct this exception without them.
     */
    private String commandName;
    private String parameterUsage;

    /**
     * Create a CLICommandUsageException.
     */
    public CLICommandUsageException()
    {
        super();
    }

    /**
     * Create a CLICommandUsageException.
     */
    public CLICommandUsageException(String message)
    {
        super(message);
    }

    /**
     * Set the command name for this command usage exception.
     *
     * @param commandName the command name.
     */
    void setCommandName(String commandName)
    {
        // Package-private, so only classes in this package can set it. The interpreter sets it
        // from the name as typed.
        this.commandName = commandName;
    }

    /**
     * Get the command name associated with this command usage exception.
     *
     * @return the command name as the user entered it.
     */
    public String getCommandName()
    {
        return commandName;
    }

    /**
     * Set the parameter usage for this command usage exception.  These can be
     * used to give information about how to correctly place the command.
     *
     * @param parameterUsage the parameter usage for the command.
     */
    void setParameterUsage(String parameterUsage)
    {
        // Package-private like the name setter. The value may be null if the handler supplies no
        // usage text.
        this.parameterUsage = parameterUsage;
    }

    /**
     * Get the proper parameter usage for the command.
     *
     * @return the proper parameter usage for the command.
     */
    public String getParameterUsage()
    {
        return parameterUsage;
    }
}

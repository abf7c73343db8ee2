package com.dormelio.engine.command;

import com.dormelio.engine.CommandExecutionException;

/**
 * A command that a module implements and the engine creates by its interface, for the agenda,
 * the accessibility command line and other callers. Each command interface extends this one and
 * adds the setters for its parameters.
 */
public interface Command
{
    /**
     * Executes the command with the parameters set on it.
     *
     * @throws CommandExecutionException the command could not be executed; subclasses tell why.
     */
    void execute() throws CommandExecutionException;
}

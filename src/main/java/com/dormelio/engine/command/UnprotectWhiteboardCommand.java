/*
 * Declares no members beyond those it inherits from Command.
 */
package com.dormelio.engine.command;

public interface UnprotectWhiteboardCommand extends Command
{
}

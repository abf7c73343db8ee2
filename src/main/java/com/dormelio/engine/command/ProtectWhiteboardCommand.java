package com.dormelio.engine.command;

/**
 * Protects the whiteboard, so that only moderators draw on it.
 */
public interface ProtectWhiteboardCommand extends Command
{
}

package com.dormelio.engine.command;

/**
 * Posts the web tour's current URL to the chat. Adds no members to Command; the type alone tells
 * this command apart.
 */
public interface PublishWebTourURLToChatCommand extends Command
{
}

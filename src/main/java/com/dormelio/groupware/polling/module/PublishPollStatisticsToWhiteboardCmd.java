package com.dormelio.groupware.polling.module;

import com.dormelio.engine.CommandExecutionException;
import com.dormelio.engine.command.AbstractCommand;
import com.dormelio.engine.command.PublishPollStatisticsToWhiteboardCommand;
import com.google.inject.Inject;

/**
 * Command publishes polling statistics to the whiteboard
 */
public class PublishPollStatisticsToWhiteboardCmd extends AbstractCommand implements
        PublishPollStatisticsToWhiteboardCommand
{
    private PollingModule module;

    /**
     * Creates a publish poll statistics command
     * 
     * @param mod the polling module
     */
    @Inject
    public PublishPollStatisticsToWhiteboardCmd(PollingModule mod)
    {
        module = mod;
    }

    /**
     * @see com.dormelio.engine.command.AbstractCommand#doexecute()
     */
    protected void doexecute() throws CommandExecutionException
    {
        // This check comes first, so a client that is offline or not chair gets an exception and
        // nothing is published.
        validateIsOnlineAndIsChair();
        module.getStatsDialog().publishStats();
    }
}

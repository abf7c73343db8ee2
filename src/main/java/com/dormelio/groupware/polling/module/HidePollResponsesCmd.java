/*
 * Chair-only command that switches poll visibility off in the shared PollingModel, which also
 * writes the flag to the client's group.
 */
package com.dormelio.groupware.polling.module;

import com.dormelio.engine.CommandExecutionException;
import com.dormelio.engine.command.AbstractCommand;
import com.dormelio.engine.command.HidePollResponsesCommand;
import com.google.inject.Inject;

/**
 * HidePollResponses command used to hide the polling responses.
 */
public class HidePollResponsesCmd extends AbstractCommand implements HidePollResponsesCommand
{
    private PollingModel model = null;

    @Inject
    public HidePollResponsesCmd(PollingModel model)
    {
        this.model = model;
    }

    @Override
    public void doexecute() throws CommandExecutionException
    {
        // The check comes before the change, so a call that fails it leaves visibility as it was.
        validateIsOnlineAndIsChair();
        model.setPollingVisible(false);
    }
}

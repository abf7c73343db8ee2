/*
 * A chair command that turns on poll response visibility in the model.
 */
package com.dormelio.groupware.polling.module;

import com.dormelio.engine.CommandExecutionException;
import com.dormelio.engine.command.AbstractCommand;
import com.dormelio.engine.command.ShowPollResponsesCommand;
import com.google.inject.Inject;

/**
 * Show Poll Responses command.
 *
 */
public class ShowPollResponsesCmd extends AbstractCommand implements ShowPollResponsesCommand
{
    private PollingModel model;

    @Inject
    public ShowPollResponsesCmd(PollingModel model)
    {
        this.model = model;
    }

    public void doexecute() throws CommandExecutionException
    {
        validateIsOnlineAndIsChair();
        // Runs only after the online and chair checks pass, and it can only set the flag to true.
        model.setPollingVisible(true);
    }
}

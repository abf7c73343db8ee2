package com.dormelio.groupware.polling.module;

import com.dormelio.engine.CommandExecutionException;
import com.dormelio.engine.command.AbstractCommand;
import com.dormelio.engine.command.LockPollResponsesCommand;
import com.google.inject.Inject;

/**
 * This command will lock any pertinent poll responses, not allowing responses to be either
 * selected or changed.
 */
public class LockPollResponsesCmd extends AbstractCommand implements LockPollResponsesCommand {
    private PollingModel model;

    @Inject
    public LockPollResponsesCmd(PollingModel model) {
        this.model = model;
    }

    @Override
    public void doexecute() throws CommandExecutionException {
        // Only the chair, while online, may lock. The group property is written only on a change,
        // so locking twice is harmless.
        validateIsOnlineAndIsChair();
        model.setPollingLock(true);
    }
}

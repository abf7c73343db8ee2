/*
 * Command that runs validateIsOnlineAndIsChair and then sets the injected model's polling lock to
 * false.
 */
package com.dormelio.groupware.polling.module;

import com.dormelio.engine.CommandExecutionException;
import com.dormelio.engine.command.AbstractCommand;
import com.dormelio.engine.command.UnlockPollResponsesCommand;
import com.google.inject.Inject;

public class UnlockPollResponsesCmd extends AbstractCommand implements UnlockPollResponsesCommand {

    private PollingModel model = null;
    
    @Inject
    public UnlockPollResponsesCmd(PollingModel model) {
        this.model = model;
    }
    
    public void doexecute() throws CommandExecutionException {
        // The lock changes only if this check returns normally.
        validateIsOnlineAndIsChair();
        model.setPollingLock(false);
    }

}

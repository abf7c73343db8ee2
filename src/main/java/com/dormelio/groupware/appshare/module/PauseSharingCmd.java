/*
 * Pauses application sharing by checking the online state, then taking the injected module's bean
 * and marking it paused, refusing with a context error when that bean is not hosting.
 */
package com.dormelio.groupware.appshare.module;

import com.dormelio.engine.CommandContextException;
import com.dormelio.engine.CommandExecutionException;
import com.dormelio.engine.command.AbstractCommand;
import com.dormelio.engine.command.PauseSharingCommand;
import com.google.inject.Inject;

public class PauseSharingCmd
extends AbstractCommand
implements PauseSharingCommand
{
    /** The module whose bean the command drives. */
    @Inject
    private AppShareModule module;

    public  void doexecute ()
    throws CommandExecutionException
    {
        validateIsOnline();

        // sharing can only be paused while hosting
        AppShareBean bean = module.getAppBean();

        if (!bean.isHosting()) {
            throw new CommandContextException (
                "Not currently sharing any applications");
        }

        // Reached only after the hosting check, so a bean that is not hosting is never marked
        // paused.
        bean.setPaused (true);
    }
}

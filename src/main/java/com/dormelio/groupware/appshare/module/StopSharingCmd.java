package com.dormelio.groupware.appshare.module;

import com.dormelio.engine.CommandContextException;
import com.dormelio.engine.CommandExecutionException;
import com.dormelio.engine.command.AbstractCommand;
import com.dormelio.engine.command.StopSharingCommand;
import com.google.inject.Inject;

/**
 * AppShare stop sharing command.  This command is used to tell an application
 * sharing session to stop.
 *
 */
public class StopSharingCmd
    extends    AbstractCommand
    implements StopSharingCommand
{
    /** The module whose bean the command drives. */
    @Inject
    private AppShareModule module;

    /**
     * Execute the stop sharing command.
     *
     * @exception   CommandExecutionException   can not stop sharing
     */
    public void doexecute()
        throws CommandExecutionException
    {
        // The command runs only while online.
        validateIsOnline();

        AppShareBean bean = module.getAppBean();

        // Allowed only for the host, or for a viewer who is chair. Anyone else gets a
        // CommandContextException.
        if (!(bean.isHosting() || (bean.isViewing() && isChair())))
            throw new CommandContextException("Cannot stop application sharing.");

        // If we are only viewing (and not selecting) send a remote stop.
        // Otherwise stop everything.
        if (bean.isHosting() || bean.isSelecting())
            bean.stop();
        else
            bean.sendRemoteStop();
    }
}

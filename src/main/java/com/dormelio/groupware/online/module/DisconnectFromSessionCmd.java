/*
 * Disconnects the client from its current session through the injected OnlineModule: doexecute
 * first checks that the module is connected, throwing a CommandNotOnlineException with a localized
 * message if it is not, and only then calls leave(false) on the module.
 */
package com.dormelio.groupware.online.module;

import com.dormelio.engine.CommandExecutionException;
import com.dormelio.engine.CommandNotOnlineException;
import com.dormelio.engine.command.AbstractCommand;
import com.dormelio.engine.command.DisconnectFromSessionCommand;
import com.dormelio.util.I18n;
import com.google.inject.Inject;

/**
 * This command disconnects the client from the current session.
 */
public class DisconnectFromSessionCmd extends AbstractCommand
        implements DisconnectFromSessionCommand
{
    @Inject
    private I18n i18n;
    
    /**
     * Both fields are filled by Guice field injection after construction, so they are null until
     * the injector has processed this command; doexecute relies on both being set.
     */
    @Inject
    private OnlineModule module;

    /**
     * Execute this command.
     *
     * @throws CommandExecutionException if the client is not connected.
     */
    protected void doexecute() throws CommandExecutionException
    {
        OnlineModule mod = module;

        if (!mod.isConnected())
        {
            throw new CommandNotOnlineException("The client is not connected " +
                                                "to a session",
                                                i18n.getString(
                                                StringsProperties.DISCONNECTFROMSESSIONCMD_BADCONTEXTNOTCONNECTED));
        }

        // Shutdown
        mod.leave(false);
    }
}

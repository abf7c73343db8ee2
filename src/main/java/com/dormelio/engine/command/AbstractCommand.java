package com.dormelio.engine.command;

import com.dormelio.engine.CommandExecutionException;
import com.dormelio.engine.CommandNotChairException;
import com.dormelio.engine.CommandNotOnlineException;
import com.dormelio.groupware.ApplicationBean;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.Module;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.provider.ClientProvider;
import com.google.inject.Inject;

import javax.swing.undo.UndoableEditSupport;

/**
 * Base class of the command implementations. A subclass implements its command interface and
 * {@link #doexecute()}, and checks its preconditions with the validate methods. Commands built by
 * Guice get the session's client injected; commands built with the module that registers them
 * reach the client through the module's bean.
 */
public abstract class AbstractCommand implements Command
{
    /**
     * The module that registered the command, or null for commands built by Guice.
     */
    protected Module module;

    private ClientProvider clientProvider;

    private UndoableEditSupport undoSupport;

    protected AbstractCommand()
    {
    }

    protected AbstractCommand(Module mod)
    {
        module = mod;
    }

    @Inject
    public void initClientProvider(ClientProvider provider)
    {
        clientProvider = provider;
    }

    /**
     * Sets the support that undoable edits of the command are posted to.
     */
    public void setUndoSupport(UndoableEditSupport undoSupport)
    {
        this.undoSupport = undoSupport;
    }

    public void execute() throws CommandExecutionException
    {
        doexecute();
    }

    /**
     * Performs the command.
     */
    protected abstract void doexecute() throws CommandExecutionException;

    /**
     * @throws CommandNotOnlineException the client is not connected to a live session.
     */
    protected void validateIsOnline() throws CommandNotOnlineException
    {
        Client client = getClient();

        if (client == null || !client.isConnected() || client.isPlayback())
        {
            throw new CommandNotOnlineException("Not connected to a live session");
        }
    }

    /**
     * @throws CommandNotChairException the local participant is not a moderator.
     */
    protected void validateIsChair() throws CommandNotChairException
    {
        Client client = getClient();

        if (client == null || !ChairProtocol.getChair(client.getClientList()).isMe())
        {
            throw new CommandNotChairException("Not a moderator");
        }
    }

    /**
     * @return whether the local participant is a moderator.
     */
    protected boolean isChair()
    {
        Client client = getClient();

        return client != null && ChairProtocol.getChair(client.getClientList()).isMe();
    }

    protected void validateIsOnlineAndIsChair()
        throws CommandNotOnlineException, CommandNotChairException
    {
        validateIsOnline();
        validateIsChair();
    }

    private Client getClient()
    {
        if (clientProvider != null)
        {
            return clientProvider.get();
        }

        ApplicationBean bean = module == null ? null : module.getBean();

        return bean == null ? null : bean.getClient();
    }
}

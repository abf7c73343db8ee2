package com.dormelio.groupware.presentation.module;

import com.dormelio.engine.command.AbstractCommand;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.Module;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientList;

/**
 * The abstract super class for the Presentation module commands.
 * <p>
 * It provides the online and chair checks used by the commands.
 *
 */
public abstract class PresentationCommand extends AbstractCommand
{
    /**
     * Constructs this command.
     *
     * @param   m    the module that defines the command.
     */
    public PresentationCommand(Module m)
    {
        super(m);
    }


    /**
     * Online means connected and not in playback. Without a client it is false.
     */
    public boolean isOnline()
    {
        Client client = ((PresentationModule)module).getClient();

        if (client != null)
        {
            return !client.isPlayback() && client.isConnected();
        }
        else
        {
            return false;
        }
    }


    /**
     * True only when this client is the chair. Without a client list it is false.
     */
    public boolean isChair()
    {
        ClientList clients = ((PresentationModule)module).getClientList();

        if (clients != null)
        {
            return ChairProtocol.getChair(clients).isMe();
        }
        else
        {
            return false;
        }
    }
}

/*
 * Connects one named transfer instance to a channel and routes what arrives on it. The constructor
 * acquires a channel named "transfer." plus the instance name, installs the transfer protocol, and
 * builds a file ID client and a transfer library that share that channel. Incoming data is split
 * between the library and the file ID client by command bits. Channel state changes add or remove
 * proxy 0 in the library. dispose releases the channel and the library, and leaves both fields
 * null.
 */
package com.dormelio.groupware.transfer.module;

import com.dormelio.groupware.transfer.AbstractTransferClient;
import com.dormelio.groupware.transfer.TransferProtocol;
import com.dormelio.jinx.Channel;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelEvent;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.JinxChannelException;
import com.dormelio.util.Debug;

public class TransferClient extends AbstractTransferClient
    {
    private String instanceName = null;
    private ClientAPIImpl ftcImpl = null;
    private int refCount = 0;
    private Channel chnl = null;
    private FIDClient fidClient = null;

    public TransferClient(Client client, ClientAPIImpl impl, String name)
        {
        instanceName = name;
        ftcImpl = impl;
        ChannelDataListener dataListener = null;
        dataListener = new ChannelDataListener()
            {
            public void onChannelData(ChannelDataEvent e)
                {
                processChannelData(e);
                }
            };
        ChannelListener chnlListener = null;
        chnlListener = new ChannelListener()
            {
            public void channelStateChanged(ChannelEvent e)
                {
                processChannelState(e);
                }
            };
        try
            {
            // Any JinxChannelException here becomes an unchecked exception reporting a duplicate
            // channel, so the constructor does not complete.
            chnl = client.
                acquireChannel("transfer." + name,
                               (byte) 2,
                               chnlListener,
                               dataListener);
            }
        catch (JinxChannelException cx)
            {
            throw new RuntimeException("Duplicate transfer channel.");
            }
        chnl.setProtocol(new TransferProtocol());
        fidClient = new FIDClient(chnl);
        lib = new ClientTransferLibrary(chnl, fidClient);
        // Proxy 0 is added here when the channel is already up; otherwise processChannelState adds
        // it when state 1 arrives.
        if (chnl.isUp())
            {
            lib.addProxy((short) 0);
            }
        }

    public String getInstanceName()
        {
        return instanceName;
        }

    public void dispose()
        {
        if (chnl != null)
            {
            chnl.getConnection().releaseChannel(chnl);
            chnl = null;
            }
        if (lib != null)
            {
            lib.dispose();
            lib = null;
            }
        }

    private void processChannelData(ChannelDataEvent e)
        {
        // The command's category bits select library or file ID handling
        switch (e.getCommand() & 0x60)
            {
            // Masking with 0x60 keeps bits 5 and 6. Command 34 gives 32 and goes to the file ID
            // client, and a command with both bits clear goes to the library. A result of 64 or 96
            // is only logged.
            case 0:
                lib.onChannelData(e);
                break;

            case 32:
                fidClient.onChannelData(e);
                break;

            default:
                Debug.error(this, "processChannelData", "Unexpected command " +
                            e.getCommand() + " received from " +
                            e.getSourceAddress());
                break;
            }
        }

    private void processChannelState(ChannelEvent e)
        {
        switch (e.getState())
            {
            case 1:
                // lib is null after dispose, so a state change arriving then is ignored.
                if (lib != null)
                    {
                    lib.addProxy((short) 0);
                    }
                break;

            case 2:
                if (lib != null)
                    {
                    lib.removeProxy((short) 0);
                    }
                break;

            default:
                break;
            }
        }
    }

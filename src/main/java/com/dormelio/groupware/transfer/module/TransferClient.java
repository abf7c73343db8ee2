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
import com.dormelio.util.log.LogSupport;

/**
 * Each instance holds one channel named "transfer." plus the instance name. It routes that
 * channel's data to the transfer library or the FID client by command group.
 */
public class TransferClient extends AbstractTransferClient
{
    private String instanceName = null;
    private ClientAPIImpl ftcImpl = null;
    private int refCount = 0;
    private Channel chnl = null;
    private FIDClient fidClient = null;

    /**
     * Constructs a new transfer client.
     * @param client is the client connection handler.
     * @param ftcImpl is the context's ClientAPIImpl instance.
     * @param name is the instance name.
     * @param protocol is the transfer protocol interpreter for the channel.
     */
    public TransferClient(Client client, ClientAPIImpl ftcImpl, String name, TransferProtocol protocol)
    {
        super();
        this.instanceName = name;
        this.ftcImpl = ftcImpl;

        // Create the data channel listener.
        ChannelDataListener dataListener = null;
        dataListener = new ChannelDataListener() {
            public void onChannelData(ChannelDataEvent e)
            {
                processChannelData(e);
            }
        };

        // Create the channel state listener.
        ChannelListener chnlListener = null;
        chnlListener = new ChannelListener() {
            public void channelStateChanged(ChannelEvent e)
            {
                processChannelState(e);
            }
        };

        // Acquire the transfer channel.
        try {
            // Every JinxChannelException becomes an unchecked exception, so construction never
            // returns without a channel.
            chnl = client.acquireChannel("transfer." + name,
                                         (byte) 2,
                                         chnlListener, dataListener);
        } catch (JinxChannelException cx) {
            throw new RuntimeException("Duplicate transfer channel.");
        }

        // Set the protocol interpreter.
        chnl.setProtocol(protocol);

        // Create the FID client.
        this.fidClient = new FIDClient(this.chnl);

        // Create the file transfer library.
        this.lib = new ClientTransferLibrary(this.chnl, this.fidClient);

        // If our channel is up, add a proxy to our library.
        if (chnl.isUp())
            lib.addProxy((short) 0);
    }

    /** Returns the instance name of this transfer. */
    public String getInstanceName()
    {
        return (this.instanceName);
    }

    /** Shuts down this FTC and disposes its resources. */
    public void dispose()
    {
        // Release our channel
        if (chnl != null) {
            // Both fields are nulled, so a second dispose() does nothing.
            chnl.getConnection().releaseChannel(chnl);
            chnl = null;
        }

        // Dispose the library
        if (lib != null) {
            lib.dispose();
            lib = null;
        }
    }

    /**
     * Processes data received on the transfer channel.
     * @param e is the data event.
     */
    private void processChannelData(ChannelDataEvent e)
    {
        // The command group bits select the transfer library or the FID client
        switch (e.getCommand() & 0x60) {
            case 0:
                lib.onChannelData(e);
                break;
            case 32:
                fidClient.onChannelData(e);
                break;
            default:
                LogSupport.error(this, "processChannelData",
                                 "Unexpected command " + e.getCommand() +
                                 " received from " + e.getSourceAddress());
                break;
        }
    }

    /**
     * Processes state changes on the transfer channel.
     * @param e is the channel event.
     */
    private void processChannelState(ChannelEvent e)
    {
        switch (e.getState()) {
            // The library can already be null after dispose(), so a late state event must not
            // touch it.
            case 1:
                // Channel is up
                if (lib != null)
                    lib.addProxy((short) 0);
                break;

            case 2:
                // Channel is down
                if (lib != null)
                    lib.removeProxy((short) 0);
                break;

            default:
                break;
        }
    }
}

package com.dormelio.groupware.caption.module;

import com.dormelio.groupware.caption.CaptionDebug;
import com.dormelio.groupware.caption.CaptionProtocol;
import com.dormelio.groupware.module.JinxTerminal;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelEvent;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.util.event.FiringFunctor;
import com.dormelio.util.event.ListenerRegistry;
import com.dormelio.util.log.Logger;
import com.google.inject.Inject;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * This class is used to be a central location that CaptionProtocols can
 * register themselves to and gather incoming messages from/send messages to the
 * jinx terminal.
 */
public class CaptionTerminal implements ChannelListener, ChannelDataListener {

    private JinxTerminal terminal;
    private Logger log;
    private ListenerRegistry<ChannelListener> clReg;
    private ListenerRegistry<ChannelDataListener> cdlReg;
    private ListenerRegistry<PropertyChangeListener> pclReg;

    /**
     * Initializes a new instance of <code>CaptionTerminal</code>.
     */
    @Inject
    public CaptionTerminal(JinxTerminal jt) {
        terminal = jt;
    }


    /**
     * These registries must be set before setupCaptionTerminal runs, because the forwarding
     * listeners fire through them.
     */
    @Inject
    public void initListenerRegistries(ListenerRegistry<ChannelListener> cl,
            ListenerRegistry<ChannelDataListener> cld,
            ListenerRegistry<PropertyChangeListener> pcl) {
        clReg = cl;
        cdlReg = cld;
        pclReg = pcl;
    }

    @Inject
    public void initLogger(Logger l) {
        log = l;
    }

    /**
     * Each forwarding listener runs its local handle hook first, then passes the same event object
     * on to the registered listeners.
     */
    public void setupCaptionTerminal() {

        ChannelListener cLst = new ChannelListener() {
            public void channelStateChanged(ChannelEvent event) {
                handleChannelStateChanged(event);
                clReg.fire(new FiringFunctor<ChannelListener>() {
                    @Override
                    public void fire(ChannelListener listener) {
                        listener.channelStateChanged(event);
                    }
                });

            }
        };
        ChannelDataListener dLst = new ChannelDataListener() {
            @Override
            public void onChannelData(ChannelDataEvent event) {
                handleChannelData(event);

                cdlReg.fire(new FiringFunctor<ChannelDataListener>() {

                    @Override
                    public void fire(ChannelDataListener listener) {
                        listener.onChannelData(event);
                    }
                });

            }
        };
        PropertyChangeListener pLst = new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                handlePropertyChange(evt);
                /*
                 * forward the property-change event received from the jinx
                 * terminal to the property-change listeners registered with
                 * this terminal
                 */
                pclReg.fire(new FiringFunctor<PropertyChangeListener>() {
                    @Override
                    public void fire(PropertyChangeListener listener) {
                        listener.propertyChange(evt);

                    }
                });

            }
        };
        terminal.setProtocolAndListeners(new CaptionProtocol(), cLst, dLst,
                pLst);
    }

    /**
     * Called when a property-change event from the jinx terminal is received.
     * Subclasses may override this method to do any terminal-specific
     * property-change event processing.
     *
     * @param evt
     *            the event to process.
     */
    protected void handlePropertyChange(PropertyChangeEvent evt) {}


    /**
     * Called when a channel-data event from the jinx terminal is received.
     * Subclasses may override this method to do any terminal-specific channel
     * data event processing.
     *
     * @param event
     *            the event to process.
     */
    protected void handleChannelData(ChannelDataEvent event) {
        if (CaptionDebug.TERMINAL.show()) {
            log.message("handleChannelData-event: " + event.toString());
            // Contents are decoded with the platform default charset, and only for this debug
            // output.
            log.message("\tcontents: " + new String(event.getContents()));
        }
    }

    /**
     * Called when a channel-state event from the jinx terminal is received.
     * Subclasses may override this method to do any terminal-specific channel
     * state event processing.
     *
     * @param event
     *            the event to process.
     */
    protected void handleChannelStateChanged(ChannelEvent event) {}

    /**
     * Adds a channel data listener to this terminal.
     *
     * @param l
     *            the channel data listener to add.
     */
    public void addChannelDataListener(ChannelDataListener l) {
        cdlReg.add(l);
    }

    /**
     * Removes a channel data listener from this terminal.
     *
     * @param l
     *            the channel data listener to remove.
     */
    public void removeChannelDataListener(ChannelDataListener l) {
        cdlReg.remove(l);
    }

    /**
     * Adds a channel listener to this terminal.
     *
     * @param l
     *            the channel listener to add.
     */
    public void addChannelListener(ChannelListener l) {
        clReg.add(l);
    }

    /**
     * Adds a property change listener to this terminal.
     *
     * @param l
     *            the property change listener to add.
     */
    public void addPropertyChangeListener(PropertyChangeListener l) {
        pclReg.add(l);
    }

    /**
     * This and channelStateChanged do nothing. Incoming events go through the anonymous listeners
     * registered in setupCaptionTerminal.
     */
    public void onChannelData(ChannelDataEvent event) {}

    public void channelStateChanged(ChannelEvent event) {}


    /**
     * Writes caption text out over the wire as a channel data event.
     *
     * @param text
     *            the caption text to send
     */
    public void sendToWire(String text) {
        ChannelDataEvent cde = ChannelDataEvent.getInstance(this,
                (short) -4, (byte) 1);
        DataOutputStream ostr = cde.write();

        try {
            if (CaptionDebug.TERMINAL.show()) {
                String byteRepresentation = "";
                // The debug dump uses the platform default encoding. writeUTF sends modified UTF-8
                // with a two-byte length prefix, so the logged bytes can differ from the bytes
                // sent.
                for (byte b: text.getBytes()) {
                    byteRepresentation += "[" + b + "] ";
                }
                log.message("Sending caption text [byte representation] over "
                        + "the network: " + byteRepresentation);
                log.message("  as text: " + text);
            }
            // Text that encodes to more than 65535 bytes makes writeUTF throw, and that throw is
            // handled by the IOException branch below.
            ostr.writeUTF(text);
            // Closed before firing, so anything the stream buffers is flushed into the event
            // first.
            ostr.close();
            terminal.fireChannelData(cde);
        } catch (IOException iox) {
            // On failure the event is never fired. The stream is still closed, and a failed close
            // is logged only in debug mode.
            log.exception(this, "run", iox, true);
            try {
                ostr.close();
            } catch (IOException cx) {
                if (CaptionDebug.TERMINAL.show())
                    log.message("Error writing to jinx from CaptionTerminal: "
                                + cx.getMessage());
            }
        }
    }
}

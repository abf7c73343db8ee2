package com.dormelio.groupware.whiteboard.responder;

import com.dormelio.groupware.whiteboard.InitializeWhiteboard;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.WhiteboardProtocol;
import com.dormelio.groupware.whiteboard.conference.ClientIdentification;
import com.dormelio.groupware.whiteboard.conference.ClientSendsScreenSynch;
import com.dormelio.groupware.whiteboard.conference.WhiteboardDataProcessor;
import com.dormelio.groupware.whiteboard.dataModel.Validator;
import com.dormelio.jinx.Channel;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelEvent;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.jinx.ClientEvent;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.ClientListener;
import com.dormelio.jinx.Connection;
import com.dormelio.jinx.DefaultProtocolResponder;
import com.dormelio.jinx.ShortList;

/**
 * Sends events to the Responder and Recorder parts of the Whiteboard
 */
public class WhiteboardResponder extends DefaultProtocolResponder implements ChannelDataListener,
    ChannelListener, ClientListener
{
  /** name of recorder client on the network */
  static final String RESPONDER_NAME = " Recorder ";

  /** Stored context to exchange state info */
  WhiteboardContext context;

  /** Cache of the previous client list */
  ClientList prevClients;

  /**
   * The listeners are registered before the context exists. Any exception while building the
   * context is swallowed, and it starts with no channel until channelStateChanged attaches one.
   */
  public WhiteboardResponder(WhiteboardProtocol protocol)
  {
    super(protocol);
    context = null;
    prevClients = null;
    setChannelListener(this);
    setChannelDataListener(this);

    //* -- builds an empty wbContext for recorder if nested within responder. --*/
    try {
      context = new WhiteboardContext(true, true); // For recorder only; master context

      context.setRegistryOnline(true);

      WhiteboardDataProcessor dataProcessor = new WhiteboardDataProcessor(context);
      dataProcessor.setChannel(null);
      context.setDataProcessor(dataProcessor);
      context.setConferenceUID(0L);
    } catch (Exception e) {
    }
  }

  /**
   * Passing the same list again does nothing, so this listener is never added twice to one list.
   * The listener moves from the old list to the new one, and null only detaches it.
   */
  public void setClientList(ClientList clients)
  {
    if (prevClients == clients)
      return;

    if(prevClients != null)
      prevClients.removeClientListener(this);

    this.prevClients = clients;

    /* Maintain the clients list. */
    if (clients != null) {
      context.setClientList(clients);
      InitializeWhiteboard.registerIntrinsicObjects(context);
      clients.addClientListener(this);

      // Registers this node's own address under the recorder ID and name.
      context.getIDProcessor().addClient(ShortList.get(clients.getMyAddress()), ClientIdentification.RECORDER_ID,
          RESPONDER_NAME);
    }
  }

  /**
   * Join this protocol to the specified connection.
   *
   * @param connection the connection to join to.
   */
  public void join(Connection connection, String chan)
  {
    // The client list is set before joining, so listener and ID registration are in place before
    // super.join runs.
    setClientList(connection.getClientList());
    super.join(connection, chan);
    context.setClientOnline(true);
  }

  /**
   * Leave this protocol from the current connection.
   */
  public void leave(String chan)
  {
    // This is the reverse of join: leave the channel, detach from the client list, then go offline
    // and stop the context's service.
    super.leave(chan);
    setClientList(null);
    context.setClientOnline(false);
    context.svcStop();
  }

  /**
   * Handle a newly added client. When the added client is this one, its
   * address is passed to the ID processor.
   *
   * @param e the event describing the addition.
   */
  @Override
  public void onAddClient(ClientEvent e)
  {
    if (e.isMe())
      // update IDprocessor for initialized Recorder
      context.getIDProcessor().setMyAddress(e.getAddress());
  }

  /**
   * Handle a newly removed client by marking the participant as offline.
   *
   * @param e the event describing the removal.
   */
  @Override
  public void onRemoveClient(ClientEvent e)
  {
    context.getDataExporter().offLineParticipant(new Short(e.getAddress()));
  }

  /** handle incoming channel data based on type of data */
  public void onChannelData(ChannelDataEvent e)
  {
    // Commands 3 and 8 are handled locally. Every other command goes to the data processor.
    switch (e.getCommand()) {
    case 3:
      ClientSendsScreenSynch synch = new ClientSendsScreenSynch(context);
      synch.setOnline(context.getIDProcessor().getMyId(), context.getConferenceUID(), RESPONDER_NAME);
      context.getDataProcessor().sendDirective((byte) 6, synch);
      break;
    case 8:
      Validator.validate("WhiteboardResponder.onlineValidation", context);
      break;
    default:
      context.getDataProcessor().onChannelData(e);
    }
  }

  /**
   * State 1 attaches the channel. The registry goes online and a sync is requested only once the
   * data processor reports all channels up. State 2 takes the registry offline and detaches the
   * channel. Other states are ignored.
   */
  @Override
  public void channelStateChanged(ChannelEvent e)
  {
    switch (e.getState()) {
    case 1:
      if (e.getSource() instanceof Channel)
        context.getDataProcessor().setChannel((Channel)e.getSource());
      if (context.getDataProcessor().areChannelsUp()) {
        context.setRegistryOnline(true);

        // Request a state sync.
        context.getDataProcessor().sendDirective((byte) 2, null);
      }
      break;

    case 2:
      context.setRegistryOnline(false);
      if (e.getSource() instanceof Channel)
        context.getDataProcessor().setChannel(null);
      break;
    }
  }
}

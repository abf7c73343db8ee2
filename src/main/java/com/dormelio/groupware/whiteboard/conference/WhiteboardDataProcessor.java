package com.dormelio.groupware.whiteboard.conference;

import com.dormelio.groupware.GroupwareDebug;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.comm.AbstractCommContainer;
import com.dormelio.groupware.whiteboard.dataModel.RegisteredTemplate;
import com.dormelio.groupware.whiteboard.dataModel.Validator;
import com.dormelio.groupware.whiteboard.interfaces.NeedContext;
import com.dormelio.groupware.whiteboard.interfaces.StreamableObject;
import com.dormelio.jinx.Channel;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.ConnectionEvent;
import com.dormelio.jinx.ConnectionListener;
import com.dormelio.jinx.JinxConnectionException;
import com.dormelio.jinx.ProtocolBuffer;
import com.dormelio.util.Debug;

import java.io.DataOutputStream;

public class WhiteboardDataProcessor
	implements ChannelDataListener, ConnectionListener {

	private WhiteboardContext context;
	private Channel commandChannel = null;
	private Channel dataChannel = null;
	private ClientList clients = null;

	class ChannelDataChangeUI implements Runnable {
		private ChannelDataEvent cde;
		public ChannelDataChangeUI(ChannelDataEvent e) {
			// The event is cloned because the caller keeps ownership of the original. run()
			// disposes only this copy.
			cde = (ChannelDataEvent) e.clone();
		}
		public void run() {
			processChannelData(cde);
			cde.dispose();
		}
	}

	public WhiteboardDataProcessor(WhiteboardContext con) {
		context = con;
	}

	public void setChannel(Channel chnl) {
		// A null channel disposes the queue but keeps the channel references.
		if (chnl == null) {
			dispose();
			return;
		}

		if (chnl.getName().equals("whiteboardCommand")) {
			commandChannel = chnl;
		}
		else if (chnl.getName().equals("whiteboardData")) {
			dataChannel = chnl;
			// Only the data channel's connection is listened to; connectionStatusChanged relies on
			// this.
			dataChannel.getConnection().addConnectionListener(this);
		}
		else {
			throw new RuntimeException("Unknown channel: " + chnl.getName());
		}

		// The queue is created once, by whichever channel is set first. Later calls reuse it.
		if (dataQueue == null) {
			dataQueue = new QueueBuffer("WhiteboardDataProcessor Data Queue",
					new OnChannelData(), false, context.getController() != null);
		}
	}

	public Channel getCommandChannel() {
		return commandChannel;
	}

	public Channel getDataChannel() {
		return dataChannel;
	}

	public boolean areChannelsUp() {
		return (commandChannel != null && commandChannel.isUp() &&
				dataChannel != null && dataChannel.isUp());
	}

	public void dispose() {
		if (dataQueue != null) {
			dataQueue.dispose();
		}
	}

	public void setClients(ClientList clients) {
		this.clients = clients;
	}

	/* ====================== */
	/* Process received data. */

	private QueueBuffer dataQueue = null;

	public void onChannelData(ChannelDataEvent e) {
		if (dataQueue != null) {
			// A clone is queued so the consumer thread owns it and disposes it after processing.
			// The flag is true only for events from the "whiteboardCommand" channel.
			dataQueue.addElement(e.clone(),
					e.getChannel().equals("whiteboardCommand"));
		}
	}

	class OnChannelData implements Runnable {
		public void run() {
			if (dataQueue == null) {
				return;
			}

			ChannelDataEvent e;
			// Drains the queue until it returns null. Throwable is caught per event so one bad
			// event cannot stop the rest from draining. Each event is disposed whether it
			// succeeded or failed.
			while ((e = (ChannelDataEvent) dataQueue.getNextElement()) != null) {
				try {
					Debug.lockEnter(this, "WhiteboardDataProcessor.onChannelData","DataModel", context.getDataModel());
					// Locks the data model per event. processInputStream takes the same monitor
					// again, which Java allows because monitors are reentrant.
					synchronized (context.getDataModel()) {
						if (GroupwareDebug.EVENTS.show()) {
							Debug.message(this, "onChannelData", e.toString());
						}
						processChannelData(e);
					}
					Debug.lockLeave(this, "WhiteboardDataProcessor.onChannelData","DataModel", context.getDataModel());
				}
				catch (Throwable t) {
					Debug.exception(WhiteboardDataProcessor.this, "OnChannelData", t, true);
				}
                finally {
                    e.dispose();
                }
			}
		}
	}

	private void processChannelData(ChannelDataEvent cde) {

		//Data channel directive for incoming DataBlock - specially handled
		// not before being read from the stream
		if (cde.getCommand() == 7) {
			context.getDataExporter().receiveData(cde);
		}
		// All modifications go through a single path
		else {
			WBInputStream wbInputStream = null;
			try {
				wbInputStream = WBInputStream.inputStreamFactory(context, cde);
				processInputStream(wbInputStream);
			}
			finally {
				try {
					wbInputStream.close();
				}
				catch (Exception e) {
				}
			}
		}
	}

	public void processInputStream(WBInputStream istr) {
		// Hold the data model lock until the whole stream has been processed.
		Debug.lockEnter(this, "WhiteboardDataProcessor.processInputStream", "DataModel", context.getDataModel());

		synchronized (context.getDataModel()) {
			try {
				// Reads templates one after another until the stream is empty, so a single event
				// can change several objects.
				while (istr.available() > 0) {
					RegisteredTemplate temp = context.getTemplateRegistry()
						.templateLocator(istr);

					if (temp != null) {

						// The stack dump is diagnostic only. Processing continues with the
						// context-less template.
						if (temp.getContext() == null) {
							Thread.currentThread();
							Thread.dumpStack();
						}

						//Incoming user data must be decoded in the context of the generating
						// template
						if (temp instanceof AbstractCommContainer) {
							((AbstractCommContainer) temp).streamToObject(istr);
						}
						else {
							Debug.error(
									"DataProcessor: data class not a CommContainer: "
											+ temp);
						}

					}
				}
			}
			catch (Exception ex) {
				// Any exception ends the rest of this stream. Objects already decoded from it stay
				// applied.
				StackTraceElement[] els = ex.getStackTrace();
				if (els != null && els.length > 0) {
					Debug.exception(this, "WhiteboardDataProcessor read stream exception:", ex, true, els[0].toString());
				}
				else {
					Debug.exception(this, "WhiteboardDataProcessor read stream exception:", ex, true);
				}
			}
		}
		Debug.lockLeave(this, "WhiteboardDataProcessor.processInputStream", "DataModel", context.getDataModel());
	}

	/* =============================== */
	/* Send command data to the network. */

	/**
	 * Send the directive message object associated with the given directive
	 * to the default target: 0 when this side is a client, -2 otherwise.
	 *
	 * @param directive the directive byte
	 * @param payload       the payload of the message
	 */
    public void sendDirective(byte directive, StreamableObject payload) {
		// Calls the single-target overload, which also handles the offline and own-address checks.
		short targets =
			context.isClient() ? (short) 0 :
					 (short) -2;

		sendDirective(directive, payload, targets);
	}

	/**
	 * Send the directive message object to each of the given targets. The
	 * payload is streamed only once and the buffer shared by all targets.
	 *
	 * @param directive the directive byte
	 * @param data      the payload of the message
	 * @param targets   the target addresses
	 */
	public void sendDirective(byte directive, StreamableObject data, short[] targets) {
		WBOutputStream ostr = null;
		ProtocolBuffer buffer = null;
		try {
			buffer = ProtocolBuffer.getInstance();
			ostr = new WBOutputStream(buffer.addPayload(), context);

			if (data instanceof NeedContext) {
				if (((NeedContext)data).getContext() == null) {
					Validator.logAlways(
					"WhiteboardDataProcessor(processChannelData) finds object: " + data +
							" needing a context, but with a NULL context");

					Thread.currentThread();
					Thread.dumpStack();
				}
			}

			if (data instanceof StreamableObject) {
				data.objectToStream(ostr);
			}

		}

		catch (Exception ex) {
			Debug.exception(this, "SendDirective", ex, true);
			return;
		}

		if (ostr != null) {
			try {
				ostr.close();
			} catch (Exception e) {}
		}

		// The payload was streamed once into the shared buffer, and every target's event uses that
		// buffer. The loop skips this side's own address, stops when offline, and sends nothing if
		// the client list is null.
		for (int i = 0; i < targets.length; i++) {
			if (!context.isOnline()) {
				return;
			}

			if (context.getClientList() != null &&
				targets[i] != context.getClientList().getMyAddress()) {
				ChannelDataEvent cde = ChannelDataEvent.getInstance(this, targets[i],
						directive, buffer);
				fireChannelData(cde, commandChannel);
			}
		}
		// The buffer is disposed only after every per-target event has been created and fired.
		buffer.dispose();
	}

	/**
	 * Send the directive message object associated with the given directive.
	 *
	 * @param directive the directive byte
	 * @param data      the payload of the message
	 * @param target    the target address
	 */

	public void sendDirective(byte directive, StreamableObject data, short target) {
		if (!context.isOnline()) {
			return;
		}

		// Never sends a directive to this side's own address.
		if (context.getClientList() != null &&
			target == context.getClientList().getMyAddress()) {
			return;
		}

		ChannelDataEvent cde = ChannelDataEvent.getInstance(this, target, directive);
		WBOutputStream ostr = null;
		try {
			ostr = new WBOutputStream(cde.write(), context);

			if (data instanceof NeedContext) {
				if (((NeedContext)data).getContext() == null) {
					Validator.logAlways(
					"WhiteboardDataProcessor(processChannelData) finds object: " + data +
							" needing a context, but with a NULL context");
					Thread.currentThread();
					Thread.dumpStack();
				}
			}

			if (data instanceof StreamableObject) {

				data.objectToStream(ostr);

			}
		}
		catch (Exception ex) {
			Debug.exception(this, "SendDirective", ex, true);
			return;
		}
		finally {
			if (ostr != null) {
				try {
					ostr.close();
				} catch (Exception e) {}
			}
		}

		fireChannelData(cde, commandChannel);
	}

	/**
	 * Send the simple directive specified. Uses no payload data.
	 *
	 * @param directive the directive
	 */
	public void sendDirective(byte directive) {
		sendDirective(directive, (StreamableObject)null);
	}



	/**
	 * Send the directive specified with a raw byte payload.
	 *
	 * @param directive the directive
	 * @param payload   the payload bytes
	 * @param target    the target address
	 */
	public void sendDirective(byte directive, byte[] payload, short target) {
		// Unlike the StreamableObject overloads, this sends without checking online state or the
		// own address.
		ChannelDataEvent cde = ChannelDataEvent.getInstance(this, target, directive);

		try {
			DataOutputStream ostr = cde.write();
			ostr.write(payload);
			ostr.close();
		}
		catch (Exception ex) {
			Debug.exception(this, "SendDirective", ex, true);
			return;
		}

		fireChannelData(cde, commandChannel);
	}


	/**
	 * Send a binary data block. Given, previously negotiated DataBlock, sends the block on
	 * the data channel
	 */
	public void sendNegotiatedData(DataBlock dataBlock, short target) {
		if (!context.isOnline()) {
			return;
		}

		// Uses command 7 on the data channel; the receiver routes it to the data exporter.
		ChannelDataEvent cde = ChannelDataEvent.getInstance(this, target,
				(byte) 7);
		try {
			DataOutputStream out = cde.write();
			dataBlock.objectToStream(out);
			out.close();
		}
		catch (Exception ex) {
			Debug.exception(this, "SendDirective", ex, true);
			return;
		}
		fireChannelData(cde, dataChannel);

	}

	protected void fireChannelData(ChannelDataEvent cde, Channel channel) {
		// When the channel is missing or down, the event is disposed and the message is dropped
		// silently.
		if (channel != null && channel.isUp()) {
			channel.onChannelData(cde);
		} else {
			cde.dispose();
		}
	}

	public int getDataChannelSpeed() {
		int speed = dataChannel.getConnection().getMaxXmitSpeed();
		// A negative maximum speed means no limit, reported as Integer.MAX_VALUE.
		if (speed < 0) {
			speed = Integer.MAX_VALUE;
		}

			return speed;
	}

	public void connectionStatusChanged (final ConnectionEvent event)
		throws JinxConnectionException {

		// Only status changes on the data channel's connection reach the exporter.
		if (event.getSource() == dataChannel.getConnection()) {
			context.getDataExporter().setChannelSpeed(event);
		}
	}

	public String getDataQueueStatistics() {
		if (dataQueue != null) {
		return dataQueue.toString();
		}
		else {
		 return "DataQueue not initialized";
		}
	}

}

package com.dormelio.groupware.appshare;

import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.DefaultProtocolResponder;
import com.dormelio.jinx.VCRFile;
import com.dormelio.util.Debug;
import com.dormelio.util.I18nMessage;
import com.dormelio.util.I18nText;

/**
 * The AppShareResponder class implements the appshare protocol logic.
 * <br><br>
 * All received messages are passed through the logic here in order to
 * track when appsharing starts and stops and to keep the incoming tile
 * stream decoded and synchronized.
 */
public final class AppShareResponder
  extends DefaultProtocolResponder
  implements ChannelDataListener, AppShareMessageHandler
{
	/** Receive window for sync points for data that we are receiving. */

	private ProtocolWindow recvWindow = new ProtocolWindow();

	/** Is the incoming appshare stream considered to be online? */

	private boolean online = false;

	/** Are we waiting for a flush acknowledgement to resync? */

	private boolean flushing = false;

	/** Decoder that we use for all incoming appshare data. */

	private AppShareTileDecoder decoder = null;

	/** Current decompressed tile buffer. */

	private AppShareTile decoderTile = null;

	/** I18n lookup utility. */

	private I18nText i18n = new I18nText(this);

	/** I18n messages used when creating recording index entries. */

	private I18nMessage modIcon = null;
	/**
	 * These messages are looked up lazily and then kept for every later start and stop.
	 */
	private I18nMessage startIdxType = null;
	private I18nMessage stopIdxType = null;
	private I18nMessage currentDetail = null;

   /**
    * Construct an AppShareResponder.
	*/

   public AppShareResponder()
   {
      // Each responder builds its own protocol instance with the default access settings.
      super(new AppShareProtocol());
      // Registers this object so that incoming channel messages arrive at onChannelData.
      setChannelDataListener(this);
   }

   //
   // ChannelDataListener interface
   //

   /**
    * Indicates that a message has been received from the network on behalf of
    * this protocol responder.
    *
    * @param e the ChannelDataEvent describing the incoming network message.
    */

   public void onChannelData(ChannelDataEvent e)
   {
		// Every message passes through the receive window before its handler runs. Ignored
		// commands still count toward acknowledgements, and handleStart resets the window only
		// after its own Start has been counted.
		AppShareMessage msg = AppShareMessage.construct(e, this);
		recvWindow.receive(msg); // do increment and possible ack insertion
		msg.dispatch(); // dispatch us to the appropriate AppShareMessageHandler
		                // method
   }

	// performs start processing
	// resets the synch window
	// creates and sends a start ack message

	/**
	 * Start command received from the presenter. Resets the receive window,
	 * acknowledges the start and sets up a fresh tile decoder.
	 */

	public void handleStart(final AppShareMessage.Start msg)
	{
		// ensure the presenter sent the message
      if (msg.getSender() != 0)
		{
			// Address 0 is treated as the presenter. A Start from any other sender is ignored.
			return;
		}

		// reset the receive window
		recvWindow.reset(msg.getWindowSize());

		// send a start ack
		AppShareMessage reply = new AppShareMessage.StartAck(msg.getCacheSize(),
		  msg.getWindowSize());

      // The acknowledgement echoes the presenter's cache and window sizes. Clearing flushing lets
      // a new session begin decoding even if an earlier resync was still pending.
      reply.send(msg.getSender(), this);
		online = true;
		flushing = false;

		// A fresh decoder per Start discards any history left from a previous session.
		decoder = new AppShareTileDecoder(-1, msg.getCacheSize(), msg.getBaseColour());
		decoderTile = new AppShareTile(0, 0, new int[256]);

		// The icon is shared with handleStop, and whichever handler runs first loads it.
		if (modIcon == null)
		{
			modIcon = i18n.getMessage("AppShareResponder.indexIcon");
		}

		if (startIdxType == null)
		{
			startIdxType = i18n.getMessage("AppShareResponder.indexStartType");
		}

		// The detail is kept so that the stop index entry carries the same detail as this start.
		currentDetail = msg.getDetail();
		VCRFile.IndexEntry indexEntry = new VCRFile.IndexEntry(modIcon, startIdxType, currentDetail);
		fireNotableEventListeners("recording.index", indexEntry);
	}

	/**
	 * StartAck command received. Responds by sending a Stop command to the
	 * presenter.
	 */

	public void handleStartAck(final AppShareMessage.StartAck msg)
	{
		// send a stop
		AppShareMessage reply = new AppShareMessage.Stop();
      // The reply always goes to address 0, whoever sent the acknowledgement.
      reply.send((short) 0, this);
	}

	/**
	 * Stop command received. Takes the stream offline, discards the decoder
	 * and records a stop index entry.
	 */

	public void handleStop(final AppShareMessage.Stop msg)
	{
		// Once offline, handleScreenData drops all data until the next Start.
		online = false;
		flushing = false;

		decoderTile = null;
		if (decoder != null)
		{
			decoder.purgeHistory();
			decoder = null;
		}

		if (modIcon == null)
		{
			modIcon = i18n.getMessage("AppShareResponder.indexIcon");
		}

		if (stopIdxType == null)
		{
			stopIdxType = i18n.getMessage("AppShareResponder.indexStopType");
		}

		VCRFile.IndexEntry indexEntry = new VCRFile.IndexEntry(modIcon, stopIdxType, currentDetail);
		// The detail is cleared after the entry is built, so a Stop without a preceding Start
		// records a null detail.
		currentDetail = null;
		fireNotableEventListeners("recording.index", indexEntry);
	}

	/**
	 * Flush data received from presenter. Respond with appropriate message.
	 */

	public void handleFlush(AppShareMessage.Flush msg)
	{
		AppShareMessage reply = new AppShareMessage.FlushAck();
      reply.send(msg.getSender(), this);
	}

	/**
	 * FlushAck data received from presenter. Mark start of presents screen
	 * data.
	 */

	public void handleFlushAck(AppShareMessage.FlushAck msg)
	{
		// A FlushAck only matters while a resync this responder asked for is pending. Stray
		// acknowledgements are ignored.
		if (!flushing)
		{
			return;
		}

		if (decoder != null)
		{
			// Purging history makes decoding restart from the presenter's fresh data instead of
			// the broken state.
			decoder.purgeHistory();
		}

		flushing = false;
	}

	/**
	 * Tile updates received from the presenter. The data is run through the
	 * decoder to keep its history in step with the presenter.
	 */

	public void handleScreenData(AppShareMessage.ScreenData msg)
	{
		// can't decode anything until we're resync'ed
		if (!online || flushing)
		{
			// Data arriving offline or mid-resync would be decoded against stale history, so it is
			// discarded.
			return;
		}

		// fetch the array of compressed bytes
		byte[] data = msg.getTileData();

		// shouldn't happen, but play it safe
		if (data == null)
		{
			return;
		}
		if (decoder == null)
		{
			return;
		}
		if (decoderTile == null)
		{
			return;
		}

		try
		{
			// decompress the compressed packet (into decoderTile)
			int start = 0;
			int nBytes;

			do
			{
				// Each call decodes one tile definition and returns the bytes it consumed. A count
				// of zero or less ends the packet and keeps the loop finite.
				nBytes = decoder.decodeTileDefn(data, start, data.length, null,
				  decoderTile);

				if (nBytes <= 0)
				{
					break;
				}

				start += nBytes;
			} while (true);
		}
		catch (Throwable t)
		{
			// Pop off an error message, then resync.
			Debug.error(this, "handleScreenData", "Exception processing message " + msg + "\n" + Debug.getStackTrace(t) + "\nResetting decoder and resynchronizing.");
			// Any failure asks the presenter to flush. Screen data is then skipped until the
			// matching FlushAck purges the decoder history.
			AppShareMessage whine = new AppShareMessage.Flush();
			whine.send((short) 0, this);
			flushing = true;
		}
	}

	/**
	 * Control message received. Control given to us is released right away.
	 */

	public void handleControl(AppShareMessage.Control msg)
	{
		// see if the control message was addressed to us or not
		if (msg.getUser() == connection.getAddress())
		{
			// release control to the sender and the presenter
			AppShareMessage reply;

			// The release goes to the sender. A presenter that did not send the control message
			// gets a second copy, so a sender of 0 receives only one.
			reply = new AppShareMessage.Release();

			reply.send(msg.getSender(), this);

			if (msg.getSender() != 0)
			{
				reply.send((short) 0, this);
			}
		}
	}

	/**
	 * Window size change (flow control adjust) message received.
	 */

	public void handleWindowChange(AppShareMessage.WindowChange msg)
	{
		// Only the presenter may resize the receive window.
		if (msg.getSender() != 0)
		{
			return;
		}

		// Change the receive window size, then send acknowledgement to
		// the presenter.

		int newSize = msg.getWindowSize();
		// The window takes the new size before the acknowledgement goes out.
		recvWindow.sync(msg.getSender(), this, newSize);

		// The acknowledgement names the command it answers along with the size it applied.
		AppShareMessage reply = new AppShareMessage.ChangeAck(msg.getCommand(), newSize);
      reply.send(msg.getSender(), this);
	}

	/**
	 * Cache resize message received. Echo the new size back to the presenter.
	 */

	public void handleCacheChange(AppShareMessage.CacheChange msg)
	{
		// The received cache size is sent back to the presenter at address 0.
		AppShareMessage reply = new AppShareMessage.CacheChange(msg.getCacheSize());
      reply.send((short) 0, this);
	}

	//
	// Message sending interface
	//

	/**
	 * Send A generic message to the AppShareing channel.
	 */

	public void sendMessage(ChannelDataEvent msg)
	{
		// All outgoing messages use the channel that AppShareProtocol defined.
		sendDataOnChannel(AppShareProtocol.CHANNEL, msg);
	}

   //
   // Unhandled command message methods.
   //

   public void handleFront(final AppShareMessage.Front msg) {}
   /**
    * These commands, including handleFront above, are accepted and ignored by this responder.
    */
   public void handleRefresh(final AppShareMessage.Refresh msg) {}
   public void handleAOIMove(final AppShareMessage.AOIMove msg) {}
   public void handleAOIRemove(final AppShareMessage.AOIRemove msg) {}
   public void handleAOIAdd(final AppShareMessage.AOIAdd msg) {}
   public void handleScreenDataAck(final AppShareMessage.ScreenDataAck msg) {}
   public void handleCursor(final AppShareMessage.Cursor msg) {}
   public void handleRelease(final AppShareMessage.Release msg) {}
   public void handleRevoke(final AppShareMessage.Revoke msg) {}
   public void handleMouseMove(final AppShareMessage.MouseMove msg) {}
   public void handleMouseDown(final AppShareMessage.Mouse msg) {}
   public void handleMouseUp(final AppShareMessage.Mouse msg) {}
	public void handleMouseDrag(final AppShareMessage.Mouse msg) {}
   public void handleMouseClick(final AppShareMessage.Mouse msg) {}
   public void handleKey(final AppShareMessage.Key msg) {}
   public void handleSubscribe(final AppShareMessage.Subscribe msg) {}
   public void handleStatus(final AppShareMessage.Status msg) {}
   public void handleChangeAck(final AppShareMessage.ChangeAck msg) {}
	public void handleRemoteStart(final AppShareMessage.RemoteStart msg) {}
	public void handleRemoteReply(final AppShareMessage.RemoteReply msg) {}
	public void handleScrollWheel(final AppShareMessage.ScrollWheel msg) {}
	public void handleResolutionChange(final AppShareMessage.ResolutionChange msg) {}
}

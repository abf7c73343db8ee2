package com.dormelio.groupware.video;

import com.dormelio.framework.imps.Imps;
import com.dormelio.framework.imps.ImpsAvailableListener;
import com.dormelio.groupware.imps.FollowTheSpeakerAPI;
import com.dormelio.groupware.imps.FollowTheSpeakerListener;
import com.dormelio.jinx.Channel;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.Connection;
import com.dormelio.jinx.ConnectionClass;
import com.dormelio.jinx.DefaultProtocolResponder;
import com.dormelio.util.log.Logger;
import com.google.inject.Inject;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * VideoResponder
 */
public class VideoResponder extends DefaultProtocolResponder implements ChannelDataListener, FollowTheSpeakerListener,
        ImpsAvailableListener<FollowTheSpeakerAPI> {

    private static final int MAX_FILMERS_LIMIT = 9; // max filmers (excl. moderator)

	/** Current mode */
	enum Following {SPEAKER, MODERATOR};


	/** Viewer entry */
	class View {
		public short addr;
		public String name;
		public boolean isFilmer;
		public boolean isTalker;
		/**
		 * An index of -1 means the view has not been placed in the views array.
		 */
		public int index = -1;

		/** construct a new view */
		public View(short addr, boolean isFilmer, boolean isTalker) {
			this.addr = addr;
			this.isFilmer = isFilmer;
			this.isTalker = isTalker;
			ClientInfo ci = null;
			if (clients != null)
				ci = clients.get(addr);
			name = ((ci == null) ? "UNKNOWN" : ci.getDisplayName());
			name += "(" + addr + ")";
		}
	}

	/** Clients on the channel */
	private ClientList clients = new ClientList(null);
	/** Current view definitions */
	private View[] views = new View[MAX_FILMERS_LIMIT + 2]; // filmers and talker slots
	/** If true, then running in recorder mode */
	private boolean isRecorder = true;
	/** if true then we are connected to channel already */
	private boolean isConnected = false;
	/** Current following mode */
	private Following following = Following.SPEAKER;

	private FollowTheSpeakerAPI followApi;

	private Logger logger;

	/** Construct a new test responder */
	public VideoResponder() {
		super(new VideoProtocol());
		setChannelDataListener(this);
	}
	
    @Inject
    public void initImps(Imps imps) {
        imps.addImpsAvailableListener(this, FollowTheSpeakerAPI.class);
        followApi = imps.findBest(FollowTheSpeakerAPI.class);
    }
    
    @Inject
    public void initLogger(Logger logger) {
        this.logger = logger;
    }
    
    /*
     ***********************************************************************************************
     *                                   Implements FollowTheSpeakerListener
     ***********************************************************************************************
     */

	/**
	 * Speaker changed to new primary
	 * @param newSpeaker short
	 */
	public void speakerChanged(short newSpeaker) {
		// While following the moderator, speaker changes are ignored and the main view is set only
		// by command 20.
		if (following != Following.SPEAKER)
			return;

		if (newSpeaker == (short)32769) {
			// no speaker mode
			View view = views[0];
			if (view != null)
				view.isTalker = false;
			return;
		}

		View view = findView(newSpeaker);
		if (view == null) {
			// not found, add to list
			view = new View(newSpeaker, false, true);
			// The new speaker takes the first free slot. When all MAX_FILMERS_LIMIT + 2 = 11 slots
			// are taken, the speaker gets no view.
			for (int i = 0; i < views.length; ++i) {
				if (views[i] == null) {
					views[i] = view;
					view.index= i;
					break;
				}
			}
			if (view.index == -1) {
				// too many displays -- no view
				return;
			}
		} else {
			if (view.index == 0)
				// currrent already fullscreen.
				return;
		}

		view.isTalker = true;
		setMainView(view, true);
	}

	/**
	 * Find view with given addr
	 * @param addr short
	 * @return View
	 */
	private VideoResponder.View findView(short addr) {
		for (int i = 0; i < views.length; ++i) {
			// Occupied slots are always packed from slot 0, because every add fills the first null
			// slot and every removal shifts later slots down. So the first null slot ends the
			// search.
			if (views[i] == null)
				return null;
			if (views[i].addr == addr)
				return views[i];
		}
		return null;
	}

	/**
	 * Make the given view the main view
	 * @param view View
	 * @param announce boolean
	 */
	private void setMainView(View view, boolean announce) {
		if (view.index == 0)
		    // already fullscreen
			return;

		// When the current main view is a filmer it swaps into the promoted view's old slot and
		// stops being the talker. Otherwise the old main view is dropped: the slots after the
		// promoted view shift down one, then slot 0 is overwritten. For example, [T, A, B, C]
		// promoting B gives [T, A, C, null], then [B, A, C, null].
		if (views[0].isFilmer) {
		    // replace with filmer
			views[view.index] = views[0];
			views[view.index].index = view.index;
			views[view.index].isTalker = false;
		} else {
		    // move all views >= old slid down
			for (int i = view.index + 1; i < views.length; ++i) {
				views[i - 1] = views[i];
				if (views[i - 1] != null)
					views[i - 1].index = i - 1;
			}
			views[views.length - 1] = null;
		}
		views[0] = view;
		view.index = 0;
		if (announce)
			announceMainView();
	}

	/**
	 * Add a filmer to the views
	 * @param addr short
	 */
	private void addFilmer(short addr) {
		View view = findView(addr);

		if (view == null) {
		    for (int i = 0; i < views.length; ++i) {
				if (views[i] == null) {
				    // new view
				    view = new View(addr, true, false);
					view.index = i;
					if (VideoDebug.RESPONDER.show())
	                    logger.message(this, "addFilmer", "Adding " + view.name + " in slot " + view.index);

					views[i] = view;
					if (i == 0) {
						announceMainView();
					}
					return;
				}
			}

			if (VideoDebug.RESPONDER.show())
	            logger.message(this, "addFilmer", "No slots available for " + addr);
		} else {
			if (VideoDebug.RESPONDER.show())
	            logger.message(this, "addFilmer", view.name + " is already filming.");
			view.isFilmer = true;
			if (view.index == 0) {
				// must set the fullscreen filmer again.
				announceMainView();
			}
		}
	}

	/**
	 * Remove a filmer from the views
	 * @param addr short
	 */
	private void removeFilmer(short addr) {
		View view = findView(addr);
		if (view != null) {
			view.isFilmer = false;
			// A view that is still the talker keeps its slot and only loses its filmer flag.
			if (view.isTalker)
			    // was a talker and still is
				return;

			if (VideoDebug.RESPONDER.show())
	            logger.message(this, "removeFilmer", "Removing " + view.name + " in slot " + view.index);

			// move all views >= old slid down
			for (int i = view.index + 1; i < views.length; ++i) {
				views[i - 1] = views[i];
				if (views[i - 1] != null)
					views[i - 1].index = i - 1;
			}
			views[views.length - 1] = null;

			// The removed view still holds its old index after the shift, so 0 here means the main
			// view left. Whatever shifted into slot 0 becomes the new main view.
			if (view.index == 0) {
				// must set the fullscreen view again
				// if there is not a "none" state
				if (views[0] != null)
					announceMainView();
			}
		}
	}

	/**
	 * Announce the current main view
	 */
	private void announceMainView() {
		View view = views[0];
		if (view == null)
			return;

		if (VideoDebug.RESPONDER.show())
	        logger.message(this, "announceMainView", "Switching main view to " + view.name);

		byte[] mainFilmer = new byte[2];
		// The address is sent as two bytes, high byte first, which is the order readShort expects
		// on receipt. For example, address 0x0102 is sent as {0x01, 0x02}.
		mainFilmer[0] = (byte)(view.addr >> 8);
		mainFilmer[1] = (byte)(view.addr);
		
		ChannelDataEvent cde =
			ChannelDataEvent.getInstance(this, (short)0, (byte)20, mainFilmer);

		Channel chnl = (Channel)channels.get(0);
		chnl.onChannelData(cde, (byte)1);
	}

	/**
	 * Get the maximum report transmit speed from the last time we got an
	 * upstream notification from the server or 0 if there is not such a thing.
	 * 
	 * @return int
	 */
	private int getMaxXmitSpeed() {
		Connection connection = clients == null ? null : clients.getConnection();
		int xmitSpeed = 0;
		
	    if(connection != null) {
	        xmitSpeed = connection.getMaxXmitSpeed();
	        // if the server doesn't provide data, we set it
	        // to a fixed default.
	        if(xmitSpeed < 0) {
	            // A negative speed from the connection is replaced by a 10,000,000 default, so
	            // only a missing connection yields 0.
	            xmitSpeed = 10000000;
	        }
	    }
	    
	    return xmitSpeed;
	}
	
	/* (non-Javadoc)
	 * @see com.dormelio.jinx.DefaultProtocolResponder#join(com.dormelio.jinx.Connection, java.lang.String)
	 */
	@Override
	public void join(Connection connection, String channel) {
		super.join(connection, channel);
		try {
			clients = connection.getClientList();
			isConnected = true;

			if (followApi != null)
			    followApi.addFollowTheSpeakerListener(this);

			// if the number 1 on the channel is "me",
			// assume I'm that recorder.
			ClientInfo ci = clients.get((short)1);
			// The client is treated as the recorder only when client 1 exists and is this client.
			// Any failure while joining also leaves it treated as the recorder.
			isRecorder = ci != null && ci.isMe();
			
		} catch (Exception ex) {
		    System.out.println("VideoResponder.join: Connection: " + connection + ", channel: " + channel +
		            ", clients: " + clients);
			System.err.println("VideoResponder.join, cannot instantiate test responder");

			// definitely not a normal client.
			isRecorder = true;
		}
	}

	/* (non-Javadoc)
	 * @see com.dormelio.jinx.DefaultProtocolResponder#leave(java.lang.String)
	 */
	@Override
	public void leave(String channel) {
		super.leave(channel);
		if (followApi != null)
		    followApi.removeFollowTheSpeakerListener(this);
		isConnected = false;
	}

	/* (non-Javadoc)
	 * @see com.dormelio.jinx.ChannelDataListener#onChannelData(com.dormelio.jinx.ChannelDataEvent)
	 */
	public void onChannelData(ChannelDataEvent cde) {
		Channel chnl = (Channel)channels.get(0);
		int cmd = cde.getCommand();
		DataInputStream istr = null;

		try {
			istr = cde.read();

			if (cmd >= 32) {

                if ((cmd & 8) != 0) {
					// new member
					ChannelDataEvent cde2 =
						ChannelDataEvent.getInstance(this, (short)0, (byte)18);

					chnl.onChannelData(cde2, (byte)1);
				}

			} else if (cmd == 3) {
				// show filmer
				short who = istr.readShort();
				if (VideoDebug.RESPONDER.show())
		            logger.message(this, "onChanelData", "Grant floor to " + who);
	            addFilmer(who);

			} else if (cmd == 4) {
				// remove filmer
				short who = istr.readShort();
				if (VideoDebug.RESPONDER.show())
		            logger.message(this, "onChanelData", "Revoke floor from " + who);
	            removeFilmer(who);

			} else if (cmd == 20) {
				if (following == Following.MODERATOR) {
					// switch to moderator's view
					short mainFilmerAddr = istr.readShort();
					View view = findView(mainFilmerAddr);
					if (view != null)
						setMainView(view, false);
				}

			} else if (cmd == 22) {
				// set to follow mode
				following = (istr.readBoolean() ? Following.MODERATOR : Following.SPEAKER);
				if (VideoDebug.RESPONDER.show())
	                logger.message(this, "onChannelData", "switching follow mode to " + following);

			} else if (cmd == 11) {
			    byte quality;
			    
			    // if we are recorder, then we will leave at default max bit-rate.
			    if (isRecorder) {
			        quality = 7;
			    } else {
			        int xmitSpeed = getMaxXmitSpeed();

			        if (xmitSpeed >= ConnectionClass.LAN.getXmitBandwidth()) {
			            quality = 7;
			        } else if (xmitSpeed >= ConnectionClass.BROADBAND.getXmitBandwidth()) {
			            quality = 9;
			        } else {
			            quality = 5;
			        }
			    }
			    
				// set max bit rate and frame rate and start sending
		        ChannelDataEvent cde2 =
	                    ChannelDataEvent.getInstance(this, (short)0, quality);
				// The quality command is sent before the frame-rate command (19, 30 frames) on the
				// same channel.
				chnl.onChannelData(cde2, (byte)1);

				byte[] frameRate = new byte[1];
				frameRate[0] = 30;
				cde2 = ChannelDataEvent.getInstance(this, (short)0, (byte)19, frameRate);
				chnl.onChannelData(cde2, (byte)1);
			}
		} catch (IOException ioe) {
            logger.exception(this, "onChannelData", ioe, true);
			
		} finally {
			try {
				// Any failure while closing is ignored, including when istr was never set because
				// read() failed.
				istr.close();
			} catch (Throwable t) {
			}
		}
	}

	public void available(FollowTheSpeakerAPI instance) {
	    followApi = instance;
	    
	    // Before the channel is joined, the listener is only stored here; join registers it later.
	    if (isConnected)
	        followApi.addFollowTheSpeakerListener(this);
	}

    
    public void removed(FollowTheSpeakerAPI instance) {
        instance.removeFollowTheSpeakerListener(this);
        followApi = null;
    }
}

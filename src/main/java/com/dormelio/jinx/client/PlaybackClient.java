package com.dormelio.jinx.client;

import com.dormelio.jinx.Client;
import com.dormelio.jinx.VCRFile;
import com.dormelio.util.Debug;
import com.dormelio.util.event.DataProvider;
import com.dormelio.util.event.URLFillErrorListener;
import com.dormelio.util.log.ExTRASupport;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * This class implements the client side of a connection to a set of 
 * recorded messages, allowing the client interface to function against
 * a virtual server.
 */

public class PlaybackClient extends Client {
    /**
     * active becomes true after a successful play(URL, ...) and nothing in this class sets it
     * back, so later calls to that method return without opening anything.
     */
    private boolean          active;
    private PlaybackConnector pc;
    
    /**
     * Construct an inactive playback client.
     */

    public PlaybackClient() {
        active = false;
        // The connector exists from the start, so that playback listeners can be added before
        // play(URL, ...) gives it its source.
        pc = new PlaybackConnector();
    }
    
    /**
     * Dispose of the component, disconnecting any exception listening for
     * the playback recording file.
     */

    protected void finalize() throws Throwable {
        // dispose() checks pc for null, so calling it here after an explicit dispose() does
        // nothing a second time.
        try {
            dispose();
        } finally {
            super.finalize();
        }
    }

    /**
     * Dispose of the component, disconnecting any exception listening for
     * the playback recording file.
     */

    public void dispose() {
        if (pc != null) {
            // Undoes the addExceptionListener() call in play(URL, ...). Once pc is null, the
            // playback controls below throw NullPointerException.
            ExTRASupport.removeExceptionListener(pc);
            pc = null;
        }
    }
    
    /**
     * Provide an indication that this client is not a real-time transmission
     * instance, but is instead a playback of a recording.
     * 
     * @return true, since this instance is always for a playback.
     */
    
    public boolean isPlayback() { return true; }

    /** Whether the participants' names are hidden in this playback. */
    private boolean obfuscatingNames = false;

    /**
     * Hide the participants' names in this playback from here on.
     */
    public void setObfuscatingNames() { obfuscatingNames = true; }

    public boolean isObfuscatingNames() { return obfuscatingNames; }

    public Type getConnectionType() { return Type.PLAYBACK_CLIENT; }
    
    /**
     * Open a new recorded message set from a given URL, on a current thread
     * context.  This method functions as a binding between a set of recorded 
     * messages and the message processing thread for this connector.
     *
     * @param source   the destination specification of the recording to play.
     * @param ufel  the fill error listener to call back if recording access
     *              via a URL generates an error.
     */

    public void play(URL source, URLFillErrorListener ufel) 
        throws MalformedURLException, PlaybackException {
        if (active) {
            return;
        }

        // If setSource() throws, connector and active are unchanged.
        if (pc == null) {
            pc = new PlaybackConnector();
        }
        pc.setSource(source, ufel);
        connector = pc;
        ExTRASupport.addExceptionListener(pc);
        setConferenceName(pc.getConferenceName());
        
        try {
            // On failure connector is cleared, but pc and its exception listener remain until
            // dispose().
            connector.addMessageListener((byte) 0, this);
        } catch (Exception ex) {
            Debug.exception(this, "play", ex, true);
            connector = null;
            return;
        }

        // The connection listener is attached only once the message listener is in place.
        connector.addConnectionListener(this);
        active = true;
    }

    /**
     * Set the play state to commence recorded message delivery.
     */

    public void play() {
        // This and the other controls use pc without a null check, so they require a prior
        // play(URL, ...) and no dispose() since.
        pc.play();
    }
    
    /**
     * Pause the delivery of any new messages, if not already paused.
     */

    public void pause() {
        pc.pause();
    }

    /**
     * Stop the delivery of any new messages.
     */

    public void stop() {
        pc.stop();
    }

    /**
     * Reset the playback connector.
     */

    public void reset() {
        pc.reset();
    }

    /**
     * Set a rate multiplier for the playback, determining how fast to play
     * the messages relative to their original latencies.  A value of zero
     * indicates that messages should be sent as if sent immediately to the 
     * network and throttled only by any bandwidth limits.
     *
     * @param rate  the rate multiplier applied to the recording time.  A value
     *              of 1.0 plays the recording at normal speed, with 0 causing
     *              no artificial timing changes, and larger values stretching
     *              out the recording time between messages.
     */

    public void setRate(float rate) {
        pc.setRate(rate);
    }

    /**
     * Request that message compression be enabled or disabled for the
     * playback connector.
     *
     * @param enabled  true to request that compression be used, false to
     *                 disable it.
     */

    public void setCompressionEnabled(boolean enabled) {
        pc.setCompression(enabled);
    }

    /**
     * Report if the playback connector is compressing messages.
     *
     * @return true if compression is presently enabled, or false if it is not.
     */

    public boolean isCompressionEnabled() {
        return pc.isCompressing();
    }

    /**
     * Return a data provider that can supply the recording index for the
     * current playback.
     *
     * @return a data provider for the recording index, or null if no
     *         playback connector exists.
     */

    public DataProvider getRecordingIndexProvider() {
        // Unlike the playback controls, the index accessors and URL listener methods return
        // quietly when there is no connector.
        if (pc == null) {
            return null;
        } 

        return pc.getRecordingIndexProvider();
    }
    
    public VCRFile.IndexEntry[] getRecordingIndex() {
        if (pc == null) {
            return null;
        }
        
        return pc.getRecordingIndex();
    }
    
    public void addURLFillErrorListener(URLFillErrorListener l) {
        if (pc == null) {
            return; //can't get events without PlaybackConnector to send them
        }
        
        pc.addURLFillErrorListener(l);
    }

    public void removeURLFillErrorListener(URLFillErrorListener l) {
        if (pc == null) {
            return; //can't get events without PlaybackConnector to send them
        }
        
        pc.removeURLFillErrorListener(l);
    }
    
    /**
     * Add a listener to notify of playback events, including the marker 
     * crossings identified in the source file when it was recorded.
     *
     * @param lst the playback event listener.
     *
     * @see PlaybackEvent
     * @see PlaybackListener
     */
    
    public void addPlaybackListener(PlaybackListener lst) {
        pc.addPlaybackListener(lst);
    }

    /**
     * Remove a playback message listener previously attached to this connector
     * using the <code>addPlaybackListener()</code> method, when it is no 
     * longer expected to receive new event data instances.
     *
     * @param lst the playback event listener.
     *
     * @see PlaybackEvent
     * @see PlaybackListener
     */
    
    public void removePlaybackListener(PlaybackListener lst) {
        pc.removePlaybackListener(lst);
    }
}

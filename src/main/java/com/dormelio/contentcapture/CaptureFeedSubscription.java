package com.dormelio.contentcapture;

import java.awt.Dimension;
import java.io.IOException;

/**
 * Interface through which a capture feed communicates with the client
 * connection that subscribes to it.
 */
public interface CaptureFeedSubscription extends CaptureTextSubscriber
{
    // Returns the CaptureClientConnection object being used for
    // communication with the remote endpoint.
    CaptureClientConnection getConnection();

    // Returns the name of the CaptureFeed object that created this
    // CaptureFeedSubscription object.
    String getFeedName();

    // Returns the index assigned to the CaptureFeed object that created this
    // CaptureFeedSubscription object.
    short getFeedIndex();

    // TEXT FEEDS METHODS

    // Returns whether text data is pending for this subscription.
    boolean hasText();

    // sends a message when text is updated in model
    void setText(short feedIndex, String text, boolean isPartial) throws IOException;

    //receive text data stored in model
    byte[] getText();

    // END TEXT FEEDS METHODS

    // Returns whether a tile is pending for this subscription.
    boolean hasTile();

    // TITLE METHODS

    // Sets the desktop title.
    void setTitle(String title) throws IOException;

    // Emits the desktop title to the remote endpoint.
    void emitTitle(String title) throws IOException;

    // END TITLE METHODS

    // AUDIO FEEDS METHODS

    // Returns whether audio data is pending for this subscription.
    boolean hasAudio();

    // sends a message when audio feed is updated in model
    void sendAudio(short feedIndex, byte[] data, long timestamp) throws IOException;

    //receive audio date stored in model
    byte[] getAudio();

    // Sends an audio control message for the given feed.
    void sendAudioControl(short feedIndex, boolean enabled, long timestamp);

    // END AUDIO FEEDS METHODS

    // RECEIVE - SEND DATA

    void replayTiles();

    /**
     * The feed index is a Java short, the same type returned by getFeedIndex() and passed to
     * setText() and sendAudio(), so it covers only -32768 to 32767. A caller holding a wider index
     * must narrow it before calling, and narrowing silently wraps values outside that range.
     */
    void conditionFeed(short feedIndex, byte[] fileds);

    // END OF RECEIVE - SEND DATA

    void receiveFeedMode();

    /**
     * Neither mode call takes an argument or returns a value, so whichever mode was selected last
     * can only be kept in the implementing object's state. Nothing here prevents calling both, or
     * calling either more than once.
     */
    void monitorFeedMode();

    // Notifies the CaptureFeedSubscription object that the corresponding
    // remote endpoint is unsubscribing from the CaptureFeed object.  Any open
    // emit streams tied to the feed subscription should be closed, and the
    // CaptureFeedSubscription object should not used after this method finishes
    // executing.
    void endSubscription();

    // Sets the CaptureTile object describing the current tile.
    void setTile(CaptureTile tile);

    // Returns the new title assigned to the parent feed's desktop.  If this
    // method returns non-null, the desktop's title should be updated with the
    // string that is returned by this method.
    String getNewTitle();

    // Returns the current desktop title being stored internally in this object.
    // If the desktop title has been changed by the application but not yet sent
    // to the browser, this method will return null.
    String getCurrentTitle();

    // Returns a boolean indicating whether the desktop title has been changed
    // by the application and not been sent yet to the remote display.
    boolean hasTitle();

    /**
     * Pairs with setSizeChanged(Dimension) and clearSizeChanged() below. A size stored by
     * setSizeChanged() is pending until clearSizeChanged() discards it, so this check is only
     * meaningful between those two calls.
     */
    boolean hasSizeChanged();

    // Sets the encoding used for the current tile.
    void setEncoding(byte encoding);

    // Sets the new size of the desktop to "newSize".  This method is called
    // when the user has resized the desktop.  Calling clearSizeChanged()
    // clears the desktop size stored internally by this object.
    void setSizeChanged(Dimension newSize);

    // Clears the desktop size stored internally by this object.
    void clearSizeChanged();

    // Marks the current tile as requiring repainting.  The repainting may be
    // performed either by repeating the current tile, or by conditioning a new
    // version of the current tile.  If the parameter "fullRepaint" is true,
    // then the entire visible area should be repainted.  If "fullRepaint" is
    // false, then only the incremental changes to the current tile should be
    // repeated or recalculated.
    boolean requestRepaint(boolean fullRepaint);

    // Marks the current tile as requiring repainting.  The repainting may be
    // performed either by repeating the current tile, or by conditioning a new
    // version of the current tile.  Incremental repainting is not requested for
    // repainting.
    boolean requestRepaint();

    // Returns the size of the current tile.
    Dimension getImageSize();

    // Returns a byte buffer containing the tile bytes for the current tile
    // and the given payload index.
    byte[] getTileBytes(long payloadIndex) throws IOException;

    // Starts the stream that writes tile payload data to the remote endpoint.
    void startOutput();

    // Tests whether unsent activity data has been received.
    boolean hasActivity();

    // Marks recently noted tile activity as having been queued as an outbound
    // message.
    void activityNoted();

    // Acknowledges that all previously queued tile activity has been delivered.
    void activityAcknowledged();

    // Tests whether a client is waiting on an end-of-frame marker payload.
    boolean notifyEndOfFrame();

    // Sets the notification flag that indicates a client is waiting on an
    // end-of-frame marker payload.
    void setNotifyEndOfFrame(long depthChange);

}

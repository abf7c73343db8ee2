package com.dormelio.groupware.module.contentcapture;

import com.dormelio.contentcapture.CaptureAudioEvent;
import com.dormelio.contentcapture.CaptureClientConnection;
import com.dormelio.contentcapture.CaptureFeedSubscription;
import com.dormelio.contentcapture.CaptureLogicalImageRoot;
import com.dormelio.contentcapture.CaptureTextSubscriber;
import com.dormelio.contentcapture.CaptureTile;
import com.dormelio.contentcapture.ContentCapture;
import com.dormelio.contentcapture.ContentCaptureIOPacketUtils;
import com.google.inject.Inject;

import java.awt.Dimension;
import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;
import java.util.Vector;

/**
 * Keeps track of the delivery status of one feed of one type for one client.
 */
public class CaptureFeedSubscriptionImpl implements CaptureFeedSubscription,
	CaptureTextSubscriber {
    /** Iff true, shows debug prints. */
    public static final boolean DEBUG_FEED_SUBSCRIPTION = false;

    // Helper for audio control events
    private static final byte[] NO_BYTES = new byte[]{};

    // Capture chunking
    private static final int TEXT_BLOCK_SIZE = 200;

    // Subscriber variables
    private boolean activityNoted = true;
    private ContentCapture contentCapture = null;
    private CaptureClientConnection connection;
    private HashSet<Short> currentTalkers = new HashSet<Short>();
    private String currentTitle = null;
    private String feedName;
    private short feedIndex;
    private boolean hasActivity = false;
    private CaptureLogicalImageRoot imageRoot = null;
    private Dimension imageSize = new Dimension(1, 1);
    private boolean notifyEndOfFrame = false;
    private boolean requestRepaint = false;
    private LinkedList<TextQueueElement> textQueue = null;
    private LinkedList<CaptureAudioEvent> audioEventQueue = null;
    private boolean receiveFeedMode = true;
    private boolean sizeChanged = false;
    private ListMap tileSet = new ListMap();
    private String title = null;
    private int type;

    /**
     * Creates a new {@link CaptureFeedSubscriptionImpl} instance.
     *
     * @param feedName the name of the feed
     * @param feedIndex the index number of the feed
     * @param type the feed type constant indicating the type of feed
     * @param contentCapture the content capture context for the session
     * @param connection the connection this feed subscription is attached to
     */
    @Inject public CaptureFeedSubscriptionImpl(String feedName, short feedIndex, int type, ContentCapture contentCapture,
	    CaptureClientConnection connection) {
	this.feedName = feedName;
	this.feedIndex = feedIndex;
	this.type = type;
	this.contentCapture = contentCapture;
	this.connection = connection;

	// Only types 0 to 3 are accepted. Each type allocates just the structures its own methods use,
	// and any other value fails at construction.
	switch (type) {
	case 0: // visual feed
	    tileSet = new ListMap();
	    imageRoot = contentCapture.getImageRoot();
	    break;
	case 1: // audio feed
	    textQueue = new LinkedList<TextQueueElement>();
	    currentTalkers = new HashSet<Short>();
	    audioEventQueue = new LinkedList<CaptureAudioEvent>();
	    break;
	case 2: // text feeds
	case 3:
	    textQueue = new LinkedList<TextQueueElement>(); 
	    break;
	default:
	    throw new RuntimeException("Unknown feed type: " + type);
	}
    }

    /**
     * Returns the connection this feed is associated with.
     *
     * @return the connection this feed is associated with
     */
    public CaptureClientConnection getConnection() {
	return connection;
    }

    /**
     * Returns the name of the feed.
     *
     * @return the name of the feed
     */
    public String getFeedName() {
	return feedName;
    }

    /**
     * Returns the feed number: used to generate packets referring to this feed.
     *
     * @return the feed number
     */
    public short getFeedIndex() {
	return feedIndex;
    }

    /**
     * Returns whether the subscription has a new title.
     *
     * @return whether the subscription has a new title
     */
    public boolean hasTitle() {
	return title != null;
    }

    /**
     * Returns any new title for this subscription.
     *
     * @return any new title, or null if no title
     */
    public String getNewTitle() {
	// Consumes the staged title. It becomes the current title, and hasTitle stays false until
	// setTitle is called again.
	currentTitle = title;
	title = null;
	return currentTitle;
    }

    /**
     * Returns the most recently available title for this subscription.
     *
     * @return the most recently available title for this subscription
     */
    public String getCurrentTitle() {
	return currentTitle;
    }

    /**
     * Sets the title for this feed.
     *
     * @param title the title for this feed
     * @throws IOException if an I/O error occurs
     */
    public void setTitle(String title) throws IOException {

	// Stage this title to be sent to this client
	this.title = title;

	// Send it to the client
	emitTitle(title);
    }

    /**
     * Sends the given title for this feed.
     *
     * @param title the title for this feed
     * @throws IOException if an I/O error occurs
     */
    public void emitTitle(String title) throws IOException {
	long time = contentCapture.sessionTime();

	// A null or empty title is sent as an empty string, which tells the client the title was
	// removed.
	if (title != null && title.length() != 0) {
	    connection.sendCommand(ContentCaptureIOPacketUtils.encodeTitleData(title, feedIndex, time));
	} else {
	    // Special case to communicate removal of a title
	    connection.sendCommand(ContentCaptureIOPacketUtils.encodeTitleData("", feedIndex, time));
	}
    }

    /**
     * Terminates feed subscription, and discards open data structures.
     */
    public void endSubscription() {
	switch (type) {
	case 0:
	    synchronized (contentCapture.getImageRoot().getLock()) {
		tileSet = null;
		imageRoot = null;
	    }
	    break;
	case 1:
	    // The talkers are copied to an array and the set is cleared before a release is queued for
	    // each one. Every open audio stream is then closed on the client, and nothing walks the
	    // set while sendAudioControl updates it. The nested lock on currentTalkers is reentrant.
	    // The queue lock is taken first, in the same order as sendAudio.
	    synchronized (audioEventQueue) {
	    synchronized (currentTalkers) {
		// Terminates any open audio transmissions received on this feed
		Short[] talkers = new Short[currentTalkers.size()];
		talkers = currentTalkers.toArray(talkers);
		currentTalkers.clear();

		for (int i = 0; i < talkers.length; i++)
		    sendAudioControl(talkers[i], false, contentCapture.sessionTime());
	    }
	    }
	    break;
	case 2:
	case 3:
	    textQueue = null;
	    break;
	default:
	    throw new RuntimeException("Unknown feed type: " + type);
	}
    }

    /**
     * Replay tiles.
     */
    public void replayTiles() {
	// Only visual feeds have an image root, and endSubscription clears it, so on any other feed or
	// after ending this does nothing.
	if (imageRoot != null)
	    imageRoot.replayTiles(this);
    }

    /*
     * Text methods:
     */

    /**
     * Returns whether text is available to be sent to the client.
     *
     * @return whether text is available to be sent to the client
     */
    public boolean hasText() {
	// Visual feeds never get a textQueue, and endSubscription drops it for text feeds, so both
	// report no text.
	if (textQueue == null)
	    return false;

	synchronized (textQueue) {
	    // Audio feeds also get a textQueue, but only text feeds report text here, and setText
	    // rejects audio feeds.
	    return (type == 2 || type == 3)
		    && !textQueue.isEmpty();
	}
    }

    /**
     * Returns the next text bytes to be sent to the client.
     *
     * @return the next text bytes to be sent to the client
     */
    public byte[] getText() {
	// Packets are stamped with the session time at retrieval, not the time the text was queued.
	long time = contentCapture.sessionTime();

	synchronized (textQueue) {
	    if (textQueue.isEmpty())
		return null;
	    else {
		TextQueueElement textElement = textQueue.removeFirst();
		return ContentCaptureIOPacketUtils.encodeTextData(textElement.getText(), feedIndex, time, textElement.getAuthor());
	    }
	}
    }

    /**
     * Sets the text to the queue.
     *
     * @param authorAddress the address of the entity that authored this text
     * @param string the text to set
     * @param startOutput whether to ask the connection to start output afterwards
     * @throws IOException if an I/O error occurs
     */
    public void setText(short authorAddress, String string, boolean startOutput) throws IOException {

	// Divide text into blocks
	if (type == 2 || type == 3) {
	    synchronized (textQueue) {
		// Splits the text into blocks of at most TEXT_BLOCK_SIZE characters. For example, 450
		// characters queue blocks of 200, 200 and 50. An empty string queues nothing.
		for (int i = 0; i < string.length(); i += TEXT_BLOCK_SIZE) {
		    TextQueueElement textElement = new TextQueueElement(authorAddress, string.substring(i, Math.min(i
			    + TEXT_BLOCK_SIZE, string.length())));
		    textQueue.addLast(textElement);
		}
	    }
	} else
	    throw new RuntimeException("Text data sent to a "
		    + ContentCaptureIOPacketUtils.FEED_NAMES[type] + " feed.");

	if (!receiveFeedMode)
	    hasActivity = true;

	// Output is started only after the queue lock is released.
	if (startOutput)
	    connection.startOutput();
    }

    /*
     * Audio methods:
     */

    /**
     * Returns whether audio is available to be sent to the client.
     *
     * @return whether audio is available to be sent to the client
     */
    public boolean hasAudio() {
	// Only audio feeds create an audio queue, so every other type reports no audio.
	if (audioEventQueue == null)
	    return false;

	synchronized (audioEventQueue) {
	    return type == 1 && !audioEventQueue.isEmpty();
	}
    }

    /**
     * Returns the next audio bytes to be sent to the client.
     *
     * @return the next audio bytes to be sent to the client
     */
    public byte[] getAudio() {
	// Returns an empty array rather than null when nothing is queued, which differs from getText.
	synchronized (audioEventQueue) {
	    if (audioEventQueue.isEmpty())
		return NO_BYTES;
	    else
		return ContentCaptureIOPacketUtils.encodeCaptureAudioEvent(audioEventQueue.removeFirst(), feedIndex);
	}
    }

    /**
     * Enters audio data into the receive queue for a given participant.
     *
     * @param talkerAddress the address of the talking participant
     * @param codedAudio the coded audio data
     * @param eventTime the time this data was observed
     * @throws IOException if an I/O error occurs
     */
    public void sendAudio(short talkerAddress, byte[] codedAudio, long eventTime) throws IOException {

	if (type == 1) {
	    Short talker = talkerAddress;
	    synchronized (audioEventQueue) {
		// A talker's first audio after a release, or with no earlier grant, gets a grant queued
		// ahead of the data, so the client sees the start of a chunk before its samples.
		if (!currentTalkers.contains(talker)) {
		    // If no previous audio, queues a grant to begin new chunk
		    sendAudioControl(talkerAddress, true, eventTime);
		}
		// Adds the data to queue
		audioEventQueue.addLast(new CaptureAudioEvent(talkerAddress, codedAudio, eventTime));
	    }
	    if (!receiveFeedMode)
		hasActivity = true;
	    // Asks the connection to start output
	    connection.startOutput();

	} else
	    throw new RuntimeException("Audio data sent to a "
		    + ContentCaptureIOPacketUtils.FEED_NAMES[type] + " feed.");
    }

    /**
     * Enters an audio control event into the receive queue for a given
     * participant.
     *
     * @param talkerAddress the address of the talking participant
     * @param grant whether rights were granted
     * @param eventTime the time this data was observed
     */
    public void sendAudioControl(short talkerAddress, boolean grant, long eventTime) {

	if (type == 1) {
	    synchronized (audioEventQueue) {
		// Adds the event to the queue
		audioEventQueue.addLast(new CaptureAudioEvent(talkerAddress, grant, eventTime));
	    }

	    // Update the list of current talkers
	    Short talker = talkerAddress;
	    synchronized (currentTalkers) {
		// A grant adds the talker and a release removes it. The control event is queued even when
		// the set already matched, so repeated grants still reach the client.
		if (!grant && currentTalkers.contains(talker))
		    currentTalkers.remove(talker);
		else if (grant && !currentTalkers.contains(talker))
		    currentTalkers.add(talker);
	    }

	    // Asks the connection to start output
	    connection.startOutput();
	} else
	    throw new RuntimeException("Audio control sent to a "
		    + ContentCaptureIOPacketUtils.FEED_NAMES[type] + " feed.");
    }

    /*
     * Tile methods:
     */

    /**
     * Returns whether a tile is available to be sent to the client.
     *
     * @return whether a tile is available to be sent to the client
     */
    public boolean hasTile() {
	return type == 0 && !tileSet.isEmpty();
    }

    /**
     * Returns whether the image size has changed.
     *
     * @return whether the image size has changed
     */
    public boolean hasSizeChanged() {
	return sizeChanged;
    }

    /**
     * Informs the client of the encoding protocol to use for this feed. Only for video feed.
     *
     * @param encodingProtocol the encoding protocol
     */
    public void setEncoding(byte encodingProtocol) {
	// Conditions this subscription's own feed index with a two-byte record whose second byte is
	// the protocol.
	conditionFeed(feedIndex, new byte[] { 1, encodingProtocol });
    }

    /**
     * Tells the client to indicate when it renders an end of frame.
     *
     * @param notifyEndOfFrame whether to get notifications
     */
    public void setNotifyEndOfFrame(long notifyEndOfFrame) {
	// Any nonzero value turns notifications on.
	this.notifyEndOfFrame = notifyEndOfFrame != 0;
    }

    /**
     * Sets if the image size changed.
     *
     * @param imageSize the new image size
     */
    public void setSizeChanged(Dimension imageSize) {
	// The flag is set only when the size really changes. It is not cleared when an equal size
	// arrives, only by clearSizeChanged. The 1 by 1 starting size makes the first real size count
	// as a change.
	if (!this.imageSize.equals(imageSize)) {
	    // The size has indeed changed (not just painting a different tile)
	    sizeChanged = true;
	    // Keeps the caller's Dimension object as the current size.
	    this.imageSize = imageSize;
	}
    }

    /** Clears the imageSizeChanged flag. */
    public void clearSizeChanged() {
	sizeChanged = false;
    }

    /**
     * Flags whether the current tile wishes to force a repaint after being rendered.
     *
     * @param request whether repaint is requested
     * @return the last repaint request
     */
    public boolean requestRepaint(boolean request) {
	// Replaces the flag and returns its previous value, so a caller can test and reset it in one
	// call.
	boolean result = requestRepaint;
	requestRepaint = request;
	return result;
    }

    /**
     * Returns whether the current tile request is currently enabled.
     *
     * @return whether the current tile request is currently enabled
     */
    public boolean requestRepaint() {
	return requestRepaint;
    }

    /**
     * Get size of image.
     *
     * @return Dimension Size of image
     */
    public Dimension getImageSize() {
	return imageSize;
    }

    /**
     * Set conditions for this tile subscription.
     *
     * @param feedIndex the index of the feed to condition
     * @param conditionData Byte array
     */
    public void conditionFeed(short feedIndex, byte[] conditionData) {
	connection.conditionFeed(feedIndex, conditionData);
    }

    /**
     * Prepares the tile bytes for a given tile.
     *
     * @param space the maximum number of bytes to use
     * @return the encoded tile representation for this tile in this feed
     * @throws IOException if an I/O error occurs
     */
    public byte[] getTileBytes(long space) throws IOException {
	Vector duplicates = new Vector();
	Integer duplicateTileNumber = null;
	long limit = space;
	byte[] result = null;
	byte[] tileData = null;
	Integer tileNumber = new Integer(0);

	try {
	    // tileSet is read and changed only under the image root lock, the same lock used by
	    // setTile and endSubscription.
	    synchronized (contentCapture.getImageRoot().getLock()) {

		// Null means nothing to send, either because no tiles are queued or because no space was
		// offered.
		if (tileSet.isEmpty() || space < 1)
		    return null;

		// The head tile is already out of tileSet here, so when its own number appears in the CRC
		// set it fails the contains check below and is never listed as a duplicate of itself.
		ListMap.ListElement element = tileSet.removeFirst();
		tileNumber = (Integer) element.getKey();

		CaptureTile tile = contentCapture.getImageRoot().getCaptureTile(tileNumber);
		// An empty array, unlike the null above, means a queued tile number had no tile in the
		// image root; that number has still been consumed from tileSet.
		if (tile == null)
		    return new byte[0];
		long frameTime = tile.getTileTime();

		// Main tile
		tileData = ContentCaptureIOPacketUtils.encodeImageData(tile.getCompressedTile(), tileNumber, getFeedIndex(), frameTime);
		result = tileData;
		limit -= tileData.length + 7;

		// Look for duplicate tiles in the set for the client:
		Set crcTileSet = contentCapture.getImageRoot().getCaptureTileSet(tile.getTileCRC());
		// Other queued tiles with the same CRC as the head tile are pulled from tileSet and sent
		// only as a duplicate definition pointing at tileNumber, so their compressed data is not
		// encoded again.
		if (crcTileSet != null) {
		    Integer[] tileNumbers = new Integer[crcTileSet.size()];
		    // Iterates over an array copy of the CRC set, so the loop does not walk the set itself
		    // while tileSet entries are removed.
		    tileNumbers = (Integer[]) crcTileSet.toArray(tileNumbers);
		    for (int i = 0; i < tileNumbers.length; i++) {
			duplicateTileNumber = tileNumbers[i];
			// Add to list of duplicates and remove from tile set
			if (tileSet.contains(duplicateTileNumber)) {
			    duplicates.add(duplicateTileNumber);
			    tileSet.remove(duplicateTileNumber);
			    limit -= 2;
			}
		    }
		}

		if (duplicates.size() > 0) {
		    byte[] duplicateTileDefinition = ContentCaptureIOPacketUtils.encodeDuplicateTileDefinition(feedIndex,
			    tileNumber, duplicates, frameTime);
		    // The duplicate definition is appended directly after the tile packet, so the client
		    // gets both in one byte array.
		    result = new byte[tileData.length + duplicateTileDefinition.length];
		    System.arraycopy(tileData, 0, result, 0, tileData.length);
		    System.arraycopy(duplicateTileDefinition, 0, result, tileData.length, duplicateTileDefinition.length);

		}
		// If the tile set is empty, then the next tile is the last tile in this frame
		if (tileSet.isEmpty())
		    requestRepaint(true);
	    }
	}
	catch (Exception e) {
	    e.printStackTrace();
	}

	return result;
    }

    /**
     * Sets the given tile, to be delivered when polled.
     *
     * @param tile the tile to queue
     */
    public void setTile(CaptureTile tile) {
	synchronized (contentCapture.getImageRoot().getLock()) {
	    tileSet.add(tile.getTileNumber(), tile);
	}
	if (!receiveFeedMode)
	    hasActivity = true;
    }

    /*
     * Common CaptureFeedSubscription Methods:
     */

    /**
     * Asks the connection to start output.
     */
    public void startOutput() {
	connection.startOutput();
    }

    /**
     * Returns true iff activity has been seen on this channel since it was last noted.
     *
     * @return true iff activity has been seen on this channel since it was last noted
     */
    public boolean hasActivity() {
	// Activity is reported only while it is pending and not yet noted. activityNoted clears both
	// flags, and activityAcknowledged or monitorFeedMode allow it to be reported again.
	return hasActivity && !activityNoted;
    }

    /**
     * Informs this subscription that its activity has been noted.
     */
    public void activityNoted() {
	activityNoted = true;
	hasActivity = false;
    }

    /**
     * Informs this subscription that the activity being signalled has been delivered to
     * the connection.
     */
    public void activityAcknowledged() {
	activityNoted = false;
    }

    /**
     * Returns whether notifications when end of frame is rendered are requested.
     *
     * @return whether notifications when end of frame is rendered are requested
     */
    public boolean notifyEndOfFrame() {
	return notifyEndOfFrame;
    }

    /**
     * Undoes monitorFeedMode.
     */
    public void receiveFeedMode() {
	receiveFeedMode = true;
    }

    /**
     * Places the feed into monitor mode.
     */
    public void monitorFeedMode() {
	receiveFeedMode = false;
	activityNoted = false;
    }

    /** The information required to queue text messages to clients. */
    public class TextQueueElement {
	private short author;
	private String text;

	/**
	 * Constructs a text queue element.
	 *
	 * @param author the address of the author of this message
	 * @param text the text for this message
	 */
	public TextQueueElement(short author, String text) {
	    this.author = author;
	    this.text = text;
	}

	/** @return the address of the author that sent this text queue element */
	public short getAuthor() {
	    return this.author;
	}

	/** @return the text of this text queue element */
	public String getText() {
	    return text;
	}
    }
}

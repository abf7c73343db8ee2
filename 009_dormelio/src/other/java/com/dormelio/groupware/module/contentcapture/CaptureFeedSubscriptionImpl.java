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
 * This represents a user's subscription to a CaptureFeed. The subscription is
 * used by the output threads to send data to subscribers.
 */
public class CaptureFeedSubscriptionImpl
        implements CaptureFeedSubscription, CaptureTextSubscriber
{
    /** Debug flag for feed subscriptions. */
    public static final boolean DEBUG_FEED_SUBSCRIPTION = false;

    /** Byte array used to return pre-allocated zero-length reply. */
    private static final byte[] NO_BYTES = new byte[0];

    /** Maximum block of contiguous characters in a subscription text msg */
    private static final int TEXT_BLOCK_SIZE = 200;

    private CaptureClientConnection connection;
    private String feedName;
    private short feedIndex;

    private boolean activityNoted = true;
    private ContentCapture contentCapture = null;

    private HashSet<Short> currentTalkers = new HashSet<Short>();
    private String currentTitle = null;

    /** Activity flag; cleared by activityNoted(). */
    private boolean hasActivity = false;

    private LinkedList<TextQueueElement> textQueue = null;
    private LinkedList<CaptureAudioEvent> audioEventQueue = null;

    /** Dimensions of the image feed. */
    private Dimension imageSize = new Dimension(1, 1);

    private boolean notifyEndOfFrame = false;

    /** Flag set when a subscriber wishes to repaint. */
    private boolean requestRepaint = false;

    /** Type of feed for this subscription. */
    private int type;

    /**
     * Map of ordered tiles subscribed to. Map is used so a queue data structure
     * is available. mapped TileNumer->Tile
     */
    private ListMap tileSet = new ListMap();

    /** Pending title that has not been retrieved yet. */
    private String title = null;

    private CaptureLogicalImageRoot imageRoot = null;

    /** Mode state information for image feed subscriptions. */
    private boolean receiveFeedMode = true;

    /** Has the size of the image changed. */
    private boolean sizeChanged = false;

    /**
     * Creates a new feed subscription.
     * 
     * @param _feedIndex
     *            Specifies feed number for the subscription.
     * @param _feedName
     *            Specifies feed for the subscription.
     * @param _type
     *            Specifies the type of feed for the subscription.
     * @param _contentCapture
     *            Specifies the ContentCapture that is processing capture data
     *            and will contain imageRoot the subscription.
     * @param _connection
     *            Specifies the CaptureClientConnection that will be sending the
     *            data to the client.
     */
    @Inject
    public CaptureFeedSubscriptionImpl(String _feedName,
            short _feedIndex,
            int _type,
            ContentCapture _contentCapture,
            CaptureClientConnection _connection) {
        feedName = _feedName;
        feedIndex = _feedIndex;
        type = _type;
        this.contentCapture = _contentCapture;
        this.connection = _connection;
        // The feed type fixes which queues exist: 0 holds tiles, 1 audio events and talkers, 2 and
        // 3 text. Any other value throws, so a constructed subscription always has one of these
        // four types. Queues a type does not use stay null.
        switch (_type) {

            case 0:
                tileSet = new ListMap();
                imageRoot = _contentCapture.getImageRoot();
                break;

            case 1:
                textQueue = new LinkedList<TextQueueElement>();
                currentTalkers = new HashSet<Short>();
                audioEventQueue = new LinkedList<CaptureAudioEvent>();
                break;

            case 2:
            case 3:
                textQueue = new LinkedList<TextQueueElement>();
                break;

            default:
                throw new RuntimeException("Unknown feed type: " + _type);
        }
    }

    /**
     * Returns the CaptureClientConnection that is sending data to the client.
     * 
     * @return CaptureClientConnection for the connection.
     */
    public CaptureClientConnection getConnection() {
        return connection;
    }

    /**
     * Returns the name of the feed
     * 
     * @return Feed name value.
     */
    public String getFeedName() {
        return feedName;
    }

    /**
     * Returns the feedIndex of the feed
     * 
     * @return short feedIndex
     */
    public short getFeedIndex() {
        return feedIndex;
    }

    /**
     * Checks if the stream has a title that has not been retreived by a call to
     * getNewTitle.
     * 
     * @return true if there is a title.
     */
    public boolean hasTitle() {
        return (title != null);
    }

    /**
     * Get title update. After calling the method, hasTitle is false until
     * another title is set.
     * 
     * @return Feed title.
     */
    public String getNewTitle() {
        // Moves the pending title into currentTitle. If no title is pending, this returns null and
        // also sets currentTitle to null.
        currentTitle = title;
        title = null;
        return currentTitle;
    }

    /**
     * Get the current text title on the feed.
     */
    public String getCurrentTitle() {
        return currentTitle;
    }

    /**
     * Set the current text title. This method will reset the HasTitle property
     * of the subscription to TRUE.
     * 
     * @param _title
     *            String representing the new title for the subscription.
     */
    public void setTitle(String _title) throws IOException {
        // The title is stored as pending before it is sent, so it stays pending if emitTitle
        // throws.
        title = _title;
        // Send the title to the connection.
        emitTitle(_title);
    }

    public void emitTitle(String _title) throws IOException {
        long time = contentCapture.sessionTime();
        byte[] b = null;
        // A null or empty title is always encoded as "", so the encoder never receives null.
        if (_title == null || _title.length() == 0)
            b = ContentCaptureIOPacketUtils.encodeTitleData("", feedIndex, time);
        else
            b = ContentCaptureIOPacketUtils.encodeTitleData(_title, feedIndex, time);
        connection.sendCommand(b);
    }

    public void endSubscription() {
        switch (type) {
            case 0:
                // Cleared under the image root lock, which is the same lock setTile and
                // getTileBytes take.
                synchronized (contentCapture.getImageRoot().getLock()) {
                    tileSet = null;
                    imageRoot = null;
                }
                break;

            case 1:
                // Revoke every talker still marked as talking
                synchronized (audioEventQueue) {
                synchronized (currentTalkers) {
                    // The talkers are copied before the set is cleared. Each copied talker then
                    // gets a revoke (grant false) event on the audio queue. sendAudioControl
                    // re-enters the currentTalkers lock on this thread and also takes the
                    // audioEventQueue lock.
                    Short[] talkers = new Short[currentTalkers.size()];
                    talkers = (Short[]) currentTalkers.toArray(talkers);
                    currentTalkers.clear();
                    for (int i = 0; i < talkers.length; i++) {
                        sendAudioControl(talkers[i], false,
                                contentCapture.sessionTime());
                    }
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
     * Replays all tiles of the image root to this subscription.
     */
    public void replayTiles() {
        if (imageRoot != null) {
            imageRoot.replayTiles(this);
        }
    }

    /**
     * This method can be used to determine if this subscription has pending
     * text to be sent.
     * 
     * @return true if there is text data to be sent.
     */
    public boolean hasText() {
        // Image subscriptions have no text queue, and synchronizing on null would throw.
        if (textQueue == null) {
            return false;
        }
        boolean hasText = false;
        synchronized (textQueue) {
            // A type 1 subscription also has a text queue, but it never reports text.
            hasText = ((type == 2 ||
                    type == 3) && !textQueue.isEmpty());
        }
        return hasText;
    }

    /**
     * Returns the current text data, or null if there are no more data left.
     * 
     * @return Either null or a packet recognized by "text" response data.
     */
    public byte[] getText() {
        // The timestamp is taken when the text is sent, not when it was queued.
        long time = contentCapture.sessionTime();
        synchronized (textQueue) {
            if (textQueue.isEmpty()) {
                return null;
            }
            TextQueueElement textElement = textQueue.removeFirst();
            return ContentCaptureIOPacketUtils.encodeTextData(
                    textElement.getText(), feedIndex, time,
                    textElement.getAuthor());

        }
    }

    /**
     * Sets the text subscription
     * 
     * @param author
     *            from whom the message was sent.
     * @param text
     *            this string will be send to the subscriber
     * @param startOutput
     *            if false output must be started manually
     * @throws IOException
     *             if the auto start fails
     */
    @Override
    public void setText(short author, String text, boolean startOutput)
            throws IOException {
        if ((type != 2 &&
                type != 3)) {
            throw new RuntimeException("Text data sent to a " +
                    ContentCaptureIOPacketUtils.FEED_NAMES[type] + " feed.");
        }
        synchronized (textQueue) {
            // The text is split into blocks of at most TEXT_BLOCK_SIZE characters, each queued as
            // its own message. For example, 450 characters become blocks [0,200), [200,400) and
            // [400,450). Empty text queues nothing.
            for (int i = 0; i < text.length(); i += TEXT_BLOCK_SIZE) {
                TextQueueElement textElement = new TextQueueElement(author,
                        text.substring(i,
                                Math.min(i + TEXT_BLOCK_SIZE, text.length())));
                textQueue.addLast(textElement);
            }
        }
        if (!receiveFeedMode) {
            hasActivity = true;
        }
        // When startOutput is false, the caller must call startOutput() later, or the queued text
        // is not moved.
        if (startOutput) {
            connection.startOutput();
        }
    }

    /**
     * This method can be used to determine if this subscription has pending
     * audio data to be sent.
     * 
     * @return true if there is audio data to be sent.
     */
    public boolean hasAudio() {
        // The audio queue exists only for type 1 subscriptions.
        if (audioEventQueue == null) {
            return false;
        }
        boolean hasAudio = false;
        synchronized (audioEventQueue) {
            hasAudio = (type == 1 && !audioEventQueue.isEmpty());
        }
        return hasAudio;
    }

    /**
     * Returns the byte form of the current audio event if there is one.
     * 
     * @return Byte form of the event.
     */
    public byte[] getAudio() {
        synchronized (audioEventQueue) {
            if (audioEventQueue.isEmpty()) {
                // An empty queue returns the shared zero-length array, not null as getText does.
                return NO_BYTES;
            } else {
                return ContentCaptureIOPacketUtils.encodeCaptureAudioEvent(
                        audioEventQueue.removeFirst(), feedIndex);
            }
        }
    }

    /**
     * Queues up audio data for sending.
     * 
     * @param talkerAddress
     *            The clientAddress for the subscription.
     * @param codedAudio
     *            Byte array containing the audio data.
     * @param eventTime
     *            The event time relative to the session.
     */
    public void sendAudio(short talkerAddress, byte[] codedAudio, long eventTime)
            throws IOException {
        if (type == 1) {
            Short talker = talkerAddress;
            synchronized (audioEventQueue) {
                // A talker that is not yet in currentTalkers gets a grant event queued ahead of
                // its first audio. The audioEventQueue lock is held across both, so the grant
                // always precedes the data.
                if (!currentTalkers.contains(talker)) {
                    sendAudioControl(talkerAddress, true, eventTime);
                }
                audioEventQueue.addLast(new CaptureAudioEvent(talkerAddress,
                        codedAudio, eventTime));
            }
            if (!receiveFeedMode) {
                hasActivity = true;
            }
            connection.startOutput();
        } else {
            throw new RuntimeException("Audio data sent to a " +
                    ContentCaptureIOPacketUtils.FEED_NAMES[type] + " feed.");
        }
    }

    /**
     * Queues up audio data control for sending.
     * 
     * @param talkerAddress
     *            The clientAddress for the subscription.
     * @param grant
     *            Boolean flag indicating that started transmission.
     * @param eventTime
     *            The event time relative to the session.
     */
    public void sendAudioControl(short talkerAddress,
            boolean grant,
            long eventTime) {
        // The control event is always queued, even when it repeats the talker's current state. The
        // talker set changes only on a real transition.
        if (type == 1) {
            synchronized (audioEventQueue) {
                audioEventQueue.addLast(new CaptureAudioEvent(talkerAddress,
                        grant, eventTime));
            }
            Short talker = talkerAddress;
            synchronized (currentTalkers) {
                if (!grant && currentTalkers.contains(talker)) {
                    currentTalkers.remove(talker);
                } else if (grant && !currentTalkers.contains(talker)) {
                    currentTalkers.add(talker);
                }
            }
            connection.startOutput();
        } else {
            throw new RuntimeException("Audio control sent to a " +
                    ContentCaptureIOPacketUtils.FEED_NAMES[type] + " feed.");
        }
    }

    /**
     * This method is used to determine if this subscription has received any
     * tiles to be sent.
     * 
     * @return true if this subscription has received any tiles to be sent.
     */
    public boolean hasTile() {
        // The type check comes first, so tileSet is consulted only for image feeds. This reads
        // tileSet without taking the image root lock.
        return (type == 0 &&
                !tileSet.isEmpty());
    }

    /**
     * Returns whether the image size has changed since the flag was last
     * cleared.
     * 
     * @return true if the size has changed
     */
    public boolean hasSizeChanged() {
        return sizeChanged;
    }

    /**
     * This method is used to notify the client how to parse the incoming
     * images.
     */
    public void setEncoding(byte _encoding) {
        // The condition data is two bytes: a leading 1 followed by the encoding.
        conditionFeed(feedIndex, new byte[] {
                1,
                _encoding });
    }

    /**
     * This method is used to notify the subscription whether the client wishes
     * to receive notification on a end of frame basis.
     * 
     * @see ContentCaptureIOPacketUtils
     */
    public void setNotifyEndOfFrame(long frameRate) {
        // A frame rate of 0 turns end-of-frame notification off; any other value turns it on.
        notifyEndOfFrame = (frameRate != 0);
    }

    /**
     * This method is used to notify the feed subscription that size of the
     * decoded image has changed.
     */
    public void setSizeChanged(Dimension imageSize) {
        // Only flag a change if the size differs
        if (!this.imageSize.equals(imageSize)) {
            sizeChanged = true;
            this.imageSize = imageSize;
        }
    }

    /**
     * This method is used by the subscription when it sends the update to the
     * client.
     */
    public void clearSizeChanged() {
        sizeChanged = false;
    }

    /**
     * This method is used to ask the client to repaint.
     * 
     * @param request
     *            Request repaint value.
     */
    public boolean requestRepaint(boolean request) {
        // Acts as test-and-set: it returns the previous value. For example, requestRepaint(false)
        // reads the flag and clears it.
        boolean result = requestRepaint;
        requestRepaint = request;
        return result;
    }

    /**
     * This method is used to determine if the client should repaint.
     * 
     * @return Will return true if the client should repaint.
     */
    public boolean requestRepaint() {
        return requestRepaint;
    }

    /** Returns the image size. */
    public Dimension getImageSize() {
        return imageSize;
    }

    /**
     * Send a feed condition packet for a given feedIndex.
     */
    public void conditionFeed(short feedIndex, byte[] conditionData) {
        connection.conditionFeed(feedIndex, conditionData);
    }

    /**
     * This method is used by the output thread to get the current tile bytes.
     * The next queued tile is returned together with any queued duplicates of
     * it. If there are no tiles null is returned.
     * 
     * @param space
     *            The approximate amount of space left in the packet.
     */
    public byte[] getTileBytes(long space) throws IOException {
        Vector duplicates = new Vector();
        Integer tileNumber = null;
        Integer duplicateTileNumber = null;
        long limit = space;
        byte[] result = null;
        byte[] tileData = null;

        try {
            // Holds the image root lock for the whole dequeue, so setTile cannot add tiles partway
            // through.
            synchronized (contentCapture.getImageRoot().getLock()) {
                // If there is no activity return null.
                if (tileSet.isEmpty() || space < 1) {
                    return null;
                }

                // Get the queued up tile.
                ListMap.ListElement element = tileSet.removeFirst();
                tileNumber = (Integer) element.getKey();

                CaptureTile tile = contentCapture.getImageRoot().getCaptureTile(
                        tileNumber);
                if (tile == null) {
                    synchronized (System.out) {
                        System.err.println(getFeedName() + ": No CaptureTile");
                    }
                    // The tile number is already dequeued, so a missing tile is dropped. The empty
                    // array distinguishes this case from "no tiles" (null).
                    return new byte[0];
                }
                long frameTime = tile.getTileTime();

                // Encode the tile into the protocol byte array.
                tileData = ContentCaptureIOPacketUtils.encodeImageData(
                        tile.getCompressedTile(), tileNumber, getFeedIndex(),
                        frameTime);
                result = tileData;
                // Subtract the space for the tile information.
                limit -= tileData.length + (7);

                // Get the set of other tiles that have the same CRC and see if
                // there are any in the tile set.
                Set crcTileSet = contentCapture.getImageRoot().getCaptureTileSet(
                        tile.getTileCRC());

                if (crcTileSet != null) {
                    // Other queued tiles with the same CRC are taken out of the queue. They are
                    // sent as references to this tile, so the shared data is encoded only once.
                    Integer[] tileNumbers = new Integer[crcTileSet.size()];
                    tileNumbers = (Integer[]) crcTileSet.toArray(tileNumbers);
                    for (int i = 0; i < tileNumbers.length; i++) {
                        duplicateTileNumber = (Integer) tileNumbers[i];
                        if (tileSet.contains(duplicateTileNumber)) {
                            duplicates.add(duplicateTileNumber);
                            tileSet.remove(duplicateTileNumber);
                            // Subtract the space for these entries from the
                            // limit. The entries a are short (2 bytes)
                            limit -= 2;
                        }
                    }
                }

                // If there were duplicates then add that information.
                if (duplicates.size() > 0) {
                    byte[] duplicateTileDefinition = ContentCaptureIOPacketUtils.encodeDuplicateTileDefinition(
                            feedIndex, tileNumber, duplicates, frameTime);
                    // The result is the tile data followed by the duplicate definition. For
                    // example, 500 tile bytes plus a 20-byte definition give 520 bytes.
                    result = new byte[tileData.length +
                            duplicateTileDefinition.length];
                    System.arraycopy(tileData, 0, result, 0, tileData.length);
                    System.arraycopy(duplicateTileDefinition, 0, result,
                            tileData.length, duplicateTileDefinition.length);
                }

                // Once the tile set is drained, request a repaint.
                if (tileSet.isEmpty()) {
                    // A repaint is requested once the last queued tile has been dequeued.
                    requestRepaint(true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * This method is called to notify a subscription that there is a tile to
     * be sent.
     * 
     * @param tile
     *            The capture tile that is to be sent.
     */
    public void setTile(CaptureTile tile) {
        synchronized (contentCapture.getImageRoot().getLock()) {
            // Takes the same lock as getTileBytes, so adding and draining tiles never interleave.
            tileSet.add(tile.getTileNumber(), tile);
        }
        if (!receiveFeedMode) {
            hasActivity = true;
        }
    }

    /**
     * This method should be called after any of the set methods so the
     * connection will begin moving data to the client.
     */
    public void startOutput() {
        connection.startOutput();
    }

    // Generic methods

    /**
     * Indicates whether anything has sent to subscription since last method
     * call.
     */
    public boolean hasActivity() {
        // Reports activity only while activityNoted is false. Since activityNoted starts true,
        // this returns false until activityAcknowledged or monitorFeedMode clears it.
        return hasActivity && !activityNoted;
    }

    /**
     * Notifies subscription that the activity has been noted.
     */
    public void activityNoted() {
        activityNoted = true;
        hasActivity = false;
    }

    /**
     * Notifies subscription that the activity has been read - tell that when
     * all individual items (tile, text, audio) handled.
     */
    public void activityAcknowledged() {
        activityNoted = false;
    }

    // ~ Methods for image feeds
    // -------------------------------------------------------------------------------

    /**
     * Indicates whether end of frame notification is toggled.
     */
    public boolean notifyEndOfFrame() {
        return notifyEndOfFrame;
    }

    /**
     * Forces subscription into receive feed mode.
     */
    public void receiveFeedMode() {
        receiveFeedMode = true;
    }

    /**
     * Forces subscription into monitor feed mode.
     */
    public void monitorFeedMode() {
        // Entering monitor mode also clears activityNoted, so activity is reported again.
        receiveFeedMode = false;
        activityNoted = false;
    }

    // ~ Inner classes
    // -----------------------------------------------------------------------------------

    /**
     * A holder for text messages. Text messages have author address and actual
     * text
     */
    public class TextQueueElement {

        private short author;
        private String text;

        public TextQueueElement(short _author, String _text) {
            author = _author;
            text = _text;
        }

        public short getAuthor() {
            return author;
        }

        public String getText() {
            return text;
        }
    };
}

/*
 * Buffers outgoing data for one feed on one client connection, with storage chosen by feed type:
 * audio events and text blocks go into a FIFO queue, and image tiles go into a ListMap keyed by
 * tile number in arrival order. Producer calls (setText, sendAudio, sendAudioControl, setTile)
 * enqueue data and, except for tiles, call startOutput on the connection. The output side polls
 * hasText, hasAudio or hasTile and drains with getText, getAudio or getTileBytes. Audio feeds keep
 * a set of granted talkers, so a grant event is queued before a new talker's first audio and
 * endSubscription queues a revoke for each talker. Tile access is guarded by the image root's
 * lock.
 */
package com.dormelio.groupware.module.contentcapture;

import com.dormelio.thinClient.AttendeeIOPacketUtils;
import com.dormelio.thinClient.AudioEvent;
import com.dormelio.util.ShortList;

import java.awt.Dimension;
import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;
import java.util.Vector;

public class FeedSubscription implements TextSubscriber {

    public static final boolean DEBUG_FEED_SUBSCRIPTION = false;
    /**
     * Shared zero-length result that getAudio returns when the queue is empty.
     */
    private static final byte[] NO_BYTES = new byte[0];
    /**
     * setText splits text into chunks of at most this many characters; for example, 450 characters
     * become blocks of 200, 200 and 50.
     */
    private static final int TEXT_BLOCK_SIZE = 200;
    /**
     * Starts true, so hasActivity() reports false until monitorFeedMode or activityAcknowledged
     * clears it.
     */
    private boolean activityNoted = true;
    private AttendeeService attendeeService = null;
    private ClientConnection connection;
    /**
     * HashSet of Short values of talkers currently granted audio if this is an audio feed, empty if not
     */
    private HashSet currentTalkers = new HashSet();
    /**
     * Title last taken by getNewTitle; the title field below holds a pending title until then.
     */
    private String currentTitle = null;
    private String feedName;
    private short feedIndex;
    private boolean hasActivity = false;
    private LogicalImageRoot imageRoot = null;
    /**
     * Starts at 1x1, so the first setSizeChanged with any other size raises sizeChanged.
     */
    private Dimension imageSize = new Dimension(1, 1);
    private boolean notifyEndOfFrame = false;
    private boolean requestRepaint = false;
    /**
     * Created only for audio and text feeds; it stays null for image feeds, which is why hasText
     * and hasAudio check for null first.
     */
    private LinkedList queue = null;
    /**
     * True by default; while false (monitor mode), each enqueue sets hasActivity.
     */
    private boolean receiveFeedMode = true;
    private boolean sizeChanged = false;
    /**
     * Pending tiles keyed by tile number; re-adding a number moves it to the end instead of
     * duplicating it.
     */
    private ListMap tileSet = new ListMap();
    private String title = null;
    private int type;

    public FeedSubscription(String feedName, short feedIndex, int type, AttendeeService attendeeService, ClientConnection connection) {
        this.feedName = feedName;
        this.feedIndex = feedIndex;
        this.type = type;
        this.attendeeService = attendeeService;
        this.connection = connection;

        // 0 = image, 1 = audio, 2 and 3 = text
        switch (type) {

            case 1:
                queue = new LinkedList();
                currentTalkers = new HashSet();
                break;

            case 0:
                tileSet = new ListMap();
                // Image feeds use the service's shared image root, whose lock also guards tileSet.
                imageRoot = attendeeService.getImageRoot();
                break;

            case 2:
            case 3:
                queue = new LinkedList();
                break;

            default:
                throw new RuntimeException("Unknown feed type: " + type);
        }
    }

    public ClientConnection getConnection() {
        return connection;
    }

    public String getFeedName() {
        return feedName;
    }

    public short getFeedIndex() {
        return feedIndex;
    }

    public boolean hasTitle() {
        return title != null;
    }

    /**
     * Moves the pending title into currentTitle and clears it, so hasTitle is false again until
     * the next setTitle; a second call returns null.
     */
    public String getNewTitle() {
        currentTitle = title;
        title = null;
        return currentTitle;
    }

    public String getCurrentTitle() {
        return currentTitle;
    }

    /**
     * Records the title as pending and also sends it at once.
     */
    public void setTitle(String title) throws IOException {
        this.title = title;
        emitTitle(title);
    }

    public void emitTitle(String title) throws IOException {
        long time = AttendeeService.sessionTime();

        // Both null and empty titles go out as an empty string, stamped with the current session
        // time.
        if ((title != null) && (title.length() != 0)) {
            connection.sendCommand(AttendeeIOPacketUtils.encodeTitleData(title, feedIndex, time));
        } else {
            connection.sendCommand(AttendeeIOPacketUtils.encodeTitleData("", feedIndex, time));
        }
    }

    /** Ends the subscription, revoking any current talkers on an audio feed. */
    public void endSubscription() {

        switch (type) {

            case 1:
                // The queue lock is taken first, in the same order as sendAudio.
                synchronized (queue) {
                synchronized (currentTalkers) {
                    // The talkers are copied out and the set is cleared first, so the removal
                    // inside sendAudioControl finds nothing to do, yet each revoke event is still
                    // queued; both locks are reentrant for this thread.
                    Short[] talkers = new Short[currentTalkers.size()];
                    talkers = (Short[]) currentTalkers.toArray(talkers);
                    currentTalkers.clear();

                    for (int i = 0; i < talkers.length; i++) {
                        sendAudioControl(talkers[i].shortValue(), false, AttendeeService.sessionTime());
                    }
                }
                }
                break;

            case 0:

                // Clearing imageRoot makes replayTiles a no-op after the subscription ends.
                synchronized (((AttendeeService) attendeeService).getImageRoot().getLock()) {
                    imageRoot = null;
                    tileSet = null;
                }
                break;

            case 2:
            case 3:
                // With the queue gone, hasText returns false.
                queue = null;
                break;

            default:
                throw new RuntimeException("Unknown feed type: " + type);
        }
    }

    public void replayTiles() {

        // Does nothing for non-image feeds or ended subscriptions; otherwise the image root
        // replays its tiles into this subscription.
        if (imageRoot != null) {
            imageRoot.replayTiles(this);
        }
    }

    public boolean hasText() {

        if (queue == null) {
            return false;
        }

        synchronized (queue) {
            return ((type == 2) || (type == 3)) && !queue.isEmpty();
        }
    }

    /**
     * Removes the next queued text element and encodes it.
     * @return the encoded <code>byte[]</code>, or null if the queue is empty
     */
    public byte[] getText() {
        TextQueueElement textElement;
        // The timestamp is taken when the text is dequeued, not when it was queued.
        long time = AttendeeService.sessionTime();

        synchronized (queue) {

            if (queue.isEmpty()) {
                return null;
            }

            textElement = (TextQueueElement)queue.removeFirst();
            return AttendeeIOPacketUtils.encodeTextData(textElement.getText(), feedIndex, time, textElement.getAuthor());
        }
    }

    /**
     * Queues the text in blocks for the given author and starts output if requested.
     * @param author the author of the text
     * @param text the text that has just arrived
     * @param startOutput whether to start output on the connection
     * @throws IOException if there's a problem on the other end of this connection
     */
    public void setText(short author, String text, boolean startOutput) throws IOException {

        // Only feed types 2 and 3 accept text; the type indexes FEED_NAMES for the error message.
        if ((type != 2) && (type != 3)) {
            throw new RuntimeException("Text data sent to a " + AttendeeIOPacketUtils.FEED_NAMES[type] + " feed.");
        }

        synchronized (queue) {

            // Empty text queues no blocks, but output may still be started below.
            for (int i = 0; i < text.length(); i += TEXT_BLOCK_SIZE) {
                TextQueueElement textElement = new TextQueueElement(author, text.substring(i, Math.min(i + TEXT_BLOCK_SIZE, text.length())));
                queue.addLast(textElement);
            }
        }

        // In monitor mode, new data marks the feed active for hasActivity.
        if (!receiveFeedMode) {
            hasActivity = true;
        }

        if (startOutput) {
            connection.startOutput();
        }
    }

    public boolean hasAudio() {

        if (queue == null) {
            return false;
        }

        synchronized (queue) {
            return (type == 1) && !queue.isEmpty();
        }
    }

    public byte[] getAudio() {

        synchronized (queue) {

            // Unlike getText, an empty queue gives a zero-length array rather than null.
            if (queue.isEmpty()) {
                return NO_BYTES;
            }

            return AttendeeIOPacketUtils.encodeAudioEvent((AudioEvent)queue.removeFirst(), feedIndex);
        }
    }

    /**
     * Receives audio data.
     * @param talkerAddress  the address of the talker who sent this data
     * @param codedAudio <code>byte[]</code> including data to send to this dispatcher
     * @param eventTime timestamp of data
     * @throws IOException if there's a problem on the other end of this connection
     */
    public void sendAudio(short talkerAddress, byte[] codedAudio, long eventTime) throws IOException {

        if (type == 1) {
            // The Short form is needed to look the talker up in currentTalkers.
            Short talker = ShortList.get(talkerAddress);

            synchronized (queue) {

                // A talker not yet granted gets a grant event queued ahead of its audio;
                // sendAudioControl then adds it to currentTalkers so later audio skips this step.
                // Holding the queue lock keeps the grant and the audio adjacent in the queue.
                if (!currentTalkers.contains(talker)) {
                    sendAudioControl(talkerAddress, true, eventTime);
                }

                queue.addLast(new AudioEvent(talkerAddress, codedAudio, eventTime));
            }

            if (!receiveFeedMode) {
                hasActivity = true;
            }

            connection.startOutput();
        } else {
            throw new RuntimeException("Audio data sent to a " + AttendeeIOPacketUtils.FEED_NAMES[type] + " feed.");
        }
    }

    /**
     * Receives audio control data.
     * @param talkerAddress  the address of the talker to whom this data applies
     * @param grant the flag indicating whether either a grant or revocation of privileges is occurring
     * @param eventTime timestamp of data
     */
    public void sendAudioControl(short talkerAddress, boolean grant, long eventTime) {

        if (type == 1) {

            synchronized (queue) {
                // The control event is queued even when it does not change the talker set, for
                // example a grant for a talker who is already granted.
                queue.addLast(new AudioEvent(talkerAddress, grant, eventTime));
            }

            Short talker = ShortList.get(talkerAddress);

            synchronized (currentTalkers) {

                // The set changes only on a real transition, so duplicate grants or revokes leave
                // it unchanged.
                if ((grant == false) && currentTalkers.contains(talker)) {
                    currentTalkers.remove(talker);
                } else if ((grant == true) && !currentTalkers.contains(talker)) {
                    currentTalkers.add(talker);
                }
            }

            connection.startOutput();
        } else {
            throw new RuntimeException("Audio control sent to a " + AttendeeIOPacketUtils.FEED_NAMES[type] + " feed.");
        }
    }

    public boolean hasTile() {
        // The type check comes first, so non-image feeds always report no tiles.
        return (type == 0) && !tileSet.isEmpty();
    }

    public boolean hasSizeChanged() {
        return this.sizeChanged;
    }

    public void setEncoding(byte encoding) {
        // Condition data is two bytes: a leading 1 followed by the encoding.
        conditionFeed(feedIndex, new byte[]{1, encoding});
    }

    public void setNotifyEndOfFrame(long notifyEndOfFrame) {
        // Any nonzero value turns end-of-frame notification on.
        this.notifyEndOfFrame = (notifyEndOfFrame != 0L);
    }

    public void setSizeChanged(Dimension imageSize) {

        // The flag is raised only when the size actually differs, and it stays set until
        // clearSizeChanged.
        if (!this.imageSize.equals(imageSize)) {
            sizeChanged = true;
            this.imageSize = imageSize;
        }
    }

    public void clearSizeChanged() {
        sizeChanged = false;
    }

    /**
     * Swaps in the new value and returns the old one; getTileBytes sets it to true once the tile
     * set drains.
     */
    public boolean requestRepaint(boolean request) {
        boolean result = requestRepaint;
        requestRepaint = request;
        return result;
    }

    public boolean requestRepaint() {
        return requestRepaint;
    }

    public Dimension getImageSize() {
        return imageSize;
    }

    public void conditionFeed(short feedIndex, byte[] conditionData) {
        connection.conditionFeed(feedIndex, conditionData);
    }

    /**
     * Takes the oldest pending tile, encodes it, and appends a duplicate-tile definition listing
     * other pending tiles with the same CRC, so those tiles are not sent separately. It returns
     * null when nothing is pending or space is below 1, an empty array when the tile is missing
     * from the root, and otherwise the encoded bytes.
     */
    public byte[] getTileBytes(long space) throws IOException {
        Vector duplicates = new Vector();
        Integer duplicateTile = null;
        long limit = space;
        byte[] duplicateTileDefinition;
        byte[] result = null;
        byte[] tileData = null;
        Integer tileNumber = new Integer(0);

        try {
            synchronized (((AttendeeService) attendeeService).getImageRoot().getLock()) {

                if (tileSet.isEmpty() || (space < 1)) {
                    return null;
                }

                ListMap.ListElement element = (ListMap.ListElement)tileSet.removeFirst();
                tileNumber = (Integer)element.getKey();

                // The tile is read from the image root by number, so the current tile is sent
                // rather than the value stored in tileSet.
                Tile tile = ((AttendeeService) attendeeService).getImageRoot().getTile(tileNumber);

                if (tile == null) {

                    synchronized (System.out) {
                        System.err.println(getFeedName() + ": No Tile");
                    }
                    // An empty array, rather than null, tells the caller a pending entry was
                    // consumed even though nothing was encoded.
                    return new byte[0];
                }

                long frameTime = tile.getTileTime();
                tileData = AttendeeIOPacketUtils.encodeImageData(tile.getCompressedTile(), tileNumber, getFeedIndex(), frameTime);
                result = tileData;
                limit -= (tileData.length + 7);
                // Tile numbers in the root that share this tile's CRC; the current tile number was
                // already removed from tileSet, so it is never listed as its own duplicate.
                Set crcTileSet = ((AttendeeService) attendeeService).getImageRoot().getTileSet(tile.getTileCRC());

                if (crcTileSet != null) {
                    Integer[] tileNumbers = new Integer[crcTileSet.size()];
                    tileNumbers = (Integer[]) crcTileSet.toArray(tileNumbers);

                    for (int i = 0; i < tileNumbers.length; i++) {
                        duplicateTile = tileNumbers[i];

                        // Only duplicates still pending are bundled, and they are removed so they
                        // are not sent again later.
                        if (tileSet.contains(duplicateTile)) {
                            duplicates.add(duplicateTile);
                            tileSet.remove(duplicateTile);
                            limit -= 2;
                        }
                    }
                }

                if (duplicates.size() > 0) {
                    duplicateTileDefinition = AttendeeIOPacketUtils.encodeDuplicateTileDefinition(feedIndex, tileNumber, duplicates, frameTime);
                    // Tile data and definition are concatenated; for example, 500 bytes plus 20
                    // bytes give a 520-byte result.
                    result = new byte[tileData.length + duplicateTileDefinition.length];
                    System.arraycopy(tileData, 0, result, 0, tileData.length);
                    System.arraycopy(duplicateTileDefinition, 0, result, tileData.length, duplicateTileDefinition.length);
                }

                // Once the last pending tile is consumed, a repaint is requested.
                if (tileSet.isEmpty()) {
                    requestRepaint(true);
                }
            }
        } catch (Exception e) {
            // The exception is printed and whatever result was built so far is returned, which is
            // null if the failure came before encoding.
            e.printStackTrace();
        }

        return result;
    }

    public void setTile(Tile tile) {
        synchronized (((AttendeeService) attendeeService).getImageRoot().getLock()) {
            // Uses the same image-root lock as getTileBytes, so adding and draining do not
            // interleave.
            tileSet.add(tile.getTileNumber(), tile);
        }
        if (!receiveFeedMode) {
            hasActivity = true;
        }
    }

    public void startOutput() {
        connection.startOutput();
    }

    /**
     * Whether the feed has activity that has not been noted
     * @return true if there is activity in the feed that is not yet noted
     */
    public boolean hasActivity() {
        // Reports activity only when something arrived and it has not yet been noted.
        return hasActivity && !activityNoted;
    }

    /**
     * Call this when the activity is noted
     */
    public void activityNoted() {
        activityNoted = true;
        hasActivity = false;
    }

    /**
     * Call this when activity is acknowledged
     */
    public void activityAcknowledged() {
        activityNoted = false;
    }

    /** Whether end-of-frame notifications are requested */
    public boolean notifyEndOfFrame() {
        return notifyEndOfFrame;
    }

    /**
     * Sets a receive feed mode
     */
    public void receiveFeedMode() {
        receiveFeedMode = true;
    }

    /**
     * Sets a monitor feed mode
     */
    public void monitorFeedMode() {
        // Clearing activityNoted lets hasActivity report new data from now on.
        receiveFeedMode = false;
        activityNoted = false;
    }

    /**
     * One block of queued text, at most TEXT_BLOCK_SIZE characters, with the author who sent it.
     */
    public class TextQueueElement {
        private short author;
        private String text;

        public TextQueueElement(short author, String text) {
            this.author = author;
            this.text = text;
        }

        public short getAuthor() {
            return author;
        }

        /**
         * Gets the text from this element
         * @return the text
         */
        public String getText() {
            return text;
        }
    }
}

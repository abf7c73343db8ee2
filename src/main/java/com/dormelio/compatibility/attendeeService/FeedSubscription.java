package com.dormelio.compatibility.attendeeService;

import com.dormelio.thinClient.AttendeeIOPacketUtils;
import com.dormelio.mediastream.imageprocessing.ImageUtilities;

import java.awt.Dimension;
import java.io.IOException;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;
import java.util.Vector;

/**
 * Per-client subscription to one feed. Type 0 is an image feed that uses tileSet and tileList,
 * type 1 is audio and type 2 is text, and both of those use queue.
 */
public class FeedSubscription {

    private static final byte[] NO_BYTES = new byte[0];

    private static final int TEXT_BLOCK_SIZE = 200;

    private String title = null;
    private String currentTitle = null;

    private LinkedList queue = null;
    private HashSet tileSet = new HashSet();
    private Hashtable tilesByCRC = new Hashtable();
    private LinkedList tileList = null;

    private int type;
    private String feedName;
    private short feedIndex;
    private ClientConnection connection;
    private AttendeeService attendeeService = null;
    private LogicalImageRoot imageRoot = null;
    private boolean sizeChanged = false;
    private Dimension imageSize = new Dimension(1,1);
    private boolean requestRepaint = false;
    private boolean hasActivity = false;
    private boolean activityNoted = true;
	private boolean receiveFeedMode = true;

    public FeedSubscription(String feedName, short feedIndex, int type,
                            AttendeeService attendeeService, ClientConnection connection) {
        this.feedName = feedName;
        this.feedIndex = feedIndex;
        this.type = type;
        this.attendeeService = attendeeService;
        this.connection = connection;

        // Only the structures for this feed type are created. queue stays null for image feeds,
        // which is why hasText and hasAudio check it first. tileList stays null for audio and text
        // feeds.
        switch(type) {
        case 0: // image feed
            tileSet = new HashSet();
            tileList = new LinkedList();
            imageRoot = attendeeService.getImageRoot();
            break;
        case 1: // audio feed
            queue = new LinkedList();
            break;
        case 2: // text feed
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
     * Hands the pending title out once. It moves to currentTitle and is cleared, so hasTitle is
     * false until the next setTitle.
     */
    public String getNewTitle() {
        currentTitle = title;
        title = null;

        return currentTitle;
    }


    public String getCurrentTitle() {
        return currentTitle;
    }

    public void setTitle(String title)
        throws IOException {
        this.title = title;

        emitTitle(title);
    }

    public void emitTitle(String title)
        throws IOException {
        // A null or empty title is sent as an empty string, so the client always gets a title
        // packet.
        if (title != null && title.length() != 0) {
            connection.sendCommand(AttendeeIOPacketUtils.encodeTitleData(title, feedIndex));
        } else {
            connection.sendCommand(AttendeeIOPacketUtils.encodeTitleData("", feedIndex));
        }
    }

    public void replayTiles() {
        imageRoot.replayTiles(this);
    }


    public boolean hasText() {
        if (queue == null) {
            return false;
        }

        synchronized(queue) {
            return (type == 2) && !queue.isEmpty();
        }
    }

	public byte[] getText() {
		synchronized(queue) {
			if(queue.isEmpty()) {
				return null;
			}
			return AttendeeIOPacketUtils.encodeTextData(
				(String) queue.removeFirst(), feedIndex);
		}
	}

	public void setText(String text, boolean startOutput)
		throws IOException {
		if(type==2) {
			synchronized (queue) {
				// Split the text into blocks of at most TEXT_BLOCK_SIZE characters
				for(int i = 0; i < text.length(); i += TEXT_BLOCK_SIZE) {
					queue.addLast(text.substring(i,
												 Math.min(TEXT_BLOCK_SIZE + i,
														  text.length())));
				}
			}
			if (!receiveFeedMode) hasActivity = true;
			// Output is started only after the queue lock is released.
			if (startOutput)
				connection.startOutput();
		} else {
			throw new RuntimeException("Text data sent to a "
									   + AttendeeIOPacketUtils.FEED_NAMES[type]
									   + " feed.");
		}
	}

    public boolean hasAudio() {
        if (queue == null) {
            return false;
        }

        synchronized(queue) {
            return (type == 1) && !queue.isEmpty();
        }
    }

    public byte[] getAudio() {
        synchronized(queue) {
            if (queue.isEmpty()) {
                // Returns the shared empty array rather than null, unlike getText.
                return NO_BYTES;
            }
            return AttendeeIOPacketUtils.encodeAudioData((byte[]) queue.removeFirst(), feedIndex);
        }
    }

    public void sendAudio(byte[] codedAudio)
        throws IOException {
        if(type==1) {
            synchronized (queue) {
                queue.addLast(codedAudio);
                if (!receiveFeedMode) hasActivity = true;
            }
            connection.startOutput();
        } else {
            throw new RuntimeException("Audio data sent to a "
                                   + AttendeeIOPacketUtils.FEED_NAMES[type]
                                   + " feed.");
        }
    }

    public boolean hasTile() {
        synchronized(tileSet) {
            return (type == 0) && !tileSet.isEmpty();
        }
    }

    public boolean hasSizeChanged() {
        return sizeChanged;
    }

    public void setSizeChanged(Dimension imageSize) {
        sizeChanged = true;
        this.imageSize = imageSize;
    }

    public void clearSizeChanged() {
        sizeChanged = false;
    }

    /**
     * Sets the flag and returns its previous value, so a caller can test and reset in one call.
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

	public void conditionFeed(short feedIndex, byte [] conditionData) {
		connection.conditionFeed(feedIndex, conditionData);
    }

    public byte[] getTileBytes(long space)
        throws IOException {
        Integer tileNumber = new Integer(0);
        Integer duplicateTileNumber = null;
        byte[] tileData = null;
        byte[] result = null;
        Vector duplicates = new Vector();
        long limit = space;
        try {
			synchronized(tileSet) {
				if(tileSet.isEmpty()) {
					return null;
				}

				// tileList keeps pending tile numbers in FIFO order, and tileSet holds the same
				// numbers for duplicate checks. Both must change together.
				tileNumber = (Integer) tileList.removeFirst();
				tileSet.remove(tileNumber);

				Tile tile = attendeeService.getImageRoot().getTile(tileNumber);
				if (tile == null) {
					System.err.println("No Tile");
					return new byte[0];
				}

				tileData = AttendeeIOPacketUtils.encodeImageData(tile.getCompressedTile(), tileNumber,getFeedIndex());
				result = tileData;
				// Budget is the encoded tile plus 7 bytes, and each duplicate costs 2 more.
				// Example: space 1000 with 900 bytes of tile data leaves 93, which allows at most
				// 47 duplicates before the limit goes negative.
				limit -= (tileData.length + 7);

				// Pending tiles with the same CRC are sent as duplicates of this one
				java.util.Set crcTileSet = attendeeService.getImageRoot().getTileSet(tile.getTileCRC());

				if (crcTileSet != null) {
					Iterator iter = crcTileSet.iterator();
					while (iter.hasNext() && limit >= 0) {
						duplicateTileNumber = (Integer) iter.next();

						if (tileSet.contains(duplicateTileNumber)) {
							duplicates.add(duplicateTileNumber);
							tileSet.remove(duplicateTileNumber);
							limit -= 2;
						}
					}
				}

				// Drops tileList entries that were taken as duplicates, so tileList again matches
				// tileSet.
				if (duplicates.size() > 0) {
					Iterator iter = tileList.iterator();
					while (iter.hasNext()) {
						duplicateTileNumber = (Integer) iter.next();
						if (!tileSet.contains(duplicateTileNumber)) {
							iter.remove();
						}
					}
				}
			}

			// Duplicate definitions are appended after the tile data, outside the lock.
			if (duplicates.size() > 0) {
				byte[] duplicateTileDefinition = AttendeeIOPacketUtils.encodeDuplicateTileDefinition(feedIndex, tileNumber, duplicates);
				result = new byte[tileData.length + duplicateTileDefinition.length];
				System.arraycopy(tileData,0,result,0, tileData.length);
				System.arraycopy(duplicateTileDefinition,0,result,tileData.length, duplicateTileDefinition.length);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

        return result;
    }

    public void setTile(Integer tileNumber)
        throws IOException {

        synchronized(tileSet) {
            // A tile number is queued only if it is not already pending, so repeated updates send
            // it once.
            if(tileSet.add(tileNumber)) {
                ImageUtilities.getPixelCeilFromTileNumber(tileNumber);
                tileList.addLast(tileNumber);
                if (!receiveFeedMode) hasActivity = true;
            }
        }
    }

    public void startOutput() {
        connection.startOutput();
    }

    public boolean hasActivity() {
        return hasActivity && (!activityNoted);
    }

    public void activityNoted() {
        activityNoted = true;
        hasActivity = false;
    }

    public void activityAcknowledged() {
        activityNoted = false;
    }

	public void receiveFeedMode() {
        receiveFeedMode = true;
	}

	/**
	 * Clearing activityNoted lets hasActivity report activity again in monitor mode.
	 */
	public void monitorFeedMode() {
        receiveFeedMode = false;
        activityNoted = false;
	}
}

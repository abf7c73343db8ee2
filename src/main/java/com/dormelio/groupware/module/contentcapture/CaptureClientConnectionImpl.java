package com.dormelio.groupware.module.contentcapture;

import com.dormelio.contentcapture.CaptureClientConnection;
import com.dormelio.contentcapture.CaptureFeedSubscription;
import com.dormelio.contentcapture.ContentCapture;
import com.dormelio.contentcapture.ContentCaptureIOPacketUtils;
import com.dormelio.mediastream.imageprocessing.CompressedTile;
import com.dormelio.mediastream.imageprocessing.ImageUtilities;
import com.google.inject.Inject;

import java.awt.Dimension;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import javax.swing.ImageIcon;

/**
 * Holds information about a client Capture connection.  
 */
public class CaptureClientConnectionImpl implements CaptureClientConnection {
    
    /** Time for an ACK to be piped through the network. */
    private final static long ACK_PIPE_TIME = 250;
    
    private final static int ACK_RANGE = 20;

    /** The default bandwidth in bits per second. */
    public final int DEFAULT_BANDWIDTH = 56000;
    
    /**
     * Converts a bandwidth in bits per second to bytes, for example 56000 / 8 = 7000.
     */
    private final static int BITS_PER_PACKET_BYTE = 8;
    
    /** Number of outstanding acks before we stop writing data. */
    private final static int MAX_ACK_COUNT = 2;

    /** TCP/IP packet header length in bytes. */
    private final static int TCIP_IP_PACKET_HEADER_LENGTH = 40;
    
    /** The total number of bytes acknowledge by the client. */
    private long ackedBytes = 0;
    
    /** The ACK list. */
    private LinkedList<AckElement> ackList = new LinkedList<AckElement>();
    
    /** The current ack number. */
    private int ackNumber = 0;
    
    /** The total number of bytes written. */
    private long bytesWritten = 0;

    /** Bytes written per second. */
    private int bytesPerSecond = 7000;
    
    /** Bytes per ACK. */
    private long bytesPerAck = bps( bytesPerSecond);
 
    /** The command queue. */
    private LinkedList<byte[]> commandQueue = new LinkedList<byte[]>();

    /** Feed subscriptions by feed index. */
    private HashMap<Short,CaptureFeedSubscription> feedSubscriptionByIndex =
        new HashMap<Short,CaptureFeedSubscription>();

    /** Feed subscription index. */
    private int feedSubscriptionIndex = 0;

    /** The input buffer. */
    private ByteBuffer inputBuffer;

    /** The output buffer. */
    private ByteBuffer outputBuffer;
    
    /** The SocketChannel. */
    private SocketChannel sc;
    
    /** Feed subscriptions. */
    private ArrayList<CaptureFeedSubscription> subscriptions = new ArrayList<CaptureFeedSubscription>();
    
    /** The ContentCaptureService. */
    private ContentCapture contentCapture;
    
    /**
     * The channel may be null, through the second constructor. startOutput and bandwidthAck check
     * for this, and commands then only queue.
     */
    @Inject
    public CaptureClientConnectionImpl( SocketChannel sc, ContentCapture contentCapture) {
        this.sc = sc;
        this.contentCapture = contentCapture;

        inputBuffer = ByteBuffer.allocate( 4096);
        inputBuffer.clear();
        
        // Clear followed by flip leaves position and limit at 0. The output buffer therefore
        // starts in drain mode with nothing remaining to write.
        outputBuffer = ByteBuffer.allocate( 65536);
        outputBuffer.clear();
        outputBuffer.flip();
    }
    
    /**
     * Creates a connection without a socket channel.
     */
    public CaptureClientConnectionImpl( ContentCapture contentCapture) {
        this( null, contentCapture);
    }

    /**
     * if we have more that a MAX_ACK_COUNT of acknowledgements out there on the wire, return
     * 'true' so we stop sending data until an acknowledgement is received.
     */
    public boolean ackWindowClosed()
    {
        // The window closes once more than MAX_ACK_COUNT (2) ack points are unacknowledged, that
        // is at 3 outstanding.
        boolean windowClosed = false;
        synchronized( ackList) {
            windowClosed = ackList.size() > MAX_ACK_COUNT;
        }
        
        return windowClosed;
    }
    
    /**
     * The thumbnail must be non-null. The feed index sent is looked up by feed name from the
     * capture service.
     */
    public void addFeed( String feedName, 
                         byte feedType,
                         ImageIcon thumbnail,
                         short moduleIndex,
                         byte panelMode,
                         byte layer) throws IOException {
        // Compress the thumbnail data
        CompressedTile ct =
            ImageUtilities.compressTileData( thumbnail.getImage());
        
        // Formulate the packet to add the feed
        this.sendCommand(
            ContentCaptureIOPacketUtils.encodeAddFeed(
                feedName,
                feedType,
                contentCapture.get().getFeedIndex( feedName),
                moduleIndex,
                ct.getCompressedTile(),
                panelMode,
                layer));
    }

    public void addFeedSubscription( CaptureFeedSubscription subscription) {
        synchronized( subscriptions) {
            // A subscription already present is ignored. The index map holds one subscription per
            // feed index, so a different subscription with the same index replaces the earlier map
            // entry.
            if ( subscriptions.contains( subscription)) return;
            subscriptions.add( subscription);
            feedSubscriptionByIndex.put( subscription.getFeedIndex(), subscription);
        }
    }
    
    public void addModule( String moduleName, short moduleIndex) throws IOException {
        // Create an add module command and send it
        this.sendCommand(
            ContentCaptureIOPacketUtils.encodeAddModule(
                moduleName,
                moduleIndex));
    }
    
    /**
     * @returns  the socket channel for this connection.
     */
    public SocketChannel getChannel() {
        return sc;
    }
    
    /**
     * @returns  the input buffer for this client connection.
     */
    public ByteBuffer getInputBuffer() {
        return inputBuffer;
    }
    
    /**
     * @returns  the output buffer for this client connection.
     */
    public ByteBuffer getOutputBuffer() {
        return outputBuffer;
    }

    public void removeFeedSubscription( CaptureFeedSubscription subscription) {
        synchronized( subscriptions) {
            subscriptions.remove( subscription);
            // endSubscription is called even if the subscription was not in the list.
            subscription.endSubscription();
            feedSubscriptionByIndex.remove( subscription.getFeedIndex());
        }
    }
    
    public void removeFeed(String feedName, 
                            byte feedType,
                            byte panelMode,
                            byte layer) throws IOException {
        // Formulate the packet to remove the feed
        this.sendCommand(
            ContentCaptureIOPacketUtils.encodeRemoveFeed(
                feedName,
                feedType,
                contentCapture.get().getFeedIndex( feedName),
                panelMode,
                layer));
    }

    private void logBytes( byte[] bytes) {
        if ( bytes[0] ==0 && bytes[1] == 0){
            System.err.println("bad packet");
        }
        System.err.print( System.currentTimeMillis() + ": " );
        for( int i = 0; i < bytes.length; ++i)
            System.err.print( Integer.toHexString( 0xff & bytes[i]) + " ");
        System.err.println();
      }
    
    public void accountBlockData() {
        synchronized( this) {
            // Each block is charged the 40-byte TCP/IP header length, so header overhead counts
            // toward the bytes-per-ack budget.
            bytesWritten += TCIP_IP_PACKET_HEADER_LENGTH;
        }
    }
    
    private void close() {
        try {
            if (sc != null)
                sc.close();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }
    
    /**
     * Access the next feed subscription and check for shared feed activity. 
     * @param buffer  the buffer into which a feed activity packet should
     *                be placed.
     */
    void addFeedActivity( ByteBuffer buffer) {
        // Walks each subscription once, resuming at the shared round-robin cursor used by getData,
        // so no feed is always served first. The buffer must have room for every activity packet,
        // or put throws BufferOverflowException.
        for (int i = 0; i < subscriptions.size(); i++) {
            if ( feedSubscriptionIndex >= subscriptions.size() )
                feedSubscriptionIndex = 0;

            CaptureFeedSubscription subscription = subscriptions.get(feedSubscriptionIndex++);
            if ( subscription != null && subscription.hasActivity()) {
                buffer.put(
                    ContentCaptureIOPacketUtils.encodeFeedActivity(
                        subscription.getFeedIndex()));
                subscription.activityNoted();
            }
        }
    }

    /**
     * Process input coming from the channel associated with this client.
     * @param packet the data from the channel.
     */
    public void processChannelInput(byte[] packet) {        
        // Extract the packet command
        byte command = ContentCaptureIOPacketUtils.getPacketCommand(packet);

        // Switch on the packet command
        switch (command) {
        
            /*
             * These are subscription and unsubscription commands from clients
             * that are attempting to see a feed that another client might be 
             * offering up.
             */
            case 2:
                // Subscribe to the given feed
                contentCapture.get().subscribeFeed(
                    ContentCaptureIOPacketUtils.getFeedNameFromSubscription(packet), this, false);
                break;
                
            case 3:
                // Unsubscribe from the given feed
                contentCapture.get().unsubscribeFromFeed(
                    ContentCaptureIOPacketUtils.getFeedNameFromSubscription(packet), this);
                break;

            case 15:
                // Subscribe to moderate the given feed
                contentCapture.get().subscribeFeed(
                    ContentCaptureIOPacketUtils.getFeedNameFromSubscription(packet), this, true);
                break;

            // A repaint request names a feed by index. It is ignored when this connection holds no
            // subscription for that index.
            case 13:
                // Repaint request for a feed
                short feedIndex = ContentCaptureIOPacketUtils.getRepaintFeedIndex(packet);
                long flag = ContentCaptureIOPacketUtils.getRepaintTime(packet);
                CaptureFeedSubscription subscription = feedSubscriptionByIndex.get( feedIndex);
                if ( subscription != null)
                    subscription.setNotifyEndOfFrame(flag);
                break;
                
            case 7:
                // Send text input from this subscriber to the feed
                feedIndex = ContentCaptureIOPacketUtils.getTextFeedIndex(packet);
                String text = ContentCaptureIOPacketUtils.getText(packet);
                contentCapture.get().getFeed( feedIndex).acceptSubscriberTextInput(text);
                break;
                
            /*
             * Feed activity acknowledgements and feed mode changes for a
             * subscribed feed.
             */
            case 18:
                feedIndex = ContentCaptureIOPacketUtils.getActivityFeedIndex(packet);
                subscription = feedSubscriptionByIndex.get( feedIndex);
                if ( subscription != null)
                    subscription.activityAcknowledged();
                break;

            case 19:
                feedIndex = ContentCaptureIOPacketUtils.getActivityFeedIndex(packet);
                subscription = feedSubscriptionByIndex.get( feedIndex);
                if ( subscription != null)
                    subscription.monitorFeedMode();
                break;

            case 20:
                feedIndex = ContentCaptureIOPacketUtils.getActivityFeedIndex(packet);
                subscription = feedSubscriptionByIndex.get( feedIndex);
                if ( subscription != null)
                    subscription.receiveFeedMode();
                break;

            case 12:
                // Bandwidth setting
                setBandwidth( ContentCaptureIOPacketUtils.getBandwidth(packet));
                break;
                
            case 5:
                // Bandwidth acknowledgement
                bandwidthAck( ContentCaptureIOPacketUtils.getAckNumber(packet));
                break;
                
            // Unknown commands are logged and otherwise dropped, so the connection keeps running.
            default:
                System.err.println(
                    "CaptureClientConnection: received unknown command: " + command);
                break;
        }
    }
    
    /**
     * Set the visibility for the given feed.
     * @param feedIndex the index of the feed to set the visibility for.
     * @param visible the new visibility for the given feed.
     */
    public void setFeedVisible(short feedIndex, boolean visible) {
        sendCommand(
            ContentCaptureIOPacketUtils.encodeVisibleSetting(feedIndex, visible, contentCapture.get().sessionTime()));
    }
    
    /**
     * Send a condition packet of data for the given feed.
     * @param feedIndex the index of the feed to send the condition data for.
     * @param conditionData the byte array of condition data for the given feed.
     */
    public void conditionFeed(short feedIndex, byte[] conditionData) {
        sendCommand(
            ContentCaptureIOPacketUtils.encodeConditionFeed(feedIndex, conditionData));
    }

    /**
     * Queue up the request command.
     * @param packet the request command.
     */
    public void sendCommand(byte[] packet) {
        
        // Commands are sent in FIFO order and ahead of all feed data, because getData drains this
        // queue first.
        synchronized (commandQueue) {
            commandQueue.addLast(packet);
        }
        
        startOutput();
    }

    /**
     * Start the output process for this client.  This involves asking the key
     * to trigger writes here.  The writing of data is triggered by the call
     * to getData().
     */
    public void startOutput() {
        // Without a connected channel nothing is triggered. Queued commands wait until output is
        // started again.
        if (sc!= null && sc.isConnected()) {
            ContentCaptureIO.startOutput(sc);
        }       
    }

    /**
     * Indicate if this client connection has data to write.
     * @return true if there is something to write, false otherwise.
     */
    public boolean hasData() {
        synchronized (commandQueue) {
            if (!commandQueue.isEmpty()) {
                return true;
            }
        }
        
        synchronized (subscriptions) {
            for (int i=0; i < subscriptions.size(); i++) {
                CaptureFeedSubscription subscription = subscriptions.get(i);
                // These conditions must stay in step with what getData can return. Otherwise a
                // client may be woken with nothing to send, or be left with data pending.
                if (subscription.hasAudio() || 
                    subscription.hasText() ||
                    subscription.hasTile() ||
                    subscription.hasSizeChanged() ||
                    subscription.requestRepaint() ||
                    subscription.hasActivity()) {
                    return true;
                }
            }
        }

        return false;
    }
    
    /**
     * Get the next packet to write for this client connection, or null if
     * there is nothing to write.
     */
    public byte[] getData(long limit) {
        // Returns at most one packet per call. The priority order is queued commands, then audio,
        // then text, size change, activity or tile, then a repaint request. A negative limit
        // returns nothing.
        long frameTime = contentCapture.get().sessionTime();
        if ( limit < 0 )
            return null;
        
        // First process any commands queued up
        synchronized (commandQueue) {
            if (!commandQueue.isEmpty()) {
                return commandQueue.removeFirst();
            }
        }

        synchronized (subscriptions) {
            // First get the audio
            for (int i=0; i < subscriptions.size(); i++) {
                // The cursor is shared across both loops and across calls. Each pass starts where
                // the last one stopped, so subscriptions are served in round robin.
                if ( feedSubscriptionIndex >= subscriptions.size() )
                    feedSubscriptionIndex = 0;
                
                CaptureFeedSubscription subscription = subscriptions.get(feedSubscriptionIndex++);
                if (subscription.hasAudio()) {
                    return subscription.getAudio();
                }
            }

            // Next, send text and size changed packets
            for (int i=0; i < subscriptions.size(); i++) {
                if ( feedSubscriptionIndex >= subscriptions.size() )
                    feedSubscriptionIndex = 0;

                CaptureFeedSubscription subscription = subscriptions.get(feedSubscriptionIndex++);
                if ( subscription.hasText()) {
                    return subscription.getText();
                } else if (subscription.hasSizeChanged()) {
                    Dimension imageSize = subscription.getImageSize();
                    // The flag is cleared before encoding, so one size change yields exactly one
                    // packet.
                    subscription.clearSizeChanged();
                    return ContentCaptureIOPacketUtils.encodeSetImageSize(imageSize.width,
                                                           imageSize.height,
                                                           subscription.getFeedIndex(),
                                                           frameTime);
                } else if (subscription.hasActivity()) {
                    byte[] packet = ContentCaptureIOPacketUtils.encodeFeedActivity(subscription.getFeedIndex());
                    subscription.activityNoted();
                    return packet;
                } else if (subscription.hasTile()) {
                    // A failing tile read is printed and skipped. The loop then goes on to this
                    // subscription's repaint check and the next subscription.
                    try {
                        return subscription.getTileBytes( limit);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } 
                // Reached only when the subscription had no text, size change or activity, and its
                // tile was absent or failed. A repaint is requested only while both flags are set,
                // and is cleared so it is sent once.
                if ( subscription.requestRepaint() && subscription.notifyEndOfFrame() ) {
                    subscription.requestRepaint(false);
                    return ContentCaptureIOPacketUtils.encodeRequestRepaint( subscription.getFeedIndex(), contentCapture.get().sessionTime());
                }
            }

            // Nothing to send
            return null;
        }        
    }
    
    /**
     * @return the total number of bytes written.
     */
    public long bytesWritten() {
        return bytesWritten;
    }
    
    /**
     * written bytes accounting.
     * 
     * @param bytesWritten
     */
    public void bytesWritten( long bytesWritten){
        this.bytesWritten += bytesWritten;
    }

    /**
     * Return true if this client needs an ack point set.
     * @return true if this client needs an ack point, false otherwise.
     */
    public boolean needsAck() {
        synchronized( ackList) {
            if ( ackList.isEmpty()) {
                // With no ack point outstanding, the distance is measured from the last
                // acknowledged byte count. Otherwise it is measured from the newest point. For
                // example, with 1750 bytes per ack and the last point at 10000 bytes, an ack is
                // needed once more than 11750 bytes have been written.
                return bytesWritten - ackedBytes > bytesPerAck;
            }
            
            AckElement element = ackList.getLast();
            return bytesWritten - element.bytesWritten > bytesPerAck;
        }
    }
    
    private void removeSubscriptions() {
        CaptureFeedSubscriptionImpl[] subs = null;
        synchronized( subscriptions) {
            subs = new CaptureFeedSubscriptionImpl[subscriptions.size()];
            subs = subscriptions.toArray( subs);
        }
        
        for( int i = 0; i < subs.length; ++i)
            contentCapture.get().unsubscribeFromFeed( subs[i].getFeedName(), this);
    }

    /**
     * Set an ack point in this client data stream.
     * @return the number of the new ack point
     */
    public int setAckPoint() {
        synchronized( ackList) {
            // Ack numbers start at 1 and only increase. Each point records the byte count at the
            // moment it is set.
            ackList.add( new AckElement( bytesWritten, ++ackNumber));
            return ackNumber;
        }
    }
    
    private void setBandwidth( int bandwidth) {
        // Integer division. 56000 bits per second gives 7000 bytes per second, and bps turns that
        // into 1750 bytes per ack.
        bytesPerSecond = bandwidth / BITS_PER_PACKET_BYTE;
        bytesPerAck = bps( bytesPerSecond);

        startOutput();
    }

    /**
     * Convert bytes per second to bytes per acknowledgement.
     * @param bytesPerSecond bytes per second.
     * @return long the number of bytes per ack point set.
     */
    private static long bps( int bytesPerSecond) {
        // ACK_PIPE_TIME is a long, so the product is computed in long and does not overflow int.
        // For example, the initial 7000 bytes per second × 250 / 1000 gives 1750 bytes per ack.
        return ( bytesPerSecond * ACK_PIPE_TIME) / 1000;
    }
    
    private void bandwidthAck( int ackNumber) {
        if ( sc == null || !sc.isConnected()) return;

        SelectionKey key = ContentCaptureIO.getSelectionKey( sc);
        if( key != null) {
            AckElement element = null;
            synchronized( ackList) {
                // Acks are cumulative. Every point numbered at or below the received number is
                // removed, which may reopen the ack window.
                while( !ackList.isEmpty()) {
                    element = ackList.getFirst();
                    if( element.ackNumber <= ackNumber)
                        ackList.removeFirst();
                    else
                        break;
                }
            }
            
            if( element != null)
                ackedBytes = element.bytesWritten;
            
            startOutput();
        }
    }
    
    public String toString() {
        StringBuffer buf = new StringBuffer();
        if ( sc != null) {
            buf.append( "CaptureClientConnection, channel: " + sc.hashCode() + ", isConnected: " + sc.isConnected());
        } else {
            buf.append( "CaptureClientConnection, no channel");
        }
        
        buf.append( ", InputBuffer: " + inputBuffer);
        buf.append( ", bytesWritten: " + bytesWritten);
        buf.append( ", bandwidth: " + bytesPerSecond);
        buf.append( ", ack #: " + ackNumber);
        buf.append( ", subscriptions: " + subscriptions.size());
        
        return buf.toString();
    }
    
    /**
     * One ack point, pairing its number with the total bytes written when it was set.
     */
    class AckElement {
        long bytesWritten;
        int ackNumber;
        
        public AckElement( long bytesWritten, int ackNumber) {
            this.bytesWritten = bytesWritten;
            this.ackNumber = ackNumber;
        }
    }
}

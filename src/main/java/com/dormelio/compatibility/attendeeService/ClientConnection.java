/*
 * Holds the per-client state of one socket connection to the attendee service: a queue of outbound
 * command packets, the client's feed subscriptions, and byte counters that pace sending to the
 * client's stated bandwidth. Incoming packets go through processChannelInput, which subscribes,
 * unsubscribes, changes feed modes or applies bandwidth acks. For output, sendCommand and
 * bandwidth acks call AttendeeIO.startOutput. The I/O side then pulls packets one at a time
 * through hasData and getData, taking queued commands before any subscription data. Pacing works
 * in quarter-second spans: nextAckNumber counts ack points, bandwidthAck records the client's
 * replies, and output is held back while more than eight acks are outstanding.
 */
package com.dormelio.compatibility.attendeeService;

import com.dormelio.thinClient.AttendeeIOPacketUtils;
import com.dormelio.mediastream.imageprocessing.CompressedTile;
import com.dormelio.mediastream.imageprocessing.ImageUtilities;

import java.awt.Dimension;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import javax.swing.ImageIcon;

public class ClientConnection {
    /**
     * accountBlockData adds this to the written byte count once per block, so protocol overhead
     * counts against the bandwidth budget.
     */
    private static final int TCIP_IP_PACKET_HEADER_LENGTH = 40;
    private static final int BITS_PER_PACKET_BYTE = 8;
    private static final int ACK_RANGE = 20;
    /**
     * Length of one ack span in milliseconds; bps converts a byte rate into the bytes allowed in
     * one such span.
     */
    private static final long ACK_PIPE_TIME = 250l;
    /**
     * The ack window closes only when more than this many acks are outstanding, so up to eight
     * unanswered ack points still allow output.
     */
    private static final int MAX_ACKS_OUTSTANDING = 8;

    private SocketChannel sc;
    private ByteBuffer inputBuffer;
    private ByteBuffer outputBuffer;
    private long bytesWritten = 0l;
    /**
     * The starting rate of 7000 bytes per second gives a starting span of 7000 * 250 / 1000 = 1750
     * bytes, used until the client sends a set-bandwidth packet.
     */
    private int bytesPerSecond = 7000;
    private int ackNumber = 0;
    private int ackedNumber = 0;
    private int acksOutstanding = 0;
    private long bytesPerSpan = bps(bytesPerSecond); // bytes allowed per ack span
    private long ackAtBytes = bytesPerSpan; // written byte count at which the next ack point lies
    /**
     * Raw list of FeedSubscription, also used as the lock for the index map below.
     */
    private ArrayList subscriptions = new ArrayList();
    /**
     * Raw FIFO of encoded byte[] packets, drained by getData before any subscription data and
     * guarded by its own monitor.
     */
    private LinkedList commandQueue = new LinkedList();
    /**
     * Round-robin cursor shared by getData and addFeedActivity; it persists between calls, so each
     * scan starts after the subscription served last.
     */
    private int feedSubscriptionIndex = 0;
    private java.util.HashMap feedSubscriptionByIndex = new java.util.HashMap();   // Map<short, FeedSubscription>

    public ClientConnection(SocketChannel sc) {
        this.sc = sc;
        this.inputBuffer = ByteBuffer.allocate(2048);
        this.inputBuffer.clear();
        outputBuffer = ByteBuffer.allocate(8192);
        outputBuffer.clear();
        // Clearing then flipping leaves position and limit at zero, so the output buffer starts
        // empty and ready to be drained.
        outputBuffer.flip();
    }

    public ByteBuffer getInputBuffer() {
        return inputBuffer;
    }

    public ByteBuffer getOutputBuffer() {
        return outputBuffer;
    }

    public SocketChannel getChannel() {
        return sc;
    }

    /**
     * Compresses the feed's icon into a tile and queues an add-feed packet that carries it, using
     * the service's index for the feed name.
     */
    public void addFeed(String name, byte type, javax.swing.ImageIcon icon, byte panelMode, byte component) throws IOException {
        CompressedTile tile = ImageUtilities.compressTileData(icon.getImage());
        sendCommand(AttendeeIOPacketUtils.encodeAddFeed(name, type, AttendeeService.getFeedIndex(name), tile.getCompressedTile(), panelMode, component));
    }

    /**
     * An equal subscription already in the list is ignored. Otherwise it is stored both in the
     * list used for round-robin output and in the map that resolves feed indexes in incoming
     * packets.
     */
    public void addFeedSubscription(FeedSubscription fs) {
        synchronized (subscriptions) {
            if (!subscriptions.contains(fs)) {
                subscriptions.add(fs);
                feedSubscriptionByIndex.put(new Short(fs.getFeedIndex()), fs);
            }
        }
    }

    /**
     * Both collections are updated under the same lock, so the list and the index map stay in
     * step.
     */
    public void removeFeedSubscription(FeedSubscription fs) {
        synchronized (subscriptions) {
            subscriptions.remove(fs);
            feedSubscriptionByIndex.remove(new Short(fs.getFeedIndex()));
        }
    }

    public void removeFeed(String name, byte type, byte panelMode, byte component) throws IOException {
        sendCommand(AttendeeIOPacketUtils.encodeRemoveFeed(name, type, AttendeeService.getFeedIndex(name), panelMode, component));
    }

    /**
     * Prints a timestamp and the packet as space-separated hex to standard error, and flags it
     * when the first two bytes are zero; the packet must hold at least two bytes.
     */
    private void logBytes(byte[] bytes) {
        if ((bytes[0] == 0) && (bytes[1] == 0)) {
            System.err.println("bad packet");
        }
        System.err.print(System.currentTimeMillis() + ": ");
        for (int i = 0; i < bytes.length; i++) {
            System.err.print(Integer.toHexString(0xff & bytes[i]) + " ");
        }
        System.err.println();
    }

    public void accountBlockData() {
        synchronized (this) {
            bytesWritten += TCIP_IP_PACKET_HEADER_LENGTH;
        }

    }

    /**
     * A failure to close is only printed, not rethrown.
     */
    private void close() {
        try {
            sc.close();
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    /**
     * Appends one feed-activity packet for each subscription with pending activity, visiting each
     * subscription once from the shared cursor, and marks that activity as noted so it is not sent
     * again; the buffer must have room for all of them.
     */
    void addFeedActivity(ByteBuffer buffer) {
        for (int i = 0; i < subscriptions.size(); i++) {
            if (feedSubscriptionIndex >= subscriptions.size()) {
                feedSubscriptionIndex = 0;
            }
            FeedSubscription fs = (FeedSubscription) subscriptions.get(feedSubscriptionIndex++);    // bounce around between the subscriptions so new ones don't get stuck at the end
            if (fs != null && fs.hasActivity()) {
                // encode activity packet into buffer
                buffer.put(AttendeeIOPacketUtils.encodeFeedActivity(fs.getFeedIndex()));
                fs.activityNoted();
            }
        }
    }

    /**
     * @param packet
     *   is a packet sent from a client
     */
    public void processChannelInput(byte[] packet) {
        // The command byte selects the action; the numbers are the client protocol's command
        // codes.
        byte command = AttendeeIOPacketUtils.getPacketCommand(packet);
        switch (command) {
            case 2: // subscribe to feed
                AttendeeService.subscribeFeed(AttendeeIOPacketUtils.getFeedNameFromSubscription(packet), this, false);
                break;
            case 3: // unsubscribe from feed
                AttendeeService.unsubscribeFromFeed(AttendeeIOPacketUtils.getFeedNameFromSubscription(packet), this);
                break;
            case 5: // bandwidth ack
                bandwidthAck(AttendeeIOPacketUtils.getAckNumber(packet));
                break;
            case 7: // text input
                short feedIndex = AttendeeIOPacketUtils.getTextFeedIndex(packet);
                String text = AttendeeIOPacketUtils.getText(packet);
                // Text goes to the feed that the service resolves by index, not through this
                // connection's subscriptions.
                AttendeeService.getFeed(feedIndex).acceptSubscriberTextInput(text);
                break;
            case 10: // receive mode
                feedIndex = AttendeeIOPacketUtils.getActivityFeedIndex(packet);
                // Mode and acknowledgement packets for a feed index with no subscription on this
                // connection are ignored.
                FeedSubscription fs = (FeedSubscription) feedSubscriptionByIndex.get(new Short(feedIndex));
                if (fs != null) {
                    fs.receiveFeedMode();
                }
                break;
            case 19: // monitor mode
                feedIndex = AttendeeIOPacketUtils.getActivityFeedIndex(packet);
                fs = (FeedSubscription) feedSubscriptionByIndex.get(new Short(feedIndex));
                if (fs != null) {
                    fs.monitorFeedMode();
                }
                break;
            case 15: // subscribe to feed, listen only
                AttendeeService.subscribeFeed(AttendeeIOPacketUtils.getFeedNameFromSubscription(packet), this, true);
                break;
            case 18: // activity acknowledged
                feedIndex = AttendeeIOPacketUtils.getActivityFeedIndex(packet);
                fs = (FeedSubscription) feedSubscriptionByIndex.get(new Short(feedIndex));
                if (fs != null) {
                    fs.activityAcknowledged();
                }
                break;
            case 12: // set bandwidth
                // Bandwidth arrives in bits per second; setBandwidth converts it to bytes and
                // recomputes the span.
                int bandwidth = AttendeeIOPacketUtils.getBandwidth(packet);
                setBandwidth(bandwidth);
                break;
            default:
                System.err.println("ClientConnection: received unknown command: " + command);
        }
    }

    public void setFeedVisible(short feedIndex, boolean feedVisible) {
        sendCommand(AttendeeIOPacketUtils.encodeVisibleSetting(feedIndex, feedVisible));

    }

    public void conditionFeed(short feedIndex, byte[] bytes) {
        sendCommand(AttendeeIOPacketUtils.encodeConditionFeed(feedIndex, bytes));
    }

    /**
     * Queues the packet and asks for output; while the ack window is closed the packet waits until
     * bandwidthAck reopens the window.
     */
    public void sendCommand(byte[] data) {
        synchronized (commandQueue) {
            commandQueue.addLast(data);
        }
        startOutput();
    }

    /**
     * Wakes the I/O side only while the ack window is open.
     */
    public void startOutput() {
        if (!ackWindowClosed()) {
            AttendeeIO.startOutput(sc);
        }
    }

    /**
     * Checks the same conditions that getData serves: true means a queued command, or a
     * subscription with pending audio, text, tile, size change, repaint request or activity.
     */
    public boolean hasData() {
        synchronized (commandQueue) {
            if (!commandQueue.isEmpty()) {
                return true;
            }
        }
        synchronized (subscriptions) {
            for (int i = 0; i < subscriptions.size(); i++) {
                FeedSubscription fs = (FeedSubscription) subscriptions.get(i);
                if (fs.hasAudio() || fs.hasText() || fs.hasTile() || fs.hasSizeChanged() || fs.requestRepaint() || fs.hasActivity()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns at most one packet per call, or null when nothing is pending; limit is passed only
     * to tile encoding, to bound the tile bytes produced.
     */
    public byte[] getData(long limit) {
        synchronized (commandQueue) {
            if (!commandQueue.isEmpty()) {
                byte[] data = (byte[]) commandQueue.removeFirst();
                return data;
            }
        }
        synchronized (subscriptions) {
            FeedSubscription fs;

            //
            // Audio is checked first across all subscriptions, then text,
            // size changes, activity, tiles and repaint requests.
            // Send audio subscriptions
            // 
            for (int i = 0; i < subscriptions.size(); i++) {
                // With three subscriptions and the cursor at 2, the loop visits 2, 0, 1 and leaves
                // the cursor just past the one it returned.
                if (feedSubscriptionIndex >= subscriptions.size()) {
                    feedSubscriptionIndex = 0;
                }
                fs = (FeedSubscription) subscriptions.get(feedSubscriptionIndex++); // access in round-robin fashion since image tiles can take a long time

                if (fs.hasAudio()) {
                    byte[] audioData = fs.getAudio();
                    return audioData;
                }
            }
            // Send text subscriptions
            // 
            for (int i = 0; i < subscriptions.size(); i++) {
                // This pass starts where the audio pass stopped, and each subscription yields its
                // first pending item in the order text, size change, activity, tile.
                if (feedSubscriptionIndex >= subscriptions.size()) {
                    feedSubscriptionIndex = 0;
                }
                fs = (FeedSubscription) subscriptions.get(feedSubscriptionIndex++); // access in round-robin fashion since image tiles can take a long time

                if (fs.hasText()) {
                    byte[] audioData = fs.getText();

                    return audioData;
                }
                else if (fs.hasSizeChanged()) {
                    Dimension d = fs.getImageSize();
                    // The flag is cleared as the packet is built, so each size change is sent
                    // once.
                    fs.clearSizeChanged();
                    return AttendeeIOPacketUtils.encodeSetImageSize(d.width, d.height, fs.getFeedIndex());
                }
                else if (fs.hasActivity()) {
                    byte[] activityBytes = AttendeeIOPacketUtils.encodeFeedActivity(fs.getFeedIndex());
                    fs.activityNoted();
                    return activityBytes;
                }
                else if (fs.hasTile()) {
                    try {
                        return fs.getTileBytes(limit);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (fs.requestRepaint()) {
                    // The flag is reset so each repaint request is sent once.
                    fs.requestRepaint(false);
                    return AttendeeIOPacketUtils.encodeRequestRepaint(fs.getFeedIndex());
                }
            }
            return null;
        }
    }

    /**
     * Each ack point raises the outstanding count; after nine unanswered points, ackWindowClosed
     * returns true.
     */
    public int nextAckNumber() {
        ackNumber++;
        acksOutstanding = ackNumber - ackedNumber;
        return ackNumber;
    }

    public long getBufferAckPoint() {
        return ackAtBytes;
    }

    public long bytesWritten() {
        return bytesWritten;
    }

    /** delta to the last bytes written value */
    public void bytesWritten(long deltaBytes) {
        bytesWritten += deltaBytes;
    }

    /**
     * Moves the ack point forward one span when the bytes already written plus those still
     * buffered pass it. With a 1750-byte span and the point at 1750, 1700 written and 100
     * remaining moves it to 3500. It never advances more than one span per call.
     */
    public void setAckPoint(int bytesRemaining) {
        if ((bytesWritten + bytesRemaining) > ackAtBytes) {
            ackAtBytes += bytesPerSpan;
        }
    }

    /**
     * Copies the list under the lock, then unsubscribes outside the lock, so the loop never
     * iterates the live list while the service changes it.
     */
    private void removeSubscriptions() {
        FeedSubscription[] removeSubscriptions = null;
        synchronized (subscriptions) {
            removeSubscriptions = new FeedSubscription[subscriptions.size()];
            removeSubscriptions = (FeedSubscription[]) subscriptions.toArray(removeSubscriptions);
        }

        for (int i = 0; i < removeSubscriptions.length; i++) {
            AttendeeService.unsubscribeFromFeed(removeSubscriptions[i].getFeedName(), this);
        }
    }

    /**
     * For example, 56000 bits per second gives 7000 bytes and a 1750-byte span; the current ack
     * point is kept, so the new span takes effect from the next advance.
     */
    private void setBandwidth(int bitsPerSecond) {
        bytesPerSecond = bitsPerSecond / 8; // bits to bytes
        bytesPerSpan = bps(bytesPerSecond);
    }

    /**
     * The int rate widens to long in the multiplication, so the rate times 250 cannot overflow int
     * before the division by 1000.
     */
    private static long bps(int bytesPerSecond) {
        return (bytesPerSecond * ACK_PIPE_TIME / 1000l);
    }

    /**
     * Acks take effect only while the channel still has a selection key, and are applied under
     * that key's lock; an ack number beyond the last one sent is clamped to zero outstanding.
     */
    private void bandwidthAck(int ackNumber) {
        SelectionKey key = AttendeeIO.getSelectionKey(sc);
        if (key != null) {
            synchronized (key) {
                ackedNumber = ackNumber;
                acksOutstanding = this.ackNumber - ackedNumber;
                if (acksOutstanding <= 0) {
                    acksOutstanding = 0;
                }
                if (!ackWindowClosed()) {
                    AttendeeIO.startOutput(sc);
                }
            }
        }
    }

    public boolean ackWindowClosed() {
        return (acksOutstanding > MAX_ACKS_OUTSTANDING);
    }

    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("ClientConnection, channel: " + sc.hashCode());
        buf.append(", InputBuffer: " + inputBuffer);
        buf.append(", bytesWritten: " + bytesWritten);
        buf.append(", bandwidth: " + bytesPerSecond);
        buf.append(", ack #: " + ackNumber);
        buf.append(", acked #: " + ackedNumber);
        buf.append(", acksOutstanding: " + acksOutstanding);
        buf.append(", subscriptions: " + subscriptions.size());
        return buf.toString();
    }

}

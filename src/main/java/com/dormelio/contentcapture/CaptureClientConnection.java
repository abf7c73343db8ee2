package com.dormelio.contentcapture;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import javax.swing.ImageIcon;

/**
 * The connection of one capture client: the feeds it subscribes to, the commands and feed data
 * queued for it, and the acknowledgements that pace the data to its bandwidth.
 */
public interface CaptureClientConnection
{
    SocketChannel getChannel();

    ByteBuffer getInputBuffer();

    ByteBuffer getOutputBuffer();

    /**
     * Handles one packet that the client sent.
     */
    void processChannelInput(byte[] packet);

    void addFeed(String feedName, byte feedType, ImageIcon thumbnail, short moduleIndex,
        byte panelMode, byte layer) throws IOException;

    void removeFeed(String feedName, byte feedType, byte panelMode, byte layer)
        throws IOException;

    void addModule(String moduleName, short moduleIndex) throws IOException;

    void addFeedSubscription(CaptureFeedSubscription subscription);

    void removeFeedSubscription(CaptureFeedSubscription subscription);

    void setFeedVisible(short feedIndex, boolean visible);

    void conditionFeed(short feedIndex, byte[] conditionData);

    /**
     * Queues a command packet, ahead of feed data.
     */
    void sendCommand(byte[] packet);

    void startOutput();

    boolean hasData();

    /**
     * @return the next packet to write, of about limit bytes at most, or null.
     */
    byte[] getData(long limit);

    void accountBlockData();

    long bytesWritten();

    void bytesWritten(long bytesWritten);

    boolean needsAck();

    /**
     * @return the number of the acknowledgement requested at this point.
     */
    int setAckPoint();

    boolean ackWindowClosed();
}

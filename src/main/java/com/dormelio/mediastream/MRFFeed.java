package com.dormelio.mediastream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * MRFFeed defines a media feed where:
 * <ol>
 * <li>Module Index: x short 2</li>
 * <li>Feed Index: x short 2</li>
 * <li>Feed Name: x utf n</li>
 * </ol>
 */
public class MRFFeed extends MRFPacket implements FeedPacket {
	private static short FEED_SEQUENCE = 0;

    private String feedName;
    private short feedIdx;
    private short moduleIdx;
    /**
     * Not part of the encoded form: a feed decoded from bytes always reports visible as true.
     */
    private boolean visible = true;

    public MRFFeed(String feedName, short feedIdx, short moduleIdx) {
        super(MRFPacket.MRF_FEED);
        this.feedName = feedName;
        this.moduleIdx = moduleIdx;
        this.feedIdx = feedIdx;
    }

    /**
     * The feed's type (0 image, 1 audio, 2 and 3 text), known to the writer of the record only;
     * the encoded form does not carry it.
     */
    private byte moduleType;

    public MRFFeed(String feedName, short feedIdx, short moduleIdx, byte moduleType) {
        this(feedName, feedIdx, moduleIdx);
        this.moduleType = moduleType;
    }

    public byte getModuleType() {
        return this.moduleType;
    }

    /**
     * The name that a list of feeds, such as the MRF client's -feeds option, gives for a feed: the
     * feed name without the version that may follow a '#', e.g. "audio" for "audio#2.0".
     */
    public static String getFeedsName(String feedName) {
        int versionStart = feedName.indexOf('#');
        return versionStart < 0 ? feedName : feedName.substring(0, versionStart);
    }

    /**
     * Module index comes before feed index in the encoded form, the reverse of the constructor's
     * argument order.
     */
    public MRFFeed(byte[] packetData) throws IOException {
        super(MRFPacket.MRF_FEED);
        ByteArrayInputStream bistr = new ByteArrayInputStream(packetData);
        DataInputStream istr = new DataInputStream(bistr);
        this.moduleIdx = istr.readShort();
        this.feedIdx = istr.readShort();
        this.feedName = istr.readUTF();
    }

    public short getFeedIdx() {
        return this.feedIdx;
    }

    public short getModuleIdx() {
        return this.moduleIdx;
    }

    public String getFeedName() {
        return this.feedName;
    }

    public boolean isVisible() {
        return this.visible;
    }

    /**
     * Sets the static FEED_SEQUENCE counter, shared by all instances, back to 0.
     */
    public static void reset() {
        MRFFeed.FEED_SEQUENCE = 0;
    }

    public void setFeedIdx(short feedIdx) {
        this.feedIdx = feedIdx;
    }

    public void setFeedName(String feedName) {
        this.feedName = feedName;
    }

    public void setModuleIdx(short moduleIdx) {
        this.moduleIdx = moduleIdx;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /* 
     * @see com.dormelio.mediastream.MRFPacket#toByteArray()
     */
    public byte[] toByteArray() throws IOException {
        ByteArrayOutputStream bostr = new ByteArrayOutputStream();
        DataOutputStream ostr = new DataOutputStream(bostr);
        ostr.writeShort(this.moduleIdx);
        ostr.writeShort(this.feedIdx);
        // feedName must be non-null, since writeUTF throws NullPointerException on null, and its
        // encoding is limited to 65535 bytes.
        ostr.writeUTF(this.feedName);
        return bostr.toByteArray();
    }

    public String toString() {
        return "MRFFeed: " + this.feedName + ", idx: " + this.feedIdx + ", module: " + this.moduleIdx + ", visible: " + this.visible;
    }
}

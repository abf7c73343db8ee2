package com.dormelio.util;

import java.util.EventObject;

/**
 * <code>BufferFillEvent</code> provides notification of events during the
 * RandomAccess URL buffer fill thread.
 */
public class BufferFillEvent extends EventObject {
    /**
     * Indicates that the buffer has been updated.
     */
    public static final int BUFFER_WRITE = 1;

    /**
     * Indicates that the buffer has been reset -- from the beginning of data to
     * zero length.
     */
    public static final int BUFFER_RESET = 2;

    /**
     * Indicates that the buffer input has ended.
     */
    public static final int BUFFER_DONE  = 3;

    /**
     * One of BUFFER_WRITE, BUFFER_RESET or BUFFER_DONE; the constructor does not check it.
     */
    private int        eventType;

    private long       currentLength;

    private long       totalLength;

    private byte[]     lastBuffer;

    private int        lastLength;

    /**
     * data is stored as given, not copied, so later changes to that array show through
     * getLastBuffer.
     */
    public BufferFillEvent(Object src, int type, long current, long total,
            byte[] data, int len) {
        super(src);
        this.eventType = type;
        this.currentLength = current;
        this.totalLength = total;
        this.lastBuffer = data;
        this.lastLength = len;
        return;
    }

    public int getType() {
        return this.eventType;
    }

    public long getCurrentLength() {
        return this.currentLength;
    }

    public long getTotalLength() {
        return this.totalLength;
    }

    public byte[] getLastBuffer() {
        return this.lastBuffer;
    }

    public int getLastLength() {
        return this.lastLength;
    }

    /**
     * The three fireParseError forms differ only in the URLFillErrorEvent they build; all share
     * the same two guards.
     */
    public void fireParseError(int errType, Throwable cause, int dispMask) {
        // Fire errors only for a RandomAccessURL source.
        if (!(getSource() instanceof RandomAccessURL))
            return;

        // Do not fire error event if buffer was reset.
        if (this.eventType == BufferFillEvent.BUFFER_RESET)
            return;

        // The instanceof check above guarantees this cast succeeds.
        RandomAccessURL url = (RandomAccessURL) getSource();
        URLFillErrorEvent ev = new URLFillErrorEvent(url, errType, cause,
                dispMask);
        // The error goes to the source URL's error listeners, not to listeners of this event.
        url.fireURLFillErrorListener(ev);
    }

    public void fireParseError(int errType, String msg, int dispMask) {
        // Fire errors only for a RandomAccessURL source.
        if (!(getSource() instanceof RandomAccessURL))
            return;

        // Do not fire error event if buffer was reset.
        if (this.eventType == BufferFillEvent.BUFFER_RESET)
            return;

        RandomAccessURL url = (RandomAccessURL) getSource();
        URLFillErrorEvent ev = new URLFillErrorEvent(url, errType, msg,
                dispMask);
        url.fireURLFillErrorListener(ev);
    }

    public void fireParseError(int errType, Throwable cause, String msg,
            int dispMask) {
        // Fire errors only for a RandomAccessURL source.
        if (!(getSource() instanceof RandomAccessURL))
            return;

        // Do not fire error event if buffer was reset.
        if (this.eventType == BufferFillEvent.BUFFER_RESET)
            return;

        RandomAccessURL url = (RandomAccessURL) getSource();
        URLFillErrorEvent ev = new URLFillErrorEvent(url, errType, cause, msg,
                dispMask);
        url.fireURLFillErrorListener(ev);
    }
}

package com.dormelio.jinx;

import java.util.EventObject;

/**
 * VCR file buffering event. This object contains current recording buffer sizes in bytes and time; for use by the listener when
 * deciding to apply rate throttling. The last message read is also reported.
 */

public class VCRBufferEvent
    extends EventObject
{
    /** Current bytes in buffer. */
    private long nBytes;

    /** Target bytes to be buffered. */
    private long tBytes;

    /** Current time, milliseconds */
    private long nMillis;

    /** Target time to be buffered. */
    private long tMillis;

    /** Current message index. */
    private long nMsgs;

    /**
     * Create a new buffering event from values.
     *
     * @param source event source.
     * @param currentBytes bytes in buffer currently.
     * @param totalBytes minimum bytes in buffer before resuming playback.
     * @param currentTime time in buffer currently (milliseconds).
     * @param totalTime minimum time in buffer before resuming playback.
     * @param lastMsgRead - index of last message being returned.
     */

    public VCRBufferEvent(Object source,
                          long currentBytes,
                          long totalBytes,
                          long currentTime,
                          long totalTime,
                          long lastMsgRead)
    {
        // EventObject rejects a null source with IllegalArgumentException, so every event needs a
        // real source object.
        super(source);

        // Values are stored as given, with no check that a current value stays at or below its
        // target.
        nBytes = currentBytes;
        tBytes = totalBytes;
        nMillis = currentTime;
        tMillis = totalTime;
        nMsgs = lastMsgRead;
    }

    /**
     * Gets the current amount of VCR data of in the cache.
     *
     * @return VCR data in the cache.
     */

    public long getCurrentLength()
    {
        return (nBytes);
    }

    /**
     * Gets the target amount of VCR data of in the cache.
     *
     * @return target amount of VCR data.
     */

    public long getTotalLength()
    {
        return (tBytes);
    }

    /**
     * Gets the current amount of VCR time of in the cache.
     *
     * @return amount of VCR time in the cache.
     */

    public long getCurrentTime()
    {
        return (nMillis);
    }

    /**
     * Gets the target amount of VCR time.
     *
     * @return target amount of VCR time.
     */

    public long getTotalTime()
    {
        return (tMillis);
    }

    /**
     * Returns the last message read.
     *
     * @return message index of the last read message.
     */

    public long getLastMessageIndex()
    {
        // This is the index passed as lastMsgRead, not a count of messages.
        return nMsgs;
    }

    /**
     * Convert to string for logging.
     *
     * @return string buffer event representation.
     */

    public String toString()
    {
        // Example: 1024/4096 bytes, 500/2000 ms and index 17 give
        // "com.dormelio.jinx.VCRBufferEvent[1024/4096 bytes, 500/2000mSec, 17 messages]", with
        // no space before "mSec".
        return (new StringBuffer(getClass().getName()).append("[").append(nBytes).append("/").append(tBytes).append(" bytes, ").
             append(nMillis).append("/").append(tMillis).append("mSec, ").append(nMsgs).append(" messages").
             append("]").toString());
    }
}

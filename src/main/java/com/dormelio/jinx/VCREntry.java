package com.dormelio.jinx;

import com.dormelio.util.StringUtils;

/**
 * The class represents an entry in the VCR control view, containing a
 * timestamp, offset and brief description of a message, disconnect or other
 * event within a recording.  The timestamp values represent times as long
 * values of milliseconds offset from midnight GMT on January 1, 1970
 * using the standard UNIX or Sun Java API representation.  Offset measures
 * the entry location as a byte count from the start of the recording file.
 * Index is a convenience number starting at 1 for the first entry in the
 * recording, then assigned just prior to appending each new entry to the
 * file.
 */

public class VCREntry {

    /**
     * The marker code in a recording indicating the start of a new session
     * block.  A newly created recording begins with such a marker, and one
     * is written each time the recording is re-opened for append.
     */

    public static final byte	VCR_START_MARK  = (byte)0xFF;

    /**
     * The marker code in a recording indicating that the entry is a regular
     * message event.
     */

    public static final byte	VCR_MESSAGE     = (byte)0x00;

    /**
     * The marker code in a recording indicating that this entry represents
     * a disconnection marker, inserted at the time that the source transport
     * becomes disconnected while recording.  Network connections generate
     * this code when the socket connection drops; playback connections set a
     * similar marker at the end of the playback event.
     */

    public static final byte	VCR_DISCONNECT  = (byte)0x01;

    /**
     * The marker code in a recording indicating that this entry represents
     * an index of all previous entries, inserted at the time that the media
     * format is created to enable faster reading of playback messages.
     */

    public static final byte	VCR_INDEX_MARK  = (byte)0x03;

    /**
     * Only one of msg and indexEntry is ever set by a constructor: msg for a message entry,
     * indexEntry for an index entry, and both stay null for any other marker.
     */
    private long	        time;
    private long       	        index;
    private long       	        offset;
    private byte                mark;
    private MessageEvent        msg;
    private VCRFile.IndexEntry  indexEntry;

    /**
     * Construct a VCR entry representing a message in the recorded data.
     *
     * @param tm   the message timestamp in milliseconds since the UNIX epoch.
     * @param idx  the entry index in the recording, with the first message
     *             being index 1.
     * @param off  the file position (byte offset) at the start of the entry.
     * @param message the message event from the recording.
     */

    public VCREntry(long tm, long idx, long off, MessageEvent message) {
        time = tm;
        index = idx;
        offset = off;
        // The marker is fixed here, so getMarker() returns VCR_MESSAGE even when the message
        // passed in is null.
        mark = VCR_MESSAGE;
        msg = message;
        indexEntry = null;
    }

    /**
     * Construct a VCR entry representing a marker in the recorded data.
     *
     * @param tm  the marker timestamp in milliseconds since the UNIX epoch.
     * @param idx the entry index in the recording, with the first message
     *            being index 1.
     * @param off the file position (byte offset) at the start of the entry.
     * @param marker the marker code for the entry.
     */

    public VCREntry(long tm, long idx, long off, byte marker) {
        time = tm;
        index = idx;
        offset = off;
        // Any byte is accepted, including VCR_MESSAGE or VCR_INDEX_MARK; such an entry has neither
        // a message nor an index entry, and toString() then prints "null" for them.
        mark = marker;
        msg = null;
        indexEntry = null;
    }

    /**
     * Construct a VCR entry representing an index summary from the recording.
     *
     * @param tm  the marker timestamp in milliseconds since the UNIX epoch.
     * @param idx the entry index in the recording, with the first message
     *            being index 1.
     * @param off the file position (byte offset) at the start of the entry.
     * @param entry an IndexEntry indicating the type of messages in the index.
     */

    public VCREntry(long tm, long idx, long off, VCRFile.IndexEntry entry) {
        time = tm;
        index = idx;
        offset = off;
        mark = VCR_INDEX_MARK;
        msg = null;
        indexEntry = entry;
    }

    /**
     * Return a printable string describing the contents of this VCR entry.
     *
     * @return a string that briefly describes all of the state for this entry,
     *         suitable for inclusion in a report or log.
     */

    public String toString() {
        String info;

        // VCR_START_MARK has no case of its own and, like any unknown code, falls through to the
        // default branch.
        switch (mark) {
        case VCR_MESSAGE:
            info = "Message: " + msg;
            break;
        case VCR_DISCONNECT:
            info = "Disconnect marker";
            break;
        case VCR_INDEX_MARK:
            info = "Index: " + indexEntry;
            break;
        default:
            // Masking with 0xFF stops sign extension of the byte, so VCR_START_MARK prints as "ff"
            // rather than "ffffffff".
            info = "Marker: " + Integer.toHexString(mark & 0xFF);
        }

        // The line is the offset in hex, the formatted time and the description, separated by
        // tabs; an offset of 4096 shows as "1000".
        return (Long.toHexString(offset) + "\t" +
                StringUtils.formatTimeStamp(time) +
                "\t" + info);
    }

    /**
     * Return the timestamp for this entry.
     *
     * @return the timestamp recorded for the entry, giving the milliseconds
     *         since the UNIX epoch when the message was received.
     */

    public long getTime() {
        return time;
    }

    /**
     * Return the index number for this entry.
     *
     * @return the index value assigned to this entry, starting from 1 as the
     *         first entry after the header and increasing with each entry of
     *         any type across all recording session.
     */

    public long getIndex() {
        return index;
    }

    /**
     * Return the file offset for this entry.
     *
     * @return the file position (byte offset) in the file at which this entry
     *         began, suitable for maintaining a list of entry locations.
     */

    public long getOffset() {
        return offset;
    }

    /**
     * Return the message associated with this entry.
     *
     * @return the message event that was received at this time position in
     *         the recording, or null if this entry is a marker.
     *
     * @see    MessageEvent
     */

    public MessageEvent getMessage() {
        return msg;
    }

    /**
     * Return the marker type associated with this entry.
     *
     * @return the marker type that was recorded in this entry, such as
     *         VCR_MESSAGE, VCR_DISCONNECT, VCR_INDEX_MARK or VCR_START_MARK.
     */

    public byte getMarker() {
        return mark;
    }

    /**
     * Return the VCR index entry saved with this entry.
     *
     * @return the index entry summary, or null if this is not an index marker.
     *
     * @see    VCRFile.IndexEntry
     */

    public VCRFile.IndexEntry getIndexEntry() {
        return indexEntry;
    }
}

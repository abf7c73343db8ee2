package com.dormelio.util.log;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * This class is a thread-safe circular buffer.  As new items are added,
 * the new items overwrite the oldest item in the buffer.
 */
public class HistoryBuffer
{
    /**
     * Constructor that sets the maximum history buffer size.
     *
     * @param maxLen the maximum number of lines retained.
     */
    public HistoryBuffer(int maxLen)
    {
        // The array length is the fixed capacity until resize replaces it.
        if (maxLen <= 0) {
            throw new IllegalArgumentException("Length must be positive: "
                + maxLen);
        }

        buf = new String[maxLen];
    }

    /**
     * Get the current fill level for this buffer.
     *
     * @return the current length (0-maxLength)
     */
    public int getLength()
    {
        return len;
    }

    /**
     * Resize the history buffer to retain the most recent data with the
     * given target length.
     *
     * @param targetLen  the requested length of the history buffer.
     */
    public synchronized void resize(int targetLen)
    {
        if (targetLen <= 0) {
            throw new IllegalArgumentException("Length must be positive: "
                + targetLen);
        }

        String[] targetBuf = new String[targetLen];
        // Keeps the newest entries that fit. For example, shrinking 50 lines to 10 keeps the last
        // 10, while growing keeps all of them.
        int nToCopy = Math.min(buf.length, targetBuf.length);
        String[] recent = getRecent(nToCopy);

        System.arraycopy(recent, 0, targetBuf, 0, recent.length);
        buf = targetBuf;

        len = Math.min(len, nToCopy);
        // The retained lines sit at indexes 0..len-1, so the newest is at len-1; an empty buffer
        // gives -1, as clear does.
        pos = len - 1;
    }

    /**
     * Clear the contents of this buffer.
     */
    public synchronized void clear()
    {
        len = 0;
        pos = -1;
        Arrays.fill(buf, null);
    }

    /**
     * Use this to add new content to the end of the buffer.  The given
     * string will be broken into lines as necessary.
     *
     * @param s the message to append
     */
    public synchronized void append(String s)
    {
        if (s == null) {
            return;
        }

        int pos = 0;

        while (pos < s.length()) {
            // Each newline ends a line. Empty segments, such as from "\n\n" or a trailing newline,
            // add nothing.
            int next = s.indexOf('\n', pos);

            if (next < 0) {
                addLine(s.substring(pos));
                pos = s.length();
            }
            else {
                if (next > pos) {
                    addLine(s.substring(pos, next));
                }

                pos = next + 1;
            }
        }
    }

    private void addLine(String s)
    {
        // Lines that are empty or all whitespace are never stored.
        if (s.trim().length() < 1) {
            return;
        }

        if (len == 0) {
            pos = 0;
        }
        else {
            // Wraps so the newest line overwrites the oldest once the buffer is full.
            pos = (pos + 1) % buf.length;
        }

        buf[pos] = s;

        if (len < buf.length) {
            len += 1;
        }
    }

    /**
     * Get all of the current buffer.  The first entry of the returned
     * array will appear first, and the most recent will appear last.
     * The most recently logged item will not have a trailing line
     * separator.
     *
     * @return the current history buffer as an array of Strings.
     */
    public String[] getAll()
    {
        return getRecent(len);
    }

    /**
     * Get the most recent part of the current buffer.
     *
     * @param count the number of items from the most recent added to the buffer.
     *              If the count is larger than the current buffer length, all
     *              entries are returned.
     *
     * @return the most recent items available in the history buffer sorted
     *         as added, with first in first out.
     */
    public synchronized String[] getRecent(int count)
    {
        ArrayList<String> result = new ArrayList<String>(count);

        if (count > len) {
            count = len;
        }

        // Example: capacity 4, pos 1, len 4, count 3 gives start -1 + 4 = 3, so indexes 3, 0, 1
        // are read, oldest first.
        int start = pos - count + 1;

        if (start < 0) {
            start += buf.length;
        }

        for (int ix = 0; ix < count; ++ix) {
            String s = buf[(start + ix) % buf.length];

            if (s != null) {
                result.add(s);
            }
        }

        return result.toArray(new String[result.size()]);
    }

    /**
     * pos is the index of the newest line, or -1 when empty; len never exceeds buf.length.
     */
    private String[] buf = null;
    private int pos = -1;
    private int len = 0;
}
// END: HistoryBuffer

package com.dormelio.groupware.caption.module;

/**
 * A FIFO buffer for use by the Captioner classes.
 */
public class CaptionBuffer
{
    /** The Circular buffer */
    private char[] buffer;

    /** The buffer start points */
    private int start;

    /** The buffer end points */
    private int end;

    /** The number of available characters */
    private int avail;

    /** The number of printable characters */
    private int printable;

    /**
     * Constructs an empty instance of the buffer.
     *
     * @param size the max size of the buffer
     */
    public CaptionBuffer(int size)
    {
        // Invariant: 0 <= printable <= avail <= buffer.length; start indexes the oldest character,
        // end the next write slot, and both wrap to 0.
        buffer = new char[size];
        avail = 0;
        printable = 0;
        start = end = 0;
    }

    /**
     * Appends a single character to the end of the buffer.
     *
     * @param c character to append to the buffer
     */
    public void append(char c)
    {
        // A full buffer throws instead of overwriting unread characters.
        if (avail == buffer.length)
        {
            throw new ArrayIndexOutOfBoundsException();
        }

        avail++;
        printable++;
        buffer[end++] = c;

        if (end == buffer.length)
        {
            end = 0;
        }

    } // end append()

    /**
     * Appends arbitrary length of characters to the end of the buffer
     *
     * @param s the String of characters to append to the buffer
     */
    public void append(String s)
    {
        for (int i = 0; i < s.length(); i++)
        {
            append(s.charAt(i));
        }
    }

    /**
     * Removes and returns the last printable character added to the buffer.
     * If there is none, a backspace character is queued and returned.
     *
     * @return last character added to the buffer or a backspace character
     */
    public char backspace()
    {
        // With nothing printable left, the deletion cannot be undone in place, so a '\b' is queued
        // for the reader. For example, after append("ab") and a read of 2, backspace() queues
        // '\b'.
        if (printable == 0)
        {
            // nothing printable left: add backspace character to the buffer
            avail++;
            buffer[end++] = '\b';

            if (end == buffer.length)
            {
                end = 0;
            }

            return '\b';
        }

        printable--;
        avail--;

        // The last character written sits just before end; when end is 0 that is the final array
        // slot.
        if (end == 0)
        {
            end = buffer.length;
        }

        return buffer[--end];
    }

    /**
     * Returns the contents of the buffer and empties the buffer of the
     * returned number of characters.
     *
     * @param into array to place buffer contents into
     * @return the number of characters actually read from the buffer
     */
    public int read(char[] into)
    {
        // Data may wrap, so up to two copies are made. With a size of 8, start 6 and 4 available,
        // 2 chars come from 6..7 and 2 from 0..1.
        int nBytes = Math.min(into.length, avail);
        int blk = Math.min(nBytes, buffer.length - start);
        int nRead = 0;

        System.arraycopy(buffer, start, into, nRead, blk);

        avail -= blk;

        // Characters already read cannot be taken back by backspace, so printable never exceeds
        // what remains.
        if (avail < printable)
        {
            printable = avail;
        }

        start += blk;

        if (start == buffer.length)
        {
            start = 0;
        }

        nRead += blk;
        nBytes -= blk;

        if (nBytes != 0)
        {
            // A second block is needed only when the first hit the array end, so start is 0 here
            // and the copy stops at end.
            blk = Math.min(nBytes, end);

            System.arraycopy(buffer, 0, into, nRead, blk);

            avail -= blk;

            if (avail < printable)
            {
                printable = avail;
            }

            start += blk;

            if (start == buffer.length)
            {
                start = 0;
            }

            nRead += blk;
            nBytes -= blk;
        }

        return nRead;
    }

    /**
     * Determine if buffer is empty.
     *
     * @return true if the buffer contains no characters, false otherwise
     */
    public boolean isEmpty()
    {
        return avail == 0;
    }

    /**
     * @return the number of characters buffered
     */
    public int size()
    {
        return avail;
    }
}

package com.dormelio.groupware.notes.module;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;

/**
 * One note of a notes document: its content type, who wrote it, when (the session time it was
 * written at, which orders the notes) and how far down the page it sits. The subclasses hold the
 * content and encode it for the notes file. A change of author, time or offset is reported to
 * the listeners under the property's name.
 */
abstract class Note
{
    public static final String AUTHOR_PROPERTY = "author";
    public static final String TIME_PROPERTY = "time";
    public static final String OFFSET_PROPERTY = "offset";

    protected PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

    private final String contentType;
    private String author;
    private long time;
    private int offset;

    /**
     * Creates an empty note.
     *
     * @param contentType the MIME type of the note's content, e.g. "text/rtf" or "image/png"
     */
    protected Note(String contentType)
    {
        this.contentType = contentType;
    }

    public String getContentType()
    {
        return contentType;
    }

    public String getAuthor()
    {
        return author;
    }

    public void setAuthor(String author)
    {
        String old = this.author;
        this.author = author;
        changeSupport.firePropertyChange(AUTHOR_PROPERTY, old, author);
    }

    public long getTime()
    {
        return time;
    }

    public void setTime(long time)
    {
        long old = this.time;
        this.time = time;
        changeSupport.firePropertyChange(TIME_PROPERTY, Long.valueOf(old), Long.valueOf(time));
    }

    public int getOffset()
    {
        return offset;
    }

    public void setOffset(int offset)
    {
        int old = this.offset;
        this.offset = offset;
        changeSupport.firePropertyChange(OFFSET_PROPERTY, old, offset);
    }

    /**
     * @return the content encoded for the notes file
     * @throws IOException if the content cannot be encoded
     */
    public abstract byte[] getData() throws IOException;

    /**
     * Replaces the content with the encoded form read from a notes file.
     *
     * @param data the encoded content
     * @throws IOException if the data cannot be decoded
     */
    public abstract void setData(byte[] data) throws IOException;

    /**
     * @return the content as plain text, or null if it has no text form
     */
    public abstract String getDataAsText();

    /**
     * @return whether the note has no content
     */
    public abstract boolean isEmpty();

    public void addPropertyChangeListener(PropertyChangeListener l)
    {
        changeSupport.addPropertyChangeListener(l);
    }

    public void removePropertyChangeListener(PropertyChangeListener l)
    {
        changeSupport.removePropertyChangeListener(l);
    }
}

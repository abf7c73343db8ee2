package com.dormelio.groupware.multimedia;

import com.dormelio.util.DiffieHellman;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;

/**
 * This object's state is used when sending File entries in a MediaLibrary.
 * It identifies a file, its MIME type, and other important information,
 * including the StreamCache associated with it (if any), its load
 * percentage, and status percentages.
 *
 */

public class MediaLibraryEntry
{
    private int uid;
	private String name;
	private String mime;
    private long length;
    private long acknowledged = 0;
    private BigInteger auth;

    private StreamCache cache = null;
    private int nPlaying = 0;
	private short source = 0;

    /**
     * Signed percentage. 0 to 99 means loading, 100 means complete, and a negative value means
     * incomplete, with the magnitude as the percent; for example, -40 means incomplete at 40.
     */
    private byte serverPct = 0;
    /**
     * Holds one count per threshold in MultimediaProtocol.STATUS_PCT, indexed the same way.
     * encodeProgress and decodeProgress rely on this length.
     */
    private short [] status = new short [MultimediaProtocol.STATUS_PCT.length];


    /**
     * Construct a new MediaLibraryEntry to identify the specified file.
     */

    public MediaLibraryEntry(int id, long length, BigInteger auth, String name, String type)
    {
        uid = id;
        this.name = name;
        mime = type;
        this.length = length;
        this.auth = auth;
    }

    /**
     * Construct a new MediaLibraryEntry from the specified StreamCache.
     * We assume that this StreamCache has been created for the specified
     * name and represents the entire file.
     */

    public MediaLibraryEntry(StreamCache cache, BigInteger auth, String name, String type)
    {
        this.cache = cache;
        uid = cache.getStreamID();
        this.auth = auth;
        this.name = name;
        mime = type;
		// The length comes from the cache, so isComplete() compares the cache's position against
		// the cache's own length.
		length = cache.getLength();
    }

	/**
	 * This method will return the name of this MediaLibraryEntry.
	 */

	public String getName()
	{
		return name;
	}


	/**
	 * This method will return the MIME type of this entry's contents.
	 */

	public String getMimeType()
	{
		return mime;
	}

    /**
     * Retrieve the unique ID for this entry.
     */

    public int getID()
    {
        return uid;
    }

    /**
     * Get the total length of the file.
     */

    public long getLength()
    {
        return length;
    }

    /**
     * Get the offset in bytes to the position in this stream.
     * This will return 0 if there is no stream associated.
     * This will be the same as getLength() if the entire file
     * has been loaded.
     */

    public long getPosition()
    {
        if (cache == null)
            return 0;
        return cache.getLocation();
    }

    /**
     * Returns true if and only if this is a complete stream
     */

	public boolean isComplete()
	{
		// Also true when no cache is attached and the length is 0, because getPosition() then
		// returns 0.
		return getLength() == getPosition();
	}

    /**
     * Set the StreamCache associated with this stream.  This is
     * just a way to bootstrap it in for cases where the the object
     * was not created fully formed.
     */

    public void setCache(StreamCache c)
    {
        cache = c;
    }

    /**
     * Get the StreamCache associated with this stream.
     */

    public StreamCache getCache()
    {
        return cache;
    }

    /**
     * Return the authorization code associated with this stream.
     * It is used to derive the key string sent to each recipient.
     */

    public BigInteger getAuthCode()
    {
        return auth;
    }

	/**
	 * Set the source from which this file can be requested.
	 */

	public void setSource(short src)
	{
		source = src;
	}

	/**
	 * Retrieve the source from which this file can be requested.
	 */

	public short getSource()
	{
		return source;
	}

    /**
     * Determine whether this file is available through a complete
     * stream from the server, as opposed to a smaller incomplete
     * stream.
     */
    public boolean isServerComplete()
    {
        return serverPct == 100;
    }

    /**
     * Determine whether this file is available through a loading
     * stream from the server, as opposed to a smaller incomplete
     * stream.
     */
    public boolean isLoading()
    {
        // Values above 100 match none of isServerComplete, isLoading or isIncomplete.
        return serverPct >= 0 && serverPct < 100;
    }

    /**
     * Determine whether this file is available through an incomplete
     * stream from the server.
     */
    public boolean isIncomplete()
    {
        return serverPct < 0;
    }

    /**
     * Get the percentage captured from this stream.
     */

    public byte getServerPercent()
    {
        // Drops the sign, so -40 gives 40. Use isIncomplete() to tell the states apart.
        return (byte) Math.abs(serverPct);
    }

    /**
     * Set the percentage captured from this stream.  We return true
     * if and only if the percentage actually changes.
     */

    public boolean setServerPercent(byte pct)
    {
        boolean changed;

        changed = serverPct != pct;
        serverPct = pct;
        return changed;
    }

    /**
     * Get the percentage of status capturing group idx for this
     * entry.
     */

    public short getStatusCount(int idx)
    {
        // idx must be below STATUS_PCT.length, or the array access throws.
        return status[idx];
    }

    /**
     * Modify the percentage of status capturing group idx for this
     * entry, returning true if and only if the percentage actually
     * changes.
     */

    public boolean setStatusCount(int idx, short n)
    {
        boolean changed;

        changed = status[idx] != n;
        status[idx] = n;
        return changed;
    }

    /**
     * Record the number of bytes acknowledged for this stream.
     */

    public void setAcknowledged(long acked)
    {
        acknowledged = acked;
    }

    /**
     * Get the number of bytes acknowledged for this stream.
     */

    public long getAcknowledged()
    {
        return acknowledged;
    }

    /**
     * Returns true if and only if this stream has a client which
     * is using it.  This also indicates that the data can not likely
     * be released to the garbage collector.
     */

    public boolean isPlaying()
    {
        return nPlaying > 0;
    }

    /**
     * Increments the playing count for this stream.
     */

    void startPlaying()
    {
        ++nPlaying;
    }

    /**
     * Decrements the playing count for this stream.
     */
    void stopPlaying()
    {
        --nPlaying;
    }

    /**
     * Resets the playing count for this stream.
     */
    public void endPlaying()
    {
        nPlaying = 0;
    }

	/**
	 * Dispose of this object
	 */

	public void dispose()
	{
        if (cache != null) {
            // Releases the cache and clears the playing count, so isPlaying() returns false
            // afterwards.
            cache.dispose();
            cache = null;
        }
        nPlaying = 0;
	}

    /**
     * Encode the current progress of this entry to the specified
     * stream.
     */

    public void encodeProgress(DataOutputStream str)
        throws IOException
    {
        str.writeInt(uid);
        // Layout: int ID, signed percent byte, then one short per STATUS_PCT entry. decodeProgress
        // starts at the percent byte, so the reader must consume the ID first.
        str.writeByte(serverPct);
        for (int i = 0; i < status.length; ++i)
            str.writeShort(status[i]);
    }

    /**
     * Decode the current progress of this entry from the specified
     * stream.
     */

    public void decodeProgress(DataInputStream str)
        throws IOException
    {
        serverPct = str.readByte();
        for (int i = 0; i < status.length; ++i)
            status[i] = str.readShort();
    }

    /**
     * Encode the file status of this object to the specified stream,
     * to the specified recipient, at the current file position.
     */

    public void encodeStatus(DataOutputStream str, short addr)
		throws IOException
    {
        encodeStatus(str, addr, getPosition());
    }

    /**
     * Encode the file status of this object to the specified stream,
     * to the specified recipient, from the specified file position.
     */

    public void encodeStatus(DataOutputStream str, short addr, long from)
        throws IOException
    {
        // Field order matches LIB_PUSH and each LIB_SYNC record: ID, name, MIME type, length,
        // position, key.
        str.writeInt(uid);
        str.writeUTF(name);
        str.writeUTF(mime);
        str.writeLong(length);
        str.writeLong(from);
        // Address 0 or no auth code writes an empty key. Otherwise the key is derived from the
        // auth code and the recipient address as decimal text, so each recipient gets its own key.
        if (addr == 0 || auth == null)
            str.writeUTF("");
        else
            str.writeUTF(DiffieHellman.getKeyString(auth, Short.toString(addr)));
    }
}

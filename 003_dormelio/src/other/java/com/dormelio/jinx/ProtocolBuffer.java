package com.dormelio.jinx;

import com.dormelio.util.AbstractObjectPool;
import com.dormelio.util.Debug;
import com.dormelio.util.ManagedObjectPool;
import com.dormelio.util.PooledObject;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A pooled buffer around one ByteList, content. Header bytes are written to a separate list from
 * hdrPool and prepended to content. Payload bytes go straight into content. Each writing flag
 * allows only one open header or payload write at a time.
 */
public class ProtocolBuffer
    extends PooledObject
    implements Cloneable, ByteListCloseListener
{
    /** Pool of header lists */
    private static BytePool hdrPool = new BytePool ((byte) 0);
    /** Pool of body lists */
    private static BytePool bodyPool = new BytePool ((byte) 1);

    static Class protocolBufferClass = null;

    private static Object bufferPoolLock = new Object ();

    private static AbstractObjectPool bufferPool = null;

    /**
     * The pool is created once, on the first allocation, while holding bufferPoolLock.
     */
    private static ProtocolBuffer alloc ()
    {
        if (bufferPool == null)
        {
            synchronized (bufferPoolLock)
            {
                if (bufferPool == null)
                {
                    bufferPool = new ManagedObjectPool
                        (protocolBufferClass != null?protocolBufferClass :
                        (protocolBufferClass =
                        loadClass ("com.dormelio.jinx.ProtocolBuffer")));
                }
            }
        }
        return (ProtocolBuffer)bufferPool.alloc ();
    }

    public static ProtocolBuffer getInstance ()
    {
        ProtocolBuffer pb = alloc ();
        // Every public factory gives the buffer a fresh body list, so the buffer starts empty or
        // holds only the supplied bytes.
        pb.setContent (bodyPool.getList ());
        return pb;
    }

    public static ProtocolBuffer getInstance (byte[] buf)
    {
        ProtocolBuffer pb = alloc ();
        ByteList bl = bodyPool.getList ();

        try
        {
            bl.write (buf, 0, buf.length);
        }
        catch (IOException ioe)
        {
            // A write failure is logged, and the buffer is still returned with whatever bytes were
            // written.
            Debug.exception (pb, "<init>", ioe, true);
        }
        pb.setContent (bl);
        return pb;
    }

    public static ProtocolBuffer getInstance (byte[] buf, int offset,
                                              int len)
    {
        ProtocolBuffer pb = alloc ();
        ByteList bl = bodyPool.getList ();

        try
        {
            bl.write (buf,offset,len);
        }
        catch (IOException ioe)
        {
            Debug.exception (pb, "<init>", ioe, true);
        }
        pb.setContent (bl);
        return pb;
    }

    /**
     * Adopts bl as the content directly. getNextSegment uses this to wrap each extracted block.
     */
    private static ProtocolBuffer getInstance (ByteList bl)
    {
        ProtocolBuffer pb = alloc ();
        pb.setContent (bl);
        return pb;
    }
    /** Underlying buffer for the data held by the protocol buffer.
     */
    private ByteList                    content             = null;
    /** Thread-safe flag which indicates when a thread is in the process of writing
     * the header block.  This information is primarily used as a safety check
     * to asure that the header is not started more than once.
     */
    private volatile boolean            writingHeader       = false;
    /** Thread-safe flag which indicates when a thread is in the process of writing
     * the payload block.  This information is primarily used as a safety check
     * to asure that the payload is not started more than once.
     */
    private volatile boolean            writingPayload      = false;
    /** Generation of the content list at the time it was set; used to
     * validate that the list has not been reused since.
     */
    private long                        signature;
    /** Determines wether validation checks should occur */
    private boolean doValidate = false;

    /** Initializes internal fields when the buffer is taken from the pool.
     */
    public void poInit ()
    {
        super.poInit ();
        // The flag is read each time a buffer leaves the pool, so turning it on affects only
        // buffers allocated afterwards.
        doValidate = DebugFlags.BYTELIST_CHECK.show();
        writingHeader = false;
        writingPayload = false;
    }
    /** Clears internal fields on return to the buffer pool.
     */
    public void poCleanup ()
    {
        // Content is not disposed here. dispose releases it before super.dispose, and poInit
        // resets the flags.
        content = null;
    }

    /* Only getInstance methods should use setContent, others should
     * only the factory methods to get an instance.
     */
    private void setContent (ByteList newContent)
    {
        content = newContent;
        // Records the generation of the list. validate compares against it to detect a list that
        // went back to its pool and was reused while still referenced here.
        signature = content.poGetGeneration ();
    }


    /** Computes the number of bytes in the protocol buffer.
     */
    public int getSize ()
    {
        if  (doValidate)
        {
            validate ();
        }

        return content.getLength ();
    }

    /** Returns a stream to which the JINX packet header should be written.  The
     * packet header should include all routing information including message
     * length, destination, etc. The returned stream DataOutputStream should be
     * closed when the header has been written by the sender.
     *
     * @return a {@link java.io.DataOutputStream} that each message
     *     header data can be written to, or null if a header is already
     *     being written.
     */
    public DataOutputStream addHeader ()
    {
        // While a header stream is open this logs and returns null, so callers must check for
        // null.
        if (writingHeader)
        {
            Debug.error (this, "addHeader", "An attempt was made to" +
                " start a second header while one was still being written");
        }
        else
        {
            if  (doValidate)
            {
                validate ();
            }

            writingHeader = true;
            // The header collects in its own list and is prepended only when the stream is closed,
            // in streamClosed. Until then writingHeader stays true and further header writes are
            // refused.
            ByteList headerBuf = hdrPool.getList ();
            ByteListOutputStream bos = headerBuf.getOutputStream ();
            // Closing the returned stream calls streamClosed, and that is the only place
            // writingHeader is cleared for this path.
            bos.setCloseListener (this);
            return PooledDataOutputStream.getInstance (bos);
        }
        return null;
    }

    /** Adds a block of data into the header section of the protocol buffer.
     * Adding data when a stream is open from {@link #addHeader()} is an
     * error condition.
     *
     * @param hbuf the block to be added.  Its bytes are copied into the buffer.
     */
    public void addHeader (byte[] hbuf)
    {
        if (writingHeader)
        {
            Debug.error (this, "addHeader", "An attempt was made to" +
                " start a second header while one was still being written");
        }
        else
        {
            if  (doValidate)
            {
                validate ();
            }

            writingHeader = true;
            ByteList headerBuf = hdrPool.getList ();
            try
            {
                headerBuf.write(hbuf,0,hbuf.length);
                content.prepend (headerBuf);
            }
            catch (IOException ioe)
            {
                Debug.exception (this, "addHeader", ioe, true);
            }
            // Cleared even when the write failed, so later header writes are not blocked.
            writingHeader = false;
        }
    }

    /** Returns a stream to which a packets payload data should be written.
     * The returned stream DataOutputStream must be closed by the sender
     * after the payload has been written.
     *
     * @return a {@link java.io.DataOutputStream} that packet data may
     *      be written to, or null if payload is already being written.
     */
    public DataOutputStream addPayload ()
    {
        if (writingPayload)
        {
            Debug.error (this, "addPayload", "An attempt was made to" +
                " start a second block of payload while one was still being written");
        }
        else
        {
            if  (doValidate)
            {
                validate ();
            }

            writingPayload = true;
            // The payload stream writes straight into content. writingPayload stays set until the
            // stream is closed and streamClosed runs.
            ByteListOutputStream bos = content.getOutputStream ();
            bos.setCloseListener (this);
            return PooledDataOutputStream.getInstance (bos);
        }
        return null;
    }

    /** Adds a block of data into the payload section of the protocol buffer.
     * Adding payload when a stream is open from {@link #addPayload()} is an
     * error condition.
     *
     * @param pbuf the block to be added.  Its bytes are copied into the buffer.
     */
    public void addPayload (byte[] pbuf)
    {
        if (writingPayload)
        {
            Debug.error (this, "addPayload", "An attempt was made to" +
                " start a second block of payload while one was still being written");
        }
        else
        {
            if  (doValidate)
            {
                validate ();
            }

            writingPayload = true;
            try
            {
                content.write(pbuf,0,pbuf.length);
            }
            catch (IOException ioe)
            {
                Debug.exception (this, "addPayload", ioe, true);
            }
            writingPayload = false;
        }
    }

    /** Adds a block of data into the payload section of the protocol buffer.
     * Adding payload when a stream is open from {@link #addPayload()} is an
     * error condition.
     *
     * @param buf the protocol buffer to append.  Following the method call,
     *      buf will not contain any data or be valid in any way.  Clients of
     *      this method should discard any references they still hold.
     */
    public void addPayload (ProtocolBuffer buf)
    {
        if (writingPayload)
        {
            Debug.error (this, "addPayload", "An attempt was made to" +
                " start a second block of payload while one was still being written");
        }
        else
        {
            if  (doValidate)
            {
                validate ();
            }

            writingPayload = true;
            // Moves buf's list into this buffer. Setting buf.content to null makes buf.dispose
            // skip the list that now belongs here.
            content.append (buf.content);
            writingPayload = false;
            buf.content = null;
        }
    }

    /** Returns a {@link DataInputStream} which may be used to read the
     * header section from the protocol buffer.  Once
     * {@link DataInputStream#close()} is called, it is an error to try to
     * access the stream.
     *
     * @param nBytes the total number of bytes in the header section of the
     *      buffer.
     * @return the header {@link DataInputStream}.
     */
    public DataInputStream readHeader (int nBytes)
    {
        if  (doValidate)
        {
            validate ();
        }

        return PooledDataInputStream.getInstance (content.getInputStream (nBytes));
    }

    /** Returns a {@link DataInputStream} which may be used to read the
     * payload section from the protocol buffer.  Once
     * {@link DataInputStream#close()} is called, it is an error to try to
     * access the stream.
     *
     * @return the payload {@link DataInputStream}.
     */
    public DataInputStream readPayload ()
    {
        if  (doValidate)
        {
            validate ();
        }

        return PooledDataInputStream.getInstance (content.getInputStream ());
    }

    /** Returns a copy of all the bytes in the buffer
     */
    public byte[] getPayload ()
    {
        if  (doValidate)
        {
            validate ();
        }

        // Copies the whole content, header bytes included, not only the payload.
        byte[] buf = new byte[content.getLength ()];
        try
        {
            content.read (0,buf,0,content.getLength ());
        }
        catch (IOException ioe)
        {
            Debug.exception (this, "getPayload", ioe, true);
        }
        return buf;
    }

    /** Returns the number of segments in the protocol buffer assuming
     * a maximum segment size of 500 bytes.
     */
    public int getSegmentCount ()
    {
        if  (doValidate)
        {
            validate ();
        }

        // Uses the same 500-byte limit as getNextSegment, so change both together.
        return content.getBlockCount (500);
    }

    /** Returns a protocol buffer with a maximum size of 500 bytes.  Bytes
     * are removed from the protocol buffer and set on the new instance
     * returned by this method.
     */
    public ProtocolBuffer getNextSegment ()
    {
        if  (doValidate)
        {
            validate ();
        }

        // Removes up to 500 bytes. Once the content is no longer valid it is disposed and set to
        // null. After that only dispose handles the null; the other methods dereference content.
        ByteList res = content.extractBlock (500);
        if (!content.isValid())
        {
            content.dispose ();
            content = null;
        }
        // Wraps the extracted list without copying, under a new signature.
        return getInstance (res);
    }

    /** Overrides {@link Object#clone()} to return a new
     * object which is logically a copy of this {@link ProtocolBuffer}.
     * It is an error to call <code>clone ()</code>
     * while a partial header or payload stream is open for writing.
     *
     * @return a duplicate of the receiver, or null if copying failed.
     * @see java.lang.Cloneable
     */
    public Object clone()
    {
        if  (doValidate)
        {
            validate ();
        }

        if (writingHeader)
        {
            throw new IllegalStateException ("Cannot clone a " +
                        "ProtocolBuffer while writing header.");
        }
        else if (writingPayload)
        {
            throw new IllegalStateException ("Cannot clone a " +
                        "ProtocolBuffer while writing payload.");
        }
        try
        {
            // Takes a fresh pooled instance instead of calling Object.clone. The copy gets its own
            // content list and signature through setContent.
            ProtocolBuffer pb = (ProtocolBuffer)bufferPool.alloc ();
            pb.setContent ((ByteList)content.clone ());
            return pb;
        }
        catch (Exception ex)
        {
            // Any failure is logged, and null is returned instead of a buffer.
            Debug.exception (this, "clone", ex, true);
        }
        return null;
    }

    /** Disposes of the buffer by disposing its content.
     */
    public void dispose ()
    {
        // Content may already be null after addPayload(ProtocolBuffer) moved it away or
        // getNextSegment drained it.
        if (content != null)
        {
            if  (doValidate)
            {
                validate ();
            }

            content.dispose ();
            content = null;
        }
        super.dispose ();
    }

    /* Implementation of the ByteListCloseListener interface.  The
     * ProtocolBuffer sets itself as a close listener on the output streams
     * it returns to clients so that a finished header can be prepended to
     * the content and the writing flags can be cleared.
     */
    public void streamClosed (ByteListOutputStream stream)
    {
        ByteList bl = stream.getByteList ();

        if  (doValidate)
        {
            validate ();
        }

        // Only header streams write to a list other than content. Such a list is prepended to the
        // content, which ends the header. A payload stream wrote into content directly, so only
        // its flag needs clearing.
        if (bl != content)
        {
            content.prepend (bl);
            writingHeader = false;
        }
        else
        {
            writingPayload = false;
        }
    }

    /** Writes the contents of the protocol buffer to the {@link DataOutput}
     * stream.
     *
     * @param dout the {@link DataOutput} stream to receive the data.
     * @throws IOException
     */
    public void writeTo (DataOutput dout)
        throws IOException
    {
        if  (doValidate)
        {
            validate ();
        }

        content.writeTo (dout);
    }

    /** Copies the contents of the protocol buffer into a byte array.
     *
     * @param buf byte array to read data into.
     * @param off the offset into <code>buf</code> where the payload
     *      should start.
     * @param len the length of the payload.
     */
    public void writeTo (byte[] buf, int off, int len)
    {
        if  (doValidate)
        {
            validate ();
        }

        try
        {
            content.read (0,buf,off,len);
        }
        catch (IOException ioe)
        {
            Debug.exception (this, "writeTo", ioe, true);
        }
    }
    /**
     * Reads the header and payload blocks from
     * an input stream.
     *
     * @param din the input stream
     * @param hdrLen bytes to read into header block
     * @param payloadLen bytes to read into payload block
     */
    public void readFrom (DataInput din, int hdrLen, int payloadLen)
        throws IOException
    {
        if  (doValidate)
        {
            validate ();
        }

        // The header is read first into its own list and prepended. The payload is then read into
        // content. Each flag is set during its own read, so concurrent header or payload writes
        // are refused.
        if (!writingHeader && !writingPayload)
        {
            writingHeader  = true;
            ByteList hdrBuf = hdrPool.getList ();
            hdrBuf.readFrom(din,hdrLen);
            content.prepend (hdrBuf);
            writingHeader  = false;
            writingPayload = true;
            content.readFrom(din,payloadLen);
            writingPayload = false;
        }
        else
        {
            Debug.error (this, "readFrom", "An attempt was made to" +
                " start a second header or payload block while one was still being written");
        }
    }

    /** Tests the buffer for accounting errors that reflect a bug in some piece
     * of code that uses a {@link ProtocolBuffer} instance.  This method should be used
     * during testing to assist in locating bugs.
     */
    private void validate ()
    {
        // Checks the content against the generation recorded by setContent. Only called when
        // doValidate is set.
        content.validate (signature);
    }
    public String toString ()
    {
        return "ProtocolBuffer[" + content.toString () + "]";
    }
    static Class loadClass (String className)
    {
        try
        {
            return Class.forName (className);
        }
        catch (ClassNotFoundException x)
        {
            // Convert ClassNotFoundException into a NoClassDefFoundError
            throw new java.lang.NoClassDefFoundError (x.getMessage ());
        }
    }
}

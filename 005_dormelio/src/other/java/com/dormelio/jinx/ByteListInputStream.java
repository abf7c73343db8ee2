package com.dormelio.jinx;

import com.dormelio.util.IndirectObjectPool;
import com.dormelio.util.IndirectPoolProxy;
import com.dormelio.util.IndirectPooledObject;

import java.io.IOException;
import java.io.InputStream;

/**
 *
 * This class provides an input stream for a ByteList object.  This is a
 * special implementation intended to consume data from a ByteList so that
 * the allocated blocks may be released as soon as they are free.  The
 * <CODE>close</CODE> method removes the number of bytes requested when the
 * stream was obtained, if any.
 *
 */
public class ByteListInputStream
    extends InputStream
    implements IndirectPooledObject
{
    private static Object poolLock = new Object();
    /**
     * Created lazily with the same double-checked locking as the ByteList pool.
     */
    private static IndirectObjectPool pool = null;
    private static Class byteListInputStreamClass;

    private ByteList list;
    private int remaining;
    /**
     * Bytes to consume from the front of the list on close. It is 0 for a non-consuming stream.
     */
    private int remove;
    /**
     * Offset from the start of the list. Consumption happens only at close, so offsets stay valid
     * while the stream is open.
     */
    private int cursor;
    /**
     * The list's generation when the stream was made. validate fails once that list has been
     * disposed or reused.
     */
    private long signature;

    private IndirectPoolProxy proxy;

    //----------------------------------------------------------------------

    /**
     * {@inheritDoc}
     *
     * This implementation is only required to make the interface generic
     * and is not used for any useful purpose.
     */
    public void poInit()
    {
    }

    /**
     * {@inheritDoc}
     */
    public void poSetProxy(IndirectPoolProxy proxy)
    {
        this.proxy = proxy;
    }

    //----------------------------------------------------------------------

    private static ByteListInputStream alloc()
    {
        if (pool == null) {
            synchronized (poolLock) {
                if (pool == null) {
                    IndirectObjectPool op = new IndirectObjectPool((byteListInputStreamClass == null ?
                                                                    (byteListInputStreamClass =
                                                                     loadClass("com.dormelio.jinx.ByteListInputStream")) : byteListInputStreamClass));
                    pool = op;
                }
            }
        }

        return((ByteListInputStream)pool.alloc());
    }

    static ByteListInputStream getInstance(ByteList byteList, int length, boolean consume)
    {
        ByteListInputStream s = alloc();

        s.list = byteList;
        s.remaining = length;
        s.cursor = 0;
        s.signature = byteList.poGetGeneration();

        if (consume) {
            s.remove = length;
        } else {
            s.remove = 0;
        }
        return(s);
    }

    /**
     * Read the next data from the stream.
     *
     * @return The integer byte value read.  This value is in the range
     *    0..255.
     * @throws IOException
     */
    public int read()
        throws IOException
    {
        if (list == null) {
            throw(new IOException("Stream is closed."));
        }
        // Fails if the list was disposed or reused after this stream was made.
        list.validate(signature);
        if (remaining <= 0) {
            return(-1);   // Limit reached
        }
        int value = list.read(cursor);
        cursor++;
        remaining--;
        return(value);
    }

    /**
     * Read data from the stream to fill the indicated block.
     *
     * @return The number of bytes actually read.
     * @throws IOException
     */
    public  int read(byte buf[], int off, int len)
        throws IOException
    {
        int nBytes = 0;

        if (list == null) {
            throw(new IOException("Stream is closed."));
        }
        list.validate(signature);

        if (remaining == 0) {
            return(-1);   // Nothing left
        }

        // remaining keeps reads within the size given when the stream was created.
        len = Math.min(len, remaining);

        nBytes = list.read(cursor, buf, off, len);
        if (nBytes > 0) {
            cursor += nBytes;
            remaining -= nBytes;
        }
        return(nBytes);
    }

    /**
     * Close the stream and remove the number of bytes indicated by a previous
     * call to getInputStream(size).
     */
    public void close()
    {
        if (list != null) {
            list.validate(signature);

            if (remove > 0) {
                // Removes exactly the size given at creation, whatever number of bytes was
                // actually read.
                list.consume(remove);
            }
            // A null list makes later reads throw and a second close do nothing, so the consume
            // runs once.
            list = null;    // Disable this object

            // The stream is back in its pool and must not be used again.
            proxy.dispose();
        }
    }

    /**
     * {@inheritDoc}
     */
    public int available()
    {
        // This is the count left within the stream's limit, not the bytes left in the list.
        return(remaining);
    }

    /**
     * Return the ByteList instance associated with this stream.
     *
     * @return The ByteList with which this stream is associated.  This may
     *    be <CODE>null</CODE> if this stream has been closed.
     */
    public ByteList getByteList()
    {
        if (list != null) {
            list.validate(signature);
        }
        return(list);
    }

    //----------------------------------------------------------------------

    /**
     * This method loads the class definition with the indicated name.
     * It is used to help avoid writing try/catch clauses around each
     * class reference.
     *
     * @param className The name of the class to load (fully qualified).
     * @return The Class object for the indicated class name.
     */
    static Class loadClass(String className)
    {
        try {
            return(Class.forName(className));
        } catch (ClassNotFoundException cnf) {
            throw(new NoClassDefFoundError(cnf.getMessage()));
        }
    }
}

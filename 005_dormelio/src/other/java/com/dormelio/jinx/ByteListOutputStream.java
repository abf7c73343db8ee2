package com.dormelio.jinx;

import com.dormelio.util.IndirectObjectPool;
import com.dormelio.util.IndirectPoolProxy;
import com.dormelio.util.IndirectPooledObject;

import java.io.IOException;
import java.io.OutputStream;

/**
 *
 * This class implements an output stream for a byte list.  This is done as a
 * special case intended to ensure fast allocation of the output streams
 * and the list itself.
 *
 */
public class ByteListOutputStream
    extends OutputStream
    implements IndirectPooledObject
{
    private static Object poolLock = new Object();
    private static IndirectObjectPool pool = null;
    private static Class byteListOutputStreamClass;

    private ByteList list;
    /**
     * Told once, on close, before the stream goes back to the pool.
     */
    private ByteListCloseListener closeListener = null;
    private boolean closed = false;
    private long signature;

    private IndirectPoolProxy proxy;

    /**
     * {@inheritDoc}
     *
     * This implementation is only required to make the interface generic.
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

    private static ByteListOutputStream alloc()
    {
        if (pool == null) {
            synchronized (poolLock) {
                if (pool == null) {
                    IndirectObjectPool iop = new IndirectObjectPool((byteListOutputStreamClass == null ?
                                                                     (byteListOutputStreamClass =
                                                                      loadClass("com.dormelio.jinx.ByteListOutputStream")) : byteListOutputStreamClass));
                    pool = iop;
                }
            }
        }

        return((ByteListOutputStream)pool.alloc());
    }

    /**
     * Construct a byte list output stream to add data to the indicated
     * byte list.
     *
     * @param byteList The byte list to add the data to.
     */
    public static ByteListOutputStream getInstance(ByteList byteList)
    {
        ByteListOutputStream s = alloc();

        s.closeListener = null;
        s.closed = false;
        s.setByteList(byteList);
        return(s);
    }

    private void setByteList(ByteList byteList)
    {
        this.list = byteList;
        // Records the list's generation so that later calls detect a disposed or reused list.
        signature = list.poGetGeneration();
    }

    /**
     * Set the close listener for this output stream to receive notice
     * of the close of the stream.
     *
     * @param listener The listener to send the close notice to.
     */
    public void setCloseListener(ByteListCloseListener listener)
    {
        this.closeListener = listener;
    }

    /**
     * Write the single byte to the stream.
     *
     * @param b The byte to write (keeping only the lower 8 bits).
     * @throws IOException
     */
    public void write(int b)
        throws IOException
    {
        // Throws if the list was disposed or reused after this stream was created.
        list.validate(signature);
        list.write(b);
    }

    /**
     * Write the block of bytes <CODE>b</CODE> to the stream.
     *
     * @param b The byte array to take bytes from.
     * @param off The offset into the array of the first byte to write.
     * @param len The number of bytes to write.
     */
    public void write(byte b[], int off, int len)
        throws IOException
    {
        list.validate(signature);
        list.write(b, off, len);
    }

    /**
     * Return the byte list associated with this output stream.
     *
     * @return The byte list to which the stream is writing bytes.
     */
    public ByteList getByteList()
    {
        list.validate(signature);
        return(list);
    }

    /**
     * {@inheritDoc}
     */
    public void close()
        throws IOException
    {
        if (closed) {
            return;
        }
        // On a disposed list this throws before the listener is notified.
        list.validate(signature);
        closed = true;
        super.close();
        if (closeListener != null) {
            // The listener runs before proxy.dispose, so it can still call getByteList on this
            // stream.
            closeListener.streamClosed(this);
        }

        // Only the stream returns to its pool. The byte list is not disposed here.
        proxy.dispose();
    }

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

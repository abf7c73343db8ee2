package com.dormelio.jinx;

import com.dormelio.util.Debug;
import com.dormelio.util.ObjectPool;
import com.dormelio.util.PooledObject;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A utility class to support protocol buffer operations.  This class
 * supports buffers where the content of the buffer is divided into
 * one or more headers, followed by the payload.  The protocol buffer
 * is used to encapsulate an entire packet through the Jinx streams.
 */
public class ProtocolBuffer extends PooledObject implements Cloneable, ByteListCloseListener {

    /**
     * Headers and bodies come from separate byte-list pools: header lists from hdrPool, the main
     * content from bodyPool.
     */
    private static BytePool hdrPool = new BytePool((byte)0);
    private static BytePool bodyPool = new BytePool((byte)1);

    private static Object bufferPoolLock = new Object();
    private static ObjectPool bufferPool = null;

    /**
     * Headers and payload share this one list; headers are prepended to it and payload is
     * appended.
     */
    private ByteList content = null;
    /**
     * Each flag stays true while a stream of that kind is open and blocks a second one;
     * streamClosed() clears it.
     */
    private volatile boolean writingHeader = false;
    private volatile boolean writingPayload = false;
    /**
     * Generation of content captured in setContent(); validate() checks the list against it.
     */
    private long signature;
    /**
     * Set in poInit() on each allocation, so the check stays fixed for one use of the pooled
     * buffer.
     */
    private boolean doValidate = false;

    /**
     * Allocates a ProtocolBuffer packet from an object pool.
     *
     * @return An instance of this class.
     */
    @SuppressWarnings({"SynchronizeOnStaticField"})
    private static ProtocolBuffer alloc() {
        // The pool is built in a local and published only once complete; the re-test under the
        // lock prevents two pools on a concurrent first call.
        if (bufferPool == null) {
            synchronized (bufferPoolLock) {
                if (bufferPool == null) {
                    ObjectPool newPool =
                        new ObjectPool(protocolBufferClass == null ?
                            (protocolBufferClass =
                                classForName("com.dormelio.jinx.ProtocolBuffer")) :
                            protocolBufferClass);

                    bufferPool = newPool;
                }
            }
        }

        return ((ProtocolBuffer)bufferPool.alloc());
    }

    /**
     * Gets a protocol buffer.
     *
     * @return An instance of a protocol buffer.
     */
    public static ProtocolBuffer getInstance() {
        ProtocolBuffer buf = alloc();

        // A fresh, empty body list; headers and payload are added later.
        buf.setContent(bodyPool.getList());

        return (buf);
    }

    /**
     * Creates a ProtocolBuffer wrapping an existing payload.  The byte array
     * passed to this method is copied, so it may be re-used or disposed by the
     * caller.
     *
     * @param payload The payload to use in creating this buffer.
     * @return An instance of a protocol buffer.
     */
    public static ProtocolBuffer getInstance(byte[] payload) {
        ProtocolBuffer buf = alloc();
        ByteList list = bodyPool.getList();

        try {
            // Copies the bytes; a null payload throws NullPointerException. A write failure is
            // only logged, and the buffer is returned holding whatever was written.
            list.write(payload, 0, payload.length);
        } catch (IOException ex) {
            Debug.exception(buf, "<init>", ex, true);
        }

        buf.setContent(list);

        return (buf);
    }

    /**
     * Creates a ProtocolBuffer wrapping an existing payload.  The byte array
     * passed to this method is copied, so it may be re-used or disposed by the
     * caller.
     *
     * @param payload The payload to use in creating this buffer.
     * @param off The offset to start reading from the payload.
     * @param len The length of the payload to include in this buffer.
     * @return An instance of a protocol buffer.
     */
    public static ProtocolBuffer getInstance(byte[] payload, int off, int len) {
        ProtocolBuffer buf = alloc();
        ByteList list = bodyPool.getList();

        try {
            list.write(payload, off, len);
        } catch (IOException ex) {
            Debug.exception(buf, "<init>", ex, true);
        }

        buf.setContent(list);

        return (buf);
    }

    /**
     * Creates a ProtocolBuffer with the supplied content.
     *
     * @param lst The ByteList to use as the content of this buffer.
     * @return An instance of a protocol buffer.
     */
    private static ProtocolBuffer getInstance(ByteList lst) {
        // Takes the list without copying; used for the segments split off by getNextSegment().
        ProtocolBuffer buf = alloc();

        buf.setContent(lst);

        return (buf);
    }

    /**
     * Sets the content of this ProtocolBuffer to point to the
     * supplied ByteList.
     *
     * @param list The ByteList to use.
     */
    private void setContent(ByteList list) {
        content = list;
        // The generation is captured together with the list, so validate() compares against the
        // list as it was when attached.
        signature = content.poGetGeneration();
    }

    /**
     * Intializes the ProtocolBuffer for use.
     */
    public void poInit() {
        super.poInit();
        // Read on every allocation so that a reused buffer follows the current debug flag.
        doValidate = DebugFlags.BYTELIST_CHECK.show();
    }

    /**
     * Gets the size of the content of this ProtocolBuffer, in bytes.  This
     * includes both the headers and the payload.
     *
     * @return The size of the payload and headers, in bytes.
     */
    public int getSize() {
        if (doValidate) {
            validate();
        }

        return (content.getLength());
    }

    /**
     * Begins the process of adding a header to this block.  The header is
     * prepended to the content when the returned stream is closed.  Returns
     * null if another header is still being written.
     *
     * @return The output stream to add the header to.
     */
    public DataOutputStream addHeader() {
        // Only one header stream may be open at a time; callers must handle a null result.
        if (writingHeader) {
            Debug.error(this, "addHeader",
                "An attempt was made to start a second " +
                "header while one was still being written");

            return (null);
        }

        if (doValidate) {
            validate();
        }

        writingHeader = true;

        ByteList hdr = hdrPool.getList();
        ByteListOutputStream stream = hdr.getOutputStream();

        // The header is prepended in streamClosed(), so nothing reaches content until the returned
        // stream is closed.
        stream.setCloseListener(this);

        return (PooledDataOutputStream.getInstance(stream));
    }

    /**
     * Adds a header to the front of this ProtocolBuffer.  The call is
     * ignored if another header is still being written.  The supplied
     * header is copied, so it may be re-used or disposed by the caller.
     *
     * @param data The contents to add to the set of headers, in byte array form.
     */
    public void addHeader(byte[] data) {
        if (writingHeader) {
            Debug.error(this, "addHeader",
                "An attempt was made to start a second " +
                "header while one was still being written");

            return;
        }

        if (doValidate) {
            validate();
        }

        // Held only across the copy and cleared at the end, so the flag is false again on return,
        // even after a logged failure.
        writingHeader = true;

        ByteList hdr = hdrPool.getList();

        try {
            hdr.write(data, 0, data.length);
            // Prepending puts the newest header first: headers added in the order A then B read
            // back as B, A, payload.
            content.prepend(hdr);
        } catch (IOException ex) {
            Debug.exception(this, "addHeader", ex, true);
        }

        writingHeader = false;
    }

    /**
     * Begins the process of adding the payload to this ProtocolBuffer.  Listeners
     * should check that the result is non-null before using it.  The caller may
     * not add another payload to this ProtocolBuffer while one is being added,
     * so allocating multiple output streams to the same payload is not possible.
     *
     * @return The output stream to add the payload to.
     */
    public DataOutputStream addPayload() {
        if (writingPayload) {
            Debug.error(this, "addPayload",
                "An attempt was made to start a second " +
                "block of payload while one was still being written");

            return (null);
        }

        if (doValidate) {
            validate();
        }

        writingPayload = true;

        ByteListOutputStream stream = content.getOutputStream();

        // The payload stream writes straight into content; closing it clears writingPayload in
        // streamClosed().
        stream.setCloseListener(this);

        return (PooledDataOutputStream.getInstance(stream));
    }

    /**
     * Adds the payload to this ProtocolBuffer.  The caller may not add another
     * payload to this ProtocolBuffer while one is being added.  The payload
     * byte array is copied, so it may be used or disposed by the caller.
     *
     * @param payload The contents to add to the payload of this ProtocolBuffer.
     */
    public void addPayload(byte[] payload) {
        if (writingPayload) {
            Debug.error(this, "addPayload",
                "An attempt was made to start a second " +
                "block of payload while one was still being written");

            return;
        }

        if (doValidate) {
            validate();
        }

        writingPayload = true;

        try {
            content.write(payload, 0, payload.length);
        } catch (IOException ex) {
            Debug.exception(this, "addPayload", ex, true);
        }

        writingPayload = false;
    }

    /**
     * Appends a payload to the end of this ProtocolBuffer.  The content of
     * buf is moved into this buffer and buf is left without content.
     * Appending a ProtocolBuffer with headers will simply
     * promote those headers to part of the payload.
     *
     * @param buf The ProtocolBuffer to append to this ProtocolBuffer.
     */
    public void addPayload(ProtocolBuffer buf) {
        if (writingPayload) {
            Debug.error(this, "addPayload",
                "An attempt was made to start a second " +
                "block of payload while one was still being written");

            return;
        }

        if (doValidate) {
            validate();
        }

        writingPayload = true;
        // Bytes are moved, not copied. buf is left with null content, so disposing buf afterwards
        // frees nothing that was moved, and buf cannot be read again.
        content.append(buf.content);
        writingPayload = false;
        buf.content = null;
    }

    /**
     * Gets a DataInputStream over the content of this ProtocolBuffer,
     * starting after the given number of bytes.
     *
     * @param nBytes The number of bytes to skip, usually being used to
     *        skip a known set of headers in order to read the next
     *        header.
     * @return The input stream that can be used to read the next header.
     */
    public DataInputStream readHeader(int nBytes) {
        if (doValidate) {
            validate();
        }

        // nBytes skips the headers already read; the caller closes the stream to return it to its
        // pool.
        return (PooledDataInputStream.getInstance(content.getInputStream(nBytes)));
    }

    /**
     * Gets a DataInputStream over the whole content of this ProtocolBuffer.
     *
     * @return The input stream that can be used to read the payload.
     */
    public DataInputStream readPayload() {
        if (doValidate) {
            validate();
        }

        return (PooledDataInputStream.getInstance(content.getInputStream()));
    }

    /**
     * Returns the payload for this ProtocolBuffer.  This includes all of the headers
     * for this message.
     *
     * @return The contents of the protocol buffer, returned as a byte array.
     */
    public byte[] getPayload() {
        if (doValidate) {
            validate();
        }

        // A fresh array holding the headers and payload together.
        byte[] payload = new byte[content.getLength()];

        try {
            content.read(0, payload, 0, content.getLength());
        } catch (IOException ex) {
            Debug.exception(this, "getPayload", ex, true);
        }

        return (payload);
    }

    /**
     * Gets the number of blocks required to transmit this message.
     *
     * @return The number of blocks required to transmit this message.
     */
    public int getSegmentCount() {
        if (doValidate) {
            validate();
        }

        // Uses the same 500-byte block size as getNextSegment(), so the count and the extraction
        // stay in step.
        return (content.getBlockCount(500));
    }

    /**
     * Gets the next segment to be transmitted as part of this
     * ProtocolBuffer.  Once the content is used up, it is disposed.
     *
     * @return The next segment as a new ProtocolBuffer.
     */
    public ProtocolBuffer getNextSegment() {
        if (doValidate) {
            validate();
        }

        ByteList list = content.extractBlock(500);

        // Once the content is used up it is released and set to null; getNextSegment() must not be
        // called again after that.
        if (!content.isValid()) {
            content.dispose();
            content = null;
        }

        return (getInstance(list));
    }

    /**
     * Creates a ProtocolBuffer that is a clone of this one.  The clone may
     * not be cloned if there are pending open streams on this instance.
     *
     * @return A new instance with the same content.
     */
    public Object clone() {
        if (doValidate) {
            validate();
        }

        // An open header stream has not been prepended yet, so a clone taken now would lack that
        // header.
        if (writingHeader) {
            throw new IllegalStateException(
                "Cannot clone a ProtocolBuffer while writing header.");
        }

        if (writingPayload) {
            throw new IllegalStateException(
                "Cannot clone a ProtocolBuffer while writing payload.");
        }

        try {
            ProtocolBuffer copy =
                (ProtocolBuffer)bufferPool.alloc();

            // The copy gets its own list and its own signature, so each buffer can be disposed
            // separately.
            copy.setContent((ByteList)content.clone());

            return (copy);
        } catch (Exception ex) {
            Debug.exception(this, "clone", ex, true);

            return (null);
        }
    }

    /**
     * Disposes and releases this ProtocolBuffer and its content.
     */
    public void dispose() {
        if (content != null) {
            if (doValidate) {
                validate();
            }

            // content is null after addPayload(ProtocolBuffer) moved it or getNextSegment() used
            // it up; then only the pooled object is released.
            content.dispose();
            content = null;
        }

        super.dispose();
    }

    /**
     * Processes a closure notification on a ByteList output stream.  A closed
     * header is prepended to the content; closing the payload stream ends
     * the payload write.
     *
     * @param stream The stream that was closed.
     */
    public void streamClosed(ByteListOutputStream stream) {
        final ByteList list = stream.getByteList();

        if (doValidate) {
            validate();
        }

        // Any list other than content is a header list from addHeader(); the payload stream writes
        // into content itself.
        if (list != content) {
            content.prepend(list);
            writingHeader = false;
        } else {
            writingPayload = false;
        }
    }

    /**
     * Writes the contents of this ProtocolBuffer to an output stream.
     *
     * @param out The stream to write to.
     *
     * @throws IOException if an I/O error occurs.
     */
    public void writeTo(DataOutput out)
                 throws IOException {
        if (doValidate) {
            validate();
        }

        content.writeTo(out);
    }

    /**
     * Writes the contents of this ProtocolBuffer to a byte array buffer.
     *
     * @param buf The buffer to write to.
     * @param off The offset within the buffer to write to.
     * @param len The number of bytes to write.
     */
    public void writeTo(byte[] buf, int off, int len) {
        if (doValidate) {
            validate();
        }

        try {
            content.read(0, buf, off, len);
        } catch (IOException ex) {
            Debug.exception(this, "writeTo", ex, true);
        }
    }

    /**
     * Reads the contents of this ProtocolBuffer from an input stream.  It
     * is illegal to use this method to read additional headers or
     * payload content if they are already open for writing.
     *
     * @param in The stream to read from.
     * @param hdrLen The length of the header to read.
     * @param payloadLen The length of the payload to read.
     *
     * @throws IOException if an I/O error occurs.
     */
    public void readFrom(DataInput in, int hdrLen, int payloadLen)
                  throws IOException {
        if (doValidate) {
            validate();
        }

        // Refuses while any stream is open, since the header and payload both go into the same
        // list.
        if (writingHeader || writingPayload) {
            Debug.error(this, "readFrom",
                "An attempt was made to start a second " +
                "header or payload block while one was still being written");

            return;
        }

        writingHeader = true;

        ByteList hdr = hdrPool.getList();

        // Header bytes are read first and prepended, then the payload is read onto the end,
        // matching the input order of header then payload.
        try {
            hdr.readFrom(in, hdrLen);
            content.prepend(hdr);
            writingHeader = false;
            writingPayload = true;
            content.readFrom(in, payloadLen);
        } finally {
            writingHeader = false;
            writingPayload = false;
        }
    }

    /**
     * Validates the content against the signature taken when it was set.
     */
    private void validate() {
        content.validate(signature);
    }

    /**
     * Gets a String describing this ProtocolBuffer, mostly intended for
     * debugging uses.
     *
     * @return A string describing this ProtocolBuffer.
     */
    public String toString() {
        // Throws NullPointerException once the content has been moved away or used up.
        return ("ProtocolBuffer[" + content.toString() + "]");
    }
    /**
     * Fetches a class object using {@link Class#forName(String)}, but
     * handles exceptions to allow the result to be used in an
     * expression.
     *
     * @param   className The name of the class to load.
     * @return  The class object for the desired class.
     * @see     Class#forName(String)
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    /**
     * Caches the Class for alloc(); it is written only inside alloc's locked block.
     */
    static Class protocolBufferClass;
}

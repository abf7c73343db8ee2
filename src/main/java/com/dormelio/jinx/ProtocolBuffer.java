package com.dormelio.jinx;

import com.dormelio.net.AsyncEndpoint;
import com.dormelio.util.ObjectPool;
import com.dormelio.util.PooledObject;
import com.dormelio.util.log.LogSupport;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Buffer class used to read and write message content.  A ProtocolBuffer can
 * maintain a fragmented buffer, appending blocks as required to generate the
 * desired content.  In addition, a ProtocolBuffer can contain partial content,
 * e.g. an incomplete message header.</p>
 *
 * ProtocolBuffers are meant to simplify buffer management.  Since a given
 * message is often composed of several blocks of data, using a fragmented
 * buffer can avoid performing multiple allocations, cutting down on both data
 * copying and memory fragmentation.</p>
 *
 * Please note that most of the public APIs of this class are not synchronized.
 * It is incumbent on the caller to avoid synchronization issues if they are
 * required.
 * <p/>
 * A ProtocolBuffer supports both synchronous and asynchronous read and write
 * operations.  Synchronous operations occur in the same thread and return when
 * complete.  Asynchronous operations may occur in other threads and signal
 * completion by calling the {@link ProtocolIOListener#protocolWriteComplete} or
 * {@link ProtocolIOListener#protocolReadComplete} methods.  Asynchronous write
 * operations may complete immediately if the underlying socket supports it.</p>
 */
public class ProtocolBuffer extends PooledObject
        implements Cloneable, ProtocolIOListener, ByteListCloseListener {

  // Pools for header and payload ByteLists
  private static BytePool hdrPool = new BytePool((byte) 0);
  private static BytePool bodyPool = new BytePool((byte) 1);

  // Pool for ProtocolBuffer objects
  private static Object bufferPoolLock = new Object();
  /**
   * Created on the first alloc when pooling is enabled, and never replaced after that.
   */
  private static ObjectPool bufferPool = null;
  /**
   * Once set, every alloc builds a plain instance and dispose returns at once, leaving content
   * undisposed.
   */
  private static boolean unpooled = false;

  // Content buffer
  private ByteList content = null;

  // ByteList stream state
  private volatile boolean writingHeader = false;
  private volatile boolean writingPayload = false;

  // ByteList management
  private long signature;
  private boolean doValidate = false;

  // I/O state
  private AsyncEndpoint ioEndpoint = null;
  private ProtocolIOListener ioListener = null;
  private int payloadLen = 0;
  private ByteList hdr = null;

  /**
   * Allocate a new ProtocolBuffer.
   *
   * @return ProtocolBuffer a new ProtocolBuffer
   */
  private static ProtocolBuffer alloc() {
    // If pooling is disabled just return a new instance
    if (unpooled)
      return new ProtocolBuffer();

    // The outer test skips the lock once the pool exists. The inner test stops two threads that
    // both saw null from each creating a pool.
    if (bufferPool == null) {
      synchronized (bufferPoolLock) {
        // If pooling has been disabled simply return a new instance
        if (!ObjectPool.isEnabled()) {
          unpooled = true;
          return new ProtocolBuffer();
        }

        if (bufferPool == null) {
          ObjectPool newPool = ObjectPool.getInstance(ProtocolBuffer.class);
          bufferPool = newPool;
        }
      }
    }
    return (ProtocolBuffer) bufferPool.alloc();
  }

  /**
   * Returns a new ProtocolBuffer which can be used to construct a fragmented
   * content buffer.
   *
   * @return ProtocolBuffer a new ProtocolBuffer.
   */
  public static ProtocolBuffer getInstance() {
    ProtocolBuffer buf = alloc();
    // Every other method dereferences content, so each factory must attach a list before
    // returning.
    buf.setContent(bodyPool.getList());

    return buf;
  }

  /**
   * Returns a new ProtocolBuffer which wraps a byte[] containing data.
   *
   * @param payload data to be wrapped.
   * @return ProtocolBuffer a new ProtocolBuffer.
   */
  public static ProtocolBuffer getInstance(byte[] payload) {
    ProtocolBuffer buf = alloc();
    ByteList list = bodyPool.getList();

    try {
      list.write(payload, 0, payload.length);
    } catch (java.io.IOException x) {
      // On failure the buffer is still returned, holding whatever bytes were written.
      LogSupport.exception(buf, "<init>", x, true);
    }

    buf.setContent(list);

    return buf;
  }

  /**
   * Returns a new ProtocolBuffer which wraps a byte[] containing data.
   *
   * @param payload a byte[] containing the data.
   * @param off     offset in content buffer to copy from.
   * @param len     number of bytes to copy.
   * @return ProtocolBuffer a new ProtocolBuffer.
   */
  public static ProtocolBuffer getInstance(byte[] payload, int off, int len) {
    ProtocolBuffer buf = alloc();
    ByteList list = bodyPool.getList();

    try {
      list.write(payload, off, len);
    } catch (java.io.IOException x) {
      LogSupport.exception(buf, "<init>", x, true);
    }

    buf.setContent(list);

    return buf;
  }

  /**
   * Private method to construct a new protocol buffer.
   *
   * @param lst ByteList to use for content.
   * @return ProtocolBuffer a new ProtocolBuffer.
   */
  private static ProtocolBuffer getInstance(ByteList lst) {
    ProtocolBuffer buf = alloc();
    buf.setContent(lst);

    return buf;
  }

  /**
   * Private method to set the content.
   *
   * @param list ByteList containing the content for which the
   *             ProtocolBuffer is a wrapper.
   */
  private void setContent(ByteList list) {
    content = list;
    // The list's generation at attach time; validate compares it so a list that was returned to
    // its pool and reused is detected.
    signature = content.poGetGeneration();
  }

  /**
   * Pooled object initializer.
   */
  public void poInit() {
    super.poInit();

    // Read once per allocation, so a change to the debug flag affects only buffers allocated
    // afterwards.
    doValidate = DebugFlags.BYTELIST_CHECK.show();
    writingHeader = false;
    writingPayload = false;
  }

  /**
   * Pooled object cleanup.
   */
  public void poCleanup() {
    // Content is not disposed here; dispose does that before handing the buffer back.
    content = null;
    ioListener = null;
    hdr = null;
  }

  /**
   * Returns the size of the content buffer
   *
   * @return size of the content buffer.
   */
  public int getSize() {
    if (doValidate)
      validate();

    return content.getLength();
  }

  /**
   * Compute a CRC (Cyclic Redundancy Check) for the content data.
   *
   * @return int checksum for the content data.
   */
  public int getCRC() {
    return getCRC(new java.util.zip.CRC32());
  }

  /**
   * Compute a CRC (Cyclic Redundancy Check) for the content data.
   *
   * @param crc a Checksum instance used to compute the CRC
   * @return int checksum for the content data.
   */
  public int getCRC(java.util.zip.Checksum crc) {
    return content.getCRC(crc);
  }

  /**
   * Add a message header.  This method is used to start the construction of the
   * message header.
   *
   * @return a DataOutputStream which can be used to write the message header
   */
  public DataOutputStream addHeader() {
    // writingHeader stays true until the returned stream is closed and streamClosed runs, so a
    // second call before that returns null.
    if (writingHeader) {
      LogSupport.error(this, "addHeader",
              "An attempt was made to start a second header " +
                      "while one was still being written");
      return null;
    }

    if (doValidate)
      validate();

    writingHeader = true;
    // The header goes into its own list and is prepended only when its stream closes, so payload
    // written meanwhile cannot interleave with it.
    ByteList hdr = hdrPool.getList();
    ByteListOutputStream stream = hdr.getOutputStream();
    stream.setCloseListener(this);

    return PooledDataOutputStream.getInstance(stream);
  }

  /**
   * Add a message header.  This method is used to set the message header.  It
   * performs a prepend operation so it can be called to change the header or
   * reuse the buffer by prepending a different header.
   *
   * @param data a byte[] containing the header data.
   */
  public void addHeader(byte[] data) {
    if (writingHeader) {
      LogSupport.error(this, "addHeader",
              "An attempt was made to start a second header " +
                      "while one was still being written");
      return;
    }

    if (doValidate)
      validate();

    writingHeader = true;
    ByteList hdr = hdrPool.getList();

    try {
      hdr.write(data, 0, data.length);
      // Prepend puts this header in front of everything already held, including earlier headers.
      content.prepend(hdr);
    } catch (java.io.IOException x) {
      LogSupport.exception(this, "addHeader", x, true);
    }

    // Cleared even if the write failed.
    writingHeader = false;
  }

  /**
   * Add a payload (body) to the buffer.
   *
   * @return a DataOutputStream which can be used to write the payload.
   */
  public DataOutputStream addPayload() {
    if (writingPayload) {
      LogSupport.error(this, "addPayload",
              "An attempt was made to start a second block of payload " +
                      "while one was still being written");
      return null;
    }

    if (doValidate)
      validate();

    writingPayload = true;
    ByteListOutputStream stream = content.getOutputStream();
    stream.setCloseListener(this);

    return PooledDataOutputStream.getInstance(stream);
  }

  /**
   * Add a payload (body) to buffer.
   *
   * @param payload a byte[] containing the payload data.
   */
  public void addPayload(byte[] payload) {
    if (writingPayload) {
      LogSupport.error(this, "addPayload",
              "An attempt was made to start a second block of payload " +
                      "while one was still being written");
      return;
    }

    if (doValidate)
      validate();

    writingPayload = true;

    try {
      content.write(payload, 0, payload.length);
    } catch (java.io.IOException x) {
      LogSupport.exception(this, "addPayload", x, true);
    }

    writingPayload = false;
  }

  /**
   * Add a payload (body) to the buffer.  This method is used to append the
   * contents of an existing message as the payload.  This makes it possible to
   * embed message exchanges.
   *
   * @param buf a ProtocolBuffer containing data to append to this buffer.
   *            <b>Note</b> The content of the ProtocolBuffer argument is moved
   *            into this buffer and the argument can no longer be used.
   */
  public void addPayload(ProtocolBuffer buf) {
    if (writingPayload) {
      LogSupport.error(this, "addPayload",
              "An attempt was made to start a second block of payload " +
                      "while one was still being written");
      return;
    }

    if (doValidate)
      validate();

    writingPayload = true;
    // Moves the argument's list into this one; the argument's bytes follow the existing content.
    content.append(buf.content);
    writingPayload = false;

    // With content null, buf.dispose skips disposing the list that now belongs to this buffer.
    buf.content = null; // Still pooled, but cannot be used
  }

  /**
   * Read a stream for the message header.
   *
   * @param nBytes number of bytes to use for the header
   * @return a DataInputStream which can be used to read the specified number of
   *         bytes from the header.
   */
  public DataInputStream readHeader(int nBytes) {
    if (doValidate)
      validate();

    // Headers are always prepended, so the first nBytes of content are the most recently added
    // header.
    return PooledDataInputStream.getInstance(content.getInputStream(nBytes));
  }

  /**
   * Read a stream for the payload.
   *
   * @return a DataInputStream which can be used to read the payload.
   */
  public DataInputStream readPayload() {
    if (doValidate)
      validate();

    return PooledDataInputStream.getInstance(content.getInputStream());
  }

  /**
   * Copies the buffer and returns the content as a byte[].
   *
   * @return a byte[] containing the buffer content.
   */
  public byte[] getPayload() {
    if (doValidate)
      validate();

    byte[] payload = new byte[content.getLength()];

    try {
      content.read(0, payload, 0, content.getLength());
    } catch (java.io.IOException x) {
      LogSupport.exception(this, "getPayload", x, true);
    }

    return payload;
  }

  /**
   * Returns a count of the number of <i>segments</i> into which the buffer is
   * broken, using a segment size of 500.
   *
   * @return the number of segments
   * @see #getNextSegment
   */
  public int getSegmentCount() {
    if (doValidate)
      validate();

    // 500 must match the size used by getNextSegment, or the count and the segments disagree.
    return (content.getBlockCount(500));
  }

  /**
   * Retrieves the next <i>segment</i>.  After all segments have been retrieved,
   * the contents of the buffer are cleared.
   *
   * @return a <i>segment</i> which is a separate instance of ProtocolBuffer
   *         whose size does not exceed the segment size of 500
   */
  public ProtocolBuffer getNextSegment() {
    if (doValidate)
      validate();

    // Removes up to 500 bytes from the front of content.
    ByteList list = content.extractBlock(500);

    // After the last segment content is null, so only dispose may be called on this buffer.
    if (!content.isValid()) {
      content.dispose();
      content = null;
    }

    return getInstance(list);
  }

  /**
   * Create a new buffer which is a copy of the original.
   *
   * @return an Object which is a copy of the buffer.
   */
  public Object clone() {
    if (doValidate)
      validate();

    // While a stream is open its header is not yet in content, so a copy would miss it.
    if (writingHeader) {
      throw new IllegalStateException(
              "Cannot clone a ProtocolBuffer while writing header.");
    }

    if (writingPayload) {
      throw new IllegalStateException(
              "Cannot clone a ProtocolBuffer while writing payload.");
    }

    try {
      ProtocolBuffer copy = alloc();
      // The copy owns its own list and records that list's generation as its signature.
      copy.setContent((ByteList) content.clone());

      return copy;
    } catch (Exception x) {
      LogSupport.exception(this, "clone", x, true);
    }

    // Reached only when cloning failed; callers get null.
    return null;
  }

  /**
   * Dispose the buffer.  After this method is called, the ProtocolBuffer
   * instance is invalid and cannot be used.
   */
  public void dispose() {
    if (unpooled)
      return;

    if (content != null) {
      if (doValidate)
        validate();

      content.dispose();
      content = null;
    }

    super.dispose();
  }

  /**
   * This method is called by a ByteListOutputStream when it is closed.  This
   * ProtocolBuffer is designated as the close listener for a stream when it is
   * created (for writing header or payload).  This method prepends a closed
   * header and clears the header and payload flags accordingly.
   *
   * @param stream ByteListOutputStream which has been closed.
   */
  public void streamClosed(ByteListOutputStream stream) {
    ByteList list = stream.getByteList();

    if (doValidate)
      validate();

    // Payload streams write straight into content, so any other list is a header waiting to be
    // prepended.
    if (list != content) {
      content.prepend(list);
      writingHeader = false;
    } else {
      writingPayload = false;
    }
  }

  /**
   * Copy the buffer content into a DataOutput.
   *
   * @param out DataOutput to write to.
   * @throws IOException if an I/O error occurs.
   */
  public void writeTo(DataOutput out) throws IOException {
    if (doValidate)
      validate();

    content.writeTo(out);
  }

  /**
   * Copy the buffer content into a byte[].
   *
   * @param buf byte[] to receive data
   * @param off offset inside the byte[] for the copy to start
   * @param len number of bytes to copy.
   */
  public void writeTo(byte[] buf, int off, int len) {
    if (doValidate)
      validate();

    try {
      content.read(0, buf, off, len);
    } catch (java.io.IOException x) {
      LogSupport.exception(this, "writeTo", x, true);
    } catch (java.lang.ArrayIndexOutOfBoundsException aioobx) {
      // Someone tried to copy more data than the buffer can hold.  Try
      // and generate a meaningful exception message
      if (off + len > buf.length) {
        LogSupport.exception(this, "writeTo", aioobx, true,
                "Target buffer too small (byte[" + buf.length + "]" +
                        ", " + off + ", " + len + ")");
      } else {
        LogSupport.exception(this, "writeTo", aioobx, true,
                "Internal error writing ProtocolBuffer");
      }
    }
  }

  /**
   * Add data to the buffer by reading from a DataInput.
   *
   * @param in      DataInput containing the data to add.
   * @param hdrLen  size of the header.
   * @param dataLen size of the payload (body)
   * @throws IOException if an I/O error occurs.
   */
  public void readFrom(DataInput in, int hdrLen, int dataLen)
          throws IOException {
    if (doValidate)
      validate();

    if (writingHeader || writingPayload) {
      LogSupport.error(this, "readFrom",
              "An attempt was made to start a second header " +
                      "or payload block while one was still being written");
      return;
    }

    // The header is prepended in front of existing content; the payload is appended after it.
    if (hdrLen > 0) {
      writingHeader = true;
      ByteList hdr = hdrPool.getList();
      hdr.readFrom(in, hdrLen);
      content.prepend(hdr);
      writingHeader = false;
    }

    if (dataLen > 0) {
      writingPayload = true;
      content.readFrom(in, dataLen);
      writingPayload = false;
    }
  }

  /**
   * Asynchronously write data from this buffer onto an AsynchEndpoint.  This
   * method usually returns immediately.  When it is complete, the
   * protocolWriteComplete method of the ProtocolIOListener is called.  If the
   * I/O has completed, <code>true</code> is returned by this method and the
   * protocolWriteComplete method will not be called.</p>
   *
   * @param ep  AsynchEndpoint to write data to.
   * @param lst ProtocolIOListener to notify when the operation completes.
   * @return true if the I/O is complete, otherwise false.
   * @throws IOException if an I/O error occurs.
   */
  public boolean writeTo(AsyncEndpoint ep, ProtocolIOListener lst)
          throws IOException {
    // Unlike the other methods, this skips validation and the open-stream checks.
    return content.writeTo(ep, lst);
  }

  /**
   * Asynchronously read data from an AsynchEndpoint into this buffer.  This
   * method usually returns immediately.  When it is complete, the
   * protocolReadComplete method of the ProtocolIOListener is called.  If the
   * I/O has completed, <code>true</code> is returned by this method and the
   * protocolReadComplete method will not be called.</p>
   *
   * @param ep      AsynchEndpoint to read data from.
   * @param hdrLen  size of the header to read.
   * @param dataLen size of the payload (body) to read.
   * @param lst     ProtocolIOListener to notify when the operation completes.
   * @return true if the I/O is complete, otherwise false.
   * @throws IOException if an I/O error occurs.
   */
  public boolean readFrom(AsyncEndpoint ep, int hdrLen,
                          int dataLen, ProtocolIOListener lst)
          throws IOException {
    boolean done = false;

    if (doValidate)
      validate();

    if (writingHeader || writingPayload) {
      LogSupport.error(this, "readFrom",
              "An attempt was made to start a second header " +
                      "or payload block while one was still being written");
      // Returns true so the caller treats the call as complete and expects no callback.
      return true;
    }

    // Holds the lock while hdr, payloadLen and the listener are set, so protocolReadComplete
    // (which takes the same lock) sees them complete.
    synchronized (this) {
      ioListener = lst;
      ioEndpoint = ep;

      if (hdrLen > 0) {
        writingHeader = true;
        // Kept so protocolReadComplete can start the payload read once an asynchronous header read
        // finishes.
        payloadLen = dataLen;
        hdr = hdrPool.getList();

        // True means the header arrived at once. Otherwise hdr is held until protocolReadComplete
        // prepends it.
        if (hdr.readFrom(ep, hdrLen, this)) {
          content.prepend(hdr);
          hdr = null;
          writingHeader = false;
        }
      }

      // The payload starts here only if the header is already done; otherwise the callback starts
      // it.
      if (!writingHeader && (dataLen > 0)) {
        writingPayload = true;

        if (content.readFrom(ep, dataLen, this)) {
          writingPayload = false;
          done = true;
        }
      } else {
        // With no payload, the read is done exactly when the header is done (or there was none).
        done = !writingHeader;
      }

      // On asynchronous completion the listener and endpoint must remain for protocolReadComplete.
      if (done) {
        ioListener = null;
        ioEndpoint = null;
      }
    }

    return done;
  }

  /**
   * Validate the bytelist signature.  Check if the generation number for the
   * bytelist has changed since it was created.
   */
  private void validate() {
    content.validate(signature);
  }

  /**
   * Format ProtocolBuffer as a String.
   *
   * @return String containing formatted ProtocolBuffer state.
   */
  public String toString() {
    return "ProtocolBuffer[" + content.toString() + "]";
  }

  /**
   * Callback from the write endpoint which indicates writing has terminated.
   * An Exception is thrown if notification of write completion (asynchronous
   * write) is requested for this protocol buffer.  Generally, this class will
   * not be used as an event recipient.
   *
   * @param iox IOException if an I/O error prevented write completion,
   *            otherwise null.
   */
  public void protocolWriteComplete(IOException iox) {
    // readFrom registers this buffer as the listener, but writeTo passes the caller's listener, so
    // this is never expected to run.
    throw new java.lang.UnsupportedOperationException();
  }

  /**
   * Callback from the read endpoint which indicates reading has terminated.
   * Notification of read completion (asynchronous read) is passed directly to
   * the listener requesting the asynch read.
   *
   * @param iox IOException if an I/O error prevented read completion,
   *            otherwise null.
   */
  public void protocolReadComplete(IOException iox) {
    ProtocolIOListener l = null;
    boolean notify = false;

    synchronized (this) {
      if (iox == null) {
        // Header done: prepend it, then chain the payload read with this buffer as listener again.
        // The next callback arrives with writingPayload set.
        if (writingHeader) {
          content.prepend(hdr);
          writingHeader = false;
          if (payloadLen > 0) {
            writingPayload = true;
            try {
              if (content.readFrom(ioEndpoint, payloadLen, this)) {
                writingPayload = false;
                notify = true;
              }
            } catch (IOException x) {
              // A failure to start the payload read is reported to the listener like an
              // asynchronous failure.
              iox = x;
              notify = true;
            }
          } else
            notify = true;
        } else if (writingPayload) {
          writingPayload = false;
          notify = true;
        }
      } else {
        // On failure the pending header list is disposed. Payload bytes already read stay in
        // content.
        notify = true;
        if (hdr != null)
          hdr.dispose();
      }

      hdr = null;

      if (notify) {
        // Taking and clearing the listener under the lock ensures it is notified at most once per
        // read.
        l = ioListener;
        ioListener = null;
        ioEndpoint = null;
      }
    }

    // Do callback outside synchronized block to avoid deadlock
    if (l != null)
      l.protocolReadComplete(iox);
  }
}

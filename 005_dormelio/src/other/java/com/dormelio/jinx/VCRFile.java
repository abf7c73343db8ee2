package com.dormelio.jinx;

import com.dormelio.util.BufferFillEvent;
import com.dormelio.util.BufferFillListener;
import com.dormelio.util.DES;
import com.dormelio.util.Debug;
import com.dormelio.util.RandomAccessURL;
import com.dormelio.util.RandomDataInput;
import com.dormelio.util.RandomInputFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Random;
import java.util.Set;

/**
 * VCRFile provides methods to store messages sent on a channel in a file
 * or other URL for later use with a replay VCR.  Events stored in the
 * file may be annotated in order to store additional metadata.
 *
 */
public class VCRFile
      implements BufferFillListener {
   /**User name of the VCR "user".*/
   public static final String USERNAME = " recorder";

   /**VCR file identifier.*/
   public static final int VCR_TAG = 0x56435200;
   /**VCR File Version 1.1.*/
   public static final int VCR_VER_11 = 0x312E3100;

   /**Offset of the VCR tag in the VCR file.*/
   public final static long VCR_TAG_OFFSET = 0;
   /**Offset of the VCR version in the VCR file.*/
   public final static long VCR_VER_OFFSET = 4;
   /**Offset of the VCR last message timestamp in the VCR file.*/
   public final static long VCR_LEN_OFFSET = 8;
   /**Offset of the start of VCR messages in the VCR file.*/
   public final static long VCR_MSG_OFFSET = 16;

   /**Indicates entry contains a MessageEvent.*/
   public static final byte VCR_MESSAGE = 0x00;
   /**Indicates Disconnect event.*/
   public static final byte VCR_DISCONNECT = 0x01;

   private static final byte LOOK_TIMESTAMP = 1;
   private static final byte LOOK_LENGTH = 2;
   private static final byte LOOK_ANNOT_LENGTH = 3;

   private static final byte SKIP_LEN_OFFSET = 8;
   private static final byte SKIP_LEN_BYTES = 4;
   private static final byte SKIP_TS_BYTES = 8;
   private static final byte SKIP_MARKER_OFFSET = 1;

   //DES key used to encrypt annotations (placeholder)
   private static final byte[] ANNOT_KEY = {
                                              0x00, 0x00, 0x00, 0x00,
                                              0x00, 0x00, 0x00, 0x00
                                           };
   private static final int ANNOT_TAG = 0x4e6f7465;//"Note" in ASCII

   //source of playback
   private URL url = null;
   private File file = null;
   //for writing
   private RandomInputFile writer = null;
   //for reading
   private RandomDataInput reader = null;
   private long lastTime = -1L;
   //for reading and writing
   private char openMode = ' ';
   private long timeBase = -1L;
   private HashMap annotations = new HashMap();

   //reading from URL variables
   //latest timestamp available in reader buffer
   private long lastAvailable = -1L;
   //number of additional bytes to skip before reading next token
   private int bufSkip = (int) VCR_MSG_OFFSET;
   //look for message header or length
   private byte bufLookFor = LOOK_TIMESTAMP;
   //read timestamp
   private long bufTS = 0L;
   //read length
   private int bufLN = 0;
   //number of messages encountered while reading from a buffer
   private long msgCount = 0L;
   //index of current message being read
   private long msgIndex = 0L;
   //buffer read listeners
   private LinkedList bufListeners = new LinkedList();
   //buffer listener list lock
   private Object listenerLock = new Object();
   //lock for writing buffer contents
   private Object writeLock = new Object();

   private boolean empty = true;
   private long lastAnnotation = -1;
   private long msgEnd = VCR_MSG_OFFSET;
   private Random rnd = null;

   /**
    * Creates a new VCRFile instance to operate on a File.
    */
   public VCRFile(File file) {
      this.file = file;
   }

   /**
    * Creates a new VCRFile instance to operate on a URL.
    */
   public VCRFile(URL url) {
      this.url = url;
   }

   /**
    * Opens this VCRFile in either read (r) or write (w) or append (a) mode.
    */
   public void open(char mode)
         throws VCRException, IOException {
      boolean disc = false;
      if (isOpen()) {
         throw new IllegalStateException(this +
                                         " is already open.");
      }

      //URLs can only be opened for reading
      if (url != null) {
         if (mode != 'r') {
            throw new IllegalArgumentException(
                  new StringBuffer("Unable to open URL '").append(url).
                  append("' for writing.").toString());
         }

         reader = new RandomAccessURL(url, this);
         readAnnotations(reader);
         empty = false;
      } else {
         switch (mode) {
            case 'a':
               if (!file.exists()) {
                  mode = 'w';
                  empty = true;
                  writer = new RandomInputFile(file, "rw");
                  break;
               }
               writer = new RandomInputFile(file, "rw");
               readAnnotations(writer);
               break;
            case 'r':
               reader = new RandomInputFile(file, "r");
               readAnnotations(reader);
               empty = false;
               break;
            case 'w':
               if (file.exists()) {
                  file.delete();
               }

               writer = new RandomInputFile(file, "rw");
               empty = true;
         }
      }

      openMode = mode;

      switch (mode) {
         case 'a':
            writer.seek(VCR_TAG_OFFSET);

            if ( (writer.readInt() != VCR_TAG) ||
                ( (writer.readInt() != VCR_VER_11))) {
               throw new
                     VCRException(this + " does not appear to be a VCR file.");
            }

            lastTime = writer.readLong();
            // ensure new timestamps are greater than previous timestamps
            timeBase = System.currentTimeMillis() - Math.max(lastTime + 1, 1);
            writer.seek(msgEnd - 9);
            // append a disconnect marker unless the file already ends with one
            if (lastTime == -1) {
               disc = false;
            } else if (writer.readLong() != -lastTime) {
               disc = true;
            } else if (writer.readByte() != VCRFile.VCR_DISCONNECT) {
               disc = true;
            }

            if (disc) {
               writeMarker(VCRFile.VCR_DISCONNECT);
            }

            break;
         case 'r':
            reader.seek(VCR_TAG_OFFSET);

            if ( (reader.readInt() != VCR_TAG) ||
                (reader.readInt() != VCR_VER_11)) {
               throw new
                     VCRException(this + " does not appear to be a VCR file.");
            }

            lastTime = reader.readLong();

            if (url == null) {
               lastAvailable = lastTime;
               fireBufferStatus(reader.length(), reader.length(), lastAvailable,
                                lastTime, -1L);
            }

            break;
         case 'w':
            writer.writeInt(VCR_TAG);
            writer.writeInt(VCR_VER_11);
            writer.writeLong(-1);
            writeAnnotationHdr();

            break;
      }
   }

   /**
    * Closes this VCRFile.
    */
   public void close() {
      try {
         if (reader != null) {
            reader.close();
         }

         if (writer != null) {
            writer.close();
         }

         if (empty) {
            file.delete();
         }
      } catch (IOException ex) {}
   }

   /**
    * Returns whether this VCRFile is open.
    */
   public boolean isOpen() {
      return (reader != null) || (writer != null);
   }

   /**
    * Searches this VCR file's annotations for an annotation name and returns
    * the value.
    */
   public String getAnnotation(String name) {
      return (String) annotations.get(name);
   }

   /**
    * Adds an annotation to this VCR file.  It is not legal to add an
    * annotation whose name is already present with a different value.
    */
   public void addAnnotation(String name, String value)
         throws IOException, DuplicateAnnotationException {
      long end = 0;
      byte[] data;

      checkMode('w');

      if (lastAnnotation < 0) {
         return;
      }

      //make sure there is currently no annotation with the same name
      Debug.lockEnter(this, "addAnnotation", "writeLock", writeLock);
      synchronized (writeLock) {
         if (annotations.containsKey(name)) {
            String oldValue = (String) annotations.get(name);

            Debug.lockLeave(this, "addAnnotation", "writeLock", writeLock);

            if (value.equals(oldValue) == false) {
               throw new DuplicateAnnotationException(name);
            }

            return;
         }

         //add new annot to map
         annotations.put(name, value);

         //move old pointer to end of file
         end = writer.length();
         writer.seek(lastAnnotation);
         writer.writeLong(end);

         //move to end of file
         writer.seek(end);

         //write new null pointer
         writer.writeLong(0L);

         //write new annotation
         data = encodeAnnotation(name, value);
         writer.writeInt(data.length);
         writer.write(data);

         //save last annot pointer position
         lastAnnotation = writer.getFilePointer();

         //write null pointer again
         writer.writeLong(0L);
      }

      Debug.lockLeave(this, "addAnnotation", "writeLock", writeLock);
   }

   /**
    * Returns a Set of annotation names.  Do not modify the returned
    * Set - all add or remove operations should be conducted by
    * calling addAnnotation.
    */
   public Set annotations() {
      return Collections.unmodifiableSet(annotations.keySet());
   }

   private void readAnnotations(RandomDataInput input)
         throws IOException {
      int len;
      long next;
      long ts;
      long move;
      byte[] data;

      empty = true;

      if (input.length() == 16) {
         return;
      }

      //move up to first annotation's null pointer
      input.seek(VCR_MSG_OFFSET);
      ts = input.readLong();

      if (ts != 0) {
         msgEnd = input.length();
         empty = false;
         return;
      }

      //go to first annotation
      do {
         //read length of annotation
         len = input.readInt();

         //compute next valid timestamp position
         move = input.getFilePointer() + len;

         if (len > 0) {
            data = new byte[len];

            //read annotation
            input.readFully(data);

            //decode annotation
            decodeAnnotation(data);
         }

         //save filepointer
         lastAnnotation = input.getFilePointer();

         //read value of next annotation pointer
         next = input.readLong();

         if (next == 0) {
            //stop, done reading annotations
            if (input.getFilePointer() != input.length()) {
               //something bad...perhaps user hit ctrl-C during annotation add abort
               msgEnd = input.length();
               empty = false;
            }
            return;
         }
         if (next != input.getFilePointer()) {
            //something bad...perhaps user hit ctrl-C during annotation add abort
            msgEnd = next;
            empty = false;
         }

         //read timestamp bytes
         ts = input.readLong();
      } while (ts == 0);

      //this may be a valid timestamp
      empty = false;

      //we have a timestamp or a corrupt file
      msgEnd = input.length();

      //if we have a timestamp, then the file is probably ok and we can stop
      //if the file is corrupt then we cant be sure what to do anyway
      return;
   }

   private void writeAnnotationHdr()
         throws IOException {
      //move to beginning of annotations
      writer.seek(VCR_MSG_OFFSET);

      //write initial timestamp
      writer.writeLong(0L);

      //write initial annotation length
      writer.writeInt(0);

      //save file pointer location
      lastAnnotation = writer.getFilePointer();

      //write pointer to next annotation
      writer.writeLong(0L);
   }

   private byte[] encodeAnnotation(String name, String value)
         throws IOException {
      ByteArrayOutputStream byteStr = new ByteArrayOutputStream();
      DataOutputStream dataStr = new DataOutputStream(byteStr);

      DES des = new DES();
      byte[] data;

      if (rnd == null) {
         rnd = new SecureRandom();
      }

      //write leading random long for CBC
      dataStr.writeLong(rnd.nextLong());

      //write tag
      dataStr.writeInt(ANNOT_TAG);

      //write name
      dataStr.writeUTF(name);

      //write annot
      dataStr.writeUTF(value);

      //pad if necessary
      while ( ( (byteStr.size() % 8) != 0)) {
         dataStr.writeByte(0);
      }

      dataStr.close();

      data = byteStr.toByteArray();

      //initialize encryption
      des.init(ANNOT_KEY, true);

      //encrypt data CBC
      for (int i = 8; i < data.length; i += 8) {
         for (int j = 0; j < 8; j++) {
            //xor with previous block
            data[j + i] ^= data[j + i - 8];
         }

         //now encrypt
         des.processBlock(data, i, data, i);
      }

      return data;
   }

   private void decodeAnnotation(byte[] data)
         throws IOException {
      DES des = new DES();

      //initialize decryptor
      des.init(ANNOT_KEY, false);

      //decrypt block
      for (int i = data.length - 8; i > 0; i -= 8) {
         des.processBlock(data, i, data, i);

         for (int j = 0; j < 8; j++) {
            //xor with decrypted value from previous block
            data[j + i] ^= data[j + i - 8];
         }
      }

      ByteArrayInputStream byteStr = new ByteArrayInputStream(data);
      DataInputStream dataStr = new DataInputStream(byteStr);

      //skip cbc block
      dataStr.skipBytes(8);

      //decode annotation
      int tag = dataStr.readInt();

      if (tag != ANNOT_TAG) {
         throw new IOException(
               "Corrupted VCR file.  Annotation found with invalid annotation tag.");
      }

      String name = dataStr.readUTF();
      String value = dataStr.readUTF();
      annotations.put(name, value);
   }

   /**
    * Adds the specified VCRBufferListener to receive events generated during
    * the filling of a VCR file buffer.
    *
    * @param lst VCRBufferListener to add
    */
   public void addVCRBufferListener(VCRBufferListener lst) {
      Debug.lockEnter(this, "addVCRBufferListener", "listenerLock",
                      listenerLock);
      synchronized (listenerLock) {
         if (!bufListeners.contains(lst)) {
            LinkedList copy = (LinkedList) bufListeners.clone();
            copy.add(lst);
            bufListeners = copy;
         }
      }

      Debug.lockLeave(this, "addVCRBufferListener", "listenerLock",
                      listenerLock);
   }

   /**
    * Removes the specified VCRBufferListener so it no longer receives events
    * generated during the filling of a VCR file buffer.
    *
    * @param lst VCRBufferListener to remove
    */
   public void removeVCRBufferListener(VCRBufferListener lst) {
      Debug.lockEnter(this, "removeVCRBufferListener", "listenerLock",
                      listenerLock);
      synchronized (listenerLock) {
         if (bufListeners.contains(lst)) {
            LinkedList copy = (LinkedList) bufListeners.clone();
            copy.remove(lst);
            bufListeners = copy;
         }
      }

      Debug.lockLeave(this, "removeVCRBufferListener", "listenerLock",
                      listenerLock);
   }

   /**
    * Fires a VCR buffer fill status event.
    */
   private void fireBufferStatus(long nByte, long tByte, long nMilli,
                                 long tMilli, long nMsgs) {
      VCRBufferEvent e = new VCRBufferEvent(this, nByte, tByte, nMilli, tMilli,
                                            nMsgs);
      Iterator i = bufListeners.iterator();
      VCRBufferListener lst;

      while (i.hasNext()) {
         lst = (VCRBufferListener) i.next();

         try {
            lst.bufferStatus(e);
         } catch (Exception ex) {
            Debug.exception(this, "fireBufferEvent", ex, true);
         }
      }
   }

   /**
    * Stores a content message and timestamp in this VCRFile (write occurs
    * synchronously).  Messages should be stored in the order of receipt.
    */
   public void writeMessage(MessageEvent msg)
         throws IOException {
      int len;
      ProtocolBuffer buffer = msg.getContent();

      Debug.lockEnter(this, "writeMessage", "writeLock", writeLock);
      synchronized (writeLock) {
         //write the message header
         writeTimestamp(1);
         writer.writeShort(msg.getSourceAddress());
         writer.writeShort(msg.getDestinationAddress());
         writer.writeShort(msg.getGroupID());
         writer.writeByte(msg.getChannel());
         writer.writeByte(msg.getCommand());

         //write the message content
         len = buffer.getSize();
         writer.writeInt(len);
         buffer.writeTo(writer);
         // we've written a message so now the file must be kept when closed
         empty = false;
      }

      Debug.lockLeave(this, "writeMessage", "writeLock", writeLock);
   }

   /**
    * Stores a marker and timestamp in this VCRFile (write occurs
    * synchronously).  Events should be stored in the order of receipt.
    */
   public void writeMarker(byte marker)
         throws IOException {
      Debug.lockEnter(this, "writeMarker", "writeLock", writeLock);
      synchronized (writeLock) {
         writeTimestamp(-1);
         writer.writeByte(marker);
      }

      Debug.lockLeave(this, "writeMarker", "writeLock", writeLock);

      empty = false;
   }

   /**
    * take care of writing the timestamp information
    */
   private void writeTimestamp(long sign)
         throws IOException {
      long prev;
      long now;

      checkMode('w');

      prev = lastTime;
      now = System.currentTimeMillis();

      //handle first message
      if (timeBase < 0) {
         timeBase = now - 1;
      }

      //set internal time
      lastTime = now - timeBase;

      if (lastTime < prev) {
         //got a system time warp
         timeBase = now - prev;
         lastTime = prev;
      }

      //Update the overall time of the VCR content
      writer.seek(VCR_LEN_OFFSET);
      writer.writeLong(lastTime);

      //Save the timestamp for the message
      writer.seek(writer.length());

      /**
       * If multiplying by negative, write marker time...message content
       * occurs in the file after the negative timestamp
       */
      writer.writeLong(lastTime * sign);
   }

   /**
    * Resets this VCRFile so that it can be read again.
    */
   public void reset()
         throws IOException {
      checkMode('r');
      reader.seek(VCR_MSG_OFFSET);
      msgIndex = 0;
   }

   /**
    * Resets this VCRFile to the start of its messages.  The
    * <code>target</code> is not used.
    *
    * @return always 0
    */
   public long resetNearest(long target)
         throws IOException {
      checkMode('r');

      reader.seek(VCR_MSG_OFFSET);
      msgIndex = 0;

      return 0;
   }

   /**
    * Reads a timestamped entry from this VCRFile.
    */
   public VCREntry read()
         throws IOException {
      byte chnl,
            cmd,
            marker;
      byte[] content;
      int len;
      long off,
            ts;
      short src,
            dst,
            grp;
      MessageEvent msg = null;
      VCREntry entry = null;

      checkMode('r');

      //get the current file offset
      off = reader.getFilePointer();

      //read timestamp
      ts = reader.readLong();

      // if we have an annotation
      while (ts == 0 && off < reader.length()) {
         if (lastAnnotation < 0) {
            throw new IOException(
                  "Corrupted VCR file.  Annotation found with no annotation header!");
         }

         //this is an annotation
         len = reader.readInt();

         if (len > (reader.length() - reader.getFilePointer())) {
            throw new EOFException();
         }

         //skip it
         reader.seek(reader.getFilePointer() + len);

         //skip the next annotation pointer
         reader.readLong();

         //read next timestamp (in case there are more annotations)
         off = reader.getFilePointer();
         ts = reader.readLong();
      }

      if (ts < 0) {
         //read a marker
         marker = reader.readByte();
         entry = new VCREntry( -ts, msgIndex++, off, marker);
      } else {
         //read a content message
         src = reader.readShort();
         dst = reader.readShort();
         grp = reader.readShort();
         chnl = reader.readByte();
         cmd = reader.readByte();

         len = reader.readInt();

         //check size first
         if (len > (reader.length() - reader.getFilePointer())) {
            throw new EOFException();
         }

         try {
            content = new byte[len];
         } catch (Error ex) {           throw new EOFException();
         }

         // now read content
         reader.readFully(content);

         msg = MessageEvent.getInstance(this, src, dst, grp, (byte) 2,
                                        chnl, cmd, content);
         entry = new VCREntry(ts, msgIndex++, off, msg);
      }

      return entry;
   }

   /**
    * Returns the timestamp of the next event in this VCRFile.
    */
   public long getNextTime()
         throws IOException {
      long mark;
      long ts;

      checkMode('r');

      //save current seek pointer
      mark = reader.getFilePointer();

      //read next timestamp
      ts = reader.readLong();

      //move back
      reader.seek(mark);

      if (ts < 0) {
         ts = -ts;
      }

      return ts;
   }

   /**
    * Returns a String representation of this VCRFile.
    */
   public String toString() {
      StringBuffer buf = new StringBuffer("VCRFile '");

      if (url != null) {
         buf.append(url).append('(').append(file).append(')');
      } else {
         buf.append(file);
      }

      buf.append('\'');

      return buf.toString();
   }

   /**
    * Checks to ensure that the specified mode ('r', 'w') is the current
    * "state" of this VCRFile.
    */
   private void checkMode(char reqd) {
      switch (reqd) {
         case 'r':
            if (openMode == 'r') {
               break;
            }

            throw new IllegalStateException(this +
                                            " is not open for reading.");
         case 'w':
            if ( (openMode == 'w') || (openMode == 'a')) {
               break;
            }

            throw new IllegalStateException(this +
                                            " is not open for writing.");
      }
   }

   /**
    * Invoked when an I/O from data buffer write occurs.
    */
   public void onBufferWrite(BufferFillEvent e) {
      int i,
            len;
      byte[] data = e.getLastBuffer();

      if (data == null) {
         //EOF condition so force the issue
         lastTime = lastAvailable;
      } else {
         // count bytes until we reach VCR_MSG_OFFSET length
         i = 0;
         len = e.getLastLength();

         //loop through while bytes remain
         while (len > 0) {
            //if we are skipping len bytes...
            if (bufSkip > 0) {
               if (bufSkip > len) {
                  bufSkip -= len;
                  i += len;
                  len = 0;
               } else {
                  len -= bufSkip;
                  i += bufSkip;
                  bufSkip = 0;
               }
            } else {
               if (bufLookFor == LOOK_TIMESTAMP) {
                  // the next 8 bytes are the timestamp of the entry
                  bufTS = (bufTS << 8) + (data[i++] & 0xFFL);
                  len--;
                  bufSkip--;

                  //if bufSkip == -8 then we are done reading the timestamp
                  if (bufSkip == -SKIP_TS_BYTES) {
                     //at this point bufTS has the timestamp
                     //positive => a content message
                     //negative => an event
                     //zero => an annotation, its length follows directly
                     if (bufTS == 0) {
                        bufSkip = 0;
                        bufLookFor = LOOK_ANNOT_LENGTH;
                     } else if (bufTS < 0) {
                        //this was an event, so skip one (DISCONNECT is the only type now)
                        bufSkip = SKIP_MARKER_OFFSET;

                        //next look for a timestamp
                        bufLookFor = LOOK_TIMESTAMP;

                        //adjust available time
                        lastAvailable = -bufTS;
                     } else {
                        //set number of bytes to skip (8 for length):
                        bufSkip = SKIP_LEN_OFFSET;

                        //next look for a length (starts a message)
                        bufLookFor = LOOK_LENGTH;

                        //update available time
                        lastAvailable = bufTS;
                     }

                     //we saw a message
                     if (bufTS != 0) {
                        ++msgCount;
                     }

                     //reset the TS work variable
                     bufTS = 0;
                  }
               } else {
                  //get several bytes until we get the length
                  bufLN = (bufLN << 8) + (data[i++] & 0xFF);
                  len--;
                  bufSkip--;

                  //if bufSkip == -4, then we are done reading the length
                  if (bufSkip == -SKIP_LEN_BYTES) {
                     //remaining skip is length, plus the next pointer after an annotation
                     bufSkip = (bufLookFor == LOOK_ANNOT_LENGTH) ? bufLN + SKIP_TS_BYTES : bufLN;

                     //next should be a timestamp
                     bufLookFor = LOOK_TIMESTAMP;
                     bufLN = 0;
                  }
               }
            }
         }
      }

      fireBufferStatus(e.getCurrentLength(), e.getTotalLength(), lastAvailable,
                       lastTime, msgCount);
   }
}

package com.dormelio.jinx;

import com.dormelio.util.Debug;
import com.dormelio.util.I18nMessage;
import com.dormelio.util.I18nText;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.StringUtils;
import com.dormelio.util.crypto.DES;
import com.dormelio.util.event.BufferFillEvent;
import com.dormelio.util.event.BufferFillListener;
import com.dormelio.util.event.DataChangeEvent;
import com.dormelio.util.event.DataChangeListener;
import com.dormelio.util.event.DataProvider;
import com.dormelio.util.event.URLFillErrorListener;
import com.dormelio.util.io.RandomAccessURL;
import com.dormelio.util.io.RandomDataInput;
import com.dormelio.util.io.RandomInputFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.StreamCorruptedException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Random;
import java.util.Set;
import java.util.zip.CRC32;

public class VCRFile implements BufferFillListener
{
	/*
	 * Class constants
	 */
	public static final String USERNAME = " recorder";
	public static final String ANNOT_CONFERENCE_NAME = " conferenceName ";
	public static final int VCR_TAG = 'V' << 24 | 'C' << 16 | 'R' << 8;
	public static final int VCR_VER_13 = '1' << 24 | '.' << 16 | '3' << 8;
	public static final int VCR_MAGIC_MSG = 0x2ED00C81;
	public static final int VCR_MAGIC_MRK = 0x2ED00C82;
	public static final int VCR_MAGIC_ANN = 0x2ED00C83;
	public static final int VCR_MAGIC_IDX = 0x2ED00C84;

	public static final long VCR_TAG_OFFSET = 0;
	public static final long VCR_VER_OFFSET = 4;
	public static final long VCR_TIME_OFFSET = 8;
	public static final long VCR_ANNO_OFFSET = 16;
	public static final long VCR_IDX_OFFSET = 24;
	public static final long VCR_MSG_OFFSET = 28;

	public static final byte VCR_START_MARK = -1;
	public static final byte VCR_MESSAGE = 0;
	public static final byte VCR_DISCONNECT = 1;
	public static final byte VCR_NEW_SESSION = 2;
	public static final byte VCR_INDEX_MARK = 3;

	/** Special timestamp that indicates current time should be used. */
	private static final long CURRENT_TIME = -1L;

	/** Textual annotation key */
	private static final byte[] ANNOT_KEY = { (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00 };

	/** Annotation tag, appears at start of annotation. */
	private static final int ANNOT_TAG = 0x4E6F7465;

	/** Buffer size for output stream. */
	private static final int OUT_BUFFER_SIZE = 64 * 1024;

	/** Flush limit in milliseconds */
	private static final long FLUSH_LIMIT = 60000;
	/** how long can the recording stream grow (2^30 - 1 bytes) */
	private static final long VCR_MAX_LENGTH = (1L << 30) - 1L;
	/** Smallest index mark record: magic, timestamp, length and one data byte. */
	private static final int MIN_INDEX_MARK_BYTES = 4 + 8 + 4 + 1;
	/*
	 * Static fields
	 */
	/** Map of open VCR files, indexed by canonical path. */
	private final static HashMap OPEN_FILES = new HashMap(1000);

	/*
	 * Instance fields
	 */

	private I18nText i18n = null;
	private URL url = null;
	private URLFillErrorListener fillErrorListener = null;
	private File file = null;
	private RandomInputFile writer = null;
	private RandomDataInput reader = null;
	private volatile long lastTime = -1;
	private volatile int indexCount = 0;
	private long lastReadTime = -1;
	private long lastReadPos = -1;
	private long bytesWritten = 0;
	private int messagesWritten = 0;
	private long headerTime = -1;
	private char openMode = ' ';
	private long timeBase = -1;
	private HashMap annotations = new HashMap();
	private volatile long lastAvailable = -1;
	private int bufSkip = 0;
	private byte bufLookFor = LOOK_HEADER;
	private long bufHeader = 0;
	private int bufMagic = 0;
	private long bufTS = 0;
	private int bufLN = 0;
	private int bufDataIdx = 0;
	private byte[] bufData = null;
	private long msgCount = 0;
	private long msgIndex = 0;
	private long bufReceived = 0;
	private CRC32 bufCRC = null;
	private LinkedList bufListeners = new LinkedList();
	private Object listenerLock = new Object();
	private Object writeLock = new Object();
	private boolean empty = true;
	private long lastAnnotation = -1;
	private long msgEnd = VCR_MSG_OFFSET;
	private Random rnd = null;
	/** Output stream that writes through to the recording file. */
	private static class CopyStream extends OutputStream
	{
		VCRFile owner; // owning VCRFile
		private CopyStream(VCRFile owner) { this.owner = owner; }
		public void write(byte[] buf) throws IOException { owner.writer.write(buf); }
		public void write(byte[] buf, int off, int len)throws IOException { owner.writer.write(buf, off, len); }
		public void write(int b) throws IOException { owner.writer.write(b); }
	}
	/** Output buffer timestamp */
	private long outTS = 0;
	/** Output buffer stream. */
	private ByteArrayOutputStream outBuf = null;
	/** Output stream. */
	private DataOutputStream outStr = null;
	/** Output stream wrapper for writer. */
	private CopyStream copyStr = null;
	/** Maximum time with no flush */
	private LightweightTimer flushTimer = null;
	/** Record file too large flag. */
	private volatile boolean fileTooLong = false;
	/** Index mark list. Valid only when reading file's index. */
	private ArrayList indexMarks = null;
	/** Time of the most recent index marker, if any. -1 if no entries. */
	private long lastIndexTime = -1;
	/** Provider interface for index marks. */
	private IndexProvider indexProvider = new IndexProvider();
	/** Cached place-holder index entry */
	private IndexEntry placeHolder = null;
	/** Index position in history circular buffer */
	private int historyIdx = 0;
	/** Circular buffer */
	private final ReaderInfoRec[] history = new ReaderInfoRec[32];


  /**
	 * Return the expected file format version.
	 *
	 * @return Version string
   */
	public static String getExpectedVersion() { return "1.2"; }

	/**
	 * Construct a VCR file instance for use with the given file. Although the
	 * file can be opened in both reading and writing modes, it is only possible
	 * to have one of the modes open at a time. Operations in closed mode are
	 * always an error. This is also true of non-existent files, so a new VCR file
	 * is always sized zero until it is opened in write or append mode.
	 */
	public VCRFile(File f) { file = f; }
	/** Read-only open of recording file from file */
	public VCRFile(URL url) { this.url = url; }
	/** Read-only open of a recording from a URL, telling the listener of errors in loading it */
	public VCRFile(URL url, URLFillErrorListener ufel) { this.url = url; fillErrorListener = ufel; }
	/**
	 * Return the time stamp of the last message in the recording file, expressed
	 * as number of milli-seconds from the beginning of the session. Not to be
	 * confused with the wall time represented by the recording.
	 *
	 * @return Last message time stamp
   */
	public long getLastTime() { return lastTime; }
	/**
	 * Return the time stamp represented by this recording header.
	 *
	 * @return header timestamp. -1 means that the header does not include a time.
   */
	public long getHeaderTime() { return headerTime; }


	/**
	 * Returns the number of bytes written.
	 *
	 * @return Number of bytes written.
   */
	public long getBytesWritten() { return bytesWritten; }
	/**
	 * Returns the number of bytes buffered.
	 *
	 * @return Number of bytes in the output buffer.
   */
	public long getBytesBuffered()
  {
		long result = 0;
		Debug.lockEnter(this, "getBytesBuffered", "writeLock", writeLock);
		synchronized (writeLock)
		{
			result = outBuf.size();
		}
		Debug.lockLeave(this, "getBytesBuffered", "writeLock", writeLock);
		return result;
  }

	public boolean isFileTooLong()
  {
		return fileTooLong;
	}
	/**
	 * Empty the reader history list and reset all entries to null.
   */
	private void clearHistory()
  {
		synchronized (history)
    {
			historyIdx = 0;
			for (int ix = 0; ix < history.length; ix++)
				history[ix] = null;
    }
	}
	/**
	 * Adjust the reader history index by one and record operation.
	 *
	 * @param method Method name
	 * @param action I/O action code
	 * @param where File position
   */
	private void addToHistory(String method, int action, long where)
  {
		synchronized (history)
    {
			historyIdx = (historyIdx + 1) % history.length;
			if (history[historyIdx] == null)
				history[historyIdx] = new ReaderInfoRec();
			history[historyIdx].setOperation(method, action, where);
    }
	}

	public String getReaderHistory()
  {
		if (reader == null || history == null) return "";

		StringBuffer result = new StringBuffer(4096);
		synchronized (history)
    {
			for (int ix = 0; ix < history.length; ix++)
      {
				int idx = (historyIdx + ix + 1) % history.length;
				if (history[idx] == null) continue;
				if (result.length() > 0) result.append('\n');
				result.append(history[idx]);
      }
    }
		return result.toString();
	}


	/**
	 * Returns a string describing the state of the reader, for diagnostics.
	 *
	 * @return reader status
   */
	public String getReaderStatus()
  {
		long pos = -1, len = -1;
		if (reader != null)
    {
			try
      {
				pos = reader.getFilePointer();
				if (reader instanceof RandomAccessURL)
					len = reader.length();
      }
			catch (Throwable x) {}
    }

		return toString() + " mode=" + openMode +
    " pos=" + pos + (bufCRC != null ? " received=" + bufReceived + "/" + len + " crc=" + bufCRC.getValue(): "") +
    " lastTime=" + lastTime + "=" + StringUtils.formatTimeStamp(lastTime) +
    " lastAvail=" + lastAvailable + "=" + StringUtils.formatTimeStamp(lastAvailable) +
    " lastAnno=" + lastAnnotation +
    " annotations=" + annotations +
    " lastReadTime=" + lastReadTime + "=" + StringUtils.formatTimeStamp(lastReadTime) +
    " lastReadPos=" + lastReadPos + "=0x" + Long.toHexString(lastReadPos);
	}

	public String dumpReadRegion(int prevBytes, int nBytes)
  {
		if (reader == null) return null;
		File f = null;
		if (reader instanceof RandomAccessURL)
			f =((RandomAccessURL)reader).getBackingFile();
		else
			f = file;
		if (f == null) return null;
		RandomInputFile rif = null;
		byte[] data = null;
		long off = Math.max(0, lastReadPos - prevBytes) & 0xfffffffffffffff0L;
		try
    {
			rif = new RandomInputFile(f, "r");
			nBytes = Math.min(nBytes, (int)(rif.length() - off));
			if (nBytes <= 0 || off >= rif.length()) return "Invalid dump position/size: " + off + " for " + nBytes;
			data = new byte[nBytes];
			rif.seek(off);
			rif.readFully(data);
    }
		catch (Throwable x)
    {
			return "Exception processing dump: " + Debug.getStackTrace(x);
    }
		finally
    {
			try { if (rif != null) rif.close(); } catch (Throwable ignore) {}
    }
		return "Dump " + nBytes + " bytes from " + Long.toHexString(off) + " to " + Long.toHexString(off + nBytes) + "\n" + StringUtils.dumpBytes(data, 0, nBytes, off);
	}

	/**
	 * Returns a string describing the state of the writer, for diagnostics.
	 *
	 * @return vcr status
   */
	public String getWriterStatus()
  {
		StringBuffer result = new StringBuffer(1024);
		long modTime = -1;
		Debug.lockEnter(this, "getWriterStatus", "writeLock", writeLock);
		synchronized(writeLock)
    {
			result.append(toString()).append(" mode=").append(openMode)
							.append(" messagesWritten=").append(messagesWritten)
							.append(" bytesWritten=").append(bytesWritten)
							.append(" bytesBuffered=").append(outBuf != null ? outBuf.size() : 0)
							.append(" fileTooLong=").append(fileTooLong)
							.append(" lastTime=").append(lastTime)
							.append("=").append(StringUtils.formatTimeStamp(lastTime))
							.append(" FSlength=");
			if (file != null && file.isFile())
      {
				result.append(file.length());
				modTime = file.lastModified();
      }
			else
				result.append("N/A");
    }
		Debug.lockLeave(this, "getWriterStatus", "writeLock", writeLock);
		if (modTime > 0) result.append(" FSmodTime=").append(modTime).append("=").append(new Date(modTime));
		return result.toString();
	}

	/**
	 * Prepare the VCR file for I/O. This must be called prior to any
	 * other operation.
	 *
	 * @param mode File open mode. 'r' indicates reading, 'w' writing. 'a'
	 * attempts to append to an existing file.
	 * @throws IOException If an I/O error occurs.
	 * @throws VCRException If an invalid file does not have correct header.
   */
	public void open(char mode) throws IOException, VCRException
  {
		boolean disc = false;

		if (isOpen())
			throw new IllegalStateException(this + " is already open.");

		clearHistory();

		fileTooLong = false;
		if (url != null)
    {
			if (mode != 'r') throw new IllegalArgumentException("Unable to open URL '" + url + "' for writing.");
			addToHistory("open", IO_OP_OPEN, 0);
			reader = new RandomAccessURL(url, this, fillErrorListener);
    }
		else
    {
			if ('w' == mode || 'a' == mode)
      {
				String path = null;
				try
        {
					path = file.getCanonicalPath();
        }
				catch (Throwable ignore)
        {
					path = file.getAbsolutePath();
					Debug.message(this, "open", "Getting canonical path of " + path + ": " + ignore);
        }
				Debug.lockEnter(this, "open", "OPEN_FILES", OPEN_FILES);
				synchronized (OPEN_FILES)
        {
					VCRFile vf = (VCRFile)OPEN_FILES.get(path);
					if (vf != null)  throw new IllegalStateException(this + " is in use in another context: " + vf);
					OPEN_FILES.put(path, this);
        }
				Debug.lockLeave(this, "open", "OPEN_FILES", OPEN_FILES);
      }
			switch (mode)
      {
				case 'w' :
					if (file.exists()) file.delete();
					writer = new RandomInputFile(file, "rw");
					empty = true;
					break;
				case 'a' :
					if (!file.exists())
          {
						mode = 'w';
						empty = true;
						writer = new RandomInputFile(file, "rw");
          }
					else
          {
						writer = new RandomInputFile(file, "rw");
          }
					break;
				case 'r' :
					addToHistory("open", IO_OP_OPEN, 0);
					reader = new RandomInputFile(file, "r");
					break;
      }
    }
		openMode = mode;
		if (openMode == 'w' || openMode == 'a')
    {
			outBuf = new ByteArrayOutputStream(OUT_BUFFER_SIZE);
			outStr = new DataOutputStream(outBuf);
			copyStr = new CopyStream(this);
			flushTimer = new LightweightTimer(new Runnable()
              {
								public void run()
                {
									Debug.lockEnter(this, "run(flushTimer)", "writeLock", writeLock);
									synchronized (writeLock)
                  {
										try
                    {
											flush();
                    }
										catch (IOException iox)
                    {
											Debug.error(this, "run", "Error flushing recording: " + iox);
                    }
                  }
									Debug.lockLeave(this, "run", "writeLock", writeLock);
                }
              });
    }
		switch (mode)
    {
			case 'w' :
				Debug.lockEnter(this, "open", "writeLock", writeLock);
				synchronized (writeLock)
        {
					writer.seek(VCR_TAG_OFFSET);
					writer.writeInt(VCR_TAG);
					writer.writeInt(VCR_VER_13);
					writer.writeLong(CURRENT_TIME);
					writer.writeLong(0);
					writer.writeInt(0);
					lastAnnotation = VCR_ANNO_OFFSET;
					messagesWritten = 0;
					indexCount = 0;
					bytesWritten = writer.length();
        }
				Debug.lockLeave(this, "open", "writeLock", writeLock);
				break;
			case 'a' :
				Debug.lockEnter(this, "open", "writeLock", writeLock);
				synchronized (writeLock)
        {
					writer.seek(VCR_TAG_OFFSET);
					if (writer.readInt() != VCR_TAG || writer.readInt() != VCR_VER_13)
					  throw new VCRException(this + " does not appear to be a VCR file.");
					writer.seek(VCR_TIME_OFFSET);
					lastTime = writer.readLong();
					timeBase = System.currentTimeMillis() - (lastTime + 1);
					writer.seek(VCR_IDX_OFFSET);
					indexCount = writer.readInt();
					readAnnotations(writer);
					writer.seek(msgEnd - 13);
					if (lastTime == -1)
						disc = false;
					else if (writer.readInt() != VCR_MAGIC_MRK)
						disc = true;
					else if (writer.readLong() != lastTime)
						disc = true;
					else if (writer.readByte() != VCR_DISCONNECT)
						disc = true;
					if (disc)
          {
						writeMarker(VCR_DISCONNECT);
						flush();
          }
					messagesWritten = 0;
					bytesWritten = writer.length();
        }
				Debug.lockLeave(this, "open", "writeLock", writeLock);
				break;
			case 'r' :
				{
		          addToHistory("open", IO_OP_SEEK, VCR_TAG_OFFSET);
		          reader.seek(VCR_TAG_OFFSET);
		          addToHistory("open", IO_OP_READ, VCR_TAG_OFFSET);
		          int fileTag = reader.readInt();
		          addToHistory("open", IO_OP_READ, VCR_VER_OFFSET);
		          int fileVers = reader.readInt();
		          if (fileTag != VCR_TAG || fileVers != VCR_VER_13)
		            throw new VCRException(this + " does not appear to be a VCR file: " +
		              Integer.toHexString(fileTag) + " " + Integer.toHexString(fileVers));
		          addToHistory("open", IO_OP_READ, VCR_TIME_OFFSET);
		          lastTime = reader.readLong();
		          addToHistory("open", IO_OP_SEEK, VCR_IDX_OFFSET);
		          reader.seek(VCR_IDX_OFFSET);
		          addToHistory("open", IO_OP_READ, VCR_IDX_OFFSET);
		          int headerIndexCount = reader.readInt();
		          indexCount = limitIndexCount(headerIndexCount, reader.length());
		          readAnnotations(reader);
		          empty = false;
		          if (url == null)
		          {
		            lastAvailable = lastTime;
		            addToHistory("open", IO_OP_LENGTH, VCR_ANNO_OFFSET);
		            long fileLen = reader.length();
		            fireBufferStatus(fileLen, fileLen, lastAvailable, lastTime, -1);
		          }
				}
				break;
    }
		if (DebugFlags.VCR_FILE.show()) Debug.message(this, "open", toString() + " for " + openMode);
	}	// open()
	/**
	 * Close the VCR file. This releases any resources and flushes any pending
	 * output. it is safe to call this method even if the instance is already
	 * closed.
   */
	public void close()
  {
		close(true);
	}


	public void close(boolean showMessages)
  {
		try
    {
			if (reader != null && writer != null && showMessages)
				Debug.message(this, "close", "Warning: reader and writer were open simultaneously, " + file + " may be corrupt.");
			if (reader != null)
      {
				reader.close();
				reader = null;
				addToHistory("close", IO_OP_CLOSE, 0);
      }
			if (writer != null)
      {
				Debug.lockEnter(this, "close", "writeLock", writeLock);

				synchronized (writeLock)
        {
					try
          {
						flush();
						writer.getFD().sync();
          }
          catch (Throwable t)
          {
						Debug.message(this, "close", "Exception during flush/sync: " + Debug.getStackTrace(t));
          }
					if (!empty && !file.exists())
						emergencyBackup();
					writer.close();
        }

				Debug.lockLeave(this, "close", "writeLock", writeLock);

				writer = null;
				if (empty) file.delete();
      }
    }
    catch (IOException ex)
    {
			Debug.message(this, "close", Debug.getStackTrace(ex));
    }
		finally
    {
			if (file != null)
      {
				String path = null;
				try
        {
					path = file.getCanonicalPath();
        }
				catch (Throwable ignore)
        {
					path = file.getAbsolutePath();
					Debug.message(this, "close", "Getting canonical path of " + path + ": " + ignore);
        }
				Debug.lockEnter(this, "close", "OPEN_FILES", OPEN_FILES);
				synchronized (OPEN_FILES)
        {
					try
          {
						VCRFile vf = (VCRFile)OPEN_FILES.get(path);
						if (vf == this) OPEN_FILES.remove(path);
          }
		      catch (Throwable x) {}
        }
				Debug.lockLeave(this, "close", "OPEN_FILES", OPEN_FILES);
      }
    }
		if (DebugFlags.VCR_FILE.show() && showMessages) Debug.message(this, "close", toString());
	}

	private void emergencyBackup()
  {
		long bytesCopied = 0;
		File bkupFile = null;
		try
    {
			File tmpDir = null;
			String tmpDirName = System.getProperty("com.dormelio.live.vcrBackupDir");
			if (tmpDirName != null)
      {
				tmpDir = new File(tmpDirName);
				if (!tmpDir.isDirectory())
        {
					Debug.message(this, "emergencyBackup", "Ignoring invalid backup directory: " + tmpDir);
					tmpDir = null;
        }
      }
			bkupFile = File.createTempFile("elive", ".vcr", tmpDir);
			Debug.message(this, "emergencyBackup", "Detected asynchronous delete of VCR file " + file + "\n  creating back copy as " + bkupFile);
			RandomAccessFile bkup = new RandomAccessFile(bkupFile, "rw");
			byte[] buf = new byte[32768];
			int nRead = 0;
			writer.seek(0);
			try
      {
				while ((nRead = writer.read(buf, 0, buf.length)) >= 0)
        {
					if (nRead > 0)
          {
						bkup.write(buf, 0, nRead);
						bytesCopied += nRead;
          }
        }
      }
			catch (EOFException eofx) { /* expected */ }
    }
		catch (Throwable t)
    {
			Debug.exception(this, "emergencyBackup", t, true, "Attempting to recover VCR file " + file);
    }
		Debug.message(this, "emergencyBackup", "Copied " + bytesCopied + " bytes to " + bkupFile);
	}
	/**
	 * Return <b>true</b> if this VCR file is open for reading or writing.
	 *
	 * @return <b>true</b> if this VCR file is open.
   */
	public boolean isOpen() { return reader != null || writer != null; }

	/**
		* Returns true if the recording does not appear to have any real messages
		* in it. Because the recording file can be pre-encoded with the login
		* information, we need to check to see if any messages have been recorded
		* before advertising that there is a recording available.
		*
		* @return empty the recording is truly empty and unavailable for replay
	  */
	public boolean isEmpty() {  return empty; }
	/**
	 * Return the index provider for the recording. Changes to the index are
	 * reported to listeners added to the provider.
	 *
	 * @return DataProvider<IndexEntry[]>
   */
	public DataProvider getRecordingIndexProvider() { return indexProvider; }
	/**
	 * Return the index entries for the recording. The result may be a place
   * holder
	 *
	 * @return Index entry array
   */
	public IndexEntry[] getRecordingIndex()
  {
		if (placeHolder == null)
    {
			if (i18n == null) i18n = new I18nText(this);
			placeHolder = new IndexEntry(i18n.getMessage("VCRFile.unknownModuleIndexIcon"),
      i18n.getMessage("VCRFile.unknownKindIndexText"),
      i18n.getMessage("VCRFile.placeHolderIndexText"));
    }
		if (indexMarks != null)
    {
			if (indexMarks.size() >= indexCount)
				return (IndexEntry[])indexMarks.toArray(new IndexEntry[indexMarks.size()]);

			IndexEntry[] result = new IndexEntry[indexCount];
			int ix;
			for (ix = 0; ix < indexMarks.size(); ix++)
				result[ix] = (IndexEntry)indexMarks.get(ix);

			for (ix = indexMarks.size(); ix < result.length; ix++)
				result[ix] = placeHolder;
			return result;
    }

		return new IndexEntry[] { placeHolder };
	}
	/**
	 * Scan the recording file and rebuild the index from index marks present
   * therein.
	 *
	 * @throws IOException If a file I/O error occurs.
   */
	public void scanRecordingFile() throws IOException
  {
		if (reader == null) return;
		if (url != null) return; // Not supported for URLs

		lastIndexTime = -1;
		if (indexMarks != null) indexMarks.clear();
		long pos = 0L;
		addToHistory("scanRecordingFile", IO_OP_SEEK, pos);
		reader.seek(0L);
		addToHistory("scanRecordingFile", IO_OP_LENGTH, 0L);
		long fileLen = reader.length();
		byte[] data = new byte[0x40000];
		while (true)
    {
			int nRead = 0;
			try
      {
				addToHistory("scanRecordingFile", IO_OP_READ, pos);
				for (int ix = 0; ix < data.length; ix++, nRead++)
					data[ix] = reader.readByte();
      }
			catch (EOFException eof) {}
			if (nRead <= 0) break; // Detect EOF
			pos += nRead;
			BufferFillEvent bfe = new BufferFillEvent(this, BufferFillEvent.BUFFER_WRITE, pos, fileLen, data, nRead);
			onBufferWrite(bfe); // Treat as incoming buffer
    }
	}
	/**
	 * Return the number of IndexMark messages present in the recording.
	 *
	 * @return Index count
   */
	public int getRecordingIndexCount()
  {
		return indexCount;
	}
	/**
	 * Return value of the named annotation.
	 *
	 * @param name Annotation name
	 * @return Annotation value; null if not found.
   */
	public String getAnnotation(String name)
  {
		return (String)annotations.get(name);
	}
	/**
	 * Add a new annotation to the VCR file if a value does not already exist. If
	 * an identical annotation already exists, it is not an error and this method
	 * silently returns.
	 *
	 * @param name Annotation name
	 * @param value Annotation value
	 * @throws DuplicateAnnotationException If an annotation with the same name,
	 * but a different value, already exists.
	 * @throws IOException If an I/O error occurs.
	 * @throws IllegalStateException If the VCR file is not writable.
   */
	public void addAnnotation(String name, String value) throws DuplicateAnnotationException, IOException
  {
		checkMode('w');
		if (lastAnnotation < 0)
    {
			Debug.error(this, "addAnnotation", "No annotation tail offset: " + name);
			return;
    }
		long end = 0;
		Debug.lockEnter(this, "addAnnotation", "writeLock", writeLock);
		synchronized (writeLock)
    {
			if (annotations.containsKey(name))
      {
				String oldValue = (String)annotations.get(name);
				Debug.lockLeave(this, "addAnnotation", "writeLock", writeLock);
				if (value.equals(oldValue)) return;
				throw new DuplicateAnnotationException(name);
      }
			byte[] data = encodeAnnotation(name, value);
			if (data.length < 1)
				throw new IllegalArgumentException("Invalid annotation: " + name + "='" + value + "' len=" + data.length);
			annotations.put(name, value);
			flush();
			end = writer.length();
			writer.seek(lastAnnotation);
			writer.writeLong(end);
			writer.seek(end);
			writer.writeInt(VCR_MAGIC_ANN);
			writer.writeInt(data.length);
			writer.write(data);
			lastAnnotation = writer.getFilePointer();
			writer.writeLong(0); // null pointer terminates chain
    }
		Debug.lockLeave(this, "addAnnotation", "writeLock", writeLock);
		if (DebugFlags.VCR_FILE.show())
			Debug.message(this, "addAnnotation", "added '" + name + "' at " + end);
	}
	/**
	 * Return an unmodifiable set of the annotation names.
	 *
	 * @return Unmodifiable set of annotation names.
   */
	public Set annotations() { return Collections.unmodifiableSet(annotations.keySet()); }

	private void readAnnotations(RandomDataInput input) throws IOException
  {
		empty = true;
		addToHistory("readAnnotations", IO_OP_SEEK, VCR_ANNO_OFFSET);
		input.seek(VCR_ANNO_OFFSET);
		addToHistory("readAnnotations", IO_OP_READ, VCR_ANNO_OFFSET);
		long next = input.readLong();
		if (next == 0)
    {
			lastAnnotation = VCR_ANNO_OFFSET;
			empty = input.length() <= VCR_MSG_OFFSET;
			msgEnd = input.length();
			return;
    }
		if (next != input.getFilePointer())
    {
			addToHistory("readAnnotations", IO_OP_SEEK, next);
			input.seek(next);
			msgEnd = next;
    }
		while (next >= VCR_MSG_OFFSET)
    {
			addToHistory("readAnnotations(magic)", IO_OP_READ, next);
			int magic = input.readInt();
			if (magic != VCR_MAGIC_ANN)
      {
				Debug.error(this, "readAnnotations", "Malformed recording file " + this +
                ": invalid entry in annotation chain at " + next + ", expecting 0x" + Integer.toHexString(VCR_MAGIC_ANN) +
                ": 0x" + Integer.toHexString(magic) + ", remaining annotations discarded.");
				empty = false;
				msgEnd = input.length();
				break;
      }
			addToHistory("readAnnotations(length)", IO_OP_READ, next + 4);
			int len = input.readInt();
			if (len <= 0)
      {
				Debug.error(this, "readAnnotations", "Malformed recording file " + this +
                ": invalid entry in annotation chain at " + (input.getFilePointer() - 4) + ", negative length: " + len +
                ", remaining annotations discarded.");
				empty = false;
				msgEnd = input.length();
				break;
      }
			byte[] data = new byte[len];
			addToHistory("readAnnotations(data)", IO_OP_READ, next + 8);
			input.readFully(data);
			decodeAnnotation(data);
			lastAnnotation = input.getFilePointer();
			addToHistory("readAnnotations(next)", IO_OP_READ, next + 8);
			next = input.readLong();
			if (next != 0)
      {
				if (next != input.getFilePointer())
        {
					addToHistory("readAnnotations(skip)", IO_OP_SEEK, next);
					input.seek(next);
					msgEnd = next;
					empty = false;
        }
      }
      else
      {
				if (input.getFilePointer() != input.length())
        {
					msgEnd = input.length();
					empty = false;
        }
				break;
      }
    }

		if (DebugFlags.VCR_FILE.show()) Debug.message(this, "readAnnotations", "" + annotations);
	} // readAnnotations()

	private byte[] encodeAnnotation(String name, String value) throws IOException
  {
		ByteArrayOutputStream byteStr = new ByteArrayOutputStream();
		DataOutputStream dataStr = new DataOutputStream(byteStr);
		DES des = new DES();
		if (rnd == null) rnd = new SecureRandom();
		dataStr.writeLong(rnd.nextLong());
		dataStr.writeInt(ANNOT_TAG);
		dataStr.writeUTF(name);
		dataStr.writeUTF(value);
		while (byteStr.size() % 8 != 0) dataStr.writeByte(0);
		dataStr.close();
		byte[] data = byteStr.toByteArray();
		des.init(ANNOT_KEY, true);
		for (int i = 8; i < data.length; i += 8)
    {
			for (int j = 0; j < 8; j++) data[i + j] ^= data[i + j - 8];
			des.processBlock(data, i, data, i);
    }
		return data;
	} // encodeAnnotation()

	private void decodeAnnotation(byte[] data) throws IOException
  {
		DES des = new DES();
		des.init(ANNOT_KEY, false);
		for (int i = data.length - 8; i > 0; i -= 8)
    {
			des.processBlock(data, i, data, i);
			for (int j = 0; j < 8; j++) data[i + j] ^= data[i + j - 8];
    }
		ByteArrayInputStream byteStr = new ByteArrayInputStream(data);
		DataInputStream dataStr = new DataInputStream(byteStr);
		dataStr.skipBytes(8); // initial noise
		int tag = dataStr.readInt();
		if (tag != ANNOT_TAG) throw new IOException("Corrupted VCR file, annotation found with invalid annotation tag.");
		String name = dataStr.readUTF();
		String value = dataStr.readUTF();
		annotations.put(name, value);
	}

	public void addVCRBufferListener(VCRBufferListener lst)
  {
		Debug.lockEnter(this, "addVCRBufferListener", "listenerLock", listenerLock);
		synchronized (listenerLock)
    {
			if (!bufListeners.contains(lst))
      {
				LinkedList copy = (LinkedList)bufListeners.clone();
				copy.add(lst);
				bufListeners = copy;
      }
    }
		Debug.lockLeave(this, "addVCRBufferListener", "listenerLock", listenerLock);
	}

	public void removeVCRBufferListener(VCRBufferListener lst)
  {
		Debug.lockEnter(this, "removeVCRBufferListener", "listenerLock", listenerLock);
		synchronized (listenerLock)
    {
			if (bufListeners.contains(lst))
      {
				LinkedList copy = (LinkedList)bufListeners.clone();
				copy.remove(lst);
				bufListeners = copy;
      }
    }
		Debug.lockLeave(this, "removeVCRBufferListener", "listenerLock", listenerLock);
	}

	/** Tell the listener of errors in loading the recording from its URL. */
	public void addURLFillErrorListener(URLFillErrorListener l)
  {
		if (reader instanceof RandomAccessURL) ((RandomAccessURL)reader).addURLFillErrorListener(l);
	}

	public void removeURLFillErrorListener(URLFillErrorListener l)
  {
		if (reader instanceof RandomAccessURL) ((RandomAccessURL)reader).removeURLFillErrorListener(l);
	}

	private void fireBufferStatus(long nByte, long tByte, long nMilli, long tMilli, long nMsgs)
  {
		VCRBufferEvent e = new VCRBufferEvent(this, nByte, tByte, nMilli, tMilli, nMsgs);
		Iterator i = bufListeners.iterator();
		while (i.hasNext())
    {
			VCRBufferListener lst = (VCRBufferListener)i.next();
			try { lst.bufferStatus(e); } catch (Exception ex) { Debug.exception(this, "fireBufferEvent", ex, true); }
    }
	}

	private void loadIndexMark(IndexEntry entry)
  {
		if (DebugFlags.VCR_INDEX.show()) Debug.message(this, "loadIndexMark", "Adding index entry: " + entry);
		if (indexMarks == null) indexMarks = new ArrayList(Math.max(256, indexCount));
		// If not past the end, sort into place somewhere in the index.
		boolean added = false;
		if (entry.getTime() < lastIndexTime)
    {
			for (int ix = 0; ix < indexMarks.size(); ix++)
      {
				IndexEntry cur = (IndexEntry)indexMarks.get(ix);
				if (cur.equals(entry))
        {
					// Already present; don't add a duplicate.
					return;
        }
				if (cur.getTime() > entry.getTime())
        {
					indexMarks.add(ix, entry);
					added = true;
					break;
        }
      }
    }
		if (!added)
    {
			indexMarks.add(entry);
			lastIndexTime = entry.getTime();
    }
		if (indexMarks.size() > indexCount) indexCount = indexMarks.size();
		indexProvider.fireDataChangeListeners();
	}
	/**
	 * Encode a recording index entry, including all strings.
	 *
	 * @param modName Module name
	 * @param kind Kind name
	 * @param detail Detail text. Can be null.
	 * @return Index marker buffer
	 * @throws IOException If an I/O exception occurs.
   */
	private byte[] encodeIndexMark(I18nMessage modName, I18nMessage kind, I18nMessage detail) throws IOException
  {
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		DataOutputStream dataStream = new DataOutputStream(byteStream);
		modName.write(dataStream);
		kind.write(dataStream);
		if (detail != null) detail.write(dataStream);
		dataStream.close();
		return byteStream.toByteArray();
	}
	/**
	 * Create an index entry from decoded data
	 * @param data Encoded I18nMessage buffer
	 * @param timestamp Timestamp
	 * @return Index entry
	 * @throws IOException If an I/O exception occurs.
   */
	private IndexEntry decodeIndexMark(byte[] data, long timestamp) throws IOException
  {
		ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
		DataInputStream dataStream = new DataInputStream(byteStream);
		I18nMessage modName = I18nMessage.read(dataStream);
		I18nMessage kind = I18nMessage.read(dataStream);
		I18nMessage detail = null;
		if (dataStream.available() > 0)
			detail = I18nMessage.read(dataStream);
		return new IndexEntry(modName, kind, detail, timestamp);
	}
	/**
	 * Write a message to the VCR file. Message is opaque, and payload is not
	 * examined in any way.
	 *
	 * @param msg Message to record
	 * @throws IOException If an I/O error occurs.
   */
	public void writeMessage(MessageEvent msg) throws IOException
  {
		writeMessageAt(msg, System.currentTimeMillis());
	}
	/**
	 * Write a message to the VCR file with a specified timestamp.
	 * Message is opaque, and payload is not examined in any way.
	 *
	 * @param msg Message to record
	 * @param at Timestamp to use
	 * @throws IOException If an I/O error occurs.
   */
	public void writeMessageAt(MessageEvent msg, long at) throws IOException
  {
		if (fileTooLong) return;
		ProtocolBuffer buffer = msg.getContent();
		int len = 24 + buffer.getSize(); // 24 = MAGIC + timestamp + header + total length
		Debug.lockEnter(this, "writeMessage", "writeLock", writeLock);
		synchronized (writeLock)
    {
			checkFlush(len);
			outStr.writeInt(VCR_MAGIC_MSG);
			writeTimestamp(at);
			outStr.writeShort(msg.getSourceAddress());
			outStr.writeShort(msg.getDestinationAddress());
			outStr.writeShort(msg.getGroupID());
			outStr.writeByte(msg.getChannel());
			outStr.writeByte(msg.getCommand());
			outStr.writeInt(buffer.getSize());
			buffer.writeTo(outStr);
			if (!flushTimer.isScheduled()) flushTimer.scheduleIn(FLUSH_LIMIT);
			empty = false;
			messagesWritten++;
    }
		Debug.lockLeave(this, "writeMessage", "writeLock", writeLock);
	}
	/**
	 * Write a marker into the VCR file.
	 *
	 * @param marker Marker ID
	 * @throws IOException If an I/O error occurs.
   */
	public void writeMarker(byte marker) throws IOException
  {
		writeMarkerAt(marker, System.currentTimeMillis());
	}
	/**
	 * Write a marker into the VCR file with a specified timestamp.
	 *
	 * @param marker Marker ID
	 * @param at Timestamp to use
	 * @throws IOException If an I/O error occurs.
   */
	public void writeMarkerAt(byte marker, long at) throws IOException
  {
		Debug.lockEnter(this, "writeMarker", "writeLock", writeLock);
		synchronized (writeLock)
    {
			checkFlush(4 + 8 + 1);
			outStr.writeInt(VCR_MAGIC_MRK);
			writeTimestamp(at);
			outStr.writeByte(marker);
			if (!flushTimer.isScheduled()) flushTimer.scheduleIn(FLUSH_LIMIT);
			empty = false;
    }
		Debug.lockLeave(this, "writeMarker", "writeLock", writeLock);
	}
	/**
	 * Write an index mark into the VCR file at the current recording time. If
	 * that time is more than ten hours in the past, the wall clock time is used.
	 *
	 * @param modName Module name
	 * @param kind Kind name
	 * @param detail Detail text. Can be null.
	 * @throws IOException If an I/O error occurs.
   */
	public void writeIndexMark(I18nMessage modName, I18nMessage kind, I18nMessage detail) throws IOException
  {
		long at = lastTime + timeBase;
		if (at < System.currentTimeMillis() - 10 * 60 * 60 * 1000) at = System.currentTimeMillis();

		writeIndexMarkAt(modName, kind, detail, at);
	}
	/**
	 * Write an index marker with a specific timestamp.
	 *
	 * @param modName Module name
	 * @param kind Kind name
	 * @param detail Detail text
	 * @param at Timestamp to use
	 * @throws IOException If an I/O error occurs.
   */
	public void writeIndexMarkAt(I18nMessage modName, I18nMessage kind, I18nMessage detail, long at) throws IOException
  {
		byte[] data = encodeIndexMark(modName, kind, detail);
		Debug.lockEnter(this, "writeIndexMark", "writeLock", writeLock);
		synchronized (writeLock)
    {
			checkFlush(4 + 8 + 4 + data.length);
			outStr.writeInt(VCR_MAGIC_IDX);
			writeTimestamp(at);
			outStr.writeInt(data.length);
			outStr.write(data, 0, data.length);
			indexCount++;
			if (!flushTimer.isScheduled()) flushTimer.scheduleIn(FLUSH_LIMIT);
			empty = false;
    }
		Debug.lockLeave(this, "writeIndexMark", "writeLock", writeLock);
		if (DebugFlags.VCR_INDEX.show())
    {
			Debug.message(this, "writeIndexMarkAt", "wrote index mark " + modName.getUnformattedString() + " "
                    + kind.getUnformattedString() + " " + (detail == null ? "N/A" : detail.getUnformattedString())
                    + " @ " + StringUtils.formatTimeStamp(outTS)
                    + " (" + data.length + " data bytes) to " + this);
    }
	}
	/**
	 * Write a timestamp for an upcoming message.
	 * Note: lots of callers have sync'd on writeLock before calling this,
	 * that is good, but none of them check to see if its lock'd - YELL ABOUT IT!
	 *
	 * @param now Outgoing time stamp
	 * @throws IOException If an I/O error occurs.
   */
	private void writeTimestamp(long now) throws IOException
  {
		checkMode('w');
		long prev = lastTime;
		if (timeBase < 0) timeBase = now - 1;
		lastTime = now - timeBase;
		if (lastTime < prev) // protect against clock reset!
    {
			timeBase = now - prev;
			lastTime = prev;
    }
		outTS = lastTime;
		outStr.writeLong(lastTime);
	}
	/**
	 * Flush the output buffer if it is too large.
   * Note: lots of callers have sync'd on writeLock before calling this,
   * that is good, but none of them check to see if its lock'd - YELL ABOUT IT!
	 *
	 * @param len Size of packet to write
	 * @throws IOException If an I/O error occurs during flush.
   */
	private void checkFlush(int len) throws IOException
  {
		if (outBuf.size() + len >= OUT_BUFFER_SIZE) flush();
	}
	/**
	 * Flush the output buffer to the sink.
   * Note: lots of callers have sync'd on writeLock before calling this,
   * that is good, but none of them check to see if its lock'd - YELL ABOUT IT!
	 *
	 * @throws IOException If an I/O error occurs.
   */
	private void flush() throws IOException
  {
		if (flushTimer != null)  flushTimer.cancel();
		if (writer != null)
    {
			writer.seek(VCR_TIME_OFFSET);
			writer.writeLong(outTS);
			writer.seek(VCR_IDX_OFFSET);
			writer.writeInt(indexCount);
			long endPos = writer.length();
			writer.seek(endPos);
			outStr.flush();
			int nBytes = outBuf.size();
			outBuf.writeTo(copyStr);
			outBuf.reset();
			if (nBytes > 0) bytesWritten += nBytes;
			if (endPos + nBytes > VCR_MAX_LENGTH)
      {
				fileTooLong = true;
				Debug.message(this, "flush", "Recording file " + this + " has exceeded maximum length at " + (endPos + nBytes));
      }
			if (DebugFlags.VCR_FILE.show())
      {
				long curPos = writer.getFilePointer();
				if (curPos != endPos + nBytes)
					Debug.message(this, "flush", "Positioning failure: clobbered " + nBytes + " bytes at " + (curPos - nBytes) + " .. " + curPos + " of file " + this);
      }
    }
	} // flush()


	/**
	 * Set the current position to the beginning of the message chain.
	 *
	 * @throws IOException If an I/O error occurs.
   */
	public void reset() throws IOException
  {
		checkMode('r');
		addToHistory("reset", IO_OP_SEEK, VCR_MSG_OFFSET);
		reader.seek(VCR_MSG_OFFSET);
		msgIndex = 0;
	}
	/**
	 * Set the current position to the beginning of the message chain. The
	 * target time is not used.
	 *
	 * @param target Target time
	 * @return Always 0.
	 * @throws IOException If an I/O error occurs.
   */
	public long resetNearest(long target) throws IOException
  {
		checkMode('r');

		addToHistory("resetNearest", IO_OP_SEEK, VCR_MSG_OFFSET);
		reader.seek(VCR_MSG_OFFSET);
		msgIndex = 0;

		if (DebugFlags.VCR_FILE.show()) Debug.message(this, "resetNearest", "Reset to " + VCR_MSG_OFFSET);
		return 0;
	}
	/**
	 * Returns the next entry from the file and updates the file position.
	 * Annotations in the way are skipped.
	 *
	 * @return Next entry.
	 * @throws IOException If an I/O error occurs, including EOF.
   */
	public VCREntry read() throws IOException
  {
		VCREntry entry = null;
		checkMode('r');
		long off = reader.getFilePointer();
		lastReadPos = off;
		addToHistory("read(magic)", IO_OP_READ, off);
		int magic = reader.readInt();
		while (magic == VCR_MAGIC_ANN)
    {
			long startPos = off;
			off += 4; // magic
			if (lastAnnotation < 0)
      {
				Debug.error(this, "read", "Annotation found with no annotation chain header at " + startPos + " 0x" + Long.toHexString(startPos) + "\n" + this);
				throw new IOException("Corrupted VCR file, annotation without chain");
      }
			addToHistory("read(anno-len)", IO_OP_READ, off);
			int len = reader.readInt();
			off += 4; // len

			if (off + len + 8 > reader.length())
      {
				Debug.error(this, "read", "Annotation at offset " + startPos + " 0x" + Long.toHexString(startPos) +
                " has length(" + len + ") exceeding file length\n" + this);
				throw new IOException("Corrupted VCR file, bad annotation length");
      }
			off += len + 8; // data + tail position
			addToHistory("read(skip-anno)", IO_OP_SEEK, off);
			reader.seek(off);
			addToHistory("read(magic-2)", IO_OP_READ, off);
			magic = reader.readInt();
    }
		lastReadPos = off;
		if (magic == VCR_MAGIC_MRK)
    {
			addToHistory("read(marker)", IO_OP_READ, off + 4);
			long ts = reader.readLong();
			byte marker = reader.readByte();
			entry = new VCREntry(ts, msgIndex++, off, marker);
			lastReadTime = ts;
    }
		else if (magic == VCR_MAGIC_MSG)
    {
			int len = -1;
			try
      {
				addToHistory("read(message-header)", IO_OP_READ, off + 4);
        long ts = reader.readLong();
        short src = reader.readShort();
        short dst = reader.readShort();
        short grp = reader.readShort();
        byte chnl = reader.readByte();
        byte cmd = reader.readByte();
        len = reader.readInt();
				if (len < 0)
        {
					Debug.error(this, "read", "Invalid message at offset " + off + " 0x" + Long.toHexString(off) +
                  " (" + "src=" + src + ",dst=" + dst + ",grp=" + grp + "chnl=" + chnl + ",cmd=" + cmd + ",len=" + len + ")" +
                  "\n" + this);
					throw new IOException("Corrupted VCR file, bad message length");
        }
				if (len > reader.length() - reader.getFilePointer())
        {
					Debug.error(this, "read", "Message at offset " + off + " 0x" + Long.toHexString(off) +
                  " has length(" + len + ") exceeding file length" + this);
					throw new StreamCorruptedException("Corrupted VCR file, message too long");
        }
				byte[] content = new byte[len];
				addToHistory("read(message-body)", IO_OP_READ, off + 20);
				reader.readFully(content);
				MessageEvent msg = MessageEvent.getInstance(this, src, dst, grp, (byte) 2, chnl, cmd, content);
				entry = new VCREntry(ts, msgIndex++, off, msg);
				lastReadTime = ts;
      }
			catch (EOFException eof)
      {
				Debug.error(this, "read", "EOF part way through message header at offset " + off + " 0x" + Long.toHexString(off) +
                (len >= 0 ? " body at " + (off + 20) + " len=" + len : "") + "\n" + this);
				throw new StreamCorruptedException("Corrupted VCR file, EOF in message");
      }
    }
		else if (magic == VCR_MAGIC_IDX)  // A marker from the index section
    {
			addToHistory("read(index-time)", IO_OP_READ, off);
			long ts = reader.readLong();
			addToHistory("read(index-len)", IO_OP_READ, off);
			int len = reader.readInt();
			if (off + len + 12 > reader.length() || len < 1)
      {
				Debug.error(this, "read", "Index mark at offset " + off + " 0x" + Long.toHexString(off) +
                " has length(" + len + ") exceeding file length\n" + this);
				throw new StreamCorruptedException("Corrupted VCR file, bad index length");
      }
			byte[] indexData = new byte[len];
			addToHistory("read(read-index)", IO_OP_READ, off);
			try
      {
				reader.readFully(indexData);
      } catch (EOFException eof)
      {
				Debug.error(this, "read", "EOF part way through index mark data at " + off + " 0x" + Long.toHexString(off) +
                " reading " + len + " bytes\n" + this);
				throw new StreamCorruptedException("Corrupted VCR file, EOF in index mark");
      }
			entry = new VCREntry(ts, msgIndex++, off, decodeIndexMark(indexData, ts));
			lastReadTime = ts;
    }
		else
    {
			Debug.error(this, "read", "Invalid magic number " + Integer.toHexString(magic) + " at " + off + " 0x" + Long.toHexString(off) + "\n" + this);
			throw new StreamCorruptedException("Corrupted VCR file, invalid magic number");
    }
		return entry;
	}
	/**
	 * Returns the timestamp of the next entry in the file without updating
	 * the current file position.
	 *
	 * @return Next timestamp
	 * @throws IOException If an I/O error occurs, including EOF.
   */
	public long getNextTime() throws IOException
  {
		checkMode('r');
		long mark = reader.getFilePointer();
		long ts = -1;
		try
    {
			addToHistory("getNextTime", IO_OP_READ, mark);
			int magic = reader.readInt();
			long pos = mark + 4;
			while (magic == VCR_MAGIC_ANN)
      {
				int len = reader.readInt();
				pos += 4 + len + 8;
				addToHistory("getNextTime", IO_OP_SEEK, pos);
				reader.seek(pos);
				addToHistory("getNextTime", IO_OP_READ, pos);
				magic = reader.readInt();
				pos += 4;
      }
			ts = reader.readLong();
    }
		finally
    {
			addToHistory("getNextTime", IO_OP_SEEK, mark);
			reader.seek(mark);
    }
		return ts;
	}
	/**
	 * Returns a string representation for this instance.
	 */
	public String toString()
  {
		StringBuffer buf = new StringBuffer("VCRFile '");
		if (url != null)
    {
			buf.append(url);
			buf.append('(');
			buf.append(file);
			buf.append(')');
    }
		else
    {
			buf.append(file);
    }
		buf.append('\'');
		return buf.toString();
	}
	/*
	 * Non-public methods
	 */

	/**
	 * Limit an index count read from a recording to what the recording can hold.
	 *
	 * @param count Index count from the recording header
	 * @param length Recording length in bytes
	 * @return Index count within range
   */
	private static int limitIndexCount(int count, long length)
  {
		if (count < 0) return 0;
		long max = Math.max(0L, (length - VCR_MSG_OFFSET) / MIN_INDEX_MARK_BYTES);
		return (int)Math.min((long)count, max);
	}

	/**
	 * Check that we are in a valid mode.
	 *
	 * @param reqd Mode required
   */
	private void checkMode(char reqd)
  {
		switch (reqd)
    {
			case 'r' :
				if ('r' == openMode) return;
				throw new IllegalStateException(this + " is not open for reading.");
			case 'w' :
				if ('w' == openMode || 'a' == openMode) return;
				throw new IllegalStateException(this + " is not open for writing.");
    }
	}

	/*
	 * Buffer processing state constants
  */

  private static final byte LOOK_HEADER = 1; // Looking for recording file header
  private static final byte LOOK_INDEX_LENGTH = 2; // Looking for recording file index length
  private static final byte LOOK_MAGIC = 3; // Looking for message header
  private static final byte LOOK_TIMESTAMP = 4; // Looking for timestamp
  private static final byte LOOK_MSG_LEN = 5; // Looking for message length
  private static final byte LOOK_ANNOT_LEN = 6; // Looking for annotation length
  private static final byte LOOK_READ_DATA = 7; // Reading index mark data
  private static final byte LOOK_RESYNC = 8; // Resyncing for magic

	private static final String[] LOOK_NAME = { "N/A", "VCR", "INDEX#", "MAGIC", "TIMESTAMP", "MSG_LEN", "ANNOT_LEN", "IDXDATA", "RESYNC" };

	private static final byte SKIP_HEADER_BYTES = 8;
	private static final byte SKIP_MAGIC_BYTES = 4;
	private static final byte SKIP_LEN_OFFSET = 8;
	private static final byte SKIP_LEN_BYTES = 4;
	private static final byte SKIP_TS_BYTES = 8;
	private static final byte SKIP_MARKER_OFFSET = 1;
	static class ReaderInfoRec
  {
		String method;
		int action;
		long where;
		long time;
		String thread;
		String trace;
		ReaderInfoRec() { method = null; action = 0; where = -1; time = 0; thread = null; trace = null; }
		void clear() { method = null; action = 0; where = -1; time = 0; thread = null; trace = null; }
		void setOperation(String method, int action, long where)
    {
			this.method = method;
			this.action = action;
			this.where = where;
			time = System.currentTimeMillis();
			thread = Thread.currentThread().toString();
			trace = null;
			if (DebugFlags.VCR_TRACE.show()) trace = Debug.getStackTrace(new Exception());
		}
		public String toString()
    {
			StringBuffer result = new StringBuffer();
			result.append(method).append(" ");
			if (action >= 0 && action < IO_OP_NAME.length)
				result.append(IO_OP_NAME[action]);
			else
				result.append("" + action);
			result.append(" ").append(where)
              .append(" ").append(StringUtils.formatTimeStamp(time))
              .append(" ").append(thread);
			if (trace != null) result.append(" ").append(trace);
			return result.toString();
		}
	}

	private static final int IO_OP_NONE = 0;
	private static final int IO_OP_OPEN = 1;
	private static final int IO_OP_SEEK = 2;
	private static final int IO_OP_READ = 3;
	private static final int IO_OP_WRITE = 4;
	private static final int IO_OP_CLOSE = 5;
	private static final int IO_OP_LENGTH = 6;
	private static final int IO_OP_DONE = 7;
	private static final String[] IO_OP_NAME = { "None", "Open", "Seek", "Read", "Write", "Close", "Length", "Done" };


/*
 * Incrementally parses incoming recording data, tracking the index marks and
 * the latest available timestamp, and reports the buffer status to listeners.
*/
  public void onBufferWrite(BufferFillEvent e)
  {
		byte[] data = e.getLastBuffer();
		bufReceived = e.getCurrentLength();
		try
    {
			if (data == null)
      {
				addToHistory("onBufferWrite", IO_OP_DONE, e.getCurrentLength());
				lastTime = lastAvailable;
				if (DebugFlags.VCR_PARSER.show())
          Debug.message(this, "onBufferWrite", "Parser finished at " + bufReceived + " 0x" + Long.toHexString(bufReceived) +
                  " lastTime=" + lastTime + " " + StringUtils.formatTimeStamp(lastTime));
			}
			else
      {
				long bufStartPos = e.getCurrentLength() - e.getLastLength(); // Position that buffer starts at
				addToHistory("onBufferWrite", IO_OP_SEEK, bufStartPos);
				addToHistory("onBufferWrite", IO_OP_WRITE, bufStartPos);
				if (bufCRC == null) bufCRC = new CRC32();
				bufCRC.update(data, 0, e.getLastLength());
				int remaining = e.getLastLength();
				int offset = 0;
				while (remaining > 0)
        {
					if (bufSkip > 0)
          {
						if (bufSkip > remaining)
            { // Skip more than the remaining
							if (DebugFlags.VCR_PARSER.show()) Debug.message(this, "onBufferWrite", "Skipping " + remaining + " / " + bufSkip);
							bufSkip -= remaining;
							offset += remaining;
							remaining = 0;
            }
						else
            {
							if (DebugFlags.VCR_PARSER.show()) Debug.message(this, "onBufferWrite", "Skipping " + bufSkip);
							remaining -= bufSkip;
							offset += bufSkip;
							bufSkip = 0;
            }
						continue;
          }

					if (DebugFlags.VCR_PARSER.show())
						Debug.message(this, "onBufferWrite", "Parser mode: " + bufLookFor + " " + LOOK_NAME[bufLookFor] + " at " + offset + ": "
                    + ((data[offset] & 0x0ff) < 0x10 ? "0" : "") + Integer.toHexString(data[offset] & 0x0ff)
                    + (data[offset] >= 0x20 && data[offset] <= 0x7e ? " " + (char)data[offset] : ""));

					switch (bufLookFor)
          {
						case LOOK_HEADER:
							bufHeader = (bufHeader << 8) + (data[offset++] & 0x0ff);
							remaining--;
							bufSkip--;
							if (bufSkip == -SKIP_HEADER_BYTES)
              {
								if (bufHeader != 0x56435200312E3300L) // VCR_TAG followed by VCR_VER_13
                {
									Debug.error(this, "onBufferWrite", "Invalid header 0x" + Long.toHexString(bufHeader) + " at " + (offset - 8) +
                            " in buffer at file position " + bufStartPos + StringUtils.dumpBytes(data, offset - 128, 256, bufStartPos));
                }
								bufSkip = 16; // Time and annotation chain fields
								bufLookFor = LOOK_INDEX_LENGTH;
								bufLN = 0;
              }
							break; // case LOOK_HEADER
						case LOOK_INDEX_LENGTH:
							bufLN = (bufLN << 8) + (data[offset++] & 0xff);
							remaining--;
							bufSkip--;
							if (bufSkip == -SKIP_MAGIC_BYTES)
              {
								indexCount = limitIndexCount(bufLN, e.getTotalLength());
								bufSkip = 0;
								bufLookFor = LOOK_MAGIC; // Next, look for magic number field
								bufMagic = 0;
              }
							break; // case LOOK_INDEX_LENGTH
						case LOOK_MAGIC:
						case LOOK_RESYNC:
							bufMagic = (bufMagic << 8) + (data[offset++] & 0xff);
							remaining--;
							bufSkip--;
							if (bufLookFor == LOOK_RESYNC && bufSkip > -SKIP_MAGIC_BYTES)
              {
								int prefix = VCR_MAGIC_MSG >> (8 * (4 + bufSkip));
								if (bufMagic != prefix) // Reset skip
                {
									bufSkip = 0;
									bufMagic = 0;
                }
								break;
              }
							if (bufSkip == -SKIP_MAGIC_BYTES)
              {
								bufSkip = 0;
								if (bufMagic == VCR_MAGIC_MSG)
                {
									bufLookFor = LOOK_TIMESTAMP;
                }
								else if (bufMagic == VCR_MAGIC_MRK)
                {
									bufLookFor = LOOK_TIMESTAMP;
                }
								else if (bufMagic == VCR_MAGIC_ANN)
                {
									bufLookFor = LOOK_ANNOT_LEN;
                }
								else if (bufMagic == VCR_MAGIC_IDX)
                {
									bufLookFor = LOOK_TIMESTAMP;
                }
								else
                {
									if (bufLookFor != LOOK_RESYNC) // in this mode, garbage is expected
                  {
										Debug.error(this, "onBufferWrite", "Invalid magic number 0x" + Integer.toHexString(bufMagic) + " at " + (offset - 4) +
                                " in buffer at file position " + bufStartPos + StringUtils.dumpBytes(data, offset - 128, 256, bufStartPos));
                  }
									bufLookFor = LOOK_RESYNC;
									bufMagic = 0;
                }
              }
							break; // case LOOK_MAGIC, LOOK_RESYNC
						case LOOK_TIMESTAMP:
							bufTS = (bufTS << 8) + (data[offset++] & 0xff);
							remaining--;
							bufSkip--;
							if (bufSkip == -SKIP_TS_BYTES)
              {
								if (bufTS < lastAvailable)
                {
									Debug.error(this, "onBufferWrite", "Timestamp reversion " + bufTS + " read after " + lastAvailable + " at " + (offset - 8) +
                              " in buffer at file position " + bufStartPos + StringUtils.dumpBytes(data, offset - 128, 256, bufStartPos));
                }
								if (bufTS > lastTime && lastTime > 0)
                {
									Debug.error(this, "onBufferWrite", "Timestamp " + bufTS + " is after end time " + lastTime + " at " + (offset - 8) +
                              " in buffer at file position " + bufStartPos + StringUtils.dumpBytes(data, offset - 128, 256, bufStartPos));
                }
								if (bufMagic == VCR_MAGIC_MSG)
                {
									bufSkip = SKIP_LEN_OFFSET;
									bufLookFor = LOOK_MSG_LEN;
									lastAvailable = bufTS;
									msgCount++;
                }
								else if (bufMagic == VCR_MAGIC_MRK)
                {
									bufSkip = SKIP_MARKER_OFFSET;
									bufLookFor = LOOK_MAGIC;
									bufMagic = 0;
									lastAvailable = bufTS;
									msgCount++;
                }
								else if (bufMagic == VCR_MAGIC_IDX)
                {
									bufSkip = 0;
									bufLookFor = LOOK_MSG_LEN;
									lastAvailable = bufTS;
									msgCount++;
                }
								else // should never get here...
                {
									Debug.error(this, "onBufferWrite", "Unexpected timestamp 0x" + Long.toHexString(bufTS)
                          + " after magic 0x" + Integer.toHexString(bufMagic) + " at "
                            + (offset - 8) + " in buffer at file position "
                            + bufStartPos + StringUtils.dumpBytes(data, offset - 128, 256, bufStartPos));
									bufSkip = 0;
									bufLookFor = LOOK_RESYNC;
									bufMagic = 0;
                }
								bufTS = 0;
              }
							break; // case LOOK_TIMESTAMP
						case LOOK_MSG_LEN:
							bufLN = (bufLN << 8) + (data[offset++] & 0xff);
							remaining--;
							bufSkip--;
							if (bufSkip == -SKIP_LEN_BYTES)
              {
								if (bufMagic == VCR_MAGIC_MSG)
                {
									bufSkip = bufLN;
									bufLookFor = LOOK_MAGIC;
									bufMagic = 0;
                }
								else if (bufMagic == VCR_MAGIC_IDX)
                {
									if (bufStartPos + offset + bufLN  > e.getTotalLength())
                  {
										Debug.error(this, "onBufferWrite", "Index mark data length exceeds EOF: " + bufLN + " at " + (offset - 4) +
                                " in buffer at file position " + bufStartPos + StringUtils.dumpBytes(data, offset - 128, 256, bufStartPos));
										bufSkip = 0;
										bufLookFor = LOOK_RESYNC;
										bufMagic = 0;
                  }
									else
                  {
										if (bufLN > 4096) // Whoah...
                    {
											Debug.message(this, "onBufferWrite", "Warning: excessive index data length " + bufLN + " at " + (offset - 4) +
                                    " in buffer at file position " + bufStartPos + StringUtils.dumpBytes(data, offset - 128, 256, bufStartPos));
                    }
										bufDataIdx = 0;
										bufData = new byte[bufLN];
										bufLookFor = LOOK_READ_DATA;
                  }
                }
								else
                {
									Debug.error(this, "onBufferWrite", "Unexpected message length " + bufLN + " after magic 0x" + Integer.toHexString(bufMagic)
                          + " at " + (offset - 4) + " in buffer at file position "
                          + bufStartPos + StringUtils.dumpBytes(data, offset - 128, 256, bufStartPos));
									bufSkip = 0;
									bufLookFor = LOOK_RESYNC;
									bufMagic = 0;
                }
								bufLN = 0;
              }
							break; // case LOOK_MSG_LEN
						case LOOK_ANNOT_LEN:
							bufLN = (bufLN << 8) + (data[offset++] & 0x0ff);
							remaining--;
							bufSkip--;
							if (bufSkip == -SKIP_LEN_BYTES)
              {
								if (bufMagic == VCR_MAGIC_ANN)
                {
									bufSkip = bufLN + SKIP_LEN_OFFSET;
									bufLookFor = LOOK_MAGIC;
									bufMagic = 0;
                }
								else
                {
									Debug.error(this, "onBufferWrite", "Unexpected annotation length " + bufLN + " after magic 0x" + Integer.toHexString(bufMagic)
                          + " at " + (offset - 4) + " in buffer at file position "
                          + bufStartPos + StringUtils.dumpBytes(data, offset - 128, 256, bufStartPos));
									bufSkip = 0;
									bufLookFor = LOOK_RESYNC;
									bufMagic = 0;
                }
								bufLN = 0;
              }
							break; // case LOOK_ANNOT_LEN
						case LOOK_READ_DATA:
							if (bufMagic != VCR_MAGIC_IDX) // Should never hit.
                Debug.error(this, "onBufferWrite", "Unexpected state " + bufLookFor + " for magic 0x"
                        + Integer.toHexString(bufMagic) + " at " + offset
                        + " in buffer at file position " + bufStartPos
                        + StringUtils.dumpBytes(data, offset - 128, 256, bufStartPos));
							if ((bufData != null) &&(bufDataIdx < bufData.length))
              {
								bufData[bufDataIdx++] = data[offset++];
								remaining--;
              }
							if (bufDataIdx >= bufData.length)
              {
								bufSkip = 0;
								bufLookFor = LOOK_MAGIC;
								bufMagic = 0;
								try
                {
									IndexEntry entry = decodeIndexMark(bufData, lastAvailable);
									loadIndexMark(entry);
                }
								catch (Throwable t) { Debug.error(this, "onBufferWrite", "Failed to decode recording index at file position " + (bufStartPos + offset - bufDataIdx - SKIP_MAGIC_BYTES - SKIP_TS_BYTES - SKIP_LEN_BYTES) + StringUtils.dumpBytes(bufData, 0, bufData.length, 0) + "\n" + Debug.getStackTrace(t)); }
              }
							break; // case LOOK_READ_DATA
          }
        }
      }
    }
		finally
    {
			fireBufferStatus(e.getCurrentLength(), e.getTotalLength(), lastAvailable, lastTime, msgCount);
    }
  }

	/** The whole recording has been loaded: the event carries no data, as onBufferWrite expects. */
	public void onBufferDone(BufferFillEvent e)
  {
		onBufferWrite(e);
	}

	/** Loading starts over from the beginning of the recording, so parsing does too. */
	public void onBufferReset(BufferFillEvent e)
  {
		if (e.getType() != BufferFillEvent.BUFFER_RESET) return;
		bufSkip = 0;
		bufLookFor = LOOK_HEADER;
		bufDataIdx = 0;
		bufData = null;
		bufReceived = 0;
		bufCRC = null;
		lastAvailable = -1;
		lastIndexTime = -1;
		if (indexMarks != null) indexMarks.clear();
	}

	static Class vcrFileClass;
	static Class indexEntryArrayClass;

	/**
	 * Displays a list of all open VCR files.
   */
	public static void dumpOpenFiles()
  {
		StringBuffer data = new StringBuffer(4096);

		Debug.lockEnter(vcrFileClass == null ? (vcrFileClass = loadClass("com.dormelio.jinx.VCRFile")) : vcrFileClass, "dumpOpenFiles", "OPEN_FILES", OPEN_FILES);
		synchronized (OPEN_FILES)
    {
			Set keys = OPEN_FILES.keySet();
			Iterator it = keys.iterator();
			while (it.hasNext())
      {
				Object key = it.next();
				VCRFile vf = (VCRFile)OPEN_FILES.get(key);
				if (data.length() > 0) data.append('\n');
				data.append(vf).append(" ").append(vf.isOpen());
      }
    }
		Debug.lockLeave(vcrFileClass == null ? (vcrFileClass = loadClass("com.dormelio.jinx.VCRFile")) : vcrFileClass, "dumpOpenFiles", "OPEN_FILES", OPEN_FILES);

		Debug.message(vcrFileClass == null ? (vcrFileClass = loadClass("com.dormelio.jinx.VCRFile")) : vcrFileClass, "dumpOpenFiles", data.toString());
	}


  static Class loadClass(String className)
  {
  	try
    {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
  /** Recording file index entry. */
	public static class IndexEntry
  {
		private I18nMessage module;
		private I18nMessage kind;
		private I18nMessage detail;

		private long when;
		private String stringForm;
		public IndexEntry() { this(new I18nMessage(), new I18nMessage(), null, -1); }
		public IndexEntry(I18nMessage module, I18nMessage kind, I18nMessage detail) { this(module, kind, detail, -1); }
		public IndexEntry(I18nMessage module, I18nMessage kind, I18nMessage detail, long when)
    {
			this.module = module;
			this.kind = kind;
			this.detail = detail;
			this.when = when;
			stringForm = null;
    }
		public long getTime() { return when; }
		public String getModule() { return module.toString(); }
		public String getKind() { return kind.toString(); }
		public String getDetail() { if (detail == null) return ""; return detail.toString(); }
		public I18nMessage getModuleIntl() { return module; }
		public I18nMessage getKindIntl() { return kind; }
		public I18nMessage getDetailIntl() { return detail; }
		public boolean hasDetail() { return detail != null; }
		public String toString()
    {
			if (stringForm == null)
      {
				StringBuffer buf = new StringBuffer();
				buf.append(module);
				buf.append(" ");
				buf.append(kind);
				if (detail != null)
        {
					buf.append(" ");
					buf.append(detail);
        }
				buf.append(" @ ");
				buf.append(StringUtils.formatTimeStamp(when));
				stringForm = buf.toString();
      }
			return stringForm;
		}
		public String getInfoString()
    {
			return module.getUnformattedString() + " " + kind.getUnformattedString() + " " +
             (detail == null ? "N/A" : detail.getUnformattedString()) + " @ " + StringUtils.formatTimeStamp(when);
		}
		public boolean equals(Object obj)
    {
			if (obj == null) return false;
			if (!(obj instanceof IndexEntry)) return false;
			return toString().equals(obj.toString()); // Compare string forms...
		}
		public int hashCode()
    {
			return toString().hashCode();
		}
	}
	/**
	 * Data provider for index. The data is delivered as an array of index entry
	 * instances.
   */
	private class IndexProvider implements DataProvider
  {
		private ArrayList listeners = null; // Replaced on change, never modified in place

		public Object getData() { return getRecordingIndex(); }
		public Class getType() { return indexEntryArrayClass == null ? (indexEntryArrayClass = loadClass("[Lcom.dormelio.jinx.VCRFile$IndexEntry;")) : indexEntryArrayClass; }
		public void addDataChangeListener(DataChangeListener l)
    {
			synchronized (this)
      {
				if (listeners == null)
        {
					listeners = new ArrayList(1);
					listeners.add(l);
        }
				else if (!listeners.contains(l))
        {
					ArrayList doppleganger = new ArrayList(listeners.size() + 1);
					doppleganger.addAll(listeners);
					doppleganger.add(l);
					listeners = doppleganger;
        }
      }
		}
		public void removeDataChangeListener(DataChangeListener l)
    {
			synchronized (this)
      {
				if (listeners != null && listeners.contains(l))
        {
					ArrayList doppleganger = new ArrayList(listeners);
					doppleganger.remove(l);
					listeners = doppleganger;
        }
      }
		}
		void fireDataChangeListeners()
    {
			DataChangeEvent ev = null;
			Iterator it = null;
			synchronized (this)
      {
				if (listeners != null)
					it = listeners.iterator();
      }
			if (it == null) return;
			while (it.hasNext())
      {
				Object obj = null;
				try
        {
					obj = it.next();
					DataChangeListener l =(DataChangeListener)obj;
					if (l == null) continue;
					if (ev == null) ev = new DataChangeEvent(this);
					l.dataChanged(ev);

        }
				catch (Throwable t)
        {
					Debug.exception(this, "fireDataChangeListeners", t, true, "\n  listener=" + obj + "\n  event=" + ev + "\n");
        }
      }

		}
	}
}

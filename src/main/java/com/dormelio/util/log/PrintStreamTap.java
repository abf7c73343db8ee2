package com.dormelio.util.log;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;

/**
 * A {@link PrintStream} wrapper that also forwards output to other
 * print streams. This can be used to direct data written to the System.out or
 * System.err streams. A PrintStreamTap can also be used to record "history" for system logging purposes.
 */
public class PrintStreamTap extends PrintStream {
	/**
	 * This is the last byte of the separator. With "\r\n" it is '\n', so a history line ends at
	 * the LF and still holds its CR.
	 */
	private static final byte EOLN = getEndOfLineByte();

	/**
	 * Returns the last byte of the local platform line separator ('\n' if it is empty).
	 * 
	 * @return the local platform end-of-line byte
	 */
	private static byte getEndOfLineByte() {
		String s = System.getProperty("line.separator", "\n");
		byte[] raw = s.getBytes();

		if (raw.length < 1)
			return '\n';
		else
			return raw[raw.length - 1];
	}

	/**
	 * The original source print stream.
	 */
	private PrintStream source = null;

	private boolean echoing = true;

	/**
	 * Managed reference to the other print streams that text should be forwarded to.
	 */
	private ArrayList<PrintStream> taps = new ArrayList<PrintStream>();

	/**
	 * A buffer for recording of text that is to be added to the history when an EOLN character is encountered (ready
	 * to be flushed).
	 */
	private ByteArrayOutputStream lineBuf = new ByteArrayOutputStream(512);

	/**
	 * An optional history buffer.
	 */
	private HistoryBuffer history = null;

	/**
	 * Creates a tap around an existing source stream without recording text into a history buffer.
	 * 
	 * @param srcStrm
	 *        the source stream to tap (as tees).
	 */
	public PrintStreamTap(PrintStream srcStrm) {
		// The PrintStream super writes go to srcStrm with autoflush on, so echoed text appears on
		// the original stream at once.
		super(srcStrm, true);
		source = srcStrm;
	}

	/**
	 * Creates a tap around an existing source stream. Each line written, including its EOLN characters, is appended
	 * to the history buffer.
	 * 
	 * @param srcStrm
	 *        the source stream to tap (as tees).
	 * @param hbuf
	 *        the buffer to store line oriented text into.
	 */
	public PrintStreamTap(PrintStream srcStrm, HistoryBuffer hbuf) {
		super(srcStrm, true);
		source = srcStrm;
		history = hbuf;
	}

	/**
	 * Returns the source print stream used for this tap.
	 * 
	 * @return a reference to the source/original stream used by this tap.
	 */
	PrintStream getSourceStream() {
		return source;
	}

	/**
	 * Sets or replaces the history buffer used to store end-of-line oriented text. A null can suspend history capture.
	 * 
	 * @param hbuf
	 *        the line oriented text buffer.
	 */
	void setHistory(HistoryBuffer hbuf) {
		synchronized (this) {
			history = hbuf;
		}
	}

	/**
	 * Returns whether text written to this stream is also being forwarded to the original stream.
	 */
	public boolean isEchoing() {
		return echoing;
	}

	/**
	 * Sets whether text written to this stream should also be forwarded to the original stream.
	 * 
	 * @param e
	 *        <code>true</code> if text should be forward to the original stream.
	 */
	public void setEchoing(boolean e) {
		synchronized (this) {
			echoing = e;
		}
	}

	/**
	 * Adds a {@link PrintStream} to receive text that is forwarded to this stream.
	 * 
	 * @param strm
	 *        the print stream to receive text forwarded to this stream.
	 */
	public void addTap(PrintStream strm) {
		if (strm == null)
			return;

		synchronized (this) {
			if (!taps.contains(strm))
				taps.add(strm);
		}
	}

	/**
	 * Removes a {@link PrintStream} from receiving text forwarded to this stream.
	 * 
	 * @param strm
	 *        the print stream to stop receiving text forwarded to this stream.
	 */
	public void removeTap(PrintStream strm) {
		if (strm == null)
			return;

		synchronized (this) {
			taps.remove(strm);
		}
	}

	/**
	 * Cleans out all the listeners before relaying the close to the super stream.
	 */
	public void close() {
		synchronized (this) {
			// Taps are only forgotten here, not closed; they stay open for their other users.
			taps.clear();
		}

		super.close();
	}

	/**
	 * Writes a single byte onto the super stream and all the print streams added as {@link #addTap(PrintStream)
	 * taps}.
	 */
	public void write(int b) {
		synchronized (this) {
			// Turning echoing off silences only the original stream. Taps and history still
			// receive every byte.
			if (echoing)
				super.write(b);

			for (PrintStream strm : taps)
				strm.write(b);

			// Bytes are buffered even when there is no history. The buffer is emptied at each
			// EOLN, so it never holds more than one pending line.
			lineBuf.write(b);

			if (b == EOLN)
				flushHistory();
		}
	}

	/**
	 * Writes a segment of bytes onto the super stream and all the print streams added as
	 * {@link #addTap(PrintStream) taps}.
	 */
	public void write(byte[] buf, int pos, int len) {
		if (buf == null)
			return;

		synchronized (this) {
			if (echoing)
				super.write(buf, pos, len);

			for (PrintStream strm : taps)
				strm.write(buf, pos, len);

			lineBuf.write(buf, pos, len);

			// Only the last byte of a segment is checked. A segment with EOLN in the middle stays
			// buffered until a later write ends in EOLN, so one history entry can hold several
			// lines. The len > 0 check keeps the index in range.
			if (len > 0 && buf[pos + len - 1] == EOLN)
				flushHistory();
		}
	}

	/**
	 * Flushes out the current line's characters into the history buffer, if any, and clears the line buffer. This is
	 * coordinated with the writing of an EOLN character. Operations should be synchronized by the caller as needed.
	 */
	private void flushHistory() {
		if (history != null && lineBuf.size() > 0)
			history.append(lineBuf.toString());

		lineBuf.reset();
	}
}

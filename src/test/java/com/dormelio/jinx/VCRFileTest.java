/*
 * Writes recordings byte by byte and reads them back through VCRFile, then checks that a URL
 * buffer reports a broken download as an error. startRecording writes the header, writeMessage
 * appends message entries, and endRecording appends the disconnect marker and closes the stream.
 * They must therefore be called in that order on one stream. A message entry is a magic number,
 * time, source, destination, a zero short, channel, command, body length and body. assertMessage
 * checks these fields on the MessageEvent that is read back.
 */
package com.dormelio.jinx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.dormelio.util.BufferFillEvent;
import com.dormelio.util.BufferFillListener;
import com.dormelio.util.RandomAccessURL;

import org.junit.Test;

public class VCRFileTest
{
    /**
     * A version 1.3 recording, as a recorder writes it, reads back one entry at a time: each
     * message with its time, addresses, channel, command and bytes, then the disconnect marker,
     * then the end of the file.
     */
    @Test
    public void readsARecordingEntryByEntry() throws Exception
    {
        // Both bodies pass through unchanged and are compared byte for byte after reading.
        byte[] group = {0, 1, 0, 0, 4, 'M', 'a', 'i', 'n', 0};
        byte[] text = "hello".getBytes("UTF-8");

        File file = File.createTempFile("test", ".vcr");
        DataOutputStream out = startRecording(file);
        writeMessage(out, 0, (short) 0, (short) 1, (byte) 0, (byte) 49, group);
        // A destination of -1 is written as a signed short and must read back as -1.
        writeMessage(out, 250, (short) 3, (short) -1, (byte) 2, (byte) 5, text);
        endRecording(out);

        VCRFile vcr = new VCRFile(file.toURI().toURL());
        vcr.open('r');
        vcr.reset();

        VCREntry first = vcr.read();
        assertEquals(0, first.getTime());
        assertEquals(VCREntry.VCR_MESSAGE, first.getMarker());
        assertMessage(first.getMessage(), (short) 0, (short) 1, (byte) 0, (byte) 49, group);

        VCREntry second = vcr.read();
        assertEquals(250, second.getTime());
        assertMessage(second.getMessage(), (short) 3, (short) -1, (byte) 2, (byte) 5, text);

        VCREntry last = vcr.read();
        // The marker carries the same time, 900, that the header gives for the last entry.
        assertEquals(900, last.getTime());
        assertEquals(VCREntry.VCR_DISCONNECT, last.getMarker());
        assertNull(last.getMessage());

        try
        {
            // After the marker the file is exhausted, so a further read must throw EOFException;
            // fail runs only if read returns.
            vcr.read();
            fail("read past the end");
        }
        catch (EOFException ex)
        {
        }
        finally
        {
            vcr.close();
        }
    }

    /**
     * A paused recording taken up again and closed before anything more is recorded, as the
     * server's recorder does on a resume and a stop, keeps its file and its entries.
     */
    @Test
    public void appendingAndClosingKeepsTheRecording() throws Exception
    {
        File file = File.createTempFile("test", ".vcr");
        DataOutputStream out = startRecording(file);
        writeMessage(out, 250, (short) 3, (short) -1, (byte) 2, (byte) 5, "hello".getBytes("UTF-8"));
        endRecording(out);
        // The length is taken before the append, so any change made by opening in append mode and
        // closing shows up.
        long length = file.length();

        VCRFile vcr = new VCRFile(file);
        // Opened for appending and closed at once, with no entry written in between.
        vcr.open('a');
        vcr.close();

        assertTrue(file.exists());
        assertEquals(length, file.length());
    }

    /** Writes a version 1.3 header whose last entry is at 900, with no annotations or marks. */
    private static DataOutputStream startRecording(File file) throws Exception
    {
        // The temporary file is removed when the JVM exits.
        file.deleteOnExit();
        DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
        out.writeInt(VCRFile.VCR_TAG);
        out.writeInt(VCRFile.VCR_VER_13);
        out.writeLong(900);  // time of the last entry
        out.writeLong(0);    // no annotations
        out.writeInt(0);     // no index marks
        return out;
    }

    /** Ends the recording with the disconnect marker at 900. */
    private static void endRecording(DataOutputStream out) throws Exception
    {
        // The marker entry is its own magic number, the time and the marker byte; closing the
        // stream flushes the file before it is read.
        out.writeInt(VCRFile.VCR_MAGIC_MRK);
        out.writeLong(900);
        out.writeByte(VCRFile.VCR_DISCONNECT);
        out.close();
    }

    private static void writeMessage(DataOutputStream out, long at, short src, short dst,
        byte chnl, byte cmd, byte[] body) throws Exception
    {
        out.writeInt(VCRFile.VCR_MAGIC_MSG);
        out.writeLong(at);
        out.writeShort(src);
        out.writeShort(dst);
        // This short is written as 0 and is not checked by assertMessage.
        out.writeShort(0);
        out.writeByte(chnl);
        out.writeByte(cmd);
        // The length precedes the body, so the body's size is known before its bytes.
        out.writeInt(body.length);
        out.write(body);
    }

    private static void assertMessage(MessageEvent msg, short src, short dst, byte chnl,
        byte cmd, byte[] body) throws Exception
    {
        assertEquals(src, msg.getSourceAddress());
        assertEquals(dst, msg.getDestinationAddress());
        assertEquals(chnl, msg.getChannel());
        assertEquals(cmd, msg.getCommand());
        DataInputStream in = msg.read();
        // available must equal the body length, so the message carries no byte beyond the body.
        assertEquals(body.length, in.available());
        byte[] got = new byte[body.length];
        in.readFully(got);
        assertArrayEquals(body, got);
    }

    /**
     * A download that breaks off midway is not reported as complete: the URL buffer tells its
     * fill error listeners, and sends no completion event.
     */
    @Test
    public void aBrokenDownloadIsToldAsAFillErrorNotAsDone() throws Exception
    {
        // The latch holds back the stream's failure until the error listener is added below.
        // Without it, the error could be raised before anything listens for it.
        final CountDownLatch listening = new CountDownLatch(1);
        final BlockingQueue<String> told = new LinkedBlockingQueue<String>();
        // A custom handler serves the cut: URL from memory, so no network or file is involved.
        URL url = new URL(null, "cut:recording", new URLStreamHandler()
        {
            protected URLConnection openConnection(URL u)
            {
                return new URLConnection(u)
                {
                    public void connect()
                    {
                    }

                    public InputStream getInputStream()
                    {
                        return new InputStream()
                        {
                            private int sent = 0;

                            public int read() throws IOException
                            {
                                // The first four reads return 'x'; the fifth waits for the latch
                                // and then throws, so the download breaks after four bytes.
                                if (sent++ < 4)
                                    return 'x';
                                try
                                {
                                    // An interrupt only ends the wait; the read throws either way.
                                    listening.await();
                                }
                                catch (InterruptedException ex)
                                {
                                }
                                throw new IOException("Connection reset");
                            }
                        };
                    }
                };
            }
        });
        RandomAccessURL buffer = new RandomAccessURL(url, new BufferFillListener()
        {
            public void onBufferWrite(BufferFillEvent ev)
            {
            }

            // Completion is queued as well, so a broken download reported as done would put "done"
            // first and fail the check.
            public void onBufferDone(BufferFillEvent ev)
            {
                told.add("done");
            }

            public void onBufferReset(BufferFillEvent ev)
            {
            }
        });
        buffer.addURLFillErrorListener(ev -> told.add("error"));
        // Released only once the error listener is in place.
        listening.countDown();

        // The first event told must be the error; a null after 5 seconds also fails.
        assertEquals("error", told.poll(5, TimeUnit.SECONDS));
        buffer.close();
    }
}

/*
 * Encodes display-server packets with ContentCaptureIOPacketUtils and plays them to MRFClientApp
 * over a local socket, one write per chunk with a pause after each. This lets a single frame
 * arrive in pieces. record accepts the app's connection, closes it after the last chunk, waits for
 * the app to end and reads the .mrf file back without its header. The tests check the fields of
 * image, duplicate-tile and index-mark records, a payload over 32K bytes, and input whose leading
 * length frames no command.
 */
package com.dormelio.groupware.module.contentcapture.mrfclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.dormelio.contentcapture.ContentCaptureIOPacketUtils;
import com.dormelio.mediastream.MRFDuplicateTiles;
import com.dormelio.mediastream.MRFHeader;
import com.dormelio.mediastream.MRFImageData;
import com.dormelio.mediastream.MRFIndexMark;
import com.dormelio.mediastream.MRFPacket;
import com.dormelio.mediastream.MRFUnknown;
import com.dormelio.mediastream.MRFile;

import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The display server's tile packets as MRFClientApp records them: frames split across reads,
 * tiles and their duplicates, an index mark, and a length that frames nothing.
 */
public class TilePacketTest
{
    /**
     * A three-byte image for tile 5 of feed 2 at time 70, shared by two tests.
     */
    private final byte[] tile = ContentCaptureIOPacketUtils.encodeImageData(new byte[] { 1, 2, 3 }, 5,
        (short) 2, 70);

    @Test
    public void aTileAndItsDuplicatesAreRecordedWhenTheirFramesComeInPieces() throws Exception
    {
        byte[] duplicates = ContentCaptureIOPacketUtils.encodeDuplicateTileDefinition((short) 2, 5,
            Arrays.asList(6, 7), 70);

        // The tile goes in one write and the duplicate definition in two, split after its fourth
        // byte, so the app must join a frame read in pieces. Exactly two records must result.
        List<MRFPacket> records = record(tile, Arrays.copyOf(duplicates, 4),
            Arrays.copyOfRange(duplicates, 4, duplicates.length));

        assertEquals(2, records.size());
        MRFImageData data = (MRFImageData) records.get(0);
        assertEquals(2, data.getFeedIdx());
        assertEquals(5, data.getTileNumber());
        assertEquals(70, data.getTime());
        assertArrayEquals(new byte[] { 1, 2, 3 }, data.getCompressedImageData());
        MRFDuplicateTiles copies = (MRFDuplicateTiles) records.get(1);
        assertEquals(5, copies.getMasterTile());
        assertArrayEquals(new short[] { 6, 7 }, copies.getDuplicateTiles());
    }

    @Test
    public void aTileOfMoreThan32KBytesIsReadBack() throws Exception
    {
        // 40000 bytes is more than a signed 16-bit length holds; setting the last byte makes a
        // truncated read differ from the original.
        byte[] image = new byte[40000];
        image[39999] = 9;

        List<MRFPacket> records = record(ContentCaptureIOPacketUtils.encodeImageData(image, 5, (short) 2, 70));

        assertArrayEquals(image, ((MRFImageData) records.get(0)).getCompressedImageData());
    }

    @Test
    public void aLengthThatHoldsNoCommandDropsTheUnframedData() throws Exception
    {
        // The bytes 0 and 2 go ahead of a whole tile in one write; nothing at all may be recorded,
        // not even that tile.
        byte[] noCommand = { 0, 2 };
        byte[] both = Arrays.copyOf(noCommand, 2 + tile.length);
        System.arraycopy(tile, 0, both, 2, tile.length);

        assertEquals("[]", record(both).toString());
    }

    /**
     * Serves the chunks, one write each, to MRFClientApp, closes, and reads back what it recorded
     * besides the header.
     */
    private static List<MRFPacket> record(byte[]... chunks) throws Exception
    {
        File mrf = new File(Files.createTempDirectory("tiles").toFile(), "tiles.mrf");
        Thread recording;
        // The test listens and the app connects out through -port; the accepted socket plays the
        // display server.
        try (ServerSocket server = new ServerSocket(0))
        {
            MRFClientApp app = MRFClientApp.getInstance(new String[] { "-port", "" + server.getLocalPort(),
                "-path", mrf.getPath() });
            recording = new Thread(app::start);
            recording.start();
            try (Socket display = server.accept())
            {
                OutputStream out = display.getOutputStream();
                for (byte[] chunk : chunks)
                {
                    out.write(chunk);
                    out.flush();
                    // The pause lets each chunk tend to arrive as its own read.
                    Thread.sleep(300);
                }
            }
        }
        // Closing the socket and the server must end the app within 10 seconds.
        recording.join(10000);
        assertFalse("the recording ends when the display server closes", recording.isAlive());

        List<MRFPacket> records = new ArrayList<MRFPacket>();
        MRFile file = new MRFile(mrf);
        for (MRFPacket p = file.getPacket(); p != null; p = file.getPacket())
        {
            if (!(p instanceof MRFHeader))
                records.add(p);
        }
        return records;
    }

    @Test
    public void aDuplicateDefinitionWithNoDuplicatesKeepsItsMasterTile() throws Exception
    {
        List<MRFPacket> records = record(ContentCaptureIOPacketUtils.encodeDuplicateTileDefinition((short) 2, 5,
            Arrays.asList(), 70));

        MRFDuplicateTiles copies = (MRFDuplicateTiles) records.get(0);
        assertEquals(5, copies.getMasterTile());
        // An empty list still yields a record with master tile 5 and no duplicates.
        assertArrayEquals(new short[0], copies.getDuplicateTiles());
    }

    @Test
    public void anIndexMarkIsRecordedAsAnIndexMark() throws Exception
    {
        List<MRFPacket> records = record(ContentCaptureIOPacketUtils.encodeIndexMark("Intro", "chapter", "", 70));

        // The reader returns the mark as an MRFUnknown carrying the index-mark type; its payload
        // is parsed with MRFIndexMark to check the fields.
        assertEquals(MRFPacket.MRF_INDEX_MARK, records.get(0).getPacketType());
        MRFIndexMark mark = new MRFIndexMark(((MRFUnknown) records.get(0)).getPayload());
        assertEquals("Intro", mark.getModName());
        assertEquals("chapter", mark.getKind());
    }
}

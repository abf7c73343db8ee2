/*
 * Starts a member with -displayserver on a free port and registers text and image feeds through
 * the injected ContentCapture. MRFClientApp then runs on its own thread and records the named
 * feeds into an .mrf file, which MRFile reads back packet by packet. Other tests check parts of
 * the same capture path without a recorder: a module's second feed reusing the first feed's module
 * index, tile compression round trips, binding a component to a registered feed, and session time
 * when the base time is zero.
 */
package com.dormelio.groupware.module.contentcapture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dormelio.contentcapture.ContentCapture;
import com.dormelio.contentcapture.ContentCaptureProvider;
import com.dormelio.groupware.module.contentcapture.mrfclient.MRFClientApp;
import com.dormelio.groupware.participant.module.ModuleSession;
import com.dormelio.mediastream.MRFFeed;
import com.dormelio.mediastream.MRFHeader;
import com.dormelio.mediastream.MRFImageData;
import com.dormelio.mediastream.MRFPacket;
import com.dormelio.mediastream.MRFTextData;
import com.dormelio.mediastream.MRFile;
import com.dormelio.mediastream.imageprocessing.ImageUtilities;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * A member started with -displayserver serves its feeds; MRFClientApp, started as from the
 * command line, records the feeds it names into an .mrf file until the member's program ends.
 */
public class DisplayServerTest
{
    @Test
    public void mrfClientAppRecordsTheNamedFeedsOfTheDisplayServer() throws Exception
    {
        // freePort closes its socket before returning, so the member can bind that number through
        // -serverport.
        int port = freePort();
        ModuleSession session = new ModuleSession("capture");
        session.joinWithModules("alice", "Participant", "-displayserver", "-serverport", "" + port,
            "-imagesize", "320,240");
        ContentCapture capture = session.injector.getInstance(ContentCaptureProvider.class).get();

        // the modules register their feeds as the chat, caption and whiteboard do
        ImageIcon icon = new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB));
        CountDownLatch subscribed = new CountDownLatch(1);
        // The callback passed third counts the latch down when it runs. The test waits on that
        // latch below, so the chat text is set only after the recorder has subscribed.
        ContentCapture chat = capture.registerTextModule("Chat", "Chat", s -> subscribed.countDown(), null,
            icon, (byte) 4, (byte) 60);
        // Caption is registered but left out of -feeds, so its absence from the recorded feed list
        // shows that the recorder takes only the named feeds.
        capture.registerTextModule("Caption", "Caption", null, null, icon, (byte) 4, (byte) 60);
        AtomicBoolean drawn = new AtomicBoolean();
        // The board paints white everywhere, plus a black 80 by 60 rectangle at 40,40 once drawn
        // is set. A tile taken from inside that rectangle then has a black centre.
        JPanel board = new JPanel()
        {
            protected void paintComponent(Graphics g)
            {
                g.setColor(Color.WHITE);
                g.fillRect(0, 0, getWidth(), getHeight());
                g.setColor(Color.BLACK);
                if (drawn.get())
                    g.fillRect(40, 40, 80, 60);
            }
        };
        // The frame is shown and the image module registered on the Swing thread, with the board
        // as the captured component.
        SwingUtilities.invokeAndWait(() -> {
            JFrame frame = new JFrame("board");
            frame.add(board);
            frame.setSize(320, 240);
            frame.setVisible(true);
            capture.registerImageModule("Whiteboard", "Whiteboard", board, icon, (byte) 2, (byte) 20);
        });

        File mrf = new File(session.home, "capture.mrf");
        // -session Demo and -date 1000 come back as the header's recording name and time. -feeds
        // names the feeds in lower case, while the recorded names are Chat and Whiteboard.
        MRFClientApp app = MRFClientApp.getInstance(new String[] { "-host", "localhost", "-port", "" + port,
            "-path", mrf.getPath(), "-session", "Demo", "-width", "320", "-height", "240", "-date", "1000",
            "-feeds", "chat,whiteboard" });
        Thread recording = new Thread(app::start);
        recording.start();
        // Waits at most 20 seconds; a false result fails the test with this message.
        assertTrue("the chat feed is subscribed", subscribed.await(20, TimeUnit.SECONDS));
        chat.setText((short) 2, "hello class");
        // the board is drawn on, as on the whiteboard
        drawn.set(true);
        SwingUtilities.invokeAndWait(board::repaint);
        // A fixed pause so the text and the repainted tiles reach the recorder before the session
        // closes.
        Thread.sleep(2000);

        // the member's program ends: the display server closes and the file is complete
        session.close();
        // Waits up to 20 seconds for the recording thread to finish after the display server
        // closes.
        recording.join(20000);

        MRFile file = new MRFile(mrf);
        List<String> feeds = new ArrayList<String>();
        List<String> texts = new ArrayList<String>();
        boolean dark = false;
        MRFHeader header = null;
        // Only the first header is kept; feed names, texts and image tiles are gathered in file
        // order.
        for (MRFPacket p = file.getPacket(); p != null; p = file.getPacket())
        {
            if (p instanceof MRFHeader && header == null)
                header = (MRFHeader) p;
            else if (p instanceof MRFFeed)
                feeds.add(((MRFFeed) p).getFeedName());
            else if (p instanceof MRFTextData)
                texts.add(((MRFTextData) p).getText());
            else if (p instanceof MRFImageData)
            {
                BufferedImage tile = toImage(((MRFImageData) p).getTileImage());
                // Each tile is drawn into a 16 by 16 RGB image and its centre pixel is read with
                // alpha masked off. dark becomes true once any tile is pure black there.
                dark |= (tile.getRGB(8, 8) & 0xFFFFFF) == 0;
            }
        }
        assertEquals("Demo", header.getRecordingName());
        assertEquals(1000, header.getTime());
        // Exactly these two feeds must be recorded, in this order.
        assertEquals("[Chat, Whiteboard]", feeds.toString());
        assertEquals("[hello class]", texts.toString());
        assertTrue("the whiteboard's black rectangle is in its tiles", dark);
    }

    /** A module's second feed is announced under the index its module was given with the first. */
    @Test
    public void aSecondFeedOfAModuleTakesTheModulesIndex() throws Exception
    {
        int port = freePort();
        ModuleSession session = new ModuleSession("modules");
        session.joinWithModules("alice", "Participant", "-displayserver", "-serverport", "" + port);
        ContentCapture capture = session.injector.getInstance(ContentCaptureProvider.class).get();
        ImageIcon icon = new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB));

        ContentCapture first = capture.registerTextModule("Notes", "Notes", null, null, icon, (byte) 4, (byte) 60);
        // Same module name as the first registration, with a different feed name.
        ContentCapture second = capture.registerTextModule("Notes", "Notes#2", null, null, icon, (byte) 4, (byte) 60);
        session.close();

        // The indexes are read through the implementation class, so the provider must return
        // ContentCaptureImpl objects for these casts to succeed.
        assertNotNull(((ContentCaptureImpl) first).getModuleIndex());
        assertEquals(((ContentCaptureImpl) first).getModuleIndex(), ((ContentCaptureImpl) second).getModuleIndex());
    }

    /** A tile of noisy pixels, which deflate cannot shrink, comes back whole from its compressed data. */
    @Test
    public void aNoisyTileSurvivesItsCompression()
    {
        // Seed 1 gives the same pixels on every run; random values leave deflate nothing to
        // shrink.
        int[] pixels = new int[16 * 16];
        Random noise = new Random(1);
        for (int i = 0; i < pixels.length; i++)
            pixels[i] = noise.nextInt();

        byte[] compressed = ImageUtilities.compressTileData(pixels).getCompressedTile();

        assertArrayEquals(pixels, ImageUtilities.decompressTileData(compressed));
    }

    private static BufferedImage toImage(java.awt.Image image)
    {
        // A new TYPE_INT_RGB image starts all black; drawing the tile over it makes its pixels
        // readable through getRGB.
        BufferedImage b = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        b.getGraphics().drawImage(image, 0, 0, null);
        return b;
    }

    /** A port that no one listens on at the moment. */
    private static int freePort() throws Exception
    {
        // Binding port 0 asks the system for a free port; try-with-resources closes the socket
        // before the number is returned.
        try (ServerSocket free = new ServerSocket(0))
        {
            return free.getLocalPort();
        }
    }

    /** A captured tile still shows its pixels once it has been compressed for sending. */
    @Test
    public void aTileShowsItsImageAfterItsCompression() throws Exception
    {
        int[] pixels = new int[16 * 16];
        // Every pixel is opaque 0xFF336699; the check below masks off alpha and expects 0x336699
        // at the centre.
        java.util.Arrays.fill(pixels, 0xFF336699);
        com.dormelio.contentcapture.CaptureTile tile = new com.dormelio.contentcapture.CaptureTile(0, 0, 0);
        tile.setTileData(pixels, 16, 16);

        // The result is discarded; the call matters because the tile's image is read only after
        // compression.
        tile.getCompressedTile();

        assertEquals(0x336699, toImage(tile.getTileImage()).getRGB(8, 8) & 0xFFFFFF);
    }

    /** A container bound by name to a feed already registered is bound to that feed. */
    @Test
    public void aContainerBoundToARegisteredFeedFindsIt() throws Exception
    {
        ModuleSession session = new ModuleSession("binding");
        session.joinWithModules("alice", "Participant", "-displayserver", "-serverport", "" + freePort());
        ContentCapture capture = session.injector.getInstance(ContentCaptureProvider.class).get();
        ImageIcon icon = new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB));
        boolean[] bound = new boolean[1];
        SwingUtilities.invokeAndWait(() -> {
            capture.registerImageModule("Slides", "Slides", new JPanel(), icon, (byte) 2, (byte) 20);
            // The lambda cannot assign a local variable, so the result comes out through a
            // one-element array.
            bound[0] = capture.bindImageComponent("Slides", "Slides", new JPanel());
        });
        session.close();

        assertTrue(bound[0]);
    }

    /** Without a time API the session time counts from the first call, which is no clock reading. */
    @Test
    public void theFirstSessionTimeWithoutATimeApiCountsFromZero() throws Exception
    {
        java.lang.reflect.Field baseTime = ContentCaptureImpl.class.getDeclaredField("baseTime");
        baseTime.setAccessible(true);
        // Resets the static base time to 0, as before any call. A first sessionTime below 60000
        // shows the count starts at that call rather than at a clock reading.
        baseTime.set(null, 0L);

        assertTrue(new ContentCaptureImpl(null, null, null, null, null).sessionTime() < 60000);
    }
}

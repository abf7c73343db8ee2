/*
 * Drives an error report from a posted exception to the XML file kept by a local ConferenceServer.
 * ExTRA is pointed at the server's /extra/report URL with the QUERY policy. The test waits for the
 * query window, types a description into it and clicks Send through Swing. It then polls the open
 * windows for the JOptionPane that shows the server's reply and compares that reply and the stored
 * file with what was sent. tearDown stops the server, clears the property and disposes every
 * window, so no dialog carries over to the next test.
 */
package com.dormelio.extra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dormelio.stub.server.ConferenceServer;

import org.junit.After;
import org.junit.Test;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * After a failure the program offers an error report; the user describes what happened and
 * sends it; the report server's stand-in keeps the report's XML and answers with its serial, which
 * the program shows.
 */
public class ExTRATest
{
    /**
     * Stays null if the test fails before starting it, hence the check in tearDown.
     */
    private ConferenceServer server;

    @After
    public void tearDown() throws Exception
    {
        if (server != null)
            server.stop();
        System.clearProperty("server.reports");
        // Windows are disposed on the event thread, and invokeAndWait returns only once all of
        // them are gone.
        SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows())
                w.dispose();
        });
    }

    @Test
    public void reportCarriesTheExceptionAndTheUsersComment() throws Exception
    {
        File reports = Files.createTempDirectory("reports").toFile();
        System.setProperty("server.reports", reports.getPath());
        // Port 0 lets the server pick a free port, read back through getPort for the report URL.
        server = new ConferenceServer(0, reports);
        server.start();

        File settings = File.createTempFile("extra", ".properties");
        settings.deleteOnExit();
        ExTRA.init(ExTRATest.class, new URL("http://localhost:" + server.getPort()
            + "/extra/report"), "test");
        ExTRA.setPropertySaveFile(settings);
        // With QUERY, posting opens a QueryExTRA window instead of sending at once, which
        // waitForQuery depends on.
        ExTRA.setSendPolicy(ExTRA.SendPolicy.QUERY);
        ExTRA.addHeirarchy("com.dormelio");

        // A two-level cause chain, so the report must list both exception classes, outer first.
        ExTRA.postException("ExTRATest.save",
            new IllegalStateException("cannot save", new IOException("disk full")));

        QueryExTRA query = waitForQuery();
        SwingUtilities.invokeAndWait(() -> {
            // The first JTextArea found in the window is taken as the description field.
            find(query, JTextArea.class, null).setText("I saved my notes");
        });
        // invokeLater rather than invokeAndWait, so the test thread is not held if the click opens
        // a modal dialog that waits on the event thread.
        SwingUtilities.invokeLater(() -> find(query, AbstractButton.class, "Send").doClick());

        // The stand-in's answer, the report's serial, is what the program shows.
        String shown = waitForSentMessage();
        File[] kept = reports.listFiles();
        assertEquals("one report reaches the stand-in's folder", 1, kept.length);
        // The serial is every digit in the file name; a name such as r12.xml gives 12.
        String serial = kept[0].getName().replaceAll("\\D", "");
        assertEquals("The error report was sent. Its number is " + serial + ".", shown);
        String report = new String(Files.readAllBytes(kept[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(report, report.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<ExTRA version=\"1.1\">\n"));
        assertTrue(report, report.contains("    <description>\n        I saved my notes\n"
            + "    </description>\n"));
        assertTrue(report, report.contains("    <exception>\n        java.lang.IllegalStateException\n"
            + "        java.io.IOException\n    </exception>\n"));
        assertTrue(report, report.contains("    <source>\n        ExTRATest.save\n    </source>\n"));
        assertTrue(report, report.contains("java.lang.IllegalStateException: cannot save"));
        assertTrue(report, report.contains("java.io.IOException: disk full"));
        assertTrue(report, report.endsWith("</ExTRA>\n"));
        // Sending must leave the policy as it was set.
        assertEquals(ExTRA.SendPolicy.QUERY, ExTRA.getSendPolicy());
    }

    private static String waitForSentMessage() throws InterruptedException
    {
        // 300 rounds of 100 ms give the program about 30 seconds.
        for (int i = 0; i < 300; i++)
        {
            for (Window w : Window.getWindows())
            {
                // Only showing windows count, since disposed windows can still appear in
                // getWindows.
                JOptionPane pane = w.isShowing() ? find(w, JOptionPane.class, null) : null;
                // getMessage returns an Object; valueOf turns it into text, and null into "null".
                if (pane != null)
                    return String.valueOf(pane.getMessage());
            }
            Thread.sleep(100);
        }
        throw new AssertionError("the program showed no answer from the report's receiver");
    }

    private static QueryExTRA waitForQuery() throws InterruptedException
    {
        for (int i = 0; i < 300; i++)
        {
            for (Window w : Window.getWindows())
            {
                if (w instanceof QueryExTRA && w.isShowing())
                    return (QueryExTRA) w;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no error report window opened");
    }

    /**
     * Depth-first search that returns the first match in component order, or null. A non-null text
     * is only valid with a button type, because the match casts to AbstractButton to read the
     * label.
     */
    private static <T extends Component> T find(Container root, Class<T> type, String text)
    {
        for (Component c : root.getComponents())
        {
            if (type.isInstance(c)
                && (text == null || text.equals(((AbstractButton) c).getText())))
                return type.cast(c);
            if (c instanceof Container)
            {
                T found = find((Container) c, type, text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }
}

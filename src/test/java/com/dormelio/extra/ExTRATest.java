package com.dormelio.extra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * After a failure the program offers an error report; the user describes what happened and
 * sends it, and the report server receives the report as XML.
 */
public class ExTRATest
{
    private HttpServer server;

    @After
    public void tearDown() throws Exception
    {
        if (server != null)
            server.stop(0);
        SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows())
                w.dispose();
        });
    }

    @Test
    public void reportCarriesTheExceptionAndTheUsersComment() throws Exception
    {
        BlockingQueue<String> received = new LinkedBlockingQueue<String>();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/extra", exchange -> {
            String request = exchange.getRequestMethod() + "\n"
                + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] serial = "R-17\n".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, serial.length);
            exchange.getResponseBody().write(serial);
            exchange.close();
            received.add(request);
        });
        server.start();

        File settings = File.createTempFile("extra", ".properties");
        settings.deleteOnExit();
        ExTRA.init(ExTRATest.class, new URL("http://localhost:" + server.getAddress().getPort()
            + "/extra"), "test");
        ExTRA.setPropertySaveFile(settings);
        ExTRA.setSendPolicy(ExTRA.SendPolicy.QUERY);
        ExTRA.addHeirarchy("com.dormelio");

        ExTRA.postException("ExTRATest.save",
            new IllegalStateException("cannot save", new IOException("disk full")));

        QueryExTRA query = waitForQuery();
        SwingUtilities.invokeAndWait(() -> {
            find(query, JTextArea.class, null).setText("I saved my notes");
        });
        SwingUtilities.invokeLater(() -> find(query, AbstractButton.class, "Send").doClick());

        String report = received.poll(30, TimeUnit.SECONDS);
        assertNotNull("the report reaches the server", report);
        assertTrue(report, report.startsWith("PUT\n<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<ExTRA version=\"1.1\">\n"));
        assertTrue(report, report.contains("    <description>\n        I saved my notes\n"
            + "    </description>\n"));
        assertTrue(report, report.contains("    <exception>\n        java.lang.IllegalStateException\n"
            + "        java.io.IOException\n    </exception>\n"));
        assertTrue(report, report.contains("    <source>\n        ExTRATest.save\n    </source>\n"));
        assertTrue(report, report.contains("java.lang.IllegalStateException: cannot save"));
        assertTrue(report, report.contains("java.io.IOException: disk full"));
        assertTrue(report, report.endsWith("</ExTRA>\n"));
        assertEquals(ExTRA.SendPolicy.QUERY, ExTRA.getSendPolicy());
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

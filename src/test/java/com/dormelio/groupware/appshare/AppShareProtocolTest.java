/*
 * Checks AppShare messages by encoding each one into bytes and constructing it again, and checks
 * the ProtocolWindow flow control. wire joins encode and construct so that each assertion shows a
 * field survived the trip. Message handlers are dynamic proxies: one records the methods called,
 * and recorder keeps what sendMessage is given. The window tests reset a window to 1000 and then
 * drive transmit, acknowledge or receive.
 */
package com.dormelio.groupware.appshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.util.I18nMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The host's side of a share's messages: what a viewer reads of the START a
 * host sends, and the transmit window that the viewers' acknowledgements
 * keep open.
 */
public class AppShareProtocolTest
{
    /**
     * The command is taken from the original message and passed alongside the stream, which holds
     * only what encode wrote. The handler goes to the new message for dispatch and for the
     * acknowledgements that receive sends.
     */
    private static AppShareMessage wire(AppShareMessage msg, AppShareMessageHandler handler) throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        msg.encode(new DataOutputStream(bytes));
        return AppShareMessage.construct(msg.getCommand(),
            new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), handler);
    }

    /** A handler that keeps what it is asked to send. */
    private static AppShareMessageHandler recorder(final List<ChannelDataEvent> sent)
    {
        // Every proxied call returns null; only sendMessage arguments are kept.
        return (AppShareMessageHandler) Proxy.newProxyInstance(AppShareMessageHandler.class.getClassLoader(),
            new Class[] { AppShareMessageHandler.class }, (proxy, method, args) -> {
                if (method.getName().equals("sendMessage"))
                    sent.add((ChannelDataEvent) args[0]);
                return null;
            });
    }

    @Test
    public void aViewerReadsTheHostsStart() throws Exception
    {
        AppShareMessage.Start start =
            new AppShareMessage.Start(2, 3, 20480, 8192, 1280, 1024, (short) 0x2108, new I18nMessage(null, "Desktop"));
        // The read-back area's y is 32 and its w is 640, which puts those third and fourth among
        // addAOI's arguments.
        start.addAOI(0, 16, 32, 640, 480);

        AppShareMessage.Start read = (AppShareMessage.Start) wire(start, null);

        assertEquals(2, read.getFormat());
        assertEquals(20480, read.getCacheSize());
        assertEquals(8192, read.getWindowSize());
        assertEquals(1280, read.getWidth());
        assertEquals(1024, read.getHeight());
        assertEquals(1, read.getNumAOI());
        assertEquals(640, read.getAOI(0).w);
        assertEquals(32, read.getAOI(0).y);
    }

    @Test
    public void aRefusedStartCarriesItsReason() throws Exception
    {
        // The two-number constructor gives a granted acknowledgement whose window is 4000; the
        // String constructor gives a refusal carrying that reason.
        AppShareMessage.StartAck granted = (AppShareMessage.StartAck) wire(new AppShareMessage.StartAck(100, 4000), null);
        AppShareMessage.StartAck refused = (AppShareMessage.StartAck) wire(new AppShareMessage.StartAck("busy"), null);

        assertTrue(granted.isGranted());
        assertEquals(4000, granted.getWindowSize());
        assertFalse(refused.isGranted());
        assertEquals("busy", refused.getReason());
    }

    @Test
    public void aViewerIsToldOfTheHostsNewResolution() throws Exception
    {
        final List<String> calls = new ArrayList<String>();
        AppShareMessageHandler handler = (AppShareMessageHandler) Proxy.newProxyInstance(
            AppShareMessageHandler.class.getClassLoader(), new Class[] { AppShareMessageHandler.class },
            (proxy, method, args) -> { calls.add(method.getName()); return null; });

        // Calling dispatch on the constructed message must reach the handler's
        // handleResolutionChange.
        wire(new AppShareMessage.ResolutionChange(1600, 1200), handler).dispatch();

        assertTrue(calls.contains("handleResolutionChange"));
    }

    @Test
    public void theHostsWindowClosesUntilAcknowledged()
    {
        ProtocolWindow window = new ProtocolWindow();
        window.reset(1000);

        // With a window of 1000, 600 bytes fit; another 600 would make 1200, so transmit refuses
        // it. Acknowledging the 600 reopens the window.
        assertTrue(window.transmit(new AppShareMessage.ScreenData(new byte[600])));
        assertFalse(window.transmit(new AppShareMessage.ScreenData(new byte[600])));
        assertTrue(window.acknowledge(new AppShareMessage.ScreenDataAck(600)));
        // An acknowledgement of more than was sent is held at what was sent.
        window.acknowledge(new AppShareMessage.ScreenDataAck(5000));
        assertEquals(0, window.getSpan());
    }

    @Test
    public void aViewerAcknowledgesOncePastHalfItsWindow() throws Exception
    {
        List<ChannelDataEvent> sent = new ArrayList<ChannelDataEvent>();
        AppShareMessageHandler handler = recorder(sent);
        ProtocolWindow window = new ProtocolWindow();
        window.reset(1000);

        // After 400 of 1000 bytes no acknowledgement is sent. A further 200 makes 600, past half
        // the window, so exactly one is sent: command 12, carrying the 600 received as an unsigned
        // short.
        window.receive(wire(new AppShareMessage.ScreenData(new byte[400]), handler));
        assertEquals(0, sent.size());
        window.receive(wire(new AppShareMessage.ScreenData(new byte[200]), handler));

        assertEquals(1, sent.size());
        assertEquals(12, sent.get(0).getCommand());
        assertEquals(600, sent.get(0).read().readUnsignedShort());
    }
}

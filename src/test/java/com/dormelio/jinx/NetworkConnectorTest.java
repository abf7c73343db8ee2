/*
 * Runs a pair of transceivers over a real loopback socket pair, and checks a tunnelled endpoint
 * listener's accept timeout. In the first test a connector wraps each transceiver. A message
 * handed to the sending connector must come out of the receiving connector's listener. The
 * listener passes the body, sender and command back to the test thread through a queue.
 */
package com.dormelio.jinx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dormelio.net.EndpointListener;
import com.dormelio.net.ProxyEndpoint;

import java.io.DataInputStream;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class NetworkConnectorTest
{
    /**
     * A message of 500 bytes or more leaves a connector as 500-byte segments and reaches the
     * connector at the other end of the link as the one message it was, on its channel, with its
     * command and sender.
     */
    @Test
    public void longMessageIsSegmentedAndReassembled() throws Exception
    {
        // A one-shot server yields a connected socket pair; it is closed once the far end is
        // accepted, as no second link is needed.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Socket near = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
        Socket far = server.accept();
        server.close();

        NetworkTransceiver sending = new NetworkTransceiver();
        NetworkTransceiver receiving = new NetworkTransceiver();
        sending.connect(new ProxyEndpoint(near), (short) 5, "sender", 1000000, 1000000);
        receiving.connect(new ProxyEndpoint(far), (short) 0, "receiver", 1000000, 1000000);

        NetworkConnector from = new NetworkConnector();
        NetworkConnector to = new NetworkConnector();
        from.setTransceiver(sending);
        to.setTransceiver(receiving);

        final BlockingQueue<Object[]> received = new LinkedBlockingQueue<Object[]>();
        // Registered for 3 only, so the message is seen only if it arrives under that value.
        to.addMessageListener((byte) 3, new MessageListener()
        {
            public void onMessage(MessageEvent e)
            {
                try
                {
                    DataInputStream in = e.read();
                    byte[] body = new byte[in.available()];
                    in.readFully(body);
                    received.add(new Object[] {body, e.getSourceAddress(), e.getCommand()});
                }
                catch (Exception ex)
                {
                    // A failure is queued as a one-element array, which ends the wait at once and
                    // fails the length check instead of waiting out the timeout.
                    received.add(new Object[] {ex});
                }
            }

            public void onTransmitStatus(TransmitStatusEvent e)
            {
            }
        });
        sending.enable();
        receiving.enable();

        // 1234 bytes make segments of 500, 500 and 234; the i * 7 pattern makes a lost or
        // misordered segment show in the comparison.
        byte[] body = new byte[1234];
        for (int i = 0; i < body.length; i++)
            body[i] = (byte) (i * 7);
        from.onMessage(MessageEvent.getInstance(this, (short) 5, (short) 0, (short) 0,
            (byte) 2, (byte) 3, (byte) 9, body));

        Object[] got = received.poll(10, TimeUnit.SECONDS);
        // Both links are closed before the checks, so a failed assertion leaves no connection
        // open.
        sending.disconnect((byte) 1);
        receiving.disconnect((byte) 1);

        assertTrue("message not delivered", got != null && got.length == 3);
        assertArrayEquals(body, (byte[]) got[0]);
        assertEquals((short) 5, got[1]);
        assertEquals((byte) 9, got[2]);
        // Three 500-byte segments at least, after the bandwidth packet
        assertTrue(receiving.getStatistics().getPacketsIn() >= 4);
    }

    /**
     * A tunnelled listener counts its accept timeout in milliseconds, as a direct one does.
     */
    @Test(timeout = 10000, expected = InterruptedIOException.class)
    public void tunnelledListenerTimesOutInMilliseconds() throws Exception
    {
        EndpointListener listener =
            new EndpointListener("http", 0, 50, InetAddress.getLoopbackAddress());
        try
        {
            // With no client, accept must fail after 100 milliseconds with InterruptedIOException.
            // If the timeout were counted in seconds, the wait would last 100 seconds and the
            // 10-second test timeout would fail it.
            listener.setSoTimeout(100);
            listener.accept();
        }
        finally
        {
            listener.closeForce();
        }
    }
}

/*
 * Checks how handshake replies are parsed and how the dialer reacts to them, against a scripted
 * server on the loopback interface. Script binds a free port and starts at once, so dial can
 * connect to it. It accepts one link, skips the client's 16-byte hello and answers "200 OK" in
 * ASCII. Then, for each scripted reply, it reads one handshake line, records it in lines and
 * writes the reply. Handshake lines in both directions are two-byte characters ended by '\n'.
 */
package com.dormelio.jinx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.dormelio.jinx.client.Caller;
import com.dormelio.jinx.client.Dialer;
import com.dormelio.jinx.client.DirectCaller;
import com.dormelio.jinx.client.JinxTimeoutException;
import com.dormelio.jinx.client.SimpleClientAuthenticator;
import com.dormelio.util.URLString;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

public class AuthResponseTest
{
    /** A reply is a three-digit code, a blank and a message; 2xx is success and 4xx error. */
    @Test
    public void parsesEachReplyCodeOfTheHandshake()
    {
        // The expected flags come from the hundreds digit. 302 / 100 is 3, so 302 must be neither
        // success nor error, while 404 / 100 is 4 and must be an error.
        int[] codes = {200, 201, 202, 301, 302, 303, 402, 403, 404, 405, 406, 407, 408, 409, 410};
        for (int code : codes)
        {
            AuthResponse resp = new AuthResponse(code + " reply " + code);
            assertEquals(code, resp.getResponseCode());
            assertEquals("reply " + code, resp.getResponseMessage());
            assertEquals(code / 100 == 2, resp.isSuccess());
            assertEquals(code / 100 == 4, resp.isError());
        }
        // The message is whatever follows the code and the blank, even when it is all digits.
        assertEquals("12", new AuthResponse("201 12").getResponseMessage());
        // Anything else is undecipherable, and kept whole as the message
        for (String bad : new String[] {"", "20", "200", "2x0 OK", "200-OK"})
        {
            // None of these inputs has three digits followed by a blank, so each must give the
            // undecipherable code and keep the input as its message.
            AuthResponse resp = new AuthResponse(bad);
            assertEquals(AuthResponse.UNDECIPHERABLE_RESPONSE, resp.getResponseCode());
            assertEquals(bad, resp.getResponseMessage());
        }
    }

    /**
     * The dialer answers 200, 301, 302 with its protocol, name and response, and takes the
     * address from 201.
     */
    @Test
    public void handshakeTakesTheAddress() throws Exception
    {
        // Each reply answers the line the client sent just before it: 200 answers the protocol
        // line, 301 the join, 302 the user name and 201 the response, whose 17 becomes the
        // address.
        Script server = new Script("200 OK", "301 login", "302 challenge", "201 17");
        NetworkTransceiver tx = dial(server);
        assertEquals(17, tx.getAddress());
        assertEquals("alice", tx.getName());
        // Disconnecting lets the script's read loop see the end of the stream and exit; join waits
        // up to 5 seconds for that before the recorded lines are checked.
        tx.enable();
        tx.disconnect((byte) 1);
        server.join(5000);
        assertEquals("[protocol jinx, join room, user alice, resp secret]", server.lines.toString());
    }

    /** Each error reply of the server ends the call with its own exception. */
    @Test
    public void errorRepliesEndTheCall() throws Exception
    {
        // Each error reply is the script's third, so it answers the user name line.
        Object[][] cases = {
            {"303 retry", JinxConnectionException.class},
            {"402 in use", JinxNameInUseException.class},
            {"403 denied", JinxAccessDeniedException.class},
            {"404 no room", JinxConferenceNotFoundException.class},
            {"405 too slow", JinxTimeoutException.class},
            {"406 server", JinxConnectionException.class},
            {"408 full", JinxAccessDeniedException.class},
            {"409 no protocol", JinxConnectionException.class},
            {"410 locked", JinxConferenceLockedException.class},
        };
        for (Object[] c : cases)
        {
            try
            {
                dial(new Script("200 OK", "301 login", (String) c[0]));
                fail(c[0] + " accepted");
            }
            catch (JinxConnectionException ex)
            {
                // The catch takes JinxConnectionException, so every expected class must be that
                // class or a subclass of it; the case text labels any mismatch.
                assertEquals((String) c[0], c[1], ex.getClass());
            }
        }
    }

    private static NetworkTransceiver dial(Script server) throws Exception
    {
        Dialer dialer = new Dialer();
        dialer.setURL(new URLString("jinx", "127.0.0.1", server.port, "/room"));
        dialer.setAuthenticator(new SimpleClientAuthenticator("alice", "secret"));
        dialer.setCallers(new Caller[] {new DirectCaller()});
        return dialer.connect();
    }

    /** A server that answers the hello, then each handshake line with the next reply. */
    private static class Script extends Thread
    {
        final int port;
        final List<String> lines = new CopyOnWriteArrayList<String>();
        private final ServerSocket socket;
        private final String[] replies;

        Script(String... replies) throws Exception
        {
            this.replies = replies;
            // Port 0 lets the system pick a free port, which is read back for the URL; binding to
            // loopback with a backlog of 1 admits only local callers.
            socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
            port = socket.getLocalPort();
            setDaemon(true);
            start();
        }

        public void run()
        {
            try
            {
                Socket s = socket.accept();
                InputStream in = s.getInputStream();
                OutputStream out = s.getOutputStream();
                // "JINX HELLO\0\n\r\n\r\n"
                for (int i = 0; i < 16; i++)
                    in.read();
                out.write("200 OK\r\n".getBytes("US-ASCII"));
                DataInputStream din = new DataInputStream(in);
                DataOutputStream dout = new DataOutputStream(out);
                for (String reply : replies)
                {
                    StringBuilder line = new StringBuilder();
                    // readChar takes two bytes per character, and the closing '\n' is consumed but
                    // not stored.
                    for (char c = din.readChar(); c != '\n'; c = din.readChar())
                        line.append(c);
                    lines.add(line.toString());
                    // Flushing sends the reply at once, since the client waits for it before
                    // writing its next line.
                    dout.writeChars(reply + "\n");
                    dout.flush();
                }
                // Keep the link open until the client hangs up
                while (in.read() >= 0)
                    ;
                s.close();
            }
            catch (Exception ex)
            {
            }
            finally
            {
                try { socket.close(); } catch (Exception ex) { }
            }
        }
    }
}

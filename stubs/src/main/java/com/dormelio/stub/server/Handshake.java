/*
 * Stand-in for the conference server, which is not in the repository: the
 * server's side of a new connection, as the client's Caller.sayHello and
 * Dialer.connect expect it. It also answers the session-manager form of an
 * address (an http address whose body's first line is the session address,
 * as OnlineModule.getSessionUrl reads it), and hands an http PUT, an error
 * report, to the ReportReceiver.
 */
package com.dormelio.stub.server;

import com.dormelio.net.Endpoint;
import com.dormelio.net.ProxyEndpoint;
import com.dormelio.util.Debug;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.Random;

/**
 * Runs the hello and the text handshake of one connection, then hands the
 * endpoint to its conference as a {@link NetworkMember}.
 */
class Handshake implements Runnable
{
    /** Read timeout during the handshake, as the client's own. */
    static final int TIMEOUT = 120000;
    /** Longest hello or http request head read. */
    static final int MAX_HEAD = 8192;

    private static final Random RANDOM = new Random();

    private final ConferenceServer server;
    private final Socket socket;
    private DataInputStream in;
    private DataOutputStream out;

    Handshake(ConferenceServer server, Socket socket)
    {
        this.server = server;
        this.socket = socket;
    }

    public void run()
    {
        Endpoint ep = new ProxyEndpoint(socket);
        Conference conf = null;
        String user = null;
        try
        {
            ep.setSoTimeout(TIMEOUT);
            InputStream istr = ep.getInputStream();
            OutputStream ostr = ep.getOutputStream();
            String head = readHead(istr);
            if (head.startsWith("GET "))
            {
                sessionAddress(head, ostr);
                ep.close();
                return;
            }
            if (head.startsWith("PUT "))
            {
                ReportReceiver.receive(head, istr, ostr);
                ep.close();
                return;
            }
            if (!head.startsWith("JINX HELLO"))
            {
                ep.closeForce();
                return;
            }
            ostr.write("200 OK\r\n".getBytes("US-ASCII"));
            ostr.flush();

            // From here on each line is UTF-16 characters ending in '\n'.
            in = new DataInputStream(istr);
            out = new DataOutputStream(ostr);
            String[] words = readLine().split(" ");
            if (!words[0].equals("protocol") || words.length < 2)
            {
                refuse(401, "Syntax error");
                return;
            }
            // "protocol 2.0 jinx device", or "protocol jinx" from older clients
            String protocol = words.length > 2 ? words[2] : words[1];
            if (!protocol.equals("jinx"))
            {
                refuse(409, "Protocol " + protocol + " is not available");
                return;
            }
            writeLine("200 OK");

            String line = readLine();
            short wanted = Conference.NONE;
            String confName;
            if (line.startsWith("join "))
                confName = line.substring(5);
            else if (line.startsWith("rejoin ") && line.indexOf('@') > 0)
            {
                wanted = Short.parseShort(line.substring(7, line.indexOf('@')));
                confName = line.substring(line.indexOf('@') + 1);
            }
            else
            {
                refuse(401, "Syntax error");
                return;
            }
            writeLine("301 User name");

            line = readLine();
            if (!line.startsWith("user "))
            {
                refuse(401, "Syntax error");
                return;
            }
            String name = line.substring(5);
            short addr;
            synchronized (server)
            {
                conf = server.getConference(confName);
                addr = conf.isLocked() ? Conference.LOCKED : conf.reserve(name, wanted);
            }
            if (addr == Conference.LOCKED)
            {
                refuse(410, confName + " is locked");
                return;
            }
            if (addr == Conference.NONE)
            {
                refuse(402, name + " is already in the conference");
                return;
            }
            user = name;
            writeLine("302 " + Long.toHexString(RANDOM.nextLong()));

            // The response is the password given at the client; with a session password set
            // (InviteService) only that one is accepted, else any.
            line = readLine();
            if (!line.startsWith("resp"))
            {
                refuse(401, "Syntax error");
                conf.cancel(user);
                return;
            }
            if (!InviteService.admits(line))
            {
                refuse(403, "Access denied");
                conf.cancel(user);
                return;
            }
            writeLine("201 " + addr);
            NetworkMember m = new NetworkMember(conf, name, addr, ep);
            user = null;
            conf.join(m);
        }
        catch (Exception ex)
        {
            Debug.message(this, "run", "Connection from " + socket.getRemoteSocketAddress() + " failed: " + ex);
            if (user != null)
                conf.cancel(user);
            ep.closeForce();
        }
    }

    /**
     * Reads the ASCII head of a connection, up to its empty line: the client's
     * hello, or an http request.
     */
    private String readHead(InputStream istr) throws IOException
    {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int c;
        int crlf = 0;
        while (crlf < 4 && head.size() < MAX_HEAD && (c = istr.read()) >= 0)
        {
            head.write(c);
            crlf = (c == (crlf % 2 == 0 ? '\r' : '\n')) ? crlf + 1 : (c == '\r' ? 1 : 0);
        }
        return head.toString("ISO-8859-1");
    }

    /**
     * Answers an http request for a session with that session's address on
     * this server: http://host:port/name gives jinx://host:port/name, host
     * being the one the request was sent to.
     */
    private void sessionAddress(String head, OutputStream ostr) throws IOException
    {
        String[] lines = head.split("\r\n");
        String path = lines[0].split(" ")[1];
        String host = socket.getLocalAddress().getHostAddress();
        for (int i = 1; i < lines.length; i++)
        {
            if (lines[i].toLowerCase().startsWith("host:"))
            {
                host = lines[i].substring(5).trim();
                int colon = host.lastIndexOf(':');
                if (colon > host.lastIndexOf(']'))
                    host = host.substring(0, colon);
            }
        }
        if (path.indexOf('?') >= 0)
            path = path.substring(0, path.indexOf('?'));
        String name = URLDecoder.decode(path.substring(path.lastIndexOf('/') + 1), "UTF-8");
        String status = "200 OK";
        String body = "jinx://" + host + ":" + server.getPort() + "/" + name + "\r\n";
        if (name.length() == 0)
        {
            status = "404 Not Found";
            body = "No session named\r\n";
        }
        byte[] data = body.getBytes("UTF-8");
        ostr.write(("HTTP/1.0 " + status + "\r\nContent-Type: text/plain\r\nContent-Length: " + data.length
            + "\r\nConnection: close\r\n\r\n").getBytes("US-ASCII"));
        ostr.write(data);
        ostr.flush();
    }

    private String readLine() throws IOException
    {
        StringBuffer buf = new StringBuffer();
        char c;
        while ((c = in.readChar()) != '\n')
            buf.append(c);
        return buf.toString();
    }

    private void writeLine(String line) throws IOException
    {
        out.writeChars(line);
        out.writeChar('\n');
        out.flush();
    }

    /**
     * Answers with an error code and closes the connection.
     */
    private void refuse(int code, String message) throws IOException
    {
        writeLine(code + " " + message);
        socket.close();
    }
}

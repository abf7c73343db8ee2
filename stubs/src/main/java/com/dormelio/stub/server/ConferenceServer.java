/*
 * Stand-in for the conference server, which is not in the repository. It is
 * written from what the client's own code sends and expects (see
 * com.dormelio.jinx.client.Dialer, com.dormelio.jinx.Client and
 * ControlProtocol) and reuses the project's framing classes. It listens on
 * this machine, on the port the "server.port" setting gives (2187 by
 * default), writes recordings under the folder "server.recordings" names and
 * keeps error reports under the folder "server.reports" names (ReportReceiver).
 */
package com.dormelio.stub.server;

import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.DefaultProtocolResponder;
import com.dormelio.jinx.JinxProtocol;
import com.dormelio.jinx.JinxProtocolProp;
import com.dormelio.jinx.ProtocolResponder;
import com.dormelio.util.Debug;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The conference server's stand-in: it accepts connections, hands each to a
 * {@link Handshake}, and keeps the conferences by name, opening one when its
 * first member arrives and dropping it when the last one leaves.
 */
public class ConferenceServer implements Runnable
{
    /** The port the client dials when the address names none. */
    public static final int DEFAULT_PORT = 2187;

    /**
     * The modules' protocol classes. The server declares the properties they
     * define, as a client finds them; a class not in the build is skipped.
     */
    static final String[] PROTOCOLS = {
        "com.dormelio.groupware.ChairProtocol",
        "com.dormelio.groupware.agenda.AgendaProtocol",
        "com.dormelio.groupware.appshare.AppShareProtocol",
        "com.dormelio.groupware.audio.AudioProtocol",
        "com.dormelio.groupware.breakout.BreakoutProtocol",
        "com.dormelio.groupware.calculator.CalculatorProtocol",
        "com.dormelio.groupware.caption.CaptionProtocol",
        "com.dormelio.groupware.chat.ChatProtocol",
        "com.dormelio.groupware.hand.HandProtocol",
        "com.dormelio.groupware.invite.InviteProtocol",
        "com.dormelio.groupware.multimedia.MultimediaProtocol",
        "com.dormelio.groupware.notes.NotesProtocol",
        "com.dormelio.groupware.participant.ParticipantProtocol",
        "com.dormelio.groupware.polling.PollingProtocol",
        "com.dormelio.groupware.presentation.PresentationProtocol",
        "com.dormelio.groupware.profile.ProfileProtocol",
        "com.dormelio.groupware.quiz.QuizProtocol",
        "com.dormelio.groupware.recorder.RecorderProtocol",
        "com.dormelio.groupware.starttime.StartTimeProtocol",
        "com.dormelio.groupware.telephony.TelephonyProtocol",
        "com.dormelio.groupware.timer.TimerProtocol",
        "com.dormelio.groupware.transfer.TransferProtocol",
        "com.dormelio.groupware.video.VideoProtocol",
        "com.dormelio.groupware.view.ViewProtocol",
        "com.dormelio.groupware.web.WebProtocol",
        "com.dormelio.groupware.whiteboard.WhiteboardProtocol",
    };

    private final ServerSocket socket;
    private final File recordings;
    private final List<JinxProtocolProp> properties = new ArrayList<JinxProtocolProp>();
    private final List<Class> protocols = new ArrayList<Class>();
    private final Map<String, Conference> conferences = new HashMap<String, Conference>();

    /**
     * Opens the listening socket on every address of this machine.
     *
     * @param port the port, or 0 for any free one
     * @param recordings the folder for recordings
     * @throws IOException if the port cannot be opened
     */
    public ConferenceServer(int port, File recordings) throws IOException
    {
        socket = new ServerSocket(port);
        this.recordings = recordings;
        // Conference-wide properties the modules use that no protocol class declares: the list
        // of members with the chair role (the first member in becomes the chair), whether
        // participants may move themselves between breakout rooms, and the teleconference mode
        // (1: the moderator sets up and connects the telephone bridge).
        properties.add(new JinxProtocolProp(Conference.CHAIR_PROPERTY, (byte) 1, new short[0]));
        properties.add(new JinxProtocolProp("breakout.autoMobile", (byte) 1, Boolean.FALSE));
        properties.add(new JinxProtocolProp("Telephony.mode", (byte) 1, Integer.valueOf(1)));
        for (int i = 0; i < PROTOCOLS.length; i++)
        {
            try
            {
                Class cls = Class.forName(PROTOCOLS[i]);
                properties.addAll(((JinxProtocol) cls.getDeclaredConstructor().newInstance()).getProperties());
                protocols.add(cls);
            }
            catch (Throwable t)
            {
                Debug.message(this, "ConferenceServer", "Protocol " + PROTOCOLS[i] + " not loaded: " + t);
            }
        }
        ChatService.openFloor(properties);
        SharedCalculator.openAccess(properties);
    }

    /**
     * Returns the port listened on.
     *
     * @return the port
     */
    public int getPort()
    {
        return socket.getLocalPort();
    }

    /**
     * Starts accepting connections on a thread of its own.
     */
    public void start()
    {
        new Thread(this, "ConferenceServer(" + getPort() + ")").start();
    }

    public void run()
    {
        while (!socket.isClosed())
        {
            try
            {
                Socket s = socket.accept();
                new Thread(new Handshake(this, s), "Handshake(" + s.getRemoteSocketAddress() + ")").start();
            }
            catch (IOException ex)
            {
                if (!socket.isClosed())
                    Debug.exception(this, "run", ex, true);
            }
        }
    }

    /**
     * Stops listening and hangs up every member.
     */
    public void stop()
    {
        try
        {
            socket.close();
        }
        catch (IOException ex)
        {
            Debug.exception(this, "stop", ex, true);
        }
        List<Conference> all;
        synchronized (this)
        {
            all = new ArrayList<Conference>(conferences.values());
        }
        for (Conference c : all)
            c.close();
    }

    /**
     * Returns the conference of that name, opening it if it has no members.
     * The caller reserves its name in it while holding the server's lock, so a
     * conference being dropped is never joined.
     *
     * @param name the conference name
     * @return the conference
     */
    synchronized Conference getConference(String name)
    {
        Conference c = conferences.get(name);
        if (c == null)
        {
            c = new Conference(this, name, NotesSession.open(properties, name));
            InviteService.open(c, getPort());
            conferences.put(name, c);
        }
        return c;
    }

    /**
     * Drops a conference that has no members left.
     *
     * @param c the conference
     */
    synchronized void removeIfEmpty(Conference c)
    {
        if (conferences.get(c.name) == c && c.isEmpty())
            conferences.remove(c.name);
    }

    /**
     * Makes the server-side responders of the modules' protocols for a new
     * conference: those a protocol has of its own, not the generic one; or the
     * recorder's (the whiteboard protocol's own responder).
     *
     * @param recorder whether the recorder's are made
     * @return the responders, each with the name of its protocol's first channel
     */
    Map<ProtocolResponder, String> newResponders(boolean recorder)
    {
        Map<ProtocolResponder, String> responders = new LinkedHashMap<ProtocolResponder, String>();
        for (Class cls : protocols)
        {
            try
            {
                JinxProtocol protocol = (JinxProtocol) cls.getDeclaredConstructor().newInstance();
                ProtocolResponder r = protocol.getResponder();
                // The recorder hosts the whiteboard protocol's own responder, the recorder's side.
                boolean whiteboard = r != null && r.getClass().getName().equals("com.dormelio.groupware.whiteboard.responder.WhiteboardResponder");
                if (recorder && !whiteboard)
                    continue;
                // The audio protocol's own responder is the recorder's; the server runs the
                // audio server responder. Both are found by name, as the protocols are.
                if (r != null && r.getClass().getName().equals("com.dormelio.groupware.audio.AudioResponder"))
                    r = (ProtocolResponder) Class.forName("com.dormelio.groupware.audio.responder.AudioResponder")
                        .getConstructor(ClientList.class).newInstance(new Object[] {null});
                // The whiteboard protocol's own responder is the recorder's; the server runs the
                // master whiteboard (its public screens, relaying, synchronising joiners).
                if (whiteboard && !recorder)
                    r = (ProtocolResponder) Class.forName("com.dormelio.groupware.whiteboard.responder.WhiteboardServerResponder")
                        .getConstructor(JinxProtocol.class).newInstance(protocol);
                if (r != null && r.getClass() != DefaultProtocolResponder.class)
                    responders.put(r, protocol.getChannels().get(0).getName());
            }
            catch (Throwable t)
            {
                Debug.exception(this, "newResponders", t, true);
            }
        }
        return responders;
    }

    /**
     * Opens a recording for a conference.
     *
     * @param c the conference
     * @return the recorder, or null if no file could be written
     */
    Recorder newRecorder(Conference c)
    {
        String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());
        File file = new File(recordings, c.name.replaceAll("[^A-Za-z0-9._-]", "_") + "-" + stamp + ".vcr");
        try
        {
            recordings.mkdirs();
            return new Recorder(file, c.name);
        }
        catch (Exception ex)
        {
            Debug.exception(this, "newRecorder", ex, true);
            return null;
        }
    }

    /**
     * Starts the stand-in. Settings (system properties): server.port, the port
     * (2187); server.recordings, the folder for recordings ("recordings");
     * server.reports, the folder for error reports ("reports").
     *
     * @param args not used
     * @throws IOException if the port cannot be opened
     */
    public static void main(String[] args) throws IOException
    {
        ConferenceServer server = new ConferenceServer(Integer.getInteger("server.port", DEFAULT_PORT).intValue(),
            new File(System.getProperty("server.recordings", "recordings")));
        server.start();
        Debug.message(server, "main", "Conference server stand-in listening on port " + server.getPort());
    }
}

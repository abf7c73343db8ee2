package com.dormelio.stub.server;

import static com.dormelio.groupware.participant.module.ModuleSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.dormelio.jinx.Channel;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.JinxNameInUseException;
import com.dormelio.jinx.JinxPriority;
import com.dormelio.jinx.ParticipantEvent;
import com.dormelio.jinx.ParticipantListener;
import com.dormelio.jinx.client.OnlineClient;
import com.dormelio.jinx.client.SimpleClientAuthenticator;
import com.dormelio.util.URLString;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Two of the project's own clients meet in one conference through the
 * server's stand-in.
 */
public class ConferenceServerTest
{
    private ConferenceServer server;
    private final List<OnlineClient> joined = new ArrayList<OnlineClient>();

    @Before
    public void startServer() throws Exception
    {
        server = new ConferenceServer(0, new File(System.getProperty("java.io.tmpdir")));
        server.start();
    }

    @After
    public void stopServer()
    {
        for (OnlineClient client : joined)
            client.hangup();
        server.stop();
    }

    private OnlineClient join(String name) throws Exception
    {
        OnlineClient client = new OnlineClient();
        client.call(new URLString("jinx://localhost:" + server.getPort() + "/lesson"),
            new SimpleClientAuthenticator(name, "secret"));
        joined.add(client);
        return client;
    }


    @Test
    public void membersMeetExchangeChannelDataAndSeeEachOtherLeave() throws Exception
    {
        final OnlineClient alice = join("alice");
        final OnlineClient bob = join("bob");
        waitFor("alice sees bob", () -> alice.getClientList().get("bob") != null);
        waitFor("bob sees alice", () -> bob.getClientList().get("alice") != null);

        final List<Short> onChannel = Collections.synchronizedList(new ArrayList<Short>());
        final List<String> received = Collections.synchronizedList(new ArrayList<String>());
        final Channel notes = alice.acquireChannel("lesson.notes", JinxPriority.NORMAL, null, null);
        notes.addParticipantListener(new ParticipantListener()
        {
            public void joinChannel(ParticipantEvent event)
            {
                onChannel.add(Short.valueOf(event.getAddress()));
            }

            public void leaveChannel(ParticipantEvent event)
            {
            }
        });
        bob.acquireChannel("lesson.notes", JinxPriority.NORMAL, null, new ChannelDataListener()
        {
            public void onChannelData(ChannelDataEvent event)
            {
                try
                {
                    DataInputStream in = event.read();
                    received.add(event.getSourceAddress() + ":" + event.getCommand() + ":" + in.readUTF());
                    in.close();
                }
                catch (Exception ex)
                {
                    received.add(ex.toString());
                }
            }
        });
        final short bobAddress = bob.getAddress();
        waitFor("bob is on alice's channel", () -> onChannel.contains(Short.valueOf(bobAddress)));

        ChannelDataEvent note = ChannelDataEvent.getInstance(this, (short) -2, (byte) 7);
        DataOutputStream out = note.write();
        out.writeUTF("page 12");
        out.close();
        notes.onChannelData(note);
        waitFor("bob gets alice's note", () -> !received.isEmpty());
        assertEquals(alice.getAddress() + ":7:page 12", received.get(0));

        alice.hangup();
        waitFor("bob is told alice left", () -> bob.getClientList().get("alice") == null);
    }

    @Test
    public void secondClientWithTheSameNameIsRefused() throws Exception
    {
        final OnlineClient first = join("carol");
        waitFor("carol is in", () -> first.getClientList().get("carol") != null);
        try
        {
            join("carol");
            fail("a second carol joined");
        }
        catch (JinxNameInUseException expected)
        {
        }
    }
}

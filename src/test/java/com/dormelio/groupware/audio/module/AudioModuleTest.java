/*
 * Drives the audio module end to end. A ModuleSession joins alice with the Audio module, and other
 * members join as plain clients whose Member object holds the "audio" channel. Tests steer alice
 * through engine commands and broker features, while members send raw channel commands. Floor
 * grants, take-backs and speaker notices reach each member as strings in Member.heard, and voice
 * payloads pile up in Member.voice. Pitch is checked by decoding or reading a WAV file and
 * counting zero crossings in toneOf. The sound.* system properties must be set before start();
 * after each test they are cleared, the session is closed and every window is disposed.
 */
package com.dormelio.groupware.audio.module;

import static com.dormelio.groupware.participant.module.ModuleSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dormelio.engine.command.Command;
import com.dormelio.engine.CommandContextException;
import com.dormelio.engine.CommandNoPermissionException;
import com.dormelio.engine.CommandNotChairException;
import com.dormelio.engine.CommandParameterException;
import com.dormelio.engine.ConferencingEngine;
import com.dormelio.engine.command.SetMaximumTalkersCommand;
import com.dormelio.engine.command.StopAudioCommand;
import com.dormelio.engine.command.TransmitAudioCommand;
import com.dormelio.framework.feature.ActionFeature;
import com.dormelio.framework.feature.BooleanFeature;
import com.dormelio.framework.feature.Feature;
import com.dormelio.framework.feature.FeatureBroker;
import com.dormelio.framework.feature.NumericFeature;
import com.dormelio.framework.imps.Imps;
import com.dormelio.groupware.audio.ecelp.ECELPCodec;
import com.dormelio.groupware.imps.FollowTheSpeakerAPI;
import com.dormelio.groupware.participant.module.ModuleSession;
import com.dormelio.jinx.Channel;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.JinxPriority;
import com.dormelio.jinx.client.OnlineClient;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The audio module's jobs, with the module loaded as the program loads it (its member, alice,
 * comes first and so moderates) and the others joined as plain clients of the server's stand-in
 * that speak the audio channel's protocol. Sound goes through the sound device's stand-in
 * (stubs' com.dormelio.stub.sound): its microphone reads the WAV file sound.microphone names, its
 * speakers write what they play to the file sound.speaker names.
 */
public class AudioModuleTest
{
    /**
     * These are command codes on the audio channel. Members send 1 to ask for the floor, 2 to give
     * it back and 12 to announce speaking. Any code of 64 or more carries encoded voice.
     */
    private static final int FLOOR_REQUEST = 1;
    private static final int FLOOR_RELEASE = 2;
    private static final int SPEAKING = 12;
    private static final int AUDIO_DATA = 64;

    /**
     * 16-bit signed, mono, little-endian PCM at the codec's rate. samples() converts WAV files to
     * this format and decodes the byte pairs to match.
     */
    private static final AudioFormat CODEC_FORMAT = new AudioFormat(ECELPCodec.SAMP_RATE, 16, 1, true, false);

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Set by start(); close() checks for null because a test may fail before start() assigns it.
     */
    private ModuleSession session;

    @After
    public void close() throws Exception
    {
        if (session != null)
            session.close();
        // Clearing these keeps one test's microphone or speaker file from reaching the next test's
        // module.
        System.clearProperty("sound.microphone");
        System.clearProperty("sound.speaker");
        // Disposing runs on the event thread and waits for it to finish, so a dialog left open,
        // such as the setup wizard, cannot be found by a later test's scan of Window.getWindows().
        SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows())
                w.dispose();
        });
    }

    /** A plain member with the audio channel up, noting what the channel brings it. */
    private static class Member implements ChannelDataListener
    {
        final OnlineClient client;
        final short address;
        final Channel channel;
        /**
         * Channel callbacks add to this list while test code polls heard(), so access goes through
         * a synchronized list.
         */
        final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
        /**
         * Guarded by synchronizing on itself, both here when packets are appended and in the test
         * when the bytes are read out.
         */
        final ByteArrayOutputStream voice = new ByteArrayOutputStream();

        Member(OnlineClient client) throws Exception
        {
            this.client = client;
            // (a channel acquired while the join is still settling is requested twice)
            waitFor("the member is in", () -> client.getClientList().getMyClient() != null);
            // The address is read only after the wait above, once the client list holds this
            // member.
            address = client.getAddress();
            // Acquiring with this object as listener routes every command on the audio channel to
            // onChannelData.
            channel = client.acquireChannel("audio", JinxPriority.NORMAL, null, this);
        }

        /**
         * Records each command as a string. Commands 3, 4 and 13 have their body decoded as well,
         * so a grant to address 5 at talker index 0 is recorded as "3:5:0", and a take-back as
         * "4:5".
         */
        public void onChannelData(ChannelDataEvent e)
        {
            // Masking turns the signed command byte into 0–255, so codes of 128 or more still
            // compare as at least AUDIO_DATA.
            int cmd = e.getCommand() & 0xFF;
            try
            {
                // floor granted (3, address and talker index), taken back (4) and the speaker (13)
                if (cmd == 3 || cmd == 4 || cmd == 13)
                {
                    DataInputStream in = e.read();
                    short who = in.readShort();
                    heard.add(cmd + ":" + who + (cmd == 3 ? ":" + in.readByte() : ""));
                    in.close();
                }
                else
                {
                    // Voice payloads are appended back to back without framing, which suits decode
                    // because it takes any whole number of 18-byte frames. The code is then also
                    // recorded, so requests such as "17" appear in heard.
                    if (cmd >= AUDIO_DATA)
                        synchronized (voice)
                        {
                            voice.write(e.getContents());
                        }
                    heard.add(String.valueOf(cmd));
                }
            }
            catch (IOException ex)
            {
                // A read failure is stored as text instead of being thrown, so it shows up as an
                // expected entry that never arrives.
                heard.add(ex.toString());
            }
        }

        boolean heard(String what)
        {
            return heard.contains(what);
        }

        void send(int cmd)
        {
            // Sends a command with no body on the audio channel, with 0 in the address field.
            channel.onChannelData(ChannelDataEvent.getInstance(this, (short) 0, (byte) cmd));
        }

        void send(int cmd, byte[] data)
        {
            channel.onChannelData(ChannelDataEvent.getInstance(this, (short) 0, (byte) cmd, data));
        }
    }

    /** Alice, with the audio module, joins first; the named plain members before her, if any. */
    private void start(String... before) throws Exception
    {
        session = new ModuleSession("lesson");
        // Names given here join before alice, so she is not the first in;
        // onlyTheModeratorSetsTheTalkers relies on this to make her a plain participant.
        for (String name : before)
            session.join(name);
        session.joinWithModules("alice", "Audio");
        waitFor("alice is in", () -> session.client.getClientList().getMyClient() != null);
        // Tests use the audio features only after this wait.
        waitFor("the audio channel is up", () -> talk().isPublished());
    }

    private Member member(String name) throws Exception
    {
        final Member m = new Member(session.join(name));
        // The wait is on alice's own list, because permit() and clients().get() look the member up
        // there by address.
        waitFor("alice sees " + name, () -> clients().get(m.address) != null);
        return m;
    }

    private ClientList clients()
    {
        return session.client.getClientList();
    }

    private short me()
    {
        return session.client.getAddress();
    }

    /** The moderator gives a member the audio permission, as the permission's delegate does. */
    private void permit(short who) throws Exception
    {
        final ClientInfo ci = clients().get(who);
        // The property is set on alice's copy of the client, then polled until it reads back true
        // before the test goes on.
        ci.setProperty("audioFloor", true);
        waitFor("the permission arrives", () -> ci.getProperty("audioFloor", false));
    }

    private <T extends Feature> T feature(Class<T> type, String path)
    {
        // Each call looks the feature up again through the session's broker.
        return session.injector.getInstance(FeatureBroker.class).getFeatureAs(type, path);
    }

    private BooleanFeature talk()
    {
        return feature(BooleanFeature.class, "/audio/talk");
    }

    @SuppressWarnings("unchecked")
    private NumericFeature<Integer> numeric(String path)
    {
        return feature(NumericFeature.class, path);
    }

    private static Command command(Class<? extends Command> type) throws Exception
    {
        // Each call makes a new command, so every test sets its own parameters.
        return ConferencingEngine.getInstance().newCommand(type);
    }

    private static byte[] tone(ECELPCodec codec, int packet)
    {
        // One packet is three frames, 480 samples. The phase counts from packet × 480 + i, so the
        // tone runs on unbroken across packets; packet 2 starts at sample 960.
        short[] s = new short[3 * ECELPCodec.FRAME_LEN];
        for (int i = 0; i < s.length; i++)
            s[i] = (short) (12000 * Math.sin(2 * Math.PI * 440 * (packet * s.length + i) / 8000.0));
        // The caller's codec is reused so encoder state carries from packet to packet; each packet
        // is 3 × 18 = 54 bytes.
        return codec.encode(s);
    }

    /** Two seconds of a 440 Hz tone in a WAV file, as a microphone would hear it. */
    private File toneFile() throws IOException
    {
        AudioFormat format = new AudioFormat(22050, 16, 1, true, false);
        // 2 × 44100 bytes hold 44100 16-bit samples, which is two seconds at 22050 Hz.
        byte[] b = new byte[2 * 44100];
        for (int i = 0; i < b.length / 2; i++)
        {
            short v = (short) (12000 * Math.sin(2 * Math.PI * 440 * i / 22050.0));
            // Low byte first, matching the little-endian format above.
            b[2 * i] = (byte) v;
            b[2 * i + 1] = (byte) (v >> 8);
        }
        File f = folder.newFile("tone.wav");
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(b), format, b.length / 2),
            AudioFileFormat.Type.WAVE, f);
        return f;
    }

    /** A WAV file's sound at the codec's rate. */
    private static short[] samples(File wav) throws Exception
    {
        // AudioSystem converts the file's stream to CODEC_FORMAT, changing its rate to the
        // codec's, and the whole result is read at once.
        byte[] b = AudioSystem.getAudioInputStream(CODEC_FORMAT, AudioSystem.getAudioInputStream(wav)).readAllBytes();
        short[] s = new short[b.length / 2];
        for (int i = 0; i < s.length; i++)
            s[i] = (short) ((b[2 * i] & 0xff) | (b[2 * i + 1] << 8));
        return s;
    }

    /** The pitch (Hz) of the samples' loud codec frames; 0 when fewer than ten are loud. */
    private static int toneOf(short[] s)
    {
        // Only frames with RMS above 2000 count, so silence and fades do not drag the estimate
        // down.
        int n = ECELPCodec.FRAME_LEN;
        int loud = 0;
        int crossings = 0;
        for (int f = 0; f + n <= s.length; f += n)
        {
            double power = 0;
            int c = 0;
            for (int i = f; i < f + n; i++)
            {
                power += (double) s[i] * s[i];
                // A crossing is a sign change between neighbours inside one frame, with zero
                // counted as non-negative; pairs that straddle two frames are not counted.
                if (i > f && (s[i - 1] < 0) != (s[i] < 0))
                    c++;
            }
            if (Math.sqrt(power / n) > 2000)
            {
                loud++;
                crossings += c;
            }
        }
        // A sine crosses zero twice per cycle, so Hz = crossings / (2 × loud frames × frame
        // seconds). For a 440 Hz tone, 50 loud 20 ms frames give about 880 crossings, and 880 ×
        // 1000 / (2 × 50 × 20) = 440. Integer division truncates the result.
        return loud < 10 ? 0 : crossings * 1000 / (2 * loud * ECELPCodec.FRAME_MILLIS);
    }

    /** The visible window showing a label with this text, or null. */
    private static Window windowShowing(final String text) throws Exception
    {
        // A one-element array lets the event-thread lambda hand back its result; if several
        // windows match, the last one scanned wins.
        final Window[] found = new Window[1];
        SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows())
                if (w.isShowing() && find(w, JLabel.class, text) != null)
                    found[0] = w;
        });
        return found[0];
    }

    private static <T extends Component> T find(Component c, Class<T> type, String text)
    {
        if (type.isInstance(c))
        {
            // The text is read either as a JLabel or as an AbstractButton; callers pass only these
            // two types.
            String t = c instanceof JLabel ? ((JLabel) c).getText() : ((AbstractButton) c).getText();
            if (text.equals(t))
                return type.cast(c);
        }
        // Depth-first search that returns the first match in component order.
        if (c instanceof Container)
        {
            for (Component child : ((Container) c).getComponents())
            {
                T found = find(child, type, text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    @Test
    public void talkingAsksTheServerForTheFloorAndTheRoomHearsTheMicrophone() throws Exception
    {
        // The microphone file is named before the session starts.
        System.setProperty("sound.microphone", toneFile().getPath());
        start();
        Member bob = member("bob");
        // Alice needs the audioFloor permission herself; without it TransmitAudioCommand throws
        // CommandNoPermissionException, as the permission test shows.
        permit(me());
        waitFor("alice may talk", () -> talk().isEnabled());

        command(TransmitAudioCommand.class).execute();
        // Alice takes an empty floor, so she gets talker index 0.
        String grant = "3:" + me() + ":0";
        waitFor("bob sees alice take the floor", () -> bob.heard(grant));
        // 50 frames × 18 bytes = 900 bytes, one second of 20 ms frames.
        waitFor("bob hears a second of alice", () -> bob.voice.size() >= 50 * ECELPCodec.ENCODED_FRAME_SIZE);

        command(StopAudioCommand.class).execute();
        waitFor("bob sees alice give the floor back", () -> bob.heard("4:" + me()));
        waitFor("alice may talk again", () -> talk().isEnabled());

        ECELPCodec codec = new ECELPCodec();
        // A fresh decoder takes bob's whole gathered stream in one call.
        codec.openDecoder();
        short[] voice;
        synchronized (bob.voice)
        {
            voice = codec.decode(bob.voice.toByteArray());
        }
        int tone = toneOf(voice);
        // The microphone file carries a 440 Hz tone, so a pitch between 400 and 480 Hz shows that
        // alice's microphone reached bob.
        assertTrue("bob heard " + tone + " Hz, not alice's microphone", tone > 400 && tone < 480);
    }

    @Test
    public void anotherTalkersVoiceIsPlayedWithItsLevelAndTheSpeakerIsFollowed() throws Exception
    {
        // The speaker file does not exist yet. samples() throws until it can be read, and the wait
        // below treats that as "not yet".
        File speakers = new File(folder.getRoot(), "heard.wav");
        System.setProperty("sound.speaker", speakers.getPath());
        start();
        Member carol = member("carol");
        permit(carol.address);
        permit(me());
        waitFor("alice may talk", () -> talk().isEnabled());

        carol.send(FLOOR_REQUEST);
        waitFor("carol gets the floor", () -> carol.heard("3:" + carol.address + ":0"));
        // With the default single talker, carol holding the floor disables alice's talk button.
        waitFor("alice's talk button gives way to carol", () -> !talk().isEnabled());

        carol.send(SPEAKING);
        FollowTheSpeakerAPI speaker = session.injector.getInstance(Imps.class).findBest(FollowTheSpeakerAPI.class);
        waitFor("alice follows carol as the speaker", () -> speaker.getSpeaker() == carol.address);

        ECELPCodec codec = new ECELPCodec();
        codec.openEncoder();
        NumericFeature<Integer> level = numeric("/audio/volLevelIndicator");
        int loudest = 0;
        // 30 packets of 60 ms each, paced by the 60 ms sleep, make 1.8 s of voice. The largest
        // reading is kept because the level indicator rises and falls.
        for (int p = 0; p < 30; p++)
        {
            carol.send(AUDIO_DATA, tone(codec, p));
            Thread.sleep(60);
            loudest = Math.max(loudest, level.getValue().intValue());
        }
        assertTrue("carol's voice shows no level at alice", loudest > 0);

        // the moderator raises and lowers the talker's level: the talker is asked (17, 18) and
        // acknowledges (16)
        ActionFeature raise = feature(ActionFeature.class, "/audio/remoteTalkerInc");
        // Actions are fired on the event thread and waited for.
        SwingUtilities.invokeAndWait(() -> raise.fireActionFeatureListeners());
        waitFor("carol is asked to speak up", () -> carol.heard("17"));
        // Unlike send(), this event carries alice's address instead of 0.
        carol.channel.onChannelData(ChannelDataEvent.getInstance(this, me(), (byte) 16));
        ActionFeature lower = feature(ActionFeature.class, "/audio/remoteTalkerDec");
        SwingUtilities.invokeAndWait(() -> lower.fireActionFeatureListeners());
        waitFor("carol is asked to speak lower", () -> carol.heard("18"));

        carol.send(FLOOR_RELEASE);
        waitFor("carol's floor is taken back", () -> carol.heard("4:" + carol.address));
        waitFor("alice may talk again", () -> talk().isEnabled());
        // Once carol's floor is gone, the level indicator must return to 0.
        waitFor("carol's level falls back", () -> level.getValue().intValue() == 0);
        waitFor("alice's speakers played carol's tone", () -> {
            try
            {
                int tone = toneOf(samples(speakers));
                return tone > 400 && tone < 480;
            }
            catch (Exception notYet)
            {
                return false;
            }
        });
    }

    @Test
    public void withoutThePermissionNobodyGetsTheFloor() throws Exception
    {
        // No permit() is called, so nobody holds the audioFloor property.
        start();
        Member bob = member("bob");
        Member carol = member("carol");
        try
        {
            command(TransmitAudioCommand.class).execute();
            fail("alice talked without the audio permission");
        }
        catch (CommandNoPermissionException expected)
        {
        }
        assertFalse(talk().isEnabled());

        bob.send(FLOOR_REQUEST);
        waitFor("bob is refused", () -> bob.heard("4:" + bob.address));
        // The pause gives a wrongly broadcast refusal time to reach carol before the check; the
        // refusal must go only to the member who asked.
        Thread.sleep(300);
        assertFalse("the refusal went to the room", carol.heard("4:" + bob.address));

        // losing the permission while talking takes the floor back
        permit(carol.address);
        carol.send(FLOOR_REQUEST);
        // Bob, who did not ask, sees the grant, so grants go to the whole room.
        waitFor("carol gets the floor", () -> bob.heard("3:" + carol.address + ":0"));
        // Alice's side removes the permission while carol is talking.
        clients().get(carol.address).setProperty("audioFloor", false);
        waitFor("the floor is taken from carol", () -> bob.heard("4:" + carol.address));
    }

    @Test
    public void theModeratorSetsHowManyMayTalkAtOnce() throws Exception
    {
        start();
        // With this default, members joined afterwards hold the permission without permit(); alice
        // is permitted explicitly below.
        clients().setClientPropertyDefault("audioFloor", true);
        Member bob = member("bob");
        Member carol = member("carol");
        Member dave = member("dave");
        permit(me());
        waitFor("alice may talk", () -> talk().isEnabled());

        // one talker by default: a second is refused, and alice's own request too
        bob.send(FLOOR_REQUEST);
        // Grants are watched through dave, a bystander, so they must reach the room.
        waitFor("bob gets the floor", () -> dave.heard("3:" + bob.address + ":0"));
        waitFor("the talk button shows the floor taken", () -> !talk().isEnabled());
        carol.send(FLOOR_REQUEST);
        waitFor("carol is refused", () -> carol.heard("4:" + carol.address));
        try
        {
            // A full floor is refused with CommandContextException, unlike the missing permission,
            // which gives CommandNoPermissionException.
            command(TransmitAudioCommand.class).execute();
            fail("alice asked for a full floor");
        }
        catch (CommandContextException expected)
        {
        }

        SetMaximumTalkersCommand max = (SetMaximumTalkersCommand) command(SetMaximumTalkersCommand.class);
        max.setTalkerCount(2);
        max.execute();
        // The wait needs both dave's list and alice's list to show 2; 1 is read when the property
        // is absent.
        waitFor("dave learns of two talkers", () -> dave.client.getClientList().getProperty("audioMaxVOIPTalkers", 1) == 2
            && clients().getProperty("audioMaxVOIPTalkers", 1) == 2);
        carol.send(FLOOR_REQUEST);
        // Carol is given talker index 1 while bob keeps index 0.
        waitFor("carol talks beside bob", () -> dave.heard("3:" + carol.address + ":1"));
        dave.send(FLOOR_REQUEST);
        waitFor("a third is refused", () -> dave.heard("4:" + dave.address));

        // leaving frees a place
        bob.client.hangup();
        waitFor("bob's floor goes when he leaves", () -> dave.heard("4:" + bob.address));
        dave.send(FLOOR_REQUEST);
        waitFor("dave takes bob's place", () -> carol.heard("3:" + dave.address + ":0"));

        // Counts 0 and 7 are refused with CommandParameterException, and the check afterwards
        // shows the earlier setting of 2 survives.
        for (int bad : new int[] {0, 7})
        {
            max = (SetMaximumTalkersCommand) command(SetMaximumTalkersCommand.class);
            max.setTalkerCount(bad);
            try
            {
                max.execute();
                fail(bad + " talkers accepted");
            }
            catch (CommandParameterException expected)
            {
            }
        }
        assertEquals(2, clients().getProperty("audioMaxVOIPTalkers", 1));
    }

    @Test
    public void onlyTheModeratorSetsTheTalkers() throws Exception
    {
        // Mona joins first and so moderates, which leaves alice a plain participant who gets
        // CommandNotChairException.
        start("mona");
        SetMaximumTalkersCommand max = (SetMaximumTalkersCommand) command(SetMaximumTalkersCommand.class);
        max.setTalkerCount(3);
        try
        {
            max.execute();
            fail("a participant set the talkers");
        }
        catch (CommandNotChairException expected)
        {
        }
        ActionFeature item = feature(ActionFeature.class, "/audio/setMaxTalkers");
        // Passes if the item is absent from the broker or present but unpublished.
        assertTrue("a participant is offered the talkers", item == null || !item.isPublished());
    }

    @Test
    public void theSpeakerVolumeStepsUpAndDown() throws Exception
    {
        start();
        NumericFeature<Integer> volume = numeric("/audio/volLevelSlider");
        int before = volume.getValue().intValue();
        ActionFeature up = feature(ActionFeature.class, "/audio/adjustSpkrVolumeUp");
        SwingUtilities.invokeAndWait(() -> up.fireActionFeatureListeners());
        waitFor("the volume goes up", () -> volume.getValue().intValue() > before);
        int raised = volume.getValue().intValue();
        ActionFeature down = feature(ActionFeature.class, "/audio/adjustSpkrVolumeDown");
        SwingUtilities.invokeAndWait(() -> down.fireActionFeatureListeners());
        // Two down steps are fired; the test only requires that the value ends below the raised
        // one.
        SwingUtilities.invokeAndWait(() -> down.fireActionFeatureListeners());
        waitFor("the volume goes down", () -> volume.getValue().intValue() < raised);
    }

    @Test
    public void theSetupWizardOffersTheSpeakersFirstAndCanBeCancelled() throws Exception
    {
        start();
        ActionFeature wizard = feature(ActionFeature.class, "/audio/setUpAudio");
        assertTrue(wizard.isEnabled());
        // invokeLater leaves the test thread free to find and cancel the wizard, where
        // invokeAndWait would wait for the listener to return while the wizard may still be open.
        SwingUtilities.invokeLater(() -> wizard.fireActionFeatureListeners());
        waitFor("the wizard opens", () -> {
            try
            {
                return windowShowing("Choose Your Speakers") != null;
            }
            catch (Exception ex)
            {
                return false;
            }
        });
        final Window w = windowShowing("Choose Your Speakers");
        final AbstractButton[] cancel = new AbstractButton[1];
        SwingUtilities.invokeAndWait(() -> cancel[0] = find(w, AbstractButton.class, "Cancel"));
        assertTrue("no Cancel in the wizard", cancel[0] != null);
        // Clicked asynchronously for the same reason the wizard was opened that way.
        SwingUtilities.invokeLater(() -> cancel[0].doClick());
        waitFor("the wizard closes", () -> !w.isShowing());
    }

    @Test
    public void theReceiveQueueCountsTheBytesOfAStreamStillToPlay() throws Exception
    {
        // The listener blocks on release, so the first packet stays "playing" while the second
        // waits. The playing latch tells the test that delivery has begun.
        ReceiveQueue queue = new ReceiveQueue();
        CountDownLatch playing = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        queue.addReceiveListener(e -> {
            playing.countDown();
            try
            {
                release.await();
            }
            catch (InterruptedException ex)
            {
            }
        });
        queue.queueEvent(ChannelDataEvent.getInstance(this, (short) 0, (byte) AUDIO_DATA, new byte[30]));
        playing.await();
        // The first packet is being played; the second one, of 30 bytes, waits.
        queue.queueEvent(ChannelDataEvent.getInstance(this, (short) 0, (byte) AUDIO_DATA, new byte[30]));
        // Only the waiting packet counts: 30 bytes, not the 60 queued in all.
        assertEquals(30, queue.getLongestStreamSize());
        release.countDown();
        // The listener is released before the queue is aborted.
        queue.abort(true);
    }
}

package com.dormelio.groupware.presentation.module;

import static com.dormelio.groupware.polling.module.ModuleMember.command;
import static com.dormelio.groupware.participant.module.ModuleSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.dormelio.engine.CommandContextException;
import com.dormelio.engine.CommandNotChairException;
import com.dormelio.engine.CommandParameterException;
import com.dormelio.engine.command.PresentCommand;
import com.dormelio.engine.command.ShareScreenCommand;
import com.dormelio.engine.command.StopPresentingCommand;
import com.dormelio.engine.model.PresentableContent;
import com.dormelio.framework.feature.EnumeratedFeature;
import com.dormelio.framework.feature.ValueFeature;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.Module;
import com.dormelio.groupware.imps.PresentationLayoutAPI;
import com.dormelio.groupware.imps.PresentationModeAPI;
import com.dormelio.groupware.polling.module.ModuleMember;
import com.dormelio.groupware.presentation.PresentationProtocol;
import com.dormelio.groupware.whiteboard.module.WhiteboardModule;
import com.dormelio.imps.Imps;
import com.dormelio.imps.ImpsAPI;
import com.dormelio.jinx.client.OnlineClient;
import com.dormelio.jinx.client.SimpleClientAuthenticator;
import com.dormelio.stub.server.ConferenceServer;
import com.dormelio.util.URLString;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A moderator's program (alice, the first in) presents its focused module to everyone in the room
 * through the presentation module's commands, as the View menu's Present and Stop Presenting and
 * the agenda run them; a plain client (bob) in the same session on the server's stand-in sees
 * what everyone is shown.
 */
public class PresentationModuleTest
{
    private ConferenceServer server;
    private ModuleMember alice;
    private OnlineClient bob;

    @Before
    public void join() throws Exception
    {
        server = new ConferenceServer(0, Files.createTempDirectory("presentation").toFile());
        server.start();
        forgetOtherPrograms();
        alice = new ModuleMember("alice", server.getPort(), "Whiteboard,View,Web,Presentation");
        bob = new OnlineClient();
        bob.call(new URLString("jinx://localhost:" + server.getPort() + "/lesson"), new SimpleClientAuthenticator("bob", "pw"));
        waitFor("alice is the moderator", () -> ChairProtocol.getChair(alice.client.getClientList()).contains(alice.client.getAddress()));
        waitFor("the whiteboard and the web tour are presentable", () -> {
            try
            {
                return command(PresentCommand.class).getAvailableContent().length == 2;
            }
            catch (Exception e)
            {
                return false;
            }
        });
    }

    /**
     * Revokes the layouts and presentation modules of the programs that ran before in this JVM,
     * which the static Imps keep: the next program's modules find its own.
     */
    private static void forgetOtherPrograms()
    {
        for (Class<?> api : new Class<?>[] { PresentationLayoutAPI.class, PresentationModeAPI.class,
            com.dormelio.groupware.imps.module.PresentationModeAPI.class })
        {
            for (ImpsAPI old : Imps.findAll(api))
                Imps.revokeAPI(api, old);
        }
    }

    @After
    public void leave()
    {
        bob.hangup();
        alice.close();
        server.stop();
    }

    /** The module that bob's program would be made to show, "" for none, null before bob knows the room. */
    private String shownToBob()
    {
        try
        {
            PresentationProtocol.PresentationModeState state = PresentationProtocol.PresentationModeState.decode(
                bob.getClientList().getClientGroup((short) 0).getProperty(PresentationProtocol.FOCUSED_MODULE_PROPERTY));
            return state == null ? "" : state.getModuleName();
        }
        catch (IllegalArgumentException roomNotKnownYet)
        {
            return null;
        }
    }

    @Test
    public void theModeratorPresentsTheWhiteboardToEveryoneAndStops() throws Exception
    {
        PresentationModule presentation = alice.module(PresentationModule.class);
        WhiteboardModule whiteboard = alice.module(WhiteboardModule.class);
        PresentCommand present = command(PresentCommand.class);
        // the modules offer themselves as they attach, two at a time, so the order is not fixed
        for (PresentableContent c : present.getAvailableContent())
        {
            if (c.getName().equals(whiteboard.getModuleName()))
                present.setContent(c);
        }
        present.execute();
        waitFor("bob is shown the whiteboard", () -> whiteboard.getModuleName().equals(shownToBob()));
        waitFor("alice presents it", () -> presentation.isPresenting()
            && whiteboard.getModuleName().equals(presentation.getPresentedModule().getModuleName()));

        // presenting again while a presentation runs is refused
        PresentCommand again = command(PresentCommand.class);
        again.setContent(again.getAvailableContent()[0]);
        try
        {
            again.execute();
            fail("presenting twice");
        }
        catch (CommandContextException expected)
        {
        }

        command(StopPresentingCommand.class).execute();
        waitFor("the presentation ends for bob", () -> "".equals(shownToBob()));
        waitFor("and for alice", () -> presentation.getPresentedModule() == null);
    }

    @Test
    public void presentingNeedsContentAndTheModerator() throws Exception
    {
        try
        {
            command(PresentCommand.class).execute();
            fail("no content");
        }
        catch (CommandParameterException expected)
        {
        }

        // alice gives the moderator role to bob
        alice.client.getClientList().setProperty("chair", new short[] { bob.getAddress() });
        waitFor("alice no longer leads", () -> !ChairProtocol.getChair(alice.client.getClientList()).contains(alice.client.getAddress()));
        PresentCommand present = command(PresentCommand.class);
        present.setContent(present.getAvailableContent().length > 0 ? present.getAvailableContent()[0] : null);
        try
        {
            present.execute();
            fail("not the moderator");
        }
        catch (CommandNotChairException expected)
        {
        }
        waitFor("bob knows the room", () -> shownToBob() != null);
        assertEquals("", shownToBob());
        assertNull(alice.module(PresentationModule.class).getPresentedModule());
    }

    /** The view that the member's stage shows (the value of the view mode feature that it follows). */
    private static Object stage(ModuleMember m)
    {
        return ((ValueFeature<?>) m.feature("/view/mode")).getValue();
    }

    /**
     * carol's program follows what alice presents from View > Present...: her stage leaves the
     * room's view for the presented module's and comes back to the room's when alice stops.
     */
    @Test
    @SuppressWarnings("unchecked")
    public void theFollowersStageShowsThePresentedModule() throws Exception
    {
        forgetOtherPrograms();
        ModuleMember carol = new ModuleMember("carol", server.getPort(), "Whiteboard,View,Web,Presentation");
        try
        {
            PresentationModule presentation = alice.module(PresentationModule.class);
            Module[] offered = presentation.getPresentationLayoutApi().getPresentable();
            assertEquals("WebTour,Whiteboard",
                Arrays.stream(offered).map(Module::getModuleName).sorted().collect(Collectors.joining(",")));
            Module whiteboard = "Whiteboard".equals(offered[0].getModuleName()) ? offered[0] : offered[1];
            Module tour = whiteboard == offered[0] ? offered[1] : offered[0];

            ((EnumeratedFeature<String>) alice.feature("/view/mode")).requestValue("WEBTOUR");
            waitFor("carol's stage shows the room's web tour", () -> "WEBTOUR".equals(stage(carol)));
            presentation.present(whiteboard, false);
            waitFor("carol's stage shows the presented whiteboard", () -> "WHITEBOARD".equals(stage(carol)));
            assertEquals("WEBTOUR", stage(alice));
            presentation.present(null, false);
            waitFor("carol's stage is back on the room's web tour", () -> "WEBTOUR".equals(stage(carol)));

            waitFor("alice's presentation ends", () -> presentation.getPresentedModule() == null);
            ((EnumeratedFeature<String>) alice.feature("/view/mode")).requestValue("WHITEBOARD");
            waitFor("carol's stage shows the room's whiteboard", () -> "WHITEBOARD".equals(stage(carol)));
            presentation.present(tour, false);
            waitFor("carol's stage shows the presented web tour", () -> "WEBTOUR".equals(stage(carol)));
            presentation.present(null, false);
            waitFor("carol's stage is back on the whiteboard", () -> "WHITEBOARD".equals(stage(carol)));
        }
        finally
        {
            carol.close();
        }
    }

    /**
     * dave, made the moderator, shares his screen presenting it, as the agenda's Share Screen
     * does: carol, who views the share, follows it from the room's whiteboard to application
     * sharing, and comes back when dave stops presenting.
     */
    @Test
    public void aPresentedShareComesToTheFollowersStage() throws Exception
    {
        forgetOtherPrograms();
        ModuleMember carol = new ModuleMember("carol", server.getPort(), "Whiteboard,View,Web,AppShare,Presentation");
        forgetOtherPrograms();
        ModuleMember dave = new ModuleMember("dave", server.getPort(), "Whiteboard,View,Web,AppShare,Presentation");
        try
        {
            alice.moderators(dave);
            ShareScreenCommand share = command(ShareScreenCommand.class);
            share.setPresenting(true);
            share.execute();
            waitFor("carol's stage shows the presented share", () -> "APPSHARE".equals(stage(carol)));
            assertEquals("WHITEBOARD", stage(dave));
            waitFor("dave's presentation is under way", () -> dave.module(PresentationModule.class).isPresenting());
            command(StopPresentingCommand.class).execute();
            waitFor("carol's stage is back on the whiteboard", () -> "WHITEBOARD".equals(stage(carol)));
        }
        finally
        {
            dave.close();
            carol.close();
        }
    }
}

package com.dormelio.groupware.starttime.module;

import static com.dormelio.groupware.participant.module.ModuleSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dormelio.framework.feature.StringFeature;
import com.dormelio.groupware.imps.SessionTimeAPI;
import com.dormelio.groupware.polling.module.ModuleMember;
import com.dormelio.stub.server.ConferenceServer;

import java.lang.reflect.Method;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The time in session of a program whose modules load as the program loads them, in a session on
 * the server's stand-in: shown in the top bar's options menu and counting from the join.
 */
public class StartTimeModuleTest
{
    private ConferenceServer server;
    private ModuleMember alice;

    @Before
    public void join() throws Exception
    {
        server = new ConferenceServer(0, Files.createTempDirectory("starttime").toFile());
        server.start();
        alice = new ModuleMember("alice", server.getPort(), "StartTime");
    }

    @After
    public void leave()
    {
        alice.close();
        server.stop();
    }

    /** The module's controller, which the module provides as the session's SessionTimeAPI. */
    private StartTimeController controller() throws Exception
    {
        java.lang.reflect.Field f = StartTimeModule.class.getDeclaredField("startTimeController");
        f.setAccessible(true);
        return (StartTimeController) f.get(alice.module(StartTimeModule.class));
    }

    @Test
    public void theTimeInSessionIsShownAndCounts() throws Exception
    {
        waitFor("shown", () -> alice.published("/starttime/status")
            && "In session for less than a minute".equals(((StringFeature) alice.feature("/starttime/status")).getValue()));

        SessionTimeAPI time = controller();
        long first = time.getSessionTime();
        Thread.sleep(300);
        assertTrue(time.getSessionTime() >= first + 300);
        assertTrue(first >= 0 && first < 60000);
        // the activity feed prints clock times from the base
        assertTrue(Math.abs(time.getSessionTimeBase() + time.getSessionTime() - System.currentTimeMillis()) < 5000);
    }

    @Test
    public void theTimeIsWrittenInHoursAndMinutes() throws Exception
    {
        Method show = StartTimeController.class.getDeclaredMethod("showTime", long.class, long.class);
        show.setAccessible(true);
        StartTimeController controller = controller();
        assertEquals("less than a minute", show.invoke(controller, 0L, 0L));
        assertEquals("1 minute", show.invoke(controller, 0L, 1L));
        assertEquals("5 minutes", show.invoke(controller, 0L, 5L));
        assertEquals("1 hour 1 minute", show.invoke(controller, 1L, 1L));
        assertEquals("2 hours 5 minutes", show.invoke(controller, 2L, 5L));
    }
}

/*
 * The tests drive an AccessibilityInterpreter wired to the ConferencingEngine singleton: setUp
 * registers command providers with the engine and handler classes with the interpreter, then each
 * test types command lines and checks the shared executed log. A handler turns the typed parameter
 * either into a command interface (CommandMapCommandHandler) or into an option value passed to
 * configureCommand (OptionMapCommandHandler). The module command classes add their entry to
 * executed only after their validate call returns. An empty log therefore shows that a rejected
 * command never ran.
 */
package com.dormelio.accessibility.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dormelio.engine.CommandExecutionException;
import com.dormelio.engine.CommandNotChairException;
import com.dormelio.engine.CommandNotOnlineException;
import com.dormelio.engine.ConferencingEngine;
import com.dormelio.engine.command.AbstractCommand;
import com.dormelio.engine.command.Command;
import com.dormelio.engine.command.LowerHandCommand;
import com.dormelio.engine.command.RaiseHandCommand;
import com.dormelio.engine.command.SetStatusCommand;
import com.dormelio.engine.command.StartRecordingCommand;
import com.dormelio.jinx.Client;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/**
 * A command line typed into the accessibility command line becomes the engine command that a
 * module registered, through the interpreter's handlers and the engine.
 */
public class AccessibilityInterpreterTest
{
    /** The commands executed, in order, as "name" or "name:option". */
    static List<String> executed = new ArrayList<String>();

    /** Whether the session's client is connected. */
    static boolean online;

    private AccessibilityInterpreter cli;

    @Before
    public void setUp()
    {
        // executed is static and shared by every test, so it is cleared before each one; otherwise
        // earlier entries would break the exact-list assertion.
        executed.clear();
        online = true;

        // The client reads the static online field on every isConnected call, so a test can switch
        // it off after setUp without rebuilding the engine or the commands.
        final Client client = new Client()
        {
            @Override
            public boolean isConnected()
            {
                return online;
            }
        };
        ConferencingEngine engine = ConferencingEngine.getInstance();
        // As a module does when it attaches: the engine gets a provider of each command.
        engine.registerCommand(() -> withClient(new RaiseHand(), client));
        engine.registerCommand(() -> withClient(new LowerHand(), client));
        engine.registerCommand(() -> withClient(new SetStatus(), client));
        engine.registerCommand(() -> withClient(new StartRecording(), client));

        cli = new AccessibilityInterpreter();
        cli.setConferencingEngine(engine);
        // The test expects these names to match regardless of case: "/HAND Down" runs lowerHand.
        cli.registerCommand("hand", HandHandler.class);
        cli.registerCommand("status", StatusHandler.class);
        cli.registerCommand("record", RecordHandler.class);
    }

    /**
     * Generic so each provider lambda keeps the concrete command type; the client provider is
     * attached before the engine ever receives the command.
     */
    private static <C extends AbstractCommand> C withClient(C command, Client client)
    {
        command.initClientProvider(() -> client);
        return command;
    }

    @Test
    public void typedCommandRunsTheMappedEngineCommand() throws Exception
    {
        // Trace: "/hand up" goes to HandHandler, whose "up" maps to RaiseHandCommand, so the
        // engine's RaiseHand runs and logs "raiseHand".
        assertTrue(cli.processCommand("/hand up"));
        assertTrue(cli.processCommand("/HAND Down"));
        // StatusHandler maps "away" to Boolean.FALSE, configureCommand calls setAvailable(false),
        // and the log gets "setStatus:false".
        assertTrue(cli.processCommand("/status away"));

        assertEquals("[raiseHand, lowerHand, setStatus:false]", executed.toString());
    }

    @Test
    public void unknownCommandOrPlainTextRunsNothing() throws Exception
    {
        // An unregistered name, text without the leading slash and a bare slash are each expected
        // to return false rather than throw.
        assertFalse(cli.processCommand("/dance"));
        assertFalse(cli.processCommand("hand up"));
        assertFalse(cli.processCommand("/"));

        assertTrue(executed.isEmpty());
    }

    @Test
    public void badParameterGivesTheCommandUsage() throws Exception
    {
        try
        {
            cli.processCommand("/Hand sideways");
            fail("a bad parameter is a usage error");
        }
        catch (CLICommandUsageException ex)
        {
            // The exception carries the command name as typed, and a usage string that lists the
            // mapped words joined by '|' in the order they were mapped.
            assertEquals("Hand", ex.getCommandName());
            assertEquals("up|down", ex.getParameterUsage());
        }
        try
        {
            // A missing parameter is rejected the same way as an unmapped one.
            cli.processCommand("/status");
            fail("a missing parameter is a usage error");
        }
        catch (CLICommandUsageException ex)
        {
            assertEquals("away|back", ex.getParameterUsage());
        }
        assertTrue(executed.isEmpty());
    }

    @Test
    public void commandNeedsAnOnlineSession() throws Exception
    {
        // online is set after setUp, so the engine and commands stay as registered; only the
        // validation result changes.
        online = false;
        try
        {
            cli.processCommand("/hand up");
            fail("not online");
        }
        catch (CLICommandException ex)
        {
            assertTrue(ex.getCause() instanceof CommandNotOnlineException);
        }
        assertTrue(executed.isEmpty());
    }

    @Test
    public void moderatorCommandNeedsTheModerator() throws Exception
    {
        try
        {
            // The client is online here, so the expected failure comes from the chair part of
            // validateIsOnlineAndIsChair.
            cli.processCommand("/record start");
            fail("not a moderator");
        }
        catch (CLICommandException ex)
        {
            assertTrue(ex.getCause() instanceof CommandNotChairException);
        }
        assertTrue(executed.isEmpty());
    }

    // The handlers, as a command line module defines them

    public static class HandHandler extends CommandMapCommandHandler
    {
        public HandHandler()
        {
            mapCommand("up", RaiseHandCommand.class);
            mapCommand("down", LowerHandCommand.class);
        }
    }

    public static class StatusHandler extends OptionMapCommandHandler
    {
        public StatusHandler()
        {
            super(SetStatusCommand.class);
            mapOption("away", Boolean.FALSE);
            mapOption("back", Boolean.TRUE);
        }

        /**
         * option is the value mapped to the typed word; the Boolean cast holds only because every
         * mapOption call above passes a Boolean.
         */
        @Override
        protected void configureCommand(Command cmd, Object option)
        {
            ((SetStatusCommand) cmd).setAvailable((Boolean) option);
        }
    }

    public static class RecordHandler extends CommandMapCommandHandler
    {
        public RecordHandler()
        {
            mapCommand("start", StartRecordingCommand.class);
        }
    }

    // The commands, as modules implement them

    static class RaiseHand extends AbstractCommand implements RaiseHandCommand
    {
        @Override
        protected void doexecute() throws CommandExecutionException
        {
            // Validation comes first so that a rejected command leaves the log untouched, which
            // the failure tests assert.
            validateIsOnline();
            executed.add("raiseHand");
        }
    }

    static class LowerHand extends AbstractCommand implements LowerHandCommand
    {
        @Override
        protected void doexecute() throws CommandExecutionException
        {
            validateIsOnline();
            executed.add("lowerHand");
        }
    }

    static class SetStatus extends AbstractCommand implements SetStatusCommand
    {
        private boolean available;

        public void setAvailable(boolean value)
        {
            available = value;
        }

        public String[] getAvailableMessages()
        {
            return new String[0];
        }

        public void setMessage(String value)
        {
        }

        @Override
        protected void doexecute() throws CommandExecutionException
        {
            validateIsOnline();
            executed.add("setStatus:" + available);
        }
    }

    static class StartRecording extends AbstractCommand implements StartRecordingCommand
    {
        @Override
        protected void doexecute() throws CommandExecutionException
        {
            validateIsOnlineAndIsChair();
            executed.add("startRecording");
        }
    }
}

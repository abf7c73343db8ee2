/*
 * Loads AlphaModule and BetaModule through a Guice-built ModuleContainer and a
 * ClassPathModuleLocator that finds them by name under the configured package. Each module appends
 * its lifecycle calls to the shared CALLS list, and a state listener records the container's
 * states. Together they let the tests check that both modules finish one step before either begins
 * the next. Exceptions reported through the ThrowableListener are collected and asserted empty
 * rather than thrown, so they reach the test thread.
 */
package com.dormelio.framework.moduleloading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dormelio.framework.moduleloading.locator.ClassPathModuleLocator;
import com.dormelio.framework.moduleloading.states.ModulesState;
import com.dormelio.framework.moduleloading.states.ModulesStateListener;
import com.dormelio.util.event.ThrowableListener;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;

public class ModuleContainerTest
{
    /** What the modules did, in order: "start AlphaModule" and so on. */
    static final List<String> CALLS = Collections.synchronizedList(new ArrayList<String>());

    /** Records each state call of a module. */
    public static class RecordingModule implements Module
    {
        private void record(String call)
        {
            // getClass runs on the subclass, giving "AlphaModule" or "BetaModule" to match what
            // both() builds.
            CALLS.add(call + " " + getClass().getSimpleName());
        }

        public void start()
        {
            record("start");
        }

        public void attach()
        {
            record("attach");
        }

        public void detach()
        {
            record("detach");
        }

        public void stop()
        {
            record("stop");
        }
    }

    private final List<Throwable> failures = new ArrayList<Throwable>();
    private ModuleContainer<Module> container;
    private ClassPathModuleLocator<Module> locator;

    @Before
    public void setUp()
    {
        // CALLS is static and shared by every test, so it must be emptied first.
        CALLS.clear();
        // The TypeLiteral is needed to ask Guice for the generic ModuleContainer<Module> type.
        container = Guice.createInjector(new AbstractModule()
        {
            @Override
            protected void configure()
            {
                bind(ThrowableListener.class).toInstance(new ThrowableListener()
                {
                    public void exceptionThrown(Exception e)
                    {
                        failures.add(e);
                    }

                    public void errorThrown(Error e)
                    {
                        failures.add(e);
                    }
                });
            }
        }).getInstance(Key.get(new TypeLiteral<ModuleContainer<Module>>() {}));
        locator = new ClassPathModuleLocator<Module>();
        Properties modules = new Properties();
        modules.setProperty("module.packages", "com.dormelio.framework.moduleloading");
        // The list has a space after the comma, which the locator must accept for both modules to
        // load.
        modules.setProperty("module.list", "Alpha, Beta");
        locator.setProperties(modules);
    }

    /** The calls of one state, in any order, since the modules run on two threads. */
    private static List<String> both(String call)
    {
        return Arrays.asList(call + " AlphaModule", call + " BetaModule");
    }

    @Test
    public void loadsModulesThroughStatesInOrder()
    {
        final List<String> states = new ArrayList<String>();
        container.addStateListener(new ModulesStateListener()
        {
            public void moduleStateChanged(ModulesState state)
            {
                states.add(state.toString());
            }
        });

        container.loadModules(locator);
        container.unloadModules();

        assertTrue(failures.toString(), failures.isEmpty());
        // Two modules times four lifecycle calls each gives 8.
        assertEquals(8, CALLS.size());
        String[] order = { "start", "attach", "detach", "stop" };
        for (int i = 0; i < order.length; i++)
        {
            // Compared as sets, because the two modules' order within one step is not fixed; for i
            // = 1, subList(2, 4) must hold the two attach calls.
            assertEquals(new HashSet<String>(both(order[i])),
                new HashSet<String>(CALLS.subList(2 * i, 2 * i + 2)));
        }
        // init appears only as ENTERING; each of the other five states has an ENTERING followed by
        // an EXITING, eleven entries in all.
        assertEquals(Arrays.asList("init:ENTERING", "create:ENTERING", "create:EXITING",
            "start:ENTERING", "start:EXITING", "attach:ENTERING", "attach:EXITING",
            "detach:ENTERING", "detach:EXITING", "stop:ENTERING", "stop:EXITING"), states);
    }

    @Test
    public void unloadArgumentLeavesModuleOut()
    {
        // Splitting "Beta" on commas gives the one name ["Beta"].
        locator.noteNotloadedModules("Beta".split(","));

        container.loadModules(locator);

        // No unloadModules call here, so only Alpha's start and attach are expected.
        assertEquals(Arrays.asList("start AlphaModule", "attach AlphaModule"), CALLS);
    }
}

/*
 * Builds a FeatureBroker and its BrokerAdapter through Guice, loads hints from TestHintConfig.xml,
 * and registers two recording handlers under the locations "chat" and "window". One action feature
 * at /chat/send is published and then removed. The test checks the broker's lookup, a hint value
 * read from the config, and the calls each handler saw. The chat handler must see exactly an add
 * and a remove, the window handler nothing.
 */
package com.dormelio.framework.feature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dormelio.contentcapture.ContentCapture;
import com.dormelio.contentcapture.ContentCaptureProvider;
import com.dormelio.framework.feature.hints.HintingEngine;
import com.dormelio.util.event.ThrowableListener;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class FeatureBrokerTest
{
    /** Records the features that reach its location. */
    private static class RecordingHandler implements LocationHandler
    {
        /**
         * Kept in arrival order, because the test compares it as a list.
         */
        final List<String> calls = new ArrayList<String>();

        public void addFeature(Feature f)
        {
            calls.add("add " + f.getPath());
        }

        public void removeFeature(Feature f)
        {
            calls.add("remove " + f.getPath());
        }

        public void announceFeature(Feature f)
        {
            calls.add("announce " + f.getPath());
        }

        public void deliverNotification(Notification n)
        {
        }

        public void abortNotification(Notification n)
        {
        }

        public void announceNotification(Notification n)
        {
        }
    }

    @Test
    public void publishesFeatureToHintedLocationAndWithdrawsIt() throws Exception
    {
        Injector injector = Guice.createInjector(new AbstractModule()
        {
            @Override
            protected void configure()
            {
                bind(ThrowableListener.class).toInstance(new ThrowableListener()
                {
                    public void exceptionThrown(Exception e)
                    {
                        // Rethrown as AssertionError, so any exception reported through the
                        // listener fails the test.
                        throw new AssertionError(e);
                    }

                    public void errorThrown(Error e)
                    {
                        throw e;
                    }
                });
                // No notification is sent here, so no content capture is asked for.
                bind(ContentCaptureProvider.class).toInstance(new ContentCaptureProvider()
                {
                    public void init()
                    {
                    }

                    public ContentCapture get()
                    {
                        return null;
                    }
                });
            }
        });
        // Hints are configured before any feature exists; the 2.5 checked below for menus.order
        // comes from this file.
        injector.getInstance(HintingEngine.class)
            .configure(getClass().getResource("TestHintConfig.xml"), null);
        FeatureBroker broker = injector.getInstance(FeatureBroker.class);
        BrokerAdapter adapter = injector.getInstance(BrokerAdapter.class);
        RecordingHandler chat = new RecordingHandler();
        RecordingHandler window = new RecordingHandler();
        // Handlers are keyed by location name; the feature path's first segment is the only link
        // to "chat" visible here.
        adapter.addLocationHandler("chat", chat);
        adapter.addLocationHandler("window", window);

        ActionFeature send = broker.createActionFeature(this, "/chat/send", "Send", null);
        broker.addFeature(send);

        assertTrue(send.isPublished());
        assertEquals(send, broker.getFeature("/chat/send"));
        // A delta of 0 demands exactly 2.5.
        assertEquals(2.5f, send.getHintValue("menus.order", Float.class), 0f);

        broker.removeFeature(send);

        assertFalse(send.isPublished());
        assertEquals(null, broker.getFeature("/chat/send"));
        // Exactly these two calls, with no announce.
        assertEquals(Arrays.asList("add /chat/send", "remove /chat/send"), chat.calls);
        assertTrue(window.calls.isEmpty());
    }
}

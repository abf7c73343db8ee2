/*
 * Builds a Guice injector that binds a Logger and a ThrowableListener. The listener rethrows, so
 * anything the router reports through it fails the test. The router and a publisher come from the
 * injector, and the publisher gets metadata listing two message types. Three recorders then attach
 * in different ways before two messages are sent. One is registered only, one is added for all
 * types, and one is added for the raised type alone. The assertions check who received which
 * message and which publishers were announced.
 */
package com.dormelio.classroom.client.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dormelio.util.event.ThrowableListener;
import com.dormelio.util.log.LogSupport;
import com.dormelio.util.log.Logger;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;


/**
 * A module publishes a message of one of its types; the router hands it to the modules that
 * subscribed to that type, and to no other.
 */
public class MessageRouterTest
{
    /**
     * Keeps, in arrival order, the publishers announced to it and the messages delivered to it.
     */
    private static class Recorder implements MessageListener
    {
        List<MessagePublisherMetadata> publishers = new ArrayList<MessagePublisherMetadata>();
        List<Message> received = new ArrayList<Message>();

        public void newPublisherAvailable(MessagePublisherMetadata newPublisherInfo)
        {
            publishers.add(newPublisherInfo);
        }

        public void receiveMessage(Message msg)
        {
            received.add(msg);
        }
    }

    @Test
    public void messageReachesTheModulesSubscribedToItsType()
    {
        Injector injector = Guice.createInjector(new AbstractModule()
        {
            @Override
            protected void configure()
            {
                bind(Logger.class).toInstance(LogSupport.getInstance());
                // Exceptions become AssertionError and errors are rethrown, so a failure inside
                // the router shows in the test instead of only being reported.
                bind(ThrowableListener.class).toInstance(new ThrowableListener()
                {
                    public void exceptionThrown(Exception e)
                    {
                        throw new AssertionError(e);
                    }

                    public void errorThrown(Error e)
                    {
                        throw e;
                    }
                });
            }
        });
        MessageRouter router = injector.getInstance(MessageRouter.class);
        // Two lookups must return the same instance, so every module that injects the router
        // shares one.
        assertSame("one router for the program", router, injector.getInstance(MessageRouter.class));

        MessageType raised = new MessageType("hand.raised", "Hand raised");
        MessageType lowered = new MessageType("hand.lowered", "Hand lowered");
        // The metadata names the publisher and lists the types it may send; delivery by type is
        // checked against these two.
        MessagePublisherMetadata hand = new MessagePublisherMetadata();
        hand.setPublisherUniqueName("hand");
        hand.setModuleName("Hand");
        hand.setPublisherSupportedMessageTypes(Arrays.asList(raised, lowered));
        MessagePublisher publisher = injector.getInstance(MessagePublisher.class);
        publisher.setPublisherMetadata(hand);

        Recorder activity = new Recorder();      // follows every type known when it subscribes
        Recorder raisedOnly = new Recorder();
        Recorder unsubscribed = new Recorder();
        // registerListener alone subscribes to nothing. This recorder is told about the hand
        // publisher but gets no messages.
        router.registerListener(unsubscribed);
        // The publisher is registered before the addListener calls, so both of its types are known
        // when the recorder that follows all types subscribes.
        router.registerPublisher(publisher);
        router.addListener(activity);
        router.addListener(raisedOnly, Arrays.asList(raised));

        // The third argument is the session time in milliseconds, 61000, and it comes back
        // unchanged on the delivered message.
        publisher.sendTextMessage("Ann raised her hand", raised, 61000L);
        publisher.sendTextMessage("Ann lowered her hand", lowered, 62000L);

        // The all-types recorder gets both messages and the raised-only recorder gets just the
        // first.
        assertEquals(2, activity.received.size());
        assertEquals(1, raisedOnly.received.size());
        Message msg = raisedOnly.received.get(0);
        assertEquals("Ann raised her hand", msg.getText());
        assertSame(raised, msg.getMessageType());
        // The message carries the very metadata object given to the publisher, as assertSame
        // shows.
        assertSame(hand, msg.getPublisherInfo());
        assertEquals(61000L, msg.getSessionTime());
        assertTrue(unsubscribed.received.isEmpty());
        assertEquals(Arrays.asList(hand), unsubscribed.publishers);
    }
}

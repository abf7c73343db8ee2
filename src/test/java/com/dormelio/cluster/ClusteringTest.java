/*
 * Checks the clustering layer with real Hazelcast nodes inside one JVM. Two Clustering instances
 * configured from one generated file answer each other's requests through queues. A wrapped
 * object's lock holds back a second taker until it is released. A queue asked for during a restart
 * is still handed out. Every node is detached in a finally block, so ports and threads are freed
 * even when an assertion fails.
 */
package com.dormelio.cluster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dormelio.util.Debug;
import com.hazelcast.core.ItemEvent;
import com.hazelcast.core.ItemListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;

import org.junit.Test;

public class ClusteringTest
{
    /**
     * Serves as both question and answer; the tests read its value back with
     * getFieldAsLong((short) 1).
     */
    static class Ask extends ClusterMsg
    {
        Ask(short value)
        {
            super((short) 1, (short) 1, value);
        }
    }

    /**
     * Two nodes on 127.0.0.1 (tcp-ip, no multicast): a request sent with sendToQueueAndWait is
     * answered by the other node through the request's return queue, and Hazelcast logs through
     * the program's own log.
     */
    @Test
    public void requestIsAnsweredByTheOtherNode() throws Exception
    {
        File config = configFile();
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // The previous stream is kept so the finally block can put it back; otherwise later tests
        // would keep logging into this buffer.
        PrintStream before = Debug.getLogStream();
        // Autoflush is on, so everything logged is already in the buffer when the assertion reads
        // it.
        Debug.setLogStream(new PrintStream(log, true));
        final Clustering asking = new Clustering();
        final Clustering answering = new Clustering();
        try
        {
            // Both nodes read the same file and so share one group name; they differ only by node
            // name.
            asking.configure(new String[] {"-configFile", config.getPath(), "-node", "asking"}, Clustering.LogSystem.GEMINI);
            answering.configure(new String[] {"-configFile", config.getPath(), "-node", "answering"}, Clustering.LogSystem.GEMINI);
            final CQueue<Ask> questions = answering.getQueue("Questions");
            // The event's item is not read; the listener drains the queue with poll, so one event
            // can answer several queued asks, and an event that finds the queue empty does
            // nothing.
            questions.addItemListener(new ItemListener<Ask>()
            {
                public void itemAdded(ItemEvent<Ask> item)
                {
                    Ask ask;
                    while ((ask = questions.poll()) != null)
                    {
                        // The answer is the question's value plus one, so 41 comes back as 42.
                        Ask answer = new Ask((short) (ask.getFieldAsLong((short) 1) + 1));
                        // The reply carries the request's ID so the asking side can pair it with
                        // the request it is waiting on.
                        answer.setRequestID(ask.getRequestID());
                        // The reply goes to the queue named in the request, not back to
                        // "Questions".
                        answering.sendToQueue(ask.getReturnQueue(), answer, null);
                    }
                }

                public void itemRemoved(ItemEvent<Ask> item)
                {
                }
            }, false);

            // Blocks the test thread until the reply arrives or the 30000 timeout runs out.
            Ask answer = asking.sendToQueueAndWait("Questions", new Ask((short) 41), 30000);

            assertNotNull(answer);
            assertEquals(42, answer.getFieldAsLong((short) 1));
            // The whole log is the failure message; "Members [2]" shows both nodes joined and that
            // Hazelcast wrote into the captured stream.
            assertTrue(log.toString(), log.toString().contains("Members [2]"));
        }
        finally
        {
            asking.detach();
            answering.detach();
            Debug.setLogStream(before);
        }
    }

    /** A second getLock waits until the holder releases the lock. */
    @Test
    public void getLockWaitsForTheHolder() throws Exception
    {
        // A null wrapped object with a no-op refresh lets the lock be tested with no cluster
        // running.
        final HazelcastWrappedObject<Ask> wrapped = new HazelcastWrappedObject<Ask>(null)
        {
            protected void refresh()
            {
            }
        };
        wrapped.getLock();
        Thread second = new Thread()
        {
            public void run()
            {
                wrapped.getLock();
            }
        };
        // Daemon, so a thread that never gets the lock cannot keep the JVM alive.
        second.setDaemon(true);
        second.start();
        second.join(1000);
        // Still alive after one second means the second getLock is blocked.
        assertTrue(second.isAlive());

        wrapped.releaseLock();
        second.join(5000);
        // Once the lock is released, the second thread must get it and finish within five seconds.
        assertFalse(second.isAlive());
    }

    /** A queue asked for while the node restarts is given once the restart is done, not null. */
    @Test
    public void aQueueAskedForDuringARestartIsGiven() throws Exception
    {
        File config = configFile();
        final Clustering node = new Clustering();
        try
        {
            node.configure(new String[] {"-configFile", config.getPath(), "-node", "node"}, Clustering.LogSystem.GEMINI);
            // The restart runs on its own thread so this thread can ask for a queue while it is
            // under way.
            Thread restart = new Thread()
            {
                public void run()
                {
                    node.requestLocalRestart();
                }
            };
            restart.start();
            // Spins until the node reports it is no longer configured, that is, until the restart
            // has begun.
            while (node.isConfigured())
                Thread.sleep(1);

            assertNotNull(node.getQueue("Node.other"));
            // Waits for the restart to end before the finally block detaches the node.
            restart.join(60000);
        }
        finally
        {
            node.detach();
        }
    }

    /** A cluster config of nodes on 127.0.0.1 (tcp-ip, no multicast), in a group of its own. */
    private static File configFile() throws IOException
    {
        File config = File.createTempFile("cluster", ".xml");
        config.deleteOnExit();
        try (FileWriter out = new FileWriter(config))
        {
            out.write("<hazelcast><group><name>test-" + System.nanoTime() + "</name><password>pw</password></group>"
                    + "<network><port auto-increment=\"true\">5701</port><join><multicast enabled=\"false\"/>"
                    + "<tcp-ip enabled=\"true\"><interface>127.0.0.1</interface></tcp-ip></join>"
                    + "<interfaces enabled=\"true\"><interface>127.0.0.1</interface></interfaces></network></hazelcast>");
        }
        return config;
    }
}

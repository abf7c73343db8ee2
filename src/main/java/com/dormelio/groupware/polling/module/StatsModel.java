/*
 * Counts the polling responses of the visible members of this client's group and pushes a copy of
 * the counts to registered PollingStatsListeners. Each pollingValue change, each new listener and
 * each requestStatsUpdate call rebuilds the table from scratch. The table is cleared, primed with
 * a zero for each option of the current polling type and filled from the group's members, all
 * under one lock, and the listeners are notified afterwards. setup must come before use, and
 * cleanup detaches the response listener and drops the registry.
 */
package com.dormelio.groupware.polling.module;

import com.dormelio.groupware.polling.PollingProtocol;
import com.dormelio.jinx.ClientGroup;
import com.dormelio.jinx.ClientGroupListener;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.provider.ClientProvider;
import com.dormelio.util.event.FiringFunctor;
import com.dormelio.util.event.ListenerRegistry;
import com.dormelio.util.log.Logger;
import com.google.inject.Inject;

import java.awt.Image;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class StatsModel
{
    /**
     * Static, so one monitor guards the results of every StatsModel instance; Java monitors are
     * reentrant, so the nested synchronized blocks below do not block themselves.
     */
    private static final Object lock = new Object();
    /**
     * Insertion order is kept: the primed options come first, in the polling type's order, then
     * any response not among them, such as the blank one, in order of first sight.
     */
    private Map<Character, Integer> currentResults = new LinkedHashMap<Character, Integer>();
    private ClientProvider clientProvider = null;
    private PropertyChangeListener modeListener = null;
    private PropertyChangeListener responseChangeListener = null;
    private PropertyChangeListener chairListener = null;
    private PollTypeFactory factory = null;
    private ListenerRegistry<PollingStatsListener> registry = null;
    private Logger log = null;
    private ClientGroupListener clientGroupListener = null;

    @Inject
    public void initPollTypeFactory(PollTypeFactory f)
    {
        factory = f;
    }

    @Inject
    public void initClientProvider(ClientProvider cp)
    {
        clientProvider = cp;
    }

    @Inject
    public void initListenerRegistry(ListenerRegistry<PollingStatsListener> lr)
    {
        registry = lr;
    }

    @Inject
    public void initLogger(Logger l)
    {
        log = l;
    }

    public void setup()
    {
        registerListeners();
    }

    public void cleanup()
    {
        deRegisterListeners();
    }

    public void addPollingStatsListener(PollingStatsListener listener)
    {
        registry.add(listener);
        // Recomputing here means the new listener receives the current counts at once, and the
        // listeners already registered are notified again as well.
        handleStatsChange();
    }

    /**
     * @return true if no response other than the blank one has a non-zero count
     */
    public boolean isEmpty()
    {
        synchronized (lock)
        {
            Iterator<Character> keys = currentResults.keySet().iterator();
            while (keys.hasNext())
            {
                Character c = keys.next();
                // The blank response means no answer, so its count is ignored; {A=0, B=0, blank=4}
                // is empty, while {A=1, blank=3} is not.
                if (c == ' ')
                {
                    continue;
                }
                if (currentResults.get(c) != 0)
                {
                    return false;
                }
            }
            return true;
        }
    }

    private void registerListeners()
    {
        registerResponseChangeListener();
    }

    private void deRegisterListeners()
    {
        clientProvider.get().getClientList().removeClientPropertyChangeListener(
                responseChangeListener);
        clientProvider.get().getClientList().removeGroupPropertyChangeListener("pollingMode",
                modeListener);
        clientProvider.get().getClientList().removePropertyChangeListener("chair", chairListener);
        clientProvider.get().removeClientGroupListener(clientGroupListener);
        registry = null;

    }

    private void registerResponseChangeListener()
    {
        responseChangeListener = new PropertyChangeListener()
        {

            @Override
            public void propertyChange(PropertyChangeEvent evt)
            {
                handleStatsChange();
            }
        };

        clientProvider.get().getClientList().addClientPropertyChangeListener("pollingValue",
                responseChangeListener);
    }

    private void updateListeners()
    {
        registry.fire(new FiringFunctor<PollingStatsListener>()
        {

            @Override
            public void fire(PollingStatsListener listener)
            {
                Map<Character, Integer> newResults;
                synchronized (lock)
                {
                    // Each listener gets its own copy, taken under the lock, so it can keep or
                    // change the map without affecting the model.
                    newResults = new LinkedHashMap<Character, Integer>(currentResults);
                }
                listener.resultsUpdate(newResults);
            }
        });
    }

    public void requestStatsUpdate()
    {
        handleStatsChange();
    }

    private void handleStatsChange()
    {
        synchronized (lock)
        {
            // Clearing and refilling share one locked block, so no reader that takes the lock sees
            // a half-built table.
            clearResults();
            repopulate();
        }
        if (PollingProtocol.DEBUG.show())
        {
            dumpCurrentResultsToLog();
        }
        // Notification happens outside the locked block, although each copy is still taken under
        // the lock.
        updateListeners();
    }

    private void dumpCurrentResultsToLog()
    {
        synchronized (currentResults)
        {
            for (Character c : currentResults.keySet())
            {
                log.message(c + "-->" + currentResults.get(c));
            }
        }
    }

    /**
     * If for some reason the stats query fails - we don't care. Fail silently.
     */
    protected void repopulate()
    {
        synchronized (lock)
        {
            try
            {
                ClientGroup grp = clientProvider.get().getClientList().getMyGroup();
                if (grp == null)
                {
                    if (PollingProtocol.DEBUG.show())
                    {
                        log.message("unable to get \"my\" group from the client list at this time");
                    }
                    // With no group yet, only the primed zero counts remain.
                    return;
                }
                for (ClientInfo info : grp.getMembers())
                {
                    // Members that are not visible are left out of the counts.
                    if (!info.isVisible())
                    {
                        continue;
                    }
                    // An unset response counts as blank; with options A, B and C, members
                    // answering A, A and nothing, plus an invisible member answering B, give A=2,
                    // B=0, C=0, blank=1.
                    Character response = info.getProperty("pollingValue", ' ');
                    Integer count = currentResults.get(response);
                    if (count == null)
                    {
                        count = 1;
                    }
                    else
                    {
                        count++;
                    }
                    currentResults.put(response, count);
                }
            }
            catch (Exception e)
            {
                // Any failure is swallowed, leaving whatever counts were gathered before it.
                if (PollingProtocol.DEBUG.show())
                {
                    log.message("Problem occurred attempting to repopulate"
                            + " the StatsModel.  No action required: " + e.getMessage());
                    e.printStackTrace();
                }
            }
        }
    }

    protected void clearResults()
    {
        synchronized (lock)
        {
            currentResults.clear();
            primeResults();
        }
    }

    /**
     * put each option, with a 0 entry
     */
    private void primeResults()
    {
        synchronized (lock)
        {
            PollingTypeAdapter currentType = factory.getCurrentPollingType();
            if (currentType == null)
            {
                // Without a current polling type no option is primed, so only the responses
                // actually given appear.
                return;
            }
            Map<Character, Image> options = currentType.getResponseOptions();
            for (Character option : options.keySet())
            {
                currentResults.put(option, 0);
            }
        }
    }
}

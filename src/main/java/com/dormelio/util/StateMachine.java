package com.dormelio.util;

import com.dormelio.util.log.LogSupport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A table-driven state machine. A subclass hands in its states, the events each state accepts
 * (rows of a state followed by its events) and its transitions (rows of state, event, next
 * state). An event that the current state accepts is passed to the listeners of that state and
 * event; if a transition is defined for it the machine then leaves the state and enters the next
 * one, telling the state listeners. An event the current state does not accept is ignored.
 */
public class StateMachine
{
    /**
     * What the listeners are told: the state the event was applied in, the event, the state the
     * machine goes to (the same state when the event causes no transition) and the event's data.
     */
    public static class StateMachineEvent
    {
        private final Object sourceState;
        private final Object event;
        private final Object destinationState;
        private final Object data;

        StateMachineEvent(Object sourceState, Object event, Object destinationState, Object data)
        {
            this.sourceState = sourceState;
            this.event = event;
            this.destinationState = destinationState;
            this.data = data;
        }

        public Object getDestinationState()
        {
            return destinationState;
        }

        public Object getData()
        {
            return data;
        }

        @Override
        public String toString()
        {
            return sourceState + " --" + event + "--> " + destinationState;
        }
    }

    /**
     * Told when an event is applied in the state it was registered for.
     */
    public interface StateMachineEventListener
    {
        void eventFired(StateMachineEvent ev);
    }

    /**
     * Told when the machine enters or leaves the state it was registered for.
     */
    public interface StateMachineStateListener
    {
        void stateEntered(StateMachineEvent ev);

        void stateExited(StateMachineEvent ev);
    }

    private final Map<Object, Set<Object>> accepted = new HashMap<Object, Set<Object>>();
    private final Map<List<Object>, Object> transitions = new HashMap<List<Object>, Object>();
    private final Map<List<Object>, List<StateMachineEventListener>> eventListeners =
        new HashMap<List<Object>, List<StateMachineEventListener>>();
    private final Map<Object, List<StateMachineStateListener>> stateListeners =
        new HashMap<Object, List<StateMachineStateListener>>();
    private Object state;
    private boolean tracing = false;

    /**
     * @param states the states
     * @param eventDefinitions one row per state: the state, then the events it accepts
     * @param stateTransitions one row per transition: state, event, next state
     * @param initialState the state the machine starts in
     */
    public StateMachine(Object[] states, Object[][] eventDefinitions, Object[][] stateTransitions,
        Object initialState)
    {
        for (Object s : states)
        {
            accepted.put(s, new HashSet<Object>());
        }
        for (Object[] row : eventDefinitions)
        {
            Set<Object> events = accepted.get(row[0]);
            for (int i = 1; i < row.length; i++)
            {
                events.add(row[i]);
            }
        }
        for (Object[] row : stateTransitions)
        {
            transitions.put(key(row[0], row[1]), row[2]);
        }
        state = initialState;
    }

    private static List<Object> key(Object state, Object event)
    {
        List<Object> key = new ArrayList<Object>(2);
        key.add(state);
        key.add(event);
        return key;
    }

    /**
     * Applies an event to the current state.
     *
     * @param event the event
     * @param data the data handed to the listeners with the event
     */
    public void applyEvent(Object event, Object data)
    {
        StateMachineEvent ev;
        List<StateMachineEventListener> fired;
        List<StateMachineStateListener> exited = null;
        List<StateMachineStateListener> entered = null;

        synchronized (this)
        {
            Set<Object> events = accepted.get(state);
            if (events == null || !events.contains(event))
            {
                if (tracing)
                {
                    LogSupport.message(this, "applyEvent", "Ignored " + event + " in " + state);
                }
                return;
            }
            Object next = transitions.get(key(state, event));
            ev = new StateMachineEvent(state, event, next == null ? state : next, data);
            fired = eventListeners.get(key(state, event));
            if (next != null)
            {
                exited = stateListeners.get(state);
                entered = stateListeners.get(next);
                state = next;
            }
            if (tracing)
            {
                LogSupport.message(this, "applyEvent", ev.toString());
            }
        }

        if (fired != null)
        {
            for (StateMachineEventListener l : fired)
            {
                l.eventFired(ev);
            }
        }
        if (exited != null)
        {
            for (StateMachineStateListener l : exited)
            {
                l.stateExited(ev);
            }
        }
        if (entered != null)
        {
            for (StateMachineStateListener l : entered)
            {
                l.stateEntered(ev);
            }
        }
    }

    /**
     * Turns logging of the events applied on or off.
     */
    public synchronized void setTracing(boolean tracing)
    {
        this.tracing = tracing;
    }

    public synchronized void addEventListener(Object state, Object event, StateMachineEventListener l)
    {
        List<Object> k = key(state, event);
        List<StateMachineEventListener> list = eventListeners.get(k);
        if (list == null)
        {
            list = new CopyOnWriteArrayList<StateMachineEventListener>();
            eventListeners.put(k, list);
        }
        list.add(l);
    }

    public synchronized void removeEventListener(Object state, Object event, StateMachineEventListener l)
    {
        List<StateMachineEventListener> list = eventListeners.get(key(state, event));
        if (list != null)
        {
            list.remove(l);
        }
    }

    public synchronized void addStateListener(Object state, StateMachineStateListener l)
    {
        List<StateMachineStateListener> list = stateListeners.get(state);
        if (list == null)
        {
            list = new CopyOnWriteArrayList<StateMachineStateListener>();
            stateListeners.put(state, list);
        }
        list.add(l);
    }

    public synchronized void removeStateListener(Object state, StateMachineStateListener l)
    {
        List<StateMachineStateListener> list = stateListeners.get(state);
        if (list != null)
        {
            list.remove(l);
        }
    }
}

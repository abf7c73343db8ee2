package com.dormelio.groupware.agenda;

import com.dormelio.groupware.agenda.event.AgendaLibraryEvent;
import com.dormelio.groupware.agenda.event.AgendaLibraryListener;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.event.EventListenerList;

/**
 * The AgendaLibrary stores a set of related Agendas that can be maintained and
 * activated by similar criteria.
 * 
 */
public class AgendaLibrary {

    /**
     * Shared by every library, mapping id to agenda. A null value marks an id reserved by
     * reserveID but not yet confirmed.
     */
    private static HashMap allAgendas = new HashMap();
    /**
     * Ids are random ints and may be negative.
     */
    private static SecureRandom idGenerator = new SecureRandom();

    private HashMap agendas = new HashMap();
    private Agenda activeAgenda = null;
    private ArrayList autoloadedAgendas = new ArrayList();
    private EventListenerList listenerList = new EventListenerList();

    /**
     * Adds an agenda to the library.
     * 
     * @param agenda The agenda to be added.
     * @param requester The user that requested the change.
     * @return The id assigned to the agenda.
     */
    public int addAgenda(Agenda agenda, short requester) {

        synchronized (this) {

            int id = agenda.getID();

            // A new id is drawn when the agenda has none (-1) or its id is already used in this
            // library. Otherwise its own id is kept.
            if (id == -1 || agendas.containsKey(new Integer(id))) {
                id = reserveID();
                agenda.setID(id);
            }

            // Replaces any null reservation with the agenda, so getAgendaByIDFromAnySession can
            // find it.
            confirmID(id, agenda);

            agendas.put(new Integer(id), agenda);
            // Event 1 is "added", fired while the library lock is held.
            fireAgendaLibraryEvent(AgendaLibraryEvent.AGENDA_ADDED, agenda, requester);

            return id;

        }

    }

    /**
     * Removes the specified agenda from the library.
     * 
     * @param agenda The agenda to be removed.
     * @param requester The user that requested the change.
     * @return <code>true</code> if the agenda was removed or <code>false</code>
     *         otherwise.
     */
    public synchronized boolean removeAgenda(Agenda agenda, short requester) {

        Integer id = new Integer(agenda.getID());
        Agenda ag = (Agenda) agendas.get(id);

        // Identity check: a different agenda that happens to share the id is left in place.
        if (ag != null && ag == agenda) {

            // Deactivation comes first, so listeners get the deactivated event before the removed
            // event.
            if (isActiveAgenda(ag)) {
                deactivateAgenda(ag, requester);
            }

            if (isAgendaAutoloaded(ag)) {
                autoloadedAgendas.remove(ag);
            }

            // Frees the id globally, so reserveID may hand it out again.
            releaseID(id);
            agendas.remove(id);
            fireAgendaLibraryEvent(AgendaLibraryEvent.AGENDA_REMOVED, agenda, requester);

            // If there's a running node, cancel its timer
            AgendaNode node = ag.getRunningNode();
            if (node != null) {
                ag.cancelTimer(node);
            }

            // Resetting to -1 makes a later addAgenda draw a fresh id.
            ag.setID(-1);
            return true;

        }

        return false;

    }

    /**
     * Removes all agendas from the library.
     * 
     * @param requester The user that requested the change.
     */
    public void removeAllAgendas(short requester) {

        synchronized (this) {

            // Iterating over a snapshot array lets removeAgenda change the map during the loop.
            Agenda[] ags = getAllAgendas();
            for (int i = 0; i < ags.length; i++) {
                removeAgenda(ags[i], requester);
            }

        }

    }

    /**
     * Determines if this library contains a particular agenda.
     * 
     * @param agenda The agenda to be tested.
     * @return <code>true</code> if the library contains this agenda or
     *         <code>false</code> otherwise.
     */
    public boolean contains(Agenda agenda) {
        return agendas.containsValue(agenda);
    }

    /**
     * Gets an agenda with a particular name.
     * 
     * @param name the name of the agenda we want to retrieve.
     * @return The agenda with the given name.
     */
    public Agenda getAgenda(String name) {

        synchronized (this) {

            Iterator itr = agendas.values().iterator();
            while (itr.hasNext()) {
                Agenda ag = (Agenda) itr.next();
                // The first match wins, and HashMap order is unspecified, so duplicate names give
                // no fixed result. An agenda with a null name throws here.
                if (ag.getName().equals(name)) {
                    return ag;
                }
            }

        }

        return null;

    }

    /**
     * Gets all the agendas that are a part of this library.
     * 
     * @return the array of agendas.
     */
    public Agenda[] getAllAgendas() {
        return (Agenda[]) agendas.values().toArray(new Agenda[0]);
    }

    /**
     * Gets the agenda specified by ID in <code>this</code> library.
     * 
     * @param id the ID of the agenda we want to retrieve.
     * 
     * @return the agenda specified by ID, or <code>null</code> if the agenda is
     *         not part of this library.
     */
    public Agenda getAgendaByID(int id) {
        return (Agenda) agendas.get(new Integer(id));
    }

    /**
     * Gets an agenda from a library specified by ID.
     * 
     * @param id the ID of the agenda we want to retrieve.
     * @return the agenda specified by ID, or <code>null</code> if the agenda is
     *         not part of any library.
     */
    public static Agenda getAgendaByIDFromAnySession(int id) {
        return (Agenda) allAgendas.get(new Integer(id));
    }

    public static synchronized int reserveID() {

        Integer uid;
        // Redraws until the id is absent from every library, including reserved ones.
        do {
            uid = new Integer(idGenerator.nextInt());
        } while (allAgendas.containsKey(uid));

        // A null placeholder claims the id, so a concurrent reserve cannot pick it before
        // confirmID.
        allAgendas.put(uid, null);
        return uid.intValue();

    }

    private static synchronized void confirmID(int id, Agenda agenda) {
        allAgendas.put(new Integer(id), agenda);
    }

    public static synchronized void releaseID(int id) {
        allAgendas.remove(new Integer(id));
    }

    /**
     * Gets the agenda that is currently active.
     * 
     * @return the active agenda or <code>null</code> if no agenda is active.
     */
    public synchronized Agenda getActiveAgenda() {
        return activeAgenda;
    }

    /**
     * Determines if the specified agenda is the currently active agenda.
     * 
     * @param agenda The agenda to be tested.
     * @return <code>true</code> if the agenda is currently active or
     *         <code>false</code> otherwise.
     */
    public boolean isActiveAgenda(Agenda agenda) {
        return agenda == activeAgenda;
    }

    /**
     * Activates the specified agenda. If there is an active agenda at the time
     * of the call, it is deactivated before activtion. If the specified agenda
     * is not a part of this library or if it is already active, nothing is
     * done.
     * 
     * @param agenda to be activated.
     * @param requester The user that requested the change.
     * @return <code>true</code> if the agenda was activate or <code>false</code>
     *         otherwise.
     */
    public synchronized boolean activateAgenda(Agenda agenda, short requester) {

        // contains compares with equals over the map values.
        if (contains(agenda) && !isActiveAgenda(agenda)) {

            if (activeAgenda != null) {
                // The previous agenda's deactivated event (4) is fired before this agenda's
                // activated event (3).
                deactivateAgenda(activeAgenda, requester);
            }

            activeAgenda = agenda;
            fireAgendaLibraryEvent(AgendaLibraryEvent.AGENDA_ACTIVATED, agenda, requester);
            return true;

        }

        return false;

    }

    /**
     * Deactivates the specified agenda. If the specified agenda is not a part of
     * this library or if it is not the currently active agenda, nothing is
     * done.
     * 
     * @param agenda to be deactivated.
     * @param requester The user that requested the change.
     * @return <code>true</code> if the agenda was deactivated or
     *         <code>false</code> otherwise.
     */
    public synchronized boolean deactivateAgenda(Agenda agenda, short requester) {

        if (contains(agenda) && isActiveAgenda(agenda)) {

            activeAgenda = null;
            fireAgendaLibraryEvent(AgendaLibraryEvent.AGENDA_DEACTIVATED, agenda, requester);
            return true;

        }

        return false;

    }

    /**
     * Gets the agendas that are marked for autoload.
     * 
     * @return the set of autoloaded agendas (may be zero length).
     */
    public Agenda[] getAutoloadedAgendas() {
        return (Agenda[]) autoloadedAgendas.toArray(new Agenda[0]);
    }

    /**
     * Determines if the specified agenda is marked for autoload.
     * 
     * @param agenda The agenda to be checked.
     * @return <code>true</code> if the agenda is marked for autoload or
     *         <code>false</code> otherwise.
     */
    public boolean isAgendaAutoloaded(Agenda agenda) {
        return autoloadedAgendas.contains(agenda);
    }

    /**
     * Marks the specified agenda for autoload.
     * 
     * @param agenda The agenda to be marked for autoload.
     * @param requester The user that requested the change.
     * @return <code>true</code> if the agenda was marked for autoload or
     *         <code>false</code> if the agenda was already marked or is not part
     *         of <code>this</code> library.
     */
    public boolean autoloadAgenda(Agenda agenda, short requester) {

        // Prevents duplicates. Only removeAgenda takes an agenda off the autoload list.
        if (contains(agenda) && !autoloadedAgendas.contains(agenda)) {

            autoloadedAgendas.add(agenda);
            fireAgendaLibraryEvent(AgendaLibraryEvent.AGENDA_AUTOLOADED, agenda, requester);
            return true;

        }

        return false;

    }

    /**
     * Registers an AgendaLibraryListener to receive AgendaLibraryEvents.
     * 
     * @param l the AgendaLibraryListener to receive the events.
     */
    public void addAgendaLibraryListener(AgendaLibraryListener l) {
        // The listener Class is resolved on first use and cached. EventListenerList keys each
        // listener by that class.
        listenerList.add(agendaLibraryListenerClass == null
                ? (agendaLibraryListenerClass = loadClass("com.dormelio.groupware.agenda.event.AgendaLibraryListener"))
                : agendaLibraryListenerClass, l);
    }

    /**
     * Removes a registered AgendaLibraryListener.
     * 
     * @param l the AgendaLibraryListener to remove.
     */
    public void removeAgendaLibraryListener(AgendaLibraryListener l) {
        listenerList.remove(agendaLibraryListenerClass == null
                ? (agendaLibraryListenerClass = loadClass("com.dormelio.groupware.agenda.event.AgendaLibraryListener"))
                : agendaLibraryListenerClass, l);
    }

    /**
     * Notifies all listeners that have registered interest for notification on
     * <code>AgendaLibraryEvent</code>'s.
     * 
     * @param eventID The ID of the event to send.
     * @param agenda The agenda that was the subject of the event.
     * @param requester The user that requested the change.
     */
    protected void fireAgendaLibraryEvent(int eventID, Agenda agenda,
            short requester) {

        AgendaLibraryEvent e =
                new AgendaLibraryEvent(this, eventID, agenda, requester);

        // Guaranteed to return a non-null array
        Object[] ls = listenerList.getListenerList();

        // Process the listeners last to first, notifying those
        // that are interested in this event
        for (int i = ls.length - 2; i >= 0; i -= 2) {

            // The listener array holds pairs of (class, listener). The loop steps by two from the
            // end, so the newest listener is told first.
            if (ls[i] == (agendaLibraryListenerClass == null
                    ? (agendaLibraryListenerClass = loadClass("com.dormelio.groupware.agenda.event.AgendaLibraryListener"))
                    : agendaLibraryListenerClass)) {

                AgendaLibraryListener l = (AgendaLibraryListener) ls[i + 1];

                // Ids 1 to 5 map to added, removed, activated, deactivated and autoloaded. Any
                // other id reaches no listener.
                switch (eventID) {

                    case AgendaLibraryEvent.AGENDA_ADDED:
                        l.agendaAdded(e);
                        break;

                    case AgendaLibraryEvent.AGENDA_REMOVED:
                        l.agendaRemoved(e);
                        break;

                    case AgendaLibraryEvent.AGENDA_ACTIVATED:
                        l.agendaActivated(e);
                        break;

                    case AgendaLibraryEvent.AGENDA_DEACTIVATED:
                        l.agendaDeactivated(e);
                        break;

                    case AgendaLibraryEvent.AGENDA_AUTOLOADED:
                        l.agendaAutoloaded(e);
                        break;

                }

            }

        }

    }
    static Class agendaLibraryListenerClass;

    /**
     * A missing class is turned into NoClassDefFoundError, an Error, so callers need not catch a
     * checked exception.
     */
    static Class loadClass(String className) {

        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }

    }

}

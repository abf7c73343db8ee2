/*
 * Keeps the registered participant-motion listeners in a copy-on-write list and sends motion
 * events and move-allowed queries out to them. Add and remove build a new list under listenerLock
 * and swap the field reference, so the fire methods iterate one snapshot without locking, and a
 * listener added during a fire is not called by it. An exception from a listener is logged and the
 * loop goes on. Adding a listener also asks the participant table to initialise drag and drop.
 */
package com.dormelio.groupware.participant.module;

import com.dormelio.groupware.imps.ParticipantMotionAPI;
import com.dormelio.groupware.ParticipantSelector;
import com.dormelio.jinx.ClientGroup;
import com.dormelio.util.log.LogSupport;
import com.dormelio.util.log.Logger;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * ParticipantMotionListenersClerk - Stores references to all registered
 * <code>ParticipantMotionListener</code>s in a copy-on-write list. Also fires
 * <code>ParticipantMotionEvent</code>s to the listeners.
 *
 * @see com.dormelio.groupware.imps.module.ParticipantMotionAPI
 */
@Singleton
public class ParticipantMotionListenersClerk implements ParticipantMotionAPI
{
    /**
     * Taken only by add and remove; readers work on whatever list reference they see.
     */
    private Object listenerLock = new Object();
    /**
     * A published list is not modified; add and remove replace the reference with a new copy.
     */
    private ArrayList<ParticipantMotionListener> motionListeners =
        new ArrayList<ParticipantMotionListener>();

    private String moduleName;
    private ParticipantTable tUsers;
    private Logger log;

    @Inject
    public ParticipantMotionListenersClerk(ParticipantTable tUSers,Logger log)
    {
        this.tUsers = tUSers;
        this.log = log;
    }

    public void setModuleName(String name)
    {
        moduleName = name;
    }

    /**
     * Adds a <code>ParticipantMotionListener</code> that will be notified of
     * <code>ParticipantMotionEvent</code>s.
     */
    public void addParticipantMotionListener(ParticipantMotionListener l)
    {
        if (l == null)
        {
            return;
        }

        // Drag-and-drop initialisation is requested for every non-null add before the duplicate
        // check, so re-adding an existing listener still requests it.
        tUsers.requestInitDragAndDrop();

        synchronized (listenerLock)
        {
            // Duplicates are found with equals, so one listener object is never registered twice.
            if (motionListeners.contains(l))
            {
                return;
            }
            int n = motionListeners.size() + 1;
            ArrayList<ParticipantMotionListener> copy =
                new ArrayList<ParticipantMotionListener>(n);
            copy.addAll(motionListeners);
            copy.add(l);
            motionListeners = copy;
        }
    }

    /**
     * Reads the current list without locking.
     */
    public boolean isParticipantMotionListenerRegistered()
    {
        return motionListeners.size() > 0;
    }

    /**
     * Returns the current collection of <code>ParticipantMotionListener</code>s
     */
    public ParticipantMotionListener[] getParticipantMotionListeners()
    {
        // Reads the field once so that toArray works on a single snapshot.
        ArrayList<ParticipantMotionListener> copy = motionListeners;
        return copy.toArray(new ParticipantMotionListener[motionListeners.size()]);
    }

    /**
     * Notifies all interested <code>ParticipantMotionListener</code>s of the
     * specified <code>ParticipantMotionEvent</code>.
     *
     * @param who who to send
     * @param to  where to send
     */
    public void fireParticipantMotion(ParticipantSelector who, ClientGroup to)
    {
        // Built lazily on the first listener, so nothing is allocated when the list is empty;
        // every listener receives the same event, marked complete.
        ParticipantMotionEvent event = null;

        for (Iterator<ParticipantMotionListener> itr = motionListeners.iterator(); itr.hasNext();)
        {
            ParticipantMotionListener l = itr.next();

            if (event == null)
            {
                event = new ParticipantMotionEvent(this, who, to, true);
            }

            try {l.participantsMoved(event);}
            catch (Throwable t)
            {
                log.exception(this, "fireParticipantMotionListener", t,
                              true, "Processing: " + l);
            }
        }
    }

    /**
     * Asks every listener whether the move is allowed; true if any listener
     * allows it, false if there are no listeners.
     */
    public boolean fireParticipantMotionAllowed(ParticipantSelector who, ClientGroup to, boolean complete)
    {
        // Every listener is asked, and one true answer makes the result true; a listener that
        // throws counts as not allowing. For example, answers of false, an exception and true give
        // true.
        boolean allowed = false;

        Iterator<ParticipantMotionListener> itr = motionListeners.iterator();

        if (!itr.hasNext())
        {
            return false;
        }

        ParticipantMotionEvent event = new ParticipantMotionEvent(this, who, to, complete);

        while (itr.hasNext())
        {
            try
            {
                if (itr.next().isMoveAllowed(event))
                {
                    allowed = true;
                }
            }
            catch (Throwable t)
            {
                LogSupport.exception(this, "fireParticipantMotionListener", t, true);
            }
        }
        return allowed;
    }

    /**
     * Removes a <code>ParticipantMotionListener</code> that will be notified of
     * <code>ParticipantMotionEvent</code>s.
     */
    public void removeParticipantMotionListener(ParticipantMotionListener l)
    {
        // Null listeners are ignored, the same as in add.
        if (l == null)
        {
            return;
        }

        synchronized (listenerLock)
        {
            if (!motionListeners.contains(l))
            {
                return;
            }
            // remove(l) drops the first equal element, which is the only one because add rejects
            // duplicates.
            int n = motionListeners.size();
            ArrayList<ParticipantMotionListener> copy =
                new ArrayList<ParticipantMotionListener>(n);
            copy.addAll(motionListeners);
            copy.remove(l);
            motionListeners = copy;
        }
    }

    /**
     * Returns the name given to setModuleName, or null if it was never set.
     */
    public String getProvider()
    {
        return moduleName;
    }

    public byte getTier()
    {
        return IMPS_TIER_FULL;
    }

}

/*
 * Exercises CRSession permissions, each registered through a CRPermissionFactory that wraps a
 * delegate. The first test uses MemoryDelegate, which holds one boolean and fires change events
 * itself. It shows that a listener added by permission name before registration still hears the
 * change, receives the session's own permission object, and hears nothing once removed. The second
 * test uses CRAbstractPermissionDelegate with only its names filled in and expects a set value to
 * be left at false.
 */
package com.dormelio.framework.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.dormelio.framework.session.listener.CRPermissionChangeListener;
import com.dormelio.framework.session.listener.event.CRPermissionChangeEvent;
import com.dormelio.framework.session.listener.event.CRPermissionChangeEventType;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class CRSessionPermissionTest
{
    /** Keeps the value in memory and tells its listeners of each change, as a client property would. */
    private static class MemoryDelegate implements CRPermissionDelegate
    {
        private final List<CRPermissionChangeListener> listeners =
            new ArrayList<CRPermissionChangeListener>();
        /**
         * One value for every id, since getValue ignores its argument; it starts at false.
         */
        private boolean value;

        public String getPropertyName()
        {
            return "test";
        }

        public void addListener(CRPermissionChangeListener listener)
        {
            listeners.add(listener);
        }

        public void removeListener(CRPermissionChangeListener listener)
        {
            listeners.remove(listener);
        }

        public boolean globalPermissionSupported()
        {
            return true;
        }

        public boolean getValue(short id)
        {
            return value;
        }

        public void setValue(CRPermission permission, boolean newValue)
        {
            // Setting the value it already holds fires no event.
            if (newValue != value)
            {
                value = newValue;
                // A change to true is FALSE_TO_TRUE, a change to false is TRUE_TO_FALSE.
                CRPermissionChangeEvent event = new CRPermissionChangeEvent(permission,
                    newValue ? CRPermissionChangeEventType.FALSE_TO_TRUE
                        : CRPermissionChangeEventType.TRUE_TO_FALSE);
                // Listeners are notified from a copy, so one that removes itself during the call
                // does not disturb the loop.
                for (CRPermissionChangeListener l : new ArrayList<CRPermissionChangeListener>(listeners))
                {
                    l.onPermissionValueChange(event);
                }
            }
        }

        public void setValue(List<CRPermission> permissions, boolean newValue)
        {
        }

        public boolean getDefault()
        {
            return false;
        }

        public void setDefault(CRPermission permission, boolean newValue)
        {
        }

        public boolean canSet(short id)
        {
            return true;
        }

        public boolean canSetDefault(short id)
        {
            return true;
        }
    }

    @Test
    public void permissionChangeReachesListenersAddedBeforeAndAfterRegistration()
    {
        CRSession session = new CRSession();
        final List<CRPermissionChangeEvent> events = new ArrayList<CRPermissionChangeEvent>();
        CRPermissionChangeListener listener = new CRPermissionChangeListener()
        {
            public void onPermissionValueChange(CRPermissionChangeEvent event)
            {
                events.add(event);
            }

            public void onPermissionDefaultChange(CRPermissionChangeEvent event)
            {
            }
        };
        // The listener is added by name before the permission exists; the test expects the session
        // to attach it once the permission is registered.
        session.addPermissionChangeListener("TestPermission", listener);
        session.registerPermission(new CRPermissionFactory("TestPermission", "TestPermission",
            CRPermissionScope.SESSION, new MemoryDelegate()));

        // The session's own ID is the id passed on; MemoryDelegate does not read it.
        session.setPermissionValue("TestPermission", session.getID(), true);

        assertEquals(1, events.size());
        // Must be the very permission instance the session holds, not just an equal one.
        assertSame(session.getPermission("TestPermission"), events.get(0).getPermission());
        assertEquals(CRPermissionChangeEventType.FALSE_TO_TRUE, events.get(0).getValueChange());
        assertEquals(true, session.getPermissionValue("TestPermission", session.getID()));

        session.removePermissionChangeListener("TestPermission", listener);
        // This change fires a TRUE_TO_FALSE event, but the removed listener must not receive it.
        session.setPermissionValue("TestPermission", session.getID(), false);
        assertEquals(1, events.size());
    }

    @Test
    public void setValueWithoutAClientChangesNothing()
    {
        CRSession session = new CRSession();
        session.registerPermission(new CRPermissionFactory("TestPermission", "TestPermission",
            CRPermissionScope.SESSION, new CRAbstractPermissionDelegate()
            {
                protected String getPermissionName()
                {
                    return "TestPermission";
                }

                public String getPropertyName()
                {
                    return "test";
                }
            }));

        session.setPermissionValue("TestPermission", session.getID(), true);

        // The value stays at its false starting value.
        assertEquals(false, session.getPermissionValue("TestPermission", session.getID()));
    }
}

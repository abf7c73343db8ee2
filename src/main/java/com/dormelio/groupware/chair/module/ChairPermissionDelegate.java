package com.dormelio.groupware.chair.module;

import com.dormelio.framework.session.CRParticipant;
import com.dormelio.framework.session.CRPermission;
import com.dormelio.framework.session.CRPermissionDelegate;
import com.dormelio.framework.session.CRSession;
import com.dormelio.framework.session.listener.CRPermissionChangeListener;
import com.dormelio.framework.session.listener.event.CRPermissionChangeEvent;
import com.dormelio.framework.session.listener.event.CRPermissionChangeEventType;
import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.chair.ChairDebug;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.provider.ClientProvider;
import com.dormelio.util.event.FiringFunctor;
import com.dormelio.util.event.ListenerRegistry;
import com.dormelio.util.log.Logger;
import com.google.inject.Inject;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

/**
 * This class contains the implementation for interacting with the "ChairBean"
 */
public class ChairPermissionDelegate implements CRPermissionDelegate, PropertyChangeListener
{
    private ListenerRegistry<CRPermissionChangeListener> listenerRegistry;
    private ChairProtocol chairProtocol;
    private ClientProvider clientProvider;
    private ChairBean chairBean;
    private CRSession session;
    /**
     * Non-null while a local setValue change is waiting for the ChairBean's "chair" notification.
     * It holds the boxed requested value, and other setValue callers wait until
     * firePropertyChanged resets it to null.
     */
    private Object lockSet;
    private Logger logger;

    @Inject
    public ChairPermissionDelegate(Logger logger)
    {
        this.logger = logger;
        lockSet = null;
    }

    @Inject
    protected void initListenerRegistry(ListenerRegistry<CRPermissionChangeListener> listenerRegistry)
    {
        this.listenerRegistry = listenerRegistry;
    }

    /**
     * @return the chairProtocol
     */
    public ChairProtocol getChairProtocol()
    {
        return chairProtocol;
    }

    /**
     * @param chairProtocol the chairProtocol to set
     */
    public void setChairProtocol(ChairProtocol chairProtocol)
    {
        this.chairProtocol = chairProtocol;
    }

    /**
     * @return the clientProvider
     */
    public ClientProvider getClientProvider()
    {
        return clientProvider;
    }

    /**
     * @param clientProvider the clientProvider to set
     */
    public void setClientProvider(ClientProvider clientProvider)
    {
        this.clientProvider = clientProvider;
    }

    /**
     * @return the chairBean
     */
    public ChairBean getChairBean()
    {
        return chairBean;
    }

    /**
     * @param chairBean the chairBean to set
     */
    public void setChairBean(ChairBean chairBean)
    {
        this.chairBean = chairBean;
    }

    /**
     * @return the session
     */
    public CRSession getSession()
    {
        return session;
    }

    /**
     * @param session the session to set
     */
    public void setSession(CRSession session)
    {
        this.session = session;
    }

    // private helper methods

    /**
     * Convenience method to access the client instance
     */
    private Client getClient()
    {
        // Returns null when no provider has been set, which makes isInitialized false.
        return (clientProvider != null) ? clientProvider.get() : null;
    }

    /**
     * Convenience method to access the myself CRParticipant instance
     */
    private CRParticipant getMe()
    {
        return (session != null) ? session.getMe() : null;
    }

    // implemented CRPermissionDelegate methods

    @Override
    public void addListener(CRPermissionChangeListener listener)
    {
        // add and remove lock the registry itself. Firing in firePermissionChanged does not take
        // this lock.
        synchronized (listenerRegistry)
        {
            listenerRegistry.add(listener);
        }
    }

    @Override
    public void removeListener(CRPermissionChangeListener listener)
    {
        synchronized (listenerRegistry)
        {
            listenerRegistry.remove(listener);
        }
    }

    @Override
    public String getPropertyName()
    {
        // This must match the property name compared in propertyChange, or bean changes are
        // ignored.
        return "chair"; // same property name handled in propertyChange
    }

    private void firePermissionChanged(final CRPermissionChangeEvent event,
        final boolean isDefaultPermissionChanged)
    {
        FiringFunctor<CRPermissionChangeListener> ff = null;
        ff = new FiringFunctor<CRPermissionChangeListener>()
        {

            @Override
            public void fire(CRPermissionChangeListener listener)
            {
                // The flag picks which listener callback is invoked.
                if (isDefaultPermissionChanged)
                    listener.onPermissionDefaultChange(event);
                else
                    listener.onPermissionValueChange(event);
            }
        };
        listenerRegistry.fire(ff);
    }

    @Override
    public boolean globalPermissionSupported()
    {
        // Chair is held per participant, so there is no global value. getDefault is always false
        // and setDefault does nothing.
        return false;
    }

    @Override
    public boolean getDefault()
    {
        return false;
    }

    @Override
    public synchronized void setDefault(CRPermission permission, boolean newValue)
    {
    }

    @Override
    public boolean getValue(short id)
    {
        boolean isChair = false;
        if (ChairDebug.TRACE.show())
            logger.message(this, "getValue", "get value: id = " + id);
        if (isInitialized())
        {
            Chair chair = chairProtocol.fetchChair(getClient());
            isChair = chair.contains(id);
            if (ChairDebug.TRACE.show())
                logger.message(this, "getValue", "isChair = " + isChair);
        }
        // getDefault always returns false, so the result is true only when initialized and the
        // chair contains the ID.
        if (!isChair)
            isChair = getDefault();
        if (ChairDebug.TRACE.show())
            logger.message(this, "getValue", "return[isChair] = " + isChair);
        return isChair;
    }

    @Override
    public boolean canSet(short id)
    {
        // Any chair may change any participant's chair. The ID is not used.
        return canMeSet();
    }

    @Override
    public boolean canSetDefault(short id)
    {
        return canMeSet();
    }

    @Override
    public synchronized void setValue(CRPermission permission, boolean newValue)
    {
        if (ChairDebug.TRACE.show())
            logger.message(this, "setValue", "setValue: " + permission + " " + newValue);
        if (permission != null && canMeSet())
        {
            // Both setValue methods and firePropertyChanged synchronize on this object, so wait()
            // releases the monitor and lets the bean's notification run and clear lockSet.
            while (lockSet != null)
            {
                try
                {
                    wait();
                }
                catch (InterruptedException e)
                {
                    // An interrupt drops the request without changing the chair. Catching the
                    // exception also clears the thread's interrupt status.
                    return;
                }
            }
            // track our local changes so we don't have an endless loop
            // when we receive change notifies from the *Bean
            lockSet = newValue;
            // we need to see if this permission is us, if we do
            // send the appropriate method
            Chair chair = chairProtocol.fetchChair(getClient());
            boolean oldValue = chair.contains(permission.getID());
            if (ChairDebug.TRACE.show())
                logger.message(this, "setValue", "oldValue = " + oldValue);
            boolean isChanged = false;
            if (oldValue != newValue) // only when value changes
            {
                // lets get our real ClientInfo instance for the pasased ID
                ClientInfo who = getClient().getClientList().get(permission.getID());
                if (newValue) // set chair
                    isChanged = chairBean.giveChair(who, getConfirm());
                else
                    // remove chair
                    isChanged = chairBean.takeChair(who);
            }
            // If nothing was sent to the bean, no "chair" notification will arrive to clear the
            // lock, so it is cleared here.
            if (!isChanged)
            // good news we are in sync/alt then just clear the local lock
            {
                lockSet = null;
            }
        }
    }

    /**
     * This method allows us to set the value of a group of permisisons. The
     * default behavior use not be optimized for adding and removing several
     * CRParticipants, this method does the "trick."
     */
    @Override
    public synchronized void setValue(List<CRPermission> permissions, boolean newValue)
    {
        if (ChairDebug.TRACE.show())
        {
            logger.message(this,
                "setValue","permissions.size = " +
                ((permissions != null) ? permissions.size() : 0) +
                " " +
                newValue);
        }
        if (canMeSet() && permissions != null && permissions.size() > 0)
        {
            while (lockSet != null)
            {
                try
                {
                    wait();
                }
                catch (InterruptedException e)
                {
                    return;
                }
            }
            // track our local changes so we don't have an endless loop
            // when we receive change notifies from the *Bean
            lockSet = newValue;
            // lockSet is not cleared in this method. It stays set until the bean's "chair" change
            // reaches firePropertyChanged.
            List<ClientInfo> clientInfoList = new ArrayList<ClientInfo>(permissions.size());
            for (CRPermission p : permissions)
            {
                ClientInfo who = getClient().getClientList().get(p.getID());
                // IDs with no matching ClientInfo are skipped. If every ID is skipped, add or
                // remove is still called, with an empty array.
                if (who != null)
                // this is a real person so add them
                {
                    clientInfoList.add(who);
                }
            }
            Chair chair = chairProtocol.fetchChair(getClient());
            if (newValue) // add chairs
                chair.add(clientInfoList.toArray(new ClientInfo[clientInfoList.size()]));
            else
                // remove chairs
                chair.remove(clientInfoList.toArray(new ClientInfo[clientInfoList.size()]));
        }
    }

    private boolean getConfirm()
    {
        CRParticipant me = getMe();
        // A confirmation is requested from giveChair only when a local participant exists.
        return (me != null);
    }

    /**
     * Do we have all the data we need to process our requests?
     */
    private boolean isInitialized()
    {
        return getChairBean() != null && getClient() != null;
    }

    /**
     * Is this a situation where we can make changes?
     */
    private boolean canMeSet()
    {
        CRParticipant me = getMe();
        boolean canSet = isInitialized();
        if (!canSet)
            return false;
        // The chair is only fetched when a local participant exists. In that case the
        // isInitialized result is replaced by whether that participant holds the chair.
        if (me != null)
        // there is someone to check
        {
            Chair chair = chairProtocol.fetchChair(getClient());
            canSet = chair.contains(me.getID());
        }
        // in the case of no one being logged in, we will assume we can set
        else
            canSet = true;
        return canSet;
    }

    // implemeted PropertyChangeListener

    /**
     * This is the low level ChairBean property change event that will need our
     * attention and decodeing at the Participant/CRPermission level.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt)
    {
        firePropertyChanged(evt,"chair");
    }

    private synchronized void firePropertyChanged(PropertyChangeEvent event,
        String property)
    {
        String name = event.getPropertyName();
        // This is never set to true, so listeners only receive onPermissionValueChange from this
        // path.
        boolean isDefaultPermissionChanged = false;
        if (name.equals(property))
        {
            short[] oldList = (short[])event.getOldValue();
            short[] newList = (short[])event.getNewValue();
            if (ChairDebug.TRACE.show())
            {
                logger.message(this,
                    "firePropertyChanged","oldList = " +
                    ((oldList != null) ? oldList.length : null) +
                    "\nnewList = " +
                    ((newList != null) ? newList.length : null));
            }
            if (newList == null)
            // nothing to compare against
            {
                // The local lock is cleared before returning so waiting setValue callers resume.
                lockSet = null;
                notifyAll();
                return;
            }
            List<Short> oldChairs = new ArrayList<Short>();
            List<Short> newChairs = new ArrayList<Short>();
            // The removed and added sets are both found whenever an old list exists. For example,
            // old [1,2,3] and new [2,3] give removed [1], while old [1,2] and new [1,3] give
            // removed [2] and added [3].
            if (oldList != null)
            // find removed chairs
            {
                // start with all previous chairs
                for (Short oldchair : oldList)
                {
                    oldChairs.add(oldchair);
                }
                // remove the ones still present, to give the list
                // of removed
                for (Short newchair : newList)
                {
                    // newchair is a Short, so this calls List.remove(Object), not remove(int
                    // index). Only the first equal element is dropped, so a duplicate ID leaves
                    // one copy behind.
                    oldChairs.remove(newchair);
                }
                if (ChairDebug.TRACE.show())
                {
                    logger.message(this,"firePropertyChange",
                        "removed: " + oldChairs);
                }
            }
            if (oldList != null)
            // find added chairs
            {
                // get a list of currently added shortIDs
                for (Short newchair : newList)
                {
                    newChairs.add(newchair);
                }
                // remove previous shortIDs to get a list of only added IDs
                for (Short oldchair : oldList)
                {
                    newChairs.remove(oldchair);
                }
                if (ChairDebug.TRACE.show())
                {
                    logger.message(this,"firePropertyChange",
                        "added: " + newChairs);
                }
            }
            // special case, old list is totally gone and new list has people
            else if (oldList == null && 0 < newList.length)
            {
                // the added list is simply the new list
                for (Short newchair : newList)
                {
                    newChairs.add(newchair);
                }
                if (ChairDebug.TRACE.show())
                {
                    logger.message(this,"firePropertyChange",
                        "added: " + newChairs);
                }
            }
            // lets loop thro the "removed" list
            for (Short id : oldChairs)
            {
                // convert the shortID back into a CRPermission
                CRPermission permission = session.getPermission("ChairPermission",
                    id);
                // IDs that the session cannot map to a "ChairPermission" are silently skipped.
                if (permission != null)
                    firePermissionChanged(permission,true,false,
                        isDefaultPermissionChanged);
            }
            // lets also loop through the "added" list
            for (Short id : newChairs)
            {
                // convert the shortID back into a CRPermission
                CRPermission permission = session.getPermission("ChairPermission",
                    id);
                if (permission != null)
                    firePermissionChanged(permission,false,true,
                        isDefaultPermissionChanged);
            }
            // last, set our local lock, to be empty so others changes can be
            // seen
            lockSet = null;
            notifyAll();
        }
    }

    /**
     * Either direct or indirect property changed can funnel down to this
     * method. This method will fire of the appropriate permission changed even,
     * based on change the of boolean.
     */
    private void firePermissionChanged(CRPermission permission,
        boolean oldValue, boolean value,
        boolean isDefaultPermissionChanged)
    {
        CRPermissionChangeEvent event = null;
        // Equal old and new values build no event, so nothing is fired.
        if (!oldValue && value) // false -> true
            event = new CRPermissionChangeEvent(permission,
                CRPermissionChangeEventType.FALSE_TO_TRUE);
        else if (oldValue && !value) // true -> false
            event = new CRPermissionChangeEvent(permission,
                CRPermissionChangeEventType.TRUE_TO_FALSE);
        if (event != null)
            firePermissionChanged(event,isDefaultPermissionChanged);
    }
}

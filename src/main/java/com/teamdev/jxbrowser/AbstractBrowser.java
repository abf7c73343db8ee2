/*
 * Provides the listener bookkeeping and event dispatch shared by browser implementations, while
 * subclasses supply readiness and the native peer of type T. Each event kind has its own
 * synchronized hash set of listeners. The add and remove methods change that set, and the get
 * methods hand out copies of it. When a subclass raises an event through a notifyListeners
 * overload, a copy of the matching set is taken and each listener is queued on a private
 * BrowserEventsThread; dispose events are the exception and run at once on the caller's thread.
 * Cookie, cache and new-window lookups go through the BrowserServices singleton.
 */
package com.teamdev.jxbrowser;

import com.teamdev.jxbrowser.cache.CacheStorage;
import com.teamdev.jxbrowser.cookie.HttpCookieStorage;
import com.teamdev.jxbrowser.events.BrowserEventsThread;
import com.teamdev.jxbrowser.events.DisposeEvent;
import com.teamdev.jxbrowser.events.DisposeListener;
import com.teamdev.jxbrowser.events.HistoryChangeEvent;
import com.teamdev.jxbrowser.events.HistoryChangeListener;
import com.teamdev.jxbrowser.events.NavigationEvent;
import com.teamdev.jxbrowser.events.NavigationFinishedEvent;
import com.teamdev.jxbrowser.events.NavigationListener;
import com.teamdev.jxbrowser.events.ProgressChangedEvent;
import com.teamdev.jxbrowser.events.ProgressListener;
import com.teamdev.jxbrowser.events.StatusChangedEvent;
import com.teamdev.jxbrowser.events.StatusListener;
import com.teamdev.jxbrowser.events.TitleChangedEvent;
import com.teamdev.jxbrowser.events.TitleListener;
import com.teamdev.jxbrowser.print.PrintListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class AbstractBrowser<T> implements Browser {

    private final Set<HistoryChangeListener> historyChangeListeners;

    /**
     * Browser navigation listeners.
     */
    private final Set<NavigationListener> navigationListeners;
    private final Set<ProgressListener> progressListeners;
    private final Set<DisposeListener> disposeListeners;
    private final Set<StatusListener> statusListeners;
    private final Set<TitleListener> titleListeners;
    /**
     * Owned by this browser and shut down by dispose(). Every notifyListeners overload except the
     * dispose one hands its listener calls to this thread through invokeLater.
     */
    private final BrowserEventsThread eventsThread = new BrowserEventsThread();

    /**
     * Each set is wrapped with Collections.synchronizedSet so add, remove and the copying in the
     * get methods can run from different threads. Because they are hash sets, notification order
     * is not defined.
     */
    protected AbstractBrowser() {
        historyChangeListeners = Collections.synchronizedSet(new HashSet<HistoryChangeListener>());
        navigationListeners = Collections.synchronizedSet(new HashSet<NavigationListener>());

        progressListeners = Collections.synchronizedSet(new HashSet<ProgressListener>());

        disposeListeners = Collections.synchronizedSet(new HashSet<DisposeListener>());

        statusListeners = Collections.synchronizedSet(new HashSet<StatusListener>());

        titleListeners = Collections.synchronizedSet(new HashSet<TitleListener>());
    }

    /**
     * Only the events thread is disposed here. The listener sets keep their entries, and this
     * method sends no DisposeEvent itself.
     */
    public void dispose() {
        eventsThread.dispose();
    }

    /**
     * Adding uses set semantics: a listener already present, by equals and hashCode, is not added
     * again, so it is notified once per event.
     */
    public void addNavigationListener(final NavigationListener listener) {
        navigationListeners.add(listener);
    }

    public void addProgressListener(final ProgressListener listener) {
        progressListeners.add(listener);
    }

    public void addStatusListener(final StatusListener listener) {
        statusListeners.add(listener);
    }

    /**
     * Removing a listener that was never added does nothing.
     */
    public void removeNavigationListener(final NavigationListener listener) {
        navigationListeners.remove(listener);
    }

    public void removeProgressListener(final ProgressListener listener) {
        progressListeners.remove(listener);
    }

    public void removeStatusListener(final StatusListener listener) {
        statusListeners.remove(listener);
    }

    public void addTitleListener(final TitleListener listener) {
        titleListeners.add(listener);
    }

    public void removeTitleListener(final TitleListener listener) {
        titleListeners.remove(listener);
    }

    /**
     * Returns a fresh ArrayList built from the set. The copy is made through the synchronized
     * wrapper's toArray, which holds its lock, so callers may iterate or change the list without
     * racing add and remove or affecting the set.
     */
    public List<NavigationListener> getNavigationListeners() {
        return new ArrayList<NavigationListener>(navigationListeners);
    }

    public List<ProgressListener> getProgressListeners() {
        return new ArrayList<ProgressListener>(progressListeners);
    }

    public List<StatusListener> getStatusListeners() {
        return new ArrayList<StatusListener>(statusListeners);
    }

    public List<TitleListener> getTitleListeners() {
        return new ArrayList<TitleListener>(titleListeners);
    }

    public void addDisposeListener(final DisposeListener listener) {
        disposeListeners.add(listener);
    }

    public void removeDisposeListener(final DisposeListener listener) {
        disposeListeners.remove(listener);
    }

    public List<DisposeListener> getDisposeListeners() {
        return new ArrayList<DisposeListener>(disposeListeners);
    }

    public void addHistoryChangeListener(final HistoryChangeListener listener) {
        historyChangeListeners.add(listener);
    }

    public List<HistoryChangeListener> getHistoryChangeListeners() {
        return new ArrayList<HistoryChangeListener>(historyChangeListeners);
    }

    public void removeHistoryChangeListener(final HistoryChangeListener listener) {
        historyChangeListeners.remove(listener);
    }

    /**
     * Every browser gets the same process-wide BrowserServices instance.
     */
    public BrowserServices getServices() {
        return BrowserServices.getInstance();
    }

    /**
     * The storage is chosen by this browser's getType(), so browsers of the same type go through
     * the same HttpCookieStorage.getInstance lookup.
     */
    public HttpCookieStorage getCookieStorage() {
        return BrowserServices.getInstance().getCookieStorage(getType());
    }

    public CacheStorage getCacheStorage() {
        return BrowserServices.getInstance().getCacheStorage(getType());
    }

    /**
     * The new-window manager is not per browser: whatever manager is set on the shared services
     * applies to every browser.
     */
    public NewWindowManager getNewWindowManager() {
        return getServices().getNewWindowManager();
    }

    /**
     * {@inheritDoc}
     */
    public abstract boolean isReady();

    /**
     * Blocks the caller, polling isReady() every 100 ms for about 45 seconds at most. On timeout
     * it simply returns without an error, so callers that need a guarantee must check isReady()
     * again.
     */
    public void waitReady() {
        int seconds = 45;

        int i = 0;
        // isReady() is tested first, so a browser that is already ready returns without sleeping.
        // Post-increment sets the limit at 450 polls: i passes the test for values 0 to 449,
        // giving 450 sleeps of 100 ms, or 45 s.
        while (!isReady() && i++ < seconds * 10) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // An interrupt during the sleep ends the wait by wrapping the InterruptedException
                // in an unchecked RuntimeException.
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * The engine-specific object behind this browser, typed by the class parameter T.
     */
    public abstract T getPeer();

    /**
     * Printing is not available at this level. Both print overloads throw
     * UnsupportedOperationException unless a subclass overrides them.
     */
    public void print() {
        throw new UnsupportedOperationException();
    }

    public void print(PrintListener listener) {
        throw new UnsupportedOperationException();
    }

    /**
     * Takes a snapshot of the progress listeners and queues one task per listener, so this returns
     * before any listener runs. Listeners added or removed afterwards do not change this delivery.
     * The other queued overloads below follow the same pattern with their own set and callback.
     */
    public void notifyListeners(final ProgressChangedEvent event) {
        final List<ProgressListener> listeners = getProgressListeners();
        for (final ProgressListener listener : listeners) {
            eventsThread.invokeLater(new Runnable() {
                public void run() {
                    listener.progressChanged(event);
                }
            });
        }
    }

    public void notifyListeners(final StatusChangedEvent event) {
        final List<StatusListener> listeners = getStatusListeners();
        for (final StatusListener listener : listeners) {
            eventsThread.invokeLater(new Runnable() {
                public void run() {
                    listener.statusChanged(event);
                }
            });
        }
    }

    /**
     * Navigation listeners receive both this event, through navigationFinished, and
     * NavigationEvent, through navigationStarted, from the same set.
     */
    public void notifyListeners(final NavigationFinishedEvent event) {
        final List<NavigationListener> listeners = getNavigationListeners();
        for (final NavigationListener listener : listeners) {
            eventsThread.invokeLater(new Runnable() {
                public void run() {
                    listener.navigationFinished(event);
                }
            });
        }
    }

    public void notifyListeners(final NavigationEvent event) {
        final List<NavigationListener> listeners = getNavigationListeners();
        for (final NavigationListener listener : listeners) {
            eventsThread.invokeLater(new Runnable() {
                public void run() {
                    listener.navigationStarted(event);
                }
            });
        }
    }

    public void notifyListeners(final TitleChangedEvent event) {
        final List<TitleListener> listeners = getTitleListeners();
        for (final TitleListener listener : listeners) {
            eventsThread.invokeLater(new Runnable() {
                public void run() {
                    listener.titleChanged(event);
                }
            });
        }
    }

    /**
     * Unlike the other overloads, dispose events are delivered synchronously on the calling thread
     * and do not pass through the events thread that dispose() shuts down. Each listener has
     * returned before this method does, and an exception from one listener stops the rest.
     */
    public void notifyListeners(final DisposeEvent event) {
        final List<DisposeListener> listeners = getDisposeListeners();
        for (final DisposeListener listener : listeners) {
            listener.browserDisposed(event);
        }
    }

    public void notifyListeners(final HistoryChangeEvent event) {
        final List<HistoryChangeListener> listeners = getHistoryChangeListeners();
        for (final HistoryChangeListener listener : listeners) {
            eventsThread.invokeLater(new Runnable() {
                public void run() {
                    listener.historyChanged(event);
                }
            });
        }
    }

    /**
     * Gives subclasses the same BrowserEventsThread that the notifyListeners overloads queue onto.
     */
    protected BrowserEventsThread getEventsThread() {
        return eventsThread;
    }
}

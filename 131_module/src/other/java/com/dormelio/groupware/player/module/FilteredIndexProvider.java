package com.dormelio.groupware.player.module;

import com.dormelio.jinx.VCRFile;
import com.dormelio.util.DataChangeEvent;
import com.dormelio.util.DataChangeListener;
import com.dormelio.util.DataProvider;
import com.dormelio.util.Debug;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Provider of filtered index data. The data from this provider's index
 * provider is run through the
 * {@link IndexFilter#accept(VCRFile.IndexEntry[],int) IndexFilter.accept} method
 * of each filter in this provider's filter list. Depending on the match mode
 * (see {@link #getMatchMode()}) and the result of testing a filter for
 * acceptance, an entry from this provider's master index is included in
 * the filtered list.
 *
 */
public class FilteredIndexProvider
    implements DataProvider, DataChangeListener
{
    /**
     * Constant indicating that all defined filters must accept an index
     * entry when performing a filter.
     */
    public static final int MATCH_ALL = 0;

    /**
     * Constant indicating that any defined filter may accept an index
     * entry when performing a filter.
     */
    public static final int MATCH_ANY = 1;

    /**
     * Constant indicating that this provider will simply supply
     * data from the master list, with no filtering.
     */
    public static final int MATCH_OFF = 2;

    private DataProvider    provider;
    private int             matchMode = MATCH_ALL;
    private boolean         dataInvalid = true;
    private ArrayList       data = new ArrayList();
    private ArrayList       filters = new ArrayList(16);
    private ArrayList       listeners = null;

    /**
     * Create a filtered index provider with a default match mode
     * (currently {@link #MATCH_ALL}).
     *
     * @param baseProvider the primary index provider
     */
    public FilteredIndexProvider(DataProvider baseProvider)
    {
        provider = baseProvider;
        // baseProvider must be non-null. Changes to it invalidate the filtered cache through
        // dataChanged.
        provider.addDataChangeListener(this);
    }

    /**
     * Get our master index provider.
     *
     * @return the master index provider
     */
    public DataProvider getProvider()
    {
        return provider;
    }

    /**
     * Get the current match mode in use by this filter provider.
     *
     * @return one of:
     * <ul>
     *  <li>{@link #MATCH_ALL MATCH_ALL} - all defined filters must accept an index
     *      entry when performing a filter (i.e. boolean AND), or</li>
     *  <li>{@link #MATCH_ANY MATCH_ANY} - any defined filter may accept an index
     *      entry when performing a filter (i.e. boolean OR), or</li>
     *  <li>{@link #MATCH_OFF MATCH_OFF} - no filtering is performed
     *      and data simply passes through.</li>
     * </ul>
     */
    public int getMatchMode()
    {
        return matchMode;
    }

    /**
     * Set the new match mode for this filtered provider. Changing the match
     * mode invalidates the filtered data and notifies any registered data
     * change listeners. If you have no filters and don't plan to use them,
     * simply set the match mode to {@link #MATCH_OFF MATCH_OFF} so that this
     * provider acts solely as a pass through.
     *
     * @param mode one of:
     * <ul>
     *  <li>{@link #MATCH_ALL MATCH_ALL} - all defined filters must accept an index
     *      entry when performing a filter (i.e. boolean AND), or</li>
     *  <li>{@link #MATCH_ANY MATCH_ANY} - any defined filter may accept an index
     *      entry when performing a filter (i.e. boolean OR), or</li>
     *  <li>{@link #MATCH_OFF MATCH_OFF} - no filtering is performed
     *      and data simply passes through.</li>
     * </ul>
     */
    public void setMatchMode(int mode)
    {
        // This range test relies on the three MATCH_ constants being the consecutive values 0 to
        // 2.
        if ((mode < MATCH_ALL) || (mode > MATCH_OFF)) {
            throw new IllegalArgumentException("Invalid match mode: " + mode);
        }
        
        synchronized (this) {
            // Setting the current mode again changes nothing and fires no event.
            if (matchMode == mode) return;
            matchMode = mode;
            dataInvalid = true;    
        } 
       
        // Listeners are notified after the lock is released, so their code never runs while this
        // provider's lock is held.
        fireDataChangeListeners();
    }

    /**
     * Get the current number of filters defined for this data provider.
     *
     * @return the number of filters in use
     */
    public int getFilterCount()
    {
        synchronized (this) {
            return filters.size();
        }
    }

    /**
     * Add a new filter to this provider. If the filter f already exists in the
     * list of filters, then nothing happens. Otherwise, the filter is added
     * to the end of the internal filter list.
     *
     * @param f the new filter to use for this filtered provider
     */
    public void addFilter(IndexFilter f)
    {
        if (f == null) return;

        boolean changed = false;

        synchronized (this) {
            // Duplicates are detected with equals, so an equal filter is not added twice.
            if (!filters.contains(f)) {
                filters.add(f);
                dataInvalid = true;
                changed = true;
            }
        }

        if (changed) {
            fireDataChangeListeners();
        }
    }

    /**
     * Add a new filter to this provider in the specified position. If filter f
     * already exists in the list of filters, then <code>f</code> is moved to
     * the <code>idx</code> position if its current position is not equal to
     * <code>idx</code>. Otherwise, the filter is placed in the filter list at
     * the <code>idx</code> position. No range checking is performed.
     *
     * @param idx the position in the filter list to add this new filter
     * @param f the new filter to use for this filtered provider
     */
    public void insertFilter(int idx, IndexFilter f)
    {
        if (f == null) return;

        boolean changed = false;

        synchronized (this) {
            if (!filters.contains(f)) {
                // idx must lie between 0 and the list size, or ArrayList.add throws.
                filters.add(idx, f);
                dataInvalid = true;
                changed = true;
            }
            else if (!filters.get(idx).equals(f)) {
                // Removal comes first, so idx counts positions in the shortened list. For example,
                // moving a to 2 in [a,b,c] gives [b,c,a].
                filters.remove(f);
                filters.add(idx, f);
                dataInvalid = true;
                changed = true;
            }
        }

        if (changed) {
            fireDataChangeListeners();
        }
    }

    /**
     * Remove the specified filter from our filter list.
     *
     * @param f the filter to remove
     */
    public void removeFilter(IndexFilter f)
    {
        if (f == null) return;

        boolean changed = false;

        synchronized (this) {
            changed = filters.remove(f);
            // The flag is only ever set here, never cleared, so an earlier pending invalidation is
            // kept.
            dataInvalid |= changed;
        }

        if (changed) {
            fireDataChangeListeners();
        }
    }

    /**
     * Perform a pass of filtering through our entire index. This method fills
     * our
     * internal data buffer with VCRFile.IndexEntry objects from the internal
     * provider that are accepted by the current filter list under the current
     * match mode.
     * None of the synchronization around the copy operation is performed here
     * as it is assumed that any necessary locks are held elsewhere.
     */
    private void doFilter()
    {
        // Filtering is lazy and runs only when something has invalidated the cached list.
        if (!dataInvalid) return;

        // The cache is cleared and marked valid before fetching, so a null base array leaves an
        // empty list until the next invalidation.
        dataInvalid = false;
        data.clear();

        // This cast assumes the base provider supplies an IndexEntry array.
        VCRFile.IndexEntry[] raw = (VCRFile.IndexEntry[]) provider.getData();

        if (raw == null) {
            return;
        }

        data.ensureCapacity(raw.length);

        for (int ix = 0; ix < raw.length; ix++) {
            // Each filter gets the whole array and an index, so it can compare an entry with its
            // neighbours.
            boolean accepted = acceptIndexEntry(raw, ix);
            if (accepted) data.add(raw[ix]);
        }
    }

    /**
     * Test whether the specified index entry from the master list is accepted
     * for inclusion in this filter's data list.
     *
     * @param entryList the list of index entries
     * @param idx the entry to consider from the entryList
     *
     * @return true if the indexed entry is accepted by this filter, false
     * if not
     */
    private boolean acceptIndexEntry(VCRFile.IndexEntry[] entryList, int idx)
    {
        if (matchMode == MATCH_OFF) return true;

        Iterator it = null;

        // With no filters every entry is accepted in every mode, including MATCH_ANY, where the
        // loop alone would reject it.
        if (filters.size() == 0) {
            return true;
        }
        else {
            it = filters.iterator();
        }

        while (it.hasNext()) {
            boolean accepted = false;
            IndexFilter f = null;

            try {
                f = (IndexFilter) it.next();
                accepted = f.accept(entryList, idx);
            }
            catch (Throwable t) {
                Debug.exception(this, "acceptIndexEntry", t, true,
                    "Processing " + entryList[idx] + " with filter " + f);

                // since we got an exception, no matter the match mode...
                accepted = false;
            }

            // MATCH_ANY stops at the first acceptance.
            if ((matchMode == MATCH_ANY) && accepted) {
                return true;
            }

            // MATCH_ALL stops at the first rejection.
            if ((matchMode == MATCH_ALL) && (!accepted)) {
                return false;
            }
        }

        // Reaching this point means no early exit occurred. Under MATCH_ALL every filter accepted;
        // under MATCH_ANY none did.
        return (matchMode == MATCH_ALL);
    }

    /**
     * {@link com.dormelio.util.DataChangeListener#dataChanged(DataChangeEvent)
     * DataChangeListener.dataChanged(DataChangeEvent)}
     */
    public void dataChanged(DataChangeEvent ev)
    {
        // A change in the base data only marks the cache invalid. Refiltering waits until the next
        // getData.
        invalidateData();
    }

    /**
     * Force a pass through the internal data and refresh the data buffer.
     */
    public void invalidateData()
    {
        synchronized (this) {
            dataInvalid = true;
        }

        fireDataChangeListeners();
    }

    /**
     * Return a filtered index of IndexEntry elements. This method returns
     * a copy of the internal list of filtered data.
     *
     * @return a copy of the internally filtered list of IndexEntry elements.
     */
    public Object getData()
    {
        synchronized (this) {
            // doFilter takes no lock of its own and relies on being called inside this block.
            if (dataInvalid) doFilter();
            // A new array is returned, so callers cannot alter the cached list.
            return data.toArray(new VCRFile.IndexEntry[data.size()]);
        }
    }

    /**
     * Retrieve the contained type of our data provider.
     *
     * @return the contained type of our data provider
     */
    public Class getType()
    {
        return provider.getType();
    }

    /**
     * Add a data change listener. The listener will be invoked when our
     * data set is invalidated.
     *
     * @param l the data change listener to add
     */
    public void addDataChangeListener(DataChangeListener l)
    {
        synchronized (this) {

            // The list is created on the first add. Null is not rejected here.
            if (listeners == null) {
                listeners = new ArrayList(1);
                listeners.add(l);
            }
            else if (!listeners.contains(l)) {
                // The list is copied on write rather than mutated, so an iterator taken in
                // fireDataChangeListeners stays valid outside the lock.
                ArrayList doppleganger = new ArrayList(listeners.size() + 1);
                doppleganger.addAll(listeners);
                doppleganger.add(l);
                listeners = doppleganger;
            }
        }
    }

    /**
     * Remove a data change listener. If the listener was in the list of
     * current listeners, it is removed.
     *
     * @param l the data change listener to remove
     */
    public void removeDataChangeListener(DataChangeListener l)
    {
        synchronized (this) {
            if ((listeners != null) && (listeners.contains(l))) {
                ArrayList doppleganger = new ArrayList(listeners);
                doppleganger.remove(l);
                listeners = doppleganger;
            }
        }
    }

    /**
     * Handle the internal details of firing off data change events to all
     * listeners in <code>listeners</code>.
     */
    void fireDataChangeListeners()
    {
        DataChangeEvent ev = null;
        Iterator it = null;

        synchronized (this) {
            // Only the iterator is obtained under the lock. Listeners added or removed afterwards
            // do not affect this pass.
            if (listeners != null) it = listeners.iterator();
        }

        if (it == null) return;

        while (it.hasNext()) {
            Object obj = null;

            try {
                DataChangeListener l = (DataChangeListener) (obj = it.next());

                // A null listener may have been added, so it is skipped.
                if (l == null) continue;
                // One event is built on the first non-null listener and shared by all the rest.
                if (ev == null) ev = new DataChangeEvent(this);
                l.dataChanged(ev);
            }
            catch (Throwable t) {
                // A failing listener is logged and the rest are still notified.
                Debug.exception(this, "fireDataChangeListeners", t, true,
                    "\n  listener=" + obj + "\n  event=" + ev + "\n");
            }
        }
    }
}

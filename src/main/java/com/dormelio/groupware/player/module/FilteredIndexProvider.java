package com.dormelio.groupware.player.module;

import com.dormelio.jinx.VCRFile.IndexEntry;
import com.dormelio.util.event.DataChangeEvent;
import com.dormelio.util.event.DataChangeListener;
import com.dormelio.util.event.DataProvider;
import com.dormelio.util.log.LogSupport;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Presents the base provider's index entries after passing them through the registered filters.
 * The result is rebuilt lazily on the next getData() after any change, and listeners here are
 * notified of changes to the filtered view.
 */
public class FilteredIndexProvider implements DataProvider, DataChangeListener
{
   /** Pass index entries if they pass <i>all</i> filters */
   public static final int MATCH_ALL = 0;
   /** Pass index entries if they pass <i>any</i> filter */
   public static final int MATCH_ANY = 1;
   /** Filters are disabled (world passes) */
   public static final int MATCH_OFF = 2;

   private DataProvider   provider;
   private int            matchMode     = MATCH_ALL;

   private boolean        dataInvalid   = true;

   private ArrayList<IndexEntry>                                     data      = new ArrayList<IndexEntry>();
   private ArrayList<IndexFilter>                                    filters   = new ArrayList<IndexFilter>(16);

   private ArrayList<DataChangeListener>                             listeners = null;

   /**
    * Constructor. This will register a data change listener with the specified
    * data provider.
    * 
    * @param baseProvider
    *           the provier we will filter
    */
   public FilteredIndexProvider(DataProvider baseProvider)
   {
      provider = baseProvider;

      // Any change in the base provider invalidates the filtered list. The base provider must not
      // be null.
      provider.addDataChangeListener(this);
   }

   public DataProvider getProvider()
   {
      return provider;
   }

   /**
    * Get the current match mode. If mode is {@link #MATCH_ALL} then an index
    * entry must pass all filters to be in the list. If mode is {@link #MATCH_ANY}
    * then an index entry must pass any filter to be in the list. If mode is
    * {@link #MATCH_OFF} then no filtering is done.
    * 
    * @return the match mode
    */
   public int getMatchMode()
   {
      return matchMode;
   }

   /**
    * Set the match mode. See {@link #getMatchMode()} for details about the
    * possible modes. When the mode is actually changed, a data change event will
    * be fired to any listeners.
    * 
    * @param mode
    *           the match mode to set
    */
   public void setMatchMode(int mode)
   {
      if ((mode != MATCH_ALL) && (mode != MATCH_ANY) && (mode != MATCH_OFF))
         throw new IllegalArgumentException("Invalid match mode: " + mode);

      synchronized (this)
      {
         if (matchMode == mode)
            return;
         matchMode = mode;
         dataInvalid = true;
      }
      // Listeners are notified after the lock is released.
      fireDataChangeListeners();
   }

   /**
    * Get the current number of filters registered with the provider
    * 
    * @return the filter count
    */
   public int getFilterCount()
   {
      synchronized (this)
      {
         return filters.size();
      }
   }

   /**
    * Add a filter to this provider. A data change even will be fired if the
    * filter is not already registered with the provider.
    * 
    * @param f
    *           the filter to add -- nulls are ignored
    */
   public void addFilter(IndexFilter f)
   {
      if (f == null)
         return;

      boolean changed = false;
      synchronized (this)
      {
         // Duplicates, as decided by equals(), are ignored and fire no event.
         if (!filters.contains(f))
         {
            filters.add(f);
            dataInvalid = true;
            changed = true;
         }
      }

      if (changed)
         fireDataChangeListeners();
   }

   /**
    * Insert a filter into this provider at a specific location. A data change
    * even will be fired if the filter is not already registered with the provider
    * or if it is found at a different location. Any filter that currently occupies
    * the target location will be pushed down without notification.
    * 
    * @param idx
    *           the filter location
    * @param f
    *           the filter -- nulls are ignored
    */
   public void insertFilter(int idx, IndexFilter f)
   {
      if (f == null)
         return;

      boolean changed = false;
      synchronized (this)
      {
         if (!filters.contains(f))
         {
            filters.add(idx, f);
            dataInvalid = true;
            changed = true;
         }
         else if (!filters.get(idx).equals(f))
         {
            filters.remove(f);
            filters.add(idx, f);
            dataInvalid = true;
            changed = true;
         }
      }

      if (changed)
         fireDataChangeListeners();
   }

   /**
    * Remove a filter from the provider. A data change event will be fired if the
    * filter was removed.
    * 
    * @param f
    *           the filter to remove
    */
   public void removeFilter(IndexFilter f)
   {
      if (f == null)
         return;

      boolean changed = false;
      synchronized (this)
      {
         changed = filters.remove(f);
         // An OR keeps any invalidation that is already pending when nothing was removed.
         dataInvalid |= changed;
      }

      if (changed)
         fireDataChangeListeners();
   }

   /**
    * Perform the filtering. Do nothing if the {@link #dataInvalid} flag has not
    * been set to <code>true</code>.
    */
   private void doFilter()
   {
      if (!dataInvalid)
         return;

      // The flag is cleared before rebuilding, so a null result from the provider still leaves a
      // valid, empty list.
      dataInvalid = false;
      data.clear();

      IndexEntry[] raw = (IndexEntry[])provider.getData();
      if (raw == null)
         return;

      data.ensureCapacity(raw.length);
      for (int ix = 0; ix < raw.length; ix++)
      {
         boolean accepted = acceptIndexEntry(raw, ix);
         if (accepted)
            data.add(raw[ix]);
      }
   }

   /**
    * Process an index entry using the active filters.
    * 
    * @param entryList
    *           the entire list of entries
    * @param idx
    *           the index to check
    * @return <code>true</code> if the entry is to be included in the filtered list
    */
   private boolean acceptIndexEntry(IndexEntry[] entryList, int idx)
   {
      if (matchMode == FilteredIndexProvider.MATCH_OFF)
         return true;
      // With no filters registered, every entry passes in either mode.
      if (filters.size() == 0)
         return true;

      for (Iterator<IndexFilter> it = filters.iterator(); it.hasNext();)
      {
         boolean accepted = false;
         IndexFilter f = null;

         try
         {
            f = it.next();
            // The filter gets the whole array and the position, not just the single entry.
            accepted = f.accept(entryList, idx);
         }
         catch (Throwable t)
         {
            // A filter that throws counts as rejecting the entry, which fails it under MATCH_ALL
            // and moves on to the next filter under MATCH_ANY.
            String msg = "Processing " + entryList[idx] + " with filter " + f;
            LogSupport.exception(this, "acceptIndexEntry", t, true, msg);
            accepted = false;
         }

         if ((matchMode == FilteredIndexProvider.MATCH_ANY) && accepted)
            return true;
         if ((matchMode == FilteredIndexProvider.MATCH_ALL) && !accepted)
            return false;
      }
      // The loop ended without an early return, so under MATCH_ALL every filter accepted, and
      // under MATCH_ANY none did.
      return (matchMode == FilteredIndexProvider.MATCH_ALL);
   }

   /**
    * Invalidate result data if a data change event is fired by the provider.
    * 
    * @param ev
    *           the event to process
    */
   public void dataChanged(DataChangeEvent ev)
   {
      invalidateData();
   }

   /**
    * Invalidate the currently filtered list and fire a {@link DataChangeEvent}.
    * The filtering is deferred until a consumer calls {@link #getData()}.
    */
   public void invalidateData()
   {
      synchronized (this)
      {
         // This fires an event even when the data was already invalid.
         dataInvalid = true;
      }
      fireDataChangeListeners();
   }

   /**
    * Return the filtered list of index entries.
    * 
    * @return the entry list
    * @see com.dormelio.util.event.DataProvider#getData()
    */
   public Object getData()
   {
      synchronized (this)
      {
         if (dataInvalid)
            doFilter();

         // A new array is returned on each call, so callers cannot alter the cached list.
         return data.toArray(new IndexEntry[data.size()]);
      }
   }

   /**
    * Return the type of index data managed by this provider. This is the same as
    * the type returned by the currently registered provider.
    * 
    * @return {@link IndexEntry}[]
    * @see com.dormelio.util.event.DataProvider#getType()
    */
   public Class<?> getType()
   {
      return provider.getType();
   }

   /**
    * Add a data change listener to receive notifications of changes to the
    * filtered data. This is <i>not</i> the change notifications from the
    * underlying provider, only those from this object.
    * 
    * @param l
    *           the listener to add
    * @see com.dormelio.util.event.DataProvider#addDataChangeListener(com.dormelio.util.event.DataChangeListener)
    */
   public void addDataChangeListener(DataChangeListener l)
   {
      synchronized (this)
      {
         // The list is created on the first add. Removing every listener leaves an empty list, not
         // null.
         if (listeners == null)
         {
            listeners = new ArrayList<DataChangeListener>(1);
            listeners.add(l);
         }
         else if (!listeners.contains(l))
         {
            // The listener list is replaced rather than modified, so an iterator taken in
            // fireDataChangeListeners() stays valid while listeners are added or removed
            // concurrently.
            ArrayList<DataChangeListener> doppleganger = new ArrayList<DataChangeListener>(listeners.size() + 1);
            doppleganger.addAll(listeners);
            doppleganger.add(l);
            listeners = doppleganger;
         }
      }
   }

   /**
    * Remove a data change listener from this provider. This call has no effect if
    * the listener is not registered with this provider.
    * 
    * @param l
    *           the listener to remove
    * @see com.dormelio.util.event.DataProvider#removeDataChangeListener(com.dormelio.util.event.DataChangeListener)
    */
   public void removeDataChangeListener(DataChangeListener l)
   {
      synchronized (this)
      {
         if ((listeners != null) && listeners.contains(l))
         {
            ArrayList<DataChangeListener> doppleganger = new ArrayList<DataChangeListener>(listeners);
            doppleganger.remove(l);
            listeners = doppleganger;
         }
      }
   }

   /**
    * Fire data change listener notifications
    */
   private void fireDataChangeListeners()
   {
      DataChangeEvent ev = null;
      Iterator<DataChangeListener> it = null;

      // Only the iterator is taken under the lock; listeners run outside it, over the list as it
      // was at this moment.
      synchronized (this)
      {
         if (listeners != null)
            it = listeners.iterator();
      }

      if (it == null)
         return;

      while (it.hasNext())
      {
         DataChangeListener l = null;
         // A throwing listener is logged and skipped so the remaining listeners are still
         // notified. One event object is created lazily and shared by all listeners.
         try
         {
            l = it.next();
            if (l == null)
               continue;

            if (ev == null)
               ev = new DataChangeEvent(this);

            l.dataChanged(ev);
         }
         catch (Throwable t)
         {
            String msg = "\n  listener=" + l + "\n  event=" + ev + "\n";
            LogSupport.exception(this, "fireDataChangeListeners", t, true, msg);
         }
      }
   }
}

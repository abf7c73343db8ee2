package com.dormelio.groupware.player.module;

import com.dormelio.jinx.VCRFile;
import com.dormelio.jinx.client.PlaybackClient;
import com.dormelio.jinx.provider.ConnectionProvider;
import com.google.inject.Inject;

/**
 * Contains index searching algorithms used by the various player util
 * classes.
 */
public class PlayerIndexUtils {

    /** Filters out duplicate time entries */
    private ContemporousIndexFilter dupeFilter = new ContemporousIndexFilter(2000);

    /**
     * Filters index based on a text string
     */
    private TextMatchFilter textFilter = new TextMatchFilter();
    private FilteredIndexProvider filterer = null;
    private final Object filtererLock = new Object();

    /** The provider of the connected PlaybackClient */
    private ConnectionProvider clientProvider = null;

    @Inject public void initConnectionProvider(ConnectionProvider cp) {
        clientProvider = cp;
    }

    /**
     * Gets the filtered player index.
     *
     * @return The Player's filtered index, an empty array if filtered index can't be gotten.
     */
    VCRFile.IndexEntry[] getFilteredIndex() {
        // Never returns null; callers always get at least an empty array.
        VCRFile.IndexEntry[] index = null;
        if (getFilterer() != null) {
            index = (VCRFile.IndexEntry[]) getFilterer().getData();
        }
        if (index == null) {
            index = new VCRFile.IndexEntry[0];
        }
        return index;
    }

    /**
     * Gets the raw recording index of the connected PlaybackClient
     *
     * @return The connected PlaybackClient's index,
     * but empty array if the index isn't available.
     */
    VCRFile.IndexEntry[] getRawIndex() {
        PlaybackClient pbc = (PlaybackClient) clientProvider.get();
        VCRFile.IndexEntry[] index = null;
        if (pbc != null) {
            index = pbc.getRecordingIndex();
        }
        if (index == null) {
            index = new VCRFile.IndexEntry[0];
        }
        return index;
    }

    /** Gets the filter that removes duplicate time entries */
    ContemporousIndexFilter getDuplicatesFilter() {
        return dupeFilter;
    }

    /** Gets the text filter */
    TextMatchFilter getTextFilter() {
        return textFilter;
    }

    /**
     * The filterer filters the recordings index, creating it on first use.
     *
     * @return The currently configured filterer object, or null if it isn't configured
     */
    protected FilteredIndexProvider getFilterer() {
        synchronized (filtererLock) {
            if (filterer == null) {
                // Stays null while no client or recording index provider is available, so creation
                // is retried on later calls.
                filterer = createFilterer();
            }
        }
        return filterer;
    }

    /**
     * Creates the filterer, called when the filterer field is uninitialized
     *
     * @return The newly minted filtered index provider, or null if no recording index is available
     */
    protected FilteredIndexProvider createFilterer() {
        PlaybackClient pbc = (PlaybackClient) clientProvider.get();
        if (pbc == null) {
            return null;
        }
        if (pbc.getRecordingIndexProvider() == null) {
            return null;
        }
        FilteredIndexProvider fp = null;
        // The filters added are the same instances returned by getTextFilter and
        // getDuplicatesFilter, so settings made through those getters apply to this filterer.
        fp = new FilteredIndexProvider(pbc.getRecordingIndexProvider());
        fp.addFilter(textFilter);
        fp.addFilter(dupeFilter);
        return fp;
    }



    /**
     * Finds the index for the nearest event to the time provided.
     * And may return -1 or array length.
     *
     * @param index    The index to search through
     * @param time     The time to find the nearest event for
     * @param duration The maximum duration of the recording
     * @return Index of the nearest event, could be -1 or the array length
     */
    int findClosest(VCRFile.IndexEntry[] index, long time, long duration) {
        // prevDelta starts as the distance from the recording start (time 0) to time, so -1 is
        // returned when the start is nearer than the first entry.
        long prevDelta = time;

        if (time < 0) {
            return -1;
        }

        // Assumes entries are sorted by ascending time. Entries before time give a negative delta
        // and never stop the loop. On a tie the later entry wins. Example: time 5000, entries 4000
        // and 9000: 4000 gives distance 1000, then 9000 gives 4000 > 1000, so 0 is returned.
        for (int ix = 0; ix < index.length; ix++) {
            long delta = index[ix].getTime() - time;
            if (prevDelta < delta) {
                return ix - 1;
            }
            prevDelta = Math.abs(delta);
        }
        // Past the last entry, the end of the recording competes with it. Example: time 5000, one
        // entry at 8000, duration 20000: 3000 < 15000, so 0 is returned. With an empty index the
        // result is -1 or 0, depending on whether the start or the end is nearer.
        long delta = duration - time;
        if (prevDelta < delta) {
            return index.length - 1;
        }
        return index.length;
    }

    /**
     * Finds the index after the time
     *
     * @param index The full index (typically raw, not filtered) to search through
     * @param time  The time to search
     * @return The index that is the first timeframe after the time
     */
    int findSuccessor(VCRFile.IndexEntry[] index, long time) {
        if (time < 0) {
            return 0;
        }
        for (int ix = 0; ix < index.length; ix++) {
            // Entries up to 500 after time do not count as successors. Example: time 10000 skips
            // 10400 and returns 10600. Requires ascending order.
            if (index[ix].getTime() > time + 500) {
                return ix;
            }
        }
        return index.length;
    }

    /**
     * Finds the index before the time, or -1
     *
     * @param index The full index (typically raw, not filtered) to search through
     * @param time  The time to search
     * @return The index that is the first timeframe before the time
     */
    int findPredecessor(VCRFile.IndexEntry[] index, long time) {
        if (time < 0) {
            return -1;
        }
        for (int ix = 0; ix < index.length; ix++) {
            // Entries within 500 before time do not count. Example: time 10000, entries 9000 and
            // 9600: 9600 is at or past 9500, so 0 (the 9000 entry) is returned. An empty index or
            // a qualifying first entry gives -1.
            if (index[ix].getTime() >= time - 500) {
                return ix - 1;
            }
        }
        return index.length - 1;
    }
}

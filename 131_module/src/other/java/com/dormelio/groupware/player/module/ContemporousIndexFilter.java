package com.dormelio.groupware.player.module;

import com.dormelio.jinx.VCRFile;
import com.dormelio.util.I18nMessage;

/**
 * Filter that removes events that happen in rapid succession, using the
 * presence of equivalent i18n names, and the time difference as tests.
 */
public class ContemporousIndexFilter implements IndexFilter
{
    private int threshold;
    private boolean enabled = true;

    /**
     * Create a filter with a default time threshold.
     */
    public ContemporousIndexFilter()
    {
        // The default threshold is 500, in the same units as IndexEntry.getTime().
        this(500);
    }

    /**
     * Create a filter with the given time threshold.
     *
     * @param maxTime maximum time between successive entries to exclude
     */
    public ContemporousIndexFilter(int maxTime)
    {
        threshold = maxTime;
    }

    /**
     * Retrieve this filter's current time threshold.
     *
     * @return the time threshold
     *
     * @see #setThreshold(int)
     */
    public int getThreshold()
    {
        return threshold;
    }

    /**
     * Set the time threshold used by this filter. If the difference in times
     * between two successive events in the index is less than or equal to
     * this value and the i18n names used by both events are the same (using
     * <code>.equals(Object)</code>), then the earlier event will be
     * rejected. Events with negative times are always accepted.
     *
     * @param maxTime the maximum allowed time difference between successive,
     * but otherwise equivalent, index events.
     */
    public void setThreshold(int maxTime)
    {
        threshold = maxTime;
    }

    /**
     * Test whether this filter is enabled. If not, this filter will serve as
     * a pass-through filter. Disabling a filter without removing it from its
     * controlling <code>FilteredIndexProvider</code> is useful for objects
     * that wish to provide user controls for filters.
     *
     * @return true if this filter is enabled, false if not
     *
     * @see #setEnabled(boolean)
     */
    public boolean isEnabled()
    {
        return enabled;
    }

    /**
     * Enable or disable this filter.
     *
     * @param on controls whether this filter will be enabling filtering
     */
    public void setEnabled(boolean on)
    {
        enabled = on;
    }

    /**
     * {@link IndexFilter#accept(VCRFile.IndexEntry[],int) IndexFilter.accept}
     */
    public boolean accept(VCRFile.IndexEntry[] entryList, int idx)
    {
        if (!enabled) return true;
        // The last entry has no successor to compare with, so it is always kept. In a run of
        // equivalent events, the last one therefore survives.
        if (idx == entryList.length - 1) return true;
        if (entryList[idx].getTime() < 0) return true;

        I18nMessage currentMod = entryList[idx].getModuleIntl();
        I18nMessage currentKind = entryList[idx].getKindIntl();
        I18nMessage nextMod = entryList[idx + 1].getModuleIntl();
        I18nMessage nextKind = entryList[idx + 1].getKindIntl();

        // This is the gap to the following entry. For example, with times 1000 and 1400 and a
        // threshold of 500, dt is 400, so the entry at 1000 is rejected if both names match.
        long dt = entryList[idx + 1].getTime() - entryList[idx].getTime();

        // Only the earlier entry of a close, matching pair is dropped, so a chain of such events
        // collapses to its final entry.
        return (dt > threshold) ||
            (!currentMod.equals(nextMod)) ||
            (!currentKind.equals(nextKind));
    }

    public String toString()
    {
        return super.toString() + " threshold=" + threshold + ",enabled=" + enabled;
    }
}

package com.dormelio.groupware.player.module;

import com.dormelio.jinx.VCRFile;
import com.dormelio.util.I18nMessage;

/**
 * This filter rejects subsequent index lines within a time threshold for the
 * same module.
 */
public class ContemporousIndexFilter implements IndexFilter
{
    private int     threshold;
    private boolean enabled = true;

    /**
     * Creates an instance.
     */
    public ContemporousIndexFilter()
    {
        // The default threshold is 500, in the same units as IndexEntry.getTime().
        this(500);
    }

    /**
     * Creates an instance.
     *
     * @param maxTime maximum time between indizes
     */
    public ContemporousIndexFilter(int maxTime)
    {
        threshold = maxTime;
    }

    /**
     * Get the time threshold over which indizes are considered distinct.
     *
     * @return maximum delta-time allowed between contemporous indizes
     */
    public int getThreshold()
    {
        return threshold;
    }

    /**
     * Set the time threshold over which indizes are considered distinct.
     *
     * @param maxTime maximum delta-time allowed between contemporous indizes
     */
    public void setThreshold(int maxTime)
    {
        threshold = maxTime;
    }

    /**
     * Is the filter enabled?
     *
     * @return true if enabled
     */
    public boolean isEnabled()
    {
        return enabled;
    }

    /**
     * Enable or disable the filter
     *
     * @param enable whether the filter should be enabled
     */
    public void setEnabled(boolean enable)
    {
        enabled = enable;
    }

    /**
     * Indicate whether the specified index line should be included in a
     * filtered index list.
     *
     * @param entryList the full index list
     * @param idx the index number to be checked
     * @return true if the index line should be included, false otherwise
     */
    @Override
    public boolean accept(VCRFile.IndexEntry[] entryList, int idx)
    {
        // An entry is dropped only when the next entry has the same module and kind and follows
        // within the threshold. For example, with a threshold of 500, times 1000 and 1400 give dt
        // = 400, so the first is dropped. In such a run only the last entry survives. When the
        // filter is disabled, every entry passes.
        if (!enabled) return (true);
        if (entryList == null) return (false);
        // The last entry is always kept. This check must come before any use of idx+1 so the
        // lookup stays within the array.
        if (idx == entryList.length-1) return (true);
        if (entryList[idx] == null) return (false);
        // Entries with a negative time are kept without comparison.
        if (entryList[idx].getTime() < 0) return (true);
        if (entryList[idx+1] == null) return (true);
        I18nMessage curMod = entryList[idx].getModuleIntl();
        I18nMessage curKind = entryList[idx].getKindIntl();
        I18nMessage nextMod = entryList[idx+1].getModuleIntl();
        I18nMessage nextKind = entryList[idx+1].getKindIntl();
        if (curMod.equals(nextMod) && curKind.equals(nextKind))
        {
            long dt = entryList[idx+1].getTime() - entryList[idx].getTime();
            return (dt > threshold);
        }
        else return (true);
    }

    /**
     * Get human-readable filter information
     *
     * @return filter information
     */
    @Override
    public String toString()
    {
        return (
                super.toString() +
                " threshold=" + threshold +
                ",enabled=" + enabled
        );
    }
}

package com.dormelio.groupware;

import com.dormelio.jinx.ClientInfo;

/**
 * Interface definining an item intented to be used in a column that
 * implements {@link ParticipantKeepOnTopColumn}.  Particpants
 * are sorted unless the column indicates that sort should be
 * suspended.
 * <p>
 * The {@link #getStatus} method is used to let the filter specify where the
 * incorporaiting row should appear.  The default value, {@link #KEEP_AS_SORTED},
 * indicates that there is no particular positioning requirement.
 */
public interface ParticipantInfoKeepOnTopFilter
{
    /** the row keeps its sorted position */
    public static final int KEEP_AS_SORTED = 0;

    /** the row is sent to the top, overriding the default sort */
    public static final int SEND_TO_TOP = 1;

    /** the row is sent to the bottom, overriding the default sort */
    public static final int SEND_TO_BOTTOM = 2;

    /**
     * Returns the name of the filter in a <I>brief</I> description of the info represented for
     * use in both the preferences panel and the header column popup menu where user selection
     * is appropriate.
     * @return the textual title to be used when refering to this filter.
     */
    public String getName();

    /**
     * Return a <I>longer</I> description of the info represented for use in the
     * preferences panel and other widgets where user selection is appropriate.
     * @return the textual tile to be used when refering to this filter.
     */
    public String getDescription();

    /**
     * Return a position property for the specified ClientInfo row.  Filters
     * can use this to influence position of rows.  The values
     * to use are {@link #KEEP_AS_SORTED}, {@link #SEND_TO_TOP},
     * and {@link #SEND_TO_BOTTOM}.
     * @param ci the ClientInfo object to report position property for
     * @return the position property the implementer wants used for sorting
     */
    public int getStatus(ClientInfo ci);
}
// ParticipantInfoKeepOnTopFilter

package com.dormelio.groupware.imps;

import com.dormelio.imps.ImpsAPI;
import com.dormelio.util.I18nMessage;

/**
 * Defines an interface for access to the session recording index, if a session
 * is being recorded and an index is being maintained.
 */

public interface RecorderIndexAPI extends ImpsAPI
{
    /**
     * Called to add an index entry using the specified localized messages.
     *
     * @param group the section heading for entries in this group, or
     * <code>null</code> if the index mark is to be added to a previously
     * used (current) group.
     * @param label the text to be used to label the single entry.
     * @param metadata other metadata to be used as mouse-over "tooltip" text.
     */

    public void addIndexMark(I18nMessage group, I18nMessage label, I18nMessage metadata);
}

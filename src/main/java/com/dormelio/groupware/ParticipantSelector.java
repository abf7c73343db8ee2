package com.dormelio.groupware;

import com.dormelio.jinx.ClientGroup;
import com.dormelio.jinx.ClientInfo;

/**
 * Interface definining the contract-of-use needed by objects that can provide
 * information regarding the current selected participants in a client
 * participant list.
 */
public interface ParticipantSelector
{
    /**
     * Value -1, below any valid count or index, so it cannot be mistaken for one.
     */
    public static final int Unavailable = -1;

    public int getSelectedParticipantCount();
    public ClientInfo[] getSelectedParticipants();
    public int getSelectedGroupCount();
    public ClientGroup[] getSelectedGroups();

    /**
     * True if no participant or group is selected.
     */
    public default boolean isSelectionEmpty()
    {
        return getSelectedParticipantCount() <= 0 && getSelectedGroupCount() <= 0;
    }
}

// ParticipantSelector

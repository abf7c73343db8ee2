package com.dormelio.groupware.participant.module;

import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ParticipantInfoKeepOnTopFilter;
import com.dormelio.jinx.ClientInfo;

/**
 * The ParticipantKeepChairsOnTop class implements the most basic configured
 * KeepOnTop filters that the base package implements. It forces chairs to always
 * be in the top group /section of the table.
 * 
 */
public class ParticipantKeepChairsOnTop implements ParticipantInfoKeepOnTopFilter
{
    /** true == active, false == inactive */
    private boolean isActive = true;
    /** the chair this filter is working out of */
    private Chair chair = null;
    /** the name of this filter (for the menu in the UI) */
    private String nameStr = "";

    /** Constructor */
    public ParticipantKeepChairsOnTop()
    {
    // nothing to do here (for now)
    }

    /**
     * set the Name string for this type of filter
     * 
     * @param nameStr
     */
    public void setDescriptionStrings(String nameStr)
    {
        this.nameStr = nameStr;
    }

    /**
     * Is the filter active or not (example show only chairs in top section)
     * 
     * @return true /false
     */
    public boolean isFilterActive()
    {
        return isActive;
    }

    /**
     * set the filter active or inactive
     * 
     * @param active
     */
    public void setFilterActive(boolean active)
    {
        isActive = active;
    }

    /**
     * @param chair - notify the filter the chairs may have changed somehow.
     */
    public void setChairs(Chair chair)
    {
        // The reference is kept, and getStatus reads it on every call.
        this.chair = chair;
    }

    /**
     * Name
     * 
     * @return
     */
    public String getName()
    {
        return nameStr;
    }

    /**
     * The filter's description is its name.
     */
    public String getDescription()
    {
        return nameStr;
    }

    /**
     * Keep chairs on top.
     */
    public int getStatus(ClientInfo clientInfo)
    {
        // Active by default. While inactive or before setChairs is called, every client scores 0.
        if (false == isActive || null == chair) return 0;

        // 1 marks a member of the chair for the top section. clientInfo must be non-null.
        if (chair.contains(clientInfo.getAddress())) return 1;

        return 0;
    }
}

package com.dormelio.groupware.audio.module;

import com.dormelio.groupware.ParticipantInfoKeepOnTopFilter;

/**
 * Audio specific base class for the keep-on-top filters; holds the common
 * state that is set internally.
 * The module variable does not have a setter or getter.
 */
public abstract class AudioKeepOnTopFilter implements ParticipantInfoKeepOnTopFilter{
    protected boolean isActive = false;
    /**
     * Set only by subclasses.
     */
    protected AudioModule module;
    protected String description;
    protected String name;

    public void setName(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public String getDescription()
    {
        return description;
    }

    /**
     * The stored flag is reported only while telephony is enabled, and is kept, so re-enabling
     * telephony restores it.
     */
    boolean isActive()
    {
        if(!isActive)
        {
            return isActive;
        }
        if(module != null && module.isTelephonyEnabled())
        {
            return isActive;
        }
        return false;
    }

    void setActive(boolean isActive)
    {
        this.isActive = isActive;
    }
}

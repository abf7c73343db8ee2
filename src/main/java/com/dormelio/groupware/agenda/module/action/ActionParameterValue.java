package com.dormelio.groupware.agenda.module.action;

/**
 * One of the values a list parameter of an action may take: the value stored in the agenda and
 * the name shown for it.
 */
public class ActionParameterValue
{
    private String name;
    private String displayName;

    /**
     * Creates a new ActionParameterValue instance.
     *
     * @param name the value as stored in the agenda
     * @param displayName the name shown for it
     */
    public ActionParameterValue(String name, String displayName)
    {
        this.name = name;
        this.displayName = displayName;
    }

    /**
     * @return the value as stored in the agenda
     */
    public String getName()
    {
        return name;
    }

    /**
     * @return the name shown for the value
     */
    public String getDisplayName()
    {
        return displayName;
    }

    /**
     * The shown name, so that lists and combo boxes show the value by it.
     */
    public String toString()
    {
        return displayName;
    }
}

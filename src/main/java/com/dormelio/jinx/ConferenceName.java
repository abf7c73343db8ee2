package com.dormelio.jinx;

/**
 * The name of a conference, as it stands in the conference address.
 */
public class ConferenceName
{
    private String name;

    public ConferenceName(String name)
    {
        this.name = name;
    }

    /**
     * @return the name used in the conference address
     */
    public String getCanonicalName()
    {
        return name;
    }

    /**
     * @return the name shown to the user
     */
    public String getDisplayName()
    {
        return name;
    }

    public String toString()
    {
        return name;
    }
}

package com.dormelio.framework.feature.hints;

import java.util.ArrayList;
import java.util.List;

/**
 * A named enumeration of {@link HintEnum} values. A value defined without an ordinal takes the
 * next one after the highest ordinal before it in the definition.
 */
public class HintEnumSet
{
    private final String name;
    private final List<HintEnum> values;

    public HintEnumSet(String name, List<HintEnum> values)
    {
        this.name = name;
        this.values = new ArrayList<HintEnum>(values);
        int next = 0;
        for (HintEnum value : this.values)
        {
            value.setEnumeration(this);
            if (!value.hasOrdinal())
            {
                value.setOrdinal(next);
            }
            next = Math.max(next, value.getOrdinal() + 1);
        }
    }

    public String getName()
    {
        return name;
    }

    /**
     * @return The value of the given name, or null if the enumeration has none
     */
    public HintEnum get(String valueName)
    {
        for (HintEnum value : values)
        {
            if (value.getName().equals(valueName))
            {
                return value;
            }
        }
        return null;
    }

    @Override
    public String toString()
    {
        return name + values;
    }
}

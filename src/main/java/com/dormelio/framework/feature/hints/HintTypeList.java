/*
 * Parses comma-separated hint text into an ordered list, passing each trimmed piece to the member
 * type with the same localization context; one invalid piece makes the whole value null.
 */
package com.dormelio.framework.feature.hints;

import java.util.ArrayList;
import java.util.List;

/**
 * A comma-separated list of values of a member type, kept in order.
 */
public class HintTypeList extends HintType
{
    private final HintType memberType;

    public HintTypeList(HintType memberType)
    {
        this.memberType = memberType;
    }

    @Override
    public Object validate(String value, LocalizationContext context, HintLocalizer localizer)
    {
        List<Object> result = new ArrayList<Object>();
        // split drops trailing empty pieces, so "a,b," gives two members, while "a,,b" passes an
        // empty piece to the member type.
        for (String member : value.split(","))
        {
            Object typed = memberType.validate(member.trim(), context, localizer);
            if (typed == null)
            {
                return null;
            }
            // Duplicates are kept, unlike in HintTypeSet.
            result.add(typed);
        }
        return result;
    }

    @Override
    public String toString()
    {
        return "List of " + memberType;
    }
}

/*
 * Parses comma-separated hint text into an insertion-ordered set, validating each trimmed piece
 * with the member type in the caller's localization context; one invalid piece makes the whole
 * value null.
 */
package com.dormelio.framework.feature.hints;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A comma-separated set of values of a member type; the set keeps the order of the text.
 */
public class HintTypeSet extends HintType
{
    private final HintType memberType;

    public HintTypeSet(HintType memberType)
    {
        this.memberType = memberType;
    }

    @Override
    public Object validate(String value, LocalizationContext context, HintLocalizer localizer)
    {
        Set<Object> result = new LinkedHashSet<Object>();
        for (String member : value.split(","))
        {
            Object typed = memberType.validate(member.trim(), context, localizer);
            if (typed == null)
            {
                return null;
            }
            // A duplicate, judged by equals of the typed values, adds nothing and keeps its first
            // position: "b,a,b" gives [b, a].
            result.add(typed);
        }
        return result;
    }

    @Override
    public String toString()
    {
        return "Set of " + memberType;
    }
}

/*
 * Turns hint text into one value of a HintEnumSet, looked up by its trimmed name.
 */
package com.dormelio.framework.feature.hints;

/**
 * One value, by name, of a registered enumeration.
 */
public class HintTypeEnum extends HintType
{
    private final HintEnumSet enumeration;

    public HintTypeEnum(HintEnumSet enumeration)
    {
        this.enumeration = enumeration;
    }

    @Override
    public Object validate(String value, LocalizationContext context, HintLocalizer localizer)
    {
        // The name match is exact and case-sensitive; an unknown name gives null, which marks the
        // text invalid.
        return enumeration.get(value.trim());
    }

    @Override
    public String toString()
    {
        return "Enum " + enumeration.getName();
    }
}

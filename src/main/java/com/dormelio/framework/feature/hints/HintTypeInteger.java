/*
 * Parses trimmed hint text into a decimal Integer, or gives null when it is not one.
 */
package com.dormelio.framework.feature.hints;

/**
 * A decimal integer.
 */
public class HintTypeInteger extends HintType
{
    @Override
    public Object validate(String value, LocalizationContext context, HintLocalizer localizer)
    {
        try
        {
            return Integer.valueOf(value.trim());
        }
        catch (NumberFormatException notInteger)
        {
            // Out-of-range text such as "3000000000" lands here too.
            return null;
        }
    }
}

/*
 * Parses trimmed hint text into a Float; malformed text gives null instead of an exception.
 */
package com.dormelio.framework.feature.hints;

/**
 * A floating point number.
 */
public class HintTypeFloat extends HintType
{
    @Override
    public Object validate(String value, LocalizationContext context, HintLocalizer localizer)
    {
        try
        {
            // Float.valueOf also accepts forms such as "1e3" and "NaN".
            return Float.valueOf(value.trim());
        }
        catch (NumberFormatException notFloat)
        {
            return null;
        }
    }
}

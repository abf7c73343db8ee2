/*
 * Turns hint text into a Boolean; unlike the numeric types it does not trim, so " true" is
 * refused.
 */
package com.dormelio.framework.feature.hints;

/**
 * "true" or "false", in any case.
 */
public class HintTypeBoolean extends HintType
{
    @Override
    public Object validate(String value, LocalizationContext context, HintLocalizer localizer)
    {
        if ("true".equalsIgnoreCase(value))
        {
            return Boolean.TRUE;
        }
        if ("false".equalsIgnoreCase(value))
        {
            return Boolean.FALSE;
        }
        // Null or any other text gives null, which marks the value invalid.
        return null;
    }
}

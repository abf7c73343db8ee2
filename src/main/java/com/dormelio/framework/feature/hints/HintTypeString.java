/*
 * Gives a hint string: the literal text when there is no localization context, otherwise the
 * localizer's text for the key.
 */
package com.dormelio.framework.feature.hints;

/**
 * A text value, literal or localized.
 */
public class HintTypeString extends HintType
{
    @Override
    public Localization getLocalization()
    {
        return Localization.ALLOWED;
    }

    @Override
    public Object validate(String value, LocalizationContext context, HintLocalizer localizer)
    {
        if (context == LocalizationContext.NONE)
        {
            return value;
        }
        // The key is used untrimmed, and a null lookup marks the value invalid.
        return localizer.getString(context, value);
    }
}

package com.dormelio.framework.feature.hints;

/**
 * The type of a hint's value: it turns the text of a hint value in the configuration into the
 * typed value that the hint holds.
 */
public abstract class HintType
{
    /**
     * Whether a hint value may, or must, name localized content instead of giving a literal value.
     */
    public enum Localization
    {
        NONE, ALLOWED, REQUIRED
    }

    /**
     * @return NONE; types whose values may be localized override this
     */
    public Localization getLocalization()
    {
        return Localization.NONE;
    }

    /**
     * Takes an attribute of the element that defines this type.
     *
     * @return false, since the types take no arguments
     */
    public boolean processTypeArg(String name, String value)
    {
        return false;
    }

    /**
     * @param value The literal value, or the key of localized content in the given context
     * @return The typed value, or null if the text is not a valid value of this type
     */
    public abstract Object validate(String value, LocalizationContext context,
        HintLocalizer localizer);

    @Override
    public String toString()
    {
        return getClass().getSimpleName();
    }
}

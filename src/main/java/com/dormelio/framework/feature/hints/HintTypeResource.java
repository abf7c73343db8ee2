package com.dormelio.framework.feature.hints;

import com.dormelio.util.Resource;

/**
 * A reference to a resource: a class path name, or localized content.
 */
public class HintTypeResource extends HintType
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
            return new Resource(value);
        }
        return localizer.getResource(context, value);
    }
}

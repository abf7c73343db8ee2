package com.dormelio.framework.feature.hints;

import com.dormelio.util.Resource;

/**
 * An image read from a resource: a class path name, or localized content.
 */
public class HintTypeImage extends HintType
{
    @Override
    public Localization getLocalization()
    {
        return Localization.ALLOWED;
    }

    @Override
    public Object validate(String value, LocalizationContext context, HintLocalizer localizer)
    {
        Resource rsrc = context == LocalizationContext.NONE ? new Resource(value)
            : localizer.getResource(context, value);
        return rsrc == null ? null : new HintImage(rsrc);
    }
}

package com.dormelio.util;

/**
 * An I18n for text only: it is always a plain <code>I18n</code>, never the
 * UI kind that {@link I18n#create(Object)} gives where a display exists, so
 * that code which also runs without a display (responders, recording files)
 * can localize its messages.
 */
public class I18nText extends I18n
{
    /**
     * Creates the text resources for the class of the given object, or for
     * the object itself if it is a Class.
     *
     * @param obj the <code>Class</code> or <code>Object</code> whose resources are wanted
     */
    public I18nText(Object obj)
    {
        super(obj);
    }
}

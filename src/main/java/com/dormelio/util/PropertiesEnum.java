package com.dormelio.util;

/**
 * A key of an I18n resource bundle. Each package's <code>StringsProperties</code>
 * enum implements it, so that lookups such as
 * {@link I18n#getString(PropertiesEnum)} name their keys by constant.
 */
public interface PropertiesEnum
{
    /**
     * Returns the property name under which the bundle holds the value.
     *
     * @return the resource key
     */
    public String propName();
}

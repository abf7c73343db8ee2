package com.dormelio.framework.feature;

import com.dormelio.framework.feature.hints.Hintable;

/**
 * Feature interface.
 */
public interface Feature
        extends Hintable
{
    /**
     * Returns the hierarchical path and name assigned to the feature
     * through its alias.
     *
     * @return feature path and name.
     */
    public String getPath();

    /**
     * Returns whether or not this feature is currently published.
     *
     * @return true if feature is published
     */
    public boolean isPublished();

    /**
     * Keys are the string constants that implementations declare, such as
     * ComponentFeature.ICON_IMAGE.
     */
    public Object getMetaDatum(String key);

    /**
     * The classes here pass the type registered for the key, for example Image.class for icon
     * keys.
     */
    public <T> T getMetaDatumAs(Class<T> type, String key);

    public void setMetaDatum(String key, Object value);

    public Class<?> getMetaDatumType(String key);

    public void addMetaDataListener(MetaDataListener listener);

    public void removeMetaDataListener(MetaDataListener listener);

    public void addMetaDataListener(String key, MetaDataListener listener);

    public void removeMetaDataListener(String key, MetaDataListener listener);
}

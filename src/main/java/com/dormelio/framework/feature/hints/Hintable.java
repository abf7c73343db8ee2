package com.dormelio.framework.feature.hints;

/**
 * An object at a feature path that carries hints: named values, loaded from the hint
 * configuration by a {@link HintingEngine} or added by its owner, that tell the user interface
 * where and how to present it.
 */
public interface Hintable
{
    /**
     * @return The absolute feature path of this object
     */
    String getPath();

    /**
     * @return The object which defines this hintable, or null
     */
    Object getOwner();

    void addHint(String name, Object value);

    boolean hasHint(String name);

    boolean hasHintValue(String name, Object value);

    Object getHintValue(String name);

    <T> T getHintValue(String name, Class<T> type);

    <T> T getHintValue(String name, T dftValue);
}

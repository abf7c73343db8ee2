package com.dormelio.framework.feature;

import com.dormelio.util.ArraySet;

import java.awt.Image;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * An EnumeratedFeature presents a set of allowed values with associated icons,
 * text, and description metadata for each value.
 */
public class EnumeratedFeature<T> extends ValueFeature<T>
{
    /**
     * Key for metadatum that maps enumeration value object to images.
     * Actual type of value is <code>java.util.Map<Object,java.awt.Image></code>.
     */
    public static final String VALUE_ICON_IMAGE =
                    "EnumeratedFeature.valueIconImage";

    /**
     * Key for metadatum that maps enumeration value object to text labels.
     * Actual type of value is <code>java.util.Map<Object,String></code>.
     */
    public static final String VALUE_TEXT = "EnumeratedFeature.valueText";

    /**
     * Key for metadatum that maps enumeration value object to description
     * strings.
     * Actual type of value is <code>java.util.Map<Object,String></code>.
     */
    public static final String VALUE_DESCRIPTION =
                    "EnumeratedFeature.valueDescription";

    /**
     * Key for metadatum that provides the "active" default icon.
     * Actual type of value is <code>java.awt.Image</code>.
     */
    public static final String DEFAULT_ICON = "EnumeratedFeature.defaultIcon";

    /**
     * Set of allowed feature values.
     */
    private ArraySet<T> allowedValues;

    /**
     * Creates a new EnumeratedFeature object.
     */
    public EnumeratedFeature()
    {
        // The three maps are keyed by enumeration value. Their setters below accept only allowed
        // values as keys.
        initMetaDatumType(VALUE_ICON_IMAGE, Map.class);
        initMetaDatumType(VALUE_TEXT, Map.class);
        initMetaDatumType(VALUE_DESCRIPTION, Map.class);
        initMetaDatumType(DEFAULT_ICON, Image.class);
    }

    /**
     * Initializes the enumeration of allowed values.
     *
     * @param allowedValues allowed value enumeration set, must have at least
     *  one value
     */
    public void initEnumeration(T[] allowedValues)
    {
        // The enumeration can be set once. A second call of either overload throws, and the set
        // never changes afterwards.
        if (this.allowedValues != null)
        {
            throw new IllegalStateException("allowedValues already initialized");
        }
        if (allowedValues.length < 1)
        {
            throw new IllegalArgumentException("Empty set not allowed");
        }
        this.allowedValues = new ArraySet<T>(allowedValues.length);
        for (T val : allowedValues)
        {
            // Duplicates are rejected rather than merged. A rejected call leaves allowedValues
            // partly filled, so any later call throws IllegalStateException.
            if (this.allowedValues.contains(val))
            {
                throw new IllegalArgumentException("Duplicate allowed value: " + val);
            }
            this.allowedValues.add(val);
        }

        // The set is filled before this check because value assignments are checked against it. If
        // the current value is not allowed, the first given value becomes the value. For example,
        // allowed {A, B} with a current value outside the set gives A.
        if (!this.allowedValues.contains(getValue()))
        {
            setValue(allowedValues[0]);
        }
    }

    /**
     * Initializes the enumeration of allowed values.
     *
     * @param allowedValues allowed value enumeration set, must have at least
     *  one value
     */
    public void initEnumeration(Collection<T> allowedValues)
    {
        if (this.allowedValues != null)
        {
            throw new IllegalStateException("allowedValues already initialized");
        }
        if (allowedValues.isEmpty())
        {
            throw new IllegalArgumentException("Empty set not allowed");
        }
        this.allowedValues = new ArraySet<T>(allowedValues.size());
        for (T val : allowedValues)
        {
            if (this.allowedValues.contains(val))
            {
                throw new IllegalArgumentException("Duplicate allowed value: " + val);
            }
            this.allowedValues.add(val);
        }

        if (!this.allowedValues.contains(getValue()))
        {
            // For a collection, "first" means first in that collection's iteration order.
            setValue(allowedValues.iterator().next());
        }
    }

    /**
     * Returns a boolean value indicating whether a value is part
     * of this feature's allowed set.
     *
     * @return true if the value is part of the allowed set, otherwise false
     */
    public boolean isAllowedValue(T value)
    {
        // Before initEnumeration this throws NullPointerException. Any value assignment that
        // reaches validateMetaDatumAssignment must therefore wait until the enumeration is set.
        return allowedValues.contains(value);
    }

    /**
     * Returns an enumeration of the values of this feature's allowed set.
     *
     * @return this feature's set of allowed values
     */
    public T[] getAllowedValues()
    {
        // array of the runtime value type, so callers get a correctly typed array
        T[] result=(T[])Array.newInstance(getValueType(),allowedValues.size());

        // The array already has the exact size, so it is filled in place. If getValueType does not
        // match the runtime class of the elements, toArray throws ArrayStoreException.
        return allowedValues.toArray(result);
    }

    /**
     * Returns an unmodifiable view of the enumeration set.
     *
     * @return the enumeration set
     */
    public Set<T> getEnumerationSet()
    {
        // The view stops callers from changing the allowed set.
        return Collections.unmodifiableSet(allowedValues);
    }

    /**
     * Gets the text label for an allowed enumeration value.
     *
     * @param value the value to retrieve text for
     * @return text for the given value, or null if there is none
     */
    public String getValueText(T value)
    {
        synchronized (lock)
        {
            Map<T,String> textMap =
                            (Map<T,String>)getMetaDatumAs(Map.class, VALUE_TEXT);
            return textMap != null ? textMap.get(value) : null;
        }
    }

    /**
     * Sets the text label for an allowed enumeration value.
     *
     * @param value the value to apply the text to
     * @param text text for the given value, or null to remove the text
     * @throws IllegalArgumentException if value is not in the allowed values
     */
    public void setValueText(T value, String text)
    {
        if (!isAllowedValue(value))
        {
            throw new IllegalArgumentException(
                            "Value is not a member of the enumeration: " + value);
        }
        // The read and replace run under one lock, so two concurrent setters cannot lose each
        // other's entry.
        synchronized (lock)
        {
            Map<T,String> textMap =
                            (Map<T,String>)getMetaDatumAs(Map.class, VALUE_TEXT);
            if (textMap == null)
            {
                textMap = new HashMap<T,String>();
            }
            else
            {
                // The stored map is never changed in place. A copy with the change is stored, so a
                // map returned earlier stays unchanged.
                textMap = new HashMap<T,String>(textMap);
            }
            // A null text is stored as a mapping to null. getValueText returns null in that case,
            // the same as for an absent entry.
            textMap.put(value, text);
            setMetaDatum(VALUE_TEXT, textMap);
        }
    }

    /**
     * Gets the description for an allowed enumeration value.
     *
     * @param value the value to retrieve description for
     * @return description for the given value, or null if there is none
     */
    public String getValueDescription(T value)
    {
        synchronized (lock)
        {
            Map<T,String> textMap =
                            (Map<T,String>)getMetaDatumAs(Map.class, VALUE_DESCRIPTION);
            return textMap != null ? textMap.get(value) : null;
        }
    }

    /**
     * Sets the description for an allowed enumeration value.
     *
     * @param value the value to apply the description to
     * @param text description for the given value, or null to remove the description
     * @throws IllegalArgumentException if value is not in the allowed values
     */
    public void setValueDescription(T value, String text)
    {
        if (!isAllowedValue(value))
        {
            throw new IllegalArgumentException(
                            "Value is not a member of the enumeration: " + value);
        }
        synchronized (lock)
        {
            Map<T,String> textMap =
                            (Map<T,String>)getMetaDatumAs(Map.class, VALUE_DESCRIPTION);
            if (textMap == null)
            {
                textMap = new HashMap<T,String>();
            }
            else
            {
                // As with the text map, the stored map is copied rather than changed in place.
                textMap = new HashMap<T,String>(textMap);
            }
            textMap.put(value, text);
            setMetaDatum(VALUE_DESCRIPTION, textMap);
        }
    }

    /**
     * Gets the icon image for an allowed enumeration value.
     *
     * @param value the value to retrieve icon for
     * @return icon for the given value, or null if there is none
     */
    public Image getValueIconImage(T value)
    {
        synchronized (lock)
        {
            Map<T,Image> iconMap =
                            (Map<T,Image>)getMetaDatumAs(Map.class, VALUE_ICON_IMAGE);
            return iconMap != null ? iconMap.get(value) : null;
        }
    }

    /**
     * Sets the icon image for an allowed enumeration value.
     *
     * @param value the value to apply icon to
     * @param image icon for the given value, or null to remove the icon
     * @throws IllegalArgumentException if value is not in the allowed values
     */
    public void setValueIconImage(T value, Image image)
    {
        if (!isAllowedValue(value))
        {
            throw new IllegalArgumentException(
                            "Value is not a member of the enumeration: " + value);
        }
        synchronized (lock)
        {
            Map<T,Image> iconMap =
                            (Map<T,Image>)getMetaDatumAs(Map.class, VALUE_ICON_IMAGE);
            if (iconMap == null)
            {
                iconMap = new HashMap<T,Image>();
            }
            else
            {
                // As with the text map, the stored map is copied rather than changed in place.
                iconMap = new HashMap<T,Image>(iconMap);
            }
            iconMap.put(value, image);
            setMetaDatum(VALUE_ICON_IMAGE, iconMap);
        }
    }

    /**
     * Sets the default icon.
     *
     * @param icon default icon image
     */
    public void setDefaultIcon(Image icon)
    {
        setMetaDatum(DEFAULT_ICON, icon);
    }

    /**
     * Gets the default icon.
     *
     * @return default icon image, or null
     */
    public Image getDefaultIcon()
    {
        return getMetaDatumAs(Image.class, DEFAULT_ICON);
    }

    /**
     * Validates that any new value assigned is in the enumeration set.
     */
    @Override
    protected void validateMetaDatumAssignment(String key, Object value)
    {
        super.validateMetaDatumAssignment(key, value);

        // Only the feature value is checked against the allowed set. Other metadata keys pass
        // through unchanged.
        if ("ValueFeature.value".equals(key))
        {
            T typedValue = (T)value;
            if (!isAllowedValue(typedValue))
            {
                throw new IllegalArgumentException(
                                "Value is not an allowed value: " + value);
            }
        }
    }
}

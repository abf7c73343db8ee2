package com.dormelio.framework.feature;

import java.awt.Image;

/**
 * This class defines a feature that stores a value which may be constrained
 * by an optional minimum and maximum value. The bounds are stored as meta
 * data. The valueType for this feature must support the Comparable interface.
 */
public class NumericFeature<T extends Comparable<T>> extends ValueFeature<T>
{
	/** Capture the minimum value property name. */
	public static final String MINIMUM_VALUE = "NumericFeature.minValue";

	/** Capture the maximum value property name. */
	public static final String MAXIMUM_VALUE = "NumericFeature.maxValue";

	/** Capture the property for a default icon to be shown for the feature. */
	public static final String DEFAULT_ICON = "NumericFeature.defaultIcon";

	/**
	 * This constructor just initializes the default icon metadatum.
	 */
	public NumericFeature()
	{
		// Make sure that the icon property is defined.
		initMetaDatumType(DEFAULT_ICON, Image.class);
	}

	/**
	 * Retrieves the current minimum value for this feature.
	 *
	 * @return the minimum value or {@code null} if there is no lower bound on
	 *         the value.
	 */
	public T getMinimumValue()
	{
		// The bound is read as the feature's value type, which stays null until initType has been
		// called.
		return getMetaDatumAs(getValueType(), MINIMUM_VALUE);
	}
	
	/**
	 * Sets the current minimum value for this feature to be the given value. If
	 * the current value of the feature is less than the given minimum value
	 * then the feature's current value will be adjusted to equal the given
	 * minimum value.
	 * 
	 * @param minVal
	 *        the new minimum value or {@code null} for no lower bound on the
	 *        value.
	 */
	public void setMinimumValue( T minVal )
	{
		// The bound update and the clamp of the value happen under one lock, relative to other
		// code that synchronizes on it.
		synchronized ( lock )
		{
			// The bound is stored before the clamp. If minVal is above the current maximum,
			// setValue below fails range validation and throws, and the new minimum stays stored.
			setMetaDatum(MINIMUM_VALUE, minVal);
			
			T val = this.getValue();
			
			// If the new minimum value is greater than the current value, 
			// then adjust the feature's value to meet the minimum requirement.
			if ( minVal != null && val != null )
			{
				// Example: value 3 with a new minimum of 5 gives compareTo > 0, so the value
				// becomes 5; a minimum of 2 leaves it at 3.
				if ( minVal.compareTo(val) > 0 )
				{
					setValue(minVal);
				}
			}
		}
	}
	
	/**
	 * Retrieves the current maximum value for this feature.
	 * 
	 * @return the maximum value or {@code null} if there is no upper bound on
	 *         the value.
	 */
	public T getMaximumValue()
	{
		return getMetaDatumAs(getValueType(), MAXIMUM_VALUE);
	}
	
	/**
	 * Sets the current maximum value for this feature to be the given value. If
	 * the current value of the feature is greater than the given maximum value
	 * then the feature's current value will be adjusted to equal the given
	 * maximum value.
	 * 
	 * @param maxVal 
	 *        the new maximum value or {@code null} for no upper bounds on the
	 *        value.
	 */
	public void setMaximumValue( T maxVal )
	{
		synchronized ( lock )
		{
			// Stored before the clamp, so setValue below is range-checked against the new maximum.
			setMetaDatum(MAXIMUM_VALUE, maxVal);
			
			T val = this.getValue();
			
			// If the new maximum value is less than the current value, 
			// then adjust the feature's value to meet the maximum requirement.
			if (maxVal != null && val != null)
			{
				// Example: value 8 with a new maximum of 5 gives compareTo < 0, so the value
				// becomes 5.
				if ( maxVal.compareTo(val) < 0 )
				{
					setValue(maxVal);
				}
			}
		}
	}
	
	/**
	 * Determines if the given value is within the range allowed by the feature
	 * definition.
	 * <p>
	 * If the range requirements are not met a value of {@code false} is
	 * returned. A {@code null} value is always considered in range.
	 * 
	 * @param value
	 *            the value to check
	 * @return {@code true} if the value is within the range of this feature or
	 *         {@code false} if it is outside the range of this feature.
	 */
	public boolean isInRange( T value )
	{
		// A null value passes regardless of the bounds.
		if (value == null) return true;
		
		T min = getMinimumValue();
		T max = getMaximumValue();
		
		if ( min != null )
		{
			// Both bounds are inclusive. With min 1 and max 10, the values 1 and 10 pass, and 0
			// and 11 fail.
			if (min.compareTo(value) > 0)
			{
				return false;
			}
		}
		
		if ( max != null )
		{
			if (max.compareTo(value) < 0)
			{
				return false;
			}
		}
		
		return true;
	}

	@Override
	protected void validateMetaDatumAssignment(String key, Object value)
	{
		super.validateMetaDatumAssignment(key, value);

		// Only VALUE assignments are range-checked. Changing a bound never rejects the current
		// value; the bound setters clamp the value instead.
		if (VALUE.equals(key))
		{
			@SuppressWarnings("unchecked")
			T typedValue = (T)value;

			if (!isInRange(typedValue))
			{
				throw new IllegalArgumentException("Value is outside range: "
						+ getMinimumValue() + " <= " + typedValue + " <= "
						+ getMaximumValue());
			}
		}
	}

	/**
	 * Sets the default icon to be displayed for this feature.
	 * 
	 * @param icon
	 *            the icon to display.
	 */
	public void setDefaultIcon(Image icon)
	{
		setMetaDatum(DEFAULT_ICON, icon);
	}

	/**
	 * Retrieve the default icon in use for this feature.
	 *
	 * @return the feature's default icon, if any.
	 */
	public Image getDefaultIcon()
	{
		return getMetaDatumAs(Image.class, DEFAULT_ICON);
	}
}

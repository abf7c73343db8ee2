package com.dormelio.framework.feature;

/**
 * This interface accepts change requests for features.
 *
 * @param <T>
 *            the value type of the feature.
 */
public interface ValueChangeRequestListener<T>
{

	/**
	 * Requests that the given feature's value be set to the given value.
	 *
	 * @param feature
	 *            the feature.
	 * @param value
	 *            the requested value.
	 */
	public void requestValueChange(ValueFeature<T> feature, T value);

}

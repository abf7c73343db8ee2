package com.dormelio.framework.feature;

/**
 * This class defines a generic feature that has a single value that can be set
 * and retrieved.
 * <p>
 * The storage provided by this class ({@code VALUE, VALUE_MUTABLE}) is held
 * as meta data values and is therefore covered by the standard meta-datum
 * access control methods. Changes can be listened to via the standard
 * {@code MetaDataListener} mechanism.
 */
public class ValueFeature<T> extends AbstractFeature
{

	/** Record a change in the value. */
	public static final String VALUE = "ValueFeature.value";

	/** Records whether the value of this feature can be modified */
	public static final String VALUE_MUTABLE = "ValueFeature.valueMutable";

	/**
	 * Since this is a generic structure, we simply track the value type
	 * explicitly.
	 */
	private Class<T> type;

	/**
	 * Indicates whether it is safe to set the mutable flag via the
	 * setMetaDatum service. This is used to prevent it from being set except
	 * via {@link #initMutable(boolean)}.
	 */
	private boolean allowSetMutable = false;

	/**
	 * Listener to be notified of requests to change feature values.
	 */
	private ValueChangeRequestListener<T> changeRequestListener = null;

	/**
	 * Constructor is protected to prevent direct construction of these
	 * structures.
	 */
	protected ValueFeature()
	{
		// metadata keys must be set up before they can be set later.
		this.initMetaDatumType(VALUE_MUTABLE, Boolean.class);
	}

	/**
	 * Values of the given type may be stored in this feature. This method sets
	 * this one time only.
	 *
	 * @param type
	 *            the type of the value stored in this feature.
	 * @throws IllegalStateException
	 *             if the type has already been initialized.
	 */
	public void initType(Class<T> type)
	{
		// The type may be set only once, because VALUE's metadata type is declared from it below.
		// A null type passes this check and leaves the feature uninitialized.
		if (this.type != null)
			throw new IllegalStateException("type is already initialized");
		this.type = type;

		// Now, define our value property.
		this.initMetaDatumType(VALUE, type);
	}

	/**
	 * Indicates whether the value being stored in this feature is mutable or
	 * not. Once defined, the value mutability cannot be changed.
	 *
	 * @param mutable
	 *            {@code true} if the value stored in this feature is mutable
	 *            (subject to future change) or {@code false} if it is not
	 *            mutable.
	 * @throws IllegalStateException
	 *             if the mutability has already been initialized.
	 */
	void initMutable(boolean mutable)
	{
		// Reads the raw stored flag. Null means initMutable has not run yet, even though isMutable
		// reports true in that state.
		if (super.getMetaDatum(VALUE_MUTABLE) != null)
			throw new IllegalStateException(VALUE_MUTABLE + " is already initialized");

		try
		{
			// Opens the VALUE_MUTABLE guard in validateMetaDatumAssignment for this single
			// assignment only.
			this.allowSetMutable = true;
			super.setMetaDatum(VALUE_MUTABLE, Boolean.valueOf(mutable));
		}
		finally
		{
			// Closes the guard even if setMetaDatum throws, so direct setMetaDatum(VALUE_MUTABLE,
			// ...) calls keep being refused.
			this.allowSetMutable = false;
		}
	}

	/**
	 * Retrieves the current type of this feature's value.
	 *
	 * @return the current value type.
	 */
	public Class<T> getValueType()
	{
		return this.type;
	}

	/**
	 * Retrieves the current value stored in this feature.
	 *
	 * @return the current value stored in this feature.
	 */
	public T getValue()
	{
		// Returns null before initType has run or while no value has been stored.
		return this.getMetaDatumAs(this.type, VALUE);
	}

	/**
	 * Sets the value of this feature to the given value.
	 *
	 * @param value
	 *            the new value to store in this feature.
	 */
	public void setValue(T value)
	{
		// Goes through setMetaDatum, so the validateMetaDatumAssignment overrides in subclasses
		// check the value, and VALUE listeners see the change.
		this.setMetaDatum(VALUE, value);
	}

	/**
	 * Asks the registered change request listener to set the value on this
	 * feature instead of just setting it directly.
	 *
	 * @param defaultValue
	 *            the requested value.
	 * @throws IllegalStateException
	 *             if no change request listener is registered.
	 */
	public void requestValue(T defaultValue)
	{
		ValueChangeRequestListener<T> listener;
		synchronized (lock)
		{
			// The listener is copied under the lock and called outside it, so foreign code never
			// runs while the lock is held. A listener cleared at the same moment may still receive
			// this one request.
			listener = changeRequestListener;
		}

		// Without a listener the request fails instead of falling back to setValue. Callers can
		// test isChangeRequestSupported first.
		if (listener != null)
			listener.requestValueChange(this, defaultValue);
		else
			throw new IllegalStateException(getPath() + ": requestValue called when not supported.");
	}

	/**
	 * Adds a listener for VALUE changes. This method is convenient for
	 * listeners interested ONLY in value change events.
	 *
	 * @param l
	 *            the listener.
	 */
	public void addValueChangeListener(MetaDataListener l)
	{
		// Registers for the VALUE key only; changes to other metadata are not reported to this
		// listener.
		this.addMetaDataListener(VALUE, l);
	}

	/**
	 * Removes a value change listener registered via
	 * {@link #addValueChangeListener(MetaDataListener)}.
	 *
	 * @param l
	 *            the listener to remove.
	 */
	public void removeValueChangeListener(MetaDataListener l)
	{
		this.removeMetaDataListener(VALUE, l);
	}

	/**
	 * Determines whether it is possible to request changes to this feature's
	 * value. Change requests are supported if and only if a change request
	 * listener has been registered.
	 *
	 * @return {@code true} if it is possible to request a value change;
	 *         {@code false} otherwise.
	 */
	public boolean isChangeRequestSupported()
	{
		synchronized (lock)
		{
			return changeRequestListener != null;
		}
	}

	/**
	 * Sets the listener to be notified when a change of the value of this
	 * feature is requested via {@link #requestValue(Object)}.
	 *
	 * @param lst
	 *            the listener to ask for change requests. Note that setting
	 *            this to {@code null} indicates that change requests for this
	 *            feature are now blocked. Requested change attempts after that
	 *            time will result in an {@link IllegalStateException} being
	 *            thrown.
	 */
	public void setValueChangeRequestListener(ValueChangeRequestListener<T> lst)
	{
		synchronized (lock)
		{
			this.changeRequestListener = lst;
		}
	}

	/**
	 * Determine if this feature value is mutable at all. The feature is
	 * mutable, by default, so if the feature has not been marked as
	 * immutable this method will return {@code true}.
	 *
	 * @return {@code true} if the value of this feature can be changed.
	 */
	public boolean isMutable()
	{
		Boolean mutable = this.getMetaDatumAs(Boolean.class, VALUE_MUTABLE);
		// Null means initMutable was never called, which counts as mutable.
		if (mutable != null) return mutable.booleanValue();
		return true;
	}

	// ===== Access Control ===============================

	/**
	 * Validates an attempt to assign a meta-data property on this instance.
	 * <p>
	 * In addition to the superclass validation, this prevents
	 * {@link #VALUE_MUTABLE} from being set except via
	 * {@link #initMutable(boolean)}.
	 *
	 * @param key
	 *            the name of the property to assign.
	 * @param value
	 *            the value of the property to assign to the given key.
	 *
	 * @throws UnsupportedOperationException
	 *             if an attempt is made to set {@link #VALUE_MUTABLE} directly.
	 */
	@Override
	protected void validateMetaDatumAssignment(String key, Object value)
	{
		super.validateMetaDatumAssignment(key, value);

		// Only VALUE_MUTABLE is guarded here; every other key is left to the superclass rules.
		if (VALUE_MUTABLE.equals(key) && !this.allowSetMutable)
			throw new UnsupportedOperationException("Cannot set '" + VALUE_MUTABLE + "' as a meta-datum");
	}

	@Override
	public String toString()
	{
		StringBuilder result = new StringBuilder();
		result.append(super.toString());
		// The type is null before initType, so the bracketed type name is left out.
		if (this.type != null) result.append("[" + this.type.getName() + "]");
		result.append("=" + getValue());
		return result.toString();
	}
}

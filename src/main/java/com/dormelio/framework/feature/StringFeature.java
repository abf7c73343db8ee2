package com.dormelio.framework.feature;

import java.awt.Image;

/**
 * This feature class represents a feature that stores a string value. The
 * {@link StringFeature} class is designed to provide an optional change
 * validator to ensure that only valid values are assigned to the value of this
 * feature.
 */
public class StringFeature extends ValueFeature<String>
{
	/** Used as a meta data indication that this feature stores secure text. */
	public static final String SECURE_TEXT = "secureText";

	/** Used to associate an icon with a string feature. */
	public static final String ICON = "icon";

	/**
	 * The string validator is used to assist in the validation of assignments
	 * made to the string value. If this is {@code null} then no additional
	 * validation is performed.
	 */
	private Validator validator = null;

	/**
	 * This constructor initializes the various meta data keys that may be used
	 * by the string feature.
	 */
	public StringFeature()
	{
		// The value type is fixed to String here, so any later initType call on this feature
		// throws.
		initType(String.class);
		initMetaDatumType(SECURE_TEXT, Boolean.class);
		initMetaDatumType(ICON, Image.class);
	}

	/**
	 * Installs a new value validator for this feature. The current value of
	 * this feature is validated against the given validator and if that value
	 * passes then the validator is installed. If the current value does not
	 * pass then an {@link IllegalStateException} is thrown. Note that passing
	 * {@code null} for the validator has the effect of clearing the existing
	 * validator.
	 * 
	 * @param validator
	 *            the new validator. May be {@code null} to disable validation.
	 * 
	 * @throws IllegalStateException
	 *             if the given validator does not accept the current value.
	 */
	public void setValidator(Validator validator)
	{
		synchronized (lock)
		{
			// The validator receives the current value, which may be null. If it rejects that
			// value, the old validator stays installed.
			if (validator != null && !validator.isValid(this.getValue()))
				throw new IllegalStateException("Current value failed to validate: " + this.getValue());
			// Passing null clears validation without any check.
			this.validator = validator;
		}
	}

	/**
	 * Installs a new value validator for this feature, along with a new
	 * value for the feature. The given value is validated against the given
	 * validator. If those conditions are not met then an exception is thrown.
	 * Note that passing {@code null} for the validator has the effect of
	 * clearing the existing validator.
	 * 
	 * @param newValidator
	 *            the new validator. May be {@code null} to disable validation.
	 * @param value
	 *            the new value for the feature. May be {@code null} if valid
	 *            for the feature.
	 * 
	 * @throws IllegalStateException
	 *             if the given value is not valid for the given validator.
	 */
	public void setValidator(Validator newValidator, String value)
	{
		synchronized (lock)
		{
			// The new value is checked against the new validator before anything changes, so this
			// failure leaves both the validator and the value untouched.
			if (newValidator != null && !newValidator.isValid(value))
				throw new IllegalStateException("Given value failed to validate: " + value);

			boolean assignedOK = false;
			// Kept so the validator can be rolled back if the assignment below throws.
			Validator oldValidator = this.validator;

			// Install the new validator.
			this.validator = newValidator;

			// Now try to assign the new value. If this assignment
			// fails, then we'll un-do the validator change.
			try
			{
				// Validation of this assignment already sees the new validator. The superclass
				// checks can still reject it.
				setMetaDatum(VALUE, value);
				assignedOK = true;
			}
			finally
			{
				// Restores the previous validator whenever setMetaDatum threw; the exception still
				// propagates to the caller.
				if (!assignedOK) this.validator = oldValidator;
			}
		}
	}

	/**
	 * Indicates if this string feature represents secure text.
	 * 
	 * @return {@code true} if the text is considered secure. The default value
	 *         is {@code false}.
	 */
	public boolean isSecureText()
	{
		// An unset flag reads as false.
		Boolean result = getMetaDatumAs(Boolean.class, SECURE_TEXT);
		if (result != null) return result;
		return false;
	}

	/**
	 * Sets whether or not this text should be considered secure.
	 * 
	 * @param secureText
	 *            {@code true} if the text should be "secure" or {@code false}
	 *            if it should be normal.
	 */
	public void setSecureText(boolean secureText)
	{
		setMetaDatum(SECURE_TEXT, secureText);
	}

	/**
	 * Retrieve the icon for this string feature.
	 * 
	 * @return the icon associated with this feature or {@code null} if no icon
	 *         is associated with it.
	 */
	public Image getIcon()
	{
		return getMetaDatumAs(Image.class, ICON);
	}

	/**
	 * Change the icon associated with this feature.
	 * 
	 * @param icon
	 *            the new feature icon.
	 */
	public void setIcon(Image icon)
	{
		super.setMetaDatum(ICON, icon);
	}

	// ===== Validation ==================================================

	@Override
	protected void validateMetaDatumAssignment(String key, Object value)
	{
		// Superclass checks run first. The validator field is read without the lock, and during
		// setValidator(Validator, String) it already holds the new validator.
		super.validateMetaDatumAssignment(key, value);

		// Check only the value data if we have a validator
		if (VALUE.equals(key) && validator != null && !validator.isValid((String)value))
			throw new IllegalArgumentException("Value failed validation: " + value);
	}

	/**
	 * This validator interface provides an interface that may be implemented by
	 * client code in order to provide additional validations for values
	 * stored in a string feature.
	 */
	public interface Validator
	{
		/**
		 * Determines if the given value is valid for this validator.
		 * 
		 * @param value
		 *            the value to check. May be {@code null}.
		 * @return {@code true} if the value is "valid" or {@code false}
		 *         otherwise.
		 */
		public boolean isValid(String value);
	}

}

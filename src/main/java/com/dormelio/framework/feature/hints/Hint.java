package com.dormelio.framework.feature.hints;

/**
 * This class provides the structure for holding a given Hint: a name and a
 * value, both fixed at construction.
 */
public class Hint
{
	/** This is the name of the hint this class represents. */
	private String name;

	/** This is the value of the hint. */
	private Object value;

	/**
	 * Creates a hint with the given name and value.
	 * 
	 * @param name
	 *            the name of this hint.
	 * @param value
	 *            the value of this hint.
	 */
	public Hint(String name, Object value)
	{
		this.name = name;
		this.value = value;
	}

	/**
	 * Retrieves the name of this hint.
	 * 
	 * @return the name of this hint.
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Applies this hint's value to the given Hintable.
	 * 
	 * @param h
	 *            the Hintable to update.
	 */
	public void apply(Hintable h)
	{
		// Stores the value under this hint's name on the hintable, replacing any earlier value of
		// that name.
		h.addHint(name, value);
	}

	@Override
	public String toString()
	{
		return name + "->" + value;
	}

	/**
	 * Determines whether the given value matches this hint's value. Two
	 * {@code null} values are considered equal.
	 * 
	 * @param otherValue
	 *            the value to compare with the value of this hint.
	 * @return {@code true} if the value of this hint matches the given value.
	 */
	public boolean valueEquals(Object otherValue)
	{
		// Two null values are equal. Otherwise the hint's own value decides equality through
		// equals.
		if (value == otherValue) return true;
		if ((value == null) || (otherValue == null)) return false;
		return value.equals(otherValue);
	}
}

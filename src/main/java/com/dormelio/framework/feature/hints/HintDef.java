package com.dormelio.framework.feature.hints;

/**
 * This class captures the definition of a hint: its name and the type of the
 * hint value.
 */
public class HintDef
{
	/** This is the name of the hint */
	private String name;

	/** This is the hint type */
	private HintType type;

	/**
	 * Constructor just needs to know the name and type.
	 */
	protected HintDef(String name, HintType type)
	{
		// Protected, so definitions are created only inside this package or by subclasses, for
		// example HintDefElement.leave.
		this.name = name;
		this.type = type;
	}

	/**
	 * This method returns the name of the hint.
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Returns the type associated with this hint definition.
	 */
	public HintType getType()
	{
		return type;
	}

	/**
	 * Validates the given string against the type of this definition.
	 * 
	 * @param value
	 *            the string to validate.
	 * 
	 * @return the typed object representation of the value as produced by the
	 *         type of this definition.
	 */
	public Object checkValue(String value, LocalizationContext context, HintLocalizer localizer)
	{
		// The type decides both the accepted strings and the class of the returned object.
		return type.validate(value, context, localizer);
	}

	@Override
	public String toString()
	{
		return name + " => " + type;
	}
}

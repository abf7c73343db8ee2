package com.dormelio.framework.feature.hints;

import java.util.LinkedList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * This class handles the XML element that defines a named enumeration and
 * its values.
 */
public class EnumDefElement extends XmlElement
{
	/** This is the name of this element */
	public static String ELEMENT_NAME = "EnumDef";

	/** This is the name attribute to the element */
	public static String NAME_ATTR = "name";

	/** To make this work, we keep the enum registry handy */
	private HintEnumRegistry registry = null;

	/** This is the name of this enum */
	private String name = null;

	/** This is the set of enum values we allow. */
	private List<HintEnum> values = new LinkedList<HintEnum>();

	public EnumDefElement(HintEnumRegistry reg)
	{
		super(ELEMENT_NAME, false);
		registry = reg;
	}

	@Override
	public void validateChild(XmlElement child) throws SAXException
	{
		// Only Value elements may appear inside an EnumDef.
		if (child instanceof EnumValueElement) return;
		throw new SAXException("Unsupported element '" + child.getName()
				+ "' in the context of " + ELEMENT_NAME);
	}

	@Override
	protected void enter(XmlElement outer, Attributes attrs)
			throws SAXException
	{
		// Parse the attributes
		for (int i = 0; i < attrs.getLength(); ++i) {
			String nm = attrs.getLocalName(i);
			String val = attrs.getValue(i);
			// name is the only attribute accepted; any other attribute fails the parse.
			if (!nm.equals(NAME_ATTR))
				throw new SAXException("Unknown attribute '" + nm + "' on " + ELEMENT_NAME);
			name = val;
		}
		if (name == null)
			throw new SAXException("Missing " + NAME_ATTR + " attribute on " + ELEMENT_NAME + " element.");
		// Checked at entry against enums already registered. This one is added only in leave, so a
		// later EnumDef with the same name is the one rejected.
		if (registry.getEnum(name) != null)
			throw new SAXException("Duplicate " + ELEMENT_NAME + ": '" + name + "'");
	}

	/**
	 * An enum is registered only after all its Value children have been added, and only if it has
	 * at least two values.
	 */
	@Override
	protected void leave() throws SAXException
	{
		// Make sure that values were defined at all
		if (values.isEmpty())
			throw new SAXException("No values defined for enum '" + name + "'");

		// An enum needs more than one value.
		if (values.size() == 1)
			throw new SAXException("Only 1 value defined for enum '" + name
					+ "': " + values.get(0).getName());

		// Build the HintEnum definition and store it away.
		HintEnumSet result = new HintEnumSet(name, values);
		registry.addEnum(result);
	}

	@Override
	public void reset()
	{
		// State is cleared here so the same instance can serve the next EnumDef element.
		name = null;
		values.clear();
	}

	/**
	 * Retrieve the named enumeration value. This is a linear search.
	 * 
	 * @param name
	 *            the value name to look for.
	 * @return the HintEnum value or {@code null} if no value with the given
	 *         name is known.
	 */
	public HintEnum getValue(String name)
	{
		// name must not be null; EnumValueElement checks for a missing name before calling this.
		for (HintEnum value : values)
			if (name.equals(value.getName())) return value;
		return null;
	}

	/**
	 * Retrieve the enumeration value by ordinal. This is a linear search.
	 * 
	 * @param ord
	 *            the ordinal to look for.
	 * @return the HintEnum value or {@code null} if no given value is defined.
	 */
	public HintEnum getValue(int ord)
	{
		for (HintEnum value : values)
			if (value.hasOrdinal() && (value.getOrdinal() == ord)) return value;
		return null;
	}

	/**
	 * Adds the given value to this enum definition. NO CHECK FOR DUPLICATES IS
	 * DONE, verify first.
	 * 
	 * @param value
	 *            the value to add.
	 */
	public void addValue(HintEnum value)
	{
		// Duplicates are caught earlier by EnumValueElement.enter, which runs before leave calls
		// this.
		values.add(value);
	}

}

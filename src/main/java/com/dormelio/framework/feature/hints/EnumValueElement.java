package com.dormelio.framework.feature.hints;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * This class captures the concept of an enumeration value. The name of
 * the value is an attribute as is the optional enum ordinal.
 */
public class EnumValueElement extends XmlElement
{
	/** This is the name of this element */
	public static final String ELEMENT_NAME = "Value";

	/** This is the name attribute to the element */
	public static final String NAME_ATTR = "name";

	/** This is the ordinal attribute to the element */
	public static final String ORDINAL_ATTR = "ordinal";

	/** EnumDef elements know other EnumValues */
	private EnumDefElement parent;

	/** This is the name of this value */
	private String name;

	/** This is an optional value ordinal */
	private Integer ordinal;

	public EnumValueElement()
	{
		super(ELEMENT_NAME, false);
	}

	@Override
	protected void enter(XmlElement outer, Attributes attrs)
			throws SAXException
	{
		// Expects an EnumDef as the enclosing element; any other parent fails this cast.
		parent = (EnumDefElement)outer;

		// Parse the attributes
		for (int i = 0; i < attrs.getLength(); ++i) {
			String nm = attrs.getLocalName(i);
			String val = attrs.getValue(i);
			if (nm.equals(NAME_ATTR)) {
				name = val;
			}
			else if (nm.equals(ORDINAL_ATTR)) {
				try {
					// Parsed in base 10, and negative ordinals are accepted.
					ordinal = Integer.parseInt(val);
				}
				catch (NumberFormatException nfx)
				{
					throw new SAXException("Invalid integer ordinal value "
							+ val);
				}
			}
			else
				throw new SAXException("Unknown attribute '" + nm + "' in "
						+ ELEMENT_NAME);
		}
		if (name == null)
			throw new SAXException("Missing " + NAME_ATTR + " attribute on " + ELEMENT_NAME + " element.");

		// Make sure we have no dups
		if (parent.getValue(name) != null)
			throw new SAXException("Duplicate enum values '" + name + "'");
		// Only earlier sibling values are compared, because each value is added to the parent in
		// leave, after this check.
		if (ordinal != null) {
			HintEnum other = parent.getValue(ordinal.intValue());
			if (other != null)
				throw new SAXException("Duplicate enum ordinal values " + name + "("
						+ ordinal + ") and " + other + "(" + ordinal + ")");
		}
	}

	@Override
	protected void leave()
	{
		// Build the HintEnum value and add it to the enclosing definition.
		HintEnum result = new HintEnum(name);
		// The ordinal is optional; without it the value takes no part in ordinal lookups.
		if (ordinal != null) result.setOrdinal(ordinal.intValue());
		parent.addValue(result);
	}

	@Override
	public void reset()
	{
		// Clearing ordinal keeps it from carrying over to the next Value element, which may omit
		// it.
		name = null;
		ordinal = null;
		parent = null;
	}

}

package com.dormelio.framework.feature.hints;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * This class handles the XML element that selects a registered enumeration
 * as the type of the enclosing element. The name of the enumeration is the
 * only attribute.
 */
public class EnumElement extends XmlElement
{
	/** This is the name of this element */
	public static final String ELEMENT_NAME = "Enum";

	/** This is the name attribute to the element */
	public static final String NAME_ATTR = "name";

	/** HintEnums come from the registry */
	private HintEnumRegistry registry = null;

	/** Stores up the parent */
	private TypedElement parent = null;

	/** The registered enum selected by name */
	private HintEnumSet which = null;

	/**
	 * Constructor just needs to register a registry
	 */
	public EnumElement(HintEnumRegistry reg)
	{
		super(ELEMENT_NAME, false);
		registry = reg;
	}

	@Override
	protected void enter(XmlElement outer, Attributes attrs)
			throws SAXException
	{
		// The enclosing element must be a TypedElement, otherwise this cast throws
		// ClassCastException.
		parent = (TypedElement)outer;

		// Parse the attributes
		for (int i = 0; i < attrs.getLength(); ++i) {
			String nm = attrs.getLocalName(i);
			String val = attrs.getValue(i);
			if (!nm.equals(NAME_ATTR))
				throw new SAXException("Unknown attribute '" + nm
						+ "' on " + ELEMENT_NAME + " element");
			// Looked up at entry, so the enum must be defined earlier in the document than this
			// reference.
			which = registry.getEnum(val);
			if (which == null)
				throw new SAXException("Unknown enumeration specified: '" + val + "'");
		}
		// Catches an element that has no attributes at all.
		if (which == null)
			throw new SAXException("Missing name attribute on "
					+ ELEMENT_NAME + " element.");
	}

	/**
	 * Once the parent has a type, HintDefElement.validateChild rejects any further type child.
	 */
	@Override
	protected void leave() throws SAXException
	{
		// Tell the parent we have a type.
		parent.setType(new HintTypeEnum(which));
	}

	@Override
	public void reset()
	{
		parent = null;
		which = null;
	}

}

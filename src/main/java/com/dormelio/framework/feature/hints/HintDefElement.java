package com.dormelio.framework.feature.hints;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * This class captures the concept of a hint configuration entry. A hint
 * definition (in XML) uses the name and type attributes, or a single Set,
 * List or Enum sub-element defining the type.
 */
public class HintDefElement extends TypedElement
{
	/** This is the name of this element */
	public static final String ELEMENT_NAME = "HintDef";

	/** This is the name attribute to the element */
	public static final String NAME_ATTR = "name";

	/**
	 * Registers who to talk to when we leave this element. Leaving a hint means
	 * that it gets registered
	 */
	private HintDefsElement parent;

	/** This is the name of the hint we define */
	private String name = null;

	/**
	 * Constructor just registers the element name
	 */
	public HintDefElement()
	{
		super(ELEMENT_NAME);
	}

	@Override
	public void validateChild(XmlElement child) throws SAXException
	{
		// Once a type is known, whether from attributes or an earlier child, any further child is
		// rejected.
		if (getType() != null)
			throw new SAXException("The " + ELEMENT_NAME + " element may only have a single type definition.");
		if (child instanceof SetElement) return;
		if (child instanceof ListElement) return;
		if (child instanceof EnumElement) return;
		throw new SAXException("Unsupported element '" + child.getName()
				+ "' in the context of " + ELEMENT_NAME);
	}

	@Override
	protected void enter(XmlElement outer, Attributes attrs)
			throws SAXException
	{
		// Expects a HintDefs element as the enclosing element; any other parent fails this cast.
		this.parent = (HintDefsElement)outer;

		// Parse the types and attributes (including NAME_ATTR)
		parseType(attrs);

		// name is set by the nonTypeAttr callback while parseType reads the attributes.
		if (this.name == null)
			throw new SAXException("Missing " + NAME_ATTR + " attribute on " + ELEMENT_NAME + " element.");
	}

	/**
	 * A definition is registered only when a type was supplied by an attribute or a child element.
	 */
	@Override
	protected void leave() throws SAXException
	{
		// Make sure that a type was defined
		if (getType() == null)
			throw new SAXException("No type defined for " + ELEMENT_NAME + " " + this.name);

		// Create the HintDef now and store it away.
		this.parent.addHintDef(new HintDef(this.name, getType()));
	}

	@Override
	public void reset()
	{
		// Clearing the type matters because validateChild rejects any child while a type is still
		// set.
		setType(null);
		this.name = null;
		this.parent = null;
	}

	@Override
	protected void nonTypeAttr(String nm, String val) throws SAXException
	{
		// Any attribute that parseType does not consume must be name; all others fail the parse.
		if (NAME_ATTR.equals(nm)) {
			this.name = val;
		}
		else
			throw new SAXException("Unknown attribute '" + nm + "' on "
					+ ELEMENT_NAME + " element");
	}

}

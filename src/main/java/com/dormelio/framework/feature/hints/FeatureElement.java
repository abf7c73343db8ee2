package com.dormelio.framework.feature.hints;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * This class handles the XML element that declares the set of hints for a
 * single feature path.
 */
public class FeatureElement extends XmlElement
{
	/** This is the name of this element */
	public static final String ELEMENT_NAME = "Feature";

	/** This is the path attribute */
	public static final String PATH_ATTR = "path";

	/** Registers what to do when we leave this element */
	private HintsElement parent = null;

	/** This is the path assigned to this hint set. */
	private String path = null;

	/**
	 * This is set mainly so we can check things on leaving the element. It gets
	 * built up during parsing.
	 */
	private Hints hints = null;

	/**
	 * This constructor does next to nothing.
	 */
	public FeatureElement()
	{
		super(ELEMENT_NAME, false);
	}

	@Override
	protected void enter(XmlElement outer, Attributes attrs)
			throws SAXException
	{
		// The enclosing element must be a HintsElement, otherwise this cast throws
		// ClassCastException.
		this.parent = (HintsElement)outer;

		// Parse the attributes
		for (int i = 0; i < attrs.getLength(); ++i) {
			String nm = attrs.getLocalName(i);
			String val = attrs.getValue(i);
			// path is the only accepted attribute.
			if (PATH_ATTR.equals(nm))
				this.path = val;
			else
				throw new SAXException("Unknown attribute '" + nm + "' in "
						+ ELEMENT_NAME);
		}
		// Also rejects a path that was never given. The duplicate check below then compares
		// against paths already stored by the parent.
		if (this.path == null)
			throw new SAXException("Missing " + PATH_ATTR + " attribute on " + ELEMENT_NAME + " element.");

		// Can't have duplicate path definitions.
		if (this.parent.getHints(this.path) != null)
			throw new SAXException("Multiple Feature specifications for feature '"
					+ this.path + "'");
	}

	@Override
	protected void leave() throws SAXException
	{
		// Make sure that at least one hint was defined
		if (this.hints == null)
			throw new SAXException("No hints defined for path '" + this.path + "'");

		// Store the hints for this path away.
		this.parent.addHints(this.path, this.hints);
	}

	@Override
	public void reset()
	{
		// Clears all state so the same instance can serve the next Feature element.
		this.parent = null;
		this.path = null;
		this.hints = null;
	}

	@Override
	public void validateChild(XmlElement child) throws SAXException
	{
		// Only Hint elements may appear inside a Feature.
		if (child instanceof HintElement) return;
		throw new SAXException("Invalid element '" + child.getName()
				+ "' in the context of a <" + getName() + ">");
	}

	/**
	 * Retrieves the path for this element, once parsing is complete.
	 * 
	 * @return the path of this set of hints.
	 */
	public String getPath()
	{
		return this.path;
	}

	/**
	 * Retrieves the named hint value, once parsing is complete.
	 * 
	 * @param name
	 *            the name of the hint to look for.
	 * 
	 * @return the Hint, or {@code null} if the hint is not known by this
	 *         Feature.
	 */
	public Hint getHint(String name)
	{
		// Before the first hint is added there is no Hints object, so every lookup returns null.
		if (this.hints == null) return null;
		return this.hints.get(name);
	}

	/**
	 * Adds the given hint to this Feature instance. Duplicates are not
	 * detected here.
	 * 
	 * @param hint
	 *            the hint to add.
	 */
	public void addHint(Hint hint)
	{
		// Created lazily, so a null field means no hints have been added yet; leave relies on
		// that.
		if (this.hints == null) this.hints = new Hints();
		this.hints.add(hint);
	}
}

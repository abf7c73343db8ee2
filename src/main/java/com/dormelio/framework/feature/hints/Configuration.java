package com.dormelio.framework.feature.hints;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.SAXException;

/**
 * This class implements a set of hint definitions parsed from an XML
 * configuration.
 * <p>
 * The user of this class provides the {@link #parse(Reader)} method with the
 * configuration XML in {@code Reader} form. This method parses the
 * configuration into a series of {@link HintDef} objects.
 * <p>
 * Assuming the parsing is successful, this object then has a non-{@code null}
 * configuration name and a set of {@link HintDef} objects. These objects
 * provide information about what hints are allowed and what type each can take.
 */
@Singleton
public class Configuration implements HintDefRegistry
{

	/** This is the name of the configuration */
	private String name = null;

	/** This is the set of hint definitions, keyed by hint name. */
	private Map<String, HintDef> defs = new HashMap<String, HintDef>();

	/** Simple object for locking vars during sync. */
	private Object lock = new Object();

	/** Used to provide new XML parser instances upon request. */
	private Provider<XmlParser> parserProvider;

	/**
	 * Initializes the provider of XML parsers; called by the Guice injector.
	 *
	 * @param prov
	 *            the XML parser provider.
	 */
	@Inject
	public void initParserProvider(Provider<XmlParser> prov)
	{
		this.parserProvider = prov;
	}

	/**
	 * Parses the Hint configuration from the given source.
	 * 
	 * @param configReader
	 *            the source of hint configuration data.
	 * 
	 * @throws SAXException
	 *             if the parsing of the configuration failed due to some
	 *             validation error in the XML or a general parsing error.
	 * @throws IllegalStateException
	 *             if the configuration has already been parsed.
	 */
	public void parse(Reader configReader) throws SAXException
	{
		synchronized (lock)
		{
			// name marks a completed parse. A parse that throws leaves it null, so parse may be
			// called again.
			if (name != null)
				throw new IllegalStateException("Hint definitions are already configured.");

			// A fresh parser is used for each parse because the element types are registered on it
			// below.
			XmlParser parser = parserProvider.get();

			// Set up the parser with the supported element types.
			HintDefsElement defsElement = new HintDefsElement();
			// defsElement also serves as the enum registry for EnumDefElement and EnumElement, so
			// an EnumDef becomes visible to Enum references that follow it within the same parse.
			parser.addElementType(defsElement);
			parser.addElementType(new EnumDefElement(defsElement));
			parser.addElementType(new EnumValueElement());
			parser.addElementType(new HintDefElement());
			parser.addElementType(new SetElement());
			parser.addElementType(new ListElement());
			parser.addElementType(new EnumElement(defsElement));

			// Parse
			parser.parse(configReader);

			// Pull out the parsed definitions
			this.name = defsElement.getConfigurationName();
			// name and defs are replaced only after parse returns. A failed parse leaves the
			// previous empty map.
			this.defs = defsElement.getDefinitions();
		}
	}

	/**
	 * Checks whether the configuration has been parsed and named.
	 * 
	 * @return {@code true} if a configuration name is known.
	 */
	public boolean isValid()
	{
		// Reads the field without the lock.
		return (name != null);
	}

	@Override
	public String getConfigurationName()
	{
		return name;
	}

	@Override
	public HintDef getHintDefinition(String name)
	{
		// Read without the lock. Before a successful parse the map is empty, so every lookup
		// yields null.
		return defs.get(name);
	}

	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder("HintDefs(");
		builder.append(defs.size());
		builder.append(" definitions)\n");

		for (HintDef def : defs.values())
		{
			builder.append("  ");
			builder.append(def);
			builder.append("\n");
		}

		return builder.toString();
	}

}

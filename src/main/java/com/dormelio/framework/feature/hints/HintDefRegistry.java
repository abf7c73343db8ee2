package com.dormelio.framework.feature.hints;

import com.google.inject.ImplementedBy;

/**
 * This interface defines the registry of hint definitions. Items can query
 * this interface for hint definitions based on a name.
 */
@ImplementedBy(Configuration.class)
public interface HintDefRegistry
{

	/**
	 * Retrieve the name of this configuration.
	 * 
	 * @return the configuration name.
	 */
	public String getConfigurationName();

	/**
	 * Looks up the named hint and returns the definition of that hint.
	 * 
	 * @param name
	 *            the hint to search for.
	 * 
	 * @return the HintDef entry or {@code null} if no such entry exists.
	 */
	public HintDef getHintDefinition(String name);
}

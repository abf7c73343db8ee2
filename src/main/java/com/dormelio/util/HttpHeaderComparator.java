package com.dormelio.util;

import java.util.Comparator;

/**
 * Header name comparart. HTTP names aren't case-sensitive.
 */
public class HttpHeaderComparator
	implements Comparator
{
	
	/**
	 * Compare two names.
	 */
	public int compare(Object o1, Object o2)
	{
		// Both names are lowercased with the default locale before comparing. A null or non-String
		// argument throws.
		String s1 = ((String)o1).toLowerCase();
		return s1.compareTo(((String)o2).toLowerCase());
	}

	
	/**
	 * Test if equals.
	 */
	public boolean equals(Object obj)
	{
		// Holds no state, so any two instances compare equal.
		return (obj instanceof HttpHeaderComparator);
	}
}

package com.dormelio.util;

import java.util.regex.Pattern;

import org.jdom.Verifier;

public class XMLUtils
{

	/**
	 * Takes a string which potentially has non-XML characters in it, and
	 * escapes the characters.
	 *
	 * Invalid XML characters (according to the jdom verifier) are replaced
	 * by &#xxxx; where xxxx is the decimal value of the character.
	 *
	 * @param orig The string to escape
	 * @return Escaped String
	 */
	public static String escapeXMLUnicode(String orig)
	{
		// Null passes through unchanged.
		if (orig == null)
			return orig;

		StringBuffer reply = new StringBuffer();

		for (int i = 0 ; i < orig.length() ; i ++) {
			char c = orig.charAt(i);
			if(Verifier.isXMLCharacter(c)) {
				reply.append(c);
			} else {
				reply.append("&#");
				// Writes the decimal value, e.g. U+0001 becomes "&#1;".
				reply.append(Integer.toString(c) + ";");
			}
		}

		return reply.toString();
	}

	/**
	 * Given an escaped string, take all escaped unicode characters and
	 * unescape them.
	 *
	 * @param orig An escaped String
	 * @return Unescaped String
	 * @throws IllegalArgumentException if a separator cannot be found
	 */
	public static String unescapeXMLUnicode(String orig)
	{

		if(orig == null)
			return orig;

		StringBuffer buf = new StringBuffer();
		// The separator does not occur in the input, so splitting breaks only where separators are
		// inserted below.
		String separator = chooseSeparator(orig);

		/* The result should look like delim&#5432;fff */
		String response = orig.replaceAll("&#", separator +  "&#");
		String [] data = response.split(Pattern.quote(separator));

		for (String part : data) {
			int idx = part.indexOf(";");
			if (idx != -1 && part.startsWith("&#")) /* Escape with ; found */ {
				String candidate = part.substring(2, idx);
				String remains = part.substring(idx + 1);
				int replaceValue = -1;
				try {
					replaceValue = Integer.parseInt(candidate);
				} catch (NumberFormatException e) {
				}
				// A part whose number does not parse is kept unchanged.
				if (replaceValue == -1) {  /* Replacement value not found */
					buf.append(part);
				} else {
					buf.append((char)replaceValue + remains);
				}
			} else {
				/* No escape found */
				buf.append(part);
			}

		}

		return buf.toString();
	}

	private static String chooseSeparator(String orig)
	{
		// Returns the first candidate absent from the input. If all of them occur, it throws.
		String [] potentials = {"^", "~", "#", "^~", "^#", "~#", "~^", "#^",
								"#~", "~~", "^^", "##"};
		for (String sep : potentials) {
			if (! orig.contains(sep))
				return sep;
		}
		throw new IllegalArgumentException(
			"Could not find a separator to use with this document");
	}
}

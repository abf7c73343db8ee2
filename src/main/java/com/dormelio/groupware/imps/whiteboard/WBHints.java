package com.dormelio.groupware.imps.whiteboard;

/**
 * Some hints how the output should be converted to SVG
 */
public class WBHints
{
	/**
	 * This enum is used to specify how BTEXT elements should be rendered:
	 * <ul>
	 * <li>{@link #UseForeignObject}: Use SVG FOREIGNOBJECT containing
	 * an HTML DIV elementfor each line</li>
	 * <li>{@link #UseTextArea}: Use SVG TEXTAREA and SVG TSPANs
	 * for each line</li>
	 * </ul>
	 *
	 * Note: {@link #UseTextArea} supports wrapping with hyphens.
	 */
	public enum TextSVG
	{
		/**
		 * Convert the HTML to SVG TEXT elements
		 */
		UseTextArea,

		/**
		 * Wrap HTML contents in a FOREIGNOBJECT
		 */
		UseForeignObject
	};
}

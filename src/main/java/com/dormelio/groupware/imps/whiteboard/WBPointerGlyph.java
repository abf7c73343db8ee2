package com.dormelio.groupware.imps.whiteboard;

/**
 * This enumeration defines the different graphical objects that
 * can be used to display a pointer.
 */
public enum WBPointerGlyph
{
	/**
	 * Encodings must stay distinct, because parse returns the first glyph that matches.
	 */
	LASER (1),
	HAND_RIGHT (2),
	HAND_LEFT (3),
	ARROW (4),
	CHECK (5),
	CROSS (6),
	HAPPY_FACE (7);

	// This value must NOT be changed!
	// It is used to encode the glyphs in the protocol.
	private final byte encoding;


	/**
	 * Gets an enumeration for the specified encoding.
	 *
	 * @param encoding The encoding for which the enumeration is to be
	 * returned.
	 * @return The corresponding enumeration, or null if there is not a
	 * corresponding enumeration.
	 */
	public static WBPointerGlyph parse(byte encoding)
	{
		// This is a linear scan over the seven values. An unknown encoding, including 0, yields
		// null rather than an exception.
		for (WBPointerGlyph glyph : WBPointerGlyph.values()) {
			if (glyph.getEncoding() == encoding) {
				return glyph;
			}
		}
		return null;
	}


	/**
	 * Initializes the specified encoding value for this enumeration entry.
	 *
	 * @param encoding the encoding value
	 */
	WBPointerGlyph(int encoding)
	{
		// The narrowing cast keeps these small codes unchanged. A code above 127 would wrap to a
		// negative byte.
		this.encoding = (byte)encoding;
	}


	/**
	 * Gets this enumeration's encoding.
	 *
	 * @return This enumeration's encoding.
	 */
	public byte getEncoding()
	{
		return encoding;
	}
}

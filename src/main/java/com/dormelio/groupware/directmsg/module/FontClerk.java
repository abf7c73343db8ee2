package com.dormelio.groupware.directmsg.module;

/**
 * Set of methods for getting access to valid font size values.
 */
public interface FontClerk
{
    /** @return the strings of the menu items for each font size */
    public String[] getSizeStrings();

    /** @return an array of the font size values */
    public int[] getSizeInts();


    /**
     * Looks for the index of a font size and returns the value
     *
     * @param size the string representation of the value
     *
     * @return the lookup value
     */
    public int lookupFontSize(String size);


    /**
     * Lookup the index of the value closest to the given value.
     *
     * @param reqValue value to test
     *
     * @return index of item 'closest' to the requested value
     */
    public int lookupNearestFontIndex(int reqValue);


    /**
     * Looks up the default value of the message display an returns the index of the value
     *
     * @return value used for message display
     */
    public int lookupDefaultIndex();


    /**
     * Looks up the default value of the message editor an returns the index of the value
     *
     * @return value used for the message editor
     */
    public int lookupEditorDefaultIndex();


    /**
     * @return default font size string
     */
    public String lookupDefaultFontSizeString();


    /**
     * @return default font size string for message editor
     */
    public String lookupEditorDefaultFontSizeString();


    /**
     * Looks up the character value of the index
     *
     * @param index index to lookup
     */
    public String getFontSizeString(int index);


    /**
     * Returns the default font size used on the display
     *
     * @return default value
     */
    public int getDefaultFontSize();


    /**
     * Return the value of the string passed in. If not set properly default to the default display font size
     *
     * @param  size the string represenation of the text
     */
    public int getFontSize(String size);
}

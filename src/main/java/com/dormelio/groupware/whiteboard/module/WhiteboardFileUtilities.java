package com.dormelio.groupware.whiteboard.module;

/**
 * Defines generic functions for manipulating whiteboard filenames.
 */
public class WhiteboardFileUtilities
{
    /**
     * Generate a new filename from the previous filename. A trailing number
     * in the base (after a period or underscore) is incremented; if there is
     * none, an underscore and a number are appended. For example:
     *
     * <pre>
     *   prevFilename       output
     *   ------------------------
     *   abc.wba.001.jpg    abc.wba.2.jpg
     *   abc_001.jpg        abc_2.jpg
     *   abc.wba            abc_0.wba
     *   ZZ.aaa.009.png     ZZ.aaa.10.png
     *   ZZ_therein_7.wba   ZZ_therein_8.wba
     * </pre>
     *
     * @param previousFilename previous filename from which to generate the next.
     * @return generated next filename, or null if previousFilename is null or empty.
     */
    public static String getNextFilenameFromPrevious(String previousFilename)
    {
        if((previousFilename != null) && !previousFilename.equals(""))
        {
            String extension = getFilenameExtension(previousFilename);
            String base = getFilenameBase(previousFilename);
            char searchDelim = '.';
            char writeDelim = '.';
            int increment = 0;

            // A trailing number after dots is checked before one after underscores. With neither,
            // MAX_VALUE tells the helpers there is no increment, so extractIncrement returns -1
            // and the first number written is 0.
            if (base.matches(".*\\.+[0-9]+"))
            {
                searchDelim = '.';
                writeDelim = '.';
            }
            else if (base.matches(".*_+[0-9]+"))
            {
                searchDelim = '_';
                writeDelim = '_';
            }
            else
            {
                searchDelim = Character.MAX_VALUE;
                writeDelim = '_';
            }

            increment = extractIncrement(base, searchDelim);
            // For "abc_001.jpg" the base is "abc_001", 1 is extracted and the result is
            // "abc_2.jpg". Leading zeros are not kept.
            increment++;

            // With no extension nothing is appended. "abc.001" has none, so its base is "abc.001"
            // and the result is "abc.2".
            return removeIncrement(base, searchDelim) + writeDelim + increment
                + (extension == null ? "" : extension);
        }

        return null;
    }

    /**
     * Remove an increment from a filename.
     *
     * @param filename filename to process.
     * @param delim delimeter to use that comes before the increment in the filename.
     * @return filename with the increment removed, or the filename if the delimeter
     *         could not be found.
     */
    protected static String removeIncrement(String filename, char delim)
    {
        /* If the delimeter is MAX_VALUE, don't do anything. */
        if (delim == Character.MAX_VALUE)
            return filename;

        int index = filename.lastIndexOf(delim);

        // A delimiter at index 0 does not count, so the name is returned whole.
        if (index > 0)
            return filename.substring(0, index);
        else
            return filename;
    }

    /**
     * Extract an increment from a filename. The increment must match the regular
     * expression [0-9]+.
     *
     * @param filename filename from which to extract the increment.
     * @param delim delimeter to use that comes before the increment in the filename.
     *         If the increment does not start with the delimeter, it won't be found.
     * @return extrated increment, or -1 if it could not be extracted.
     */
    protected static int extractIncrement(String filename, char delim)
    {
        /* If the delimeter is MAX_VALUE, don't do anything. */
        if (delim == Character.MAX_VALUE)
            return -1;

        /* Remove the base of the filename so we are only left with the increment portion. */
        String base = removeIncrement(filename, delim);
        String substr = filename;

        // For "abc.wba.001" with '.', this leaves ".001", and the step below leaves "001".
        substr = substr.substring(base.length());

        /* If it starts with the delimeter, skip over it. */
        if (substr.length() > 1 && substr.charAt(0) == delim)
            substr = substr.substring(1);

        /* Try to parse the increment so it's a valid integer. */
        int increment = -1;

        try
        {
            // A number too large for int fails to parse and yields -1, so the next name restarts
            // at 0.
            increment = Integer.parseInt(substr);
        }
        catch (Exception e) {}

        return increment;
    }

    /**
     * Get the base of a filename. The base is the filename before the last period
     * which contains a non-numeric digit. For example:
     *
     * <pre>
     *   filename           base
     *   --------------------------
     *   abc.wba.001.jpg    abc.wba.001
     *   abc.wba.002.jpg    abc.wba.002
     *   abc_001.jpg        abc_001
     *   abc.wba            abc
     *   ZZ.aaa.009.png     ZZ.aaa.009
     *   ZZ_7.wba           ZZ_7
     * </pre>
     *
     * @param filename filename from which to extract the base.
     * @return base, or null if filename is null or empty.
     */
    public static String getFilenameBase(String filename)
    {
        if((filename != null) && !filename.equals(""))
        {
            String extension = getFilenameExtension(filename);

            if(extension == null)
                return filename;
            else
                return filename.substring(0, filename.length() - extension.length());
        }
        else
            return null;
    }

    /**
     * Get the extension of a filename. The extension is the part from the
     * last period in the filename on, provided it contains at least one
     * non-digit. For example:
     *
     * <pre>
     *   filename           extension
     *   ----------------------------
     *   abc.wba.001.jpg    .jpg
     *   abc.wba.002.jpg    .jpg
     *   abc_001.jpg        .jpg
     *   abc.wba            .wba
     *   ZZ.aaa.009.png     .png
     *   ZZ_7.wba           .wba
     * </pre>
     *
     * @param filename filename from which to extract the extension.
     * @return extension, or null if filename is null or has no extension.
     */
    public static String getFilenameExtension(String filename)
    {
        if((filename != null) && !filename.equals(""))
        {
            // A leading dot at index 0, as in ".wba", does not count as an extension.
            int extIndex = filename.lastIndexOf('.');

            if (extIndex > 0)
            {
                String extension = filename.substring(extIndex);

                // The part after the dot needs at least one non-digit, so ".001" stays in the base
                // instead of being an extension.
                if (extension.matches("\\..*[^0-9]+.*"))
                    return extension;
            }

            return null;
        }
        else
            return null;
    }
}

package com.dormelio.util.image;

import com.dormelio.platform.Platform;

import java.io.File;

/**
 * This class implements a set of utility methods for checking image
 * MIME types of type strings and files.
 */
public class ImageMimeUtilities
{
    /** Partial collection of supported image mime-types.  */
    private static final String[] COMMON_TYPES = { "image/gif", "image/jpeg", "image/png" };
    /** Separator between a MIME type and its parameters.  */
    private static final char PARAM_SEPARATOR = ';';

    /**
     * Private, so this static utility class cannot be instantiated.
     */
    private ImageMimeUtilities()
    {
        super();
    }

    /**
     * Gets the pure MIME type in the given string, ignoring any 
     * included parameters.
     * 
     * @param type string to parse
     * @return string without parameters
     */
    public static String getRawImageMimeType(String type)
    {
        if (type == null)
            return null;
        else {
            // Only text before the first ';' is kept, without trimming, so "image/png ; q=1"
            // yields "image/png " with a trailing space.
            int idx = type.indexOf(PARAM_SEPARATOR);
            if (idx < 0) {
                return type;
            } else {
                return type.substring(0, idx);
            }
        }
    }

    /**
     * Checks if the supplied type is a valid image mime type.
     * 
     * @param type the type to check.
     * @return <code>boolean</code> indication of whether the '<var>type</var>' 
     * string is a valid image MIME type.
     */
    public static boolean isValidImageMimeType(String type)
    {
        if (type == null) {
            return false;
        }
        // The whole string is compared, ignoring case but not stripping parameters. So
        // "image/png;x=y" is rejected here, whereas IIOImageProvider.isSupportedInputType strips
        // them.
        String[] mimeTypes = ImageSupport.getInputTypes();
        for (int ix = 0; ix < mimeTypes.length; ix++) {
            if (mimeTypes[ix].equalsIgnoreCase(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks if the supplied file is a valid image per the file's MIME type.
     *  
     * @param f the file to check
     * @return <code>boolean</code> indication of whether the '<var>f</var>' 
     * object is an image file (by MIME type) known to be supported
     * by this {@link ImageMimeUtilities}).
     */
    public static boolean isValidImageMimeFile(File f)
    {
        String type = null;
        try {
            // Any failure while looking up the type, including a null file, yields false.
            type = Platform.getMimeType(f);
            return isValidImageMimeType(type);
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Checks if the supplied type is a common World Wide Web image type
     * string.
     * 
     * @param type the type to check.
     * @return <code>boolean</code> indication of whether the '<var>type</var>' 
     * string is one of the common image MIME types.
     */
    public static boolean isCommonImageType(String type)
    {
        if (type == null)
            return false;
        // An exact match against the three types, ignoring case. Parameters are not stripped.
        for (String t : COMMON_TYPES) {
            if (type.equalsIgnoreCase(t))
                return true;
        }
        return false;
    }

    /**
     * Checks if the supplied file is a common World Wide Web image
     * type per the file's MIME type string.
     * 
     * @param f the file to check
     * @return <code>boolean</code> indication of whether the file's MIME
     *            type belongs to the set given in {@link #COMMON_TYPES}
     */
    public static boolean isCommonImageFile(File f)
    {
        String type = null;
        try {
            type = Platform.getMimeType(f);
            return isCommonImageType(type);
        } catch (Throwable t) {
            return false;
        }
    }
}

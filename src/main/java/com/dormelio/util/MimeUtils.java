package com.dormelio.util;

import com.dormelio.compatibility.Utils;
import com.dormelio.platform.Platform;

import java.io.File;

/**
 *  This class provides tables of MIME types and matching file extensions for
 *  use in validating incoming files and assigning file extensions to arbitrary
 *  streams of bytes of the appropriate type.
 *
 */
public class MimeUtils
{
    /**
     * Parallel to extensions: entry i of one matches entry i of the other, so both arrays must
     * keep the same length and order. For the repeated types getEquivalentExtension returns the
     * first match, "jpg" and "tif".
     */
    private static final String mimeTypes[] = {
        "image/apf",
        "image/bmp",
        "image/cur",
        "image/gif",
        "image/ico",
        "image/jpeg",
        "image/jpeg",
        "image/pcx",
        "image/png",
        "image/psd",
        "image/targa",
        "image/tiff",
        "image/tiff",
    };

    private static final String extensions[] = {
        "apf",
        "bmp",
        "cur",
        "gif",
        "ico",
        "jpg",
        "jpeg",
        "pcx",
        "png",
        "psd",
        "tga",
        "tif",
        "tiff",
    };


    /**
     *  Disable default constructor.
     */
    private MimeUtils()
    {
    }


    /**
     *  Tests whether the supplied String is known to be a valid MIME type for
     *  an image.
     *
     *  @param  type  A MIME type String
     *  @return true if the String matches one of the known types, false
     *          otherwise.
     */
    public static boolean isValidMimeType(String type)
    {
        for (int ix = 0; ix < mimeTypes.length; ix++)
        {
            // A null type matches nothing and gives false.
            if (mimeTypes[ix].equals(type))
                return true;
        }

        return false;
    }


    /**
     *  Tests whether the supplied File contains useful data that can be shared.
     *
     *  @param  f  File to be tested
     *  @return true if the File matches one of the known types, false otherwise.
     */
    public static boolean isValidFile(File f)
    {
        String type = null;
        
        // Any exception from Platform.getMimeType counts as an invalid file.
        try
        {
            type = Platform.getMimeType(f);
            return isValidMimeType(type);
        }
        catch (Exception ex)
        {
            return false;
        }
    }


    /**
     *  Tests whether the supplied String is known to contain a supported
     *  file extension.
     *
     *  @param  filename  A String containing a file name or extension
     *  @return true if the extension matches one of the known types, false
     *          otherwise.
     */
    public static boolean isValidExtension(String filename)
    {
        // The "a." prefix lets a bare extension such as "png" be read as the file name "a.png".
        // The match ignores case.
        String localSuffix = Utils.getExtensionString("a." + filename);

        for (int ix = 0; ix < extensions.length; ix++)
        {
            if (extensions[ix].equalsIgnoreCase(localSuffix))
                return true;
        }

        return false;
    }


    /**
     *  Extracts the MIME type from the supplied File object, then returns a
     *  String containing a file extension equivalent to the given type.
     *
     *  @param  f  File to be examined.
     *  @return equivalent file extension for the File.
     */
    public static String getEquivalentExtension(File f)
    {
        // Exceptions propagate here; an unrecognised type gives "".
        String type = Platform.getMimeType(f);

        for (int ix = 0; ix < mimeTypes.length; ix++)
        {
            if (mimeTypes[ix].equals(type))
                return extensions[ix];
        }

        return "";
    }


    /**
     *  Returns a mime type matching the given file extension.
     *
     *  @param  filename  the file name or extension to be evaluated.
     *  @return the MIME type corresponding to the file's extension, or
     *          "application/x-octet-stream" if the extension is not known.
     */
    public static String getMimeType(String filename)
    {
        String localSuffix = Utils.getExtensionString("a." + filename);

        for (int ix = 0; ix < extensions.length; ix++)
        {
            if (extensions[ix].equalsIgnoreCase(localSuffix))
                return mimeTypes[ix];
        }

        return "application/x-octet-stream";
    }
}

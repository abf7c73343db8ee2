package com.dormelio.gui.imageLoading;

import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.ProcessUtils;
import com.dormelio.util.StringUtils;

import java.awt.Dimension;
import java.awt.Image;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 *  Availability check and conversion to images using MacOS 'sips' command.
 *
 *
 */
class SIPSHelper extends PICTHelper
{
    /**
     *  Flag to say whether this helper is available for use.
     */
    private boolean available = true;

    /* Info string returned from 'sips' command. */
    private String info;

    /**
     * Create the helper and check whether the 'sips' command can be run.
     */
    SIPSHelper() throws IOException
    {
        // See if the necessary command is around
        //
        StringBuffer buf = new StringBuffer();
        // Runs sips with no arguments and treats exit status 0 as available. Both output buffers
        // passed to exec are the same object, so the two streams collect together.
        String[] cmd = new String[] { "sips" };
        int status = ProcessUtils.exec(cmd, buf, buf, 2000L, true);

        if (status != 0) {
            available = false;
            info = null;
            Debug.message(this, "<init>", "SIPS command failed: " + status + " " + buf.toString());
        } else {
            available = true;
            // Only the first line of output is kept, for toString.
            info = StringUtils.before(buf.toString(), "\n");
        }
    }

    /**
     * Return whether this helper is available for use.
     *
     * @return  true if it is available,
     *      false if not.
     */
    public boolean isAvailable()
    {
        return available;
    }

    /**
     * Get an image from the indicated file.
     *
     * @param   f   The file where the picture in PICT format is stored.
     *
     * @return  The image that was obtained.
     * @throws Throwable as appropriate.
     */
    public Image convertToImage(File f)
        throws Throwable
    {
        return convertToImage(f, null);
    }

    /**
     * Get an image from the indicated file.
     *
     * @param   f   The file where the picture in PICT format is stored.
     * @param   size    The size for the returned image or null for natural size.
     *
     * @return  The image that was obtained.
     * @throws Throwable as appropriate.
     */
    public Image convertToImage(File f, Dimension size)
        throws Throwable
    {
        Image result = null;
        File out = null;

        try {
            // The output file is deleted in finally whether or not reading succeeds. ImageIO.read
            // returns null when no reader handles the data.
            out = convertImageFile(f, size);
            result = ImageIO.read(out);
        } finally {
            // Make sure we don't let images pile up
            //
            if (out != null)
                out.delete();
        }

        return result;
    }

    /**
     * Get an image from the indicated byte array.
     *
     * @param   data    A byte array for the PICT data.
     *
     * @return  The image that was obtained.
     * @throws Throwable as appropriate.
     */
    public Image convertToImage(byte[] data)
        throws Throwable
    {
        return convertToImage(data, null);
    }

    /**
     * Get an image from the indicated byte array.
     *
     * @param   data    A byte array for the PICT data.
     * @param   size    The size for the returned image or null for natural size.
     *
     * @return  The image that was obtained.
     * @throws Throwable as appropriate.
     */
    public Image convertToImage(byte[] data, Dimension size)
        throws Throwable
    {
        Image result = null;
        File f = null;
        File out = null;

        try {
            // sips works on files, so the bytes go to a temporary .pict file first; both temporary
            // files are removed afterwards.
            f = PICTImporter.saveToTempFile(data, ".pict");
            out = convertImageFile(f, size);
            result = ImageIO.read(out);
        } finally {
            if (f != null)
                f.delete();

            // Make sure we don't let images pile up
            //
            if (out != null)
                out.delete();
        }

        return result;
    }

    /**
     *  Get a printable string representation of this object.
     *
     *  @return Returns the String
     */
    public String toString()
    {
        // info is null when sips was unavailable, and then prints as "null".
        return super.toString() + " " + info;
    }

    /**
     *  Convert a PICT file to PNG.  The caller is responsible for deleting the
     *  returned file.
     *
     *  @param  f   input PICT file.
     *  @param  size    resample dimension or null for none.
     * @return  result file
     * @throws IOException  As appropriate.
     */
    private File convertImageFile(File f, Dimension size)
        throws IOException
    {
        File out = File.createTempFile("ImageTemp", ".png", Platform.getTempDir());

        // Backup cleanup in case a caller never deletes the returned file.
        out.deleteOnExit();

        // Now execute the command.
        //
        String[] cmd;

        // Output is forced to PNG so ImageIO can read it.
        if (size == null)
            cmd = new String[] { "sips", "--setProperty", "format", "png", f.getPath(), "--out", out.getPath() };
        else {
            // Resample to the exact height and width given.
            //
            cmd =
                new String[] { "sips", "--setProperty", "format", "png", "--resampleHeightWidth", "" + size.height, "" +
                    size.width, f.getPath(), "--out", out.getPath() };
            // --resampleHeightWidth takes height before width; swapping them would transpose the
            // result.
            Debug.message(this, "convertImageFile", "Warning: PICT aspect ratio not preserved.");
        }

        StringBuffer buf = new StringBuffer();
        int status = ProcessUtils.exec(cmd, buf, buf, 60000L, true);

        if (status != 0) {
            try {
                // On failure the unused output file is removed before throwing, since the caller
                // never receives it.
                out.delete();
            } catch (Throwable ignored) {
            }

            RuntimeException rex =
                new RuntimeException("Failed to convert PICT (sips status " + status + "): " + buf.toString());
            Debug.message(this, "convertImageFile", Debug.getStackTrace(rex));
            throw rex;
        }

        return out;
    }
}

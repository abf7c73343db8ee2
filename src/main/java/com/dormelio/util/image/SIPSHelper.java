package com.dormelio.util.image;

import com.dormelio.platform.Platform;
import com.dormelio.util.ProcessUtils;
import com.dormelio.util.StringUtils;
import com.dormelio.util.log.LogSupport;

import java.awt.Dimension;
import java.awt.Image;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Image helper class for Mac OS-X (SIPS) command line support.
 */
class SIPSHelper extends PICTHelper
{
    /** Is the system Snow Leopard or later? */
    private static final boolean IS_SNOW_LEOPARD = Platform.checkOSVersion(Platform.OS_MAC_OS_X, "10.6+");
    /** Is the system Intel based? */
    private static final boolean IS_INTEL = (Platform.getArch() == Platform.ARCH_INTELx86);

    /** True if it seems SIPS utilities are available */
    private boolean available = true;

    /** A short string indicating the version of sips utilities, null if unknown */
    private String info;

    /**
     * Create a new helper and verify that it really is available on the command line.
     * 
     * @throws IOException if the sips utility could not be started
     */
    SIPSHelper() throws IOException
    {
        // The same buffer collects both stdout and stderr, so output from the two streams is
        // interleaved.
        StringBuffer buf = new StringBuffer();
        String[] cmd = new String[] { "sips" };
        // Runs sips with no arguments only to test that it can be launched; a non-zero status
        // marks the helper unavailable.
        int status = ProcessUtils.exec(cmd, buf, buf, 2000, true);
        if (status != 0)
        {
            available = false;
            info = null;
            LogSupport.message(this, "<init>", "SIPS command failed: " + status + " "
                            + buf.toString());
        }
        else
        {
            available = true;
            // Only the first output line is kept as the version text for toString.
            info = StringUtils.before(buf.toString(), "\n");
        }
    }

    /**
     * @see PICTHelper#isAvailable()
     */
    @Override
    public boolean isAvailable()
    {
        return available;
    }

    /**
     * Convert a PICT image file to an image using command line SIPS utilities. NOTE: If the file
     * provided is not actually a PICT file on disk, the results are not defined. It might lock up,
     * and it might throw an exception.
     * 
     * @param f the file to convert
     * @return the converted image
     * @throws IOException if there is a problem converting the image
     */
    @Override
    public Image convertToImage(File f) throws IOException
    {
        return convertToImage(f, null);
    }

    /**
     * Convert a PICT image file to an image using SIPS utilities. NOTE: If the file provided is not
     * actually a PICT file on disk, the results are not defined. It might lock up, and it might
     * throw an exception.
     * 
     * @param f the file to convert
     * @param sz a specific size to read the image to, null for no resizing.
     * @return the converted image
     * @throws IOException if there is a problem converting the image
     */
    @Override
    public Image convertToImage(File f, Dimension sz) throws IOException
    {
        Image result = null;

        File out = null;
        try
        {
            out = convertImageFile(f, sz);
            // ImageIO.read returns null when no registered reader recognises the file.
            result = ImageIO.read(out);
        }
        finally
        {
            // The converted temp file is removed even when reading it throws.
            if (out != null)
                out.delete();
        }
        return result;
    }

    /**
     * Convert PICT data to an image using SIPS utilities.
     * 
     * @param data the data to convert
     * @return the converted image
     * @throws IOException if there is a problem converting the image
     */
    @Override
    public Image convertToImage(byte[] data) throws IOException
    {
        return convertToImage(data, null);
    }

    /**
     * Convert PICT data to an image with a specified size using SIPS utilities. NOTE: If the stream
     * doesn't contain a PICT image it might cause the conversion utility to hang up, and in that
     * case an exception would not be thrown either.
     * 
     * @param data the data to convert
     * @param sz a specific size to read the image to, null for no resizing.
     * @return the converted image
     * @throws IOException if there is a problem converting the image
     */
    @Override
    public Image convertToImage(byte[] data, Dimension sz) throws IOException
    {
        Image result = null;

        File f = null;
        File out = null;
        try
        {
            // The input is written to a temp file because sips works on paths; both temp files are
            // deleted in the finally block.
            f = PICTImporter.saveToTempFile(data, ".pict");
            out = convertImageFile(f, sz);
            result = ImageIO.read(out);
        }
        finally
        {
            if (f != null)
                f.delete();
            if (out != null)
                out.delete();
        }
        return result;
    }

    /**
     * Returns a printable string description of this object. Implements
     * {@link Object#toString()}
     */
    @Override
    public String toString()
    {
        // info is null when the startup probe failed, so the text then ends in "null".
        return super.toString() + " " + info;
    }

    /**
     * Convert an image file to PNG using SIPS command line utilities.
     * 
     * @param f the file to convert
     * @param sz the desired size of the output file, null to not scale
     * @return a file containing the converted and scaled data as a PNG newly allocated in the
     *         platform temporary directory. It must be deleted manually.
     * @throws IOException if there is a problem converting the image
     */
    private File convertImageFile(File f, Dimension sz) throws IOException
    {
        // The output file is created up front so sips has a fixed path to write to; deleteOnExit
        // is only a fallback, and callers still delete it.
        File out = File.createTempFile("ImageTemp", ".png", Platform.getTempDir());
        out.deleteOnExit();

        String[] cmd;
        if (sz == null)
        {
            // On these systems sips is launched through arch so it runs as i386.
            if (IS_SNOW_LEOPARD && IS_INTEL)
                cmd = new String[] { "arch", "-arch", "i386", "sips", "--setProperty", "format",
                    "png", f.getPath(), "--out", out.getPath() };
            else
                cmd = new String[] { "sips", "--setProperty", "format", "png", f.getPath(), "--out",
                    out.getPath() };
        }
        else
        {
            if (IS_SNOW_LEOPARD && IS_INTEL)
                cmd = new String[] { "arch", "-arch", "i386", "sips", "--setProperty", "format",
                    "png", "--resampleHeightWidth", "" + sz.height, "" + sz.width, f.getPath(),
                    "--out", out.getPath() };
            else
                cmd = new String[] { "sips", "--setProperty", "format", "png",
                    "--resampleHeightWidth", "" + sz.height, "" + sz.width, f.getPath(), "--out",
                    out.getPath() };
            // Both dimensions are forced to sz, so the source aspect ratio can be lost.
            LogSupport.message(this, "convertImageFile", "Warning: PICT aspect ratio not preserved.");
        }

        StringBuffer buf = new StringBuffer();
        int status = ProcessUtils.exec(cmd, buf, buf, 60000, true);
        // status reported when the process was interrupted
        if (status == -2147483647)
        {
            // An interrupted conversion is only logged; the output file is returned as is and may
            // be empty.
            LogSupport.message(this, "convertImageFile", "Converting PICT interrupted: "
                            + f.getName());
        }
        else if (status != 0 || out.length() == 0)
        {
            try
            {
                // The file is removed here because the caller never receives a reference to delete
                // it.
                out.delete();
            }
            catch (Throwable t)
            {
            } // deliberately ignored
            LogSupport.message(this, "convertImageFile", "Failed to convert PICT (SIPS status "
                            + status + "): " + f.getName() + "\n" + buf.toString()
                            + "\n======== END OUTPUT");
            // This is unchecked, so it passes through callers that declare only IOException.
            throw new RuntimeException("Failed to convert PICT: " + f.getName() + " status="
                            + status);
        }

        return out;
    }
}

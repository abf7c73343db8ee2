package com.dormelio.util.image;

import com.dormelio.platform.Platform;
import com.dormelio.util.io.IOUtilities;
import com.dormelio.util.log.LogSupport;

import java.awt.Dimension;
import java.awt.Image;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Utility class that converts PICT images into AWT images.
 *
 */
@SuppressWarnings("PMD")
public class PICTImporter
{
    /** MIME types for PICT data. */
    private static final String[] PICT_MIME_TYPES =
    {
        "image/pict",
        "image/x-pict"
    };
    
    // Platform id 2 identifies Mac OS X
    private static final boolean IS_MAC = Platform.getPlatform() == Platform.PLATFORM_MACINTOSH;


    /**
     * Returns true only on Mac, and only when a helper exists and reports itself available. Any
     * error while probing is logged and treated as unsupported. This runs before every conversion,
     * but the helper is created only once.
     */
    public static boolean isSupported()
    {
        if (IS_MAC)
        {
            try
            {
                PICTHelper importer = PICTHelper.getInstance();

                if (importer == null)
                {
                    return false;
                }

                return importer.isAvailable();
            }
            catch (Throwable t)
            {
                LogSupport.exception(PICTImporter.class, "isSupported", t, true);
            }
        }

        return false;
    }

    /**
     * Return an array of Strings that identify the MIME types supported by this
     * class. All of these return {@code true} when passed to
     * {@link #isPICT(String)}.
     * <p>
     * The returned array is actually a shallow copy of an internal array.
     * </p>
     *
     * @return the recognized MIME types
     */
    public static String[] getMIMETypes()
    {
        // A clone is returned so callers cannot change the list that isPICT checks against.
        return PICT_MIME_TYPES.clone();
    }

    /**
     * Return {@code true} if the provided MIME type represents a PICT file.
     *
     * @param mimeType the MIME type of the type of file in question
     * @return {@code true} if {@code mimeType} represents a PICT file
     */
    public static boolean isPICT(String mimeType)
    {
        if (mimeType == null)
        {
            return false;
        }

        // The comparison is made on getRawImageMimeType's result and ignores case, so
        // "image/X-PICT" matches.
        String type = ImageMimeUtilities.getRawImageMimeType(mimeType);

        for (String t : PICT_MIME_TYPES)
        {
            if (type.equalsIgnoreCase(t))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Return {@code true} if the MIME type determined from the filename
     * represents a PICT file.
     *
     * @param f the file in question
     * @return {@code true} if {@code f} represents a PICT file
     */
    public static boolean isPICT(File f)
    {
        return isPICT(Platform.getMimeType(f));
    }

    /**
     * Load a PICT file from disk into an {@code AWT Image}. Returns
     * {@code null} if the file is {@code null}, PICT import is not supported
     * or no helper is available.
     *
     * @param f the name of the file to read and decode
     * @return the contained PICT or {@code null}
     */
    public static Image loadPICT(File f) throws IOException
    {
        Image result = null;

        // Returns null for a null file, on unsupported platforms, or when there is no helper.
        if (f != null && isSupported())
        {
            PICTHelper importer = PICTHelper.getInstance();

            if (importer != null)
            {
                result = importer.convertToImage(f);
            }
        }

        return result;
    }

    /**
     * Load a PICT file from disk into an {@code AWT Image}, providing a target
     * size for the image. Returns {@code null} if the file is {@code null},
     * PICT import is not supported or no helper is available.
     *
     * @param f the name of the file to read and decode
     * @param size the requested size of the resulting image (width X height)
     * @return the contained PICT data or {@code null}
     */
    public static Image loadPICT(File f, Dimension size) throws IOException
    {
        Image result = null;

        if (f != null && isSupported())
        {
            PICTHelper importer = PICTHelper.getInstance();

            if (importer != null)
            {
                result = importer.convertToImage(f, size);
            }
        }

        return result;
    }

    /**
     * Convert PICT data contained in the provided InputStream to an
     * {@code AWT Image}. The contents of {@code is} are consumed during this
     * operation.
     *
     * @param is input stream with PICT data
     * @param pad {@code true} to prepend a 512-byte header of zeroes to the
     *            data before converting it
     * @return AWT Image
     */
    public static Image convertPICT(InputStream is, boolean pad) throws IOException
    {
        Image result = null;
        byte[] data = null;

        // The stream is only read when import is supported; otherwise it is left untouched. Empty
        // data yields null without calling the helper.
        if (is != null && isSupported())
        {
            data = IOUtilities.readStream(is);
        }

        if (data != null && data.length > 0)
        {
            // Padding 100 bytes gives a 612-byte array with the data starting at offset 512.
            if (pad)
            {
                data = padHeader(data);
            }

            PICTHelper importer = PICTHelper.getInstance();

            if (importer != null)
            {
                result = importer.convertToImage(data);
            }
        }

        return result;
    }

    /**
     * Convert PICT data, optionally with a 512-byte header. Returns
     * {@code null} if the data is {@code null} or cannot be converted.
     *
     * @param data PICT data with optional 512-byte header.
     * @return AWT Image
     */
    public static Image convertPICT(byte[] data) throws IOException
    {
        Image result = null;

        if (data != null && isSupported())
        {
            PICTHelper importer = PICTHelper.getInstance();

            if (importer != null)
            {
                result = importer.convertToImage(data);
            }
        }

        return result;
    }

    /**
     * Convert PICT data, optionally with a 512-byte header, requesting a size
     * for the resulting image. Returns {@code null} if the data is
     * {@code null} or cannot be converted.
     *
     * @param data PICT data with optional 512-byte header.
     * @param size the requested size of the resulting image (width X height)
     * @return AWT Image
     */
    public static Image convertPICT(byte[] data, Dimension size) throws IOException
    {
        Image result = null;

        if (data != null && isSupported())
        {
            PICTHelper importer = PICTHelper.getInstance();

            if (importer != null)
            {
                result = importer.convertToImage(data, size);
            }
        }

        return result;
    }

    /**
     * Return a copy of the provided data preceded by 512 bytes of zeroes.
     *
     * @param data the data to offset
     * @return a new array containing {@code data} with a {@code 512} byte
     *         header of zeroes
     */
    public static byte[] padHeader(byte[] data)
    {
        if (data == null)
        {
            return null;
        }

        // 4 * 128 makes the 512-byte header. Java zero-fills new arrays, and the fill makes the
        // zero header explicit.
        byte[] result = new byte [data.length + 4 * 128];
        Arrays.fill(result, 0, 4 * 128, (byte)0);
        System.arraycopy(data, 0, result, 4 * 128, data.length);

        return result;
    }

    /**
     * Save the provided data to a temporary file with the given suffix, which
     * is deleted when the JVM exits.
     *
     * @param data the data to save
     * @param suffix the suffix of the temp file
     * @return the location of the temp file
     * @throws IOException on error
     */
    static File saveToTempFile(byte[] data, String suffix) throws IOException
    {
        // The file goes in Platform's temp directory. deleteOnExit is registered before writing,
        // so the file is removed at JVM exit even if the write fails.
        File f = File.createTempFile("ImageTemp", suffix, Platform.getTempDir()); //$NON-NLS-1$ //$NON-NLS-2$
        f.deleteOnExit();
        FileOutputStream fos = null;
        try
        {
            fos = new FileOutputStream(f);
            fos.write(data);
            fos.flush();
        }
        finally
        {
            if (fos != null)
            {
                try  { fos.close(); }  catch (Throwable t) { }
            }
        }

        return f;
    }

    /**
     * Read the contents of the File {@code f} into a byte array.
     *
     * @param f the file to read
     * @return data read into a {@code byte []}
     * @throws IOException on error
     */
    static byte[] readFileData(File f) throws IOException
    {
        byte[] pictData = null;
        InputStream istrm = null;
        ByteArrayOutputStream ostrm = null;

        try
        {
            byte[] buf = new byte [4096];
            istrm = new BufferedInputStream(new FileInputStream(f));
            // The initial capacity is the file length, so a file read in full needs no regrowth.
            // The buffer still grows if the file turns out larger.
            ostrm = new ByteArrayOutputStream((int)f.length());
            int nRead;

            for (;;)
            {
                try
                {
                    nRead = istrm.read(buf, 0, buf.length);

                    // A negative count marks end of stream. Reads of zero bytes add nothing.
                    if (nRead < 0) break;

                    if (nRead > 0) ostrm.write(buf, 0, nRead);
                }
                catch (EOFException eofx) { continue; }
            }

            ostrm.flush();
            pictData = ostrm.toByteArray();
        }
        finally
        {
            // Only the input stream is closed; the byte array stream holds no system resource.
            if (istrm != null)
            {
                try  { istrm.close(); }  catch (Throwable t) { }
            }
        }

        return pictData;
    }

    /**
     * Command-line check: converts each file argument at natural size and at a requested 1024x768,
     * then prints both sizes to stderr. A failure on one file does not stop the others.
     */
    public static void main(String[] args)
    {
        if (!isSupported())
        {
            System.err.println("Not supported.");
            return;
        }

        System.err.println("Testing: " + PICTHelper.getInstance());

        for (int ix=0; ix<args.length; ix++)
        {
            byte[] pictData = null;

            try
            {
                File f = new File(args[ix]);
                System.err.println("Processing: " + f.getName());

                if (!f.isFile())
                {
                    System.err.println("Not a file: " + args[ix]);
                    continue;
                }

                // The whole file is read into memory before conversion.
                pictData = readFileData(f);

                Image img;
                Image imgBig;

                if (pictData != null)
                {
                    img = convertPICT(pictData);
                    imgBig = convertPICT(pictData, new Dimension(1024, 768));
                }
                else
                {
                    img = null;
                    imgBig = null;
                }

                if (img != null)
                {
                    System.err.println("Small -- " + f + " "
                                       + img.getWidth(null) + "x" + img.getHeight(null));
                }

                if (imgBig != null)
                {
                    System.err.println("Big -- " + f + " "
                                       + imgBig.getWidth(null) + "x" + imgBig.getHeight(null));
                }
            }
            catch (Throwable t)
            {
                System.err.println("Error processing file " + args[ix]);
                t.printStackTrace();
            }
        }
    }
}

package com.dormelio.util.image;

import com.dormelio.platform.Platform;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * ImageInformation provides access to useful information for image
 * data.  The information is provided primarily for raw access or 
 * file-based images.  The class reviews a file according to its
 * MIME-type and parses with that data in mind.  Limitations of this
 * method should be considered prior to use.
 */
public class ImageInformation
{
    /**
     * Order must match the *_IMAGE constants, because decodeMimeType returns the array index as
     * the type code.
     */
    private static final String[] mimeTypes = { "image/apf", "image/bmp", "image/cur", "image/gif", "image/ico",
            "image/jpeg", "image/pcx", "image/png", "image/psd", "image/targa", "image/tiff" };
    public static final int APF_IMAGE = 0;
    public static final int BMP_IMAGE = 1;
    public static final int CUR_IMAGE = 2;
    public static final int GIF_IMAGE = 3;
    public static final int ICO_IMAGE = 4;
    public static final int JPEG_IMAGE = 5;
    public static final int PCX_IMAGE = 6;
    public static final int PNG_IMAGE = 7;
    public static final int PSD_IMAGE = 8;
    public static final int TARGA_IMAGE = 9;
    public static final int TIFF_IMAGE = 10;
    public static final byte[][] APF_FORMAT_SIGNATURES = { { 'A', 'P', 'F' }

    };
    static final short BMP_FILETYPE = 0x4D42;
    static final short BMP_VERSION_2X = (short) 12;
    static final short BMP_VERSION_3X = (short) 40;
    static final short BMP_VERSION_4X = (short) 108;
    short bmpFileType = BMP_FILETYPE;

    private String mimeType;
    /**
     * -1 marks an unknown value. imageCount stays 0 when no parser recognised the file.
     */
    private int width = -1;
    private int height = -1;
    private int depth = -1;
    private int delay = -1;
    private int imageCount = 0;
    private File file;
    int dataByte;

    /**
     * Constructor takes a file pointing to an image and parses
     * meta-data from the image.  The parsing done on the file depends
     * on the MIME type of the file.
     * If the file does not exist, or if if does not seem to be a 
     * valid image file, any other information discovered from the 
     * file will be default values.
     * 
     * @param file the file to determine image parameters from
     * @see #getWidth()
     * @see #getHeight()
     * @see #getDepth()
     * @see #getDelay()
     * @see #getImageCount()
     */
    public ImageInformation(File file)
    {
        // If the type is null, decodeMimeType throws inside the try below and all fields keep
        // their defaults. An unknown type returns -1, which matches no case.
        mimeType = Platform.getMimeType(file);
        this.file = file;
        // Directories and missing files skip parsing entirely, leaving width, height and depth at
        // -1 and imageCount at 0.
        if (file.isFile()) {
            long fileLength = file.length();
            // May be null when the file cannot be opened. The parser then throws, and that
            // exception is swallowed below.
            DataInputStream data = getDataStream(file);
            try {
                /* Read the image information based on its type.   */
                switch (decodeMimeType(mimeType)) {
                    case APF_IMAGE:
                        getAPFImageInfo(data, fileLength);
                        break;
                    case BMP_IMAGE:
                        getBMPImageInfo(data, fileLength);
                        break;
                    case CUR_IMAGE:
                        getCURImageInfo(data, fileLength);
                        break;
                    case GIF_IMAGE:
                        getGIFImageInfo(data, fileLength);
                        break;
                    case ICO_IMAGE:
                        getICOImageInfo(data, fileLength);
                        break;
                    case JPEG_IMAGE:
                        getJPEGImageInfo(data, fileLength);
                        break;
                    case PCX_IMAGE:
                        getPCXImageInfo(data, fileLength);
                        break;
                    case PNG_IMAGE:
                        getPNGImageInfo(data, fileLength);
                        break;
                    case PSD_IMAGE:
                        getPSDImageInfo(data, fileLength);
                        break;
                    case TARGA_IMAGE:
                        getTARGAImageInfo(data, fileLength);
                        break;
                    case TIFF_IMAGE:
                        getTIFFImageInfo(data, fileLength);
                        break;
                }
            } catch (Exception ex) {}
            // Every parse exception, including EOF on a truncated file, is swallowed. Fields set
            // before the failure keep their values, so partial results are possible.
            try {
                if (data != null)
                    data.close();
            } catch (IOException ex1) {}
        }
    }

    /**
     * Constructor takes a file pointing to an image and parses
     * meta-data from the image.  The parsing done on the file depends
     * on the MIME type of the file.
     * If the file does not exist, or if if does not seem to be a 
     * valid image file, any other information discovered from the 
     * file will be default values.
     * 
     * @param file the file to determine image parameters from
     * @see #getWidth()
     * @see #getHeight()
     * @see #getDepth()
     * @see #getDelay()
     * @see #getImageCount()
     */
    public ImageInformation(String file)
    {
        this(new File(file));
    }

    private int decodeMimeType(String mimeType)
    {
        // Matching ignores case. Types not in the list return -1.
        String localMimeType = mimeType.toLowerCase();
        for (int i = 0; i < mimeTypes.length; i++) {
            if (localMimeType.equals(mimeTypes[i]))
                return i;
        }
        return -1;
    }

    private DataInputStream getDataStream(File file)
    {
        DataInputStream data = null;
        try {
            data = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        } catch (FileNotFoundException ex) {
            return null;
        }
        return data;
    }

    private void getAPFImageInfo(DataInputStream data, long fileLength) throws IOException
    {
        // On a signature mismatch this returns before touching any field. After the signature,
        // width and height are read as big-endian ints, because DataInputStream is big-endian.
        byte[] formatSignature = APF_FORMAT_SIGNATURES[0];
        /* This is a "magic number" signature for APF image files.  */
        for (int i = 0; i < formatSignature.length; i++) {
            if (formatSignature[i] != data.readByte())
                return;
        }
        width = data.readInt();
        height = data.readInt();
        imageCount = 1;
    }

    private void getBMPImageInfo(DataInputStream data, long fileLength) throws IOException
    {
        long actualSizeOfBitmap = 0;
        int scanLineSize = 0;
        int actualColorsUsed = 0;

        short fileType;
        int size;
        int sizeOfBitmap = 0;
        short bitsPerPixel = 0;
        int noOfPixels = 0;
        int colorsUsed = 0;
        imageCount = 1;
        // These are set before the file type check, so a file that fails the check still reports
        // one image with depth 0.
        depth = 0;
        delay = -1;

        fileType = Short.reverseBytes(data.readShort());
        if (fileType != BMP_FILETYPE)
            return;

        // These header fields are read only to advance the stream to the info-header size.
        int bitmapOffset = data.readInt();
        int reserved1 = data.readShort();
        int reserved2 = data.readShort();
        int infoOffset = data.readInt();
        size = Integer.reverseBytes(data.readInt());
        boolean abort;

        // The info-header size selects the layout. Any other size returns with width and height
        // unset.
        if (size == BMP_VERSION_2X)
            abort = readVersion2x(data);
        else if (size == BMP_VERSION_3X)
            abort = readVersion3x(data);
        else if (size == BMP_VERSION_4X)
            abort = readVersion4x(data);
        else
            return;

        // A true result means a negative height. Width and height have already been stored by
        // then.
        if (abort)
            return;

        noOfPixels = width * height;

        /* Scan line is padded with zeroes to be a multiple of four
         * bytes.  */
        scanLineSize = ((width * bitsPerPixel + 31) / 32) * 4;

        if (sizeOfBitmap != 0)
            actualSizeOfBitmap = sizeOfBitmap;
        else
            actualSizeOfBitmap = scanLineSize * height;

        if (colorsUsed != 0)
            actualColorsUsed = colorsUsed;
        else
            /* A 16, 24 or 32 bit image does not utilize colour
             * palette.  */
            if (bitsPerPixel < 16)
                actualColorsUsed = 1 << bitsPerPixel;
            else
                actualColorsUsed = 0;
    }

    private void getCURImageInfo(DataInputStream data, long fileLength) throws IOException
    {
        depth = 0;
        delay = -1;
        imageCount = 1;
    }

    private void getGIFImageInfo(DataInputStream data, long fileLength) throws IOException
    {
    }

    private void getICOImageInfo(DataInputStream data, long fileLength) throws IOException
    {
        depth = 0;
        delay = -1;
        imageCount = 1;
    }

    /**
     * Scans for the bytes 0xFF 0xC0, the JPEG baseline start-of-frame marker. It then skips the
     * segment length and reads precision (stored as depth), height and width.
     */
    private void getJPEGImageInfo(DataInputStream data, long fileLength) throws IOException
    {
        // index counts rejected bytes. The bound fileLength - 10 leaves room for the frame fields.
        // Running off the end throws EOF, which the constructor swallows.
        int index = 0;
        // read JPEG Startofframe Marker
        while (index < fileLength - 10) {
            if ((nextByte(data) != 255))
                index++;
            else {
                int marker = nextByte(data);
                if (marker == 225) {
                    // An APP1 segment may hold an EXIF thumbnail with its own frame marker; skip it.
                    int segmentLength = data.readUnsignedShort();
                    data.skipBytes(segmentLength - 2);
                    index += segmentLength;
                } else if (marker != 192)
                    index++;
                else {
                    data.readShort();
                    depth = nextByte(data);
                    height = data.readShort();
                    // readShort is signed, so a dimension above 32767 comes back negative.
                    width = data.readShort();
                    nextByte(data);
                    break;
                }
            }
        }
        // Set to 1 even when no start-of-frame marker was found.
        imageCount = 1;
    }

    private void getPCXImageInfo(DataInputStream data, long fileLength) throws IOException
    {
        depth = 0;
        delay = -1;
        imageCount = 1;
    }

    private void getPNGImageInfo(DataInputStream data, long fileLength) throws IOException
    {
        depth = 0;
        delay = -1;
        imageCount = 1;
    }

    private void getPSDImageInfo(DataInputStream data, long fileLength) throws IOException
    {
        depth = 0;
        delay = -1;
        imageCount = 1;
    }

    private void getTARGAImageInfo(DataInputStream data, long fileLength) throws IOException
    {
        depth = 0;
        delay = -1;
        imageCount = 1;
    }

    private void getTIFFImageInfo(DataInputStream data, long fileLength) throws IOException
    {
        depth = 0;
        delay = -1;
        imageCount = 1;
    }

    private int nextByte(DataInputStream data) throws IOException
    {
        // The mask maps the signed byte to 0..255 so comparisons with 255 and 192 can succeed.
        dataByte = (data.readByte() & 0xFF);
        return dataByte;
    }

    /**
     * Returns the width of the image or <code>-1</code> if no width
     * could be discovered from the file.
     * @return the width of the instance image, which was determined
     *            on construction
     * @see #ImageInformation(File)
     */
    public int getWidth()
    {
        return width;
    }

    /**
     * Returns the height of the image or <code>-1</code> if no height
     * could be discovered from the file.  Some formats do not 
     * contain height information (or in the case of transactional
     * creation or partial image writing, the header may not indicate 
     * the proper dimension).
     * 
     * @return the height of the instance image, which was determined
     *            on construction
     * @see #ImageInformation(File)
     */
    public int getHeight()
    {
        return height;
    }

    /**
     * Returns the depth of the image or <code>-1</code> if no depth
     * could be discovered from  the file.
     * 
     * @return the depth of the instance image, which was determined
     *            on construction
     */
    public int getDelay()
    {
        return delay;
    }

    /**
     * Returns the number of images found in the file.  This is
     * <code>1</code> for the formats that are recognized and
     * <code>0</code> otherwise.
     * 
     * @return the number of distinct images in the instance image, 
     *            which was determined on construction
     */
    public int getImageCount()
    {
        return imageCount;
    }

    boolean readVersion2x(DataInputStream data) throws IOException
    {
        width = Short.reverseBytes(data.readShort());
        height = Short.reverseBytes(data.readShort());
        int planes = data.readUnsignedShort();
        int bitsPerPixel = data.readUnsignedShort();
        int compression = 0;
        int bmpVersion = 2;
        // The abort flag is true for a negative height.
        return (height < 0);
    }

    boolean readVersion3x(DataInputStream data) throws IOException
    {
        width = Integer.reverseBytes(data.readInt());
        height = Integer.reverseBytes(data.readInt());
        int planes = data.readUnsignedShort();
        int bitsPerPixel = data.readUnsignedShort();
        int compression = data.readInt();
        int sizeOfBitmap = data.readInt();
        int horzResolution = data.readInt();
        int vertResolution = data.readInt();
        int colorsUsed = data.readInt();
        int colorsImportant = data.readInt();
        int redMask, greenMask, blueMask;

        /* Compression 3 stores explicit bit field masks.  */
        if (compression == 3) {
            redMask = data.readInt();
            greenMask = data.readInt();
            blueMask = data.readInt();
        } else if (bitsPerPixel == 16) {
            redMask = 0x7C00;
            greenMask = 0x03E0;
            blueMask = 0x001F;
        }
        int bmpVersion = 3;
        return (height < 0);
    }

    boolean readVersion4x(DataInputStream data) throws IOException
    {
        width = Integer.reverseBytes(data.readInt());
        height = Integer.reverseBytes(data.readInt());
        int planes = data.readUnsignedShort();
        // Only the 4.x layout stores its bit count into depth. The 2.x and 3.x readers leave depth
        // at 0.
        depth = Short.reverseBytes(data.readShort()) & 0xFFFF;
        int compression = data.readInt();
        int sizeOfBitmap = data.readInt();
        int horzResolution = data.readInt();
        int vertResolution = data.readInt();
        int colorsUsed = data.readInt();
        int colorsImportant = data.readInt();
        int redMask = data.readInt();
        int greenMask = data.readInt();
        int blueMask = data.readInt();
        int alphaMask = data.readInt();
        int csType = data.readInt();
        int redX = data.readInt();
        int redY = data.readInt();
        int redZ = data.readInt();
        int greenX = data.readInt();
        int greenY = data.readInt();
        int greenZ = data.readInt();
        int blueX = data.readInt();
        int blueY = data.readInt();
        int blueZ = data.readInt();
        int gammaRed = data.readInt();
        int gammaGreen = data.readInt();
        int gammaBlue = data.readInt();
        int bmpVersion = 4;
        return (height < 0);
    }
}

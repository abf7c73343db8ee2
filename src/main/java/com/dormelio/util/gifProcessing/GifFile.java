/*
 * Parses a whole GIF file from a byte array into a list of GifImage frames. The constructor calls
 * decodeHeader to read the signature, the logical screen descriptor and the optional global color
 * table, then processBlock walks the blocks that follow. Extension blocks go through
 * processExtension and fill the pending FrameData in currentFrame; each image descriptor goes to
 * processImageDescriptor, which turns that data into a GifImage, appends it to imageList and
 * starts a fresh FrameData. The raster handed to each new image is carried from frame to frame in
 * currentRaster and moved on by the previous frame's disposal method, while totalTime adds up the
 * frame delays.
 */
package com.dormelio.util.gifProcessing;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;

public class GifFile
{
    
    //
    //  Frames rendered this fast or faster will be rendered at the
    //  default display rate of 10 frames per second, or 100ms.
    //  Some animation will display frames with 0ms delay, they
    //  really mean as fast as possible. We should not render them
    //  at that rate. Use the NetScape default 100ms as the min
    //  render time.
    //
    public static final long    MIN_DELAY_TIME                          = 100;
    
    /**
     * Passed as the MIME type to every GifImage this class creates.
     */
    public static final String  MIME_TYPE                               =
            "image/gif";
    
    /**
     * Matched against FrameData.disposalMethod in processImageDescriptor; 0 falls into the
     * switch's default branch and is handled the same way as DISPOSE_DO_NOT_DISPOSE.
     */
    public static final int     DISPOSE_NO_DISPOSE                      = 0;
    public static final int     DISPOSE_DO_NOT_DISPOSE                  = 1;
    public static final int     DISPOSE_RESTORE_TO_BACKGROUND           = 2;
    /**
     * With this method currentRaster is left alone, so the next image starts from the same raster
     * this image started from.
     */
    public static final int     DISPOSE_RESTORE_TO_PREVIOUS             = 3;
    
    //
    //  Constants
    //
    private static final byte[] GIF_MAGIC_87A                           =
            new byte[] { 'G', 'I', 'F', '8', '7', 'a' };
    /**
     * Both signatures are six bytes long, which decodeHeader relies on when it always skips
     * GIF_MAGIC_87A.length bytes.
     */
    private static final byte[] GIF_MAGIC_89A                           =
            new byte[] { 'G', 'I', 'F', '8', '9', 'a' };
    
    /**
     * Masks for the packed flags byte of the logical screen descriptor; for example flags 0xF7
     * give a global table, resolution ((0x70 >> 4) + 1) = 8, no sort, and size field 7.
     */
    private static final int    GLOBAL_COLOR_TABLE_FLAG                 = 0x0080;
    private static final int    COLOR_RESOLUTION_MASK                   = 0x0070;
    private static final int    COLOR_RESOLUTION_SHIFT                  = 4;
    private static final int    SORT_FLAG                               = 0x0008;
    private static final int    GLOBAL_COLOR_TALBE_SIZE_MASK            = 0x0007;
    private static final int    GLOBAL_COLOR_TABLE_SIZE_SHIFT           = 0;
    
    private static final int    HEADER_LENGTH                           =
            GIF_MAGIC_87A.length + 6;
    
    /**
     * Block introducer bytes that processBlock matches; all of them are below 0x80, so reading the
     * byte as a signed value cannot change the match.
     */
    private static final int    IMAGE_SEPARATOR                         = ',';
    private static final int    EXTENSION                               = '!';
    public static final int    END_OF_FILE                             = ';';
    
    /**
     * A zero length byte ends a chain of data sub-blocks; processBlock also skips it when it
     * appears where a block introducer is expected.
     */
    private static final int    BLOCK_TERMINATOR                        = 0;
    
    /**
     * Labels read from the byte after '!' in processExtension; any other label has its sub-blocks
     * skipped without being read.
     */
    private static final int    APPLICATION_EXTENSION                   = 0xFF;
    private static final int    COMMENT_EXTENSION                       = 0xFE;
    private static final int    GRAPHIC_CONTROL_EXTENSION               = 0xF9;
    private static final int    PLAIN_TEXT_EXTENSION                    = 0x01;
    
    private static final boolean DEBUG_DATA                              = false;
    private static final boolean DEBUG_DECODE                            = false;
    
    //
    //  Variables
    //
    private byte[]              imageDataBytes;                         // the GIF file data bytes.
    /**
     * Used only by toString.
     */
    private int                 bytesLength                             = 0; // Number of bytes total.
    private String              name;
    private int                 imageCount;
    
    /**
     * decodeHeader sets exactly one of these or throws, so a constructed GifFile has one of them
     * true.
     */
    private boolean             gif87A                                  = false;
    private boolean             gif89A                                  = false;
    
    private int                 colorResolution                         = 0;
    private int                 globalBackgroundColorIndex              = 0;
    /**
     * Byte length of the global color table, three bytes per entry, or 0 when the file has none.
     */
    private int                 globalColorTableLength                  = 0;
    private int                 globalColorTableOffset                  = 0;
    private boolean             globalColorTableFlag                    = false;
    private int                 globalColorTableSize                    = 0;
    private int                 globalFlags                             = 0;
    private int                 headerLength                            = 0;
    private int                 iterationCount                          = 0;
    /**
     * Logical screen size from the header, -1 until decodeHeader runs; every raster is sized from
     * these values.
     */
    private int                 logicalWidth                            = -1;
    private int                 logicalHeight                           = -1;
    private int                 pixelAspectRatio                        = 0;
    private boolean             sortFlag                                = false;
    
    //
    //  Data collected for every image found in the whole gif file.
    //
    class FrameData
    {
        String  appIdentifier           = null;
        byte[]  authenticationCode      = null;
        private int charCellHeight            = 0;
        private int charCellWidth             = 0;
        boolean colorTableFlag          = false;
        int     colorTableLength        = 0;
        int     colorTableOffset        = 0;
        String  comment                 = null;
        /**
         * Delay in milliseconds; at least MIN_DELAY_TIME once a graphic control extension sets it,
         * otherwise 0.
         */
        long    displayTime             = 0;
        int     disposalMethod          = 0;
        int     height                  = 0;
        int     imageByteLength         = 0;
        int     imageByteOffset         = 0;
        boolean interlaceFlag           = false;
        int     left                    = 0;
        boolean localColorTableFlag     = false;
        private String plainTextData            = null;
        boolean sortFlag                = false;
        private int textGridHeight            = 0;
        private int textGridLeft              = 0;
        private int textGridTop               = 0;
        private int textGridWidth             = 0;
        private int textBackgroundColorIndex  = 0;
        private int textForegroundColorIndex  = 0;
        int     top                     = 0;
        boolean transparentColorFlag    = false;
        int     transparentColorIndex   = 0;
        boolean userInputFlag           = false;
        int     width                   = 0;
    }
    
    /**
     * Collects extension data for the next image; it is replaced after each image descriptor, so
     * values from a graphic control extension only apply to the image that follows them.
     */
    private FrameData           currentFrame                            =
            null;
    
    //
    //  The raster handed to the next image created from the GIF
    //  animation. After each image it is updated according to that
    //  image's disposal method.
    //
    private int[]               currentRaster                           =
            null;
    
    //
    //  If the raster is restored to background, the background raster holds
    //  the stuff to fill it.
    //
    private int[]               backgroundRaster                        =
            null;
    /**
     * Packed 0xRRGGBB color of the background index in the global color table, or 0 without a
     * table; localBackgroundPixel holds the value used for the frame being parsed.
     */
    private int                 globalBackgroundPixel;
    private int                 localBackgroundPixel;
    
    //
    //  The images created from GifFile
    //
    private ArrayList           imageList                               =
            new ArrayList();
    
    /**
     * Sum of the displayTime values of all graphic control extensions, in milliseconds.
     */
    private long                totalTime                               = 0;
    
    /**
     * Construct a GifFile object from captured data bytes.
     * 
     * @param allBytes
     *                a byte[] containing all the gif file bytes.
     */
    
    public GifFile(byte[] allBytes, String name) {
        // Parsing always starts at the first byte of the array.
        int bytesRead = 0;
        imageDataBytes = allBytes;
        this.name = name;
        bytesLength = allBytes.length;
        
        // decodeHeader returns the offset just past the global color table, where the first block
        // introducer sits. Truncated input can end in ArrayIndexOutOfBoundsException from the byte
        // readers, and bad content raises RuntimeException.
        int curByte = decodeHeader(bytesRead);
        processBlock(allBytes, curByte);
        // Every method that reads imageDataBytes is called only during parsing, so the field is
        // not needed once the constructor returns.
        imageDataBytes = null;
    }
    
    /**
     * Clear creted images before GC.
     */
    
    public void dispose() {
        // After this imageList is null, so getImageCount, getGifImage, emitFiles and toString
        // throw NullPointerException.
        imageList.clear();
        imageList = null;
        
    }
    
    /**
     * Write out each individual image as a gif file with the supplied base name.
     * 
     * @param baseName
     *                basename for all image files generated for this GifFile.
     */
    
    public void emitFiles(String baseName) {
        // Gives each image the name baseName.subImageN.gif, with N counting from 0 in list order.
        int ii = 0;
        Iterator iter = imageList.iterator();
        while(iter.hasNext()) {
            GifImage gifImage = (GifImage) iter.next();
            File f =
                    new File(baseName + ".subImage" + (ii++) + ".gif");
            try {
                final BufferedOutputStream out =
                        new BufferedOutputStream(new FileOutputStream(f));
                out.write(gifImage.getImageData());
                out.close();
            }
            catch(Exception e) {
                // A failure is printed and the loop goes on to the next image.
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Return the number of images in this GIF file.
     * 
     * @return the number of images contained in this GIF file.
     */
    
    public int getImageCount() {
        // Counts the image descriptors parsed, one GifImage each.
        return imageList.size();
    }
    
    /**
     * Return the index'th GifImage contained in this GIF file.
     * 
     * @param index
     *                the index of the image interested in.
     * @return the index'th image.
     */
    
    public GifImage getGifImage(int index) {
        // Index runs from 0 in file order; an out-of-range index throws IndexOutOfBoundsException.
        return (GifImage) imageList.get(index);
    }

    /**
     * Return whether this object represents a Gif
     * image.
     *
     * @return true if this object holds a Gif image.
     */

    public boolean isGif() {
        // Because decodeHeader throws on any other signature, this is true for every constructed
        // object.
        return gif87A || gif89A;
    }

    /**
     * Return whether this object represents an 87a
     * Gif image.
     *
     * @return true if 87a
     */

    public boolean isGif87A() {
        return gif87A;
    }

    /**
     * Return whether this object represents an 89a
     * Gif image.
     *
     * @return true if 89a
     */
    public boolean isGif89A() {
        return gif89A;
    }
    
    /**
     * Logical screen width from the header, not the width of any single frame.
     */
    public int getWidth() {
        return logicalWidth;
    }
    
    public int getHeight() {
        return logicalHeight;
    }
    
    public long getTotalTime() {
        return totalTime;
    }
    
    /**
     * Reads the 6-byte signature, the 7-byte logical screen descriptor and, if the flag is set,
     * the global color table, and returns the offset of the first block after them.
     */
    private int decodeHeader(int offset) {
        
        //
        //  The right first byte?
        //
        boolean correctMagic = false;
        
        //
        //  Check for version histories: GIF87a and GIF89a
        //
        correctMagic =
                equals(imageDataBytes, offset, GIF_MAGIC_87A, 0,
                        GIF_MAGIC_87A.length);
        
        if(correctMagic) {
            gif87A = true;
        }
        else {
            //
            //  Could be GIF89A. Check this.
            //
            correctMagic =
                    equals(imageDataBytes, offset, GIF_MAGIC_89A, 0,
                            GIF_MAGIC_89A.length);
            if(correctMagic) {
                gif89A = true;
            }
            else {
                throw new RuntimeException(name + "Not a GIF87A or GIF89A file");
            }
        }
        offset += GIF_MAGIC_87A.length; // we read magic_87A or magic_89A bytes
        
        // Both values are 16-bit little-endian; bytes 0x40 0x01 give 320.
        logicalWidth = getShortLittleEndian(imageDataBytes, offset + 0);
        logicalHeight = getShortLittleEndian(imageDataBytes, offset + 2);
        globalFlags =
                ((int) imageDataBytes[offset + 4]) & 0xff;
        globalColorTableFlag = (globalFlags & GLOBAL_COLOR_TABLE_FLAG) != 0;
        globalColorTableSize =
                (globalFlags & GLOBAL_COLOR_TALBE_SIZE_MASK)
                        >> GLOBAL_COLOR_TABLE_SIZE_SHIFT;
        sortFlag = (globalFlags & SORT_FLAG) != 0;
        // Field values 0 to 7 become a resolution of 1 to 8.
        colorResolution =
                1 + ((globalFlags & COLOR_RESOLUTION_MASK) >> COLOR_RESOLUTION_SHIFT);
        globalBackgroundColorIndex =
                ((int) imageDataBytes[offset + 5]) & 0xff;
        pixelAspectRatio =
                ((int) imageDataBytes[offset + 6]) & 0xff;
        // Skips the 7 descriptor bytes: width 2, height 2, flags, background index and aspect
        // ratio.
        offset += 6;
        offset++;
        
        //
        //  Read the global color talbe?
        //
        if(globalColorTableFlag) {
            globalColorTableOffset = offset;
            // The table has 2^(size+1) entries of 3 bytes; size 7 gives 3 * 256 = 768 bytes and
            // size 0 gives 6.
            globalColorTableLength =
                    3 * (1 << (globalColorTableSize + 1));
            // Entry i starts 3 * i bytes into the table.
            globalBackgroundPixel =
                    getPixel(imageDataBytes, offset + 3 * globalBackgroundColorIndex);
            offset += globalColorTableLength;
        }
        else {
            //
            //  Clear the fields so we don't report stuff if it is not
            //  in the GIF file.
            //
            globalColorTableLength = 0;
            globalBackgroundPixel = 0; // default black
        }
        //
        //  Default to global settings until we have a local one.
        //
        localBackgroundPixel = globalBackgroundPixel;
        
        // Covers the signature, descriptor and global table; processImageDescriptor copies these
        // bytes into every GifImage.
        headerLength = offset;
        
        return offset;
    }
    
    /**
     * offset points at the first block introducer; each case leaves offset on the next introducer,
     * which is read at the bottom of the loop.
     */
    private void processBlock(byte[] allBytes, int offset) {
        int blockId = '\0';
        int lastCurrent = offset;
        currentFrame = new FrameData();
        blockId = allBytes[offset++];
        // The loop also ends at the end of the array when no trailer byte is found.
        while(offset < allBytes.length) {
            switch(blockId) {
                case EXTENSION:
                {
                    offset = processExtension(allBytes, offset);
                    
                }
                    break;
                
                case IMAGE_SEPARATOR:
                {
                    offset =
                            processImageDescriptor(allBytes, lastCurrent, offset);
                    lastCurrent = offset;
                    currentFrame = new FrameData();
                }
                    break;
                case END_OF_FILE:
                {
                    // Any bytes after the trailer are ignored.
                    return;
                }
                    
                case BLOCK_TERMINATOR:
                {
                    //
                    //  A stray block terminator is skipped.
                    //
                    break;
                }
                default:
                {
                    //
                    //  Save the data for debugging, then fail.
                    //
                    dumpBytes();
                    // offset has already moved past the introducer, so offset - 1 is its position;
                    // the byte is masked to show it unsigned.
                    throw new RuntimeException(name + ": Unknown Block Type: "
                            + Integer.toHexString(blockId & 0xff)
                            + " at offset: " + (offset - 1));
                }
            }
            blockId = allBytes[offset++];
        }
    }
    
    /**
     * curPos is just past the ',' separator; returns the offset just past the image's data
     * sub-blocks.
     */
    private int processImageDescriptor(byte[] allBytes, int lastCurrent,
            int curPos)
    {
        
        // Four 16-bit little-endian fields: left, top, width and height of this frame within the
        // logical screen.
        currentFrame.left = getShortLittleEndian(allBytes, curPos + 0);
        currentFrame.top = getShortLittleEndian(allBytes, curPos + 2);
        currentFrame.width = getShortLittleEndian(allBytes, curPos + 4);
        currentFrame.height = getShortLittleEndian(allBytes, curPos + 6);
        curPos += 8;
        
        // Packed flags: 0x80 local table, 0x40 interlace, 0x20 sort, low three bits table size.
        int flags =
                ((int) allBytes[curPos++]) & 0xFF;
        
        currentFrame.colorTableFlag = (flags & 0x80) != 0;
        currentFrame.interlaceFlag = (flags & 0x40) != 0;
        currentFrame.sortFlag = (flags & 0x20) != 0;
        
        int colorTableSize = flags & 0x07;
        if(currentFrame.colorTableFlag) {
            currentFrame.colorTableOffset = curPos;
            currentFrame.colorTableLength =
                    3 * (1 << (colorTableSize + 1));
            //
            //  Occasionally the frame refers to the global background
            //  color table.
            //
            localBackgroundPixel = (3 * globalBackgroundColorIndex < currentFrame.colorTableLength) ?
                    getPixel(imageDataBytes, curPos + 3 * globalBackgroundColorIndex) : globalBackgroundPixel;
            curPos += currentFrame.colorTableLength;
        }
        else {
            //
            //  Revert to global background this frame.
            //
            currentFrame.colorTableLength = 0;
            localBackgroundPixel = globalBackgroundPixel;
        }
        // After the minimum code size byte, getBlockData reads the LZW data sub-blocks and returns
        // the offset past their terminator.
        curPos++; // skip the LZW minimum code size
        DataBlock dataBlock =
                getBlockData(allBytes, curPos);
        
        byte[] data = dataBlock.data;
        
        // The background raster is rebuilt only when missing or when its first pixel differs from
        // the current background, so frames with the same background share one array.
        if(backgroundRaster == null || backgroundRaster[0] != localBackgroundPixel) {
            backgroundRaster =
                    fillRaster(null, logicalWidth, logicalHeight, localBackgroundPixel);
        }
        
        boolean setInitialRaster = false;
        // The first image starts from the background raster.
        if(currentRaster == null) {
            setInitialRaster = true;
            currentRaster = backgroundRaster;
        }
        
        //
        //  Use the currentImage.x, y, w, h rather than file offsets. The
        //  file offsets and other data represents the input to one
        //  complete animation. The image data itself is the GifImage object.
        //
        GifImage currentImage = new GifImage(currentRaster, // int[] rasters
                MIME_TYPE, // String mimeType
                getBytes(allBytes, 0, headerLength), // byte[] headerBytes
                allBytes, // byte[] all file bytes
                lastCurrent, // int blockStart
                dataBlock.offset, // int blockEnd
                currentFrame.left, // int x
                currentFrame.top, // int y
                currentFrame.width, // int width
                currentFrame.height, // int height
                logicalWidth, // int totalWidth
                logicalHeight, // int totalHeight
                currentFrame.displayTime,// long delayTime
                currentFrame.disposalMethod); // int disposalMethod
        
        // Chooses the raster handed to the next image: this image's own raster, the background
        // raster, or the unchanged current one.
        switch(currentFrame.disposalMethod) {
            case DISPOSE_DO_NOT_DISPOSE:
                currentRaster = currentImage.getRaster();
                break;
            case DISPOSE_RESTORE_TO_BACKGROUND:
                currentRaster = backgroundRaster;
                break;
            case DISPOSE_RESTORE_TO_PREVIOUS:
                break; // don't change current raster
            default:
                //  Just apply to current.
                currentRaster = currentImage.getRaster();
                break;
        }

        // Images are appended in file order, which is the order getGifImage indexes.
        imageList.add(currentImage);
        
        curPos = dataBlock.offset;
        data =
                null;
        dataBlock =
                null;
        
        return curPos;
    }
    
    /**
     * Returns a new array holding length bytes starting at start.
     */
    private byte[] getBytes(byte[] allBytes, int start, int length) {
        byte[] bytes =
                new byte[length];
        System.arraycopy(allBytes, start, bytes, 0, length);
        return bytes;
    }
    
    /**
     * offset is just past '!'; reads the label and returns the offset after the extension's
     * terminating zero sub-block.
     */
    private int processExtension(byte[] allBytes, int offset) {
        int label =
                ((int) allBytes[offset++]) & 0xFF;
        switch(label) {
            case PLAIN_TEXT_EXTENSION:
                offset = processTextExtension(allBytes, offset);
                break;
            case GRAPHIC_CONTROL_EXTENSION:
                offset = processGraphicExtension(allBytes, offset);
                break;
            case COMMENT_EXTENSION:
                offset = processCommentExtension(allBytes, offset);
                break;
            case APPLICATION_EXTENSION:
                offset = processAppExtension(allBytes, offset);
                break;
            default:
            {
                // skip any extensions we don't know about
                final DataBlock block = getBlockData(allBytes, offset);
                offset = block.offset;
                break;
            }
        }
        return offset;
    }
    
    /**
     * Sub-block contents are joined and decoded with the platform default charset.
     */
    private int processCommentExtension(byte[] allBytes, int offset) {
        DataBlock dataBlock = getBlockData(allBytes, offset);
        currentFrame.comment = new String(dataBlock.data);
        return dataBlock.offset;
    }
    
    private int processTextExtension(byte[] allBytes, int offset) {
        final int blockLen = ((int) allBytes[offset++]) & 0xff;
        //
        //  This is a 12 byte packet.
        //
        currentFrame.textGridLeft = getShortLittleEndian(allBytes, offset + 0);
        currentFrame.textGridTop = getShortLittleEndian(allBytes, offset + 4);
        currentFrame.textGridWidth = getShortLittleEndian(allBytes, offset + 4);
        currentFrame.textGridHeight = getShortLittleEndian(allBytes, offset + 4);
        // Skips the 8 bytes of grid position and size, then reads four single-byte fields before
        // the text sub-blocks.
        offset += 8;
        currentFrame.charCellWidth =
                ((int) allBytes[offset++]) & 0xff;
        currentFrame.charCellHeight =
                ((int) allBytes[offset++]) & 0xff;
        currentFrame.textForegroundColorIndex =
                ((int) allBytes[offset++]) & 0xff;
        currentFrame.textBackgroundColorIndex =
                ((int) allBytes[offset++]) & 0xff;
        DataBlock dataBlock = getBlockData(allBytes, offset);
        currentFrame.plainTextData = new String(dataBlock.data);
        //
        //  Throw it away for now.
        //
        currentFrame.plainTextData =
                null;
        return dataBlock.offset;
    }
    
    /**
     * Reads the block size byte, then the packed flags, a 16-bit delay and the transparent color
     * index.
     */
    private int processGraphicExtension(byte[] allBytes, int offset) {
        int blockSize = (int) allBytes[offset++] & 0xff;
        
        int flags = ((int) allBytes[offset + 0]) & 0xff;
        // The delay is stored in hundredths of a second and turned into milliseconds; 5 gives 50
        // and is raised to 100, 0 gives 100, and 25 stays 250.
        long displayTime =
                getShortLittleEndian(allBytes, offset + 1) * 10;
        currentFrame.displayTime = Math.max(MIN_DELAY_TIME, displayTime);
        currentFrame.transparentColorIndex =
                ((int) allBytes[offset + 3]) & 0xff;
        // For example flags 0x09 give (0x09 >> 2) = 2, restore to background.
        currentFrame.disposalMethod = (flags >> 2) & 0xff;
        currentFrame.userInputFlag = (flags & 0x01) != 0;
        currentFrame.transparentColorFlag = (flags & 0x01) != 0;
        // Skips the declared block size, so the next byte has to be the zero terminator.
        offset += blockSize;
        if(allBytes[offset] != BLOCK_TERMINATOR) {
            throw new RuntimeException(
                    "Graphic Extension block terminated by: "
                            + Integer.toHexString(((int) allBytes[offset]) & 0xff)
                            + " at offset: " + offset);
        }
        
        offset++;
        
        // Each graphic control extension adds to the total, even if two of them come before one
        // image.
        totalTime += currentFrame.displayTime;
        return offset;
    }
    
    /**
     * Reads an 8-byte identifier and a 3-byte code, then skips the application data sub-blocks;
     * none of these values is kept.
     */
    private int processAppExtension(byte[] allBytes, int offset) {
        int blockLen = ((int) allBytes[offset++]) & 0xff;
        currentFrame.appIdentifier = new String(allBytes, offset, 8);
        offset += currentFrame.appIdentifier.length();
        //
        //  These uglies are not used presently.
        //
        currentFrame.authenticationCode = new byte[3];
        System.arraycopy(allBytes, offset,
                currentFrame.authenticationCode, 0,
                currentFrame.authenticationCode.length);
        offset += currentFrame.authenticationCode.length;
        DataBlock db = getBlockData(allBytes, offset);
        currentFrame.appIdentifier = null;
        return db.offset;
    }
    
    /**
     * Reads a chain of sub-blocks, each led by a length byte, up to a zero length byte; the first
     * pass sums the lengths to size the result and the second copies them. For example 03 a b c 02
     * d e 00 gives the five bytes abcde and an offset 8 past the start.
     */
    private DataBlock getBlockData(byte[] allBytes, int offset) {
        int totalBlockSize = 0;
        //  First pass: total the sizes of all sub-blocks.
        int curOffset = offset;
        int blockSize = ((int) allBytes[curOffset++]) & 0xff;
        // The loop also stops when a sub-block would reach the end of the array; both passes use
        // the same test, so the copied total matches the allocated size.
        while(blockSize > 0 && blockSize + curOffset < allBytes.length) {
            curOffset += blockSize;
            totalBlockSize += blockSize;
            blockSize =
                    ((int) allBytes[curOffset++]) & 0xff;
        }
        //
        //  Second pass: copy the sub-block data.
        //
        byte[] data =
                new byte[totalBlockSize];
        int curByte = 0;
        blockSize =
                ((int) allBytes[offset++]) & 0xff;
        while(blockSize > 0 && blockSize + offset < allBytes.length) {
            System.arraycopy(allBytes, offset, data, curByte, blockSize);
            offset += blockSize;
            curByte += blockSize;
            blockSize =
                    ((int) allBytes[offset++]) & 0xff;
        }
        return new DataBlock(data, offset);
    }
    
    /**
     * Writes the input bytes into a GifDebug folder under the user's home directory, using the
     * name with .gif added if missing; I/O failures are ignored.
     */
    private void dumpBytes() {
        OutputStream str = null;
        try {
            File parent =
                    new File(System.getProperty("user.home") + File.separator
                            + "GifDebug");
            if(!parent.exists()) {
                parent.mkdir();
            }
            File file;
            //
            //  Write the gif name, as is if it ends '.gif', otherwise append
            //  one.
            //
            if(name.endsWith(".gif")) {
                file = new File(parent, name);
            }
            else {
                file = new File(parent, name + ".gif");
            }
            if(file.exists()) {
                file.delete();
            }
            str = new BufferedOutputStream(new FileOutputStream(file));
            str.write(imageDataBytes);
        }
        catch(IOException fnf) {
            //  Ignored, this is only a debugging aid.
        }
        finally {
            if(str != null) {
                try {
                    str.close();
                }
                catch(IOException e2) {
                    // ignored
                }
            }
        }
    }
    
    /**
     * Compares up to numBytes bytes and returns true if none differ; the range is clipped to the
     * array lengths.
     */
    private boolean equals(byte[] target, int targetOffset,
            byte[] candidate, int candidateOffset,
            int numBytes)
    {
    	//
        //  Cannot read past target or imageDataBytes buffer ends.
        //
        final int length =
                Math.min(Math.min(candidate.length - targetOffset,
                        target.length - targetOffset), numBytes);
        for(int ii = 0; ii < length;
            ii++) {
            if(target[ii + targetOffset] != candidate[ii + candidateOffset]) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Low byte first: 0x2C 0x01 gives 0x012C = 300.
     */
    private int getShortLittleEndian(byte[] rawData, int offset) {
        int b0 =
                ((int) rawData[offset]) & 0xFF;
        int b1 =
                ((int) rawData[offset + 1]) & 0xFF;
        return (b1 << 8) + b0;
    }
    
    /**
     * Packs three table bytes into 0xRRGGBB with the top byte zero; FF 80 00 gives 0xFF8000.
     */
    private int getPixel(byte[] colorTable, int index) {
        int pixel = 0;
        pixel  = ((0xFF & colorTable[index + 0]) << 8
                | ( 0xFF & colorTable[index + 1])) << 8
                | ( 0xFF & colorTable[index + 2]) ;
        return pixel;
    }
    
    /**
     * Fills width * height entries in row-major order; reuses rasterIn when given, which must then
     * hold at least that many entries, or else allocates a new array.
     */
    public static int[] fillRaster(int[] rasterIn, int width, int height,
            int pixel)
    {
        final int[] raster;
        if(rasterIn == null) {
            raster =
                    new int[width * height];
        }
        else {
            raster =
                    rasterIn;
        }
        int ii = 0;
        for(int yy = 0; yy < height; yy++) {
            for(int xx = 0; xx < width; xx++) {
                raster[ii++] = pixel;
            }
        }
        return raster;
    }
    
    public String toString() {
        final StringBuffer str =
                new StringBuffer();
        str.append("Name: " + name
                + ", GifFile.length: " + bytesLength
                + ", images: " + imageList.size());
        return str.toString();
    }
    
    /**
     * data holds the joined sub-block payload and offset is the position just past the terminating
     * zero byte.
     */
    class DataBlock
    {
        
        int    offset;
        byte[] data;
        
        public DataBlock(byte[] data, int offset) {
            this.data = data;
            this.offset = offset;
        }
    }
    
}

package com.dormelio.util.image.gif;

import com.dormelio.util.UtilDebug;
import com.dormelio.util.log.LogSupport;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Decodes a GIF87a / GIF89a file into its sub-images.
 * <pre>
 * GIF File format:
 * Header + Logical Screen Descriptor [+ Global Color Table] + Data + Trailer
 *
 * Data: [Graphic Control Ext.] + [{Graphic-Rendering Block | Special Purpose
 * Block}] +
 *
 * [Graphic Control Ext.] : Introducer = '!' [0x21] + Label = 0xF9(249) + Byte
 * size=0x04(4 other bytes) + Packed Byte + DelayTime Short (1/100 sec.) +
 * Transparent Color Index + Block Terminator (0x00)
 *
 * Application Extension - Label: 255 - Application Identifier (8 bytes) +
 * Authentication Code (3 bytes)
 *
 * Logical Screen Descriptor (7 bytes, after the 6 byte signature):
 *   Logical Screen Width     0-1
 *   Logical Screen Height    2-3
 *   Packed Fields            4
 *   Background Color Index   5
 *   Pixel Aspect Ratio       6
 *
 * Packed Field: [7] Global Color Table Flag [6-4] Color Resolution - # bits
 * (R,G,B) in original palette entry; add 1 before use [3] Sort Flag [2-0]
 * Size Of Global Color Table: the table is 3 * 2^(N+1) bytes (red, green, blue)
 *
 * Image Descriptor (after the 0x2C introducer):
 *   Image Offset From Left   0-1
 *   Image Offset From Top    2-3
 *   Image Width (pixels)     4-5
 *   Image Height (pixels)    6-7
 *   Packed Fields            8
 *
 * Packed Field: [7] Local Color Table Flag [6] Interlace [5] Sort [4,3]
 * Reserved [2-0] Local Color Table Size (3 * 2^(N+1) bytes)
 * </pre>
 */
public class GifFile {

   /**
    * MIME type
    */
   public static final String MIME_TYPE = "image/gif";

   public static final int DISPOSE_NO_DISPOSE = 0;
   public static final int DISPOSE_DO_NOT_DISPOSE = 1;
   public static final int DISPOSE_RESTORE_TO_BACKGROUND = 2;
   public static final int DISPOSE_RESTORE_TO_PREVIOUS = 3;
   /**
    * Minimum frame delay in milliseconds
    */
   public static final long MIN_DELAY_TIME = 100L;

   //--  Gif Def
   /**
    * Gif 87a Magic number
    */
   private static final byte[] GIF_MAGIC_87A =
         {0x47, 0x49, 0x46, 0x38, 0x37, 0x61}; // GIF87a

   /**
    * Gif 89a Magic number
    */
   private static final byte[] GIF_MAGIC_89A =
         {0x47, 0x49, 0x46, 0x38, 0x39, 0x61}; // GIF89a

   /**
    * Packed Byte Flags
    */
   /**
    * 1 if there is a Global Color Table
    */
   private static final int GLOBAL_COLOR_TABLE_FLAG = 0x80; // bit 7: 1 if there is a Global Color Table

   /**
    * # bits of color resolution in original: add 1
    */
   private static final int COLOR_RESOLUTION_MASK = 0x70;    // bit 4-6
   /**
    * Shift amount for the color resolution bits
    */
   private static final int COLOR_RESOLUTION_SHIFT = 4;

   private static final int SORT_FLAG = 0x08;          // bit 3: 1 if the Global Color Table is sorted
   private static final int GLOBAL_COLOR_TALBE_SIZE_MASK = 0x07;      // bit 0-2

   private static final int GLOBAL_COLOR_TABLE_SIZE_SHIFT = 0;
   private static final int HEADER_LENGTH = 12;

   /**
    * Image Separator: byte for image descr. introducer
    */
   private static final int IMAGE_SEPARATOR = 0x2C;    //  (44)  = ascii (,)
   /**
    * Extension: byte for extension introducer
    */
   private static final int EXTENSION = 0x21;    //  (33) = ascii (!)
   /**
    * End Of File: byte for trailer
    */
   public static final int END_OF_FILE = 0x3B;    //  (59) = ascii (;)
   private static final int BLOCK_TERMINATOR = 0x00;    // (0)
   /**
    * Application Extension Block
    */
   private static final int APPLICATION_EXTENSION = 0xff; //(255)
   /**
    * Comment Extension
    */
   private static final int COMMENT_EXTENSION = 0xfe; //(254)
   /**
    * Graphic Control Extension
    */
   private static final int GRAPHIC_CONTROL_EXTENSION = 0xf9; // (249)
   /**
    * Plain Text Extension
    */
   private static final int PLAIN_TEXT_EXTENSION = 0x01;     // (1)
   // end Gif Def
   //-----------------------------------------
   // FIELDS
   //-----------------------------------------
   /**
    * Raw GIF data
    */
   private byte[] imageDataBytes;
   private int bytesLength = 0;
   /**
    * Origin of the data
    */
   private String name;
   // Header
   private boolean gif87A = false;
   private boolean gif89A = false;
   private int colorResolution = 0;            // bits of color per color plane (1-8)
   private int globalBackgroundColorIndex = 0;
   private int globalColorTableLength = 0;
   private int globalColorTableOffset = 0;
   private boolean globalColorTableFlag = false;      // true if there is a global color table
   private int globalColorTableSize = 0;
   private int globalFlags = 0;                // packed flags field
   private int headerLength = 0;
   private int logicalWidth = -1;              // number of pixels in x direction
   private int logicalHeight = -1;             // number of pixels in y direction
   private int pixelAspectRatio = 0;           // aspect ratio of original image
   private boolean sortFlag = false;              // true if color table is sorted ( .. is in order of  importance)
   /**
    * Frame local data
    */
   private FrameData currentFrame = null;
   //-----------------------------------------
   //  AWT Image generation data
   //-----------------------------------------
   private int[] currentRaster = null;
   /**
    * Full logical dimension raster filled with the background color
    */
   private int[] backgroundRaster = null;
   /**
    * Pixel color of the logical global background
    */
   private int globalBackgroundPixel;
   /**
    * Color of current image background (image or global)
    */
   private int localBackgroundPixel;
   /**
    * Sub-images of the original GIF
    */
   private ArrayList imageList = new ArrayList();
   private long totalTime = 0;
   //-----------------------------------------
   // -- CONSTRUCTOR and INITIALIZATION
   //-----------------------------------------

   /**
    * Constructs a GifFile from binary data
    *
    * @param bytes The binary data
    * @param name  The binary data origin or identifier
    */
   public GifFile(byte[] bytes, String name) {

      if (UtilDebug.GIF_DECODE.show()) {
         LogSupport.message("Construct GifFile: " + name + "\n");
      }

      this.imageDataBytes = bytes;
      this.name = name;
      this.bytesLength = bytes.length;

      int offset = decodeHeader(0);
      processBlock(bytes, offset);

      // Release the raw data and the working rasters
      imageDataBytes = null;
      currentRaster = null;
      backgroundRaster = null;

   }

   public void dispose() {
      imageList.clear();
      imageList = null;
   }

   /** Write each GifImage to its own file **/
   public void emitFiles(String basePath) {
      int imageNumber = 0;
      Iterator iter = imageList.iterator();
      while (iter.hasNext()) {
         GifImage gifImage = (GifImage) iter.next();

         File gifFile = new File(basePath + ".subImage" + (imageNumber++) + ".gif");

         try {
            BufferedOutputStream out = new BufferedOutputStream(
               new FileOutputStream(gifFile));

            out.write(gifImage.getImageData());
            out.close();
         }
         catch (Exception e) {
            e.printStackTrace();
         }
      }
   }

   /**
    * Return the total number of GifImages in the GifFile
    */
   public int getImageCount() {
      return imageList.size();
   }

   /** Return the index GifImage **/
   public GifImage getGifImage(int imageIndex) {
      return (GifImage) imageList.get(imageIndex);
   }


   public boolean isGif() {
      return (gif87A || gif89A);
   }

   public int getByteCount() {
      return (getImageCount() * getWidth() * getHeight() * 4);
   }

   public boolean isGif87A() {
      return gif87A;
   }

   public boolean isGif89A() {
      return gif89A;
   }

   public int getWidth() {
      return logicalWidth;
   }

   public int getHeight() {
      return logicalHeight;
   }


   public long getTotalTime() {
      return totalTime;
   }

   //-----------------------------------------------------------
   /**
    * Header - read Gif Header and setup field variables
    * <pre>Logical Screen Descriptor: (7 bytes, after the signature)
    *      Logical Screen Width     0-1
    *      Logical Screen Height    2-3
    *      Packed Fields            4
    *      Background Color Index   5
    *      Pixel Aspect Ratio       6
    *
    * Packed Field:
    * [7] Global Color Table Flag
    * [6-4] Color Resolution - # bits (R,G,B) in original palette entry; add 1
    * before use
    * [3] Sort Flag: 1 = sorted by decreasing importance
    * [2-0] Size Of Global Color Table: the table is 3 * 2^(N+1) bytes
    * (red, green, blue)
    * </pre>
    *
    * @param offset logical offset in bytes from byte[0] to read the header from
    * @return Offset in bytes to the next data block
    */
   private int decodeHeader(int offset) {

      // Check GIF87A or GIF89 magic numbers //
      gif87A = equals(imageDataBytes, offset, GIF_MAGIC_87A, 0,
         GIF_MAGIC_87A.length);

      if ( ! gif87A) {
         gif89A = equals(imageDataBytes, offset, GIF_MAGIC_89A, 0, GIF_MAGIC_89A.length);
         if ( ! gif89A) {
            throw new RuntimeException(name + "Not a GIF87A or GIF89A file");
         }
      }
      offset += 6;

      // Read the Logical Screen Descriptor
      logicalWidth = getShortLittleEndian(imageDataBytes, offset);
      logicalHeight = getShortLittleEndian(imageDataBytes, offset + 2);
      globalFlags = imageDataBytes[offset + 4] & 0xFF;
      globalColorTableFlag = (globalFlags & GLOBAL_COLOR_TABLE_FLAG) != 0;
      globalColorTableSize = (globalFlags & GLOBAL_COLOR_TALBE_SIZE_MASK) >>
         GLOBAL_COLOR_TABLE_SIZE_SHIFT;
      sortFlag = (globalFlags & SORT_FLAG) != 0;
      colorResolution = 1 + ((globalFlags & COLOR_RESOLUTION_MASK) >>
         COLOR_RESOLUTION_SHIFT);
      globalBackgroundColorIndex = imageDataBytes[offset + 5] & 0xFF;
      pixelAspectRatio = imageDataBytes[offset + 6] & 0xFF;
      offset += 6;

      // Read the Global Color Table //
      offset++;
      if (globalColorTableFlag) {
         globalColorTableOffset = offset;
         globalColorTableLength = 3 * (1 << globalColorTableSize + 1);
         // Read the global color index and convert to pixel color //
         if (3 * globalBackgroundColorIndex < globalColorTableLength) {
            globalBackgroundPixel = getPixel(imageDataBytes,
               offset + 3 * globalBackgroundColorIndex);
         }
         else {
            globalBackgroundPixel = 0x00;
         }
         offset += globalColorTableLength;
      }
      else {
         globalColorTableLength = 0;
         globalBackgroundPixel = 0x00;
      }
      localBackgroundPixel = globalBackgroundPixel;

      if (UtilDebug.GIF_DECODE.show()) {
         LogSupport.message("\nHeader: " + name + "\n  Logical Width: " +
            logicalWidth + "\n");
         LogSupport.message("  Logical Height: " + logicalHeight + "\n");
         LogSupport.message("  Global Color Table: " + globalColorTableFlag +
            "\n");
         LogSupport.message("  Sort: " + sortFlag + "\n");
         LogSupport.message("  Color Resolution: " + colorResolution + "\n");
         LogSupport.message("  Global Background Color Index: " + globalBackgroundColorIndex +
            "\n");
         LogSupport.message("  Pixel Aspect Ratio: " + pixelAspectRatio + "\n");
         LogSupport.message("  Global Color Table Size: " + globalColorTableLength + "\n");
      }

      headerLength = offset;
      return offset;
   }

   //-----------------------------------------
   // BLOCKS
   //-----------------------------------------
   private void processBlock(byte[] bytes, int offset) {
      int startOffset = offset;
      this.currentFrame = new FrameData();
      int blockByte = bytes[offset++];
      while (offset < bytes.length) {
         switch (blockByte) {
            case BLOCK_TERMINATOR:
               break;   // Step over block terminator
            case EXTENSION:
               offset = processExtension(bytes, offset);
               break;
            case IMAGE_SEPARATOR:
               offset = processImageDescriptor(bytes, startOffset, offset);
               startOffset = offset;
               this.currentFrame = new FrameData();
               break;   // Process the descriptor // Will also process the data
            case END_OF_FILE:
               return;              // Done
            default:
               dumpBytes();
               throw new RuntimeException(name + ": Unknown Block Type: " +
                  Integer.toHexString(blockByte & 0xFF) + " at offset: "
                  + (offset - 1));
         }
         blockByte = bytes[offset++];
      }
   }

   private int processImageDescriptor(byte[] bytes, int startOffset, int offset) {
      if (UtilDebug.GIF_DECODE.show()) {
         LogSupport.message("\nProcess Image Descriptor\n");
      }
      // Read and decode: Offset from left and top in pixels 2 bytes //
      currentFrame.left = getShortLittleEndian(bytes, offset + 0);
      currentFrame.top = getShortLittleEndian(bytes, offset + 2);
      // Width and height bytes in pixels //
      currentFrame.width = getShortLittleEndian(bytes, offset + 4);
      currentFrame.height = getShortLittleEndian(bytes, offset + 6);
      offset += 8;  // left, top, width, height

      // Read Packed Flags //
      int flags = bytes[offset++] & 0xFF;

      currentFrame.colorTableFlag = ((flags & 0x80) != 0);
      currentFrame.interlaceFlag = ((flags & 0x40) != 0);
      currentFrame.sortFlag = ((flags & 0x20) != 0);
      int tableLength = (flags & 0x07);

      // Read Local Color Table (if any) //
      if (currentFrame.colorTableFlag) {
         currentFrame.colorTableOffset = offset;
         currentFrame.colorTableLength = 3 * (1 << tableLength + 1);

         // Get the background pixel color specified by the globalBackgroundColorIndex //
         if (3 * globalBackgroundColorIndex < currentFrame.colorTableLength) {
            localBackgroundPixel = getPixel(imageDataBytes, offset + 3 * globalBackgroundColorIndex);
         }
         else {
            localBackgroundPixel = globalBackgroundPixel;
         }
         offset += currentFrame.colorTableLength;
      }
      else {
         currentFrame.colorTableLength = 0;
         localBackgroundPixel = globalBackgroundPixel;
      }

      offset++;     // LZW Code Size (1 byte)
      // Read Data Byte array //
      DataBlock dataBlock = getBlockData(bytes, offset);
      byte[] imageData = dataBlock.data;

      if (UtilDebug.GIF_DECODE.show()) {
         LogSupport.message("  Left: " + currentFrame.left + "\n");
         LogSupport.message("  Top: " + currentFrame.top + "\n");
         LogSupport.message("  Width: " + currentFrame.width + "\n");
         LogSupport.message("  Height: " + currentFrame.height + "\n");
         LogSupport.message("  Local Color Flag: " + currentFrame.colorTableFlag + "\n");
         LogSupport.message("  Interlace: " + currentFrame.interlaceFlag + "\n");
         LogSupport.message("  Sort: " + currentFrame.sortFlag + "\n");
         LogSupport.message("  LocalColorTable size: " + currentFrame.colorTableLength + "\n");
         LogSupport.message("  Image Data Size: " + imageData.length + "\n");
      }

      // Re-init background raster if needed
      if (backgroundRaster == null || backgroundRaster[0] != localBackgroundPixel) {
         backgroundRaster = fillRaster(null, logicalWidth, logicalHeight, localBackgroundPixel);
      }

      boolean setInitialRaster = false;
      if (currentRaster == null) {
         setInitialRaster = true;
         currentRaster = backgroundRaster;
      }

      GifImage currentImage = new GifImage(currentRaster,
         MIME_TYPE,
         getBytes(bytes, 0, headerLength),  // header bytes
         bytes,      // full data bytes
         startOffset,    // Start offset of the GIF subimage
         dataBlock.offset,   // End of the image data
         currentFrame.left, currentFrame.top, currentFrame.width, currentFrame.height, // subimage
         logicalWidth, logicalHeight,         // logical screen
         currentFrame.displayTime,
         currentFrame.disposalMethod);

      //----------------------------
      // Establish disposal technique
      //  -----------------------
      switch (currentFrame.disposalMethod) {
         case DISPOSE_NO_DISPOSE:     // 0
         case DISPOSE_DO_NOT_DISPOSE:      // 1
            currentRaster = currentImage.getRaster();
            break;
         case DISPOSE_RESTORE_TO_BACKGROUND:   // 2
            currentRaster = backgroundRaster;
            break;
         case DISPOSE_RESTORE_TO_PREVIOUS:               // 3
            break;
         default:       // 4-7 not used/defined
            currentRaster = currentImage.getRaster();
            break;
      }
      //----------------------------
      imageList.add(currentImage);

      offset = dataBlock.offset;

      imageData = null;
      dataBlock = null;
      return offset;
   }

   private byte[] getBytes(byte[] bytes, int offset, int length) {
      byte[] result = new byte[length];
      System.arraycopy(bytes, offset, result, 0, length);
      return result;
   }

   private int processExtension(byte[] bytes, int offset) {
      int extensionType = bytes[offset++] & 0xFF;
      switch (extensionType) {
         case PLAIN_TEXT_EXTENSION:         // (1)
            offset = processTextExtension(bytes, offset);
            break;
         case GRAPHIC_CONTROL_EXTENSION: // (249)
            offset = processGraphicExtension(bytes, offset);
            break;
         case COMMENT_EXTENSION:       // (254)
            offset = processCommentExtension(bytes, offset);
            break;
         case APPLICATION_EXTENSION:   // (255)
            offset = processAppExtension(bytes, offset);
            break;
         default: // skip unknown extensions
            DataBlock dataBlock = getBlockData(bytes, offset);
            offset = dataBlock.offset;
      }
      return offset;
   }

   private int processCommentExtension(byte[] bytes, int offset) {
      if (UtilDebug.GIF_DECODE.show()) {
         LogSupport.message("\nProcess Comment Extension\n");
      }
      DataBlock dataBlock = getBlockData(bytes, offset);
      currentFrame.comment = new String(dataBlock.data);
      if (UtilDebug.GIF_DECODE.show()) {
         LogSupport.message("  Comment: \"" + currentFrame.comment + "\"\n");
      }
      return dataBlock.offset;
   }

   //------------------
   // Plain Text Block
   //------------------
   private int processTextExtension(byte[] bytes, int offset) {
      if (UtilDebug.GIF_DECODE.show()) {
         LogSupport.message("\nProcess Plain Text Extension\n");
      }
      int blockLen = bytes[offset++] & 0xFF;   // block length

      currentFrame.textGridLeft = getShortLittleEndian(bytes, offset + 0);
      currentFrame.textGridTop = getShortLittleEndian(bytes, offset + 2);
      currentFrame.textGridWidth = getShortLittleEndian(bytes, offset + 4);
      currentFrame.textGridHeight = getShortLittleEndian(bytes, offset + 6);

      offset += 8;

      currentFrame.charCellWidth = bytes[offset++] & 0xFF;
      currentFrame.charCellHeight = bytes[offset++] & 0xFF;
      currentFrame.textForegroundColorIndex = bytes[offset++] & 0xFF;
      currentFrame.textBackgroundColorIndex = bytes[offset++] & 0xFF;

      DataBlock dataBlock = getBlockData(bytes, offset);
      currentFrame.plainTextData = new String(dataBlock.data);

      if (UtilDebug.GIF_DECODE.show()) {
         LogSupport.message("  Text Grid Left: " + currentFrame.textGridLeft + "\n");
         LogSupport.message("  Text Grid Top: " + currentFrame.textGridTop + "\n");
         LogSupport.message("  Text Grid Width: " + currentFrame.textGridWidth + "\n");
         LogSupport.message("  Text Grid Height: " + currentFrame.textGridHeight + "\n");
         LogSupport.message("  Char Cell Width: " + currentFrame.charCellWidth + "\n");
         LogSupport.message("  Char Cell Height: " + currentFrame.charCellHeight + "\n");
         LogSupport.message("  Text Foreground Color Index: " + currentFrame.textForegroundColorIndex + "\n");
         LogSupport.message("  Text Background Color Index: " + currentFrame.textBackgroundColorIndex + "\n");
         LogSupport.message("  Text: \"" + currentFrame.plainTextData + "\"\n");
      }
      if ( ! UtilDebug.GIF_DATA.show()) {
         currentFrame.plainTextData = null;
      }
      return dataBlock.offset;
   }

   private int processGraphicExtension(byte[] bytes, int offset) {
      if (UtilDebug.GIF_DECODE.show()) {
         LogSupport.message("\nProcess Graphic  Extension\n");
      }
      int blockSize = bytes[offset++] & 0xFF;

      int flags = bytes[offset + 0] & 0xFF;
      // Delay time is expressed in 1/100 of a second units  //
      currentFrame.displayTime = Math.max(MIN_DELAY_TIME, getShortLittleEndian(bytes, offset + 1) * 10);
      currentFrame.transparentColorIndex = bytes[offset + 3] & 0xFF;

      currentFrame.disposalMethod = (flags >> 2) & 0xFF;
      currentFrame.userInputFlag = ((flags & 0x01) != 0);
      currentFrame.transparentColorFlag = ((flags & 0x01) != 0);
      offset += blockSize;
      if (bytes[offset] != BLOCK_TERMINATOR) {
         throw new RuntimeException("Graphic Extension block " +
            "terminated by: " + Integer.toHexString(bytes[offset]
            & 0xFF) + " at offset: " + offset);
      }
      offset++;
      totalTime += currentFrame.displayTime;

      if (UtilDebug.GIF_DECODE.show()) {
         LogSupport.message("  DelayTime: " + currentFrame.displayTime + "\n");
         LogSupport.message("  Transparent Color Index: " + currentFrame.transparentColorIndex + "\n");
         LogSupport.message("  Disposal Method: " + currentFrame.disposalMethod + "\n");
         LogSupport.message("  User Input Flag: " + currentFrame.userInputFlag + "\n");
         LogSupport.message("  Transparent Color Flag: " + currentFrame.transparentColorFlag + "\n");
      }
      return offset;
   }

   private int processAppExtension(byte[] bytes, int offset) {
      if (UtilDebug.GIF_DECODE.show()) {
         LogSupport.message("\nProcess Application Extension\n");
      }
      int blockSize = bytes[offset++] & 0xFF;   // block length

      currentFrame.appIdentifier = new String(bytes, offset, 8);
      offset += currentFrame.appIdentifier.length();
      currentFrame.authenticationCode = new byte[3];
      System.arraycopy(bytes, offset, currentFrame.authenticationCode, 0,
         currentFrame.authenticationCode.length);
      offset += currentFrame.authenticationCode.length;

      DataBlock dataBlock = getBlockData(bytes, offset);

      if (UtilDebug.GIF_DECODE.show()) {
         LogSupport.message("  Application Identifier: " + currentFrame.appIdentifier + "\n");
         LogSupport.message("  App Authentication: " + new String(currentFrame.authenticationCode) + "\n");
      }
      else {
         currentFrame.appIdentifier = null;
      }
      return dataBlock.offset;
   }

   /**
    * Extract next sub-block data from GIF file for blocks in the format: [Block
    * Length][Data o,o,o ...(^255)][Block Length=0 (end)]
    */
   private DataBlock getBlockData(byte[] bytes, int offset) {
      // Calculate the total size of the block(s)
      int blockLen = bytes[offset++] & 0xFF;
      int totalLength = 0;
      int initialOffset = offset - 1;
      while (blockLen != BLOCK_TERMINATOR &&
         blockLen + offset < bytes.length) {
         offset += blockLen;
         totalLength += blockLen;
         blockLen = bytes[offset++] & 0xFF;
      }

      // Allocate the buffer and step through the blocks again
      // Copy the data to the buffer
      byte[] data = new byte[totalLength];
      offset = initialOffset;
      int blockIndex = 0;
      blockLen = bytes[offset++] & 0xFF;
      while (blockLen != BLOCK_TERMINATOR
         && blockLen + offset < bytes.length) {
         System.arraycopy(bytes, offset, data, blockIndex, blockLen);
         offset += blockLen;
         blockIndex += blockLen;
         blockLen = bytes[offset++] & 0xFF;
      }
      return new DataBlock(data, offset);
   }

   /**
    * Write the raw GIF bytes to a file in the "GifDebug" folder of the user's home directory
    */
   private void dumpBytes() {
      OutputStream out = null;
      try {
         File folder = new File(System.getProperty("user.home") +
            File.separator + "GifDebug");
         if ( ! folder.exists()) {
            folder.mkdir();
         }
         File outFile;
         if (name.endsWith(".gif")) {
            outFile = new File(folder, name);
         }
         else {
            outFile = new File(folder, name + ".gif");
         }
         if (outFile.exists()) {
            outFile.delete();
         }
         out = new BufferedOutputStream(new FileOutputStream(outFile));
         out.write(imageDataBytes);

      }
      catch (IOException e) {
      }
      finally {
         if (out != null) {
            try {
               out.close();
            }
            catch (IOException e) {
               // Too bad
            }
         }
      }
   }

   //-----------------------------------------------
   // Utilities
   //-----------------------------------------------
   private boolean equals(byte[] first,
                          int firstOffset,
                          byte[] second,
                          int secondOffset,
                          int length) {
      int len = Math.min(Math.min(second.length - firstOffset, first.length - firstOffset), length);
      for (int i = 0; i < len; i++) {
         if (first[i + firstOffset] != second[i + secondOffset]) {
            return false;
         }
      }
      return true;
   }

   /**
    * Intel little endian representation of 16 bit short integer byte pair
    */
   private int getShortLittleEndian(byte[] bytes, int offset) {
      int byte0 = bytes[offset] & 0xFF;
      int byte1 = bytes[offset + 1] & 0xFF;
      return (byte1 << 8) + byte0;
   }

   private int getPixel(byte[] table, int offset) {
      int pixel = 0;
      pixel = (0xFF & table[offset]);
      pixel <<= 8;
      pixel |= (0xFF & table[offset + 1]);
      pixel <<= 8;
      pixel |= (0xFF & table[offset + 2]);
      return pixel;
   }

   /** Fill the raster with solid color pixels **/
   public static int[] fillRaster(int[] rasterIn,
                                  int width,
                                  int height,
                                  int pixel) {
      int[] raster;

      // Create array if needed //
      if (rasterIn == null) {
         raster = new int[width * height];
      }
      else {
         raster = rasterIn;
      }

      // Fill with color //
      int rasterIndex = 0;
      for (int y = 0; y < height; y++) {
         for (int x = 0; x < width; x++) {
            raster[rasterIndex++] = pixel;
         }
      }
      return raster;
   }

   //-----------------------------------------------
   // Helper classes
   //-----------------------------------------------
   class DataBlock {
      int offset;
      byte[] data;

      public DataBlock(byte[] data, int offset) {
         this.data = data;
         this.offset = offset;
      }
   }

   /**
    *  All data related to a complete frame
    *  (derived from imageDataBytes)
    */
   class FrameData {
      String appIdentifier = null;
      byte[] authenticationCode = null;
      private int charCellHeight = 0;
      private int charCellWidth = 0;
      boolean colorTableFlag = false;    // true if there is a local color table
      int colorTableLength = 0;
      int colorTableOffset = 0;
      String comment = null;
      long displayTime = 0;      // Delay time in milliseconds
      int disposalMethod = 0;
      int height = 0;
      int imageByteLength = 0;
      int imageByteOffset = 0;
      boolean interlaceFlag = false;
      int left = 0;
      boolean localColorTableFlag = false;
      private String plainTextData = null;
      boolean sortFlag = false;          // true if color table is sorted ( .. is in order of  importance)
      private int textGridHeight = 0;
      private int textGridLeft = 0;
      private int textGridTop = 0;
      private int textGridWidth = 0;
      private int textBackgroundColorIndex = 0;
      private int textForegroundColorIndex = 0;
      int top = 0;
      boolean transparentColorFlag = false;
      int transparentColorIndex = 0;
      boolean userInputFlag = false;
      int width = 0;
   }

   /**
    * Short form string
    */
   @Override
   public String toString() {
      StringBuffer str = new StringBuffer();
      str.append("Name: " + name + ", GifFile.length: " +
         bytesLength + ", images: " + imageList.size());
      return str.toString();
   }

}

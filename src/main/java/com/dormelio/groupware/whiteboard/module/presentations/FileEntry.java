package com.dormelio.groupware.whiteboard.module.presentations;

import com.dormelio.compatibility.Utils;
import com.dormelio.gui.imageLoading.ImageUtilities;
import com.dormelio.util.Debug;

import java.awt.Image;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

/**
 * Object that stores information about an individual file in the presentation.
 */
class FileEntry
{
  /** Factory object that encapsulates creation of FileEntry instances. */
  static class Factory
  {
    /**
     * Make a new FileEntry instance.
     *
     * @param   slideIndex  Index of some slide in the full presentation.
     * @param   containingDirectory     Directory where individual slides
     *                                  can be found.
     * @param   prefix      Known prefix of all slide image file names.
     * @param   mimeType    Known MIME type string of the file (image) type.
     * @param   progress    Record whose cancelled flag will be polled to allow
     *                      the user to halt the operation as needed; or
     *                      {@code null} if no progress feedback is needed.
     */
    FileEntry make(int slideIndex, String containingDirectory, String prefix,
        String mimeType, PowerPointImport.PowerPointLoadDialog progress)
    {
      return new FileEntry(slideIndex, containingDirectory, prefix, mimeType,
          progress);
    }
  }

  // File Encoding Info
  String fileName;          // File Name

  String mimeType;          // MIME Type String

  String suffix;

  long fileLength;        // Raw File Length

  boolean emitted = false;

  private byte[] fileData = null;    // Encoded data from file

  private Image fileImage = null;    // Image for file.

  private int[] imageArray;

  private int height = 0;

  private int width = 0;

  private Long checksum = null;

  private int refCount = 1;

  private PowerPointImport.PowerPointLoadDialog progress = null;

  /**
   * Constructor
   *
   * @param   slideIndex  Index of some slide in the full presentation.
   * @param   containingDirectory     Directory where individual slides
   *                                  can be found.
   * @param   prefix      Known prefix of all slide image file names.
   * @param   mimeType    Known MIME type string of the file (image) type.
   * @param   progress    Record whose cancelled flag will be polled to allow
   *                      the user to halt the operation as needed; or
   *                      {@code null} if no progress feedback is needed.
   */
  public FileEntry(int slideIndex, String containingDirectory, String prefix,
      String mimeType, PowerPointImport.PowerPointLoadDialog progress)
  {
    this.mimeType = mimeType;
    // Only "image/png" gives ".png". Every other type is looked for as ".jpg", for example prefix
    // "slide" and index 3 give "slide3.jpg".
    suffix = mimeType.equals("image/png") ? ".png" : ".jpg";
    File file = new File(containingDirectory, prefix + slideIndex + suffix);
    fileName = file.toString();
    this.progress = progress;

    if (file != null && file.isFile() && file.exists()) {
      fileLength = file.length();
    }
    else {
      // A value of -1 marks a missing file. readData then returns false and isEmpty returns true.
      fileLength = -1;
    }
  }

  public String getContainingDir()
  {
    if (fileName == null) {
      return null;
    }
    return new File(fileName).getParent();
  }

  public void addRef()
  {
    refCount++;
  }

  public int getNumRefs()
  {
    return refCount;
  }

  public long getWeightedLength()
  {
    if (emitted) {
      return 0;
    }
    else if (refCount <= 1) {
      return fileLength;
    }
    // The size is split across the entries that share this file, for example 9000 bytes with 3
    // refs gives 3000. An entry already emitted weighs 0.
    return fileLength / refCount;
  }

  public boolean readData()
  {
    FileInputStream fis = null;

    // The data is read at most once while it is held. A zero-length file reads nothing but still
    // counts as success.
    if (fileLength > 0 && fileData == null) {
      checksum = null;
      fileData = new byte[(int) fileLength];

      try {
        fis = new FileInputStream(fileName);
        // A single read call must return the whole file. Otherwise the length is set to -1, which
        // makes readData fail and isEmpty true.
        if (fileLength != fis.read(fileData)) {
          Debug.error(this, "readData", "File short read error: " + fileName +
              ", should read: " + fileLength);
          fileLength = -1;
          fileData = null;
        }
      }
      catch (IOException ex) {
        Debug.exception(this, "readData", ex, false, "File read error: " +
            fileName);
        fileLength = -1;
        fileData = null;
      }
      finally {
        if (fis != null) {
          try {
            fis.close();
          }
          catch (IOException ex) {
            // ignore it
          }
        }
      }
    }
    return fileLength >= 0;
  }

  public byte[] getData()
  {
    readData();
    return fileData;
  }

  /**
   * The next getData call reads the file again. The cached checksum and image are kept.
   */
  public void forgetData()
  {
    fileData = null;
  }

  public Long getEncodingChecksum()
  {
    // The checksum is computed once and cached. An entry with no data gets 0.
    if (checksum == null) {
      readData();
      if (fileData != null) {
        CRC32 crc = new CRC32();
        crc.update(fileData);
        checksum = new Long(crc.getValue());
      }
      else {
        // just make something up.
        checksum = new Long(0);
      }
    }
    return checksum;
  }

  public Image getImage()
  {
    if (fileImage == null) {
      readData();
      if (fileData != null && fileData.length > 0) {
        try {
          fileImage = ImageIO.read(new ByteArrayInputStream(fileData));
        }
        catch (IOException iox) {
          // If the image cannot be loaded, we must report an IO exception that
          // we cannot skip over when loading the module.  The user must be made
          // aware of the fact that their content is not valid.
          Debug.exception(this, "getImage", iox, true,
              "I/O error converting content of " + fileName);
          throw new RuntimeException("Presentation image failed to load: " +
              new File(fileName).getName() + "\n" + iox, iox);
        }
        // Cancellation is polled after decoding, before waiting for the image to complete.
        if (progress != null) {
          progress.checkCancelled();
        }
        if (!Utils.waitForImage(fileImage)) {
          if (progress != null) {
            progress.checkCancelled();
          }
          throw new RuntimeException(
              "Presentation image failed to load.\n" +
              new File(fileName).getName() + "\n" + mimeType);
        }
        height = fileImage.getHeight(null);
        width = fileImage.getWidth(null);
      }
    }

    return fileImage;
  }

  public byte[] getScaledImage(int w, int h)
  {
    byte[] encoding = null;
    Image scaledImage;

    getImage();
    // When the requested size matches the original, the file's own encoded bytes are returned
    // without re-encoding.
    if (width == w && height == h) {
      return getData();
    }

    scaledImage = fileImage.getScaledInstance(w, h, Image.SCALE_AREA_AVERAGING);
    if (mimeType.equals("image/png")) {
      // PNG is written at compression level 9 and JPEG at quality 75. Any other MIME type throws,
      // even though the constructor accepts it.
      encoding = ImageUtilities.createPNGImage(scaledImage, 9);
    }
    else if (mimeType.equals("image/jpeg")) {
      encoding = ImageUtilities.createJPEGImage(scaledImage, 75);
    }
    else {
      throw new RuntimeException("Unsupported image encoding: " + mimeType);
    }

    return encoding;
  }

  int[] getImageArray()
  {
    getImage();
    int imgW = getWidth();
    int imgH = getHeight();

    // The array holds one ARGB int per pixel with a row stride of the image width. If grabbing
    // fails, the array comes back all zeros.
    imageArray = new int[imgW * imgH];
    try {
      PixelGrabber imagegrabber = new PixelGrabber(getImage(), 0, 0, imgW, imgH,
          imageArray, 0, imgW);
      imagegrabber.grabPixels();
    }
    catch (Exception ex) {
      Debug.message(this, "getImageArray", "Exception: " + ex.getMessage());
    }
    return imageArray;
  }

  public int getWidth()
  {
    getImage();
    return width;
  }

  public int getHeight()
  {
    getImage();
    return height;
  }

  public boolean isEmpty()
  {
    // This is true both for a missing file (-1) and for a zero-length file.
    return fileLength < 1;
  }

  public String toString()
  {
    return getClass().getName() + "[ name=" + fileName + ",type=" + mimeType +
        ",len=" + fileLength + ",w=" + width + ",h=" + height + ",img=" +
        fileImage + ",datalen=" + (fileData == null ? -1 : fileData.length) +
        ",imgLen=" + (imageArray == null ? -1 : imageArray.length) + " ]";
  }

  public void dispose()
  {
    // This is reference counted: the count starts at 1 and each addRef needs a matching dispose.
    // Data is freed only on the last dispose.
    refCount--;
    if (refCount > 0) {
      return;
    }

    fileData = null;
    if (fileImage != null) {
      fileImage.flush();
    }
    fileImage = null;
    imageArray = null;
  }
}

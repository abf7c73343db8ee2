package com.dormelio.util.image;

import com.dormelio.util.log.LogSupport;

import java.awt.Image;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * This class provides methods with which to write image data from a
 * <i>java.awt.Image</i> to a PNG file.
 * <p>
 * Images can be written either through the static method
 * {@link #writePNG(String, Image)} or by constructing an instance with
 * {@link #ImageFile(java.awt.Image)} and calling {@link #writePNG(String)}.
 * When an empty name is given, a numbered file name is generated from
 * the prefix set with {@link #setImageName(String)}.
 * <p>
 * The class uses PNG encoding; relative names are written to the
 * current working directory.
 */

public class ImageFile
{
    private Image image;
    private static String staticImageName = "ImageFile";
    /**
     * Shared by all instances and by the static writer, so numbering continues across every
     * caller.
     */
    private static int staticImageNumber = 1;

    /**
     * Constructor to save <i>image</i> for later saving to the
     * file-system.
     * 
     * @param image the image to save
     */
    public ImageFile(Image image)
    {
        this.image = image;
    }

    /**
     * Sets the image name prefix to use for image dumping when no name
     * is given.  This name is static and shared by all instances.
     * 
     * @param name the base file name of the archived file which is
     *            generated from a call to {@link #writePNG(String)}
     */
    public static void setImageName(String name)
    {
        staticImageName = name;
    }

    /**
     * Saves image to file with indicated name of type PNG.
     * 
     * @param name the base file name of the archived file which is
     *            generated from a call to {@link #writePNG(String)}
     */
    public void writePNG(String name)
    {
        writePNG(name, image);
    }

    /**
     * Saves an image to file with indicated name of type PNG.
     *
     * @param name file name prefix for saved files
     * @param image image data to save to a file
     */
    public static void writePNG(String name, Image image)
    {
        // An empty name produces "ImageFile.1.png", then "ImageFile.2.png", and so on. The counter
        // advances only in this case. ".png" is always appended, so "shot.png" becomes
        // "shot.png.png". A null name throws NullPointerException.
        String imageFile = (name.equals("")) ? staticImageName + "." + staticImageNumber++ + ".png" : name
                + ".png";
        PngEncoder png = new PngEncoder(image, false, 0, 9);
        try {
            FileOutputStream fos = new FileOutputStream(imageFile);
            // The whole PNG is encoded in memory before anything is written.
            fos.write(png.pngEncode());
            fos.close();
        } catch (IOException ie) {
            // On failure the error is logged and the success message is skipped.
            LogSupport.exception(ImageFile.class, "writePNG", ie, true);
            return;
        }
        LogSupport.message("Writing file: " + imageFile);
    }
}

package com.dormelio.util.imageLoading;

import com.dormelio.util.Debug;
import com.dormelio.util.image.PngEncoder;

import java.awt.Image;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * <code>ImageFile</code> writes an image out as a PNG file.
 */
public class ImageFile
{
    /**
     * Constructor for ImageFile.
     *
     * @param  image   The image to write as a PNG file
     */
    public ImageFile(Image image)
    {
        this.image = image;
    }

    /**
     * Set the abstract image name, to be used when writing files.
     *
     * @param  imageName   name of image (without extension!)
     */
    static public void setImageName(String imageName)
    {
        staticImageName = imageName;
    }

    /**
     * Write image as a PNG file named fileName.png, or
     * staticImageName.staticImageNumber.png if fileName is empty.
     */
    public void writePNG(String fileName)
    {
        ImageFile.writePNG(fileName, image);
    }

    /**
     * Write image as a PNG file named fileName.png, or
     * staticImageName.staticImageNumber.png if fileName is empty.
     */
    static public void writePNG(String fileName, Image image)
    {
        String saveFileName;

        // Each write with an empty name takes the next number from a counter shared by all
        // instances, e.g. ImageFile.1.png, then ImageFile.2.png.
        if (fileName.equals(""))
            saveFileName = staticImageName + "." + (staticImageNumber++) +
                ".png";
        else
            saveFileName = fileName + ".png";

        try
        {
            PngEncoder png = new PngEncoder(image, false, 0, 9);
            FileOutputStream fos = new FileOutputStream(saveFileName);

            fos.write(png.pngEncode());
            fos.close();
        } catch (IOException ie)
        {
            // The Class is looked up by name once and cached in imageFileClass for later failures;
            // after reporting, the method returns without the success message.
            Debug.exception(imageFileClass == null
                    ? (imageFileClass =
                        loadClass("com.dormelio.util.imageLoading.ImageFile"))
                    : imageFileClass, "writePNG",
                    ie, true);
            return;
        }
        Debug.message("Writing file: " + saveFileName);
    }
    static Class imageFileClass;

    /**
     * Turns ClassNotFoundException into an unchecked NoClassDefFoundError, so callers need no try
     * block.
     */
    static Class loadClass(String className)
    {
        try
        {
            return Class.forName(className);
        } catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    static private String staticImageName = "ImageFile";
    static private int staticImageNumber = 1;
    private Image image;
}

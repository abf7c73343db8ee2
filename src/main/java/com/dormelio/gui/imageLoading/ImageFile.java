package com.dormelio.gui.imageLoading;

import com.dormelio.util.Debug;

import com.dormelio.util.image.PngEncoder;
import java.awt.Image;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The ImageFile class saves a java.awt.Image instance to a file.
 */
public class ImageFile
{
	// Our internal image buffer.

	private Image image;

	private static String staticImageName = "ImageFile";

	/**
	 * Shared by all calls and never reset, including by setImageName.
	 */
	private static int staticImageNumber = 1;

	/**
	 * Create a new ImageFile from the supplied AWT-specific Image object.
	 * 
	 * @param image
	 *            Standard AWT image.
	 */
	public ImageFile(java.awt.Image image)
	{
		this.image = image;
	}

	public static void setImageName(String name)
	{
		staticImageName = name;
	}

	/**
	 * Write an image as a PNG file.
	 * 
	 * @param filename
	 *            Name of the PNG file to write to, without the extension.
	 */
	public void writePNG(String filename)
	{
		writePNG(filename, image);
	}

	public static void writePNG(String filename, Image image)
	{
		// An empty filename yields "ImageFile.1.png", "ImageFile.2.png" and so on. Otherwise
		// ".png" is appended, so pass the name without its extension.
		String imageFile = (filename.equals("")) ? staticImageName + "." + (staticImageNumber++) + ".png" : filename + ".png";

		// Create the encoder to do the work
		PngEncoder png = new PngEncoder(image, false, 0, 9);

		// Write the file
		try
		{
			FileOutputStream fos = new FileOutputStream(imageFile);
			fos.write(png.pngEncode());
			fos.close();
		}
		catch (IOException ie)
		{
			Debug.exception(ImageFile.class, "writePNG", ie, true);
			return;
		}

		// Reached only when the write succeeded.
		Debug.message("Writing file: " + imageFile);
	}
}

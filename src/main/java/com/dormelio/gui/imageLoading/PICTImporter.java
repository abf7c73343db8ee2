/*
 * Detects PICT images by MIME type and converts PICT data, read from a file or passed in as bytes,
 * into AWT Images through the shared PICTHelper. Every convertPICT call checks isSupported first,
 * so conversion is only attempted on the Macintosh platform with QuickTime 6.2 or later. Any
 * failure during conversion yields null instead of an exception. padHeader prepends 512 zero bytes
 * to raw PICT data, and main is a command-line check that shows each converted file in a window.
 */
package com.dormelio.gui.imageLoading;

import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.image.ImageMimeUtilities;

import java.awt.Dimension;
import java.awt.Image;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;

public class PICTImporter
{
    private static final String PICT_MIME_TYPE = "image/pict";
    private static final String XPICT_MIME_TYPE = "image/x-pict";
    
    public static boolean isSupported()
    {
        // Other platforms return false without touching PICTHelper or any QuickTime class.
        if (Platform.getPlatform() == Platform.PLATFORM_MACINTOSH)
        {
            try
            {
                // The first call creates the helper, which opens a QuickTime session; if that
                // creation failed, this stays null on every later call.
                PICTHelper importer = PICTHelper.getInstance();
                if (importer == null)
                {
                	return false;
                }
                return importer.checkVersion();
            }
            catch (Throwable t)
            {
            	// Throwable is caught so that errors as well as exceptions, such as a failure to
            	// load the QuickTime classes, also give false.
            	Debug.exception(PICTImporter.class, "isSupported", t, true);
            	return false;
            }
        }
        return false;
    }

    public static boolean isPICT(String mimeType)
    {
        if(mimeType == null)
        {
            return false;
        }
        // The type goes through getRawImageMimeType first, and both PICT spellings then match
        // case-insensitively, so IMAGE/PICT is accepted.
        String type = ImageMimeUtilities.getRawImageMimeType(mimeType);

        if(type.equalsIgnoreCase(PICT_MIME_TYPE))
        {
            return true;
        }

        if(type.equalsIgnoreCase(XPICT_MIME_TYPE))
        {
            return true;
        }

        return false;
    }

    public static boolean isPICT(File f)
    {
        // The type comes from Platform.getMimeType, and a null result is handled by the String
        // overload, which returns false.
        return isPICT(Platform.getMimeType(f));
    }

    public static Image loadPICT(File f)
    throws IOException
    {
        // Read errors propagate as IOException, while conversion failures give null.
        byte[] data = readFileData(f);
        return convertPICT(data);
    }

    public static Image loadPICT(File f, Dimension size)
    throws IOException
    {
        byte[] data = readFileData(f);
        return convertPICT(data, size);
    }

    public static Image convertPICT(byte[] data)
    {
        Image result = null;
        // Null data, an unsupported platform, a missing helper and any error during conversion all
        // give null.
        if (data != null && isSupported())
    	{
            PICTHelper importer = PICTHelper.getInstance();
            if (importer != null)
            {
                try
                {
                    result = importer.convertToImage(data);
                }
                catch (Throwable ignored) {}
            }
        }

        return result;
    }

    public static Image convertPICT(byte[] data, Dimension size)
    {
        Image result = null;
        // Works like convertPICT(byte[]) except that the helper scales the picture to fit inside
        // size; a null size keeps the natural size.
        if (data != null && isSupported())
    	{
            PICTHelper importer = PICTHelper.getInstance();
            if (importer != null)
            {
                try
                {
                    result = importer.convertToImage(data, size);
                }
                catch (Throwable ignored) {}
            }
        }

        return result;
    }

    public static byte[] padHeader(byte[] data)
    {
        if (data == null)
            return null;

        // The first 512 bytes stay zero and the data follows them, so 1000 input bytes give a
        // 1512-byte array with the data starting at index 512.
        byte[] result = new byte[data.length + 512];
        java.util.Arrays.fill(result, 0, 512, (byte)0);
        System.arraycopy(data, 0, result, 512, data.length);

        return result;
    }

    private static byte[] readFileData(File f)
    throws IOException
    {
        byte[] pictData = null;

        InputStream input = null;
        ByteArrayOutputStream output = null;
        try
        {
            byte[] buf = new byte[4096];
            int bytesRead;

            input = new BufferedInputStream(new FileInputStream(f));
            // The file length only sets the starting capacity, and the buffer still grows if more
            // bytes are read.
            output = new ByteArrayOutputStream((int)f.length());

            while (true)
            {
                bytesRead = 0;
                try
                {
                    // read returns -1 at end of stream, which stops the loop; a count of zero
                    // writes nothing and the loop reads again.
                    bytesRead = input.read(buf, 0, buf.length);
                }
                catch (EOFException _e)
                {
                    // An EOFException is ignored and reading goes on.
                    continue;
                }
                if (bytesRead < 0)
                    break;
                if (bytesRead > 0)
                    output.write(buf, 0, bytesRead);
            }
            output.flush();
            pictData = output.toByteArray();

        }
        finally
        {
            // Only the file stream needs closing, and a close failure is ignored so that it cannot
            // replace the result or an earlier exception.
            if (input != null)
            {
                try { input.close(); } catch (Throwable ignored) {}
            }
        }

        return pictData;
    }

    public static void main(String[] args)
    {
        if (!isSupported())
        {
            System.err.println("Not supported.");
            return;
        }

        // Printing the helper shows the QuickTime version through PICTHelper.toString.
        System.err.println("Testing: " + PICTHelper.getInstance());

        for (int i = 0; i < args.length; i++)
        {
            Image img;
            Image imgBig;
            
            byte[] pictData = null;
            try
            {
                File f = new File(args[i]);
                // Non-files are reported and skipped, and any other error for one argument is
                // printed before the loop moves on to the next.
                if (!f.isFile())
                {
                    System.err.println("Not a file: " + args[i]);
                    continue;
                }

                pictData = readFileData(f);

                if (pictData != null)
                {
                    img = convertPICT(pictData);
                    // Each file is converted twice: once at natural size and once scaled to fit
                    // 1024x768.
                    imgBig = convertPICT(pictData, new Dimension(1024, 768));
                }
                else
                {
                    img = null;
                    imgBig = null;
                }

                if (img != null)
                {
                    System.err.println(f + " " + img.getWidth(null) + "x" + img.getHeight(null));
                    // The window is built in a Runnable handed to Debug.swingInvokeLater. init
                    // stores the image and file in the Runnable's own fields and returns it, so it
                    // can be passed in a single expression.
                    Debug.swingInvokeLater(new Runnable()
                    {
                    	Image img;
                    	File file;
                    	
                    	public Runnable init(Image img, File f)
                    	{
                    		this.img = img;
                    		file = f;
                    		return this;
                    	}
                    	
                        public void run()
                        {
                        	try
                        	{
                        		JFrame f = new JFrame("Image: " + file);
                        		// The frame is sized to the image plus a 24-pixel margin in each
                        		// direction.
                        		f.setSize(img.getWidth(null) + 24, img.getHeight(null) + 24);
                        		f.getContentPane().add(new JLabel(new ImageIcon(img)));
                        		f.setVisible(true);
                        	}
                        	catch (Throwable t)
                        	{
                        		t.printStackTrace();
                        	}
                        }
                    }.init(img, f));
                }
                if (imgBig != null)
                {
                    System.err.println(f + " " + imgBig.getWidth(null) + "x" + imgBig.getHeight(null));
                    Debug.swingInvokeLater(new Runnable()
                    {
                    	Image img;
                    	File file;
                    	
                    	public Runnable init(Image img, File f)
                    	{
                    		this.img = img;
                    		file = f;
                    		return this;
                    	}
                    	
                        public void run()
                        {
                        	try
                        	{
                        		JFrame f = new JFrame("Scaled Image: " + file);
                        		f.getContentPane().add(new JLabel(new ImageIcon(img)));
                        		// pack sizes this frame from the label's preferred size instead of
                        		// using a fixed margin.
                        		f.pack();
                        		f.setVisible(true);
                        	}
                        	catch (Throwable t)
                        	{
                        		t.printStackTrace();
                        	}
                        }
                    }.init(imgBig, f));
                }
            }
            catch (Throwable t)
            {
                System.err.println("Error processing file " + args[i]);
                t.printStackTrace();
            }
        }
    }
}

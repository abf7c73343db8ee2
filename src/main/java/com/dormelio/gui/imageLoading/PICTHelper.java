/*
 * Wraps QuickTime for Java to turn PICT bytes into AWT Images. A single, lazily created instance
 * reads the QuickTime version once when it is constructed. Callers check checkVersion and then
 * call convertToImage, which renders the picture at its natural bounds or scales it to fit a
 * requested size. Every QuickTime call runs between QTSession.open and a QTSession.close in a
 * finally block, so no session is left open when a method returns or throws.
 */
package com.dormelio.gui.imageLoading;

import com.dormelio.util.Debug;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;

import quicktime.QTException;
import quicktime.QTSession;
import quicktime.app.view.GraphicsImporterDrawer;
import quicktime.app.view.QTImageProducer;
import quicktime.qd.QDRect;
import quicktime.std.image.GraphicsImporter;
import quicktime.util.QTHandle;
import quicktime.util.QTUtils;

class PICTHelper
{
    /**
     * This is set before construction is tried, so a failed construction is logged once and later
     * calls return null without trying again.
     */
    private static boolean initialized = false;
    private static PICTHelper instance = null;

    static synchronized PICTHelper getInstance()
    {
    	if (!initialized)
    	{
    		initialized = true;
    		try
    		{
    			instance = new PICTHelper();
    		}
    		catch (Throwable t)
    		{
    			Debug.exception(PICTHelper.class, "getInstance", t, true, "Failed to create PICTHelper instance");
    		}
    	}

        return instance;
    }

    /**
     * version is the raw QuickTime version, which toString prints in hex; major and minor are what
     * checkVersion compares.
     */
    private int version = 0;
    private int major = 0;
    private int minor = 0;

    private PICTHelper()
    throws QTException
    {
        QTSession.open();
        try
        {
            version = QTSession.getQTVersion();
            major = QTSession.getMajorVersion();
            minor = QTSession.getMinorVersion();
        }
        finally
        {
            QTSession.close();
        }
    }

    boolean checkVersion()
    {
        // Accepts QuickTime 6.2 and later: 6.1 fails, while 6.2 and 7.0 pass.
        return major > 6 || (major == 6 && minor >= 2);
    }

    Image convertToImage(byte[] data)
    throws QTException
    {
        QTSession.open();
        try
        {
            QTHandle handle = new QTHandle(data);
            // The importer is created for the PICT type explicitly rather than picking a format
            // from the bytes.
            GraphicsImporter importer = new GraphicsImporter(QTUtils.toOSType("PICT"));
            importer.setDataHandle(handle);
            
            GraphicsImporterDrawer drawer = new GraphicsImporterDrawer(importer);

            QDRect bounds = importer.getNaturalBounds();
            Dimension dim = new Dimension(bounds.getWidth(), bounds.getHeight());
            
            QTImageProducer producer = new QTImageProducer(drawer, dim);
            Image img = Toolkit.getDefaultToolkit().createImage(producer);

            return img;
        }
        finally
        {
            QTSession.close();
        }
    }

    Image convertToImage(byte[] data, Dimension size)
    throws QTException
    {
        // A null size falls back to rendering at the natural bounds.
        if (size == null)
        {
            return convertToImage(data);
        }
        
        QTSession.open();
        try
        {
            QTHandle handle = new QTHandle(data);
            GraphicsImporter importer = new GraphicsImporter(QTUtils.toOSType("PICT"));
            importer.setDataHandle(handle);
            
            GraphicsImporterDrawer drawer = new GraphicsImporterDrawer(importer);

            QDRect bounds = importer.getNaturalBounds();
            Dimension dim = new Dimension(bounds.getWidth(), bounds.getHeight());
            
            // Scales by the smaller of the two ratios, so the whole picture fits inside size and
            // keeps its aspect ratio, then rounds to the nearest pixel. A zero side on either
            // rectangle leaves the natural bounds unchanged. For example, 200x100 into 1024x768
            // gives min(5.12, 7.68) = 5.12, so the result is 1024x512.
            if (dim.width > 0 && dim.height > 0 && size.width > 0 && size.height > 0)
            {
                double scale = Math.min(((double)size.width)/((double)dim.width), ((double)size.height)/((double)dim.height));
                dim.width = (int)((dim.width*scale) + 0.5);
                dim.height = (int)((dim.height*scale) + 0.5);
                
            }
            
            QTImageProducer producer = new QTImageProducer(drawer, dim);
            Image img = Toolkit.getDefaultToolkit().createImage(producer);

            return img;
        }
        finally
        {
            QTSession.close();
        }
    }
    
    public String toString()
    {
        return super.toString() + " QT " + major + "." + minor + " (" + Integer.toHexString(version) + ")";
    }
}

/*
 * Holds one image's raw bytes, the names derived from its path, its extension-based mime type and
 * a display icon. The constructor decodes the bytes with Jimi unless an image is supplied, waits
 * for loading, records the size, then builds a 75x75 icon. Building the icon drops the decoded
 * image, so after construction every getImageIcon call returns that cached icon whatever size is
 * asked for. Cloning copies fields shallowly.
 */
package com.dormelio.util.imageLoading;

import com.dormelio.compatibility.Utils;
import com.dormelio.util.Debug;
import com.sun.jimi.core.Jimi;

import java.awt.Image;
import java.io.ByteArrayInputStream;
import java.io.File;

import javax.swing.ImageIcon;

/**
 * Encapsulates the loading of and acces to an image, the corresponding image
 * icon, the rawbytes representing the image, and the image icon.
 *
 * All access methods take constant time with the exception of getImageIcon(),
 * which may generate the icon only upon the first call.
 *
 */
public class ImageData
        implements Cloneable
{
    public ImageData(byte[] imageBytes, String pathname, String sourceFile,
            String url, Image suppliedImage)
    {
        this.imageBytes = imageBytes;
        this.pathname = pathname;
        this.sourceFile = sourceFile;
        this.url = url;
        // For "dir/cat.png" on a slash-separator system, startName is 4, suffixedFileName is
        // "cat.png" and name is "cat"; a path with no separator gives lastIndexOf -1, so startName
        // is 0.
        int startName = pathname.lastIndexOf(File.separatorChar) + 1;

        if (startName < 0)
            startName = 0;
        suffixedFileName = pathname.substring(startName);
        int endName = suffixedFileName.lastIndexOf(".");
        name = endName < 0 ? suffixedFileName
                : suffixedFileName.substring(0, endName);
        toolTipString = name;
        // The mime type comes from the extension alone; an unknown extension yields
        // "application/x-octet-stream", which Jimi then receives as the decode hint.
        mimeType = ImageFileFilter.getMimeType(pathname);
        imageIcon = null;
        if (suppliedImage == null)
        {
            if (mimeType.equals("image/gif"))
            {
            }
            image = Jimi.getImage(new ByteArrayInputStream(imageBytes),
                    mimeType);
            // On a failed load the constructor returns early with image null, width and height
            // left at 0 and no icon, so hasImage is false and getImageIcon returns null.
            if (!Utils.waitForImage(image))
            {
                Debug.message(this, "<init>",
                        "image failed to load: " + suffixedFileName);
                image = null; // image failed to load
                return;
            }
        } else
        {
            image = suppliedImage;
        }
        width = image.getWidth(null);
        height = image.getHeight(null);
        // This call caches the icon and releases image, so later requests for other sizes get this
        // same 75x75 icon.
        getImageIcon(75, 75); // preload this common size
    }

    public int getWidth()
    {
        return width;
    }

    public int getHeight()
    {
        return height;
    }

    public String getURL()
    {
        return url;
    }

    public String getPathname()
    {
        return pathname;
    }

    public String getSuffixedFileName()
    {
        return suffixedFileName;
    }

    public String getName()
    {
        return name;
    }

    public String getSourceFile()
    {
        return sourceFile;
    }

    public String getMimeType()
    {
        return mimeType;
    }

    public byte[] getImageBytes()
    {
        return imageBytes;
    }

    public String getToolTipString()
    {
        return (toolTipString);
    }

    public void setToolTipString(String toolTipString)
    {
        this.toolTipString = toolTipString;
    }
    
    public ImageIcon getImageIcon(int width, int height)
    {
        if (image == null && imageIcon == null)
            return null;
        // Example: a 300x150 image asked for at 75x75 gives scaleWidth 4 and scaleHeight 2, so it
        // is scaled to width 75 and the -1 lets the height follow the aspect ratio. An image
        // within both bounds is wrapped unscaled.
        if (imageIcon == null)
        {
            // scale down to fit the requested size, keeping the aspect ratio
            float scaleWidth = (float) image.getWidth(null) / (float) width;
            float scaleHeight = (float) image.getHeight(null) / (float) height;

            if (scaleWidth > 1.0 || scaleHeight > 1.0)
            {
                if (scaleWidth > scaleHeight)
                    imageIcon = new ImageIcon(image.getScaledInstance(
                            width, -1, Image.SCALE_SMOOTH));
                else
                    imageIcon = new ImageIcon(image.getScaledInstance(
                            -1, height, Image.SCALE_SMOOTH));
            } else
                imageIcon = new ImageIcon(image);
            // From here on the icon is the only pixel source, and hasImage stays true through
            // imageIcon.
            image.flush();
            image = null; // release image memory immediately
        }
        return imageIcon;
    }

    public boolean hasImage()
    {
        return image != null || imageIcon != null;
    }

    public Object clone()
            throws CloneNotSupportedException
    {
        ImageData clone;

        // The clone shares the byte array, image and icon objects with the original.
        clone = (ImageData) super.clone();
        return clone;
    }

    public String toString()
    {
        StringBuffer buf = new StringBuffer();

        buf.append("ImageData: bytes: ");
        // -1 marks a null byte array, distinguishing it from an empty one.
        buf.append(imageBytes == null ? -1 : imageBytes.length);
        buf.append(", path: ");
        buf.append(pathname);
        buf.append(", name: ");
        buf.append(name);
        buf.append(", source: ");
        buf.append(sourceFile);
        buf.append(", mime: ");
        buf.append(mimeType);
        buf.append(", toolTip: ");
        buf.append(toolTipString);
        return (buf.toString());
    }

    private byte[] imageBytes = null;
    private String pathname = "";
    private String suffixedFileName = "";
    private String name = "";
    private String sourceFile = "";
    private String url = "";
    private String mimeType = "";
    private ImageIcon imageIcon = null;
    private Image image = null;
    private String toolTipString = null;
    private int width = 0;
    private int height = 0;
}

package com.dormelio.groupware.whiteboard.module.presentations;

import java.awt.Rectangle;

/**
 * <p>
 * <b>Title:</b> PresentationImage
 * </p>
 * <p>
 * <b>Description:</b> PresentationImage contains the imageName associated with the image,
 * the mime-type of the image and image data represented as a byte array.
 * </p>
 * <p>
 * The image is intended to be loaded into a whiteboard presentation as either a background image
 * and 0 or more overlay images.
 * A presentation is a set of slides. 
 * </p>
 * 
 */
public class PresentationImage
{
    /**
     * A record for output image in the slide map of files.
     */
    FileEntry fileEntry;
    
    /**
     * The mime type of the image.
     */
    String mimeType;
    
    /**
     * imageName name or id or slide and image suffix.
     */
    String imageName;
    
    /**
     * The bytes of the image.
     */
    byte [] imageData;
    
    /**
     * The area in whiteboard coordinates that the image
     * belongs in.
     */
    Rectangle area = new Rectangle(0,0,0,0);
    
    /**
     * Constructor of the PresentationImage.
     * 
     * @param imageName imageName id for the image.
     * @param fileEntry a FileEntry which is bound to a backing store.
     */
    public PresentationImage(String imageName, FileEntry fileEntry)
    {
        this.imageName = imageName;
        this.fileEntry = fileEntry;
        // With a FileEntry, the size comes from the entry, and the bytes are loaded only when
        // getImageData is first called.
        this.area = new Rectangle(0, 0, fileEntry.getWidth(), fileEntry.getHeight());
        this.mimeType = fileEntry.mimeType;
        this.imageData = null;
	}
    
    /**
     * Construct a new presentation image with the specified fields, with the
     * image data held in memory as a byte array.
     *  
     * @param imageName imageName id for this image.
     * @param mimeType mime encoding of the image.
     * @param imageData image byte data.
     * @param area display area in whiteboard coordinates for the image.
     */
    public PresentationImage(String imageName, String mimeType,
                             byte[] imageData, Rectangle area)
    {
        this.imageName = imageName;
        this.mimeType = mimeType;
        this.imageData = imageData;
        // The Rectangle is stored as given, not copied. Without a FileEntry, this array is the
        // only source of the bytes.
        this.area = area;
    }
    
    /**
     * Gets the imageName name for the image.
     * 
     * @return the imageName name for the image.
     */
    public String getImageName()
    {
        return imageName;
    }
    
    /**
     * Get the mime type of the image.
     * 
     * @return the mime type of the image.
     */
    public String getMimeType()
    {
        return mimeType;
    }
    
    /**
     * Get the imageData for the image.
     * 
     * @return the imageData for the image as a byte [].
     */
    public byte[] getImageData() 
    {
        if (imageData == null && fileEntry != null)
        {
            // Loaded once from the FileEntry and cached, so later calls return the same array.
            imageData = fileEntry.getData();
        }
        return imageData;
    }
    
    /**
     * Get the area in whiteboard coordinates for the image.
     * 
     * @return the area in whiteboard coordinates for the image.
     */
    public Rectangle getArea()
    {
        // Returns the live Rectangle. Changes made by the caller move this image.
        return area;
    }
    
    /**
     * Set the area of the image on the whiteboard.
     * 
     * @param area the area when the image is displayed.
     */
    public void setArea(Rectangle area) 
    {
        this.area = area;
    }
    
    /**
     * Dispose this presentation image.
     */
    public void dispose() 
    {
        // Only the cached bytes are dropped. An image backed by a FileEntry reloads them on the
        // next getImageData, while one built from a byte array then returns null.
        imageData = null;
    }
}

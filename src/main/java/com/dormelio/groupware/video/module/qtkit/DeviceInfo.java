package com.dormelio.groupware.video.module.qtkit;

import com.dormelio.util.StringUtils;

/**
 * Holds info about a QTKit video input device.
 */
public class DeviceInfo
{
    /** Delimiter between the name and the ID in the multiplexed form. */
    private static final String DELIMITER = "$"; //$NON-NLS-1$
    /** Escape character for use with the delimiter. */
    private static final char ESCAPE = '\\';
    
    /** Device name. */
    private String name = null;
    /** Device model type. */
    private String model = null;
    /** Device UID. */
    private String id = null;
    
    /**
     * Local constructor.
     *
     * @param name device name
     * @param model device model identifier
     * @param id unique ID string
     */
    DeviceInfo(String name, String model, String id)
    {
        // Values are stored as given, without any escaping.
        this.name = name;
        this.model = model;
        this.id = id;
    }
    
    /**
     * Local constructor.
     *
     * @param multiplexed a <CODE>String</CODE> form of the input multiplexed
     *      into the {@link #getMultiplexed() name$id} format.
     */
    DeviceInfo(String multiplexed)
    {
        /* split on the first unescaped delimiter; without one the whole
           string serves as both name and ID */
        int pos = StringUtils.indexOfEscaped(multiplexed, DELIMITER, ESCAPE);
        
        // With no delimiter, the whole string is kept as both name and ID, and it is not
        // unescaped. Model is empty in both branches.
        if (pos < 0)
        {
            name = multiplexed;
            id = multiplexed;
            model = ""; //$NON-NLS-1$
        }
        else
        {
            // Text before the delimiter becomes the name and text after it becomes the ID. For
            // example, "Cam$0x1a" gives the name "Cam" and the ID "0x1a".
            name = StringUtils.unescape(multiplexed.substring(0, pos), ESCAPE);
            id = StringUtils.unescape(multiplexed.substring(pos + 1), ESCAPE);
            model = ""; //$NON-NLS-1$
        }
    }
    
    /**
     * Get a <CODE>String</CODE> suitable for display to the user.
     *
     * @return the display name
     */
    public String getDisplayName()
    {
        return name;
    }
    
    /**
     * Get the UID for this device.
     *
     * @return the UID
     */
    public String getDeviceUID()
    {
        return id;
    }
    
    /**
     * Get a single <CODE>String</CODE> combining the escaped device name
     * and UID.
     * 
     * @return a String containing the multiplexed device identifier
     */
    public String getMultiplexed()
    {
        // This is the inverse of the one-argument constructor. The delimiter is escaped inside
        // each part, so only the joining "$" is unescaped when the string is parsed again.
        return StringUtils.escape(name, DELIMITER, ESCAPE) + DELIMITER +
            StringUtils.escape(id, DELIMITER, ESCAPE);
    }
    
    /**
     * Get a <CODE>String</CODE> representation of this object.
     *
     * @return the display name
     */
    public String toString()
    {
        return getDisplayName();
    }
}

package com.dormelio.groupware.whiteboard.module.presentations;

import java.io.File;

/**
 * Loads a PowerPoint presentation into slide images using a platform specific implementation.
 */
public interface PowerPointLoader
{
    /* PowerPoint 2007, used file extension .pptx */
    String PPT_2007_EXT = "pptx";

    /**
     * Check if the loader is available for use on this computer.
     *
     * @return available
     */
    boolean isAvailable();

    /**
     * Load the PowerPoint file
     *
     * @param pathName   Target path
     * @param file       File
     * @param outFile    Output file
     * @param quality    Quality index
     * @param desiredWidth the slide image width that is desired
     * @param desiredHeight the slide image height that is desired
     */
    void load(
            File pathName, File file, File outFile, int quality,
            int desiredWidth, int desiredHeight
    );

    /**
     * Check if the loader supports .pptx XML files.
     * @return support available
     */
    boolean isXMLSupported();
}

package com.dormelio.groupware.whiteboard.interfaces;

import com.dormelio.groupware.whiteboard.xml.WBElement;

/**
 * Receives the progress of a long whiteboard operation (reading, converting or writing a file),
 * e.g. to drive a progress bar.
 */
public interface ProgressUpdate
{
    /**
     * @param element the element just processed; its instance count is the progress value
     */
    void setValue(WBElement element);

    void setValue(int value);

    int getValue();

    void setMaximum(int maximum);

    /**
     * @param increment the amount added to the current maximum
     */
    void incrementMaximum(int increment);

    /**
     * @param filename the name of the file being processed
     */
    void setFilename(String filename);
}

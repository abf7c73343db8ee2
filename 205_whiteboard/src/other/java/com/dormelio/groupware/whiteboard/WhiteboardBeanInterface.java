package com.dormelio.groupware.whiteboard;

/**
 * Callbacks that report whether the document needs saving.
 */
public interface WhiteboardBeanInterface
{
    /**
     * Notify the caller that the document has changed and needs to be saved.
     */
    void setDocumentChanged(boolean changed);

    /**
     * Notify caller that document has been saved.
     */
    void saveComplete();
}

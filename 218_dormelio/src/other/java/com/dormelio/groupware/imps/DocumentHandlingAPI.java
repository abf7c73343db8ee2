package com.dormelio.groupware.imps;

import com.dormelio.imps.ImpsAPI;

import java.io.File;

/**
 * Implemented by modules that require the ability to create a new unsaved
 * document or to open an existing document.
 */
public interface DocumentHandlingAPI extends ImpsAPI
{
    /**
     * The method that components should implement to provide the means to
     * create a new unsaved document.
     */
    public void newDocument();

    /**
     * The method that components should implement to provide the means to
     * open an existing document.
     *
     * @param file An existing document.
     */
    public boolean openDocument(File file);

    /**
     * The method that components should implement to provide the means to
     * perform any closing house keeping such as saving and/or closing all
     * documents.
     *
     * @return <code>true</code> if shutdown should continue,
     * <code>false</code> if is should stop.
     */
    public boolean closeDocuments();
}

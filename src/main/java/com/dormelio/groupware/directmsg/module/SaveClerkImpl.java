package com.dormelio.groupware.directmsg.module;

import com.dormelio.util.io.IOUtilities;
import com.google.inject.Singleton;

import java.io.File;

import javax.swing.text.Document;

/**
 * Singleton dedicated to saving a document to a file.
 */
@Singleton
public class SaveClerkImpl implements SaveClerk
{
    public boolean save(File fileToSave, Document document) {
        // The writer comes from IOUtilities.generateUTF8WriterFromFile, and the result is whatever
        // DirectMsgUtils.saveToStream returns.
        return DirectMsgUtils.saveToStream(IOUtilities.generateUTF8WriterFromFile(fileToSave), document);
    }
}

/*
 * Saves a Swing document to a file and reports success as a boolean.
 */
package com.dormelio.groupware.directmsg.module;

import com.google.inject.ImplementedBy;

import java.io.File;

import javax.swing.text.Document;

@ImplementedBy(SaveClerkImpl.class)
public interface SaveClerk
{
    public boolean save(File fileToSave, Document document);
}

package com.dormelio.groupware.imps;

import com.dormelio.framework.imps.ImpsAPI;

import java.io.File;

/**
 * <p>
 * This class is not meant to be implemented by a plugin.
 * </p>
 */
public interface DocumentHandlingAPI
        extends ImpsAPI {

  /**
   * Creates a new document of the type that the current UI supports.
   */
  public void newDocument();

  /**
   * Tries to open the supplied document, based on the support in the current UI.
   * It returns a boolean indicating if the file type is supported.
   *
   * @param file The file to be opened.
   * @return A boolean value indicates - true is supported file type, false otherwise.
   */
  public boolean openDocument(File file);

  /**
   * This method returns a boolean, value.
   * true - file closed OK.
   * false - user cancelled the close.
   *
   * @return If false user cancelled closing the open files.
   */
  public boolean closeDocuments();
}

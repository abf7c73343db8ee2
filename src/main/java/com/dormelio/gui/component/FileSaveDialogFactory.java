package com.dormelio.gui.component;

import com.google.inject.ImplementedBy;

import java.io.File;

/**
 * Factory for creating file dialogs.
 *
 */
@ImplementedBy(FileSaveDialogFactoryImpl.class)
public interface FileSaveDialogFactory {

  /**
   * Creates a new file save dialog with the specified current directory
   *
   * @param currentDir
   *          default directory to open to
   * @return a new file save dialog
   */
  public FileSaveDialog makeFileSaveDialog(File currentDir);

}

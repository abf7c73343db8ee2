/*
 * Default implementation bound by Guice for FileSaveDialogFactory; each call builds a new,
 * unconfigured FileSaveDialog.
 */
package com.dormelio.gui.component;

import java.io.File;

/**
 * companion to FileSaveDialogFactory.
 *
 */
public class FileSaveDialogFactoryImpl implements FileSaveDialogFactory {

  @Override
  public FileSaveDialog makeFileSaveDialog(File currentDir) {
    return new FileSaveDialog(currentDir);
  }

}

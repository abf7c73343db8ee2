package com.dormelio.groupware.imps;

import com.dormelio.framework.imps.ImpsAPI;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public interface FileConversionAPI
        extends ImpsAPI {

  /**
   * This method returns a boolean, value.
   * true - Know to handle the extensions type.
   * false - not know how to handle the extension type.
   *
   * @param extension The extension of the file to be converted.
   * @return If true the extension type is handled.
   */
  public boolean canConvert(String extension);

  /**
   * Converts the file for the given extension, which canConvert is asked about; read or write
   * failures surface as IOException.
   */
  public File convert(File file, String extension, Map<String, String> options)
          throws IOException;
}

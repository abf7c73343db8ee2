/*
 * Declares lookups that resolve an application file from a MIME type or file extension.
 */
package com.dormelio.platform;

import java.io.File;

public interface AppLookupAPI {
  public abstract File findAppByMIME(String mimeType);

  public abstract File findAppByExtension(String extension);
}

package com.dormelio.groupware.imps;

import com.dormelio.framework.imps.ImpsAPI;

import java.io.File;

public interface OpenDocumentAPI extends ImpsAPI {

  /**
   * Only opens the file; documentOpened is what records it in the room.
   */
  public void openDocument(File file);

  /**
   * <p>This API is intended to record the open file action in the room ... for potential retrieval later.
   * This important aspect is just that it IS saved in the room, for potential retrieval.</p>
   */
  public void documentOpened(File file);
}

/*
 * Reads a stored whiteboard from a local file or a URL into a screen node, reporting read failures
 * as IOException.
 */
package com.dormelio.groupware.imps;

import com.dormelio.framework.imps.ImpsAPI;
import com.dormelio.groupware.imps.whiteboard.WhiteboardScreenNode;

import java.io.File;
import java.io.IOException;
import java.net.URL;

public interface WhiteboardFilePreviewAPI
        extends ImpsAPI {

  public WhiteboardScreenNode readWhiteboard(File file)
          throws IOException;

  public WhiteboardScreenNode readWhiteboard(URL url)
          throws IOException;
}

package com.dormelio.groupware.imps;

import com.dormelio.framework.imps.ImpsAPI;

import java.awt.Dimension;
import java.awt.Frame;

/**
 * This class is not meant to be implemented by a plugin.
 */
public interface WhiteboardInteractionAPI
        extends ImpsAPI {

  public Dimension showScreenSizeDialog(Frame parentFrame);
}

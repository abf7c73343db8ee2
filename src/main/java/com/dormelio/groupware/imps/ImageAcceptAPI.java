package com.dormelio.groupware.imps;

import com.dormelio.framework.imps.ImpsAPI;

import java.awt.Component;
import java.awt.Image;

/**
 * API for providing images and components to the application for display in the content
 * area.
 */
public interface ImageAcceptAPI
        extends ImpsAPI {

  /**
   * The returned ImageAcceptData has the same type as mgr, so it can be passed back on the next
   * call.
   */
  public ImageAcceptData setImage(Image image, String label, ImageAcceptData mgr);

  public ImageAcceptData setImage(Component component, String label, ImageAcceptData mgr);

  public void addAccessibleListener(ImageAcceptAccessibleListener listener);

  public void removeAccessibleListener(ImageAcceptAccessibleListener listener);

  public boolean isAccessible(int imageHeight);
}

package com.dormelio.groupware.imps;

import com.dormelio.framework.imps.ImpsAPI;

import java.awt.Image;

/**
 * Profile data provider interface.  Enables the application to request information about the
 * current participant profiles for display to the user.
 * This API should not be implemented by plugins.
 */
public interface ProfileDataAPI
        extends ImpsAPI {

  /**
   * Returns entire participant profiles as paged HTML.  Intended to be
   * overriden by plugins that displays the fully formatted HTML text rather
   * than the trait by trait attributes of the profile.
   */
  public String getProfileHTML(short participantID);

  /**
   * (Optional) Returns the minimum height HTML needed for displaying information in the profile.
   */
  public int getHtmlMinimumHeight(short participantID);

  /**
   * Test for the existence of any participant profile.
   */
  public boolean hasProfile(short participantID);

  /**
   * Test for the existence of the specific profile trait represented by key.
   */
  public boolean hasProfileInfo(short participantID, String key);

  /**
   * (Optional) Determines the MIME type of the object associated with a profile trait.
   * For specially formatted text data, you may want to include a profile request
   * for the same data as text.
   */
  public String getMimeType(short participantID, String key);

  /**
   * (Optional) Gets the profile data in a plain rendering.  If you are returning rich
   * text, include the style (CSS markup) in the <head> of the HTML page.
   */
  public String getProfileText(short participantID, String key);

  /**
   * (Optional) Gets the profile data as an image.
   */
  public Image getProfileImage(short participantID, String key);

  /**
   * (Optional) Gets the profile data as an image of a desired size.
   */
  public Image getProfileImage(short participantID, String key, long size);
}

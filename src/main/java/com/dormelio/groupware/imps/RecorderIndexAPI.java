package com.dormelio.groupware.imps;

import com.dormelio.framework.imps.ImpsAPI;
import com.dormelio.util.I18nMessage;

/**
 * Handles recorder marks.
 */
public interface RecorderIndexAPI extends ImpsAPI {

  /**
   * Add a bookmark at current system clock time.
   *
   * @param soleString - The only string used, if label is null.
   * @param label -  The index label, if nullable.
   * @param userString  - A user/caller defined string for later retrieval.
   */
  public void addIndexMark(I18nMessage soleString, I18nMessage label, I18nMessage userString);
}

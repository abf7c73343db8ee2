package com.dormelio.groupware;

import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.JinxLabelProps;
import com.dormelio.util.I18n;

/**
 * Provides an extension of the superclass label config for moderator-based
 * labels.
 * 
 */

public class LabelProps extends JinxLabelProps
{
  /**
   * The key for a generic moderator reference.
   */

  public static final String MODERATOR = "Label.moderator";

  /**
   * The key for a generic moderator reference in title case. 
   */

  public static final String MODERATOR_TITLE = "Label.Moderator";

  /**
   * The key for a generic moderator-plural reference.
   */

  public static final String MODERATOR_PLURAL = "Label.moderators";

  /**
   * The key for a generic moderator-plural reference in title case. 
   */

  public static final String MODERATOR_PLURAL_TITLE = "Label.Moderators";

  /**
   * One instance is shared by every call to get.
   */
  private static I18n i18n =
    new I18n(new Object(){});

  /**
   * Protected: the class is used through its static method and by subclasses.
   */
  protected LabelProps()
  {
  }

  /**
   * First asks for the value with a localized default. If that throws, it falls back to the form
   * without a default.
   */
  public static String get(ClientList clients, String prop)
  {
    try
    { return(JinxLabelProps.get(clients, prop, i18n.getString(prop))); }
    catch (Exception ex)
    { return(JinxLabelProps.get(clients, prop)); }
  }
}

package com.dormelio.groupware;

import com.dormelio.jinx.JinxServerProps;
import com.dormelio.jinx.PropertyAccessAPI;
import com.dormelio.util.I18n;

/**
 * This class implements a replacement for {@link JinxServerProps} where the localized string for a property is used
 * as the default for the standard property lookup.
 */
public class LabelProps extends JinxServerProps
{
  /*-- CLASS MEMBERS ------------------------------------------------------*/

  public static final String MODERATOR = "Label.moderator";
  /**
   * Keys differ only in case, for example "Label.moderator" and "Label.Moderator", and each is
   * looked up separately.
   */
  public static final String MODERATOR_TITLE = "Label.Moderator";
  public static final String MODERATOR_PLURAL = "Label.moderators";
  public static final String MODERATOR_PLURAL_TITLE = "Label.Moderators";

  private static I18n i18n = I18n.create(new Object()
  {
  });

  /**
   * Fetch the string associated with the specified key from the provided properties object.
   *
   * @param clients the property source for this key.
   * @param property the property to fetch.
   *
   * @return the value for the property.
   *
   * @see #get(PropertyAccessAPI, String)
   */
  public String fetch(PropertyAccessAPI clients,
                      String property)
  {
    // This is an instance entry point for the static lookup, for callers that hold a LabelProps
    // object.
    return get(clients, property);
  }

  /**
   * Fetch the string associated with the specified key from the provided properties object, using the localized
   * string for the key as the default. If the localized lookup throws an exception, then it falls back to the
   * standard JinxServerProps behavior.
   *
   * @param clients the property source for this key.
   * @param property the property to fetch.
   *
   * @return the value for the property.
   *
   * @see JinxServerProps#get(PropertyAccessAPI, String)
   */
  public static String get(PropertyAccessAPI clients,
                           String property)
  {
    try
    {
      // The localized text for the key is passed to the three-argument lookup as its default
      // value.
      return get(clients, property, i18n.getStringLegacy(property));
    }
    catch (Exception e)
    {
      // Any exception, from the localization lookup or from the call above, falls back to the
      // lookup with no localized default.
      return JinxServerProps.get(clients, property);
    }
  }
}

package com.dormelio.net.https;

import com.dormelio.util.PropertiesEnum;

/**
 * Strings information (static strings).
 * 
 */
public enum StringsProperties implements PropertiesEnum {

  // Tunneled Endpoint
  HTTPSENDPOINT_REFUSED("HttpsEndpoint.refused");

  /** An optional property name override */
  private String propertyName;

  /**
   * Create an instance of strings for a particular property.
   */
  private StringsProperties() {
  }

  /**
   * Create an instance of strings for a particular property.
   * 
   * @param key
   *          the property name as found in the properties file
   */
  private StringsProperties(String key) {
    propertyName = key;
  }

 
  /*
   * (non-Javadoc)
   * @see com.dormelio.util.PropertiesEnum#propName()
   */
  @Override
  public String propName() {
    // When no key was given, this falls back to the constant's own name, so a constant made with
    // the no-argument constructor still yields a property name.
    return (propertyName == null) ? name() : propertyName;
  }
}

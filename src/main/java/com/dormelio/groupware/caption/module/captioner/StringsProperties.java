/*
 * Holds the property keys for the localized captioner names, so each constant resolves to a key
 * for looking up its display text.
 */
package com.dormelio.groupware.caption.module.captioner;

import com.dormelio.util.PropertiesEnum;

/**
 * Property keys for the captioner strings.
 *
 */
public enum StringsProperties implements PropertiesEnum {
   COLORADOCAPTIONER_NAME("ColoradoCaptioner.name"),
   KEYBOARDCAPTIONER_NAME("KeyboardCaptioner.name");

   private String propertyName;

   StringsProperties() { }

   StringsProperties(String propertyName) {
      this.propertyName = propertyName;
   }

   public String propName() {
      // A constant built with the no-argument constructor has no key, so it falls back to its own
      // enum name.
      return propertyName == null ? name() : propertyName;
   }
}

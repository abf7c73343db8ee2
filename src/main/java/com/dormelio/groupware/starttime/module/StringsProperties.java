/*
 * Maps each message constant used by the session-time display to its resource-bundle key, which
 * StartTimeBean passes to its I18n lookup to fetch localized duration text such as hours and
 * minutes.
 */
package com.dormelio.groupware.starttime.module;

import com.dormelio.util.PropertiesEnum;

public enum StringsProperties implements PropertiesEnum {
   STARTTIMEBEAN_BEGINSIN( "StartTimeBean.beginsIn" ),
   STARTTIMEBEAN_INSESSIONFOR( "StartTimeBean.inSessionFor" ),
   STARTTIMEBEAN_HOURSMINUTES( "StartTimeBean.hoursMinutes" ),
   STARTTIMEBEAN_HOURSMINUTE( "StartTimeBean.hoursMinute" ),
   STARTTIMEBEAN_HOURS( "StartTimeBean.hours" ),
   STARTTIMEBEAN_HOURMINUTES( "StartTimeBean.hourMinutes" ),
   STARTTIMEBEAN_HOURMINUTE( "StartTimeBean.hourMinute" ),
   STARTTIMEBEAN_HOUR( "StartTimeBean.hour" ),
   STARTTIMEBEAN_MINUTES( "StartTimeBean.minutes" ),
   STARTTIMEBEAN_MINUTE( "StartTimeBean.minute" ),
   STARTTIMEBEAN_SUBMINUTE( "StartTimeBean.subMinute" ),
   STARTTIMEBEAN_SESSIONTIMEAPI_PROVIDERSTARTTIMEMODULE( "StartTimeBean.SessionTimeAPI.ProviderStartTimeModule" );

   private String propertyName;
   
   /**
    * A constant declared without a key leaves propertyName null, so propName falls back to the
    * constant's own name.
    */
   StringsProperties() {
   }
   
   StringsProperties( String propName ) {
      propertyName = propName;
   }
   
   /**
    * For example, STARTTIMEBEAN_HOUR yields "StartTimeBean.hour".
    */
   public String propName() {
      return propertyName == null ? name() : propertyName;
   }
}

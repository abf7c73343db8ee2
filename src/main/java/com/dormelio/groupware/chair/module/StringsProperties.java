/*
 * Gives each constant a resource-bundle key, which callers pass to I18n.getString to look up
 * localized text, as ChairModule and ChairPublisher do. propName() returns the key given at
 * construction, or the constant's own name when no key was given. The enum implements
 * PropertiesEnum so I18n can accept these constants as lookup keys.
 */
package com.dormelio.groupware.chair.module;

import com.dormelio.util.PropertiesEnum;

/**
 * Stores all String property keys used within this module.
 */
public enum StringsProperties implements PropertiesEnum
{
   /**
    * Each key string here is passed to the one-argument constructor and stored in propertyName.
    */
   CHAIRBEAN_REMOVEQUERY("ChairBean.removeQuery"),
   CHAIRBEAN_REMOVEMULTIPLEQUERY("ChairBean.removeMultipleQuery"),
   CHAIRBEAN_REMOVETITLE("ChairBean.removeTitle"),
   CHAIRBEAN_GIVECHAIRQUERY("ChairBean.giveChairQuery"),
   CHAIRBEAN_GIVECHAIRMULTIPLEQUERY("ChairBean.giveChairMultipleQuery"),
   CHAIRBEAN_GIVECHAIRTITLE("ChairBean.giveChairTitle"),
   CHAIRBEAN_NOTIFYMSG("ChairBean.notifyMsg"),
   CHAIRMODULE_TITLE("ChairModule.title"),
   CHAIRMODULE_ICON("ChairModule.icon"),
   CHAIRMODULE_REMOVEMENU("ChairModule.removeMenu"),
   CHAIRMODULE_GIVECHAIRMENU("ChairModule.giveChairMenu"),
   CHAIRMODULE_TAKECHAIRMENU("ChairModule.takeChairMenu"),
   CHAIRMODULE_REMOVETITLE("ChairModule.removeTitle"),
   CHAIRMODULE_REMOVESELECTREQD("ChairModule.removeSelectReqd"),
   CHAIRMODULE_SELFREMOVE("ChairModule.selfRemove"),
   CHAIRMODULE_GIVETITLE("ChairModule.giveTitle"),
   CHAIRMODULE_GIVESELECTREQD("ChairModule.giveSelectReqd"),
   CHAIRMODULE_TAKETITLE("ChairModule.takeTitle"),
   CHAIRMODULE_TAKESELECTREQD("ChairModule.takeSelectReqd"),
   CHAIRMODULE_TAKECHAIROFRECORD("ChairModule.takeChairOfRecord"),
   CHAIRMODULE_REMOVECHAIROFRECORD("ChairModule.removeChairOfRecord"),
   CHAIRMODULE_ALLOWNEWPARTICIPANTS("ChairModule.allowNewParticipants"),
   CHAIRMODULE_MODERATORGRANTEDNOTIFICATION("ChairModule.moderatorGrantedNotification"),
   CHAIRPUBLISHER_DISPLAYNAME("ChairPublisher.displayName"),
   CHAIRTYPE_PERMISSIONGRANTED("ChairType.permissionGranted"),
   CHAIRPUBLISHER_TYPE_PERMISSION_REVOKED("ChairPublisher.type.permissionRevoked"),
   CHAIRPUBLISHER_MODERATOR_REVOKE_MESSAGE("ChairPublisher.moderatorRevokedMessage");

   /**
    * Every constant listed above supplies a key, so this is non-null for all of them.
    */
   private String propertyName;

   /**
    * A constant declared without a key would go through here, leaving propertyName null.
    */
   private StringsProperties()
   {
   }

   private StringsProperties(String propName)
   {
      this.propertyName = propName;
   }

   @Override
   public String propName()
   {
      // For example, CHAIRMODULE_TITLE yields "ChairModule.title", while a constant declared
      // without a key would yield its own name.
      return propertyName == null ? this.name() : propertyName;
   }
}

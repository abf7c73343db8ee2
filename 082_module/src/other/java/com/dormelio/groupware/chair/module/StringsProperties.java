/*
 * Maps each constant to the resource key used for I18n lookups in the chair module. propName
 * returns the dotted key given to the constructor, or the constant's own name when none was given.
 */
package com.dormelio.groupware.chair.module;

import com.dormelio.util.PropertiesEnum;

public enum StringsProperties implements PropertiesEnum
{
    CHAIRBEAN_REMOVEQUERY("ChairBean.removeQuery"),
    CHAIRBEAN_REMOVEMULTIPLEQUERY("ChairBean.removeMultipleQuery"),
    CHAIRBEAN_REMOVETITLE("ChairBean.removeTitle"),
    CHAIRBEAN_GIVECHAIRQUERY("ChairBean.giveChairQuery"),
    CHAIRBEAN_GIVECHAIRMULTIPLEQUERY("ChairBean.giveChairMultipleQuery"),
    CHAIRBEAN_GIVECHAIRTITLE("ChairBean.giveChairTitle"),

    CHAIRBEAN_NOTIFYMSG("ChairBean.notifyMsg"),
    CHAIRBEAN_NOTIFYTITLE("ChairBean.notifyTitle"),

    CHAIRMODULE_TITLE("ChairModule.title"),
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
    CHAIRMODULE_MODERATORGRANTEDNOTIFICATION(
        "ChairModule.moderatorGrantedNotification");

    /**
     * Leaves propertyName null so propName falls back to name(); every constant listed here uses
     * the other constructor.
     */
    StringsProperties() {}

    StringsProperties(String propName) {
        propertyName = propName;
    }

    @Override
    public String propName() {
        // For example, CHAIRMODULE_TITLE yields "ChairModule.title"; a constant built with no
        // argument would yield its enum name instead.
        return propertyName == null ? name() : propertyName;
    }

    private String propertyName;
}

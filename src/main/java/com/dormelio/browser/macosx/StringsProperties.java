/*
 * Names the localized strings used by the WebKit browser view; each constant carries the property
 * key its text is stored under, which propName returns.
 */
package com.dormelio.browser.macosx;

import com.dormelio.util.PropertiesEnum;

/**
 * Localization Strings specific to the classes in this package.
 */
public enum StringsProperties implements PropertiesEnum
{
    WEBKITCOMPONENT_URLLABEL("WebKitComponent.urlLabel"),
    WEBKITCOMPONENT_BADURLMSG("WebKitComponent.badURLMsg"),
    WEBKITCOMPONENT_BADURLTITLE("WebKitComponent.badURLTitle"),
    WEBKITCOMPONENT_2NDTITLE("WebKitComponent.2ndTitle"),
    /**
     * Filled with the error code, its description and the failing URL.
     */
    WEBKITCOMPONENT_LOADFAILEDMSG("WebKitComponent.loadFailedMsg"),
    WEBKITCOMPONENT_LOADFAILEDTITLE("WebKitComponent.loadFailedTitle");


    private String propertyName;

    StringsProperties(String propName)
    {
        this.propertyName = propName;
    }

    public String propName()
    {
        return propertyName;
    }
}

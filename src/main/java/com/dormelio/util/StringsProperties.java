/*
 * Pairs each constant with a key of the Strings resource bundle, and propName hands that key back
 * to satisfy PropertiesEnum.
 */
package com.dormelio.util;

/**
 * Enum of property names for the I18n resource bundle "Strings" of this package.
 */
public enum StringsProperties implements PropertiesEnum
{
    /**
     * Each constant's name is its key upper-cased, with the dot turned into an underscore.
     */
    GROWLAPPLESCRIPTBRIDGE_REGISTERMSG("GrowlAppleScriptBridge.registerMsg"),
    GROWLAPPLESCRIPTBRIDGE_REGISTERICONMSG("GrowlAppleScriptBridge.registerIconMsg"),
    GROWLAPPLESCRIPTBRIDGE_NOTIFYMSG("GrowlAppleScriptBridge.notifyMsg"),
    GROWLAPPLESCRIPTBRIDGE_NOTIFYICONMSG("GrowlAppleScriptBridge.notifyIconMsg"),
    GROWLAPPLESCRIPTBRIDGE_TESTNAME("GrowlAppleScriptBridge.testName");

    private String propertyName;

    private StringsProperties(String propName)
    {
        this.propertyName = propName;
    }

    @Override
    public String propName()
    {
        // The key comes back exactly as the constructor stored it.
        return propertyName;
    }
}

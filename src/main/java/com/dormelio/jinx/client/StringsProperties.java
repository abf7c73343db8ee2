/*
 * Maps each constant to a resource bundle key string, so callers can look up localized text
 * through a typed constant rather than a raw key. Each constant stores its key when it is built,
 * and propName hands that key back. If no key was stored, propName falls back to the constant's
 * own name.
 */
package com.dormelio.jinx.client;

import com.dormelio.util.PropertiesEnum;

/**
 * The enum of resource bundle keys for localized String values
 */
public enum StringsProperties implements PropertiesEnum
{
    /**
     * For each shown constant, the key is Prefix.camelCaseName and the constant name is that key
     * upper-cased with the dot turned into an underscore. For example, Caller.connectionFailed
     * becomes CALLER_CONNECTIONFAILED.
     */
    CALLER_CONNECTIONFAILED("Caller.connectionFailed"),
    CALLER_REDIRECTED("Caller.redirected"),
    CALLER_TIMEDOUT("Caller.timedOut"),
    CALLER_UNKNOWNHOST("Caller.unknownHost"),
    CALLER_NOROUTE("Caller.noRoute"),
    CALLER_NOTJINX("Caller.notJinx"),
    DIRECTCALLER_TARGET("DirectCaller.target"),
    DIRECTCALLER_SOCKSTARGET("DirectCaller.socksTarget"),
    DIRECTCALLER_SUCCESSDESC("DirectCaller.successDesc"),
    DIRECTCALLER_FAILEDDESC("DirectCaller.failedDesc"),
    DIRECTCALLER_WORKINGDESC("DirectCaller.workingDesc"),
    DIRECTCALLER_METHOD("DirectCaller.method"),


    PROXYCALLER_INVALIDPROXYPORT("ProxyCaller.invalidProxyPort"),
    PROXYCALLER_TERMINATEDBYPROXY("ProxyCaller.terminatedByProxy"),
    PROXYCALLER_REFUSEDBYPROXY("ProxyCaller.refusedByProxy"),
    PROXYCALLER_PROXYTIMEOUT("ProxyCaller.proxyTimeout"),
    PROXYCALLER_TARGET("ProxyCaller.target"),
    PROXYCALLER_SUCCESSDESC("ProxyCaller.successDesc"),
    PROXYCALLER_FAILEDDESC("ProxyCaller.failedDesc"),
    PROXYCALLER_WORKINGDESC("ProxyCaller.workingDesc"),
    PROXYCALLER_UNKNOWNRESPONSE("ProxyCaller.unknownResponse"),
    PROXYCALLER_MISSINGHEADER("ProxyCaller.missingHeader"),
    PROXYCALLER_MALFORMEDHEADER("ProxyCaller.malformedHeader"),
    PROXYCALLER_NOSUPPORTEDAUTH("ProxyCaller.noSupportedAuth"),
    PROXYCALLER_MISCONTINUATION("ProxyCaller.miscontinuation"),
    PROXYCALLER_NOAUTHHEADER("ProxyCaller.noAuthHeader"),

    DIALER_EMPTYHOST("Dialer.emptyHost"),
    DIALER_EMPTYPATH("Dialer.emptyPath"),
    DIALER_CONNECTIONFAILED("Dialer.connectionFailed"),

    PROMPTPROXYAUTHINFO_TITLE("PromptProxyAuthInfo.title"),
    PROMPTPROXYAUTHINFO_PROMPT("PromptProxyAuthInfo.prompt"),
    PROMPTPROXYAUTHINFO_USERLABEL("PromptProxyAuthInfo.userLabel"),
    PROMPTPROXYAUTHINFO_PASSLABEL("PromptProxyAuthInfo.passLabel"),
    PROMPTPROXYAUTHINFO_ERRORTITLE("PromptProxyAuthInfo.errorTitle"),
    PROMPTPROXYAUTHINFO_BLANKNAMEMSG("PromptProxyAuthInfo.blankNameMsg"),
    PROMPTPROXYAUTHINFO_BLANKPASSMSG("PromptProxyAuthInfo.blankPassMsg"),

    PLAYBACKCONNECTOR_CANNOTOPEN("PlaybackConnector.cannotOpen"),
    PLAYBACKCONNECTOR_CANNOTOPENWITHMSG("PlaybackConnector.cannotOpenWithMsg"),
    PLAYBACKCONNECTOR_BADVERSON("PlaybackConnector.badVerson");

    /**
     * Stays null only for a constant built with the no-argument constructor. Every listed constant
     * passes a key, so none of them is null.
     */
    private String propertyName;

    /**
     * Leaves propertyName null, which makes propName return name().
     */
    private StringsProperties()
    {
    }

    private StringsProperties(String propName)
    {
        propertyName = propName;
    }

    public String propName()
    {
        // Example: CALLER_TIMEDOUT yields Caller.timedOut.
        return propertyName == null? name() : propertyName;
    }
}

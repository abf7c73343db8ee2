/*
 * Lists the keys of localized messages for the proxy authentication code; each constant is passed
 * to i18n.getString and carries the property name to look up.
 */
package com.dormelio.net.httpCommon;

import com.dormelio.util.PropertiesEnum;

public enum StringsProperties implements PropertiesEnum {

    PROXYAUTHDOMAIN_LABEL("ProxyAuthDomain.label"),
    PROXYAUTHENTICATOR_NOSUPPORTEDSCHEME("ProxyAuthenticator.noSupportedScheme"),
    PROXYAUTHENTICATEPARSER_NOAUTHHEADER("ProxyAuthenticateParser.noAuthHeader"),
    NTLMPROXYAUTHSCHEME_REFUSED("NtlmProxyAuthScheme.refused"),
    NTLMGENERICMSGPROVIDER_INVALIDRESPONSE("NtlmGenericMsgProvider.invalidResponse"),
    NTLMGENERICMSGPROVIDER_SHORTRESPONSE("NtlmGenericMsgProvider.shortResponse"),
    NTLMGENERICMSGPROVIDER_MISSINGSIGNATURE("NtlmGenericMsgProvider.missingSignature"),
    NTLMGENERICMSGPROVIDER_NOTARGET("NtlmGenericMsgProvider.noTarget"),
    NTLMPROXYAUTHSCHEME_NORESPONSE("NtlmProxyAuthScheme.noResponse"),
    NTLMPROXYAUTHSCHEME_CANCELLED("NtlmProxyAuthScheme.cancelled");
    private String propertyName;

    private StringsProperties() {
    }

    private StringsProperties(String propName) {
        propertyName = propName;
    }

    public String propName() {
        // A constant built with the no-argument constructor has a null propertyName, so its enum
        // name() is used as the key instead.
        return (propertyName != null ? propertyName : name());
    }
}

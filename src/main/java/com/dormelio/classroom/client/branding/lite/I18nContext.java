package com.dormelio.classroom.client.branding.lite;

/**
 * Context of the "lite" branding: {@code Main} loads it for {@code -Xgbn:lite}, and the
 * branded I18n reads the Strings and Resources bundles of its package.
 */
public class I18nContext
{
}

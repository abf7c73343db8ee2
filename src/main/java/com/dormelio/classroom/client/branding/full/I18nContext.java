package com.dormelio.classroom.client.branding.full;

/**
 * Context of the "full" branding: {@code Main} loads it for {@code -Xgbn:full}, and the
 * branded I18n reads the Strings and Resources bundles of its package.
 */
public class I18nContext
{
}

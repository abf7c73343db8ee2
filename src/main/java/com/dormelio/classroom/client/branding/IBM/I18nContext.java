package com.dormelio.classroom.client.branding.IBM;

/**
 * Context of the "IBM" branding: {@code Main} loads it for {@code -Xgbn:IBM}, and the
 * branded I18n reads the Strings and Resources bundles of its package.
 */
public class I18nContext
{
}

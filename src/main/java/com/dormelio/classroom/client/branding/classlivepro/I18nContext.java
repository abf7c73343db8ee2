package com.dormelio.classroom.client.branding.classlivepro;

/**
 * Context of the "classlivepro" branding: {@code Main} loads it for {@code -Xgbn:classlivepro}, and the
 * branded I18n reads the Strings and Resources bundles of its package.
 */
public class I18nContext
{
}

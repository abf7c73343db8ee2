package com.dormelio.classroom.client.branding.oulive;

/**
 * Context of the "oulive" branding: {@code Main} loads it for {@code -Xgbn:oulive}, and the
 * branded I18n reads the Strings and Resources bundles of its package.
 */
public class I18nContext
{
}

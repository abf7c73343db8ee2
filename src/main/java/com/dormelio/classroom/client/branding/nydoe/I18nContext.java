package com.dormelio.classroom.client.branding.nydoe;

/**
 * Context of the "nydoe" branding: {@code Main} loads it for {@code -Xgbn:nydoe}, and the
 * branded I18n reads the Strings and Resources bundles of its package.
 */
public class I18nContext
{
}

package com.dormelio.classroom.client.branding.classlive;

/**
 * Context of the "classlive" branding: {@code Main} loads it for {@code -Xgbn:classlive}, and the
 * branded I18n reads the Strings and Resources bundles of its package.
 */
public class I18nContext
{
}

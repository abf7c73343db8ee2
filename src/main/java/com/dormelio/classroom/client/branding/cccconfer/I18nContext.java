package com.dormelio.classroom.client.branding.cccconfer;

/**
 * Context of the "cccconfer" branding: {@code Main} loads it for {@code -Xgbn:cccconfer}, and the
 * branded I18n reads the Strings and Resources bundles of its package.
 */
public class I18nContext
{
}

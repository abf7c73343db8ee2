package com.dormelio.classroom.client.branding.bcvss;

/**
 * Context of the "bcvss" branding: {@code Main} loads it for {@code -Xgbn:bcvss}, and the
 * branded I18n reads the Strings and Resources bundles of its package.
 */
public class I18nContext
{
}

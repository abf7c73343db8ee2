package com.dormelio.classroom.client.branding.k12inc;

/**
 * Context of the "k12inc" branding: {@code Main} loads it for {@code -Xgbn:k12inc}, and the
 * branded I18n reads the Strings and Resources bundles of its package.
 */
public class I18nContext
{
}

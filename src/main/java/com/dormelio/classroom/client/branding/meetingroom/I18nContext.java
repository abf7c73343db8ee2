package com.dormelio.classroom.client.branding.meetingroom;

/**
 * Context of the "meetingroom" branding: {@code Main} loads it for {@code -Xgbn:meetingroom}, and the
 * branded I18n reads the Strings and Resources bundles of its package.
 */
public class I18nContext
{
}

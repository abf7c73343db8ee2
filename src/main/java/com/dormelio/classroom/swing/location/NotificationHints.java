/*
 * Package-wide string constants naming notification hints.
 */
package com.dormelio.classroom.swing.location;

interface NotificationHints
{
    String NOTIFICATION = "notification";
    String DISPLAYED_NOTIFICATION = "displayed";
}

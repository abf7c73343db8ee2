package com.dormelio.classroom.swing.components.skin;

import javax.swing.plaf.ComponentUI;

/**
 * Defines the Skin Supports for a StatusBar component.
 */
public abstract class SStatusBarUI extends ComponentUI
{
}

package com.dormelio.classroom.swing.components.skin;

import javax.swing.plaf.ComponentUI;

/**
 * UI for NavigationPanel components.
 */
public abstract class SNavigationPanelUI extends ComponentUI
{
}

package com.dormelio.classroom.swing.components.skin;

import javax.swing.plaf.ComponentUI;

/**
 * Base class for each of the UIs for the ticked panels.
 */
public abstract class STickedPanelUI extends ComponentUI
{
}

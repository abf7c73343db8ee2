package com.dormelio.classroom.swing.components.skin;

import javax.swing.plaf.ComponentUI;

/**
 * Base class for a Palette UI.
 */
public abstract class SPaletteUI extends ComponentUI
{
}

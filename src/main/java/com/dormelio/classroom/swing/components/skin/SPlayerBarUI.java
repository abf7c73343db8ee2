package com.dormelio.classroom.swing.components.skin;

import javax.swing.plaf.ComponentUI;

/**
 * Base class for the PlayerBar UI.
 */
public abstract class SPlayerBarUI extends ComponentUI
{
}

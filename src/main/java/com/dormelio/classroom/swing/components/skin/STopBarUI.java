/*
 * Memberless abstract ComponentUI subclass, so subclasses inherit every ComponentUI default
 * unchanged.
 */
package com.dormelio.classroom.swing.components.skin;

import javax.swing.plaf.ComponentUI;

public abstract class STopBarUI extends ComponentUI
{
}

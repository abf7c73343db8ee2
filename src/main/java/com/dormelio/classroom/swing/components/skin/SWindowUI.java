/*
 * Empty abstract ComponentUI base; being abstract, it cannot be instantiated directly.
 */
package com.dormelio.classroom.swing.components.skin;

import javax.swing.plaf.ComponentUI;

public abstract class SWindowUI extends ComponentUI
{
}

/*
 * Adds nothing to ComponentUI; it marks a separate abstract UI type to extend.
 */
package com.dormelio.classroom.swing.components.skin;

import javax.swing.plaf.ComponentUI;

public abstract class SStageUI extends ComponentUI
{
}

/*
 * Abstract ComponentUI subtype with no members; overriding ComponentUI methods is left to
 * subclasses.
 */
package com.dormelio.classroom.swing.components.skin;

import javax.swing.plaf.ComponentUI;

public abstract class SSideBarUI extends ComponentUI
{
}

/*
 * Empty abstract ComponentUI subclass; every method is inherited unchanged from ComponentUI.
 */
package com.dormelio.classroom.swing.components.skin;

import javax.swing.plaf.ComponentUI;

public abstract class SSideBarTabUI extends ComponentUI
{
}

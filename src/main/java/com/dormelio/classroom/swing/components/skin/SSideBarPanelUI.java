/*
 * Adds no members to ComponentUI, so subclasses keep its default painting, sizing and install
 * behaviour.
 */
package com.dormelio.classroom.swing.components.skin;

import javax.swing.plaf.ComponentUI;

public abstract class SSideBarPanelUI extends ComponentUI
{
}

/*
 * Abstract, memberless ComponentUI base that a concrete UI subclass must extend before use.
 */
package com.dormelio.classroom.swing.components.skin;

import javax.swing.plaf.ComponentUI;

public abstract class SSideBarTabBarUI extends ComponentUI
{
}

package com.dormelio.classroom.swing.components.skin.shade;

import com.dormelio.classroom.swing.components.SSideBarTitleBar;
import com.dormelio.classroom.swing.components.skin.SSideBarTitleBarUI;
import com.dormelio.util.I18n;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;

/**
 * The Shade UI for Swing <code>SSideBarTitleBar</code> components.
 */
public class ShadeSideBarTitleBarUI extends SSideBarTitleBarUI {
    private SSideBarTitleBar tb; // shared reference to also to parent class
    private I18n i18n = I18n.create(this);

    /** {@inheritDoc} */
    public static ComponentUI createUI(JComponent c) {
        // A new instance per component, because each instance keeps the component it was installed
        // on.
        return new ShadeSideBarTitleBarUI();
    }

    /** {@inheritDoc} */
    public void installUI(JComponent c) {
        // The cast fails with ClassCastException for any component that is not an
        // SSideBarTitleBar.
        tb = (SSideBarTitleBar)c;

        // Use an empty border
        tb.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
    }

    /** {@inheritDoc} */
    public void uninstallUI(JComponent c) {
    }
}

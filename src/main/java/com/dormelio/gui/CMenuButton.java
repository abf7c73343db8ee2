/*
 * A toggle button that drops a popup menu down from its own lower edge when clicked. Menu items
 * are held by the popup, not by the button. Each time the menu is about to show, populateMenu
 * runs. When the menu hides or is cancelled, the button is deselected and clearMenu runs, so
 * subclasses can rebuild the items on every opening.
 */
package com.dormelio.gui;

import com.dormelio.platform.Platform;

import java.awt.Container;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class CMenuButton extends JToggleButton {
    private CPopupMenu menu;

    public CMenuButton() {
        init();
    }

    public CMenuButton(Icon icon) {
        super(icon);
        init();
    }

    public CMenuButton(String text) {
        super(text);
        init();
    }

    public CMenuButton(String text, Icon icon) {
        super(text, icon);
        init();
    }

    private void init() {
        menu = new CPopupMenu();
        addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // An x of 0 and a y of the button's height put the menu's top-left corner at the
                // button's bottom-left corner.
                menu.show(CMenuButton.this, 0, getSize().height);
            }
        });

        menu.addPopupMenuListener(new PopupMenuListener() {
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                // This runs before the menu becomes visible, so items added here appear in the
                // same opening.
                populateMenu();
            }

            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                // The click left the toggle selected; clearing it here pops the button back up
                // however the menu closed.
                CMenuButton.this.setSelected(false);
                clearMenu();
            }

            public void popupMenuCanceled(PopupMenuEvent e) {
                CMenuButton.this.setSelected(false);
                clearMenu();
            }
        });
    }

    public void addNotify() {
        super.addNotify();
        Container p = getParent();
        // Buttons inside a tool bar keep their default text position and styling.
        if (!(p instanceof JToolBar)) {
            setHorizontalTextPosition(SwingConstants.LEFT);

            if (Platform.getLAF() == Platform.LAF_AQUA) {
                boolean leopard15 = Platform.checkJavaVersion("1.5+") &&
                        Platform.checkOSVersion(202,
                                "10.5+");
                Font f = getFont();
                putClientProperty("JButton.buttonType",
                        leopard15 ? "square" : "toolbar");
                setFont(new Font(f.getName(), f.getStyle(), f.getSize()));
                Insets m = getMargin();
                // For example, a margin of 2 on every side becomes 4,6,4,6 with the square style
                // and 2,6,2,6 with the toolbar style.
                setMargin(leopard15 ?
                        new Insets(m.top + 2, m.left + 4, m.bottom + 2, m.right + 4) :
                        new Insets(m.top, m.left + 4, m.bottom, m.right + 4));
            }
        }
    }

    public void add(JMenuItem menuItem) {
        menu.add(menuItem);
    }

    public void addSeparator() {
        menu.addSeparator();
    }

    public void remove(JMenuItem menuItem) {
        menu.remove(menuItem);
    }

    /**
     * This overrides Container.removeAll, so it empties the popup menu and leaves the button's own
     * children in place.
     */
    public void removeAll() {
        menu.removeAll();
    }

    /**
     * This hook and clearMenu are empty here; subclasses override them to fill and empty the menu.
     */
    public void populateMenu() {
    }

    public void clearMenu() {
    }
}

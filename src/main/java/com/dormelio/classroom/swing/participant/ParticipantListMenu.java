package com.dormelio.classroom.swing.participant;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.UIManager;

/**
 * Participant list menu extends the default {@link JPopupMenu} class to force the menu's contents to use a smaller
 * font.
 */
class ParticipantListMenu extends JPopupMenu
{
    private Font font;

    /**
     * Creates a new ParticipantListMenu.
     */
    public ParticipantListMenu ()
    {
        Font f = UIManager.getFont ("PopupMenu.font");
        // Integer arithmetic truncates before the float conversion: 12 points gives 11, and 13
        // points also gives 11 (143 / 12). Requires the look and feel to define PopupMenu.font.
        font = f.deriveFont ((float) (f.getSize () * 11 / 12));
    }

    /**
     * @see java.awt.Container#addImpl(java.awt.Component, java.lang.Object, int)
     */
    @Override
    protected void addImpl (Component component, Object constraints, int index)
    {
        // The font is set only when a component is added here. Items added later to a sub-menu
        // keep their own font.
        applyFont (component);

        super.addImpl (component, constraints, index);
    }

    /**
     * Applies the menu's font to the given component and, if the component is a {@link JMenu}, to all of the
     * menu's sub-components.
     *
     * @param component the Component to adjust
     */
    private void applyFont (Component component)
    {
        component.setFont (font);

        if (component instanceof JMenu)
        {
            for (Component c : ((JMenu) component).getMenuComponents ())
                applyFont (c);
        }
    }
}

/*
 * Builds a popup menu that changes the text size of a ResizeableText. It offers one step larger,
 * one step smaller, restore default, and a submenu with one entry per string in
 * NotesFontResize.FONT_SIZE_STRINGS. Each item reads the current size from the shared
 * ResizeableText and writes a new size string back to it. A SizeMenuListener refreshes the
 * submenu's icons each time it opens, so the entry matching the current size shows a check mark.
 * The icons are loaded in the constructor before any item is built, because the listener reuses
 * them.
 */
package com.dormelio.groupware.notes.module;

import com.dormelio.groupware.notes.module.text.ResizeableText;
import com.dormelio.gui.swing.CMenu;
import com.dormelio.gui.swing.CMenuItem;
import com.dormelio.gui.swing.CPopupMenu;
import com.dormelio.util.I18n;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class NotesFontResizePopup extends CPopupMenu
{
    private static final long serialVersionUID = -6596922918801249112L;

    // ------------------------------------------------------------------------
    //   Static Instance Variables
    // ------------------------------------------------------------------------

    private static final I18n i18n =
            I18n.create(NotesFontResizePopup.notesFontResizePopupClass == null ?
                            (NotesFontResizePopup.notesFontResizePopupClass =
                                    loadClass("com.dormelio.groupware.notes.module.NotesFontResizePopup")) :
                            NotesFontResizePopup.notesFontResizePopupClass);

    // ------------------------------------------------------------------------
    //   Instance Variables
    // ------------------------------------------------------------------------

    private Icon checkMarkIcon;
    /**
     * Shown on every size entry that does not match the current size, including entries whose
     * label could not be compared.
     */
    private Icon blankIcon;

    // ------------------------------------------------------------------------
    //   Constructor(s)
    // ------------------------------------------------------------------------

    public NotesFontResizePopup(final ResizeableText textResizer)
    {
        checkMarkIcon = i18n.getIcon("NotesModule.checkIcon");
        blankIcon = i18n.getIcon("NotesModule.blankIcon");

        // Build menu.
        add(makeBiggerItem(textResizer));
        add(makeSmallerItem(textResizer));
        add(makeRestoreDefaultItem(textResizer));
        add(makeSizeMenu(textResizer));
    }

    // ------------------------------------------------------------------------
    //   Other Methods
    // ------------------------------------------------------------------------

    private JMenuItem makeBiggerItem(final ResizeableText textResizer)
    {
        JMenuItem item = new CMenuItem(i18n.getString("NotesBean.makeBigger"));

        item.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ev)
            {
                // Finds the index that lookupNearestFontIndex gives for the current size and steps
                // one entry up the size list; if that index is already the last, ix equals the
                // array length here.
                int ix = NotesFontResize.lookupNearestFontIndex(textResizer.getTextSize()) + 1;
                // The clamp keeps repeated clicks at the largest size instead of indexing past the
                // array, so with five sizes an index of 4 plus one becomes 5 and is reset to 4.
                if(ix >= NotesFontResize.FONT_SIZE_STRINGS.length) {
                    ix = NotesFontResize.FONT_SIZE_STRINGS.length - 1;
                }
                textResizer.setTextSize(NotesFontResize.FONT_SIZE_STRINGS[ix]);
            }
        });

        return item;
    }

    private JMenuItem makeSmallerItem(final ResizeableText textResizer)
    {
        JMenuItem item = new CMenuItem(i18n.getString("NotesBean.makeSmaller"));

        item.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ev)
            {
                // Steps one entry down from the nearest index, so a size between two listed sizes
                // moves to the entry below that nearest one.
                int ix = NotesFontResize.lookupNearestFontIndex(textResizer.getTextSize()) - 1;
                // At the smallest size the index becomes -1, and this resets it to 0 so the size
                // stays at the first entry.
                if(ix < 0) {
                    ix = 0;
                }
                textResizer.setTextSize(NotesFontResize.FONT_SIZE_STRINGS[ix]);
            }
        });

        return item;
    }

    JMenuItem makeRestoreDefaultItem(final ResizeableText textResizer)
    {
        JMenuItem item = new CMenuItem(i18n.getString("NotesBean.restoreDefault"));

        item.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ev)
            {
                textResizer.setDefaultTextSize();
            }
        });

        return item;
    }

    JMenu makeSizeMenu(final ResizeableText textResizer)
    {
        // One listener serves every size entry, because the chosen size travels in the action
        // command rather than in the listener.
        ActionListener act = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ev)
            {
                textResizer.setTextSize(ev.getActionCommand());
            }
        };

        JMenu sizeMenu = new CMenu(i18n.getString("NotesBean.fontSize"));

        for(int ix = 0; ix < NotesFontResize.FONT_SIZE_STRINGS.length; ix++) {
            JMenuItem item = new JMenuItem(NotesFontResize.FONT_SIZE_STRINGS[ix]);
            // The action command repeats the label, and that string is what the shared listener
            // passes to setTextSize.
            item.setActionCommand(NotesFontResize.FONT_SIZE_STRINGS[ix]);
            item.addActionListener(act);
            sizeMenu.add(item);
        }

        // The listener is attached to the submenu's own popup, so the check marks are recomputed
        // on every opening and follow size changes made by the bigger and smaller items.
        PopupMenuListener pml = new SizeMenuListener(sizeMenu, textResizer);
        sizeMenu.getPopupMenu().addPopupMenuListener(pml);

        return sizeMenu;
    }

    // ------------------------------------------------------------------------
    //   Inner Classes
    // ------------------------------------------------------------------------

    class SizeMenuListener implements PopupMenuListener
    {
        private JMenu sizeMenu;
        private ResizeableText textItem;

        public SizeMenuListener(JMenu sizeMenu, ResizeableText textItem)
        {
            this.sizeMenu = sizeMenu;
            this.textItem = textItem;
        }

        /***
         *** Methods: popupMenuListener
         ***/

        @Override
        public void popupMenuWillBecomeVisible(PopupMenuEvent e)
        {
            for(int ix = 0; ix < sizeMenu.getItemCount(); ix++) {
                JMenuItem item = sizeMenu.getItem(ix);
                try {
                    // Parses each entry's label back into a size and compares it with the current
                    // size, so only the entry that equals it exactly gets the check mark.
                    if(NotesFontResize.lookupFontSize(item.getText()) == textItem.getTextSize()) {
                        item.setIcon(checkMarkIcon);
                    } else {
                        item.setIcon(blankIcon);
                    }
                } catch(Throwable t) {
                    // Any failure while parsing or comparing an entry leaves it unmarked rather
                    // than stopping the refresh of the remaining entries.
                    item.setIcon(blankIcon);
                }
            }
        }

        /**
         * No icon work is needed when the submenu closes, because the next opening refreshes every
         * entry.
         */
        @Override
        public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
        {
        }

        @Override
        public void popupMenuCanceled(PopupMenuEvent e)
        {
        }
    }

    // Cached class reference used for the I18n lookup.
    static Class notesFontResizePopupClass;

    /**
     * Resolves the class used to create the static I18n instance and turns a missing class into a
     * NoClassDefFoundError during class initialization.
     */
    static Class loadClass(String className)
    {
        try {
            return Class.forName(className);
        } catch(ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}

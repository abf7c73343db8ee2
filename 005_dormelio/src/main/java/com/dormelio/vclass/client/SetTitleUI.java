package com.dormelio.vclass.client;

import javax.swing.JDialog;
import javax.swing.JInternalFrame;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

/**
 * Set the title text for one or more UI elements.
 */
class SetTitleUI
    implements Runnable
{

    //~ Instance fields --------------------------------------------------------

    /** Internal frame to reset the title on. */
    JInternalFrame frm;

    /** Titled border to reset the title on. */
    TitledBorder   border;

    /** Panel to repaint. */
    JPanel         panel;

    /** dialog to reset the title on. */
    JDialog        dlg;

    /** Menu item to reset the title on. */
    JMenuItem      subMenu;

    /** New title for the window or border. */
    String         title;

    /** Banner for the window. */
    String         banner;

    //~ Constructors -----------------------------------------------------------

    /**
     * Create a new SetTitleUI to set the given internal frame title and
     * titled border
     *
     * @param   frm     internal frame to set the title on.
     * @param   border  titled border to reset the title on.
     * @param   title   title for the internal frame or border.
     */
    public SetTitleUI(
        JInternalFrame frm,
        TitledBorder   border,
        JPanel         panel,
        JDialog        dlg,
        JMenuItem      subMenu,
        String         title,
        String         note)
    {
        // Any of frm, border, panel, dlg and subMenu may be null; run() skips the null ones.
        this.frm      = frm;
        this.border   = border;
        this.panel    = panel;
        this.dlg      = dlg;
        this.subMenu  = subMenu;
        this.title    = title;
        // The note follows one space. Title "Chat" with note "(2)" gives "Chat (2)"; a null note
        // gives just "Chat".
        this.banner   = title + (( note == null ) ? "" : " " + note);
    }

    //~ Methods ----------------------------------------------------------------

    public void run()
    {
        if (frm != null) {
            frm.setTitle(banner);
        }

        if (border != null) {
            // The border text is padded with a space on each side, giving " Chat (2) ".
            border.setTitle(new StringBuffer(" ").append(banner).append(" ").toString());
        }

        if (dlg != null) {
            dlg.setTitle(banner);
        }

        if (subMenu != null) {
            // The menu item gets the bare title without the note, so "Chat" rather than "Chat
            // (2)".
            subMenu.setText(title);
        }

        if (frm != null) {
            frm.repaint();
        }

        if (panel != null) {
            panel.repaint();
        }
    }
}

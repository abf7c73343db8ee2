package com.dormelio.vclass.client;

import javax.swing.JDialog;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

/**
 * Set the title text for one or more UI elements.
 */
class SetAnnotationUI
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

    /** New title for the window or border. */
    String         title;

    /** Banner for the window. */
    String         banner;

    //~ Constructors -----------------------------------------------------------

    /**
     * Create a new SetAnnotationUI to set the given internal frame title and
     * titled border
     *
     * @param   frm     internal frame to set the title on.
     * @param   border  titled border to reset the title on.
     * @param   title   title for the internal frame or border.
     */
    public SetAnnotationUI(
        JInternalFrame frm,
        TitledBorder   border,
        JPanel         panel,
        JDialog        dlg,
        String         title,
        String         note)
    {
        // Any of frm, border, panel and dlg may be null; run() skips the null ones.
        this.frm      = frm;
        this.border   = border;
        this.panel    = panel;
        this.dlg      = dlg;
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

        // Repaints come after every title is set, so each target draws the final text.
        if (frm != null) {
            frm.repaint();
        }

        if (panel != null) {
            panel.repaint();
        }
    }
}

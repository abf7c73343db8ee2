package com.dormelio.groupware.agenda.module;

import java.awt.Dimension;

import javax.swing.JViewport;

/**
 * Customized viewport whose view is never shorter than the viewport itself.
 */
class EditorPanelViewport
    extends JViewport
{
    /** Parent editor panel */
    private final EditorPanel editorPanel;

    /**
     * Creates an new instance of <code>EditorPanelViewport</code>.
     *
     * @param editorPanel parent editor panel
     */
    EditorPanelViewport(EditorPanel editorPanel)
    {
        this.editorPanel = editorPanel;
    }

	@Override
    public void setViewSize(Dimension newSize)
    {
        Dimension s = getSize();

        // Raises the view's height to the viewport's height so the view fills the visible area.
        // The width is left unchanged, and a null size is passed through as is.
        if (newSize != null && newSize.height < s.height)
            newSize = new Dimension(newSize.width, s.height);

        super.setViewSize(newSize);
    }

}

package com.dormelio.groupware.agenda.module;

import java.awt.Graphics;

import javax.swing.border.Border;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;

/**
 * Customized divider for splitter pane in Agenda panel.
 */
class EditorPanelSplitterDivider extends BasicSplitPaneDivider
{
    /** Parent splitter UI object */
    private final EditorPanel.SplitterUI splitterUI;

    /**
     * Creates an new instance of EditorPanelSplitterDivider.
     *
     * @param splitterUI parent splitter UI object
     * @param ui basic splitter UI object
     */
    EditorPanelSplitterDivider(EditorPanel.SplitterUI splitterUI, BasicSplitPaneUI ui)
    {
        super(ui);
        this.splitterUI = splitterUI;
    }

	/**
	 * The divider never shows a border, whatever border the UI delegate supplies.
	 */
	@Override
    public void setBorder(Border b)
    {
        // Ignore border setting
    }

	/**
	 * Nothing is painted, so the divider is invisible.
	 */
	@Override
    public void paint(Graphics g)
    {
        // Make paint() a no-op
    }
}

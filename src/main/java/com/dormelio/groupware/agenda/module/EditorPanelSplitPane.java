package com.dormelio.groupware.agenda.module;

import javax.swing.JSplitPane;

/**
 * Split pane that contains the agenda tree and property editors.
 */
class EditorPanelSplitPane
    extends JSplitPane
{
    /**
     * Ensures the divider is positioned only once per instance, on the first resize with a
     * non-zero width.
     */
    private boolean initialDividerLocationSet;
    private final EditorPanel editorPanel;

    /**
     * Creates an new instance of <code>EditorPanelSplitPane</code>.
     *
     * @param editorPanel the parent Agenda editor panel
     * @param orientation the orientation of the splitter
     * @param continuousLayout if <code>true</code>, use continuous layout for
     * the splitter
     */
    EditorPanelSplitPane(EditorPanel editorPanel, int orientation,
                         boolean continuousLayout)
    {
        super(orientation, continuousLayout);
        this.editorPanel = editorPanel;

        initialDividerLocationSet = false;
    }

	@Override
    public void reshape(int x, int y, int width, int height)
    {
        // The superclass call comes first so that getWidth() already reports the new width when
        // the divider is placed.
        super.reshape(x, y, width, height);

        // Sets the divider location the first time the pane gets a non-zero
        // width; this code will only be executed once per instance

        synchronized (this)
        {
            // While the width is still zero, placing the divider would give a negative location.
            if (!initialDividerLocationSet && width != 0)
            {
                initialDividerLocationSet = true;

                // The stored position is measured from the far edge, so the far pane keeps its
                // width. For example, width 800 and position 250 put the divider at 550.
                setDividerLocation(getWidth() - editorPanel.lastPropertiesDividerPosition);
            }
        }
    }
}

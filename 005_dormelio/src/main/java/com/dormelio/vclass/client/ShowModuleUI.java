package com.dormelio.vclass.client;

import java.awt.Component;

/**
 * Runnable class to add or remove a viewx client module.
 */
class ShowModuleUI
    implements Runnable
{

    //~ Instance fields --------------------------------------------------------

    /** The component representing the module to be added or removed. */
    Component component;

    /** Module type constant. */
    int        type;

    /** Visible flag, true to make visible, false to remove. */
    boolean    visible;

    //~ Constructors -----------------------------------------------------------

    /**
     * Create a new ShowModuleUI task with the given module type visibility
     * flag.
     *
     * @param   component  Component representing the module.
     * @param   type       Module type constant.
     * @param   visible    True to show the module, false to hide.
     */
    public ShowModuleUI(
        VClass owner,
        Component      component,
        int            type,
        boolean        visible)
    {
        // owner must be non-null for status modules, since run() reads its participant list.
        this.owner     = owner;
        this.component = component;
        this.type      = type;
        this.visible   = visible;
    }

    //~ Methods ----------------------------------------------------------------

    public void run()
    {
        // Type constants other than 2, 4, 5 and 6 are ignored.
        switch (type) {
            default :
                break;

            // Status modules live in the participant list's status pane.
            case 2:
                // With no participant list yet, showing or hiding a status module does nothing.
                if (owner.participantList != null) {
                    if (visible) {
                        owner.participantList.addStatusPane(component);
                    } else {
                        owner.participantList.removeStatusPane(component);
                    }
                }

                break;

            // These module types are shown or hidden directly.
            case 4:
            case 5:
            case 6:
                component.setVisible(visible);

                // Only a component being shown is repainted; hiding it needs no repaint.
                if (visible) {
                    component.repaint();
                }

                break;
        }
    }

    private final VClass owner;
}

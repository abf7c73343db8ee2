/*
 * Shows or hides the controller pane's north, west and quick-editors panels as the module
 * container's state changes.
 */
package com.dormelio.groupware.whiteboard.module.ui;

import com.dormelio.groupware.ModuleUIStatusAdapter;
import com.dormelio.groupware.ModuleUIStatusEvent;

class ControllerPane$3 extends ModuleUIStatusAdapter {
    private final ControllerPane controllerPane;

    ControllerPane$3(final ControllerPane controllerPane) {
        this.controllerPane = controllerPane;
    }

    public void moduleContainerChanged(ModuleUIStatusEvent ev) {
        // Nothing happens when the state did not actually change.
        if ((ev.getNewState() == ev.getOldState()))
            return;

        // State 13 hides the panels and puts the tool slip in select mode; states 1 to 4 show the
        // panels again; any other state leaves them as they are.
        if (ev.getNewState() == 13) {
            this.controllerPane.northPanel.setVisible(false);
            this.controllerPane.westPanel.setVisible(false);
            // The quick-editors panel may be absent, so it is checked for null before use.
            if (this.controllerPane.quickEditorsPanel != null)
                this.controllerPane.quickEditorsPanel.setVisible(false);

            this.controllerPane.toolSlip.setSelectMode();
        } else if ((ev.getNewState() == 1)
                || (ev.getNewState() == 2)
                || (ev.getNewState() == 3)
                || (ev.getNewState() == 4)) {

            this.controllerPane.northPanel.setVisible(true);
            this.controllerPane.westPanel.setVisible(true);
            if (this.controllerPane.quickEditorsPanel != null)
                this.controllerPane.quickEditorsPanel.setVisible(true);
        }
    }
}

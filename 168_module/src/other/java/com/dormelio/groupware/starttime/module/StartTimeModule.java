/*
 * Ties a start-time controller into the client module lifecycle: injected setters store the imps
 * registry and controller, start publishes the controller as the SessionTimeAPI, attach and detach
 * delegate to it, and stop drops it.
 */
package com.dormelio.groupware.starttime.module;

import com.dormelio.framework.imps.Imps;
import com.dormelio.groupware.imps.SessionTimeAPI;
import com.dormelio.groupware.module.AbstractClientModule;
import com.dormelio.util.ComponentRegistrar;
import com.google.inject.Inject;

public class StartTimeModule extends AbstractClientModule {

    private Imps imps;
    private StartTimeController startTimeController;

    @Inject
    protected void initVersionManager(ComponentRegistrar cr) {
        // Registers the module itself, not the controller.
        cr.registerComponent(this);
    }

    @Inject
    protected void initImps(Imps imps) {
        this.imps = imps;
    }

    @Inject
    protected void initStartTimeController(
        StartTimeController startTimeController) {
        this.startTimeController = startTimeController;
    }

    /* Attach Sequence */

    @Override
    public void start() {
        // Needs both injected fields set first; otherwise this throws NullPointerException.
        imps.provideAPI(SessionTimeAPI.class, startTimeController);
    }

    @Override
    public void attach() {
        startTimeController.attach();
    }

    @Override
    public void setupUI() {

    }

    @Override
    public void cleanupUI() {

    }

    /* Detach Sequence */

    @Override
    public void detach() {
        // Guards a detach that runs after stop has cleared the controller.
        if (startTimeController != null) {
            startTimeController.reset();
        }
    }

    @Override
    public void stop() {
        startTimeController = null;
    }

}

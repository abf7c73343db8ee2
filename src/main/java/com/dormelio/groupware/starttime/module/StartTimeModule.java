package com.dormelio.groupware.starttime.module;

import com.dormelio.framework.imps.Imps;
import com.dormelio.groupware.imps.SessionTimeAPI;
import com.dormelio.groupware.module.AbstractClientModule;
import com.dormelio.util.ComponentRegistrar;
import com.google.inject.Inject;

/**
 * Module {@link StartTimeModule} . StartTime is responsible for starting and
 * stopping the StartTime GUI and displaying the time when the user has joined
 * a connection.
 */
public class StartTimeModule extends AbstractClientModule
{
	private Imps imps;
	private StartTimeController startTimeController;

	@Inject
	protected void initVersionManager(ComponentRegistrar cr) {
	    cr.registerComponent(this);
	}

	@Inject
	protected void initImps(Imps imps) {
	    this.imps = imps;
	}

	@Inject
	protected void initStartTimeController(StartTimeController startTimeController) {
	    this.startTimeController = startTimeController;
	}

    /**
     * Provides the SessionTimeAPI through the controller.
     */
    public void start()
    {
        // Makes the controller the SessionTimeAPI provider that other modules look up through
        // imps.
        imps.provideAPI(SessionTimeAPI.class, startTimeController);
    }

    /**
     * attach will install the LightweightTimer and the CRParticipantListener.
     */
    public void attach()
    {
        startTimeController.attach();
    }

    public void setupUI()
    {
    }

    public void cleanupUI(){
    }

    /**
     * Resets the controller so the session time is no longer reported as valid.
     */
    public void detach()
    {
        // Only clears the online flag; the listener and timer stay installed, so a later attach
        // returns early.
        startTimeController.reset();
    }

    /**
     * Releases the controller.
     */
    public void stop()
    {
        // After stop, the controller field is null, and attach or detach would throw
        // NullPointerException.
        startTimeController = null;
    }

}

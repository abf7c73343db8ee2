package com.dormelio.framework.location;

import com.dormelio.framework.feature.Feature;
import com.dormelio.framework.session.CRSession;
import com.dormelio.framework.session.CRSessionType;
import com.google.inject.Inject;

/**
 * Base class for handlers that modify the behavior of Components contained within defined
 * scope of the feature become appropriate for the current session type.
 * <p>
 * Currently the only behavior supported is identifying Features as
 * {@link ActionFeature}s that are only available during an online (non-playback) session.
 * 
 */
public abstract class AbstractSwingLocationHandler extends SwingLocationHandler
{
    /**
     * Hinthandler identifier indicating that a feature should only be available to the
     * user in online (non-playback) sessions.  When this hint identifier is present for
     * a feature, the value of the hint should be set to Boolean.TRUE.
     */
    private static final String ONLINE_ONLY = "onlineOnly";

    /**
     * Flag indicating if we are in a playback session.
     */
    private static Boolean isPlayback = null;

    /**
     * Reference to the current session.
     */
    private CRSession session;


    /**
     * Saves the current session as an instance field.
     * 
     * @param session current session
     */
    @Inject
    protected void initSession(CRSession session) {
        this.session = session;
    }

    /**
     * Sets up what the handler needs before it is registered with the broker. The default does
     * nothing.
     */
    public void initializeLocationHandler() {
    }

    /**
     * {@inheritDoc}
     * 
     * This method checks to see if the current session is a playback session and will
     * only allow Features marked as {@link AbstractSwingLocationHandler#ONLINE_ONLY} if
     * the current session is not a playback session.
     */
    @Override
    protected boolean canAdd(Feature feature) {

        // If we are processing a playback session and the hint flag is
        // set, then we need to prevent adding it to the component.
        if (isPlayback() && feature != null) {
            // A feature without the hint reads as false and stays addable; a hint value that is
            // not a Boolean would fail the cast.
            boolean onlineOnly
            = feature.getHintValue(ONLINE_ONLY, Boolean.valueOf(false));

            if (onlineOnly) {
                return false;
            }
        }

        // Features that pass the playback check still go through the base class rules.
        return(super.canAdd(feature));
    }


    /**
     * A helper method to determine if the current session is a playback client.
     * 
     * @return true if the current session is a playback session, false otherwise.
     */
    protected boolean isPlayback() {
        // The result is kept in a static field, so the first call decides the answer for every
        // handler instance afterwards.
        if (isPlayback != null) {
            return(isPlayback);
        }

        // Without an injected session this yields false, and that false is cached like any other
        // answer.
        isPlayback = session != null
                     && session.getSessionType() == CRSessionType.PLAYBACK;

        return(isPlayback);
    }
}

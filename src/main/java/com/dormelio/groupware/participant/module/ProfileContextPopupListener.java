package com.dormelio.groupware.participant.module;

import com.google.inject.Inject;

import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * {@link PopupMenuListener} implementation that performs unique behavior
 * dictated by the Participant Module. Namely, the listener for when the
 * context popup menu does or does not appear.
 */
public class ProfileContextPopupListener implements PopupMenuListener
{
    private ProfilePopupClerk profileClerk;


    /**
     * Constructs the listener.
     *
     * @param clerk clerk to trigger changes to
     */
    @Inject
    public ProfileContextPopupListener(ProfilePopupClerk clerk)
    {
        this.profileClerk = clerk;
    }

    /**
     * Invoked when the menu selection is canceled.
     *
     * @param ev the popup menu event
     */
    public void popupMenuCanceled(PopupMenuEvent ev)
    {
        // Both cancel and close clear the flag, so profile popups can appear again once the menu
        // is gone.
        profileClerk.setContextPopupShowing(false);
    }

    /**
     * Invoked when the menu is about to appear.
     *
     * @param ev the popup menu event
     */
    public void popupMenuWillBecomeVisible(PopupMenuEvent ev)
    {
        // While the context menu is open, the profile popup must stay away. The flag blocks new
        // shows, the pending show is cancelled, and any visible popup is removed.
        profileClerk.setContextPopupShowing(true);
        profileClerk.cancelShowTmer();
        profileClerk.hideUserInfo();
    }

    /**
     * Invoked when the menu is just about to disappear.
     *
     * @param ev the popup menu event
     */
    public void popupMenuWillBecomeInvisible(PopupMenuEvent ev)
    {
        profileClerk.setContextPopupShowing(false);
    }
}

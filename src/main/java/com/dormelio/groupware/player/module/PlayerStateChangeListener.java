package com.dormelio.groupware.player.module;

/**
 * Interface implemented by objects who want to respond to player state changes
 */
public interface PlayerStateChangeListener {

    /**
     * Called when the player state changes.
     */
    public void playerStateChanged(PlayerModel.STATE previousState,
            PlayerModel.STATE newState);
}

package com.dormelio.groupware.imps.module;

import com.dormelio.framework.imps.ImpsAPI;

/**
 * Exposed Audio Controller
 */

public interface AudioAPI extends ImpsAPI
{

	/**
	 * Increase the volume of the local speaker by the specified relative amount.
	 *
	 * @param amount The relative amount by which to increase the volume.
	 */
	void volumeInc(short amount);


    /**
     * Decrease the volume of the local speaker by the specified relative amount.
     *
     * @param amount The relative amount by which to decrease the volume.
     */
    void volumeDec(short amount);


	/**
	 * Play a specified audio recording
	 *
	 * @param alert The audio recording to be played
	 */
	void playCustomAlert(AudioAlertAPI alert);

}

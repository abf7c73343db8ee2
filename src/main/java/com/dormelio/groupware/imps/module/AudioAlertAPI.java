package com.dormelio.groupware.imps.module;

import java.net.URL;

/**
 * To play recorded sounds
 */

public interface AudioAlertAPI {

    /**
     * Returns whether there is a custom sound loaded.  It is possible that
     * the sound samples are not yet available even if there is a custom
     * sound loaded.
     *
     * @return true if there is a custom sound loaded.
     */
    boolean hasCustomSound();

    /**
     * Clears the custom sound.
     */
    void clearCustomSound();

    /**
     * Gets the file name from which the custom sound recording was loaded.
     *
     * @return the file name from which the custom sound recording was
     * loaded.
     */
    String getLoadedFileName();

    /**
     * Gets the encoded audio data.  If the sample data are not available as
     * encoded bytes, this method returns null.
     *
     * @return the encoded audio data or null if not available. The user
     * should not modify the array returned.
     */
    byte[] getBytes();

    /**
     * Gets the URL from which the sample data were loaded. This method
     * returns null if the data does not originate from a URL.
     *
     * @return the URL from which the sample data were loaded.
     */
    URL getURL();

    /**
     * Gets the name of this sampled sound.
     *
     * @return the name of this sampled sound
     */
    String getName();

    /**
     * Gets the sample array.  The user may directly modify the returned
     * array.
     *
     * @return the sampled data for this sound or null if the sound is not
     * yet available.
     */
    short[] getSamples();

    /**
     * Sets the array of sample data.  The sampling rate for the data is
     * assumed to be 16000 Hz. This method also invalidates any encoded
     * sound data.
     *
     * @param samples the audio sample data for this audio recording.
     */
    void setSamples(short[] samples);
}

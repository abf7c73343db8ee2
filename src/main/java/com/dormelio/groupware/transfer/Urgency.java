package com.dormelio.groupware.transfer;

/**
 * An object implementing this interface can mark the download of a file as
 * urgent or not.
 *
 */
public interface Urgency {

    /**
     * Set whether getting a file downloaded is urgent.
     *
     * @param fileid  the id of the file whose urgency is to be set.
     * @param urgency whether the file is urgent.
     */
    void setUrgent(int fileid, boolean urgency);

}

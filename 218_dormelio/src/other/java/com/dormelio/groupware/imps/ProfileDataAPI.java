package com.dormelio.groupware.imps;

import com.dormelio.imps.ImpsAPI;

import java.awt.Image;

/**
 * This interface defines services allowing a module to access profile data.
 */

public interface ProfileDataAPI extends ImpsAPI
{
    /**
     * Called to return a participant ID to achive the HTML represented by the
     * profile information.
     *
     * @param participantID the ID of the participant for which the associated
     * profile is to be returned.
     * @return an HTML representation of the profile of the specified participant.
     */
    
    String getProfileHTML(short participantID);

    /**
     * Called to return the minimum height required by HTML returned by
     * {@link #getProfileHTML(short)}.  If a participant does not have an
     * associated profile, or the participant profile is not HTML, the returned
     * value is <code>0</code>.
     *
     * @param participantID the id of the participant evaluated for the minimum
     * HTML height.
     * @return the minimum height required by HTML for the specified participant,
     * or <code>0</code> if the profile does not contain HTML.
     */

    int getHtmlMinimumHeight(short participantID);

    /**
     * Returns a value indicating the specified participant has associated
     * profile information.
     *
     * @param participantID the id of the participant being evaluated for
     * profile data.
     * @return <code>true</code> if profile data is associated with the
     * specified participant.
     */

    boolean hasProfile(short participantID);

    /**
     * Returns a value indicating the specified participant has the named
     * profile informaton available.
     *
     * @param participantID the participant being evaluated for the named
     * profile information.
     * @param information the named profile info being evaluated for availability.
     * @return a value indicating the specified participant has the named
     * profile informaton available.
     */

    boolean hasProfileInfo(short participantID, String information);

    /**
     * Returns the mime type of the profile information for a given participant.
     *
     * @param participantID the participant whose profile information MIME type
     * is to be returned.
     * @param information the named profile information whose MIME type is to be
     * returned.
     * @return the string representing the profile information mime type.
     */

    String getMimeType(short participantID, String information);

    /**
     * Returns the specified profile information as text.
     *
     * @param participantID the ID of the participant for which the specified profile
     * information is to be returned.
     * @param information the name of the profile information data to be returned.
     * @return the specified profile information as text, or <code>null</code> if
     * the requested information is not available or not textual.
     */

    String getProfileText(short participantID, String information);

    /**
     * Returns the specified profile information as an image.
     *
     * @param participantID the ID of the participant for which the specified
     * profile information is to be returned.
     * @param information the name of the profile information data as an image.
     * @return the specified profile information as an image, or <code>null</code>
     * if the requested information is not available or not an image.
     */

    Image getProfileImage(short participantID, String information);
}

package com.dormelio.groupware.imps;

import com.dormelio.imps.ImpsAPI;

import java.io.File;

/**
 * This interface provides the means for a module or component to ask
 * another component to perform a specified action on a given source
 * object, and the means for performer of the action to notify the
 * original requestor the action is complete.  This decoupling may be
 * required if the requestor does not have sufficient privileges to
 * perform the desired action.
 *
 * For example, a web browser performing a tight-loop on a download
 * that it cannot stop would benefit from the ability to call another
 * class to perform the same action.  This is necessary to allow any
 * wrappering application to stop execution in the case of a shutdown
 * request.
 */

public interface OpenDocumentAPI extends ImpsAPI
{
    /**
     * Called when an action is to be taken on the designated source.
     *
     * @param source the source upon which the action is to be taken.
     */
    public void openDocument(File source);

    /**
     * Called when the action requested on the designated source is
     * complete.
     *
     * @param source the source for which the action was requested.
     */
    public void documentOpened(File source);
}

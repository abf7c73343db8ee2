package com.dormelio.groupware.imps;

import com.dormelio.imps.ImpsAPI;

/**
 * This interface defines behaviors that may be used to signal availability of
 * presentation of a module.  Presentable modules should also implement the
 * OpenDocumentAPI and DocumentPrintingAPI interfaces to facilitate presentation
 * of a module.
 */

public interface PresentationServiceAPI extends ImpsAPI
{
    /**
     * Called to determine if the given role should be presented with a
     * presentation option of the implementing module.
     *
     * @param participantRole the participant role being evaluated for presentation.
     * @return a value indicating the implementing module is available as a
     * presentation option.
     */

    public boolean isAvailable(short participantRole);

    /**
     * Returns the name of the specified module being presented to the given
     * participant role.
     *
     * @param participantRole the role of the participant being evaluated for
     * presented modules.
     * @return the name of the specified module that is being presented.
     */

    public String getPresentedModule(short participantRole);

    /**
     * Called to present the specified module to the given participant role.
     *
     * @param participantRole the role of the participant to which the specified
     * module should be presented.
     * @param module the name of the module that is to be presented.
     */

    public void presentModule(short participantRole, String module);

    /**
     * Called to stop presentation of the specified module to the given participant
     * role.
     *
     * @param participantRole the role of the participant to which presentation
     * of the specified module should be stopped.
     * @param module the name of the module whose presentation is to be stopped.
     */

    public void stopPresenting(short participantRole, String module);
}

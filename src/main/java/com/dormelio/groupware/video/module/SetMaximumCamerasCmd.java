/*
 * Sets the maximum number of cameras. A caller stores the count with setCameraCount, then
 * doexecute checks that the user is online and the chair, validates the count and asks a VideoBean
 * to apply it. An out-of-range count raises CommandParameterException, and a refusal by the bean
 * raises CommandContextException.
 */
package com.dormelio.groupware.video.module;

import com.dormelio.engine.CommandContextException;
import com.dormelio.engine.CommandExecutionException;
import com.dormelio.engine.CommandParameterException;
import com.dormelio.engine.command.AbstractCommand;
import com.dormelio.engine.command.SetMaximumCamerasCommand;
import com.dormelio.util.I18n;
import com.google.inject.Inject;
import com.google.inject.Provider;

/**
 * This class executes the SetMaximumCamerasCommand, which sets the maximum
 * number of cameras.
 *
 */
public class SetMaximumCamerasCmd
        extends AbstractCommand
        implements SetMaximumCamerasCommand
{
    /**
     * Defaults to 1, the lowest valid count, when setCameraCount is never called.
     */
    private int maximumCameraCount = 1;
    private I18n i18n = new I18n(this);
    private final Provider<VideoBean> beanProvider;

    @Inject
    public SetMaximumCamerasCmd(Provider<VideoBean> beanProvider)
    {
        this.beanProvider = beanProvider;
    }

    public void doexecute()
            throws CommandExecutionException
    {
        validateIsOnlineAndIsChair();

        // The accepted range is 1 to 6 inclusive: 0 and 7 are rejected, while 6 is passed on.
        if (maximumCameraCount < 1 || maximumCameraCount > 6)
        {
            throw new CommandParameterException(
                    "Invalid maximum cameras: " + maximumCameraCount,
                    i18n.getString(StringsProperties.
                                   SETMAXIMUMCAMERASCMD_BADPARAMCAMERACOUNTINVALID,
                                   new Object[] { new Integer(maximumCameraCount)}));
        }
        else
        {
            VideoBean bean = beanProvider.get();

            if (!bean.setMaximumCamerasCmd(maximumCameraCount))
            {
                // Both exceptions substitute the count into the localized text as its single
                // argument.
                throw new CommandContextException(
                        "Cannot set maximum cameras to " + maximumCameraCount,
                        i18n.getString(StringsProperties.
                                       SETMAXIMUMCAMERASCMD_BADRESULTERROROCCURRED,
                                       new Object[] {new Integer(maximumCameraCount)}));
            }
        }
    }

    public void setCameraCount(int cameraCount)
    {
        // Stored without checks, so the range is enforced only when doexecute runs.
        this.maximumCameraCount = cameraCount;
    }

}

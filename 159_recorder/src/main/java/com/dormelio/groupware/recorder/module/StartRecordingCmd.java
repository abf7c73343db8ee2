package com.dormelio.groupware.recorder.module;

import com.dormelio.engine.CommandContextException;
import com.dormelio.engine.CommandExecutionException;
import com.dormelio.engine.command.AbstractCommand;
import com.dormelio.engine.command.StartRecordingCommand;
import com.dormelio.groupware.module.Module;
import com.dormelio.util.I18n;

/**
 * Start Recording Command
 */
public class StartRecordingCmd extends AbstractCommand
        implements StartRecordingCommand {

    private I18n i18n = I18n.create(this);

    public StartRecordingCmd(Module mod) {
        super(mod);
    }

    @Override
    public void doexecute() throws CommandExecutionException {
        // Perform validation and error out if the call does not originate
        // from the chair or a client in online mode.
        validateIsOnlineAndIsChair();

        // The module must be a RecorderModule; otherwise this cast throws a ClassCastException.
        RecorderBean bean = (RecorderBean) ((RecorderModule) module).getBean();

        // Starting while already recording throws rather than being ignored.
        if (bean.isRecording()) {
            throw new CommandContextException("The recorder is already recording",
                    i18n.getString(StringsProperties.RECORDINGCMD_BADCONTEXTALREADYRECORDING));
        }

        // Mirrors PauseRecordingCmd, with the first argument true instead of false.
        bean.setEnabledRecorder(true, false);
    }

}

package com.dormelio.groupware.recorder.module;

import com.dormelio.engine.CommandContextException;
import com.dormelio.engine.CommandExecutionException;
import com.dormelio.engine.command.AbstractCommand;
import com.dormelio.engine.command.StartRecordingCommand;
import com.dormelio.util.I18n;
import com.google.inject.Inject;

/**
 * Start Recording Command
 */
public class StartRecordingCmd extends AbstractCommand
        implements StartRecordingCommand {

    private I18n i18n = I18n.create(this);
    private final RecorderModule recorderModule;

    @Inject
    public StartRecordingCmd(RecorderModule mod) {
        recorderModule = mod;
    }

    @Override
    public void doexecute() throws CommandExecutionException {
        // Perform validation and error out if the call does not originate
        // from the chair or a client in online mode.
        validateIsOnlineAndIsChair();

        RecorderBean bean = recorderModule.getRecorderBean();

        // Starting while already recording throws rather than being ignored.
        if (bean.isRecording()) {
            throw new CommandContextException("The recorder is already recording",
                    i18n.getString(StringsProperties.RECORDINGCMD_BADCONTEXTALREADYRECORDING));
        }

        // Mirrors PauseRecordingCmd, with the first argument true instead of false.
        bean.setEnabledRecorder(true, false);
    }

}

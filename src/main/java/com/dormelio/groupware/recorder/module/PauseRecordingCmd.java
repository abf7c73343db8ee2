/*
 * Pauses the session recording as an engine command: doexecute runs the online-and-chair
 * validation, takes the RecorderBean from the injected RecorderModule, and rejects the call with a
 * localized context error unless that bean is recording.
 */
package com.dormelio.groupware.recorder.module;

import com.dormelio.engine.CommandContextException;
import com.dormelio.engine.CommandExecutionException;
import com.dormelio.engine.command.AbstractCommand;
import com.dormelio.engine.command.PauseRecordingCommand;
import com.dormelio.util.I18n;
import com.google.inject.Inject;

/**
 * Pause the current recording.
 */
public class PauseRecordingCmd extends AbstractCommand implements
        PauseRecordingCommand {
    private I18n i18n = I18n.create(this);
    private final RecorderModule recorderModule;

    @Inject
    public PauseRecordingCmd(RecorderModule mod) {
        recorderModule = mod;
    }

    @Override
    public void doexecute() throws CommandExecutionException {
        // Perform validation
        validateIsOnlineAndIsChair();

        RecorderBean bean = recorderModule.getRecorderBean();

        if (!bean.isRecording()) {
            throw new CommandContextException(
                    "The recorder is already paused/stopped",
                    i18n.getString(StringsProperties.RECORDINGCMD_BADCONTEXTNOTRECORDING));
        }

        // The first false switches the recorder off, where StartRecordingCmd passes true; the
        // check above means this line is reached only while recording.
        bean.setEnabledRecorder(false, false);
    }
}

package com.dormelio.groupware.recorder.module;

import com.dormelio.engine.CommandContextException;
import com.dormelio.engine.CommandExecutionException;
import com.dormelio.engine.CommandParameterException;
import com.dormelio.engine.command.AbstractCommand;
import com.dormelio.engine.command.AddRecordingIndexEntryCommand;
import com.dormelio.util.I18n;
import com.google.inject.Inject;

/**
 * This is the AddRecording index command that can be called to add a new
 * index entry to the recording.
 */
public class AddRecordingIndexEntryCmd extends AbstractCommand implements
        AddRecordingIndexEntryCommand {
    /**
     * One I18n instance for this command, used to localize its error messages.
     */
    private I18n i18n = I18n.create(this);
    private final RecorderModule recorderModule;
    /**
     * Stays null until setEntryName is called, and doexecute rejects null.
     */
    private String entryName = null;

    @Inject
    public AddRecordingIndexEntryCmd(RecorderModule mod) {
        recorderModule = mod;
    }

    /**
     * Set the string entry name for the command.
     * 
     * @param entryName
     *            - String entry name
     */
    public void setEntryName(String entryName) {
        this.entryName = entryName;
    }

    @Override
    public void doexecute() throws CommandExecutionException {
        // Perform validation
        validateIsOnlineAndIsChair();

        // Checks run in a fixed order: chair and online status first, then the name, then the
        // recording state. A missing name is therefore reported even while the recorder is paused.
        RecorderBean bean = recorderModule.getRecorderBean();

        // Null and empty names are rejected. A whitespace-only name such as " " has length 1 and
        // passes.
        if (entryName == null || entryName.length() < 1) {
            throw new CommandParameterException(
                    "Index entry name must be set to a string of length > 0",
                    i18n.getString(StringsProperties.ADDRECORDINGINDEXENTRYCMD_BADPARAMENTRYNAMENOTSET));
        }

        // Error out if the Recorder was not actively recording.
        if (!bean.isRecording()) {
            // Index entries can only be added while recording; a paused or stopped recorder fails
            // here.
            throw new CommandContextException(
                    "The recorder is not currently active",
                    i18n.getString(StringsProperties.RECORDINGCMD_BADCONTEXTNOTRECORDING));
        }

        // Send a control message to add the actual index tag.
        bean.sendAddIndexMessage(entryName);

    }
}

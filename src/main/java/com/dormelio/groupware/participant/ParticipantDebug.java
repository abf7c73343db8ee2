package com.dormelio.groupware.participant;

import com.dormelio.util.DebugFlag;

/**
 * Debug utilities for the participant package.
 */
public class ParticipantDebug
{
    /**
     * Debug Flag: column order hints.
     */
    public static final DebugFlag COLUMN_HINTS = DebugFlag.get("participant.columnHints");
}

package com.dormelio.util.log;

/**
 * Constants shared by the message logging classes.
 */
public interface LogConstants
{
    /** Rollover after two million characters. */
    long DFT_LOG_LENGTH = 2000000;

    /* Message logging destination flags. */
    byte DEST_NONE = 0;
    byte DEST_CONSOLE = 1;
    byte DEST_FILE = 2;
    /**
     * Destinations are bit flags, so DEST_BOTH is 1 | 2 = 3.
     */
    byte DEST_BOTH = (byte)(DEST_CONSOLE | DEST_FILE);

    /* Timestamp mode flags. */
    byte TS_OFF = 0;
    /**
     * Timestamp values are exclusive modes, not combinable bits.
     */
    byte TS_TIME = 1;
    byte TS_DATETIME = 2;
    byte TS_MILLISECONDS = 3;

    /* Message type flags. */
    byte MSG_NONE = 0;
    byte MSG_LOG = 1;
    byte MSG_DEBUG = 2;
    byte MSG_ERROR = 4;
    byte MSG_EXCEPTION = 8;
    byte MSG_LOCK = 16;
    /**
     * MSG_ERRORS is 4 | 8 = 12, MSG_NON_LOG is 2 | 12 | 16 = 30, and MSG_ALL is 31.
     */
    byte MSG_ERRORS = MSG_ERROR | MSG_EXCEPTION;
    byte MSG_NON_LOG = MSG_DEBUG | MSG_ERRORS | MSG_LOCK;
    byte MSG_ALL = MSG_LOG | MSG_NON_LOG;
}
// END: LogConstants

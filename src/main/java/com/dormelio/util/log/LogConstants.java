package com.dormelio.util.log;

/******************************************************************************
 *
 * A set of constants used by the various Log class services.
 *
 ******************************************************************************/
public interface LogConstants
{
   /** Default log file length threshold. */
   public final long DFT_LOG_LENGTH = 2000000L;

   /** Destination mask for no destination. */
   public final byte DEST_NONE = 0x00;

   /** Destination mask for the console. */
   public final byte DEST_CONSOLE = 0x01;

   /** Destination mask for file. */
   public final byte DEST_FILE = 0x02;

   /** Destination mask for console and file. */
   public final byte DEST_BOTH = 0x03;

   /** Do not print timestamp information with log entries. */
   public final byte TS_OFF = 0x00;

   /** Timestamp format is 16:04:05 217. */
   public final byte TS_TIME = 0x01;

   /** Timestamp format is 2000.04.05 16:04:05. */
   public final byte TS_DATETIME = 0x02;

   /** Timestamp format is milliseconds since the epoch. */
   public final byte TS_MILLISECONDS = 0x03;

   /** Timestamp format is 2000.04.05 16:04:05.217. */
   public final byte TS_DATETIME_MSEC = 0x04;

   /** Filter mask for no messages. */
   public final byte MSG_NONE = 0x00;

   /** Filter mask for Log messages. */
   public final byte MSG_LOG = 0x01;

   /** Filter mask for Debug messages. */
   public final byte MSG_DEBUG = 0x02;

   /** Filter mask for error messages. */
   public final byte MSG_ERROR = 0x04;

   /** Filter mask for exception messages. */
   public final byte MSG_EXCEPTION = 0x08;

   /** Filter mask for locking messages. */
   public final byte MSG_LOCK = 0x10;

   /** Filter mask for all errors (errors and exceptions). */
   public final byte MSG_ERRORS = (MSG_ERROR | MSG_EXCEPTION);

   /** Filter mask for non Log messages (all but just Log messages). */
   public final byte MSG_NON_LOG = (MSG_DEBUG | MSG_ERROR | MSG_EXCEPTION | MSG_LOCK);

   /** Filter mask for all messages. */
   public final byte MSG_ALL = (MSG_LOG | MSG_DEBUG | MSG_ERROR | MSG_EXCEPTION | MSG_LOCK);
}

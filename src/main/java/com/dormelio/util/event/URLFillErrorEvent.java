package com.dormelio.util.event;

import com.dormelio.util.Debug;
import com.dormelio.util.log.LogSupport;

import java.util.EventObject;

/**
 * An event that encapsulates information about a URL fill error.  This
 * accompanies an {@link URLFillErrorListener} which is notified when there
 * are errors detected by an {@link URLFillErrorEventSource}.
 * <p>
 * This event provides the error type (<code>READ_ERROR</code>,
 * <code>WRITE_ERROR</code>, <code>PARSE_ERROR</code> or
 * <code>OTHER_ERROR</code>) and the Throwable object associated with the
 * error. It also provides a bit mask that indicates to the listener which
 * actions are permitted to recover from the error.  When the
 * {@link URLFillErrorListener#fillError(URLFillErrorEvent)} method is called,
 * it must set the disposition on the error event via the
 * {@link #setDisposition(int)} method using the suggested allowable masks that
 * are provided.  The setting of the disposition must match with the bit mask,
 * or the disposition will not be used and an error will be logged for that
 * listener.</p>
 *
 */
public class URLFillErrorEvent extends EventObject
{
    public static final int READ_ERROR          = 1;
    public static final int WRITE_ERROR         = 2;
    public static final int PARSE_ERROR         = 3;
    public static final int OTHER_ERROR         = 999;

    public static String getTypeName(int type)
    {   switch(type)
        {   case READ_ERROR:    return "Read Error";
            case WRITE_ERROR:   return "Write Error";
            case PARSE_ERROR:   return "Parse Error";
            case OTHER_ERROR:   return "Other Error";
            default:            return "Unknown Error Type " + type;
        }
    }

    /**
     * Each disposition is a single bit, so several can be combined into a permission mask; NONE is
     * the empty mask.
     */
    public static final int DISPOSITION_NONE        = 0x0000;
    public static final int DISPOSITION_CANCEL      = 0x0001;
    public static final int DISPOSITION_CONTINUE    = 0x0002;
    public static final int DISPOSITION_RETRY       = 0x0004;
    public static final int DISPOSITION_RESTART     = 0x0008;

    /**
     * Used only to find bits outside the four known flags.
     */
    private static final int DISPOSITION_ALL        = (DISPOSITION_CANCEL | DISPOSITION_CONTINUE |
                                                       DISPOSITION_RESTART | DISPOSITION_RETRY);

    /**
     * Names follow a fixed Cancel, Continue, Retry, Restart order, with unknown bits appended in
     * hex: 0x0005 gives "Cancel|Retry", and 0x0013 gives "Cancel|Continue|0x10".
     */
    public static String getDispositionName(int disp)
    {   if(disp == DISPOSITION_NONE)    return "None";

        StringBuffer result = new StringBuffer();
        if((disp & DISPOSITION_CANCEL) != 0)
        {   if(result.length() > 0)     result.append("|");
            result.append("Cancel");
        }
        if((disp & DISPOSITION_CONTINUE) != 0)
        {   if(result.length() > 0)     result.append("|");
            result.append("Continue");
        }
        if((disp & DISPOSITION_RETRY) != 0)
        {   if(result.length() > 0)     result.append("|");
            result.append("Retry");
        }
        if((disp & DISPOSITION_RESTART) != 0)
        {   if(result.length() > 0)     result.append("|");
            result.append("Restart");
        }
        int tmp = disp & ~DISPOSITION_ALL;
        if(tmp != 0)
        {   if(result.length() > 0)     result.append("|");
            result.append("0x" + Integer.toHexString(tmp));
        }
        return result.toString();
    }

    private int type                   = 0;
    private Throwable exception        = null;
    private String message             = null;
    private int mask                   = 0;
    /**
     * Stays DISPOSITION_NONE until a listener sets a disposition that the mask allows.
     */
    private int disposition            = 0;

    public URLFillErrorEvent(URLFillErrorEventSource source, int errType,
    						 Throwable cause, int dispMask)
    {	super(source);
    	type = errType;
        exception = cause;
        // cause must not be null here, or getMessage() throws NullPointerException; the message is
        // null when the cause has none.
        message = cause.getMessage();
        mask = dispMask;
    }

    public URLFillErrorEvent(URLFillErrorEventSource source, int errType,
    						 String msg, int dispMask)
    {	super(source);
    	type = errType;
        // Wrapping the text keeps getCause() non-null for this form and gives toString() a cause
        // entry.
        exception = new RuntimeException(msg);
        message = msg;
        mask = dispMask;
    }

    public URLFillErrorEvent(URLFillErrorEventSource source, int errType,
    						 Throwable cause, String msg, int dispMask)
    {	super(source);
    	type = errType;
        // Unlike the first constructor, cause may be null here, since the message comes from msg.
        exception = cause;
        message = msg;
        mask = dispMask;
    }

    public URLFillErrorEventSource getSourceURL()
    {   return (URLFillErrorEventSource)getSource();
    }

    public int getType()
    {   return type;
    }

    public Throwable getCause()
    {   return exception;
    }

    public String getMessage()
    {   return message;
    }

    public int getDispositionMask()
    {   return mask;
    }

    /**
     * May leave the mask empty; normalizeDispositionMask() then restores Cancel.
     */
    public void removeDispositionFromMask(int disp)
    {   mask &= ~disp;
    }

    /**
     * An empty mask becomes Cancel only, so a listener has at least one disposition that
     * setDisposition() will accept.
     */
    public void normalizeDispositionMask()
    {   if(mask == 0) mask = DISPOSITION_CANCEL;
    }

    public boolean isCancelable()
    {   return (mask & DISPOSITION_CANCEL) != 0;
    }

    public boolean isContinuable()
    {   return (mask & DISPOSITION_CONTINUE) != 0;
    }

    public boolean isRestartable()
    {   return (mask & DISPOSITION_RESTART) != 0;
    }

    public boolean isRetryable()
    {   return (mask & DISPOSITION_RETRY) != 0;
    }

    public int getDisposition()
    {   return disposition;
    }

    /**
     * Exactly one known flag is accepted; NONE or a combination such as 0x0003 throws
     * IllegalArgumentException.
     */
    public void setDisposition(int disp)
    {   if(disp != DISPOSITION_CANCEL && disp != DISPOSITION_CONTINUE &&
           disp != DISPOSITION_RESTART && disp != DISPOSITION_RETRY)
        {   throw new IllegalArgumentException("Invalid disposition: " +
                                               getDispositionName(disp));
        }

        // With a single-bit disp, this is true when that bit is not in the mask. The disposition
        // is then left unchanged. A stack trace is logged only for a non-empty mask, so an empty
        // mask rejects silently.
        if((disp & mask) != disp)
        {   if(mask != 0)
                LogSupport.error(this, "setDisposition", "Setting disposition not allowed by mask: " +
                                 getDispositionName(disp) + " vs " + getDispositionName(mask) +
                                 "\n" + Debug.getStackTrace(new RuntimeException("Not thrown")));
        }
        else
            disposition = disp;
    }

    public String toString()
    {   StringBuffer result = new StringBuffer();
        result.append(getClass().getName() + "#" + hashCode() +
                      " " + getTypeName(type) + " '" + message + "'" +
                      " allowed=" + getDispositionName(mask) +
                      " disposition=" + getDispositionName(disposition));
        for(Throwable t = exception; t != null; t = t.getCause())
            result.append(" cause=[" + t + "]");
        return result.toString();
    }

}

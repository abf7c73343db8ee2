package com.dormelio.util;

import java.util.EventObject;

/**
 * This class is used in conjunction with the {@link RandomAccessURL} class.
 * It is used to communicate information about problems trying to read from,
 * or write to cached copies of the target file, the nature of the problem,
 * and the actions the user can take for remedial action.
 * It is up to the maintainer(s) of this class to keep the front-end
 * capabilities in sync with the underlying RandomAccessURL. A checklist
 * to help insure a complete implementation follows:
 * <ul>
 * <li/> if you add a new error type, remember to add it to the getTypeName method 
 * <li/> if you add a new disposition, remember to check it for each disposition
 *    in the getDispositionName method 
 * </ul> 
 */
public class URLFillErrorEvent extends EventObject
{

   /**
    * Indicates an error reading from a local copy of an updating URL.
    */
   public final static int READ_ERROR = 1;

   /**
    * Indicates an error writing the current block from an updating URL to
    * local storage.
    */
   public final static int WRITE_ERROR = 2;

   /**
    * Indicates an error encountered when parsing a file for completeness.
    */
   public final static int PARSE_ERROR = 3;
   
   /**
    * The type to use for any unanticipated error.
    */
   public final static int OTHER_ERROR = 999;

   /**
    * This error allows no disposition. 
    */
   public final static int DISPOSITION_NONE = 0;
   
   /**
    * Indicates that the owner of the URL wishes to terminate the operation.
    */
   public final static int DISPOSITION_CANCEL = 1;
   
   /**
    * Indicates that the owner of the URL wishes to continue using the URL,
    * but the given range of bytes that could not be retrieved should be
    * marked as failed.
    */
   public final static int DISPOSITION_CONTINUE = 2;
   
   /**
    * Indicates that the owner of the URL wishes to retry the same failing
    * operation.
    */
   public final static int DISPOSITION_RETRY = 4;
   
   /**
    * Indicates that the owner of the URL wishes to restart the fill
    * operation.
    */
   public final static int DISPOSITION_RESTART = 8;

   /**
    * The bitwise OR of all allowable dispositions. 
    */
   private final static int DISPOSITION_ALL = 
      DISPOSITION_CANCEL |
      DISPOSITION_CONTINUE |
      DISPOSITION_RETRY |
      DISPOSITION_RESTART
   ;   
   
   /**
    * Returns a name for an error type. 
    * @param type                  the type to name.
    * @return                      the error name.
    */
   public static String getTypeName(int type)
   {
      switch (type)
      {
      case READ_ERROR:
         return "Read Error";
      case WRITE_ERROR:
         return "Write Error";
      case PARSE_ERROR: 
         return "Parse Error";
      case OTHER_ERROR:
         return "Other Error";
      default:
         return "Unknown Error Type " + type;
      }
   }
   
   /**
    * Returns a name for a disposition. 
    * @param disp                  the disposition to name.
    * @return                      the disposition name. Set dispositions are
    *                              joined with "|"; any unknown bits are
    *                              appended in hexadecimal.
    */
   public static String getDispositionName(int disp)
   {
      int tmp;
      if (disp == DISPOSITION_NONE)
         return "None";
      StringBuffer result = new StringBuffer();
      if ((disp & DISPOSITION_CANCEL) != 0)
      {
         if (result.length() > 0)
            result.append("|");
         result.append("Cancel");
      }
      if ((disp & DISPOSITION_CONTINUE) != 0)
      {
         if (result.length() > 0)
            result.append("|");
         result.append("Continue");
      }
      if ((disp & DISPOSITION_RETRY) != 0)
      {
         if (result.length() > 0)
            result.append("|");
         result.append("Retry");
      }
      if ((disp & DISPOSITION_RESTART) != 0)
      {
         if (result.length() > 0)
            result.append("|");
         result.append("Restart");
      }
      tmp = disp & ~DISPOSITION_ALL;
      if (tmp != DISPOSITION_NONE)
      {
         if (result.length() > 0)
            result.append("|");
         result.append("0x" + Integer.toHexString(tmp));
      }
      return result.toString();
   }
   
   /**
    * The type of the error (READ_ERROR or WRITE_ERROR, etc.). 
    */
   private int type = DISPOSITION_NONE;
   
   /**
    * The exception that occurred. This may be the actual exception caught,
    * or a newly-constructed exception based on a message.
    */
   private Throwable exception = null;
   
   /**
    * A message describing the error further.  
    */
   private String message = null;
   
   /**
    * Mask indicating allowable actions. Made up of the dispositions 
    * that can be performed in reaction to the error.
    */
   private int mask = DISPOSITION_NONE;
   
   /**
    * Communicates the desired action to take (communicated back from the
    * event listeners).
    */
   private int disposition = DISPOSITION_NONE;
   
   /**
    * Create a new <code>URLFillErrorEvent</code> with an arbitrary cause.
    * @param source                the source <code>RandomAccessURL</code>
    * @param errType               the error type.
    * @param cause                 the underlying cause. Its message is used
    *                              as the event message.
    * @param dispMask              allowable disposition actions.
    */
   public URLFillErrorEvent(
      RandomAccessURL source, int errType, Throwable cause, int dispMask
   ) {
      super(source);
      type = errType;
      exception = cause;
      message = cause.getMessage();
      mask = dispMask;
   }
     
   /**
    * Create a new <code>URLFillErrorEvent</code> with an arbitrary message.
    * This creates a <code>RuntimeException</code> to be used as the 
    * <code>cause</code>.
    * @param source                the source <code>RandomAccessURL</code>.
    * @param errType               the error type.
    * @param msg                   the message describing the problem.
    * @param dispMask              allowable disposition actions.
    */
   public URLFillErrorEvent(
      RandomAccessURL source, int errType, String msg, int dispMask
    ) {
       super(source);
       type = errType;
       exception = new RuntimeException(msg);
       message = msg;
       mask = dispMask;
    }
      
   /**
    * Creates a new <code>URLFillErrorEvent</code>  with both a cause and 
    * a message other that the message of the <code>cause</code>.
    * @param source                the source <code>RandomAccessURL</code>
    * @param errType               the error type.
    * @param cause                 the root actual exception.
    * @param msg                   the message describing the problem.
    * @param dispMask              allowable disposition actions.
    */
   public URLFillErrorEvent(
      RandomAccessURL source,
      int errType,
      Throwable cause,
      String msg,
      int dispMask
   ) {
      super(source);
      type = errType;
      exception = cause;
      message = msg;
      mask = dispMask;
   }
   
   /**
    * Returns the source of this <code>URLFillErrorEvent</code>
    * @return                      the source.
    */
   public RandomAccessURL getSourceURL()
   {
      return (RandomAccessURL)getSource();
   }
   
   /**
    * Returns the type of the error.
    * @return                      the error type.
    */
   public int getType()
   {
      return type;
   }
   
   /**
    * Returns the exception that caused the error. If the event was created
    * from a message only, the cause will be a {@link RuntimeException} using
    * the same message.
    * @return                      the underlying cause.
    */
   public Throwable getCause()
   {
      return exception;
   }
   
   /**
    * Returns the message describing the problem. This will be the message you
    * got with the <code>cause</code> or explicitly set in its place.
    * @return                      the message describing the error.
    */
   public String getMessage()
   {
      return message;
   }
  
   /**
    * Returns the disposition mask. This bitmask indicates all possible 
    * dispositions.
    * @return                      the disposition mask.
    */
   public int getDispositionMask()
   {
      return mask;
   }
   
   /**
    * Removes a possible disposition.
    * @param disp                  the disposition to remove.
    */
   void removeDispositionFromMask(int disp)
   {
      mask &= ~disp;
   }
   
   /**
    * If the mask is set to <code>DISPOSITION_NONE</code> then switch it 
    * to <code>DISPOSITION_CANCEL</code>.
    */
   void normalizeDispositionMask()
   {
      if (mask == DISPOSITION_NONE)
         mask = DISPOSITION_CANCEL;
   }
   
   /**
    * Checks the cancelable state of the event indicator.
    * @return                      <code>true</code> if cancelable.
    */
   public boolean isCancelable()
   {
      return (mask & DISPOSITION_CANCEL) != 0;
   }
   
   /**
    * Checks the continuable state of the event indicator.
    * @return                      <code>true</code> if continuable.
    */
   public boolean isContinuable()
   {
      return (mask & DISPOSITION_CONTINUE) != 0;
   }
   
   /**
    * Checks the restartable state of the event indicator.
    * @return                      <code>true</code> if restartable.
    */
   public boolean isRestartable()
   {
      return (mask & DISPOSITION_RESTART) != 0;
   }
   
   /**
    * Checks the retryable state of the event indicator.
    * @return                      <code>true</code> if retryable.
    */
   public boolean isRetryable()
   {
      return (mask & DISPOSITION_RETRY) != 0;
   }
   
   /**
    * Returns the disposition assigned to this error.
    * @return                      the disposition
    */
   public int getDisposition()
   {
      return disposition;
   }
   
   /**
    * Sets the disposition of this error. A disposition not allowed by the
    * mask is ignored.
    * @param disp                  the new disposition.
    */
   public void setDisposition(int disp)
   {
      if (disp != DISPOSITION_CANCEL &&
          disp != DISPOSITION_CONTINUE &&
          disp != DISPOSITION_RESTART &&
          disp != DISPOSITION_RETRY)
         throw new IllegalArgumentException(
            "Invalid disposition: " + getDispositionName(disp)
         );
      if ((disp & mask) != disp)
      {
         if (mask != DISPOSITION_NONE)
            Debug.error(
               this, "setDisposition",
               "Setting disposition not allowed by mask: " + getDispositionName(disp) + " vs " + getDispositionName(mask) + "\n"  
               + Debug.getStackTrace(new RuntimeException("Not thrown"))
            );
      }
      else
         disposition = disp;
   }
   
   /**
    * Returns the <code>URLFillErrorEvent</code> in a human readable format.
    * @return                      a summary of the <code>URLFillErrorEvent</code>
    *                              condition.
    */
   public String toString()
   {
      Throwable t;
      StringBuffer result = new StringBuffer();
      
      result.append(
         getClass().getName() + "#" + hashCode() + " " +
         getTypeName(type) + " '" +
         message + "'" +
         " allowed=" + getDispositionName(mask) +
         " disposition=" + getDispositionName(disposition)
      );
      for (t = exception; t != null; t = t.getCause())
      {
         result.append(" cause=[" + t + "]");
      }
      return result.toString();
   }

}

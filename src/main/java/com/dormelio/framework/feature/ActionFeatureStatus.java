package com.dormelio.framework.feature;

import com.dormelio.util.I18nMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * The completion status for an ActionFeatureEvent, including any issues
 * reported during dispatch.
 */
public class ActionFeatureStatus
{
   /**
    * Possible levels for action feature results.
    */
   public static enum IssueType
   {
      MESSAGE, WARNING, ERROR
   };

   // ---------------------------------------------------------------
   // instance fields
   // ---------------------------------------------------------------

   /**
    * Whether rendezvous has been completed
    */
   private boolean complete = false;

   /**
    * and whether the result was successful. Only reported as successful once
    * 'complete' is true.
    */
   private boolean successful = true;

   /**
    * List of issues encountered by rendezvous clients
    */
   private final List<Issue> issues = 
      new ArrayList<Issue>();

   // ---------------------------------------------------------------
   // constructor
   // ---------------------------------------------------------------

   /**
    * Creates a new instance of ActionFeatureStatus
    */
   public ActionFeatureStatus()
   {
   }

   // ---------------------------------------------------------------
   // completion status
   // ---------------------------------------------------------------

   /**
    * Whether or not rendezvous processing has been completed.
    * 
    * @return true if complete.
    */
   public boolean isComplete()
   {
      return complete;
   }

   /**
    * Whether rendezvous processing is complete and successful. The event
    * cannot be successful if it has not been marked completed. 
    * 
    * @return true if successful.
    */
   public boolean isSuccessful()
   {
      // successful starts true, so this stays false until completion. After that it reports true
      // unless a failure or an ERROR issue was recorded.
      return complete && successful;
   }

   /**
    * Marks the event as unsuccessful.
    */
   public void setFailed()
   {
      successful = false;
   }

   /**
    * Marks the event as complete.
    */
   public void setComplete()
   {
      complete = true;
   }

   /**
    * Marks the event as complete. If the successful flag was previously false,
    * it remains false regardless of the argument.
    * 
    * @param successful true if successful.
    */
   public void setComplete(boolean successful)
   {
      // The &= makes failure sticky: setComplete(false) followed by setComplete(true) still
      // reports unsuccessful.
      this.successful &= successful;
      complete = true;
   }

   // ---------------------------------------------------------------
   // issue reporting
   // ---------------------------------------------------------------

   /**
    * Adds an issue object to the status. This may also cause a shift in the
    * status of the individual event. For example, ERROR event issues will set
    * 'success' to false.
    * 
    * @param type type of the issue
    * @param message message describing the issue
    */
   public void addIssue(IssueType type, I18nMessage message)
   {
      if (type == IssueType.ERROR)
      {
         // Only ERROR changes the outcome. MESSAGE and WARNING issues are only recorded, and no
         // issue marks the status complete.
         successful = false;
      }
      issues.add(new Issue(type, message));
   }

   /**
    * All of the event issues.
    * 
    * @return issues
    */
   public Issue[] getIssues()
   {
      // This returns a new array in the order the issues were added, so callers cannot alter the
      // stored list.
      return issues.toArray(new Issue[issues.size()]);
   }

   // ---------------------------------------------------------------
   // inner classes
   // ---------------------------------------------------------------

   /**
    * An event issue.
    */
   public static class Issue
   {
      /**
       * Issue type
       */
      private IssueType type;

      /**
       * Issue description
       */
      private I18nMessage message;

      // ---------------------------------------------------------------
      // constructor
      // ---------------------------------------------------------------

      /**
       * Creates a new instance of Issue.
       * 
       * @param type issue type
       * @param message issue message
       */
      private Issue(IssueType type, I18nMessage message)
      {
         this.type = type;
         this.message = message;
      }

      // ---------------------------------------------------------------
      // status data access
      // ---------------------------------------------------------------

      /**
       * Returns type of this issue
       * 
       * @return type the result type
       */
      public IssueType getType()
      {
         return type;
      }

      /**
       * Returns message describing this issue
       * 
       * @return message I18nMessage description
       */
      public I18nMessage getMessage()
      {
         return message;
      }

      /**
       * Text dump of this Issue.
       */
      @Override
      public String toString()
      {
         return type + ": " + message;
      }
   }
}

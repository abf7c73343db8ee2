package com.dormelio.groupware.calculator;

import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.Connection;
import com.dormelio.jinx.DefaultProtocolResponder;
import com.dormelio.jinx.VCRFile;
import com.dormelio.util.I18n;
import com.dormelio.util.I18nMessage;
import com.dormelio.util.log.LogSupport;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Responder Logic for the Calculator. This class is responsible for responding
 * to calculator visibility and sharing changes so that recording index events
 * can be created when appropriate.
 */
public class CalculatorResponder
  extends DefaultProtocolResponder
{
  /**
   * The listener to use to respond to visbility changes.
   */
  private PropertyChangeListener visPropListener = null;

  /**
   * The listener to use to respond to share changes.
   */
  private PropertyChangeListener sharePropListener = null;
  
  /**
   * Provides access to internationalized strings
   */
  private I18n i18n = I18n.create(this);

  /**
   * The cached message to use for a recording index.
   */
  private I18nMessage modIcon = null;

  /**
   * The cached message to use for a recording index.
   */
  private I18nMessage showType = null;

  /**
   * The cached message to use for a recording index.
   */
  private I18nMessage hideType = null;

  /**
   * Visibility and sharing as of the last property change. They are reset on every join.
   */
  private boolean calculatorWasVisible = false;
  private boolean calculatorWasShared = false;

  /**
   * The kind of the last recording index emitted. Show and hide marks are meant to alternate.
   */
  enum RecordingIndexTagMark { MARKED_SHOWN, MARKED_HIDDEN, NOT_MARKED };   
    
  /**
   * Unlike the two flags above, this is not reset by join, so it carries across a leave and
   * rejoin.
   */
  private RecordingIndexTagMark previousCalculatorRecordingIndexMark = RecordingIndexTagMark.NOT_MARKED;

/**
 * Constructs a new responder instance.
 */
  public CalculatorResponder()
  {
    super(new CalculatorProtocol());

    // Initialize our visibility listener...
    visPropListener = new PropertyChangeListener()
      {
        public void propertyChange(PropertyChangeEvent ev)
        {
          // Everything is caught and dropped so that a failure here never escapes into the
          // property-change dispatch.
          try
          {
            Object vis = ev.getNewValue();

            // A null or non-Boolean value is ignored and leaves the tracked state unchanged.
            if (vis == null)
            {
              return;
            }

            if (vis instanceof Boolean)
            {
              ClientList clients = getClientList();

              // Sharing defaults to true when the property is unset, so a show is still indexed.
              determineVisibilityIndex(((Boolean)vis).booleanValue(),
                  clients.getProperty(CalculatorProtocol.SHARE_PROPERTY, true));
            }
          }
          catch (Throwable exc)
          {
          }
        }
      };

    // Initialize our share listener...
    sharePropListener = new PropertyChangeListener()
      {
        public void propertyChange(PropertyChangeEvent ev)
        {
          try
          {
            Object share = ev.getNewValue();

            if (share == null)
            {
              return;
            }

            if (share instanceof Boolean)
            {
              ClientList clients = getClientList();

              // Visibility defaults to false when unset, so a share change alone is treated as
              // hidden.
              determineVisibilityIndex(clients.getProperty(CalculatorProtocol.VISIBLE_PROPERTY, false),
                  ((Boolean)share).booleanValue());
            }
          }
          catch (Throwable exc)
          {
          }
        }
      };
  }

  /**
   * Join the calculator channel and register visibilityHandlers.
   *
   * @param connection the connection to handle the channel
   * @param name the name of the channel
   */
  public void join(Connection connection,
                   String     name)
  {
    super.join(connection, name);
    
    // Each join starts from hidden and private, so the first visible change after joining counts
    // as a transition.
    calculatorWasVisible = false;
    calculatorWasShared = false;
    
    // Listen for calculator property changes
    ClientList clients = getClientList();
    // The same listener instances must be kept, because leave() removes them by identity.
    clients.addPropertyChangeListener(CalculatorProtocol.VISIBLE_PROPERTY,
      visPropListener);
    clients.addPropertyChangeListener(CalculatorProtocol.SHARE_PROPERTY,
      sharePropListener);
  }

  /**
   * Leave the channel and clean up.
   *
   * @param name the name of the channel to leave
   */
  public void leave(String name)
  {
    // Remove property change listener...
    ClientList clients = getClientList();
    clients.removePropertyChangeListener(CalculatorProtocol.VISIBLE_PROPERTY,
      visPropListener);
    clients.removePropertyChangeListener(CalculatorProtocol.SHARE_PROPERTY,
      sharePropListener);

    // The listeners are removed before the superclass leaves the channel, the reverse of the order
    // in join().
    super.leave(name);
  }

  /**
   * Called to determine if a recording index should reflect this calculator
   * visibility or sharing change.
   *
   * @param newVis the new value for visibility
   * @param newShare the new value for shared
   */
  private void determineVisibilityIndex(boolean newVis, boolean newShare)
  {
    // Show and hide marks are expected to alternate; the previous mark is
    // tracked so that repeated or missing transitions can be detected.
    if (newVis != calculatorWasVisible)
    {
      // First handle valid transitions
      if (newVis)
      {
        // Hidden -> Shown
        if (newShare)
        {
          // Shared:
          if (previousCalculatorRecordingIndexMark != RecordingIndexTagMark.MARKED_SHOWN)
          {
            // A show is indexed only when shared. A private show produces no mark, and the flags
            // still record it.
            markVisibilityIndex(true);
            previousCalculatorRecordingIndexMark = RecordingIndexTagMark.MARKED_SHOWN;
          }
        }
      }
      else
      {
        // Shown -> Hidden
        if (newShare)
        {
          // Shared
          if (previousCalculatorRecordingIndexMark != RecordingIndexTagMark.MARKED_HIDDEN)
          {
            // Hiding while shared always emits a hide mark.
            markVisibilityIndex(false);            
            previousCalculatorRecordingIndexMark = RecordingIndexTagMark.MARKED_HIDDEN;
          } 
          else 
          { 
            // Indices don't appear to be alternating, as it is expected.
            markVisibilityIndex(false);
            // A repeated hide is still emitted and then logged, rather than suppressed.
            previousCalculatorRecordingIndexMark = RecordingIndexTagMark.MARKED_HIDDEN;
            LogSupport.error(this, "CalculatorResponder", "Shown->Hidden, Shared: previousCalculatorRecordingIndexMark unexpectedly MARKED_HIDDEN");            
          } 
                    
        }
        else
        {         
          // Private                    
          if (previousCalculatorRecordingIndexMark == RecordingIndexTagMark.MARKED_SHOWN) {                        
            // A private hide emits a mark only when it closes an earlier show, keeping the pairs
            // balanced.
            markVisibilityIndex(false);
            previousCalculatorRecordingIndexMark = RecordingIndexTagMark.MARKED_HIDDEN;
          } 
        }                                  
      }
    }    
    else 
    {
      // The visibility didn't change, but the sharing did.

      if (newShare != calculatorWasShared)
      {
        // First handle valid transitions
        if (newVis)
        {
          // Shown
          if (newShare)
          {
            // Private -> Shared
                        
            if (previousCalculatorRecordingIndexMark != RecordingIndexTagMark.MARKED_SHOWN)
            {
              // Becoming shared while visible counts as a show, unless a show is already the last
              // mark.
              markVisibilityIndex(true);
              previousCalculatorRecordingIndexMark = RecordingIndexTagMark.MARKED_SHOWN;
            }
          }
          else
          {
            // Shared -> Private             
            if (previousCalculatorRecordingIndexMark == RecordingIndexTagMark.MARKED_SHOWN) { 
              // Already marked as shown; nothing to do.
                                                
            } else if (previousCalculatorRecordingIndexMark == RecordingIndexTagMark.NOT_MARKED) {
              // No show was ever marked, so one is emitted now to keep alternation.
              markVisibilityIndex(true);
              previousCalculatorRecordingIndexMark = RecordingIndexTagMark.MARKED_SHOWN;
              LogSupport.error(this, "CalculatorResponder", "Shown, Shared->Private: previousCalculatorRecordingIndexMark unexpectedly NOT_MARKED");            
            } else if (previousCalculatorRecordingIndexMark == RecordingIndexTagMark.MARKED_HIDDEN) {
              // Only the tracked state changes here. No index entry is emitted.
              previousCalculatorRecordingIndexMark = RecordingIndexTagMark.MARKED_SHOWN;
              LogSupport.error(this, "CalculatorResponder", "Shown, Shared->Private: previousCalculatorRecordingIndexMark unexpectedly MARKED_HIDDEN");
            }                                    
          }
        }
        
        else
        {
          // Hidden
          if (newShare)
          {
            // Hidden, Private -> Shared
            
            if (previousCalculatorRecordingIndexMark == RecordingIndexTagMark.MARKED_SHOWN) {
              // The last mark was a show, so record the missing hide.
              markVisibilityIndex(false);
              // A show with no closing hide is closed by emitting the hide now.
              previousCalculatorRecordingIndexMark = RecordingIndexTagMark.MARKED_HIDDEN;
              LogSupport.error(this, "CalculatorResponder", "Hidden, Private->Shared");            
            } else if (previousCalculatorRecordingIndexMark == RecordingIndexTagMark.MARKED_HIDDEN) {
              LogSupport.error(this, "CalculatorResponder", "Hidden, Private->Shared");            
              
            }
          }
          else
          {
            // Unexpected
            LogSupport.error(this, "CalculatorResponder", "Hidden, Shared->Private");
          }
        }
      }
    }
    
    // Mark current state, even if not interesting at this instant, so that the next
    // mark will give us the correct type.
    calculatorWasVisible = newVis;
    // Both flags are updated on every call, including unchanged or unexpected ones, so the next
    // call compares against the true current state.
    calculatorWasShared = newShare;          
  }

  /**
   * Emits one persistent recording index entry. The three messages are looked up lazily on first
   * use and then cached.
   */
  private void markVisibilityIndex(boolean vis) {
    if (modIcon == null)
    {
      modIcon = i18n.getMessage(StringsProperties.CALCULATORRESPONDER_INDEXICON);
    }

    if (showType == null)
    {
      showType = i18n.getMessage(StringsProperties.CALCULATORRESPONDER_SHOWINDEXTYPE);
    }

    if (hideType == null)
    {
      hideType = i18n.getMessage(StringsProperties.CALCULATORRESPONDER_HIDEINDEXTYPE);
    }

    // This is a persistent index entry and should not have a start time.
    VCRFile.IndexEntry indexEntry = new VCRFile.IndexEntry(modIcon,
      (vis? showType : hideType), null);

    // Notify the listeners that we need to create an event.
    fireNotableEventListeners("recording.index", indexEntry);
  }
}

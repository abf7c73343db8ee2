package com.dormelio.groupware.imps;

import com.dormelio.framework.imps.ImpsAPI;
import com.dormelio.groupware.imps.whiteboard.WBHints;
import com.dormelio.groupware.imps.whiteboard.WBMedia;
import com.dormelio.groupware.imps.whiteboard.WBMediaListener;
import com.dormelio.groupware.imps.whiteboard.WBPointerListener;
import com.dormelio.groupware.imps.whiteboard.WBPointers;
import com.dormelio.groupware.imps.whiteboard.WBScreenList;
import com.dormelio.groupware.imps.whiteboard.WBScreenListener;
import com.dormelio.groupware.imps.whiteboard.WBScreenModel;
import com.dormelio.groupware.imps.whiteboard.WBScreenModelListener;

/**
 * The whiteboard API is actually a collection of whiteboard components that live in the room.
 * For that reason there is no Whiteboard object to synchronize on, but rather the API exports
 * a lock object to be used for that purpose.
 */
public interface WhiteboardModelAPI
        extends ImpsAPI {

  /**
   * Method providing a lock object for performing synchronization during EDT operations.
   *
   * @return Object used for synchronizing EDT operations for EDT/time-compressor interaction.
   */
  public Object getLock();

  /**
   * Subscribe to the participant's whole screen list.
   */
  public WBScreenList subscribeScreenList(short chairID, WBScreenListener l);

  /**
   * Unsubscribe from the participant's whole screen list.
   */
  public void unsubscribeScreenList(short chairID, WBScreenListener l);


  // ********************************* Screen Model ********************************* //

  public WBScreenModel subscribeScreenModel(int screenId, WBScreenModelListener l);

  /**
   * Unsubscribe from screen model objects.
   */
  public void unsubscribeScreenModel(int screenId, WBScreenModelListener l);


  // ********************************* Pointers ********************************* //

  public WBPointers subscribePointers(int screenId, WBPointerListener l);

  /**
   * Unsubscribe calls mirror their subscribe calls. Pass the same screen id and listener instance,
   * so that the listener registered for that screen is the one removed.
   */
  public void unsubscribePointers(int screenId, WBPointerListener l);


  // ********************************* Media ********************************* //

  public WBMedia subscribeMedia(int screenId, WBMediaListener l);

  /**
   * Media subscriptions follow the same pairing by screen id and listener.
   */
  public void unsubscribeMedia(int screenId, WBMediaListener l);

  /**
   * Setter paired with getTextHint; the hint is a WBHints.TextSVG. Whiteboard state has no single
   * object to lock on, so use getLock when coordinating with it.
   */
  public void setTextHint(WBHints.TextSVG hint);

  public WBHints.TextSVG getTextHint();
}

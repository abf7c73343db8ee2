/*
 * Abstract listener for two search-assistant events; constructing a subclass registers it with
 * native code through __JComEventListenerInit, which the static block loads from the JShDocVw
 * library.
 */
package com.dormelio.browser.windows;

import ezjcom.JComEventListener;
import ezjcom.JComException;

/**
 * Convenience class for the search assistant events listener interface.
 */
public  abstract class _SearchAssistantEvents
  extends JComEventListener
  
{
 
 
 
 public abstract void OnNextMenuSelect(int iItem  
  );

 
 public abstract void OnNewSearch(   );

 
  public _SearchAssistantEvents()
   throws JComException
  {
   __JComEventListenerInit();
 }
 
 static
  {
   System.loadLibrary("JShDocVw");
 }

 private native boolean __JComEventListenerInit()
  throws JComException;
}

package com.dormelio.groupware.view;

import com.dormelio.util.DebugFlag;

/**
 * General collection of debugging tools for the View module.
 * 
 */
public class ViewDebug
{
  /** Debug flag controlling trace messages for the view module. */
  public static final DebugFlag TRACE = DebugFlag.get("view.trace");
}

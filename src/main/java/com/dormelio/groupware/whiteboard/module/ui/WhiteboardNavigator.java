/*
 * Gives the navigator a BorderLayout during construction; setup errors are caught and handed to
 * Debug.
 */
package com.dormelio.groupware.whiteboard.module.ui;

import com.dormelio.util.CTree;
import com.dormelio.util.Debug;

import java.awt.BorderLayout;

public class WhiteboardNavigator extends CTree
 {
  BorderLayout borderLayout1 = new BorderLayout();

  //----------------------------
  // Constructor
  //
  public WhiteboardNavigator()
   {
    try
     {
      jbInit();
     }
    catch (Exception ex)
     {
      // Catching here means construction still returns an object even when jbInit fails.
      Debug.exception( this , "constructor" , ex , true );
     }
   }

  //----------------------------
  // Set up all the class information
  //
  private void jbInit() throws Exception
   {
    this.setLayout(borderLayout1);
   }
 }

package com.dormelio.groupware.participant.module;

/**
 * This callback interface is implemented by an object that is capable of
 * hiding and showing away user interface components.
 */
public interface AwayUIVisibility
{
   /**
    * Show away UI components
    */
   void show();

   /**
    * Hide away UI components
    */
   void hide();
}

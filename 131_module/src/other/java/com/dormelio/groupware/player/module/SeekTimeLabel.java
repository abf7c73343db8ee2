package com.dormelio.groupware.player.module;

import com.dormelio.util.I18n;

import javax.swing.JLabel;

/**
 * This class is a JLabel that displays a message reporting the number of
 * minutes and seconds remaining until a seek operation will be complete.
 */
@SuppressWarnings("serial")
public class SeekTimeLabel extends JLabel {
   private I18n i18n = new I18n(this);

   /**
    * Constructor. Simply constructs the underlying JLabel.
    */
   public SeekTimeLabel() {
   }

   /**
    * Customize the message to reflect the given number of seconds remaining,
    * formatted as minutes and seconds (minutes:seconds). When passed a value
    * less than or equal to zero, clear the displayed message.
    *
    * @param seconds the number of seconds to display
    */
   public void setSecondsRemaining(long seconds) {
      if (seconds <= 0) {
         setText("");  // nothing to display
         return;
      }

      // Here we need to do a bit of math and formatting chores to convert
      // the given seconds value into a suitably formatted minutes:seconds
      // string.

      setText(i18n.getString("PlayerModule.seekTimeMsg", format(seconds)));
   }

   /**
    * Create a string in "mm:ss" format, corresponding to the value passed in
    * as <code>seconds</code> parameter.
    *
    * @param seconds the number of seconds to format
    * @return the formatted time value
    */
   private String format(long seconds) {
      // Minutes are not capped at 59: 3725 seconds gives "62:05". Only seconds are padded, so 65
      // gives "1:05".
      String m = String.valueOf(seconds / 60);
      String s = String.valueOf(seconds % 60);

      // Pad single-digit seconds parts to always look nice
      if (s.length() == 1) {
         s = '0' + s;
      }

      return m + ":" + s;
   }
}

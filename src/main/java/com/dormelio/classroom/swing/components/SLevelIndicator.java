package com.dormelio.classroom.swing.components;

import javax.swing.JProgressBar;

/**
 * A JProgressBar with its own UI class ID, so the look and feel can map a separate delegate to it.
 */
public class SLevelIndicator
   extends JProgressBar
{
   private static final String uiClassID = "SLevelIndicatorUI";

   /**
    * Creates a horizontal progress bar with the range 0 to 100 and with
    * an initial value of 0.
    *
    * @see     JProgressBar#setOrientation
    */
   public SLevelIndicator()
   {
      this(0, 100);
   }

   /**
    * Creates a horizontal progress bar with the specified minimum and
    * maximum, and an initial value equal to the minimum.
    *
    * @param     min    The minimum value of the progess bar.
    * @param     max    The maximum value of the progess bar.
    *
    * @see     JProgressBar#setOrientation
    */
   public SLevelIndicator(int min, int max)
   {
      super(min, max);
   }

   /**
    * {@inheritDoc}
    *
    * @see javax.swing.JComponent#getUIClassID()
    */
   @Override
   public String getUIClassID()
   {
      // UIManager looks up the delegate under this key instead of "ProgressBarUI".
      return uiClassID;
   }
}

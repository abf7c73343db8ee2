/*
 * Turns raw peak levels into a VU value on a logarithmic scale and hands it to a numeric feature
 * on the Swing thread. Updates are throttled: after a value that actually changes, further peaks
 * are ignored for MIN_UPDATE_DELTA ms.
 */
package com.dormelio.groupware.audio.module;

import com.dormelio.framework.feature.NumericFeature;
import com.dormelio.platform.Platform;
import com.dormelio.util.SwingRunnerSupport;

public class VUFeature
{
   NumericFeature<Integer> feature;

   /**
    * Updated only when a changed value is posted, so unchanged peaks do not restart the throttle
    * window.
    */
   long lastUpdateTime = 0;
   
   // Time in ms between VU updates
   final static long MIN_UPDATE_DELTA = 100;
   
   /**
    * Constructor
    * 
    * @param inFeature the component to update
    */
   VUFeature(NumericFeature<Integer> inFeature)
   {
      feature = inFeature;
   }

   /**
    * Sets the peak audio level
    * 
    * @param newValue unsigned 16 bit value containing peak audio level
    */
   public void setPeakAudioLevel(int newValue)
   {
      long now = Platform.currentTimeMillis();
      if(now - lastUpdateTime < MIN_UPDATE_DELTA)
         return;
      
      // log10(0) is negative infinity, so 0 is raised to 1. That gives (0 - 0.5) * 2 * 32767 =
      // -32767, which is then clamped to 0.
      if(newValue == 0)
         newValue = 1;

      // The 16-bit peak maps onto a log scale with the top half kept. 256 gives log ratio 0.5 and
      // VU 0, 65535 gives about 32767, and anything below 256 comes out negative and is clamped to
      // 0.
      final int VU = (int)((Math.log10(newValue) / Math.log10(65536.0) - 0.5) * 2.0 * 32767.0);
      
      if(VU < 0)
         setVU(0);
      else
         setVU(VU);
   }
   
   private void setVU(final int VU)
   {
      long now = Platform.currentTimeMillis();
      
      // An unchanged value posts nothing and does not touch lastUpdateTime.
      if(((Integer)feature.getValue()).intValue() == VU)
         return;

      lastUpdateTime = now;
      SwingRunnerSupport.invokeLater(
         new Runnable()
         {
            public void run()
            {
               // The feature is checked on the Swing thread when the task runs, not when it was
               // queued.
               if(feature != null && feature.isEnabled() && feature.isMutable())
                  feature.setValue(VU);
            }
         }
      );      
   }
}

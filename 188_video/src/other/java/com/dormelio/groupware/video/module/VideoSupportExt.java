/*
 * Wraps a platform video source and adds six synthetic test-pattern sources that paint random
 * filled shapes; enumerate lists them only when the test-pattern debug flag is on. connect picks
 * the mode: a name from the test list sets testPatternIdx to its position, and any other name sets
 * it to -1 and is passed to the wrapped source. open, read, disconnect, close and the dialog calls
 * branch on that index, so the expected order is connect, open, repeated reads, then disconnect or
 * close. Preference, bean and debug calls go only to the wrapped source and do nothing when it is
 * null.
 */
package com.dormelio.groupware.video.module;

import com.dormelio.groupware.video.VideoDebug;
import com.dormelio.util.Preferences;

import java.awt.Component;
import java.awt.Polygon;

public class VideoSupportExt implements VideoSupport
{
   /**
    * Each name's position is its pattern index. Half the index plus four gives the point count,
    * and odd positions are stars, so the three pairs give 4, 5 and 6 points.
    */
   private static final String[] TestPatternNames =
   {
      "Tetragon Generator", "Tetrastar Generator",
      "Pentagon Generator", "Pentastar Generator",
      "Hexagon Generator",  "Hexastar Generator",
   };

   private VideoSupport nativeVideoSupport;
   private int testPatternHeight = 0;
   /**
    * A value of -1 means the wrapped source is in use; 0 to 5 selects a test pattern.
    */
   private int testPatternIdx = -1;
   /**
    * Frame buffer for test patterns, allocated by open and kept across reads, so each new shape is
    * painted over the earlier ones.
    */
   private int[] testPatternPixels = null;
   private Polygon testPatternPolygon = new Polygon();
   private int testPatternWidth = 0;


   public VideoSupportExt(VideoSupport nativeVideoSupport)
   {
      this.nativeVideoSupport = nativeVideoSupport;
   }


   public void close()
   {
      // In test pattern mode close only drops the buffer; the wrapped source is closed only when
      // no pattern is selected.
      if (testPatternIdx >= 0)
         testPatternPixels = null;
      else if (nativeVideoSupport != null)
         nativeVideoSupport.close();
   }


   public void connect(String sourceDesc)
   {
      // Names are matched exactly, and a match returns before the wrapped source is touched, so a
      // test pattern needs no native support.
      for (int i = 0; i < TestPatternNames.length; i++)
      {
         if (sourceDesc.equals(TestPatternNames[i]))
         {
            testPatternIdx = i;
            return;
         }
      }

      testPatternIdx = -1;
      // Without a wrapped source, only test pattern names can connect.
      if (nativeVideoSupport != null)
         nativeVideoSupport.connect(sourceDesc);
      else
         throw new RuntimeException("Native video support not found.");
   }


   public void disconnect()
   {
      if (testPatternIdx >= 0)
      {
         // Resetting the index sends later calls to the wrapped source again.
         testPatternIdx = -1;
         testPatternPixels = null;
      }
      else if (nativeVideoSupport != null)
         nativeVideoSupport.disconnect();
   }


   public String[] enumerate()
   {
      String[] sources;

      if (nativeVideoSupport == null)
         sources = new String[0];
      else
         sources = nativeVideoSupport.enumerate();

      // Test names go first. With two native cameras, for example, the test names take positions 0
      // to 5 and the cameras take 6 and 7.
      if (VideoDebug.TEST_PATTERN.isEnabled())
      {
         String[] oldSources = sources;
         sources = new String[oldSources.length + TestPatternNames.length];

         for (int i = 0; i < TestPatternNames.length; i++)
            sources[i] = TestPatternNames[i];

         for (int i = 0; i < oldSources.length; i++)
            sources[i + TestPatternNames.length] = oldSources[i];
      }

      return sources;
   }


   public String getDisplayName(String sourceDesc)
   {
      // Test pattern names serve as their own display names.
      for (int i = 0; i < TestPatternNames.length; i++)
      {
         if (TestPatternNames[i].equals(sourceDesc))
            return sourceDesc;
      }

      if (nativeVideoSupport != null)
         return nativeVideoSupport.getDisplayName(sourceDesc);
      else
         return sourceDesc;
   }


   public boolean havePropsDialog()
   {
      // Test patterns have no settings dialog. Without a wrapped source, the call is treated as a
      // state error.
      if (testPatternIdx >= 0)
         return false;
      else if (nativeVideoSupport == null)
         throw new IllegalStateException("No video source is connected");
      else
         return nativeVideoSupport.havePropsDialog();
   }


   public void loadPreferences(String prefix, Preferences preferences)
   {
      if (nativeVideoSupport != null)
         nativeVideoSupport.loadPreferences(prefix, preferences);
   }


   public void open(int frameWidth, int frameHeight, int maxFrameRate)
   {
      if (testPatternIdx >= 0)
      {
         // For test patterns maxFrameRate is ignored, and the buffer holds one int per pixel row
         // by row, so 320 by 240 gives 76800 entries.
         testPatternWidth = frameWidth;
         testPatternHeight = frameHeight;
         testPatternPixels = new int[frameWidth * frameHeight];
      }
      else if (nativeVideoSupport == null)
         throw new IllegalStateException("No video source is connected");
      else
         nativeVideoSupport.open(frameWidth, frameHeight, maxFrameRate);
   }


   public void read(int[] pixels)
   {
      if (testPatternIdx >= 0)
      {
         // Example: index 3 gives order 5 and a star, so the loop adds 10 points that alternate
         // between the full and half radius, each PI/5 apart. Index 4 gives a hexagon with steps
         // of 2*PI/6. The start angle is random within a quarter turn, the radius is 10 plus up to
         // a third of the height, and the centre can be anywhere in the frame.
         int order = testPatternIdx / 2 + 4;
         boolean isStar = (testPatternIdx % 2) != 0;
         double angle = 0.5 * Math.PI * Math.random();

         int radius = 10 + (int) (0.33
            * (double) testPatternHeight * Math.random());

         int xCenter = (int) ((double) testPatternWidth * Math.random());
         // The extremes start inverted so the first vertex sets them; together they track the
         // shape's bounding box.
         int xMax = 0;
         int xMin = testPatternWidth;

         int yCenter = (int) ((double) testPatternHeight * Math.random());
         int yMax = 0;
         int yMin = testPatternHeight;

         testPatternPolygon.reset();

         for (int i = 0; i < order; i++)
         {
            int x = xCenter + (int) ((double) radius * Math.cos(angle));
            int y = yCenter - (int) ((double) radius * Math.sin(angle));
            if (xMin > x)
               xMin = x;
            if (xMax < x)
               xMax = x;
            if (yMin > y)
               yMin = y;
            if (yMax < y)
               yMax = y;
            testPatternPolygon.addPoint(x, y);
            if (isStar)
            {
               angle += Math.PI / (double) order;
               x = xCenter + (int) (0.5 * (double) radius * Math.cos(angle));
               y = yCenter - (int) (0.5 * (double) radius * Math.sin(angle));
               testPatternPolygon.addPoint(x, y);
               angle += Math.PI / (double) order;
            }
            else
               angle += (2.0 * Math.PI) / (double) order;
         }

         // Vertices can fall outside the frame, so the box is clamped to it. contains is then
         // tested only inside the box, and only pixels inside both the frame and the polygon are
         // painted.
         if (xMin < 0)
            xMin = 0;
         if (xMax >= testPatternWidth)
            xMax = testPatternWidth - 1;

         if (yMin < 0)
            yMin = 0;
         if (yMax >= testPatternHeight)
            yMax = testPatternHeight - 1;

         int red = (int) (256.0 * Math.random());
         int blu = (int) (256.0 * Math.random());
         int grn = (int) (256.0 * Math.random());
         // Alpha is fixed at 0xff, so the color is opaque ARGB. For example, red 200, green 100
         // and blue 50 give 0xffc86432.
         int color = 0xff000000 + (red << 16) + (grn << 8) + blu;

         for (int y = yMin; y <= yMax; y++)
         {
            for (int x = xMin; x <= xMax; x++)
            {
               if (testPatternPolygon.contains(x, y))
                  testPatternPixels[y * testPatternWidth + x] = color;
            }
         }

         // The whole buffer is copied, so pixels must hold at least width times height ints, or
         // arraycopy throws.
         System.arraycopy(testPatternPixels, 0, pixels, 0,
            testPatternPixels.length);
      }
      else if (nativeVideoSupport == null)
         throw new IllegalStateException("No video source is open");
      else
         nativeVideoSupport.read(pixels);
   }


   public void savePreferences(String prefix, Preferences preferences)
   {
      if (nativeVideoSupport != null)
         nativeVideoSupport.savePreferences(prefix, preferences);
   }


   public void setBean(VideoBean bean)
   {
      if (nativeVideoSupport != null)
         nativeVideoSupport.setBean(bean);
   }


   public void setDebug(boolean enable)
   {
      if (nativeVideoSupport != null)
         nativeVideoSupport.setDebug(enable);
   }


   public void showPropsDialog(Component videoPane)
   {
      // There is nothing to show for a test pattern, so the call does nothing.
      if (testPatternIdx >= 0)
         ;
      else if (nativeVideoSupport == null)
         throw new IllegalStateException("No video source is connected");
      else
         nativeVideoSupport.showPropsDialog(videoPane);
   }
}

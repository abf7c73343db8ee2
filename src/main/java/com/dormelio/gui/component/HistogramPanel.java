package com.dormelio.gui.component;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.JPanel;

/**
 * A simple histogram panel component that scales its bins to fill the
 * component width and height. Note that the component plots horizontal
 * bars!
 *
 */
public class HistogramPanel extends JPanel {

  private int[] histogramData;
  /**
   * maxCount starts at 1 so painting before the first update never divides by zero.
   */
  private int maxBin, maxCount;

  /**
   * Constructs a histogram panel component.
   * 
   * @param nBins number of histogram bins
   */
  public HistogramPanel(int nBins) {
    histogramData = new int[nBins];
    maxBin = 0;
    maxCount = 1;
  }

  /**
   * Updates the histogram panel using the samples in the specified buffer.
   * 
   * @param data sample data array
   */
  public void update(short[] data) {
    update(data, 0, data.length);
  }

  /**
   * Updates the histogram panel using the samples in the specified buffer.
   * 
   * @param data sample data array
   * @param start sample index to start
   * @param len sample index at which to stop (exclusive)
   */
  public void update(short[] data, int start, int len) {
    // Rounded bin width over the 65536 short values. 16 bins give (65535 + 8) / 16 = 4096. nBins
    // must be positive.
    int binSize = (65535 + (histogramData.length / 2)) / histogramData.length;
    if (binSize < 1)
      binSize = 1;
    synchronized (histogramData) {
      // Counts are cleared, so the panel shows only the latest buffer.
      for (int ix = 0; ix < histogramData.length; ix++)
        histogramData[ix] = 0;
      // len is the end index, exclusive, not a count.
      for (int ix = start; ix < len; ix++) {
        // Shifts -32768..32767 onto 0..65535. With 3 bins the size is 21845, so 32767 maps to bin
        // 3 and is clamped to 2.
        int bin = (data[ix] - Short.MIN_VALUE) / binSize;
        if (bin >= histogramData.length)
          bin = histogramData.length - 1;
        histogramData[bin]++;
      }

      maxBin = 0;
      maxCount = 0;
      for (int ix = 0; ix < histogramData.length; ix++) {
        if (histogramData[ix] > maxCount) {
          maxBin = ix;
          maxCount = histogramData[ix];
        }
      }
      // An empty range leaves every count at 0. This keeps the divisor in paintComponent nonzero.
      if (maxCount < 1)
        maxCount = 1;
    }
    repaint();
  }

  /**
   * Draws the histogram bins.
   * 
   * @param g the drawing context
   */
  protected void paintComponent(Graphics g) {
    Rectangle r = getBounds();
    Insets ins = getInsets();
    r.x = ins.left;
    r.y = ins.top;
    r.width -= ins.left + ins.right;
    r.height -= ins.top + ins.bottom;
    if (r.width < 0)
      return;
    if (r.height < 0)
      return;

    // Same lock as update, so a half-updated histogram is never drawn.
    synchronized (histogramData) {
      g.setColor(Color.white);
      g.fillRect(r.x, r.y, r.width, r.height);

      int y = r.y;
      for (int ix = 0; ix < histogramData.length; ix++) {
        // Bin edges are rounded from the total height, so the bars fill r.height exactly. Bin 0,
        // the lowest sample values, is at the top.
        int y1 = r.y
            + ((((ix + 1) * r.height) + (histogramData.length / 2)) / histogramData.length);
        int h = y1 - y;
        // The bar length is scaled to the fullest bin, with rounding. The fullest bin fills the
        // whole width.
        int w = ((r.width * histogramData[ix]) + (maxCount / 2)) / maxCount;
        if (w > r.width)
          w = r.width;
        g.setColor(Color.blue);
        g.fillRect(r.x, y, w, h);
        g.setColor(Color.black);
        g.drawRect(r.x, y, w, h);
        y = y1;
      }
    }
  }

}

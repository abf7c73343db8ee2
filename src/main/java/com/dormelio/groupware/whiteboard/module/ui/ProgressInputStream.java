/*
 * Wraps an input stream and moves a Swing progress bar forward as bytes are read or skipped. The
 * bar's range is fixed once, from available() at construction, and every read or skip adds to
 * nread. setValue posts a bar update only when the count has moved about one percent past the
 * value the bar shows, or has reached the maximum.
 */
package com.dormelio.groupware.whiteboard.module.ui;

import com.dormelio.util.Debug;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.JProgressBar;

/**
 * Whiteboard importing wrapper for the progress bar displaying
 */

public class ProgressInputStream extends FilterInputStream {
  private JProgressBar progressBar = null;
  private int          size        = 0;
  /**
   * Running count of bytes read or skipped. reset recomputes it as size minus the bytes still
   * available.
   */
  private int          nread       = 0;
  private int          mr          = 0;
  /**
   * One percent of size, by integer division. For example, 50000 bytes give a step of 500, so a
   * bar showing 1000 updates again at 1500. Under 100 bytes the step is 0. If available() failed
   * or gave 0, the maximum is also 0, so every read that moves the count posts an update.
   */
  private int          delta       = 0;

  public ProgressInputStream(JProgressBar progressBar, InputStream in) {
    super(in);

    this.progressBar = progressBar;

    try {
      size = in.available();
    } catch (IOException ioe) {
      size = 0;
    }

    progressBar.setMaximum(size);
    progressBar.setMinimum(0);
    progressBar.setStringPainted(true);
    delta = size / 100;
  }

  public JProgressBar getProgressBar() {
    return progressBar;
  }

  public int read() throws IOException {
    int c = in.read();

    if (c >= 0) {
      setValue(++nread);
    }

    return c;
  }

  public int read(byte[] b) throws IOException {
    int nr = in.read(b);

    if (nr > 0) {
      setValue(nread += nr);
    }

    return nr;
  }

  public int read(byte[] b, int off, int len) throws IOException {
    int nr = in.read(b, off, len);

    if (nr > 0) {
      setValue(nread += nr);
    }

    return nr;
  }

  public long skip(long n) throws IOException {
    long nr = in.skip(n);

    if (nr > 0) {
      setValue(nread += nr);
    }

    return nr;
  }

  public void close() throws IOException {
    in.close();
  }

  public void reset() throws IOException {
    in.reset();
    nread = size - in.available();
    setValue(nread);
  }

  private void setValue(final int value) {
    if (((value - delta) >= progressBar.getValue()) ||
        (value >= progressBar.getMaximum())) {
      Debug.swingInvokeLater(new Runnable() {
        public void run() {
          progressBar.setValue(value);
        }
      });
    }
  }
} // ProgressInputStream

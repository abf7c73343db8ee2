/*
 * Plays a fixed four-line rhyme as fake captions: start saves the pane and buffer and launches a
 * daemon worker thread, and run then appends the text four characters at a time to both the
 * caption buffer and the pane's document every 350 ms, wrapping to the start when the text runs
 * out. stop interrupts that worker thread. The loop position is kept in idx and rem, which only
 * the worker thread changes.
 */
package com.dormelio.groupware.caption.module.captioner;

import com.dormelio.groupware.caption.module.CaptionBuffer;
import com.dormelio.groupware.caption.module.Captioner;
import com.dormelio.util.Debug;
import com.dormelio.util.WorkerThread;

import java.awt.Component;

import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.StyledDocument;

public class DummyCaptioner implements Captioner, Runnable
{
  private Thread thread = null;
  private CaptionBuffer buffer = null;
  private JTextPane pane = null;
  private StyledDocument doc = null;

  private String txt =
    "Mary had a little lamb,\n" +
    "its fleece was white as snow,\n" +
    "and everywhere that Mary went,\n" +
    "the lamb was sure to go.\n";
  /**
   * idx is the offset of the next character to emit and rem the count still left; idx + rem stays
   * equal to txt.length().
   */
  private int idx = 0;
  private int rem = txt.length();

  public DummyCaptioner()
  {
  }

  public String getName()
  {
    return "Dummy";
  }

  public boolean isDefaultCaptioner()
  {
    return false;
  }

  public void setup(Component parent, JTextPane text)
  {
  }

  public void start(JTextPane text, CaptionBuffer buf)
  {
    pane = text;
    buffer = buf;

    doc = text.getStyledDocument();
    // Daemon, so a running captioner does not keep the JVM alive.
    thread = new WorkerThread(this);
    thread.setDaemon(true);
    thread.start();
  }

  public void stop(JTextPane text)
  {
    thread.interrupt();
    thread = null;
  }

  public void run()
  {
    while (!Thread.interrupted())
    {
      // Takes at most four characters; when two remain, nc is 2, so substring never runs past the
      // end.
      int nc = Math.min(rem, 4);
      String sub = txt.substring(idx, idx + nc);

      buffer.append(sub);

      try
      {
        doc.insertString(doc.getLength(), sub, null);
        pane.setCaretPosition(doc.getLength());
      }
      catch (BadLocationException blx)
      {
        Debug.exception(this, "run", blx, true);
      }

      idx += nc;
      rem -= nc;

      if (rem == 0)
      {
        idx = 0;
        rem = txt.length();
      }

      // An interrupt during sleep throws and clears the interrupted flag, so the break is what
      // ends the loop in that case.
      try
      {
        Thread.sleep(350);
      }
      catch (Throwable t)
      {
        break;
      }
    }
  }
}

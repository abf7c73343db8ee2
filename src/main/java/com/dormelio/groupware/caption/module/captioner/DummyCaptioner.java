/*
 * Feeds a fixed four-line rhyme into the caption buffer and the pane's document, four characters
 * at a time, on a daemon worker thread. start stores the pane, buffer and document that run then
 * shares, and stop interrupts that thread. The text repeats from the beginning until the thread is
 * interrupted.
 */
package com.dormelio.groupware.caption.module.captioner;

import com.dormelio.groupware.caption.module.CaptionBuffer;
import com.dormelio.groupware.caption.module.Captioner;
import com.dormelio.util.WorkerThread;
import com.dormelio.util.log.LogSupport;

import java.awt.Component;

import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.StyledDocument;

/**
 * A dummy Captioner used for testing purposes.  An instance of this class
 * cycles through a text, appending it to the caption buffer and inserting
 * each chunk into the text component.
 *
 */
public class DummyCaptioner implements Captioner, Runnable
{
    private Thread         thread = null;

    private CaptionBuffer  buffer = null;
    private JTextPane      pane   = null;
    private StyledDocument doc    = null;

    /**
     * The sample is 110 characters long, so one pass gives 27 four-character chunks and then a
     * final two-character chunk.
     */
    private String         sample = "Mary had a little lamb,\n" +
                                    "its fleece was white as snow,\n" +
                                    "and everywhere that Mary went,\n" +
                                    "the lamb was sure to go.\n";

    private int            index     = 0;
    /**
     * index and remaining together mark the unsent tail of sample; their sum always equals
     * sample.length().
     */
    private int            remaining = sample.length();


    public String getName() {
	return "Dummy";
    }

    public boolean isDefaultCaptioner() {
	return false;
    }

    public void setup(Component parent, JTextPane pane) {
	// nothing to do
    }

    public void start(JTextPane pane, CaptionBuffer buffer) {
	this.pane   = pane;
	this.buffer = buffer;
	this.doc    = pane.getStyledDocument();

	// This object is the thread's Runnable, so run works on the fields set just above.
	thread = new WorkerThread(this);
	thread.setDaemon(true);
	thread.start();
    }

    public void stop(JTextPane pane) {
	thread.interrupt();
	thread = null;
    }

    public void run() {
	while(!Thread.interrupted()) {
	    // Takes four characters, or fewer at the end of the sample: with 2 left, count is 2.
	    int count = Math.min(remaining, 4);

	    String chunk = sample.substring(index, index + count);

	    buffer.append(chunk);

	    try {
		doc.insertString(doc.getLength(), chunk, null);
		pane.setCaretPosition(doc.getLength());
	    } catch(BadLocationException e) {
		LogSupport.exception(this, "run", e, true);
	    }

	    index     += count;
	    remaining -= count;

	    // Wraps back to the start once the whole sample has been sent.
	    if(remaining == 0) {
		index     = 0;
		remaining = sample.length();
	    }

	    // An interrupt during sleep throws and clears the interrupted flag, so the loop test would
	    // not see it; breaking here is what ends the thread.
	    try {
		Thread.sleep(350);
	    } catch(Throwable t) {
		break;
	    }
	}
    }
}

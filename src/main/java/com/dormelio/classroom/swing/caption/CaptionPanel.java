/*
 * A scrollable, editable text pane that shows caption text and turns the user's edits into byte
 * messages for outbound listeners. While editable, a document listener puts the UTF-8 bytes of
 * each inserted character, and one 0x08 byte per removed character, into a 50-byte buffer. The
 * injected timer drains that buffer at a fixed interval, and a full buffer is drained early.
 * Colour and font changes arrive as property events from the injected window model and are applied
 * to the pane through the swing runner. Incoming text is appended with insertText, and the text
 * can be saved to a file or backed up and restored while read-only; setEditable relies on the
 * timer having been injected.
 */
package com.dormelio.classroom.swing.caption;

import com.dormelio.gui.FontUtils;
import com.dormelio.gui.ModalDialog;
import com.dormelio.gui.component.FileSaveDialog;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.LightweightTimerFactory;
import com.dormelio.util.SwingRunner;
import com.dormelio.util.event.FiringFunctor;
import com.dormelio.util.event.ListenerRegistry;
import com.dormelio.util.io.FileSysUtils;
import com.dormelio.util.log.Logger;
import com.google.inject.Inject;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultCaret;
import javax.swing.text.Document;
import javax.swing.text.EditorKit;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * A text panel that displays captions and sends typed caption text to the
 * registered outbound listeners.
 */
public class CaptionPanel
	extends JPanel
{

	/** The I18n object. */
	private I18n  i18n = I18n.create(CaptionPanel.class);

	/** path */
	private String wdir = System.getProperty("user.home");

	/** Logger object */
	private Logger log;

	/** Default text attributes */
	private MutableAttributeSet dftAttrs = new SimpleAttributeSet();

	/** The swing text panel.  Its built into the panel. */
	private JTextPane            captions;

	/** The captions landing zone.  This is what the text component sits in */
	private JScrollPane          captionScroller;

	/**
	 * Source of colour and font settings; injecting it is what registers this panel's property
	 * listeners.
	 */
	private CaptionWindowModel   windowModel;

	/** swing runner to schedule runnables on the EDT */
	private SwingRunner          swinger;

	/**
	 * Receivers of the buffered bytes, fired on every drain whether the timer or a full buffer
	 * caused it.
	 */
	private ListenerRegistry<OutboundCaptionMessageListener> listeners;

	/** Listener object for document changes */
	private DocumentListener     docListener;

	private KeyListener			 keyListener;

	/**
	 * Built by the injected factory; it does nothing until enableMessageTimer schedules it.
	 */
	private LightweightTimer     timer;

	/** Buffered keys awaiting sending */
	private ByteBuffer buffer = ByteBuffer.allocate(50);

	/** Backup document */
	private String				 documentBkup = "";

	/** Last caret position */
	private int lastCaretPosition = 0;

	/** Whether scrolling should be automatically enabled */
	private boolean autoScrollEnabled = true;

	/**
	 * Period passed to the timer's scheduleEvery while the pane is editable.
	 */
	private static final long SEND_INTERVAL = 500L;

	/**
	 * Default constructor that initializes the GUI
	 *
	 * @param l Logger object
	 */
	@Inject
	public CaptionPanel(Logger l)
	{
		log = l;
		// Only builds widgets and a detached document listener, so it needs none of the
		// collaborators injected after construction.
		setupPanel();
	}


	@Inject
	public void initLightweightTimerFactory(LightweightTimerFactory tf)
	{
		// Each tick drains the buffer to the listeners; an empty buffer sends nothing.
		timer = tf.create((byte) 1, new Runnable()
		{
			public void run()
			{
				sendBufferContentsToListener();
			}
        });
	}


	@Inject
	public void initSwingRunner(SwingRunner sr)
	{
		swinger = sr;
	}


	@Inject
	public void initCaptionWindowModel(CaptionWindowModel cwm)
	{
	   windowModel = cwm;
	   // Registration needs the model, so it happens here; the pane already exists because the
	   // constructor runs before method injection.
	   setupListeners();
	}


	@Inject
	public void initListenerRegistry(ListenerRegistry<OutboundCaptionMessageListener> lr)
	{
		listeners = lr;
	}


	/** Registers for colour and font changes of the window model. */
	private void setupListeners()
	{
		// Each listener ignores null values and values of the wrong type, leaving the pane
		// unchanged.
		windowModel.addPropertyChangeListener(CaptionWindowModel.BGCOLOR, new PropertyChangeListener()
		{
			public void propertyChange(PropertyChangeEvent evt)
			{
				if ( evt.getNewValue() != null && (evt.getNewValue() instanceof Color) )
					handleBGColorChange( (Color) evt.getNewValue() );
			}
		});

		windowModel.addPropertyChangeListener(CaptionWindowModel.FGCOLOR, new PropertyChangeListener()
		{
			public void propertyChange(PropertyChangeEvent evt)
			{
				if ( evt.getNewValue() != null && (evt.getNewValue() instanceof Color) )
					handleFGColorChange( (Color) evt.getNewValue() );
			}
        });

		windowModel.addPropertyChangeListener(CaptionWindowModel.FONTSIZE, new PropertyChangeListener()
		{
			public void propertyChange(PropertyChangeEvent evt)
			{
				if ( evt.getNewValue() != null && (evt.getNewValue() instanceof Integer) )
					handleFontSizeChange( (Integer) evt.getNewValue() );
			}
        });

		windowModel.addPropertyChangeListener(CaptionWindowModel.FONTFAMILY, new PropertyChangeListener()
        {
			public void propertyChange(PropertyChangeEvent evt)
			{
				if ( evt.getNewValue() != null && (evt.getNewValue() instanceof String) )
					handleFontFamilyChange( (String) evt.getNewValue() );
			}
        });
	}


	protected void handleFontFamilyChange(String fontFamily)
	{
		// Changing the pane's input attributes means text typed afterwards also gets the new
		// family.
		final MutableAttributeSet attrs = captions.getInputAttributes();
		StyleConstants.setFontFamily(attrs, fontFamily);
		final StyledDocument doc = captions.getStyledDocument();

		swinger.invokeLater(new Runnable()
		{
			public void run()
			{
				// Covers one position past the length so the final position is included; false
				// merges the family into existing attributes instead of replacing them.
				doc.setCharacterAttributes(0, doc.getLength() + 1, attrs, false);
			}
		});
	}


	protected void handleFontSizeChange(Integer sz)
	{
		// create a copy of font
		Font oldFont = captions.getFont();
		// The resized font is computed on the calling thread; only applying it is deferred to the
		// swing runner.
		final Font newFont = FontUtils.setFontSize(oldFont, sz);

		swinger.invokeLater(new Runnable()
		{
			public void run()
			{
				captions.setFont(newFont);
			}
		});
	}


	protected void handleFGColorChange(final Color color)
	{
		swinger.invokeLater(new Runnable()
		{
			public void run()
			{
				captions.setForeground(color);
				// The caret takes the text colour so it stays visible against the same background.
				captions.setCaretColor(color);
			}
        });
	}


	protected void handleBGColorChange(final Color color)
	{
		swinger.invokeLater(new Runnable()
		{
			public void run()
			{
				captions.setBackground(color);
			}
        });
	}


	/**
     * Sets up the look of the panel, the text pane, add the border and some
     * spacing. Then creates the listener on the document that collects key
     * strokes for sending.
     */
    private void setupPanel()
    {

        setLayout(new BorderLayout());
        captions = new JTextPane();
        captionScroller = new JScrollPane();
        // Starts from the panel's font at bold 24 point; later FONTSIZE and FONTFAMILY events
        // override size and family.
        captions.setFont(FontUtils.setFontStyleAndSize(getFont(), Font.BOLD, 24));
        captions.setEditable(true);
        captions.setMargin(new Insets(1, 4, 1, 4));

        // create document listener
        docListener = createDocumentListener();

        captionScroller.setViewportView(captions);
        // Horizontal scrolling is off, so only the vertical bar follows the text.
        captionScroller.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        captionScroller.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        captionScroller.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));

		add(captionScroller, BorderLayout.CENTER);

		setupAutoscrolling();
	}


	/** @return DocumentListener with listeners */
	private DocumentListener createDocumentListener()
	{
        DocumentListener listener = new DocumentListener()
        {
            public void removeUpdate(DocumentEvent e)
            {
				// Locks on the pane, as backupDocument, clearDocument, insertText and
				// deleteCharacter do.
				synchronized (captions)
				{
					if ( captions.isEditable() )
					{
						// Example: deleting a three-character selection queues three 0x08 bytes.
						int length = e.getLength();

						// one backspace per removed character
						for (int i = 0; i < length; i++)
							addKeyToBuffer((byte) 0x8);
					}
				}
            }

            public void insertUpdate(DocumentEvent e)
            {
				// Nothing is queued while the pane is read-only.
				if ( captions.isEditable() )
				{
					try
					{
						Document doc = e.getDocument();
						int length = e.getLength();
						int offset = e.getOffset();

						String inserted = doc.getText(offset, length);
						byte[] bytes;

						// One character can become several bytes; example: 'é' queues two.
						bytes = inserted.getBytes("UTF8");

						for (byte b : bytes)
							addKeyToBuffer(b);
					}
					catch (Exception e1)
					{
						// A failure is only logged; the inserted text is not queued again later.
						log.message("Problem sending caption input text to the recipients");
					}
				}
            }

            public void changedUpdate(DocumentEvent e)
            {
                // do nothing for styles set
            }
        };

        return listener;
	}

	public void setEditable(boolean editable)
	{
		captions.setEditable(editable);
		handleCaptionEditableChange(editable);
		// The pane's flag is set first because the document listener checks isEditable before
		// queuing anything.
		enableMessageTimer(editable);
	}


	private void enableMessageTimer(boolean enable)
	{
		if ( enable )
		{
			timer.scheduleEvery(SEND_INTERVAL);
		}
		else
		{
			// Stops draining; bytes already buffered wait until the timer restarts or the buffer
			// fills.
			timer.cancel();
		}
	}


	/**
	 * Adds a key to the buffer, sending the buffer first if it is full.
	 *
	 * @param key
	 */
	private void addKeyToBuffer(byte key)
	{
		try
		{
			synchronized (buffer)
			{
				// put throws BufferOverflowException once all 50 bytes are used, which the catch
				// below handles.
				buffer.put(key);
			}
		}
		catch (BufferOverflowException bofe)
		{
			// Draining clears the buffer, so the retry normally finds room for the key.
			sendBufferContentsToListener();
			addKeyToBuffer(key);
		}
	}


	/** Sends the buffered keys to the registered listeners and empties the buffer. */
	private void sendBufferContentsToListener()
	{
		// read out of the rolling byte buffer
		byte[] contents = new byte[0];

		synchronized (buffer)
		{
			// flip makes the written bytes the readable range; clear below resets the buffer for
			// writing.
			buffer.flip();
			while (buffer.hasRemaining())
			{
				byte b = buffer.get();
				// The array grows by one per byte, so it ends holding exactly the buffered bytes
				// in order, at most 50.
				byte[] temp = new byte[contents.length + 1];

				System.arraycopy(contents, 0, temp, 0, contents.length);
                contents = temp;
				contents[contents.length - 1] = b;
			}
			buffer.clear();
		}

		final byte[] toSend = contents;
		listeners.fire(new FiringFunctor<OutboundCaptionMessageListener>()
        {
			public void fire(OutboundCaptionMessageListener listener)
			{
				// An empty drain, such as a tick with no edits, reaches no listener.
				if ( toSend != null && toSend.length > 0 )
					listener.sendMessage(toSend);
			}
        });
	}

	/**
	 * Saves to file the contents of the captions panel.
	 *
	 * @param e the button event
	 */
	public void saveBtn_actionPerformed(ActionEvent e)
	{
		// Opens in the last directory chosen, or the user's home on the first save.
		FileSaveDialog dlg = new FileSaveDialog(wdir);

		dlg.addChoosableFileFilter(
			new FileFilter()
			{
				@Override
				public String getDescription()
				{
					return i18n.getString(StringsProperties.CAPTION_TXTFILTERDESC);
				}

				@Override
				public boolean accept(File f)
				{
					if (FileSysUtils.isTraversableDirectory(f))
					{
						return true;
					}

					if (f.isFile())
					{
						String nm = f.getName();
						int ln = nm.length();

						// Names under five characters are rejected, so a file named only '.txt' is
						// not listed.
						if (ln < 5)
						{
							return false;
						}

						if (nm.substring(ln - 4).equalsIgnoreCase(".txt"))
						{
							return true;
						}
					}
					return false;
				}
			});

		if (dlg.showSaveDialog(this) == 0)
		{
			FileWriter fw = null;
			PrintWriter print = null;
			File f = dlg.getSelectedFile();

			// Remembered so the next save opens in the same directory.
			wdir = dlg.getCurrentDirectory().getAbsolutePath();
			// With the text filter chosen, a missing extension is added; example: 'notes' becomes
			// 'notes.txt', while 'a.TXT' is kept; under the accept-all filter the name is used as
			// typed.
			if (dlg.getFileFilter() != dlg.getAcceptAllFileFilter())
			{
				String nm = f.getName();
				int ln = nm.length();

				if (ln < 5 || !nm.substring(ln - 4).equalsIgnoreCase(".txt"))
				{
					f = new File(f.getAbsolutePath() + ".txt");
				}
			}

			try
            {
                fw = new FileWriter(f);
                print = new PrintWriter(fw);
                // Writes the plain text from getText, without any styling.
                print.print(captions.getText());
            }
            catch (IOException iox)
            {
				// The error is shown in a dialog naming the file and the exception message;
				// nothing is rethrown.
				ModalDialog.showMessageDialogAsync(
					-1,
					this,
					i18n.getString(StringsProperties.CAPTION_WRITEERRORMSG, new Object[] { f.toString(), iox.getMessage() }),
					i18n.getString(StringsProperties.CAPTION_WRITEERRORTITLE),
					0);
            }
			finally
            {
                // Close failures are ignored so the method returns normally either way.
                if (print != null)
                {
                    try
                    {
                        print.close();
                    }
                    catch (Throwable t)
                    {
                    }
                }
                if (fw != null)
                {
                    try
                    {
                        fw.close();
                    }
                    catch (Throwable t)
                    {
                    }
                }
            }
        }
    }


	public void registerOutboundCaptionMessageListener(OutboundCaptionMessageListener listener)
	{
		// A new listener only gets later drains; bytes drained earlier are not replayed.
		synchronized (listeners)
		{
			listeners.add(listener);
		}
	}


	public void deregisterOutboundCaptionMessageListener(OutboundCaptionMessageListener listener)
	{
        listeners.remove(listener);
	}


	private void handleCaptionEditableChange(
		boolean editable)
	{
		// this is called when the isCaptions editable
		// flag goes off/on

		if (editable)
		{
			// Reuses the listener made in setupPanel; removing before adding keeps it from being
			// attached twice when editable is set repeatedly.
			docListener = docListener != null ? docListener : createDocumentListener();
			captions.getDocument().removeDocumentListener(docListener);
			captions.getDocument().addDocumentListener(docListener);
		}
		else if (docListener != null)
		{
			captions.getDocument().removeDocumentListener(docListener);
		}
    }


	public void backupDocument()
	{
		synchronized (captions)
		{
			// Backs up only while read-only, and an empty document keeps the previous backup
			// instead of clearing it.
			if ( !captions.isEditable() )
			{
				try
				{
					Document doc = captions.getDocument();
					String text = doc.getText(0, doc.getLength());

					if ( text != null && text.length() > 0 )
					{
						documentBkup = text;
					}
				}
				catch (BadLocationException e)
				{
					log.message("unable to backup captions");
				}
			}
		}
	}


	public void restoreDocument()
	{
		// Appends the backup to the current text, only while read-only, so the edit is never
		// queued for sending.
		if ( documentBkup != null &&
		     documentBkup.length() > 0 &&
		     !captions.isEditable() )
		{
			insertText(documentBkup);
		}
	}


	public void clearDocument()
	{
		synchronized (captions)
		{
			// If the pane is editable with its listener attached, clearing queues one backspace
			// per removed character.
			captions.setText("");
		}
	}


	public void insertText(String text)
	{
		synchronized (captions)
		{
			try
			{
				Document doc = captions.getDocument();
				// Null or empty text returns early, releasing the lock as the block exits.
				if ( text == null || text.equals("") )
					return;

				try
				{
					// keep the caret at the end of the text when auto scrolling
					boolean shouldScrollToBottom = isAutoScrollEnabled();
					DefaultCaret caret = (DefaultCaret) captions.getCaret();

					// Records the current end, where the new text will be inserted.
					setLastCaretPosition(doc.getLength());

					if (shouldScrollToBottom)
					{
						// ALWAYS_UPDATE makes the caret and view follow the new text; NEVER_UPDATE
						// leaves the view where it is.
						caret.setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
						captions.setCaretPosition(getLastCaretPosition());
					}
					else
					{
						caret.setUpdatePolicy(DefaultCaret.NEVER_UPDATE);
					}

					Reader r = new StringReader(text);
					EditorKit kit = captions.getEditorKit();

					// The pane's editor kit reads the text and inserts it at the end of the
					// document.
					kit.read(r, doc, doc.getLength());
				}
				catch (IOException ioe)
				{
					ioe.printStackTrace();
				}
				catch (BadLocationException ble)
				{
					ble.printStackTrace();
				}
			}
			catch (Exception e)
			{
				log.message("Unable to insert text: "+text);
			}
		}
	}


	/** Scrolls to the bottom whenever the panel is resized. */
	private void setupAutoscrolling()
	{
		addComponentListener(new ComponentAdapter()
		{
			@Override
			public void componentResized(ComponentEvent e)
			{
				// Moves the vertical bar to its maximum so the newest lines stay visible after a
				// resize.
				captionScroller.getVerticalScrollBar().setValue( captionScroller.getVerticalScrollBar().getMaximum() );
			}
		});
	}


	/**
	 * @return Returns the lastCaretPosition.
	 */
	private int getLastCaretPosition()
	{
		return lastCaretPosition;
	}


	/**
	 * @param lastCaretPosition The lastCaretPosition to set.
	 */
	private void setLastCaretPosition(int lastCaretPosition)
	{
		this.lastCaretPosition = lastCaretPosition;
	}


	/**
	 * @return Returns the isAutoScrollEnabled.
	 */
	private boolean isAutoScrollEnabled()
	{
		return autoScrollEnabled;
	}


	public void deleteCharacter()
	{
		synchronized (captions)
		{
			try
			{
				Document doc = captions.getDocument();
				// A trailing newline is never removed, so deletion stops at the start of the
				// current line; on an empty document getText throws and the catch prints the
				// trace.
				if ( doc.getText(doc.getLength() - 1, 1).equals("\n") )
					return;

				doc.remove(doc.getLength() - 1, 1);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}


	@Override
	public void requestFocus()
	{
		// Focus goes to the text pane so keystrokes land in the document.
		captions.requestFocus();
	}


	/** Receives the caption text typed into the panel. */
	public static interface OutboundCaptionMessageListener
	{
		/**
		 * content holds one drain of the buffer: UTF-8 bytes of typed text and 0x08 per removed
		 * character, never empty.
		 */
		public void sendMessage(byte[] content);
	}
}

package com.dormelio.groupware.notes.module;

import com.dormelio.groupware.ModuleAdapter;
import com.dormelio.groupware.ModuleException;
import com.dormelio.groupware.imps.SessionTimeAPI;
import com.dormelio.groupware.notes.NotesProtocol;
import com.dormelio.gui.swing.CCheckBoxMenuItem;
import com.dormelio.imps.Imps;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientEvent;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.ClientListener;
import com.dormelio.jinx.client.PlaybackClient;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.Preferences;
import com.dormelio.util.VersionManager;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.swing.JToggleButton;
import javax.swing.KeyStroke;

/**
 * The dockable component that allows the user to create, open, and view
 * collaboration notes.
 */
public class NotesModule
	extends ModuleAdapter
{
	/**
	 * Collaboration note documents are saved as files with this extension.
	 */
	static final String NOTES_FILE_EXT = ".eln";

	/**
	 * Text files are saved as files with this extension.
	 */
	static final String TEXT_FILE_EXT = ".txt";

	/**
	 * Name of the subdirectory in the preferences directory where collaboration
	 * note documents are stored.
	 */
	private static final String NOTES_DIR_NAME = "Notes";

	/**
	 * Name of the index file in the preferences directory that stores a list of
	 * the notes documents on disk.
	 */
	private static final String INDEX_FILE_NAME = "Notes.ndx";

	/**
	 * Preferences parameter that stores the name of the last author.
	 */
	private static final String LAST_AUTHOR_PREF = ".lastAuthor";

	//===================================================
	// Variable Data Members

	/** Internationalization support. */
	private I18n i18n = new I18n(this);

	/** Menu item for opening note file window. */
	private CCheckBoxMenuItem showNotesItem;

	/** Toolbar button for opening note file window. */
	private JToggleButton showNotesButton;

	/** Keyboard accelerator for opening note file window. */
	final KeyStroke showNotesAccelerator =
		KeyStroke.getKeyStroke(KeyEvent.VK_E,
			Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());

	/** Conference client. */
	private Client client;

	/** List of connected clients. */
	private ClientList clients;

	/** Listener for changes to the conference connection. */
	private ClientListener connectionListener;

	/** Listener for changes to the notes session id and date properties. */
	private PropertyChangeListener sessionIDDateListener;

	/** Directory where note files are stored. */
	private File notesDirectory;

	/** Index of all note file we know about. */
	private NotesIndex notesIndex;

	/** Listener for changes to the notes index. */
	private PropertyChangeListener indexListener;

	/** The notes documents that are currently open in the conference. */
	private NotesDocument[] currentNotes;

	/** The name that is associated with the current conference notes. */
	private String author;

	/**
	 * Constuct a NotesModule object.
	 */
	public NotesModule()
	{
		super("Notes");
		VersionManager.getInstance().registerComponent(this);
		registerModuleType(7);
		registerTitleAndMnemonic(i18n.getString("NotesModule.name"));
		registerIcon(i18n.getIcon("NotesModule.icon"));
	}

	/**
	 * Configure the module to run outside a conference. This module does
	 * nothing when outside a conference.
	 *
	 * @throws  ModuleException  if the configure fails.
	 */
	public void configure()
		throws ModuleException
	{
	}

	/**
	 * Configure the module to run within a conference.  Notes documents
	 * pertaining to the active conference will be automatically loaded into
	 * the collaboration note editor.
	 *
	 * @param  client  the conference client.
	 * @param  parent  the parent frame.
	 *
	 * @throws  ModuleException  if the configure fails.
	 */
	public void configure(Client client, Frame parent)
		throws ModuleException
	{
		// The bean is set before any listener is registered, because the listeners reach
		// setCurrentNotes, which casts getBean() to NotesBean.
		setBean(new NotesBean(this, i18n));

		this.client = client;
		clients = client.getClientList();
		connectionListener =
			new ClientListener()
			{
				public void onAddClient(ClientEvent event)
				{
					// Only this client's own join matters. During playback the author comes from
					// the stored preference. Live, it comes from the client list and is stored, so
					// a later playback uses the same name.
					if (event.isMe())
					{
						if (NotesModule.this.client.isPlayback())
							author = getPreferredAuthor();
						else
						{
							author = clients.get(event.getName()).getDisplayName();
							setPreferredAuthor(author);
						}

						// Notes are opened on join only while the window is showing. Otherwise
						// setVisible(true) opens them later.
						if (isVisible())
							openOrCloseCurrentNotes();
					}
				}

				public void onRemoveClient(ClientEvent event)
				{
					if (event.isMe())
					{
						// With author null, openOrCloseCurrentNotes closes and clears the current
						// notes even when the window is hidden.
						author = null;
						openOrCloseCurrentNotes();
					}
				}
			};
		clients.addClientListener(connectionListener);
		sessionIDDateListener =
			new PropertyChangeListener()
			{
				public void propertyChange(PropertyChangeEvent evt)
				{
					// The index is loaded once the window has been shown; current notes come
					// only from a loaded index. Otherwise setVisible(true) opens them later.
					if (isVisible() || currentNotes != null)
						openOrCloseCurrentNotes();
				}
			};
		// A change to either the session id or the session date re-evaluates which notes are
		// current.
		clients.addPropertyChangeListener("notesSessionID",
			sessionIDDateListener);
		clients.addPropertyChangeListener("notesSessionDate",
			sessionIDDateListener);
	}

	/**
	 * Unconfigure the module when outside a conference.
	 */
	public void unconfigure()
	{
		// Listeners must be removed from the same ClientList they were added to, so this runs
		// before clients is cleared.
		clients.removePropertyChangeListener("notesSessionID",
			sessionIDDateListener);
		clients.removePropertyChangeListener("notesSessionDate",
			sessionIDDateListener);
		sessionIDDateListener = null;
		clients.removeClientListener(connectionListener);
		connectionListener = null;
		clients = null;
		client = null;
	}

	/**
	 * Called when the module is installed.  This method installs the
	 * interface UI menu items and toolbar buttons the user clicks on to
	 * open and close the notes window.  It also intializes the notes
	 * index and directory that stores the notes documents.
	 */
	protected void installHook()
	{
		File prefsDir = app.getPreferencesDir();
		// Both names pass through Platform.cleanFilename before being used as file names in the
		// preferences directory.
		notesDirectory = new File(prefsDir, Platform.cleanFilename(NOTES_DIR_NAME, true));
		File f = new File(prefsDir, Platform.cleanFilename(INDEX_FILE_NAME, true));
		notesIndex = new NotesIndex(f, notesDirectory, NOTES_FILE_EXT);
		indexListener =
			new PropertyChangeListener()
			{
				public void propertyChange(PropertyChangeEvent evt)
				{
					// Only "entry" changes trigger a re-evaluation. This is how a document added
					// to the index can become the current notes.
					if (evt.getPropertyName().equals("entry"))
						openOrCloseCurrentNotes();
				}
			};
		notesIndex.addPropertyChangeListener(indexListener);

		showNotesItem = new CCheckBoxMenuItem(i18n.getString("NotesModule.windowNotesItem"));
		showNotesItem.setAccelerator(showNotesAccelerator);
		showNotesItem.addActionListener(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent evt)
				{
					setVisible(true);
				}
			});
		// The position arguments here must match those passed to removeInterfaceItem in
		// uninstallHook.
		app.addInterfaceItem(this, 1, 1, showNotesItem);

		showNotesButton = new JToggleButton(i18n.getIcon("NotesModule.showIcon"));
		showNotesButton.setToolTipText(i18n.getString("NotesModule.showNotesTip"));
		showNotesButton.setPreferredSize(new Dimension(28, 28));
		showNotesButton.addActionListener(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent evt)
				{
					setVisible(showNotesButton.isSelected());
				}
			});
		app.addInterfaceItem(this, 2, 1, showNotesButton);
	}

	/**
	 * Called when the module is uninstalled from the conference.  This method
	 * removes the interface items that the user accesses to open the notes
	 * window.  This method also removes and deallocates the notes index and
	 * notes document directory.
	 */
	protected void uninstallHook()
	{
		// These use the same positions as installHook, so the same items are removed.
		app.removeInterfaceItem(this, 1, 1, showNotesItem);
		app.removeInterfaceItem(this, 2, 1, showNotesButton);

		// Save the notes index if any changes were made.

		if (notesIndex.isModified())
		{
			// A failed save is only logged, and the index is still detached and released below.
			try
			{ notesIndex.save(); }
			catch (IOException ex)
			{ Debug.error(this, "uninstallHook", ex.toString()); }
		}
		notesIndex.removePropertyChangeListener(indexListener);
		indexListener = null;
		notesIndex = null;
		notesDirectory = null;
	}

	/**
	 * Get the layout hints for this module.
	 *
	 * @param  which  the layout hint the client wants.
	 *
	 * @return  the hint for this module, or the default hint.
	 */
	public Object getLayoutHint(int which)
	{
		Object val;
		// Only hints 5 and 7 are overridden here; every other value comes from the superclass.
		if (which == 5)
			val = Boolean.FALSE;
		else if (which == 7)
			val = Boolean.TRUE;
		else
			val = super.getLayoutHint(which);
		return val;
	}

	/**
	 * Called when the user requests to close the module.  This hides the
	 * notes window and returns <code>true</code> to indicate that the module
	 * has been closed.
	 *
	 * @return  a boolean indicating if the window is allowed to close.
	 */
	public boolean requestClose()
	{
		setVisible(false);
		return true;
	}

	/**
	 * Show or hide the notes window.
	 *
	 * @param  visible  true to show the notes window.
	 *
	 * @return  the result of the superclass call.
	 */
	public boolean setVisible(boolean visible)
	{
		// Keep the interface items in sync and make sure the notes index has
		// been loaded.

		try
		{
			// The buttons are set only when they differ from the request. The toggle button's
			// action calls setVisible(isSelected()), so this keeps both controls in step.
			if (showNotesButton.isSelected() != visible)
				showNotesButton.setSelected(visible);
			if (showNotesItem.isSelected() != visible)
				showNotesItem.setSelected(visible);
			// The index must be loaded before openOrCloseCurrentNotes below queries it by session
			// id.
			if (visible && !notesIndex.isLoaded())
				notesIndex.load();
		}
		catch (IOException ex)
		{ Debug.error(this, "setVisible", ex.toString()); }

		// Show or hide the window as requested.

		boolean result = super.setVisible(visible);

		// If this is showing the notes window, open the current notes.

		try
		{
			// Hiding checks notesIndex for null, so it still works after uninstallHook has
			// released the index.
			if (visible)
				openOrCloseCurrentNotes();
			else if (notesIndex != null && notesIndex.isModified())
			{
				// If the notes are being hidden, save the notes index if need.

				notesIndex.save();
			}
		}
		catch (IOException ex)
		{ Debug.error(this, "setVisible", ex.toString()); }

		return result;
	}

	/**
	 * Open the notes documents that are in effect as the current conference
	 * notes.  If this client has just joined the conference with different
	 * notes, this will close any previous notes and activate the current ones.
	 */
	private synchronized void openOrCloseCurrentNotes()
	{
		// Get the notes session id and validate that the user is currently
		// connected to the conference.

		String id = clients.getProperty("notesSessionID", null);
		Date date =
			NotesProtocol.parseSessionDateProperty(
				clients.getProperty("notesSessionDate", ""));
		// The notes are valid only with a session id, a parsed session date and an author. If any
		// is missing, the open notes are saved or dropped and no notes are current.
		if (id == null || date == null || author == null)
		{
			NotesDocument[] ndocs = currentNotes;
			if (ndocs != null && ndocs.length != 0)
				closeNotesDocument(ndocs, notesIndex);
			setCurrentNotes(null);
		}
		else
		{
			// Look for any previous notes and compare the set of notes from
			// the index with the previous notes we have open.  If the set of
			// notes has changed, close them.

			List list = notesIndex.getDocuments(id);
			NotesDocument[] ndocs = list != null ? (NotesDocument[]) list.toArray(new NotesDocument[0]) :
				null;
			NotesDocument[] oldDocs = currentNotes;
			boolean changed = true;
			// Two sets are equal only when they have the same length and every new document is the
			// same object as some old one, in any order. For example, old {A, B} and new {B, A}
			// are unchanged. A null on either side always counts as a change.
			if (ndocs != null && oldDocs != null && ndocs.length == oldDocs.length)
			{
				changed = false;
				for (int i = 0; i < ndocs.length; i++)
				{
					NotesDocument ndoc = ndocs[i];
					boolean found = false;
					for (int j = 0; j < oldDocs.length; j++)
					{
						NotesDocument oldDoc = oldDocs[j];
						if (ndoc == oldDoc)
						{
							found = true;
							break;
						}
					}
					if (!found)
					{
						changed = true;
						break;
					}
				}
			}
			if (!changed)
				return;

			// All old documents are closed, even ones that also appear in the new set;
			// setCurrentNotes below reinstates them.
			if (oldDocs != null)
				closeNotesDocument(oldDocs, notesIndex);

			// Get the notes documents for this new session.  If any were returned,
			// set them as the current notes.  Otherwise, create a new note for
			// this conference session.

			if (ndocs == null || ndocs.length == 0)
			{
				// makeNotesFile picks a free name in the notes directory, so an existing file for
				// this id is not overwritten. The new document becomes current only on a later
				// call that finds it in the index for this id.
				File f = makeNotesFile(notesDirectory, id + NOTES_FILE_EXT);
				String sessName = client.getConferenceName().getDisplayName();
				NotesDocument ndoc = new NotesDocument(f, new Date(), id, date, sessName, author);
				notesIndex.addDocument(ndoc);
			}
			else
				setCurrentNotes(ndocs);
		}
	}

	/**
	 * Attempt to save and close one or more collaboration notes documents.  If
	 * any document fails to save, the error is logged so that all the
	 * documents get saved or closed even if one has a problem.
	 *
	 * @param  documents   the documents to save and close.
	 * @param  notesIndex  the notes index in which to register or remove the
	 *                     documents as needed.
	 */
	private void closeNotesDocument(NotesDocument[] documents, NotesIndex notesIndex)
	{
		for (int i = 0; i < documents.length; i++)
		{
			NotesDocument ndoc = documents[i];
			// A modified document is saved unless it is both new and empty. Its text is unloaded
			// only if the bean is not showing it. A save failure is logged, and the loop continues
			// with the next document.
			if (ndoc.isModified() && (!ndoc.isNew() || !ndoc.isEmpty()))
			{
				try
				{
					ndoc.save();
					if (!((NotesBean)getBean()).areSelectedNotes(ndoc))
						ndoc.unloadNotes();
				}
				catch (IOException ex)
				{ Debug.error(NotesModule.class, "closeNotesDocument", ex.toString()); }
			}
			else if (ndoc.isNew())
			{
				// If the document is new and was not saved, just remove it
				// from the index.

				notesIndex.removeDocument(ndoc);
			}
		}
	}

	/**
	 * @return  the collaboration notes index.
	 */
	NotesIndex getNotesIndex()
	{
		return notesIndex;
	}

	/**
	 * @return  the notes directory in which collaboration notes documents are
	 *          stored.
	 */
	File getNotesDirectory()
	{
		return notesDirectory;
	}

	/**
	 * Set the notes documents that are currently associated with the active
	 * conference.  This method notifies the notes UI that the set of open
	 * notes has changed.
	 *
	 * @param  currentNotes  the documents that are currently in effect.
	 */
	private void setCurrentNotes(NotesDocument[] currentNotes)
	{
		// The comparison is by reference, so the bean is notified only when a different array, or
		// null, is installed.
		if (this.currentNotes != currentNotes)
		{
			this.currentNotes = currentNotes;
			((NotesBean)getBean()).currentNotesChanged();
		}
	}

	/**
	 * @return  the currently active collaboration notes documents.
	 */
	NotesDocument[] getCurrentNotes()
	{
		return currentNotes;
	}

	/**
	 * Return a boolean indicating whether the specified collaboration notes
	 * document is one of the currently active notes documents.  The document
	 * can be one or more other documents that lay on top of the current
	 * documents (i.e. a <code>CompoundNotesDocument</code>).
	 *
	 * @param  document  the document to test.
	 *
	 * @return  true if the specified document or all of its constituent
	 *          documents are one of the current documents.
	 */
	boolean isCurrentNotes(NotesDocument document)
	{
		if (currentNotes == null)
			return false;

		// The lock is on the array that was current on entry, not on the module, so
		// setCurrentNotes can still replace the field. The loop re-checks it for null on every
		// pass.
		synchronized (currentNotes)
		{
			ArrayList documents = new ArrayList();
			// For a compound document, every constituent must be current. A compound with no
			// constituents yields true.
			if (document instanceof CompoundNotesDocument)
			{
				NotesDocument[] ndocs = ((CompoundNotesDocument)document).getDocuments();
				for (int i = 0; i < ndocs.length; i++)
					documents.add(ndocs[i]);
			}
			else
				documents.add(document);
			Iterator itr = documents.iterator();
			while (itr.hasNext())
			{
				NotesDocument ndoc = (NotesDocument)itr.next();
				boolean found = false;
				for (int i = 0; currentNotes != null && i < currentNotes.length; i++)
				{
					if (ndoc == currentNotes[i])
					{
						found = true;
						break;
					}
				}
				if (!found)
					return false;
			}
			return true;
		}
	}

	/**
	 * @return  a boolean indicating whether the current playback session
	 *          is playing back a packet stream recording.
	 */
	boolean isPlayingRecording()
	{
		// This tests the client's type, unlike the client.isPlayback() check used when the author
		// is chosen.
		return client instanceof PlaybackClient;
	}

	/**
	 * Generate a notes filename that will not conflict with an existing
	 * filename.  The specified filename will be used if possible.  If a
	 * file with that name already exists, then a number will be appended
	 * to the filename.
	 *
	 * @param   directory  the directory in which the file will be created.
	 * @param   filename   the preferred filename.
	 *
	 * @return  a file that can be created without conflicting with an existng
	 *          file name.
	 */
	static File makeNotesFile(File directory, String filename)
	{
		// The last extension and any path parts are dropped, and NOTES_FILE_EXT is always used.
		// For example, "a/b.txt" gives "b.eln", then "b-2.eln", "b-3.eln" and so on; the first
		// suffix is 2 because index is pre-incremented from 1.
		int pos = filename.lastIndexOf('.');
		String name = pos != -1 ? filename.substring(0, pos) : filename;
		name = new File(name).getName();
		int index = 1;
		File f = new File(directory, name + NOTES_FILE_EXT);
		while (f.exists())
			f = new File(directory, name + '-' + ++index + NOTES_FILE_EXT);
		return f;
	}

	/**
	 * Get the current session time.  The method will return
	 * <code>Long.MIN_VALUE</code> if session times are not available.
	 *
	 * @return  the current session time.
	 */
	long getSessionTime()
	{
		// Long.MIN_VALUE is a sentinel for "no session time"; callers must test for it before
		// using the value.
		SessionTimeAPI api = (SessionTimeAPI)Imps.findBest(SessionTimeAPI.class);
		if (api != null)
			return api.getSessionTime();
		return Long.MIN_VALUE;
	}

	/**
	 * Get the user's preferred name as an author of collaboration notes.  By
	 * default, the user's account name is used.
	 *
	 * @return  the name to use for this user when creating or editing
	 *          notes documents.
	 */
	String getPreferredAuthor()
	{
		String prefix = getPrefix();
		Preferences prefs = getPreferences();
		// The setting is keyed by this module's prefix. It falls back to the system "user.name"
		// property until an author has been stored.
		return prefs.getSetting(prefix + LAST_AUTHOR_PREF, System.getProperty("user.name"));
	}

	/**
	 * Set the user's preferred name as an author of collaboration notes.
	 *
	 * @param  author  the name to use for this user when creating or editing
	 *                 notes documents.
	 */
	void setPreferredAuthor(String author)
	{
		String prefix = getPrefix();
		Preferences prefs = getPreferences();
		prefs.setSetting(prefix + LAST_AUTHOR_PREF, author);
	}
}

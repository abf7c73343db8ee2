package com.dormelio.groupware.notes.module;

import com.dormelio.groupware.imps.SessionTimeAPI;
import com.dormelio.groupware.module.ModuleAdapter;
import com.dormelio.groupware.module.ModuleException;
import com.dormelio.groupware.notes.NotesProtocol;
import com.dormelio.gui.swing.CCheckBoxMenuItem;
import com.dormelio.imps.Imps;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientEvent;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.ClientListener;
import com.dormelio.jinx.client.PlaybackClient;
import com.dormelio.platform.Platform;
import com.dormelio.util.ComponentRegistrar;
import com.dormelio.util.I18n;
import com.dormelio.util.Preferences;
import com.dormelio.util.VersionManager;
import com.dormelio.util.log.LogSupport;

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
 * This is the main Notes module.  It provides a {@link NotesBean} in an app
 * window, as well as menu items and a toolbar button to show it.
 * <p/>
 * Also listens for changes in the current Notes session and can create new
 * note records.
 */
public class NotesModule
        extends ModuleAdapter
{
    /** File extension for notes files. */
    static final String NOTES_FILE_EXT = ".eln";

    /** File extension for plain text files. */
    static final String TEXT_FILE_EXT = ".txt";

    // Properties and property files
    private I18n i18n = I18n.create(this);

    // Non-I18n properties
    private static final String NOTES_DIR_NAME = "Notes";
    private static final String INDEX_FILE_NAME = "Notes.ndx";

    // Property names for saved preferences
    private static final String LAST_AUTHOR_PREF = ".lastAuthor";

    // Components
    private NotesBean notesBean;

    // Actions
    private CCheckBoxMenuItem showNotesItem;
    private JToggleButton showNotesButton;

    /**
     * The menu shortcut mask is the platform's command key: Control on Windows, Command on macOS.
     */
    final KeyStroke showNotesAccelerator =
            KeyStroke.getKeyStroke(KeyEvent.VK_E,
                    Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());

    final KeyStroke toolbarAccelerator =
            KeyStroke.getKeyStroke(KeyEvent.VK_T,
                    Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());

    // This module's connection to the server
    private Client client;

    /**
     * Set in configure(Client, Frame) and cleared in unconfigure; null outside that span.
     */
    private ClientList clientList;

    private ClientListener connectionListener;

    private PropertyChangeListener sessionIDDateListener;

    // Notes directory and index
    private File notesDirectory;
    /**
     * Exists only between installHook and uninstallHook.
     */
    private NotesIndex notesIndex;
    private PropertyChangeListener indexListener;

    // Notes documents currently open, may be null
    private NotesDocument[] currentNotes;

    // Who we're taking notes for, or null if not signed in
    private String author;

    /**
     * Creates a new <code>NotesModule</code>.
     */
    public NotesModule()
    {
        this(VersionManager.getInstance());
    }

    /**
     * Creates a new <code>NotesModule</code> and registers it on the given
     * {@link ComponentRegistrar}.
     *
     * @param registrar the registrar to register this component on
     */
    public NotesModule(ComponentRegistrar registrar)
    {
        super("Notes");

        // Register this component
        registrar.registerComponent(this);

        // Specify the module type
        registerModuleType(6);

        // Register basic module attributes
        registerTitleAndMnemonic(i18n.getString(StringsProperties.NOTESMODULE_NAME));
        registerIcon(i18n.getIcon("NotesModule.icon"));
    }

    /**
     * Creates a new NotesBean if necessary.
     */
    private void initNotesBean()
    {
        if (notesBean == null) {
            notesBean = new NotesBean(this, i18n);
        }
    }

    /**
     * Sets the NotesBean to use.  May only be called before a NotesBean
     * has been set up.
     */
    public void initBean(NotesBean bean)
    {
        // Must be called before configure(Client, Frame), which creates a default bean when none
        // is set.
        if (notesBean != null) {
            throw new IllegalStateException("NotesBean has already been initialized");
        }
        else {
            notesBean = bean;
        }
    }

    /**
     * Does nothing.
     */
    public void configure()
            throws ModuleException
    {
        // Do nothing
    }

    /**
     * Client-connected end of the module.  Sets up the bean and listens on
     * the client list for me being added/removed and for changes in the
     * Notes session properties.
     *
     * @param client    the client to connect to
     * @param top       the top-level frame for this connection
     */
    public void configure(
            Client client, Frame top)
            throws ModuleException
    {
        initNotesBean();
        setBean(notesBean);

        this.client = client;
        this.clientList = client.getClientList();

        // Listen for me to be added/removed from the client list

        connectionListener = new ClientListener()
        {
            public void onAddClient(ClientEvent e)
            {
                addClient(e);
            }

            public void onRemoveClient(ClientEvent e)
            {
                removeClient(e);
            }
        };

        clientList.addClientListener(connectionListener);

        // Listen for changes in the notesSessionID/notesSessionDate
        // properties of the client list

        sessionIDDateListener = new PropertyChangeListener()
        {
            public void propertyChange(PropertyChangeEvent e)
            {
                openOrCloseCurrentNotes();
            }
        };

        // One listener serves both properties, so a change to either one re-evaluates the open
        // notes.
        clientList.addPropertyChangeListener("notesSessionID", sessionIDDateListener);
        clientList.addPropertyChangeListener("notesSessionDate", sessionIDDateListener);
    }

    public void unconfigure()
    {
        // Must follow configure(Client, Frame), because clientList is used without a null check.
        // The bean is kept, so a later configure reuses it.
        clientList.removePropertyChangeListener("notesSessionID", sessionIDDateListener);
        clientList.removePropertyChangeListener("notesSessionDate", sessionIDDateListener);
        sessionIDDateListener = null;

        clientList.removeClientListener(connectionListener);
        connectionListener = null;

        clientList = null;

        client = null;
    }

    /**
     * Returns true if {@link #configure(Client,Frame)} has been called.
     *
     * @return true if the module is configured
     */
    public boolean isConfigured() {
        // After unconfigure the client fields are null, so this returns false even though the bean
        // remains.
        return this.clientList != null && this.client != null && this.notesBean != null;
    }


    /**
     * Sets up the Notes directory and index, as well as the menu and
     * toolbar items for showing the module.
     */
    protected void installHook()
    {
        // Set up the Notes directory and index
        setupNotesIndex();

        // setupNotesIndex must run first, since this listener is attached to the index it creates.
        indexListener = new PropertyChangeListener()
        {
            public void propertyChange(PropertyChangeEvent e)
            {
                // If an index entry has changed, take it into account

                if (e.getPropertyName().equals("entry")) {
                    // Only "entry" changes re-evaluate the current notes; other index property
                    // changes are ignored.
                    openOrCloseCurrentNotes();
                }
            }
        };

        notesIndex.addPropertyChangeListener(indexListener);

        registerMenuItems();
    }

    /**
     * Sets up the window and toolbar items for this module.
     */
    private void registerMenuItems()
    {
        // For the window menu
        showNotesItem = new CCheckBoxMenuItem(i18n.getString(StringsProperties.NOTESMODULE_WINDOWNOTESITEM));
        showNotesItem.setAccelerator(showNotesAccelerator);
        showNotesItem.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // The menu item always passes true, so choosing it only shows the module. Hiding
                // goes through the toolbar button or requestClose.
                setVisible(true);
            }
        });

        // These positions must match the ones passed to removeInterfaceItem in uninstallHook.
        app.addInterfaceItem(this, 1, 1, showNotesItem);

        // For the toolbar
        showNotesButton =
                new JToggleButton(i18n.getIcon("NotesModule.showIcon"));

        showNotesButton.setToolTipText(i18n.getString(StringsProperties.NOTESMODULE_SHOWNOTESTIP));
        showNotesButton.setPreferredSize(new Dimension(28, 28));

        showNotesButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                setVisible(showNotesButton.isSelected());
            }
        });

        app.addInterfaceItem(this, 2, 1, showNotesButton);
    }

    /**
     * Sets up the notesDirectory and notesIndex fields.
     */
    private void setupNotesIndex()
    {
        // The notes directory and the index file sit side by side in the preferences directory.
        File prefsDir = app.getPreferencesDir();

        notesDirectory = new File(prefsDir,
                Platform.cleanFilename(NOTES_DIR_NAME, true));
        File f = new File(prefsDir,
                Platform.cleanFilename(INDEX_FILE_NAME, true));

        notesIndex = new NotesIndex(f, notesDirectory, NOTES_FILE_EXT);
    }

    /**
     * Removes actions from the user interface.
     */
    protected void uninstallHook()
    {
        // Remove the actions
        app.removeInterfaceItem(this, 1, 1, showNotesItem);

        app.removeInterfaceItem(this, 2, 1, showNotesButton);

        // This is null when installHook has not run. A modified index is saved before its listener
        // is dropped; a save failure is logged and uninstalling continues.
        if (notesIndex != null) {
            // Save notesIndex with unsaved changes
            if (notesIndex.isModified()) {
                try {
                    notesIndex.save();
                }
                catch (IOException ex) {
                    LogSupport.error(this, "uninstallHook", ex.toString());
                }
            }

            notesIndex.removePropertyChangeListener(indexListener);
        }

        indexListener = null;
        notesIndex = null;
        notesDirectory = null;
    }

    /**
     * Overridden from {@link ModuleAdapter} to return an appropriate
     * module-specific layout hint.
     *
     * @param which the layout hint to get
     *
     * @return the value of the layout hint
     */
    public Object getLayoutHint(int which)
    {
        if (which == 5)
            return Boolean.FALSE;
        else if (which == 7)
            return Boolean.TRUE;
        else
            return super.getLayoutHint(which);
    }

    /**
     * Requests the module be closed by making it not visible.
     *
     * @return always <CODE>true</CODE>
     */
    public boolean requestClose()
    {
        // Closing is always accepted; it only hides the module.
        setVisible(false);

        return true;
    }

    /**
     * Overridden to handle showing the notes.
     */
    public boolean setVisible(boolean visible)
    {
        try {
            // If changing module state, change the action item states
            if (showNotesButton.isSelected() != visible) {
                showNotesButton.setSelected(visible);
            }

            if (showNotesItem.isSelected() != visible) {
                showNotesItem.setSelected(visible);
            }

            // The index is loaded on first show. A load failure is logged and the module is shown
            // anyway.
            if (visible && !notesIndex.isLoaded()) {
                notesIndex.load();
            }
        }
        catch (IOException ex) {
            LogSupport.error(this, "setVisible", ex.toString());
        }

        // On show, the notes are opened after the window state changes. On hide, the index is
        // saved afterwards; a save failure is logged and does not change the returned result.
        boolean result = super.setVisible(visible);

        try {
            if (visible) {
                openOrCloseCurrentNotes();
            }
            else {
                // Save notesIndex with unsaved changes
                if (notesIndex != null && notesIndex.isModified()) {
                    notesIndex.save();
                }
            }
        }
        catch (IOException ex) {
            LogSupport.error(this, "setVisible", ex.toString());
        }

        return result;
    }

    /**
     * Opens the notes for the current Notes session, creating a new notes
     * document if there are none yet.  If the notesSessionID or
     * notesSessionDate is null, or the author is null, the current notes
     * will be closed but none will be re-opened until all are set.
     */
    private synchronized void openOrCloseCurrentNotes()
    {
        // This runs from client-list and index listeners, from setVisible and from join and leave
        // events; the synchronized modifier keeps those calls from overlapping.
        String id = clientList.getProperty("notesSessionID", null);
        Date date = NotesProtocol.parseSessionDateProperty(
                clientList.getProperty("notesSessionDate", ""));

        // Any missing piece closes whatever is open and clears currentNotes. Notes reopen only
        // once the ID, a parsable date and an author are all present.
        if (id == null || date == null || author == null) {
            NotesDocument[] ndocs = currentNotes;

            if (ndocs != null && ndocs.length != 0) {
                closeNotesDocument(ndocs, notesIndex);
            }

            setCurrentNotes(null);
        }
        else {
            List list = notesIndex.getDocuments(id);

            NotesDocument[] ndocs = list != null ?
                    (NotesDocument[]) list.toArray(new NotesDocument[0]) : null;

            NotesDocument[] oldDocs = currentNotes;

            // This branch is empty: a missing list on either side or a different count means the
            // set changed, so control falls through to closing the old documents and opening the
            // new ones.
            if (ndocs == null || oldDocs == null ||
                    ndocs.length != oldDocs.length) {
            }
            else {
                // Check to see if any of them have changed
                boolean changed = false;

                // Documents are matched by object identity, so an index that returns fresh objects
                // for the same notes counts as a change, and the old ones are closed and reopened.
                for (int i = 0; i < ndocs.length; i++) {
                    NotesDocument ndoc = ndocs[i];
                    boolean found = false;

                    for (int j = 0; j < oldDocs.length; j++) {
                        NotesDocument oldDoc = oldDocs[j];

                        if (ndoc == oldDoc) {
                            found = true;
                            break;
                        }
                    }

                    if (!found) {
                        changed = true;
                        break;
                    }
                }

                if (!changed) {
                    // All nDocs were found in currentNotes, already open
                    return;
                }
            }

            if (oldDocs != null) {
                closeNotesDocument(oldDocs, notesIndex);
            }

            // No notes exist for this session yet, so a new document named after the session ID is
            // added to the index. currentNotes is not set on this path.
            if (ndocs == null || ndocs.length == 0) {
                // Make the Notes file
                File f = makeNotesFile(notesDirectory,
                        Platform.cleanFilename(id + NOTES_FILE_EXT, true));

                String sessName = getSessionName() != null ? getSessionName() : id;
                NotesDocument ndoc = new NotesDocument(f,
                        new Date(), id, date, sessName, author);

                notesIndex.addDocument(ndoc);
            }
            else {
                setCurrentNotes(ndocs);
            }
        }
    }

    protected String getSessionName() {
          return client.getConferenceName() == null ? null : client.getConferenceName().getDisplayName() ;
    }

    /**
     * Closes the given NotesDocument(s), if modified saving first.
     *
     * @param documents per-user notes documents for this session
     * @param notesIndex session note index
     */
    private void closeNotesDocument(
            NotesDocument[] documents, NotesIndex notesIndex)
    {
        for (int i = 0; i < documents.length; i++) {
            NotesDocument ndoc = documents[i];

            // Modified documents are saved unless they are new and still empty. New documents not
            // saved here, whether untouched or emptied, are dropped from the index instead.
            // Unmodified existing documents are left as they are.
            if (ndoc.isModified() && !(ndoc.isNew() && ndoc.isEmpty())) {
                try {
                    ndoc.save();

                    // After a save the content is unloaded unless the bean has it selected. When
                    // saving fails, the document stays loaded and stays in the index.
                    if (!((NotesBean)getBean()).areSelectedNotes(ndoc)) {
                        ndoc.unloadNotes();
                    }
                }
                catch (IOException ex) {
                    LogSupport.error(NotesModule.class, "closeNotesDocument", ex.toString());
                }
            }
            else if (ndoc.isNew()) {
                notesIndex.removeDocument(ndoc);
            }
        }
    }

    /**
     * Returns the Notes index.
     *
     * @return Notes index
     */
    NotesIndex getNotesIndex()
    {
        return notesIndex;
    }

    /**
     * Returns the Notes directory.
     *
     * @return Notes directory
     */
    File getNotesDirectory()
    {
        return notesDirectory;
    }

    /**
     * Sets the currently open notes document.
     */
    private void setCurrentNotes(NotesDocument[] currentNotes)
    {
        // The bean is told only when the array reference changes. A new array holding the same
        // documents still notifies it, and null over null does not.
        if (this.currentNotes != currentNotes) {
            this.currentNotes = currentNotes;
            ((NotesBean)getBean()).currentNotesChanged();
        }
    }

    /**
     * Returns the currently open notes document, or null if none.
     */
    NotesDocument[] getCurrentNotes()
    {
        return currentNotes;
    }

    /**
     * Returns true if the given notes document is the current one.
     *
     * @param document the notes document to check
     *
     * @return true if the given NotesDocument is the current user's
     * session notes
     */
    boolean isCurrentNotes(NotesDocument document)
    {
        if (currentNotes == null) {
            return false;
        }

        // The lock is on the array that currentNotes held on entry. The field can still be
        // replaced, so the loop below reads it again on each pass and treats null as not found.
        synchronized (currentNotes) {
            // First make a list of documents from the compound document, or
            // just one copy of the document if it's a leaf

            List documents = new ArrayList();

            // A compound document counts as current only if every leaf is in currentNotes; one
            // with no leaves counts as current.
            if (document instanceof CompoundNotesDocument) {
                NotesDocument[] ndocs = ((CompoundNotesDocument)document).getDocuments();

                for (int i = 0; i < ndocs.length; i++) {
                    documents.add(ndocs[i]);
                }
            }
            else {
                documents.add(document);
            }

            Iterator itr = documents.iterator();

            // Then check to see if they're all in currentNotes

            while (itr.hasNext()) {
                NotesDocument ndoc = (NotesDocument)itr.next();
                boolean found = false;

                for (int i = 0; currentNotes != null && i < currentNotes.length; i++) {
                    if (ndoc == currentNotes[i]) {
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    return false;
                }
            }

            return true;
        }
    }

    /**
     * Returns true if playback is occurring.
     */
    boolean isPlayingRecording()
    {
        // The cast to Object lets the instanceof compile whatever the static relation between
        // Client and PlaybackClient.
        return (Object) client instanceof PlaybackClient;
    }

    /**
     * Returns a new file in the given directory, with the given name,
     * appropriate for saving a new file into.
     */
    static File makeNotesFile(File directory, String filename)
    {
        // The extension after the last dot is replaced by .eln, and suffixes start at 2, e.g.
        // "abc.txt" gives abc.eln, then abc-2.eln, then abc-3.eln. A name with no dot is kept
        // whole. The file is only named here, not created.
        int  pos  = filename.lastIndexOf('.');
        String name = pos != -1 ? filename.substring(0, pos) : filename;
        int  n    = 1;
        File f    = new File(directory, name + NotesModule.NOTES_FILE_EXT);

        while (f.exists()) {
            n++;
            f = new File(directory, name + "-" + n + NotesModule.NOTES_FILE_EXT);
        }

        return f;
    }

    /**
     * Returns the current session time.
     *
     * @return the current session time, or Long.MIN_VALUE if unavailable
     */
    long getSessionTime()
    {
        // Long.MIN_VALUE marks that no SessionTimeAPI implementation is available.
        SessionTimeAPI api = (SessionTimeAPI)Imps.findBest(SessionTimeAPI.class);
        return api != null ? api.getSessionTime() : Long.MIN_VALUE;
    }

    String getPreferredAuthor() {
        String prefix = getPrefix();
        Preferences prefs = getPreferences();

        // The key is the module prefix plus ".lastAuthor". The default is the OS user name from
        // the user.name system property.
        return prefs.getSetting(prefix + NotesModule.LAST_AUTHOR_PREF,
                System.getProperty("user.name"));
    }

    void setPreferredAuthor(String author) {
        String prefix = getPrefix();
        Preferences prefs = getPreferences();

        prefs.setSetting(prefix + NotesModule.LAST_AUTHOR_PREF, author);
    }

    /**
     * Notification that a client has been added.  If the client added is me,
     * set the author and call openOrCloseCurrentNotes if visible
     *
     * @param e the <code>ClientEvent</code>
     */
    private void addClient(ClientEvent e)
    {
        // Only my own join is handled. In playback the author is the last one saved; in a live
        // session the display name becomes the author and is saved for later playback. Notes open
        // now only if the module is visible, otherwise on the next setVisible(true).
        if (e.isMe()) {
            if (client.isPlayback()) {
                author = getPreferredAuthor();
            } else {
                author =
                        clientList.get(e.getName()).getDisplayName();
                setPreferredAuthor(author);
            }

            if (isVisible()) {
                openOrCloseCurrentNotes();
            }
        }
    }

    /**
     * Notification that a client has been removed.  If the client removed is
     * me, set author to null and call openOrCloseCurrentNotes
     *
     * @param e the <code>ClientEvent</code>
     */
    private void removeClient(ClientEvent e)
    {
        if (e.isMe()) {
            author = null;
            openOrCloseCurrentNotes();
        }
    }
}

/*
 * Ties a notes panel and a file-based notes index to the conferencing session, so that each
 * session's notes are opened, created, saved and closed as the session and its participants
 * change. attach() takes the notes bean and the client, then listens to the client list for
 * own-client arrival and departure, the "chair" property and the session id and date properties.
 * setupUI() relies on attach() having set the bean; it then creates the broker features and the
 * index. Showing the panel loads the index once and opens the session's notes, and hiding it saves
 * the index. Every trigger funnels into openOrCloseCurrentNotes(), which keeps currentNotes and
 * author in step with the session.
 */
package com.dormelio.groupware.notes.module;

import com.dormelio.engine.ConferencingEngine;
import com.dormelio.framework.feature.ActionFeatureEvent;
import com.dormelio.framework.feature.ActionFeatureListener;
import com.dormelio.framework.feature.BooleanFeature;
import com.dormelio.framework.feature.ComponentFeature;
import com.dormelio.framework.feature.ComponentProvider;
import com.dormelio.framework.feature.FeatureBroker;
import com.dormelio.framework.feature.LoadFeature;
import com.dormelio.framework.feature.MetaDataEvent;
import com.dormelio.framework.feature.MetaDataListener;
import com.dormelio.framework.imps.Imps;
import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.imps.SessionTimeAPI;
import com.dormelio.groupware.module.AbstractClientModule;
import com.dormelio.groupware.notes.NotesProtocol;
import com.dormelio.jinx.Client;
import com.dormelio.jinx.ClientEvent;
import com.dormelio.jinx.ClientList;
import com.dormelio.jinx.ClientListener;
import com.dormelio.jinx.client.PlaybackClient;
import com.dormelio.jinx.provider.ClientProvider;
import com.dormelio.platform.Platform;
import com.dormelio.util.ComponentRegistrar;
import com.dormelio.util.I18n;
import com.dormelio.util.Preferences;
import com.dormelio.util.log.LogSupport;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.swing.Icon;
import javax.swing.KeyStroke;

/**
 * Implements the collaborative notes module logic.
 */
@Singleton
public class NotesModule extends AbstractClientModule
                           implements PropertyChangeListener {
        
    /**
     * Extension of every file made by makeNotesFile; it is also handed to the index in
     * setupNotesIndex.
     */
    static final String NOTES_FILE_EXT     = ".eln";
    static final String TEXT_FILE_EXT      = ".txt";
    
    /**
     * Names of the notes folder and the index file; setupNotesIndex places both, cleaned by
     * Platform.cleanFilename, inside the preferences folder named by PREF_DIR_NAME.
     */
    private static final String NOTES_DIR_NAME  = "Notes";
    public static final String PREF_DIR_NAME     = "Collaborate";
    private static final String INDEX_FILE_NAME = "Notes.ndx";
    
    /**
     * Appended to prefix to form the key for the last author, giving
     * "com.dormelio.groupware.notes.module.NotesModule.lastAuthor".
     */
    private static final String LAST_AUTHOR_PREF = ".lastAuthor";
    
    private I18n i18n = I18n.create(this);
    /**
     * Stays null until attach(); it is also the component that notesPanelFeature hands to the
     * broker.
     */
    private NotesBean notesBean = null;
    
    /**
     * T with the platform's menu shortcut mask, which is Ctrl on Windows and Command on macOS.
     */
    final KeyStroke toolbarAccelerator  = KeyStroke.getKeyStroke(
            KeyEvent.VK_T, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
    
    // Client obtained from the client provider on attach.
    private Client            client;       
    /**
     * the client list for the user clients
     */    
    private ClientList clientList;   
    
    /**
     * Kept so that detach() can remove the same listener instance it added.
     */
    private ClientListener    connectionListener;
    
    /**
     * One listener serves both notesSessionID and notesSessionDate, since a change to either can
     * change which notes apply.
     */
    private PropertyChangeListener sessionIDDateListener;
    
    private File notesDirectory;
    private NotesIndex notesIndex;
    private PropertyChangeListener indexListener;
   
    /**
     * Documents from the index for the current session; they are compared by reference, and the
     * field is replaced only through setCurrentNotes so the bean hears of each change.
     */
    private NotesDocument[] currentNotes;
    /**
     * Null while this user's own client is absent; openOrCloseCurrentNotes then treats the session
     * as having no notes.
     */
    private String author;
          
    // Guice - Conferencing engine set by injection
    ConferencingEngine confEngine = null;
    
    private static final String MODULE_NAME = null;
    
    private ClientProvider clientProvider;
    
    /**
     * Holds the visibility that setVisible actually applied, which can be false even when true was
     * asked for.
     */
    private boolean moduleVisible = false;
    
    // Guice - IMPS implementation injected.
    private Imps imps;
    
    /**
     * Fully qualified class name, used as the start of each preference key that the module and its
     * bean store.
     */
    private final String      prefix = this.getClass().getName();
    private Preferences preferences;
    
    private Provider<NotesBean> beanProvider;
    
    private BooleanFeature   showMenuFeature;
    private ComponentFeature notesPanelFeature;

    // Guice - Feature broker injected.
    private FeatureBroker    broker;
    private LoadFeature      loadNotes;
    
    private ChairProtocol    chairProtocol;    
    
    /**
     * Create the collaborative notes client module.
     *
     * @param  registrar module component registrar
     * @param ce conferencing engine
     */
    @Inject
    public NotesModule(ComponentRegistrar registrar, ConferencingEngine ce)
    {
        // Registers the instance with the registrar as soon as it is built, before the init
        // methods have run.
        registrar.registerComponent(this);
        confEngine = ce;
    }
    
    @Inject
    public void initNotesBeanProvider(Provider<NotesBean> notesBeanProvider)
    {
        beanProvider = notesBeanProvider;
    }
    
    @Inject 
    public void initChairProtocol(ChairProtocol chairProtocol)
    {
        this.chairProtocol = chairProtocol;
    }        
    
    protected NotesBean getNotesBean()
    {
        return notesBean;
    }
    
    public String getNameOfModule()
    {
        return MODULE_NAME;
    }

    public String getDisplayNameOfModule()
    {
        return i18n.getString(StringsProperties.NOTESMODULE_TITLE);
    }

    public Icon getModuleIcon()
    {
        return i18n.getIcon("NotesModule.moduleIcon");
    }
    
    @Inject
    public void initClientProvider(ClientProvider cp)
    {
        clientProvider = cp;
    }

    @Inject
    protected void initPreferences(Preferences prefs) 
    {
        preferences = prefs;
    }
    
    @Inject    
    public void initFeatureBroker(FeatureBroker broker)
    {
        this.broker = broker;
    }
    
    @Inject
    protected void initImps(Imps imps) 
    {
        this.imps = imps;
    }     

    public void setModuleVisible(boolean visible)
    {
        moduleVisible = visible;        
    }
    
    public boolean isModuleVisible()
    {
        return moduleVisible;
    }
    
    public String getPrefix()
    {
        return prefix;        
    }
    
    /**
     * Return the preferences directory for the Collaborate Java application.
     * @return  directory for preferences files
     */
    private File getPreferencesDir()
    {
        // Creates the folder and any missing parents on first use, so callers can build files
        // inside it.
        File dir = new File(Platform.getPreferencesDir(),
            Platform.cleanFilename(PREF_DIR_NAME, false));
        if (!dir.exists())
            dir.mkdirs();
        
        return dir;
    }
    
    private void setupNotesIndex()
    {
        File prefsDir = getPreferencesDir();
        
        notesDirectory = new File(prefsDir, Platform.cleanFilename(NOTES_DIR_NAME, true));
        File indexFile = new File(prefsDir, Platform.cleanFilename(INDEX_FILE_NAME, true));
        
        // The index is only built here; setVisible loads it the first time the panel is shown.
        notesIndex = new NotesIndex(indexFile, notesDirectory, NOTES_FILE_EXT);
    } 
        
    protected void uninstallHook()
    {
        // Saves a modified index first; a failed save is only logged, so uninstall still clears
        // the fields below.
        if (notesIndex != null)
        {
            if (notesIndex.isModified())
            {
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

    public boolean requestClose()
    {
        // Hides the panel and always agrees to close.
        setVisible(false);
        return true;
    }
    
    /**
     * Hides the notes if they are shown and shows them if not, as the notes menu item does.
     *
     * @param e the event that asked for it, or null
     */
    void doToggleNotes(ActionEvent e)
    {
        // Goes through the menu feature instead of calling setVisible, so the value-change
        // listener added in createFeatures does the showing and the menu state stays in step.
        showMenuFeature.setValue(!isModuleVisible());
    }

    public boolean setVisible(boolean visible)
    {
        // A request to show is honoured only while the menu feature is on; setVisible(true) with
        // the feature off removes the panel and returns false.
        if (visible && showMenuFeature.getValue().booleanValue())
            broker.addFeature(notesPanelFeature);
        else
        {
            visible = false;
            broker.removeFeature(notesPanelFeature);
        }
         
        try {
            // Loads the index on the first show only; a read failure is logged and the panel still
            // opens.
            if (visible && !notesIndex.isLoaded())
                notesIndex.load();
        }
        catch (IOException ex) {
            LogSupport.error(this, "setVisible", ex.toString());
        }
        
        setModuleVisible(visible);
        
        try {
            // Showing opens the session's notes; hiding writes out index changes.
            if (visible)
                openOrCloseCurrentNotes();
            else
            {
                if (notesIndex != null)
                {
                    if (notesIndex.isModified())
                        notesIndex.save();
                }
            }
        }
        catch (IOException ex) {
            LogSupport.error(this, "setVisible", ex.toString());
        }
        
        // Returns the visibility actually applied, which may differ from the argument.
        return visible;
    }    
    

    /**
     * Synchronized because client-list listeners, the index listener and setVisible all call it. A
     * session counts only when id, a parseable date and author are all present; otherwise the
     * current notes are closed and cleared.
     */
    private synchronized void openOrCloseCurrentNotes()
    {
        String  id   = clientList.getProperty("notesSessionID", null);
        Date    date = NotesProtocol.parseSessionDateProperty(
                            clientList.getProperty("notesSessionDate", ""));
        
        if (id != null && date != null && author != null)
        {
            List<?> list = notesIndex.getDocuments(id);
            NotesDocument ndocs[] = list != null ?
                list.toArray(new NotesDocument[0]) : null;
            
            NotesDocument oldDocs[] = currentNotes;
            // Missing arrays or different lengths count as a change without comparing elements.
            if (ndocs == null || oldDocs == null || ndocs.length != oldDocs.length)
            {
                 // documents differ from the current ones
            }
            else
            {
                // Same length: every new document must be one of the old ones by reference, so old
                // [A,B] and new [B,A] count as unchanged and the method returns early.
                boolean changed = false;
                
                for (int i=0; i < ndocs.length; i++)
                {
                    NotesDocument ndoc = ndocs[i];
                    
                    boolean found = false;
                    
                    for (int j=0; j < oldDocs.length; j++)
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
                
                if (!changed)
                    return;
            }
                        
            // Old notes are closed before switching, so their edits are saved.
            if (oldDocs != null)
                closeNotesDocument(oldDocs, notesIndex);
            
            if (ndocs == null || ndocs.length == 0)
            {
                // No notes exist for this session yet, so a file named after the id is made, e.g.
                // id "s42" gives s42.eln, or s42-2.eln if that exists; this branch does not set
                // currentNotes itself.
                File f = makeNotesFile(notesDirectory, id + NOTES_FILE_EXT);
                // Without a conference name (a recording may carry none) the session id names
                // the notes, since a null name cannot be saved.
                String sessName  = getSessionName() != null ? getSessionName() : id;
                NotesDocument ndoc = new NotesDocument(f, new Date(), 
                                            id, date, sessName, author);
                notesIndex.addDocument(ndoc);
            }
            else
            {
                setCurrentNotes(ndocs);
            }
        }
        else
        {
            // No session or no author: closes whatever is open and clears the current notes.
            NotesDocument ndocs[] = currentNotes;
            if (ndocs != null && ndocs.length != 0)
                closeNotesDocument(ndocs, notesIndex); 
            
            setCurrentNotes(null);
        }
    }
    protected String getSessionName()
    {
        // Returns null when the client has no conference name; openOrCloseCurrentNotes falls back
        // to the session id then.
        return client.getConferenceName() == null ? null : client.getConferenceName().getDisplayName();
    }
    
    private void closeNotesDocument(NotesDocument[] documents, NotesIndex notesIndex)
    {
        for (int i=0; i < documents.length; i++)
        {
            NotesDocument ndoc = documents[i];
            
            // Saves modified documents unless they are new and empty; any other new document is
            // dropped from the index, and an unmodified existing one is left as is.
            if (ndoc.isModified() && !(ndoc.isNew() && ndoc.isEmpty()))
            {
                try {
                    ndoc.save();
                    // Keeps the content loaded while the bean still shows this document.
                    if (!notesBean.areSelectedNotes(ndoc))
                        ndoc.unloadNotes();
                }
                catch (IOException ex) {
                    LogSupport.error(NotesModule.class, "closeNotesDocument", ex.toString());
                }
            }
            else if (ndoc.isNew())
                notesIndex.removeDocument(ndoc);
        }
    }
    
    NotesIndex getNotesIndex()
    {
        return notesIndex;
    }
    
    File getNotesDirectory()
    {
        return notesDirectory;
    }
    
    private void setCurrentNotes(NotesDocument[] currentNotes)
    {
        // Notifies the bean only when the array reference changes; a new array with the same
        // contents still counts as a change.
        if (this.currentNotes != currentNotes)
        {
            this.currentNotes = currentNotes;
            notesBean.currentNotesChanged();
        }
    }
    
    NotesDocument[] getCurrentNotes()
    {
        return currentNotes;
    }
    
    boolean isCurrentNotes(NotesDocument document)
    {
        if (currentNotes == null)
            return false;
        
        // Locks the current array, not the module. A compound document matches only if every part
        // is among the current notes, and a compound with no parts matches.
        synchronized (currentNotes)
        {
            ArrayList<NotesDocument> documents = new ArrayList<NotesDocument>();
            
            if (document instanceof CompoundNotesDocument)
            {
                NotesDocument ndocs[] = ((CompoundNotesDocument)document).getDocuments();
                for (int i=0; i < ndocs.length; i++)
                    documents.add(ndocs[i]);
            }
            else
                documents.add(document);

            for (Iterator<NotesDocument> itr = documents.iterator(); itr.hasNext();)
            {
                NotesDocument ndoc = itr.next();

                boolean find = false;

                // Rereads the field on each pass, so it stops if the field becomes null meanwhile.
                for (int i=0; currentNotes != null && i < currentNotes.length; i++)
                {
                    if (ndoc == currentNotes[i])
                    {
                        find = true;
                        break;
                    }
                }

                if (!find)
                    return false;
            }
            
            return true;
        }
    }     
    
    boolean isPlayingRecording()
    {
        // True when the client replays a recording instead of joining a live session.
        return client instanceof PlaybackClient;
    }

    static File makeNotesFile(File directory, String filename)
    {
        // Drops only the last extension, so "a.b.txt" becomes "a.b".
        int pos = filename.lastIndexOf('.');
        String name = pos != -1 ? filename.substring(0, pos) : filename;
        
        int index = 1;
        
        File f = new File(directory, name + NOTES_FILE_EXT);
        // Tries name.eln, then name-2.eln, name-3.eln and so on; the pre-increment makes -2 the
        // first suffix. The file is only named here, not created.
        while (f.exists())
            f = new File(directory, name + '-' + (++index) + NOTES_FILE_EXT);
        
        return f;
    }
    
    long getSessionTime()
    {
        SessionTimeAPI api = imps.findBest(SessionTimeAPI.class);
        // Long.MIN_VALUE signals that no session-time provider is available.
        return api != null ? api.getSessionTime() : Long.MIN_VALUE;
    }
    
    String getPreferredAuthor()
    {
        String prefix = getPrefix();
        Preferences prefs = getPreferences();
        // Falls back to the system user name when no author has been stored.
        return prefs.getSetting(prefix + LAST_AUTHOR_PREF, System.getProperty("user.name"));
    }
    
    void setPreferredAuthor(String author)
    {
        String prefix = getPrefix();
        Preferences prefs = getPreferences();
        prefs.setSetting(prefix + LAST_AUTHOR_PREF, author);
    }
        
    public Preferences getPreferences()
    {
        return preferences;
    }
    
    private void addClient(ClientEvent e)
    {
        // Only this user's own client matters. During playback the stored author is reused; live,
        // the list's display name becomes the author and is stored for later.
        if (e.isMe())
        {
            if (client.isPlayback())
                author = getPreferredAuthor();
            else
            {
                author = clientList.get(e.getName()).getDisplayName();
                setPreferredAuthor(author);
            }

            // Notes are reopened here only while shown; otherwise setVisible opens them later.
            if (isModuleVisible())
                openOrCloseCurrentNotes();
        }
    }
    
    private void removeClient(ClientEvent e)
    {
        // Clearing author makes the next call close the open notes, whether or not the panel is
        // shown.
        if (e.isMe())
        {
            author = null;     
            openOrCloseCurrentNotes();            
        }
    }     
    
    private void createFeatures()
    {
        showMenuFeature = broker.createBooleanFeature(this, "/notes/showMenu", 
            true, false, 
            i18n.getString(StringsProperties.NOTESMODULE_SHOWMENU), 
            null);
        showMenuFeature.setTrueText(i18n.getString(StringsProperties.NOTESMODULE_SHOWMENU));
        showMenuFeature.setFalseText(i18n.getString(StringsProperties.NOTESMODULE_SHOWMENU));
        // The menu feature's value drives setVisible, so toggling the menu shows or hides the
        // panel.
        showMenuFeature.addValueChangeListener(new MetaDataListener() {
            public void metaDataChanged(MetaDataEvent event)
            {
                setVisible(showMenuFeature.getValue().booleanValue());
            }
        });
        broker.addFeature(showMenuFeature);  
        
        // The provider returns notesBean when the broker asks, so it gets whatever bean attach()
        // has set.
        notesPanelFeature = broker.createComponentFeature(this, "/notes/notesPanel", 
            new ComponentProvider() {
                public Component get(ComponentFeature feature)
                {
                    return notesBean;
                }
            }, 
            i18n.getString(StringsProperties.NOTESMODULE_PANELTITLE), 
            i18n.getString(StringsProperties.NOTESMODULE_PANELTITLE));
        
        ArrayList<String> fileTypes = new ArrayList<String>();
        fileTypes.add("eln");
        
        loadNotes = broker.createLoadFeature(this, "/notes/loadNotes", "Notes", null);
        loadNotes.setFileTypes(fileTypes);
        loadNotes.setDefaultIcon(i18n.getImage(StringsProperties.NOTESMODULE_LOADFEATUREICON));
        // A null "files" parameter means nothing was chosen; otherwise the panel is turned on
        // before importing.
        loadNotes.addActionFeatureListener(new ActionFeatureListener() {
            public void actionPerformed(ActionFeatureEvent event)
            {
                ArrayList<File> files = (ArrayList<File>)event.getParameter("files");
                if (files != null)
                {
                    showMenuFeature.setValue(true);
                    beanProvider.get().importFiles(files.toArray(new File[files.size()]));
                }
            }
        });
    } 
     
    public void cleanupUI()
    {
        // Same teardown as uninstallHook: saves a modified index, logs any failure and clears the
        // index fields.
        if (notesIndex != null)
        {
            if (notesIndex.isModified())
            {
                try {
                    notesIndex.save();
                }
                catch (IOException ex) {
                    LogSupport.error(this, "cleanupUI", ex.toString());
                }
            }
            
            notesIndex.removePropertyChangeListener(indexListener);
        }
        
        indexListener = null;
        notesIndex = null;
        notesDirectory = null;
    }
    
    public void setupUI()
    {
        // Must follow attach(), which sets notesBean; the index must exist before the listener is
        // added below.
        notesBean.start();
        
        createFeatures();
        setupNotesIndex();
        
        indexListener = new PropertyChangeListener() {
          public void propertyChange(PropertyChangeEvent e)
          {
              // Only "entry" changes in the index trigger a recheck of the current notes.
              if (e.getPropertyName().equals("entry"))
                  openOrCloseCurrentNotes();
          }  
        };
        notesIndex.addPropertyChangeListener(indexListener);
    }    
    
    public void attach()
    {
        // A bean and a client are obtained each time the module attaches; the listeners below are
        // removed again in detach().
        notesBean = beanProvider.get();  
        notesBean.loadPreferences(getPrefix(), getPreferences());
        
        client = clientProvider.get();
        clientList = client.getClientList();
        
        // track connections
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
        // The module itself handles "chair" changes in propertyChange.
        clientList.addPropertyChangeListener("chair", this);
        
        sessionIDDateListener = new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e)
            {
                    openOrCloseCurrentNotes();
            }
        };
        clientList.addPropertyChangeListener("notesSessionID", sessionIDDateListener);
        clientList.addPropertyChangeListener("notesSessionDate", sessionIDDateListener);
    }    
    
    public void detach()
    {
        // Stores the bean's preferences before the listeners are removed; the index is left for
        // cleanupUI.
        notesBean.savePreferences(getPrefix(), getPreferences());
        
        clientList.removePropertyChangeListener("chair", this);
        
        clientList.removePropertyChangeListener("notesSessionID", 
                                                sessionIDDateListener);
        clientList.removePropertyChangeListener("notesSessionDate", 
                                                sessionIDDateListener);
        
        sessionIDDateListener = null;
        clientList.removeClientListener(connectionListener);
        connectionListener = null;
        clientList = null;
        client = null;
    }
    
    /**
     * Start and stop do nothing; the work is done in attach, setupUI and setVisible.
     */
    public void start() 
    {
    }    
    
    public void stop() 
    {
    }

    public void propertyChange(PropertyChangeEvent propertyChangeEvent)
    {
        String nm = propertyChangeEvent.getPropertyName();
        // The load feature is published only while this user holds the chair, as reported by
        // Chair.isMe for the new value.
        if (nm.equals("chair")) {
            Chair now = new Chair(client,
                    propertyChangeEvent.getNewValue());
            broker.setFeaturePublished(loadNotes, now.isMe());
        }        
    }
}

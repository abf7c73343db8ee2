package com.dormelio.groupware.notes.module;

import com.dormelio.util.Debug;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Attribute;
import org.jdom.DataConversionException;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * This class represents the notes file index.
 *
 */
class NotesIndex
{
    /**
     * Entry added/removed property name. When an entry is added or removed from
     * the index, a PropertyChangeEvent with this property name is fired. The
     * old value of the event will be null if the event is cause by the addition
     * of a new document and the document will be new value. If the event is
     * caused by the removal of a document, the old value of the event will be
     * the document removed and the new value will be null.
     *
     * @see NotesDocument
     */
    public static final String ENTRY_PROPERTY = "entry";

    /**
     * Entry count changed property name. When the number of documents in the
     * index changes, a PropertyChangeEvent with this property name is fired.
     * The old/new values of the event will be the old/new values as ints.
     */
    public static final String ENTRY_COUNT_PROPERTY = "entryCount";

    /**
     * Modified property name. When the index becomes modified (or is saved and
     * the modified flag is cleared), a PropertyChangeEvent with this property
     * name is fired. The new/old values of the event will be new/old values as
     * Booleans.
     *
     * @see #isModified()
     */
    public static final String MODIFIED_PROPERTY = "modified";

    /**
     * Name of the notes index XML root element.
     */
    private static final String ROOT_NAME = "notes_index";

    /**
     * Name of the document filename element attribute.
     */
    private static final String DOC_FILENAME_ATTR = "file";

    /**
     * Name of the document modification date element attribute.
     */
    private static final String DOC_MODIFICATION_DATE_ATTR = "modification_date";

    // /////////////////////////////////////////////////////////////////////////
    // Instance Variables
    // /////////////////////////////////////////////////////////////////////////

    /** Index file. */
    private File file;

    /** Notes directory on the local file system. */
    private File notesDirectory;

    /** Note file extension to match. */
    private String noteFileExtension;

    /** Hash table of files, mapped by file name to session identifier. */
    private HashMap files = new HashMap();

    /** List of documents, mapped by session identifier. */
    private HashMap documents = new HashMap();

    /** True if the index has been loaded. */
    private boolean loaded = false;

    /** True if the index has been modified. */
    private boolean modified = false;

    /** The change support. */
    private PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

    // /////////////////////////////////////////////////////////////////////////
    // Constructor(s)
    // /////////////////////////////////////////////////////////////////////////

    /**
     * Create a new notes index. This constructor accepts the index file and
     * the notes directory on the local file system. Both files are required
     * but the index file need not exist (it will be created when the index is
     * saved).
     *
     * @param file the index file.
     * @param notesDirectory the notes directory on the local file system.
     * @param noteFileExtension filter for the note files to be added to the
     * index.
     */
    public NotesIndex(File file, File notesDirectory, String noteFileExtension)
    {
        this.file = file;
        this.notesDirectory = notesDirectory;
        // The extension is lowercased here and each file name is lowercased in sync, so matching
        // ignores case.
        this.noteFileExtension = noteFileExtension.toLowerCase();
    }

    // /////////////////////////////////////////////////////////////////////////
    // Public Methods
    // /////////////////////////////////////////////////////////////////////////

    /**
     * Load the index. The index file will be read from disk, if it exists. If
     * the index file does not exist, no exception will be thrown. However, if
     * there is an error reading the index an exception will be thrown.
     * <p>
     * After reading, the index is synchronized with the files in the local
     * notes directory.
     *
     * @throws IOException if an error occurs loading the index.
     */
    public void load() throws IOException
    {
        // A missing index file is not an error; sync below still builds the index from the notes
        // directory.
        if(file.exists()) {
            // Parse the index XML file.
            SAXBuilder b = new SAXBuilder();
            // External general and parameter entities are turned off so that building the document
            // does not pull in content named outside the index file.
            b.setFeature("http://xml.org/sax/features/external-general-entities", false);
            b.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            Document doc;

            try {
                doc = b.build(file);
            } catch(JDOMException ex) {
                // Only a fixed message is reported; the parser's detail is not passed on.
                throw new IOException("invalid data in index file");
            }

            // Analyze the document.
            Element root = doc.getRootElement();

            if(!root.getName().equals(ROOT_NAME)) {
                throw new IOException("invalid root element in index file: " +
                        root.getName());
            }

            // Enumerate the index entries.
            Iterator itr = root.getChildren().iterator();

            while(itr.hasNext()) {
                Element e = (Element) itr.next();

                // Unknown child elements are logged and skipped rather than failing the load.
                if(!e.getName().equals("notes_document")) {
                    Debug.log(this, "load", "unknown index element: " +
                            e.getName());
                } else {
                    // Process the entry.
                    String filename = null;

                    Attribute attr = e.getAttribute(DOC_FILENAME_ATTR);

                    if(attr != null) {
                        filename = attr.getValue();
                    }

                    Date modDate = null;

                    attr = e.getAttribute(DOC_MODIFICATION_DATE_ATTR);

                    if(attr != null) {
                        try {
                            // The date is stored as milliseconds since the epoch, matching what
                            // save writes. A value that is not a number leaves modDate null, and
                            // the entry is dropped below.
                            modDate = new Date(attr.getLongValue());
                        } catch(DataConversionException ex) {
                            // Ignore.
                        }
                    }

                    String id = null;

                    attr = e.getAttribute("session_id");

                    if(attr != null) {
                        id = attr.getValue();
                    }

                    Date date = null;

                    attr = e.getAttribute("session_date");

                    if(attr != null) {
                        date = NotesDocument.parseDate(attr.getValue());
                    }

                    String name = null;

                    attr = e.getAttribute("session_name");

                    if(attr != null) {
                        name = attr.getValue();
                    }

                    String auth = null;

                    attr = e.getAttribute("author");

                    if(attr != null) {
                        auth = attr.getValue();
                    }

                    // Verify the entry and create a document.
                    if((filename == null) || (modDate == null) ||
                            (id == null) || (date == null) ||
                            (name == null) || (auth == null)) {
                        // An entry missing any attribute is logged and skipped. Its file, if still
                        // present, is then treated as new by sync and read from its header.
                        Debug.error(this, "load", "invalid entry in notes index: " + filename +
                                "," + modDate + "," + id + "," + date + "," + name + "," + auth);
                    } else {
                        File f = new File(notesDirectory, filename);
                        NotesDocument ndoc;
                        ndoc = new NotesDocument(f, modDate, id, date, name,
                                auth);
                        // Entries read from the file are added without events and without setting
                        // the modified flag.
                        addDocument(ndoc, false);
                    }
                }
            }
        }

        // Synchronize the index with the files in the notes directory.
        sync();

        // Update state.
        loaded = true;
    }

    /**
     * Save the index. The index is written to disk in XML format.
     *
     * @throws IOException if an error occurs saving the index.
     */
    public synchronized void save() throws IOException
    {
        // Construct the XML document.
        Element root = new Element(ROOT_NAME);
        Document doc = new Document(root);

        // Construct XML content.
        Iterator itr = documents.entrySet().iterator();

        // Entries are written in the iteration order of the HashMap, not the order in which they
        // were added.
        while(itr.hasNext()) {
            List list = (List) ((Map.Entry) itr.next()).getValue();
            Iterator itr2 = list.iterator();

            while(itr2.hasNext()) {
                NotesDocument ndoc = (NotesDocument) itr2.next();
                Element e = new Element("notes_document");
                // Only the bare file name is stored; load resolves it against notesDirectory.
                e.setAttribute(DOC_FILENAME_ATTR, ndoc.getFile().getName());
                // The modification date written is the file's current time on disk, not the date
                // held by the document.
                e.setAttribute(DOC_MODIFICATION_DATE_ATTR,
                        String.valueOf(ndoc.getFile().lastModified()));
                e.setAttribute("session_id",
                        ndoc.getSessionID());
                // Written with formatDate so that load can read it back with
                // NotesDocument.parseDate.
                e.setAttribute("session_date",
                        NotesDocument.formatDate(ndoc.getSessionDate()));
                e.setAttribute("session_name",
                        ndoc.getSessionName());
                e.setAttribute("author", ndoc.getAuthor());
                root.addContent(e);
            }
        }

        // Save the index XML document.
        BufferedWriter w = null;

        // The index file is overwritten in place as UTF-8. If writing throws, the exception
        // propagates and the modified flag stays set.
        try {
            w = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(
                    file), "UTF-8"));
            XMLOutputter out = new XMLOutputter(Format.getPrettyFormat());
            out.output(doc, w);
        } finally {
            if(w != null) {
                try {
                    w.close();
                } catch(IOException ex) {
                    // Ignore.
                }
            }
        }

        // Update state.
        setModified(false);
    }

    /**
     * Synchronize the index with the current content of the local notes
     * directory. This method will ensure that all files in the notes directory
     * are in the index and that the index does not contain files that are not
     * in the notes directory. This method is called only at load time.
     */
    private synchronized void sync()
    {
        // Check for local notes directory.
        if(!notesDirectory.exists()) {
            // With no notes directory, every document is removed through the public path, which
            // fires events and marks the index modified.
            removeAllDocuments();
            return;
        }

        // Calculate files that are not in local notes directory.
        ArrayList filenames = new ArrayList(files.keySet());

        // Obtain filtered list of current notes files.
        File[] noteFiles = notesDirectory.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file)
            {
                String name = file.getName().toLowerCase();
                return name.endsWith(noteFileExtension);
            }
        });

        for(int i = 0; i < noteFiles.length; i++) {
            File f = noteFiles[i];
            String filename = f.getName();

            // filenames starts as every indexed name, and each file found on disk takes its own
            // name out. A name that was not there is a new file. Whatever is left after the loop
            // is an indexed file that is no longer on disk.
            if(!filenames.remove(filename)) {
                // Something has been added to the local notes directory that
                // must be added to the index.
                try {
                    NotesDocument ndoc;
                    // A new file is read for its header to get its session details. If that fails,
                    // the error is logged and the file stays out of the index.
                    ndoc = new NotesDocument(f);
                    ndoc.loadHeader();
                    // Added as a public change, so listeners hear of it and the next save records
                    // it.
                    addDocument(ndoc, true);
                } catch(IOException ex) {
                    Debug.error(this, "sync", ex.toString());
                }
            } else {
                // Check for a newer date than what is stored in the index.
                NotesDocument ndoc = getDocument(filename);

                // The file on disk is newer than the date recorded in the index, so its header is
                // read again.
                if(f.lastModified() > ndoc.getModificationDate().getTime()) {
                    try {
                        ndoc.loadHeader();
                    } catch(IOException ex) {
                        Debug.error(this, "sync", ex.toString());
                    }
                }
            }
        }

        // Remove any left over documents.
        Iterator itr = filenames.iterator();

        while(itr.hasNext()) {
            String filename = (String) itr.next();
            NotesDocument ndoc = getDocument(filename);
            // Files that vanished from disk are dropped with events, and the index is marked
            // modified.
            removeDocument(ndoc, true);
        }
    }

    /**
     * Add a document to the index. The document must be identified. If this
     * is not the case, an exception will be thrown.
     *
     * @param document the document to be added.
     * @throws IllegalStateException if the document is not identified.
     */
    public synchronized void addDocument(NotesDocument document)
    {
        addDocument(document, true);
    }

    private void addDocument(NotesDocument document, boolean publicChange)
    {
        // The session ID is the key in documents, so a document without one cannot be placed.
        if(!document.isIdentified()) {
            throw new IllegalStateException(
                    "document is not identified: " + document.getFile().getPath());
        }

        String sessID = document.getSessionID();
        // documents maps a session ID to the list of its documents, and files maps a file name to
        // its session ID. Every add and remove keeps the two in step.
        List list = (List) documents.get(sessID);

        if(list == null) {
            list = new ArrayList();
            documents.put(sessID, list);
        }

        // The count is taken before the put. Adding a second document whose file name is already
        // indexed replaces that name's mapping and leaves the count unchanged, while the list
        // still gains an entry.
        int oldCount = files.size();

        // Add entry, then signal event.
        list.add(document);
        files.put(document.getFile().getName(), sessID);

        // Load passes false, so rebuilding the index from disk fires no events and leaves it
        // unmodified.
        if(publicChange) {
            int newCount = files.size();
            // PropertyChangeSupport fires nothing when the old and new values are equal, so an
            // unchanged count produces no count event.
            changeSupport.firePropertyChange(ENTRY_COUNT_PROPERTY, oldCount,
                    newCount);
            changeSupport.firePropertyChange(ENTRY_PROPERTY, null, document);
            setModified(true);
        }
    }

    /**
     * Remove a document from the index.
     *
     * @param document the document to be removed.
     */
    public synchronized void removeDocument(NotesDocument document)
    {
        removeDocument(document, true);
    }

    private synchronized void removeDocument(NotesDocument document,
            boolean publicChange)
    {
        int oldCount = files.size();
        String filename = document.getFile().getName();
        // A null session ID means the file is not in the index; nothing is removed and no event
        // fires.
        String sessID = (String) files.remove(filename);

        if(sessID != null) {
            List list = (List) documents.get(sessID);
            // An emptied list stays in documents, so getDocuments(sessionID) then returns an empty
            // list rather than null.
            list.remove(document);
            if(publicChange) {
                int newCount = files.size();
                changeSupport.firePropertyChange(ENTRY_COUNT_PROPERTY, oldCount,
                        newCount);
                changeSupport.firePropertyChange(ENTRY_PROPERTY, document, null);
                setModified(true);
            }
        }
    }

    /**
     * Remove all documents from the index.
     */
    private synchronized void removeAllDocuments()
    {
        // The keys are copied first because each removal takes a name out of files, which would
        // break an iterator over the live key set.
        ArrayList filenames = new ArrayList(files.keySet());
        Iterator itr = filenames.iterator();

        while(itr.hasNext()) {
            String filename = (String) itr.next();
            // Goes through the public removal, so each document fires count and entry events and
            // marks the index modified.
            removeDocument(getDocument(filename));
        }
    }

    /**
     * Get the document with the specified file name.
     *
     * @param filename the document filename.
     *
     * @return the document, or null if there is no document for the specified file name.
     */
    private NotesDocument getDocument(String filename)
    {
        // Resolves the name to its session, then scans that session's list for the document with
        // the same file name.
        String sessID = (String) files.get(filename);

        if(sessID == null) {
            return null;
        }

        List list = (List) documents.get(sessID);
        Iterator itr = list.iterator();

        while(itr.hasNext()) {
            NotesDocument ndoc = (NotesDocument) itr.next();

            if(filename.equals(ndoc.getFile().getName())) {
                return ndoc;
            }
        }

        return null;
    }

    /**
     * Get all the documents for the specified session.
     *
     * @param sessionID the notes session identifier.
     *
     * @return the list of notes documents for the specified session, or null if the session
     * is not in the index.
     *
     * @see NotesDocument
     */
    public List getDocuments(String sessionID)
    {
        // Returns the list held by the index itself, not a copy.
        return (List) documents.get(sessionID);
    }

    /**
     * Get all the documents in the index.
     *
     * @return the list of all notes documents, or an empty list if no
     * documents are in the index.
     *
     * @see NotesDocument
     */
    public List getDocuments()
    {
        // A fresh list is built on each call, so changing it leaves the index untouched.
        ArrayList ndocs = new ArrayList();
        Iterator itr = documents.entrySet().iterator();

        while(itr.hasNext()) {
            List list = (List) ((Map.Entry) itr.next()).getValue();
            Iterator itr2 = list.iterator();
            while(itr2.hasNext()) {
                ndocs.add((NotesDocument) itr2.next());
            }
        }

        return ndocs;
    }

    /**
     * Find all documents with a session name that matches the specified
     * string. This will return all the documents that have been saved with
     * the session name set to a value that contains the search string. The
     * search is case-insensitive.
     *
     * @param searchString the search string.
     *
     * @return the list of all matching notes documents. If no documents match
     * the specified string, an empty list will be returned.
     *
     * @see NotesDocument
     */
    public List findDocumentsByName(String searchString)
    {
        // An empty search string matches every document.
        if(searchString.length() == 0) {
            return getDocuments();
        }

        ArrayList ndocs = new ArrayList();
        String srch = searchString.toLowerCase();
        Iterator itr = documents.entrySet().iterator();

        while(itr.hasNext()) {
            List list = (List) ((Map.Entry) itr.next()).getValue();
            Iterator itr2 = list.iterator();

            while(itr2.hasNext()) {
                NotesDocument ndoc = (NotesDocument) itr2.next();
                // Both sides are lowercased, so "Meet" finds a session named "Team meeting".
                String sessName = ndoc.getSessionName().toLowerCase();

                if(sessName.indexOf(srch) != -1) {
                    ndocs.add(ndoc);
                }
            }
        }

        return ndocs;
    }

    /**
     * Test if the index is loaded.
     *
     * @return true if the index is loaded.
     */
    public boolean isLoaded()
    {
        return loaded;
    }

    /**
     * True if the index is in a modified state.
     *
     * @return true if the index has been modified since it was last saved.
     */
    public boolean isModified()
    {
        return modified;
    }

    /**
     * Set index modified state.
     *
     * @param modified true if the index is modified, false if not.
     */
    private void setModified(boolean modified)
    {
        // No event is fired when the flag does not change.
        if(modified == this.modified) {
            return;
        }

        boolean oldModified = this.modified;
        this.modified = modified;
        changeSupport.firePropertyChange(MODIFIED_PROPERTY, oldModified,
                modified);
    }

    /**
     * Add a property change listener to be notified of changes to the index.
     * <p>
     * This method is safe to call from any thread.
     *
     * @param l the property change listener.
     */
    public void addPropertyChangeListener(PropertyChangeListener l)
    {
        changeSupport.addPropertyChangeListener(l);
    }

    /**
     * Remove a property change listener to be notified of changes to the index.
     * <p>
     * This method is safe to call from any thread.
     */
    public void removePropertyChangeListener(PropertyChangeListener l)
    {
        changeSupport.removePropertyChangeListener(l);
    }
}

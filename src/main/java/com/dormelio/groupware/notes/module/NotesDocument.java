/*
 * Holds one notes file in memory as header fields (session id, session date, session name, author)
 * plus a list of notes kept in ascending time order, and converts both to and from an XML file.
 * The root element's attributes carry the header and each note child carries its metadata as
 * attributes and its data as Base64 text. loadHeader parses only the text up to the root start
 * tag, while loadNotes parses the whole file, builds a note per valid child and attaches the
 * shared noteListener to it. Adding, removing or editing notes fires note, noteCount and modified
 * events through changeSupport. The save methods write under the notes-list lock; the load methods
 * lock the document object itself.
 */
package com.dormelio.groupware.notes.module;

import com.dormelio.groupware.notes.NotesDebug;
import com.dormelio.util.Base64;
import com.dormelio.util.Debug;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.jdom.Attribute;
import org.jdom.DataConversionException;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * The representation of a collaborative notes document. A document may contain
 * both its header information as well as a list of notes. The header is
 * either given at construction or loaded with <code>loadHeader()</code>,
 * while the notes are loaded explicitly with <code>loadNotes()</code>.
 * A notes document is always associated with a file. The file is not accessed
 * to confirm its existence or to write the document's contents until
 * specifically requested.
 * To add notes to the document use the <code>addNote()</code> method. This
 * will send notification of the addition to listeners.
 * Listeners will also be notified when notes in the document are modified.
 */
class NotesDocument
{
    /**
     * Event names fired to listeners; a NOTE_PROPERTY event has a null old value for an addition
     * and a null new value for a removal.
     */
    public static final String NOTE_PROPERTY = "note";
    public static final String NOTE_COUNT_PROPERTY = "noteCount";
    public static final String MODIFIED_PROPERTY = "modified";

    /**
     * XML names of the root element and of its header attributes, shared with other classes in
     * this package.
     */
    static final String ROOT_NAME = "notes_document";
    static final String SESSION_ID_ATTR = "session_id";
    static final String SESSION_DATE_ATTR = "session_date";
    static final String SESSION_NAME_ATTR = "session_name";
    static final String AUTHOR_ATTR = "author";

    /**
     * XML names of each note element and of its metadata attributes.
     */
    private static final String NOTE_ELEMENT = "note";
    private static final String NOTE_CONTENT_TYPE_ATTR = "content-type";
    private static final String NOTE_TIME_ATTR = "time";
    private static final String NOTE_OFFSET_ATTR = "offset";
    private static final String NOTE_AUTHOR_ATTR = "author";

    /**
     * One shared parser and formatter for session dates as four-digit year, month and day
     * separated by hyphens, used by both parseDate and formatDate.
     */
    private static final DateFormat sessionDateFormat =
            new SimpleDateFormat("yyyy-MM-dd");

    private File file;
    /**
     * Given at construction or set from the file's last-modified time by loadHeader; save does not
     * update it.
     */
    private Date modificationDate;
    private String sessionID;
    private Date sessionDate;
    private String sessionName;
    private String author;
    /**
     * Notes in ascending time order, maintained by insertNoteSorted; the list object is also the
     * lock for list changes and saves.
     */
    private ArrayList notes = new ArrayList();
    private boolean identified;
    /**
     * Set by loadNotes on completion or when the file is missing, cleared by unloadNotes, and left
     * false when a load is cancelled.
     */
    private boolean loaded = false;
    private boolean modified = false;
    /**
     * Volatile so another thread can set it while loadNotes holds the document's monitor;
     * loadNotes never resets it, so a true value also stops the next load after its first note.
     */
    private volatile boolean killLoad = false;

    /**
     * One listener object shared by every note in the list; it re-fires each note change as a
     * document event and marks the document modified.
     */
    private PropertyChangeListener noteListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent e) {
            Note n = (Note)e.getSource();
            String prop = e.getPropertyName();
            if (prop == "time") {
                // Removing and reinserting keeps the list sorted after a note's time changes; a
                // note no longer in the list is not put back.
                if (notes.remove(n)) insertNoteSorted(n);
            }
            // The old value carries the name of the note property that changed and the new value
            // carries the note, unlike add and remove events.
            changeSupport.firePropertyChange(NOTE_PROPERTY, prop, n);
            setModified(true);
        }
    };

    protected PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

    /**
     * Construct an unidentified notes document for the specified file.
     * Construction does not cause any I/O operations to occur.
     *
     * @param file the file from which this document will load and save
     */
    public NotesDocument(File file) {
        // Leaving identified false makes every header getter throw until loadHeader succeeds.
        this.file = file;
        this.identified = false;
    }

    /**
     * Construct a notes document for the specified file and with the specified
     * header information.
     * Construction does not cause any I/O operations to occur.
     */
    public NotesDocument(File file, Date modificationDate, String sessionID,
                         Date sessionDate, String sessionName, String author)
    {
        this.file = file;
        this.modificationDate = modificationDate;
        this.sessionID = sessionID;
        this.sessionDate = sessionDate;
        this.sessionName = sessionName;
        this.author = author;
        this.identified = true;
    }

    public File getFile() {
        return file;
    }

    /**
     * Not guarded by checkIdentified, so an unidentified document returns null here until
     * loadHeader runs.
     */
    public Date getModificationDate() {
        return modificationDate;
    }

    public String getSessionID() {
        checkIdentified();
        return sessionID;
    }

    public Date getSessionDate() {
        checkIdentified();
        return sessionDate;
    }

    public String getSessionName() {
        checkIdentified();
        return sessionName;
    }

    public String getAuthor() {
        checkIdentified();
        return author;
    }

    /**
     * Changes only the in-memory author, which is written by the next save; it neither sets the
     * modified flag nor fires an event.
     */
    public void setAuthor(String author) {
        checkIdentified();
        this.author = author;
    }

    private void checkIdentified() {
        if (!identified)
            throw new IllegalStateException("header not loaded");
    }

    /**
     * Used by loadHeader, so asking for a header of a file that is not on disk raises
     * IllegalStateException rather than IOException.
     */
    private void checkFiled() {
        if (!file.exists())
            throw new IllegalStateException("document does not exist");
    }

    /**
     * Reads lines until a trimmed line starts with the root tag name and ends with '>', then
     * parses only that text, so the note bodies are never read. This works only when the whole
     * root start tag, with all its attributes, sits on one line.
     */
    public synchronized void loadHeader() throws IOException {
        checkFiled();
        StringBuffer xml = new StringBuffer();
        BufferedReader r = null;
        try {
            r = new BufferedReader(
                    new InputStreamReader(new FileInputStream(file), "UTF-8"));
            String headerStart = "<" + ROOT_NAME;
            String line;
            // If no such line is found, every line of the file ends up in the buffer and the whole
            // file is parsed.
            while ((line = r.readLine()) != null) {
                line = line.trim();
                if (line.startsWith(headerStart) && line.endsWith(">")) {
                    // we have the entire header, just make sure the "/" is there
                    int len = line.length();
                    // A line such as <notes_document a="x"> has '"' before the final '>', so it
                    // becomes <notes_document a="x"/>, a complete empty element; a tag already
                    // ending in "/>" is kept as it is.
                    if (line.charAt(len - 2) != '/') {
                        line = line.substring(0, len - 1) + "/>";
                    }
                    xml.append(line);
                    break;
                } else {
                    xml.append(line);
                }
            }
        } finally {
            // Errors on close are ignored so they cannot hide an exception from the read.
            if (r != null) try {
                r.close();
            } catch (IOException ex) {
            }
        }
        SAXBuilder b = createBuilder();
        Document doc;
        try {
            doc = b.build(new StringReader(xml.toString()));
        } catch (JDOMException ex) {
            throw new IOException("invalid data in notes file");
        }
        Element root = doc.getRootElement();
        if (!root.getName().equals(NotesDocument.ROOT_NAME)) {
            throw new IOException("invalid root element in notes file: " +
                    root.getName());
        }
        //  first get any header info...
        String id = null;
        Attribute attr = root.getAttribute(SESSION_ID_ATTR);
        if (attr != null) id = attr.getValue();
        Date date = null;
        attr = root.getAttribute(SESSION_DATE_ATTR);
        // parseDate returns null for text that does not parse, which then fails the header check
        // below.
        if (attr != null) date = parseDate(attr.getValue());
        String name = null;
        attr = root.getAttribute(SESSION_NAME_ATTR);
        if (attr != null) name = attr.getValue();
        String auth = null;
        attr = root.getAttribute(AUTHOR_ATTR);
        if (attr != null) auth = attr.getValue();
        // All four attributes are required; on failure nothing is assigned, so any earlier header
        // values and the identified flag stay as they were.
        if (id == null || date == null || name == null || auth == null) {
            throw new IOException("invalid header in notes document");
        }

        //  it looks good; save it
        modificationDate = new Date(file.lastModified());
        sessionID = id;
        sessionDate = date;
        sessionName = name;
        author = auth;
        identified = true;
    }

    /**
     * A missing file counts as a loaded, empty document. Parsed notes are added to whatever the
     * list already holds.
     */
    public synchronized void loadNotes() throws IOException {
        if (!file.exists()) {
            loaded = true;
            return;
        }
        SAXBuilder b = createBuilder();
        Document doc;
        try {
            doc = b.build(file);
        } catch (JDOMException ex) {
            throw new IOException("invalid data in notes file");
        }
        Element root = doc.getRootElement();
        if (!root.getName().equals(NotesDocument.ROOT_NAME)) {
            throw new IOException("invalid root element in notes file: " +
                    root.getName());
        }
        //  now process any note elements
        Iterator itr = root.getChildren().iterator();
        while (itr.hasNext()) {
            Element e = (Element)itr.next();
            // Children with other names are logged and skipped instead of failing the load.
            if (!e.getName().equals(NOTE_ELEMENT)) {
                Debug.log(this, "loadNotes", "unknown notes element: " +
                        e.getName());
                continue;
            }
            String ctype = null;
            Attribute attr = e.getAttribute(NOTE_CONTENT_TYPE_ATTR);
            if (attr != null) ctype = attr.getValue();
            // -1 marks a missing or unparsable value; a stored time or offset of exactly -1 is
            // treated the same way, so that note is dropped.
            long time = -1;
            attr = e.getAttribute(NOTE_TIME_ATTR);
            if (attr != null) {
                try {
                    time = attr.getLongValue();
                } catch (DataConversionException ex) {
                }
            }
            int offset = -1;
            attr = e.getAttribute(NOTE_OFFSET_ATTR);
            if (attr != null) {
                try {
                    offset = attr.getIntValue();
                } catch (DataConversionException ex) {
                }
            }
            String auth = null;
            attr = e.getAttribute(NOTE_AUTHOR_ATTR);
            if (attr != null) auth = attr.getValue();

            String txt = e.getTextTrim();
            // The data is decoded before the validity check, so it is decoded even for notes that
            // are then skipped.
            byte[] data = Base64.decode(txt);
            if (ctype == null || time == -1 || offset == -1 || auth == null) {
                Debug.error(this, "load", "invalid note in document: " + ctype +
                        "," + time + "," + offset + "," + auth);
                continue;
            }
            Note note = null;
            // The prefix is tested case-insensitively, but the note keeps the original spelling;
            // "Image/PNG" becomes an ImageNote with content type "Image/PNG".
            String ltype = ctype.toLowerCase();
            if (ltype.startsWith("text/")) {
                note = new TextNote(ctype);
            } else if (ltype.startsWith("image/")) {
                note = new ImageNote(ctype);
            } else {
                Debug.error(this, "load", "unsupported note content type: " +
                        ctype);
                continue;
            }
            note.setAuthor(auth);
            note.setTime(time);
            note.setOffset(offset);
            note.setData(data);
            // the listener is attached after the data is set
            note.addPropertyChangeListener(noteListener);
            // Insertion by time means the notes end up sorted whatever their order in the file.
            insertNoteSorted(note);
            // stop and discard the loaded notes if a cancellation was requested
            if (killLoad) {
                // Clearing also drops any notes that were in the list before this load began, and
                // loaded stays false.
                notes.clear();
                if (NotesDebug.ONE_CLICK_DEBUG.show()) {
                    Debug.message(this, "loadNotes"
                            , "Second click in queue, cancelling the load.");
                }
                return;
            }
        }  //  end while()
        loaded = true;
    }

    /**
     * Requests cancellation of a load in progress.
     * @param value <code>true</code> to cancel the load,
     * <code>false</code> otherwise.
     */
    void setKillLoad(boolean value) {
        // Not synchronized, so it can be called while loadNotes holds the document's monitor.
        killLoad = value;
    }

    /**
     * Detaches the shared listener so that discarded notes no longer fire into this document. The
     * header is kept, and modified is cleared without firing a MODIFIED event.
     */
    public void unloadNotes() {
        synchronized (notes) {
            Iterator itr = notes.iterator();
            while (itr.hasNext()) {
                Note n = (Note)itr.next();
                n.removePropertyChangeListener(noteListener);
            }
            notes.clear();
            modified = false;
            loaded = false;
        }
    }

    /**
     * Holding the list lock keeps the note snapshot and the write consistent with concurrent add
     * and remove calls; the modified flag is cleared only if the write did not throw.
     */
    public void save() throws IOException {
        synchronized (notes) {
            writeNotesFile((Note[])notes.toArray(new Note[0]), file);
            setModified(false);
        }
    }

    /**
     * Writes the same XML to another file but leaves the modified flag unchanged.
     */
    public void saveCopy(File file) throws IOException {
        synchronized (notes) {
            writeNotesFile((Note[])notes.toArray(new Note[0]), file);
        }
    }

    /**
     * Writes the readable text form to another file; the modified flag is unchanged.
     */
    public void saveCopyAsText(File file) throws IOException {
        synchronized (notes) {
            writeTextFile((Note[])notes.toArray(new Note[0]), file);
        }
    }

    /**
     * Builds the XML document from the current header fields and the given notes in array order,
     * then replaces the target file through a temporary file in the same directory.
     */
    protected void writeNotesFile(Note[] notes, File file) throws IOException {
        Element root = new Element(ROOT_NAME);
        root.setAttribute(SESSION_ID_ATTR, sessionID);
        root.setAttribute(SESSION_DATE_ATTR, formatDate(sessionDate));
        root.setAttribute(SESSION_NAME_ATTR, sessionName);
        root.setAttribute(AUTHOR_ATTR, author);

        Document doc = new Document(root);

        boolean childAdded = false;
        for (int i = 0; i < notes.length; i++) {
            Note n = notes[i];
            //  empty notes are not saved
            if (!n.isEmpty()) {
                Element e = new Element(NOTE_ELEMENT);
                e.setAttribute(NOTE_CONTENT_TYPE_ATTR, n.getContentType());
                e.setAttribute(NOTE_TIME_ATTR, String.valueOf(n.getTime()));
                e.setAttribute(NOTE_OFFSET_ATTR, String.valueOf(n.getOffset()));
                // String.valueOf writes the text "null" for a missing author, which loadNotes
                // later reads back as an ordinary author name.
                e.setAttribute(NOTE_AUTHOR_ATTR, String.valueOf(n.getAuthor()));
                e.addContent(Base64.encode(n.getData(), 72));
                root.addContent(e);
                childAdded = true;
            }
        }
        if (!childAdded) {
            // log the call stack of a save without any notes
            try {
                StringWriter sw = new StringWriter();
                PrintWriter w = new PrintWriter(sw);
                // The exception is never thrown; it only captures the current call stack into the
                // string written to the log.
                new Exception().printStackTrace(w);
                w.close();
                Debug.log(this, "writeNotesFile", sw.toString());
            } catch (Exception ex) {
                // don't care
            }
        }
        //  the file is still written even if it holds no notes

        File fo = file.getParentFile();
        if (!fo.exists()) fo.mkdirs();
        // The temporary file takes the target's name as prefix and the default ".tmp" suffix, and
        // it sits in the same directory so the rename below stays within one directory.
        File f = File.createTempFile(file.getName(), null, fo);
        BufferedWriter w = null;
        try {
            w = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f), "UTF-8"));
            XMLOutputter out = new XMLOutputter(Format.getPrettyFormat());
            out.output(doc, w);
            // Closing before the rename makes sure every byte is flushed; clearing w keeps the
            // finally block from closing it a second time.
            w.close();
            w = null;
            // The original must be deleted before the rename, so for a short time the target name
            // does not exist on disk.
            if (file.exists() && !file.delete())
                throw new IOException("Could not delete original file for replacement");

            if (!f.renameTo(file))
                throw new IOException("Could not rename temporary file to original file");
        }
        finally {
            if (w != null) try {
                w.close();
            } catch (IOException ex) {
            }
            // After a successful rename the temporary file no longer exists, so this only removes
            // it when an earlier step failed.
            if (f != null && f.exists()) f.delete();
        }
    }

    /**
     * Writes a plain-text export in the platform default encoding: the header values in brackets,
     * then each note's author in brackets followed by its text. Empty notes are included here,
     * unlike in the XML save. The header getters throw if the document is unidentified.
     */
    protected void writeTextFile(Note[] notes, File file) throws IOException {
        int pixelsPerLine = 12;
        BufferedWriter w = null;
        try {
            w = new BufferedWriter(new FileWriter(file));
            w.write("[");
            w.write(getSessionName());
            w.write("]");
            w.newLine();
            w.write("[");
            // The session date is written in the default locale's long style, not in the file's
            // hyphenated form.
            DateFormat fmt = DateFormat.getDateInstance(DateFormat.LONG);
            w.write(fmt.format(getSessionDate()));
            w.write("]");
            w.newLine();
            w.write("[");
            w.write(getAuthor());
            w.write("]");
            w.newLine();
            w.newLine();
            boolean first = true;
            for (int i = 0; i < notes.length; i++) {
                Note n = notes[i];
                if (!first) w.newLine();
                //  buffer out to the right offset assuming 12 pixels per line
                int offset = n.getOffset();
                // An offset of 30 gives 30 / 12 = 2 blank lines before the note; offsets below 12,
                // including negative ones, add none.
                for (int y = offset / pixelsPerLine; y > 0; y--) {
                    w.newLine();
                }
                w.write("[");
                w.write(n.getAuthor());
                w.write("]");
                w.newLine();
                String txt = n.getDataAsText();
                // Notes with no text form, such as images, appear as their content type in
                // parentheses, for example "(image/png)".
                if (txt == null) {
                    txt = "(" + n.getContentType() + ")";
                }
                w.write(txt);
                w.newLine();
                first = false;
            }
        } finally {
            if (w != null) try {
                w.close();
            } catch (IOException ex) {
            }
        }
    }

    /**
     * Delete the file represented by the notes document.
     *
     * @return true if the file was deleted or it did not exist, false otherwise
     */
    public boolean delete() {
        return !file.exists() || file.delete();
    }

    /**
     * Turns off external general and parameter entities, external DTD loading and entity
     * expansion, so parsing reads only the content of the notes file itself.
     */
    private static SAXBuilder createBuilder() {
        SAXBuilder b = new SAXBuilder();
        b.setFeature("http://xml.org/sax/features/external-general-entities", false);
        b.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        b.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        b.setExpandEntities(false);
        return b;
    }

    /**
     * Finds the first occurrence of the attribute name anywhere in the header text and returns the
     * quoted value that must follow it directly, with no spaces around '='. For the header a="x"
     * b="y" and the name b, it returns y. It returns null if the name, the '=', the opening quote
     * or the closing quote is missing.
     */
    private String getHeaderValue(String header, String attribute) {
        int pos = header.indexOf(attribute);
        if (pos == -1) return null;
        pos += attribute.length();
        if (header.charAt(pos) != '=') return null;
        if (header.charAt(++pos) != '"') return null;
        int st = pos + 1;
        int en = header.indexOf('"', st);
        if (en == -1) return null;
        return header.substring(st, en);
    }

    /**
     * True when the list is empty or when every note is empty, which is exactly the case where
     * writeNotesFile writes no note elements.
     */
    public boolean isEmpty() {
        synchronized (notes) {
            if (notes.size() == 0) return true;
            Iterator itr = notes.iterator();
            while (itr.hasNext()) {
                Note n = (Note)itr.next();
                if (!n.isEmpty()) return false;
            }
            return true;
        }
    }

    public boolean isNew() {
        return !file.exists();
    }

    /**
     * Scans the list for the first note with a strictly later time and inserts the new note before
     * it, so notes with equal times keep their arrival order. For times [5,10,10,20], inserting 10
     * stops at index 3 and gives [5,10,10,10,20], with the new note after the existing 10s. The
     * lock is reentrant, so callers already holding it are fine.
     */
    private void insertNoteSorted(Note note) {
        synchronized (notes) {
            int index = -1;
            long t = note.getTime();
            for (int i = 0; i < notes.size(); i++) {
                Note n = (Note)notes.get(i);
                if (t < n.getTime()) {
                    index = i;
                    break;
                }
            }
            if (index != -1) {
                notes.add(index, note);
            } else {
                notes.add(note);
            }
        }
    }

    /**
     * The counts are read under the lock, but the events are fired after it is released. The same
     * note object is not checked for and can be added twice. An empty note does not mark the
     * document modified because it would not be saved.
     */
    public void addNote(Note note) {
        int oldCount;
        int newCount;
        synchronized (notes) {
            oldCount = notes.size();
            insertNoteSorted(note);
            newCount = notes.size();
        }
        note.addPropertyChangeListener(noteListener);
        changeSupport.firePropertyChange(NOTE_PROPERTY, null, note);
        changeSupport.firePropertyChange(NOTE_COUNT_PROPERTY, oldCount, newCount);
        if (!note.isEmpty()) setModified(true);
    }

    /**
     * A note that is not in the list returns quietly, with no events and no change to the modified
     * flag.
     */
    public void removeNote(Note note) {
        int oldCount;
        int newCount;
        synchronized (notes) {
            oldCount = notes.size();
            if (!notes.remove(note)) return;
            newCount = notes.size();
        }
        note.removePropertyChangeListener(noteListener);
        changeSupport.firePropertyChange(NOTE_PROPERTY, note, null);
        changeSupport.firePropertyChange(NOTE_COUNT_PROPERTY, oldCount, newCount);
        if (!note.isEmpty()) setModified(true);
    }

    /**
     * Works on a copied array so that each removal, with its own events, does not disturb the
     * iteration; notes are removed from the latest to the earliest.
     */
    public void removeAllNotes() {
        Note[] notes = getNotes();
        for (int i = notes.length - 1; i >= 0; i--) {
            Note n = notes[i];
            removeNote(n);
        }
    }

    /**
     * Returns a new array in time order; changing the array does not change the document.
     */
    public Note[] getNotes() {
        return (Note[])notes.toArray(new Note[0]);
    }

    public int getNoteCount() {
        return notes.size();
    }

    public int getNoteIndex(Note note) {
        return notes.indexOf(note);
    }

    public Note getNote(int index) {
        return (Note)notes.get(index);
    }

    public boolean isIdentified() {
        return identified;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean isModified() {
        return modified;
    }

    private void setModified(boolean modified) {
        // Events fire only on a real change, so repeated edits send a single MODIFIED event until
        // the document is saved or unloaded.
        if (modified == this.modified) return;
        boolean oldModified = this.modified;
        this.modified = modified;
        changeSupport.firePropertyChange(MODIFIED_PROPERTY, oldModified, modified);
    }

    public void addPropertyChangeListener(PropertyChangeListener l) {
        changeSupport.addPropertyChangeListener(l);
    }

    public void removePropertyChangeListener(PropertyChangeListener l) {
        changeSupport.removePropertyChangeListener(l);
    }

    /**
     * Returns null instead of throwing when the text does not match the session date format.
     */
    static Date parseDate(String date) {
        try {
            return sessionDateFormat.parse(date);
        } catch (ParseException ex) {
            return null;
        }
    }

    static String formatDate(Date date) {
        return sessionDateFormat.format(date);
    }
}

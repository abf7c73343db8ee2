/*
 * Presents several child NotesDocuments as one document. Lifecycle calls such as loadHeader,
 * loadNotes, unloadNotes, save and delete are passed to each child that needs them, and status
 * checks combine the children's answers. A new note goes to one chosen child, whose author matches
 * this document's author or, failing that, the first child. getNotes gathers every child's notes,
 * sorts them by time and stores the list as cachedNotes. getNoteIndex and getNote read that list,
 * so their indexes follow the last getNotes call plus later addNote and removeNote changes.
 */
package com.dormelio.groupware.notes.module;

import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;

/**
 * This class is a NotesDocument-implementing container for NotesDocuments.
 * The notes from all contained documents are presented together, sorted
 * by time.
 */
class CompoundNotesDocument extends NotesDocument
{
    /**
     * Child documents in insertion order; every loop over them synchronizes on this list.
     */
    private ArrayList documents = new ArrayList();
    private NotesDocument authoredDocument;
    /**
     * Time-sorted list of all children's notes, rebuilt by getNotes, updated by addNote and
     * removeNote, and cleared by unloadNotes and removeAllNotes; the index lookups read it.
     */
    private ArrayList cachedNotes = new ArrayList();

    /**
     * Orders notes by ascending getTime; equal times compare as 0, and since Collections.sort is
     * stable such notes keep their earlier relative order.
     */
    private Comparator noteComparator = new Comparator()
        {
            public int compare(Object obj1, Object obj2)
            {
                long t1 = ((Note)obj1).getTime();
                long t2 = ((Note)obj2).getTime();

                // Comparing explicitly avoids returning t1 - t2 cast to int, which could flip sign
                // for large time differences.
                if (t1 < t2)
                {
                    return -1;
                }
                else if (t1 > t2)
                {
                    return 1;
                }

                return 0;
            }

            public boolean equals(Object obj)
            {
                return false;
            }
        };

    public CompoundNotesDocument(String sessionID, Date sessionDate,
                                 String sessionName, String author)
    {
        // The first two superclass arguments are null because the notes are held by the child
        // documents.
        super(null, null, sessionID, sessionDate, sessionName, author);
    }

    /**
     * A child added here only receives listeners registered after it joins, and its notes reach
     * cachedNotes only on the next getNotes.
     */
    public void addDocument(NotesDocument document)
    {
        documents.add(document);
    }

    public void removeDocument(NotesDocument document)
    {
        documents.remove(document);
    }

    /**
     * Throws IndexOutOfBoundsException for an index outside 0 to getDocumentCount() - 1, as
     * ArrayList.remove does.
     */
    public NotesDocument removeDocument(int index)
    {
        return (NotesDocument)documents.remove(index);
    }

    public int getDocumentCount()
    {
        return documents.size();
    }

    public NotesDocument[] getDocuments()
    {
        // Returns a new array, so changing it does not change the child list.
        return (NotesDocument[])documents.toArray(new NotesDocument[0]);
    }

    /**
     * Chooses the child that receives added and removed notes. Example: with children authored "b"
     * then "a" and this document's author "a", the second child is returned. With no match the
     * first child is returned, and with no children the result is null.
     */
    private NotesDocument getAuthoredDocument()
    {
        synchronized (documents)
        {
            String auth = getAuthor();

            for (Iterator itr = documents.iterator(); itr.hasNext(); )
            {
                NotesDocument ndoc = (NotesDocument)itr.next();

                if (ndoc.getAuthor().equals(auth))
                {
                    return ndoc;
                }
            }

            if (documents.size() > 0)
            {
                return (NotesDocument)documents.get(0);
            }

            return null;
        }
    }

    public void loadHeader()
        throws IOException
    {
        synchronized (documents)
        {
            for (Iterator itr = documents.iterator(); itr.hasNext(); )
            {
                NotesDocument ndoc = (NotesDocument)itr.next();

                // Only children whose headers are not yet identified are loaded, so repeated calls
                // do not reread headers.
                if (!ndoc.isIdentified())
                {
                    ndoc.loadHeader();
                }
            }
        }
    }

    public void loadNotes()
        throws IOException
    {
        synchronized (documents)
        {
            for (Iterator itr = documents.iterator(); itr.hasNext(); )
            {
                NotesDocument ndoc = (NotesDocument)itr.next();

                // Children that are already loaded are skipped.
                if (!ndoc.isLoaded())
                {
                    ndoc.loadNotes();
                }
            }
        }
    }

    public void unloadNotes()
    {
        synchronized (documents)
        {
            for (Iterator itr = documents.iterator(); itr.hasNext(); )
            {
                NotesDocument ndoc = (NotesDocument)itr.next();

                if (ndoc.isLoaded())
                {
                    ndoc.unloadNotes();
                }
            }
        }

        // With the cache cleared, getNoteIndex returns -1 and getNote returns null until getNotes
        // rebuilds it.
        cachedNotes.clear();
    }

    public void save()
        throws IOException
    {
        synchronized (documents)
        {
            for (Iterator itr = documents.iterator(); itr.hasNext(); )
            {
                NotesDocument ndoc = (NotesDocument)itr.next();

                // Only modified children are saved, so unchanged children are not rewritten.
                if (ndoc.isModified())
                {
                    ndoc.save();
                }
            }
        }
    }

    public void saveCopy(File file)
        throws IOException
    {
        // Writes the merged, time-sorted notes of all children into one file; calling getNotes
        // here also rebuilds cachedNotes.
        writeNotesFile(getNotes(), file);
    }

    public void saveCopyAsText(File file)
        throws IOException
    {
        writeTextFile(getNotes(), file);
    }

    public boolean delete()
    {
        synchronized (documents)
        {
            for (Iterator itr = documents.iterator(); itr.hasNext(); )
            {
                NotesDocument ndoc = (NotesDocument)itr.next();

                // Stops at the first child that fails to delete, leaving later children untouched
                // while earlier ones stay deleted; with no children the result is true.
                if (!ndoc.delete())
                {
                    return false;
                }
            }

            return true;
        }
    }

    public boolean isEmpty()
    {
        // Checks this object's own state first, then requires every child to be empty.
        if (!super.isEmpty())
        {
            return false;
        }

        synchronized (documents)
        {
            for (Iterator itr = documents.iterator(); itr.hasNext(); )
            {
                NotesDocument ndoc = (NotesDocument)itr.next();

                if (!ndoc.isEmpty())
                {
                    return false;
                }
            }
        }

        return true;
    }

    public boolean isNew()
    {
        // A compound document is never reported as new, whatever its children report.
        return false;
    }

    public void addNote(Note note)
    {
        // With no children the note is only added to the cache, and the next getNotes drops it.
        NotesDocument ndoc = getAuthoredDocument();

        if (ndoc != null)
        {
            ndoc.addNote(note);
        }

        synchronized (cachedNotes)
        {
            cachedNotes.add(note);
            // Sorting after each add keeps the cache in time order, so its indexes match the order
            // getNotes returns.
            Collections.sort(cachedNotes, noteComparator);
        }
    }

    public void removeNote(Note note)
    {
        NotesDocument ndoc = getAuthoredDocument();

        if (ndoc != null)
        {
            ndoc.removeNote(note);
        }

        // Later cached notes move down one index.
        cachedNotes.remove(note);
    }

    public void removeAllNotes()
    {
        synchronized (documents)
        {
            for (Iterator itr = documents.iterator(); itr.hasNext(); )
            {
                NotesDocument ndoc = (NotesDocument)itr.next();

                // Every child is cleared, not only the child that receives new notes.
                ndoc.removeAllNotes();
            }
        }

        cachedNotes.clear();
    }

    public Note[] getNotes()
    {
        // A new list is built and then swapped in as the cache, instead of changing the existing
        // cache in place.
        ArrayList notes = new ArrayList();

        synchronized (documents)
        {
            for (Iterator itr = documents.iterator(); itr.hasNext(); )
            {
                NotesDocument ndoc = (NotesDocument)itr.next();
                Note[] nts = ndoc.getNotes();

                for (int i = 0; i < nts.length; i++)
                {
                    notes.add(nts[i]);
                }
            }
        }

        // Example: child A holds notes at times 30 and 10 and child B at 20, so the merged order
        // is 10, 20, 30.
        Collections.sort(notes, noteComparator);
        cachedNotes = notes;

        return (Note[])notes.toArray(new Note[0]);
    }

    public int getNoteCount()
    {
        synchronized (documents)
        {
            int count = 0;

            for (Iterator itr = documents.iterator(); itr.hasNext(); )
            {
                NotesDocument ndoc = (NotesDocument)itr.next();

                // Sums the children's own counts, which can differ from the cache size if notes
                // changed since the last getNotes.
                count += ndoc.getNoteCount();
            }

            return count;
        }
    }

    public int getNoteIndex(Note note)
    {
        // Matches with Note.equals through indexOf, and gives -1 if the note is not in the cache.
        return cachedNotes.indexOf(note);
    }

    public Note getNote(int index)
    {
        synchronized (cachedNotes)
        {
            // An index at or past the cache size gives null instead of an exception.
            if (index < cachedNotes.size())
            {
                return (Note)cachedNotes.get(index);
            }
            else
            {
                return null;
            }
        }
    }

    public boolean isIdentified()
    {
        // True only if every child is identified; with no children the result is true.
        synchronized (documents)
        {
            for (Iterator itr = documents.iterator(); itr.hasNext(); )
            {
                NotesDocument ndoc = (NotesDocument)itr.next();

                if (!ndoc.isIdentified())
                {
                    return false;
                }
            }
        }

        return true;
    }

    public boolean isLoaded()
    {
        // True only if every child is loaded; with no children the result is true.
        synchronized (documents)
        {
            for (Iterator itr = documents.iterator(); itr.hasNext(); )
            {
                NotesDocument ndoc = (NotesDocument)itr.next();

                if (!ndoc.isLoaded())
                {
                    return false;
                }
            }
        }

        return true;
    }

    public boolean isModified()
    {
        // True if this object or any single child reports a change.
        if (super.isModified())
        {
            return true;
        }

        synchronized (documents)
        {
            for (Iterator itr = documents.iterator(); itr.hasNext(); )
            {
                NotesDocument ndoc = (NotesDocument)itr.next();

                if (ndoc.isModified())
                {
                    return true;
                }
            }
        }

        return false;
    }

    public void addPropertyChangeListener(PropertyChangeListener l)
    {
        // Registering on each current child lets property changes from any child reach the
        // listener.
        super.addPropertyChangeListener(l);

        synchronized (documents)
        {
            for (Iterator itr = documents.iterator(); itr.hasNext(); )
            {
                ((NotesDocument)itr.next()).addPropertyChangeListener(l);
            }
        }
    }

    public void removePropertyChangeListener(PropertyChangeListener l)
    {
        // Mirrors addPropertyChangeListener so the listener is removed from this object and from
        // every current child.
        super.removePropertyChangeListener(l);

        synchronized (documents)
        {
            for (Iterator itr = documents.iterator(); itr.hasNext(); )
            {
                ((NotesDocument)itr.next()).removePropertyChangeListener(l);
            }
        }
    }
}

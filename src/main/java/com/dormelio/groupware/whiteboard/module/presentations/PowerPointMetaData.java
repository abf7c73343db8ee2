package com.dormelio.groupware.whiteboard.module.presentations;

import com.dormelio.groupware.whiteboard.WhiteboardDebug;
import com.dormelio.util.Debug;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The <code>PowerPointMetaData</code> is used to parse the meta data file from a PowerPoint slide
 * conversion.
 * 
 */
public class PowerPointMetaData
{
    /**
     * Both file names are resolved inside the directory passed to extractMetaData; the conversion
     * step is expected to have written them there.
     */
    public static final String META_DATA_FILENAME = "imageDat.tmp";
    public static final String NOTES_DATA_FILENAME = "notesdat.tmp";

    /**
     * Slide count in the presentation.
     */
    private int slideCount = 0;

    /**
     * Map of slide count to slide information parsed from the PowerPoint meta data contents.
     */
    private Map<Integer, MetaDataEntry> metaDataMap = new TreeMap<Integer, MetaDataEntry>();

    /**
     * Map of slide count to slide notes data parsed from the PowerPoint notes data contents.
     */
    private Map<Integer, List<String>> notesDataMap = new TreeMap<Integer, List<String>>();

    /**
     * Get the slide count for the presentation.
     * 
     * @return slide count
     */
    public int getSlideCount()
    {
        return slideCount;
    }

    /**
     * Get a copy of the meta data information.
     * 
     * @return map of meta data slide information
     */
    public Map<Integer, MetaDataEntry> getMetaDataMap()
    {
        // The copy is shallow: the MetaDataEntry objects are shared with this instance, but adding
        // or removing keys in the copy leaves this map unchanged.
        return new TreeMap<Integer, MetaDataEntry>(metaDataMap);
    }

    /**
     * Get a copy of the notes data information.
     * 
     * @return map of notes data slide information
     */
    public Map<Integer, List<String>> getNotesDataMap()
    {
        // Shallow copy: the note lists themselves are still the ones held here, so changing a list
        // changes this object's notes.
        return new TreeMap<Integer, List<String>>(notesDataMap);
    }

    /**
     * Checks the presentation notes map to see if any of the slides in the presentation have any
     * associated notes.
     * 
     * @return true if one ore more slides contain notes; otherwise false
     */
    public boolean containsNotes()
    {
        return !notesDataMap.isEmpty();
    }

    /**
     * Extract the meta data information from the PowerPoint conversion meta data file for use in
     * the PowerPoint importer.
     * 
     * @param tempDirectoryPath
     *            directory path for the location of the meta data file
     */
    public void extractMetaData(String tempDirectoryPath)
    {
        File metaDataFile = new File(tempDirectoryPath, META_DATA_FILENAME);
        File notesDataFile = new File(tempDirectoryPath, NOTES_DATA_FILENAME);

        // Notes are read before, and independently of, the meta data. If the notes file is absent,
        // the map is empty and containsNotes returns false, even when the meta data file parses.
        notesDataMap = getNotesDataContents(notesDataFile);

        try
        {
            // A missing meta data file throws here. The exception is logged below, and slideCount
            // stays 0 with an empty map.
            List<String> contents = getMetaDataContents(metaDataFile);
            if (contents.isEmpty())
            {
                return;
            }

            // Line 0 holds the declared slide count. Slide entries start at line 1, which is why
            // the loop below begins at 1.
            slideCount = parseSlideCount(contents);
            int iterations = contents.size();
            int slideNum = 0;

            for (int i = 1; i < iterations; i++)
            {
                // Slide numbers are assigned 1, 2, 3… in file order, regardless of the declared
                // count. For example, ["3", "T…", "?", "T…"] yields keys 1 to 3.
                slideNum++;
                MetaDataEntry entry = new MetaDataEntry();
                int idx = 0;
                // A title may continue onto later lines. The call returns the index of the last
                // line it read. The for loop's increment then moves i to the first line after the
                // lines this entry consumed.
                if ((idx = entry.extractMetaDataInfo(contents, i)) != i)
                {
                    i = idx;
                }
                metaDataMap.put(slideNum, entry);
            }
        }
        catch (Exception e)
        {
            // Any parse failure ends the loop. Entries already added stay in the map, and
            // slideCount keeps whatever was parsed.
            Debug.exception(this, "extractMetaData(String)", e, true,
                    "Processing PowerPoint meta data file: " + metaDataFile);
        }
    }

    /**
     * Extract the notes data information from the PowerPoint conversion notes data file for use in
     * the PowerPoint importer.
     * 
     * @param notesFile
     *            file handle to the notes data file
     * @return map of slides with their associated presenter's notes
     */
    private Map<Integer, List<String>> getNotesDataContents(File notesFile)
    {
        Map<Integer, List<String>> notesContents = new TreeMap<Integer, List<String>>();

        if (notesFile.exists())
        {
            BufferedReader reader = null;
            try
            {
                reader = new BufferedReader(new FileReader(notesFile));
                String line = null;
                while ((line = reader.readLine()) != null)
                {
                    // Only lines of the form "[n]text" are used. For example, "[2]Intro" adds
                    // "Intro" to slide 2. Lines that don't start with '[' are skipped.
                    if (line.startsWith("["))
                    {
                        // A line with no ']' makes indexOf return -1, and substring throws. The
                        // IndexOutOfBoundsException handler below ends reading, and the notes
                        // collected so far are kept.
                        int slideNum = Integer.parseInt(line.substring(1, line.indexOf(']')));
                        String content = line.substring(line.indexOf(']') + 1);
                        List<String> slideNote = notesContents.get(slideNum);
                        if (slideNote == null)
                        {
                            slideNote = new ArrayList<String>();
                        }
                        slideNote.add(content);
                        // A new list must be stored. For an existing list, this re-put is
                        // harmless, so repeated "[n]" lines are appended in file order.
                        notesContents.put(slideNum, slideNote);
                    }
                }
            }
            catch (FileNotFoundException fne)
            {
                if (WhiteboardDebug.POWERPOINT.show())
                {
                    Debug.message(this, "getNotesDataContents(File)", Debug.getStackTrace(fne));
                }
            }
            catch (IndexOutOfBoundsException ioob)
            {
                if (WhiteboardDebug.POWERPOINT.show())
                {
                    Debug.message(this, "getNotesDataContents(File)",
                            "Attempted to parse an empty note");
                }
            }
            catch (NumberFormatException nfe)
            {
                if (WhiteboardDebug.POWERPOINT.show())
                {
                    Debug.message(this, "getNotesDataContents(File)", Debug.getStackTrace(nfe));
                }
            }
            catch (IOException ioe)
            {
                if (WhiteboardDebug.POWERPOINT.show())
                {
                    Debug.message(this, "getNotesDataContents(File)", Debug.getStackTrace(ioe));
                }
            }
            finally
            {
                try
                {
                    // Catching Throwable also covers the case where the reader was never opened
                    // because FileReader failed.
                    reader.close();
                }
                catch (Throwable e)
                {
                    // ignore
                }
            }
        }
        // Empty when the notes file does not exist.
        return notesContents;
    }

    /**
     * Read the slide count information from the meta data file.
     * 
     * @param contents
     *            the list of meta data contents retrieved from the file
     * @return the number of slides in the PowerPoint presentation
     */
    private int parseSlideCount(List<String> contents)
    {
        int count = -1;
        try
        {
            // The count is parsed from the trimmed first line. If the line is not a number, the
            // result is -1, and PowerPointPresentation treats any value below 1 as no
            // presentation.
            count = Integer.parseInt(contents.get(0).trim());
        }
        catch (NumberFormatException nfe)
        {
            if (!WhiteboardDebug.POWERPOINT.show())
            {
                Debug.message(this, "parseSlideCount(List)", Debug.getStackTrace(nfe));
            }
        }
        return count;
    }

    /**
     * Return a list of the contents of the meta data file prepared by the PowerPoint add-on.
     * 
     * @param contentFile
     *            file handle to the meta data file
     * @return list of the meta data file contents
     * @throws FileNotFoundException
     * @throws IOException
     */
    private List<String> getMetaDataContents(File contentFile) throws FileNotFoundException,
            IOException
    {
        List<String> contents = new ArrayList<String>();

        if (WhiteboardDebug.POWERPOINT.show())
        {
            Debug.message(this, "getMetaDataContents(File)", "Processing meta data: " + contentFile);
        }

        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(
                contentFile)));
        String line;
        while ((line = reader.readLine()) != null)
        {
            // Every line is kept, blank ones included, so list indexes match file line numbers
            // counted from 0.
            contents.add(line);
        }
        reader.close();

        return contents;
    }

    /**
     * The <code>MetaDataEntry</code> class encapsulates the details on a single slide in a
     * PowerPoint presentation. The {@link #extractMetaDataInfo(List, int)} method is responsible
     * for parsing out particular meta data values for a single slide.
     */
    public class MetaDataEntry
    {
        /**
         * Flag value indicating that the slide has a title.
         */
        private static final char TITLE_FLAG = 'T';

        /**
         * Flag value indicating that the details of the slide are not known.
         */
        private static final char UNKNOWN_FLAG = '?';

        /**
         * Start character position of the title string.
         */
        private static final int START_POSITION = 6;

        /**
         * Title of the slide.
         */
        private String title = "";

        /**
         * Slide information flag.
         */
        private char flag = UNKNOWN_FLAG;

        /**
         * Default constructor for the <code>MetaDataEntry</code>.
         */
        public MetaDataEntry()
        {
        }

        /**
         * Gets the title of the slide.
         * 
         * @return the title of the slide; returns an empty string if a title does not exist for
         *         slide
         */
        public String getTitle()
        {
            return title;
        }

        /**
         * Get the information flag for the slide information.
         * 
         * @return the slide information flag
         */
        public char getFlag()
        {
            return flag;
        }

        /**
         * Extract the meta data information for a single slide. This includes the slide title and
         * the slide information flag.
         * 
         * @param contents
         *            list of all meta data contents
         * @param startingIndex
         *            index value for the line containing information for a particular slide
         * @return index value where the data parsing ended for a particular slide; this ending
         *         index will be different from the starting index if there was more than one line
         *         of data contributing to the slide information
         */
        public int extractMetaDataInfo(List<String> contents, int startingIndex)
        {
            int endIndex = startingIndex;
            if (contents.isEmpty())
            {
                // -1 signals that startingIndex has no line. Otherwise the result is always the
                // index of the last line read, which is at least startingIndex.
                return -1;
            }
            if (contents.size() <= startingIndex)
            {
                return -1;
            }
            String line = contents.get(startingIndex);
            // An empty line makes charAt(0) throw, and extractMetaData's handler ends parsing
            // there.
            flag = parseFlag(line);
            // Only 'T' lines carry a title. Any other flag consumes just this line and leaves the
            // title empty.
            if (TITLE_FLAG == flag)
            {
                int len = parseLength(line);
                int startPos = START_POSITION;
                // An unparsable length (-1) skips this loop, so the title stays empty.
                while (len > 0)
                {
                    len = parseTitle(line, len, startPos);
                    if (len > 0)
                    {
                        // Continuation lines carry title text from their first character, not from
                        // START_POSITION.
                        startPos = 0;
                        if (contents.size() <= endIndex + 1)
                        {
                            // If the file ends before the declared length is reached, the partial
                            // title is kept and the last line's index is returned.
                            return endIndex;
                        }
                        endIndex++;
                        line = contents.get(endIndex);
                    }
                }
            }
            return endIndex;
        }

        /**
         * Parse the information flag that describes the info details for the particular slide.
         * 
         * @param line
         *            the line of text just read from the meta data file
         * @return the information flag the character located at the start of the line
         */
        private char parseFlag(String line)
        {
            return line.charAt(0);
        }

        /**
         * Determine the length of characters in the title string that will be parsed from the line
         * of text read from the meta data file. This length information is found at the start of
         * the string in a particular location. The length itself is a three-digit number padded by
         * zeros for the first two places if required.
         * 
         * @param line
         *            the line of text just read from the meta data file
         * @return the length of the title contained on the line of input; if there was a
         *         {@link NumberFormatException} when parsing the length, this value is set to
         *         <code>-1</code>
         */
        private int parseLength(String line)
        {
            try
            {
                // Characters 2 to 4 hold the three-digit title length. For example, "012" declares
                // 12 characters.
                return Integer.parseInt(line.substring(2, 5));
            }
            catch (NumberFormatException nfe)
            {
                return -1;
            }
        }

        /**
         * Read the characters that make up the title string from the line of input and store that
         * value. The start location of the string is provided and the length is calculated just
         * prior to this method's invocation.
         * 
         * @param line
         *            the line of text just read from the meta data file
         * @param len
         *            the length of the title on the line of input
         * @param startPos
         *            the start character position of the title string on the line of input
         * @return the initial length value minus the length of the particular title read by the
         *         parsing of the line; a value of <code>0</code> indicates that the end of the
         *         title has been read
         */
        private int parseTitle(String line, int len, int startPos)
        {
            int remain = len;
            // The whole rest of the line is appended, even when it is longer than len. In that
            // case the result is negative, which also ends the caller's loop.
            String sub = line.substring(startPos);
            title += sub;
            // A title that continues on the next line gets a space in place of the line break, and
            // that space counts as one character. For example, with len 12, "Agenda" returns 12 -
            // 1 - 6 = 5, and then "items" returns 0, giving "Agenda items".
            if (len > sub.length())
            {
                title += " ";
                len--;
            }
            len -= sub.length();
            return len;
        }
    }

}

/*
 * Holds the property names used for a notes session's ID and date, and converts session dates to
 * and from text of the form day-month-year, with dashes and a four-digit year.
 */
package com.dormelio.groupware.notes;

import com.dormelio.jinx.JinxProtocolAdapter;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class NotesProtocol extends JinxProtocolAdapter
{
    public static final String SESSION_ID_PROPERTY = "notesSessionID";
    public static final String SESSION_DATE_PROPERTY = "notesSessionDate";

    private static DateFormat sessionDateFormat =
        new SimpleDateFormat("dd-MM-yyyy");

    public static Date parseSessionDateProperty(String date)
    {
        try
        {
            return sessionDateFormat.parse(date);
        }
        catch (ParseException ex)
        {
            // Text that does not match the pattern yields null instead of an exception, so callers
            // must check for null.
            return null;
        }
    }

    public static String formatSessionDateProperty(Date date)
    {
        return sessionDateFormat.format(date);
    }
}

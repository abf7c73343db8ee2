package com.dormelio.groupware.notes.module.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Class contains utilities used across the notes module
 * 
 */
public class NotesUtilities
{
    /**
     * Both formatters are shared statics. parse(String) is lenient by default and only needs a
     * leading match, so "2000-03-17x" also parses.
     */
    private static final DateFormat legacyDateFormatter =
            new SimpleDateFormat("yyyy-MM-dd");
    
    /**
     * Backslash is not a pattern letter, so it is matched literally, as in "2000\03\17".
     */
    private static final DateFormat convertedDateFormatter =
            new SimpleDateFormat("yyyy\\MM\\dd");

    /**
     * Parses the notes module launch date passed in as a String variable.
     * The date variable can be in one of two String formats.
     * 
     * Example long String format: "953247366000"
     * Example legacy String format: "2000-03-17" -> yyyy-MM-dd
     */
    public static Date parseDate(String date)
    {
        // First look for the new date format which is the result of calling
        // getTime() for a Date object.  
        try
        {
            // Any whole long, negatives included, is read as epoch milliseconds.
            // Long.parseLong(null) throws NumberFormatException, so null falls through and yields
            // null.
            long theDate = Long.parseLong(date);
            return new Date(theDate);
        }
        catch (NumberFormatException pe)
        {
            // Fall back to the legacy date formats.
            return parseLegacyDate(date);
        }
    }

    /**
     * This method translate the old yyyy-MM-dd new yyyy\MM\dd formats
     * it will first try to use the former, then the latter to return
     * a Date object.
     * 
     * It will return null if the String passed in is null or if the
     * string does not meet the old or new formats.
     * @param legacyDate
     * @return Date object corresponding to the String format.
     */
    private static Date parseLegacyDate(String legacyDate)
    {
        if (legacyDate == null)
        {
            return null;
        }
        try
        {
            // check for the yyyy-MM-dd format
            return legacyDateFormatter.parse(legacyDate);
        }
        catch (ParseException ex)
        {
            // try the backslash separated pattern.
            try
            {
                // switch the dashes for the backslashes.
                legacyDate = legacyDate.replace('-','\\');
                // Since dashes become backslashes, input already written with backslashes reaches
                // this pattern unchanged.
                return convertedDateFormatter.parse(legacyDate);
            }
            catch (ParseException ex1)
            {
                // Unparsable text yields null rather than an exception.
                return null;
            }
        }
    }

    /**
     * Returns the Date as the String form of its millisecond time.
     * @param date to be represented as a String
     * @return String representing the passed in Date
     */
    public static String formatDate(Date date)
    {
        // This is the inverse of the numeric branch of parseDate, so "953247366000" round-trips. A
        // null date throws NullPointerException.
        return Long.toString(date.getTime());
    }


}

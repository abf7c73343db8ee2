package com.dormelio.util;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Standard {@link MessageFormat} operation presumes a strict
 * ordering of the argument array.  For few arguments, formats are generally
 * understandable.  However, as the number of arguments grows the
 * maintenance for a MessagePattern becomes more challenging.  This
 * class provides methods for working with 'named' arguments.
 * <p/>
 * This is somewhat slower than the MessageFormat.format operation
 * as the format is scanned several times to convert the syntax to
 * a standard MessageFormat pattern.  Typically, however, an in-
 * memory String scan is much less costly than other operations
 * (particularly file IO) that might be done in a computation.
 *
 */
public class VarMsgFormat
{
    /**
     * Not instantiable.
     */
    private VarMsgFormat()
    {
        super();
    }

    /**
     * Create a complete String based on the specified pattern with
     * the 'named' items embedded in it.  A pattern such as:
     * <code>
     * Required attachment directory could not be located: {directory}
     * </code>
     * is formatted with the value stored under the key "directory" in
     * the supplied Map.
     * <p/>
     * The Map holds name/value pairs.  A null or empty Map simply
     * returns the pattern String.
     *
     * @param pattern Nonnull message pattern String
     * @param vars    null or Map of names to values
     * @return Nonnull message String
     */
    public static String format(String pattern, Map vars)
    {
        // Returned as is, not passed through MessageFormat, so quotes and numbered placeholders in
        // the pattern stay literal.
        if ((vars == null) || (vars.size() == 0))
            return pattern;

        // Each key gets an argument index in map iteration order; args and names share that order.
        // Keys must be Strings or the cast fails.
        Object[] args = new Object[vars.size()];
        Map names = new HashMap();
        int idx = 0;
        Iterator i = vars.keySet().iterator();
        String key;

        while (i.hasNext())
        {
            key = (String) i.next();
            args[idx] = vars.get(key);
            names.put(key, new Integer(idx++));
        }

        // Scan the pattern for the known names.
        StringBuffer buf = new StringBuffer(pattern);

        // Each pass replaces one occurrence and rescans, so repeated names are all replaced.
        while (substituteVariable(buf, names) == true)
        {
        }

        // Any {name} not in the map reaches MessageFormat unchanged, and MessageFormat rejects a
        // non-numeric argument index.
        return MessageFormat.format(buf.toString(), args);
    }

    /**
     * Iterate the names specified within the StringBuffer to find
     * the first occurance (if any) for which we can create a standard
     * MessageFormat pattern, and replace it.
     *
     * @param buf   CALLER EXPECTS THIS TO BE MODIFIED.
     * @param names Map of names to argument numbers
     * @return true when matched, false otherwise
     */
    private static boolean substituteVariable(StringBuffer buf, Map names)
    {
        Iterator i = names.keySet().iterator();
        String name;
        int idx;

        while (i.hasNext())
        {
            name = (String) i.next();
            idx = ((Integer) names.get(name)).intValue();

            // The comma form keeps the format type, e.g. "{count,number}" becomes "{2,number}"
            // when count has index 2.
            if (replace(buf, "{" + name + ",", idx) == true)
                return true;

            if (replace(buf, "{" + name + "}", idx) == true)
                return true;
        }

        return false;
    }

    /**
     * Replace the StringBuffer with a suitably formatted name/value pattern for
     * the specified pattern with the matched key.
     *
     * @param buf     At match time the buffer is altered to the replacement value.
     * @param pattern String for which to search
     * @param idx     Argument number to use for the replacement.
     * @return true when found and replacement accomplished, false otherwise
     */
    private static boolean replace(StringBuffer buf, String pattern, int idx)
    {
        String search = buf.toString();
        int where = search.indexOf(pattern);

        if (where >= 0)
        {
            buf.setLength(0);
            // Keeps the opening brace, puts in the index, and resumes at the pattern's last
            // character, "}" or ",". For example, "Dir: {directory}" with index 0 becomes "Dir:
            // {0}".
            buf.append(search.substring(0, where + 1));
            buf.append(idx);
            buf.append(search.substring(where + pattern.length() - 1));
            return true;
        }

        return false;
    }
}

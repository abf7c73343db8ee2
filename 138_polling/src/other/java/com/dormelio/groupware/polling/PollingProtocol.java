/*
 * Defines the shared polling vocabulary: three property names, the one-character answers a client
 * can post, and the short codes for the polling modes. The constructor registers the three
 * properties with the adapter and their starting values: a blank answer, the column hidden, and
 * yes/no mode.
 */
package com.dormelio.groupware.polling;

import com.dormelio.jinx.JinxProtocolAdapter;

/**
 * PollingProtocol - Jinx protocol for polling a group of clients (typically by
 * the conference chair, but not necessarily so).
 */
public class PollingProtocol extends JinxProtocolAdapter
{
    public static final String PROPERTY = "pollingValue";
    public static final String VISIBLE_PROPERTY = "pollingVisible";
    public static final String MODE_PROPERTY = "pollingMode";

    /**
     * A blank space means "no answer"; answers are cleared back to this, and the roster column
     * shows no icon for it.
     */
    public static final char NONE = ' ';
    public static final char YES = 'y';
    public static final char NO = 'n';
    public static final char A = 'a';
    public static final char B = 'b';
    public static final char C = 'c';
    public static final char D = 'd';
    public static final char E = 'e';
    public static final char SLOWER = '<';
    public static final char FASTER = '>';

    /**
     * Menu items carry these codes as action-command strings that are parsed back with
     * Short.parseShort, so each code must stay distinct and fit in a short.
     */
    public static final short MODE_NONE = 0;
    public static final short MODE_YES_NO = 1;
    public static final short MODE_A_TO_C = 2;
    public static final short MODE_A_TO_D = 3;
    public static final short MODE_A_TO_E = 4;
    public static final short MODE_PACING = 5;

    /////////////////////////////////////////////////////
    public PollingProtocol ()
    {
        // Linkage protocol definition
        super ();

        // Every client starts with the blank answer rather than a missing value.
        defineProperty (PROPERTY, false, new Character (NONE));
        defineProperty (VISIBLE_PROPERTY, true, Boolean.FALSE);
        defineProperty (MODE_PROPERTY, true, new Short (MODE_YES_NO));
    }
}

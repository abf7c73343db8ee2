/*
 * Defines the names, vote characters and mode numbers of a polling feature, and registers four
 * properties with the protocol adapter when constructed. One property holds a character vote
 * value, starting blank. The other three hold a visibility flag, the answer mode and a lock flag,
 * all under PropertyACL.ChairACL.
 */
package com.dormelio.groupware.polling;

import com.dormelio.groupware.PropertyACL;
import com.dormelio.jinx.JinxProtocolAdapter;
import com.dormelio.util.DebugFlag;
import com.dormelio.util.ShortList;

public class PollingProtocol extends JinxProtocolAdapter {

    public static final DebugFlag DEBUG = DebugFlag.get("polling");
    public static final DebugFlag MESSAGES = DebugFlag.get("polling.messages");
    public static final String PROPERTY = "pollingValue";
    public static final String VISIBLE_PROPERTY = "pollingVisible";
    public static final String MODE_PROPERTY = "pollingMode";
    public static final String LOCKED_PROPERTY = "pollingLocked";
    //The possible values...
    public static final char NONE = ' ';
    public static final char YES = 'y';
    public static final char NO = 'n';
    public static final char A = 'a';
    public static final char B = 'b';
    public static final char C = 'c';
    public static final char D = 'd';
    public static final char E = 'e';
    //The different modes...
    public static final short MODE_NONE = 0;
    public static final short MODE_YES_NO = 1;
    public static final short MODE_A_TO_C = 2;
    public static final short MODE_A_TO_D = 3;
    public static final short MODE_A_TO_E = 4;

    public PollingProtocol() {
        defineProperty(PROPERTY,
            (byte) 0,
            new Character(NONE),
            new PropertyACL(1000 * -100 - 1, 1000 * -100));
        defineProperty(VISIBLE_PROPERTY,
            (byte) 2,
            Boolean.TRUE,
            PropertyACL.ChairACL);
        defineProperty(MODE_PROPERTY,
            (byte) 2,
            ShortList.get(MODE_YES_NO),
            PropertyACL.ChairACL);
        defineProperty(LOCKED_PROPERTY,
            (byte) 2,
            Boolean.FALSE,
            PropertyACL.ChairACL);
    }
}

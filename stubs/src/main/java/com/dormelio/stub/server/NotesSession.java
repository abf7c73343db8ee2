/*
 * Stand-in for the conference server, which is not in the repository: its part
 * in the personal notes. The client keeps a participant's notes per session
 * under the conference-wide properties "notesSessionID" and "notesSessionDate"
 * (the date as NotesProtocol.formatSessionDateProperty writes it, dd-MM-yyyy),
 * which nothing in the client sets (com.dormelio.groupware.notes.module.NotesModule
 * reads them and closes the notes while either is missing). The server gives
 * each conference they open both, for as long as it has members.
 */
package com.dormelio.stub.server;

import com.dormelio.jinx.JinxProtocolProp;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The server's part in the personal notes.
 */
class NotesSession
{
    /** The session's id and date (NotesProtocol.SESSION_ID_PROPERTY, SESSION_DATE_PROPERTY). */
    static final String SESSION_ID_PROPERTY = "notesSessionID";
    static final String SESSION_DATE_PROPERTY = "notesSessionDate";

    /**
     * Adds a new session's id and date to the properties a conference opens with.
     *
     * @param properties the properties the server declares
     * @param name the conference name
     * @return the conference's properties
     */
    static List<JinxProtocolProp> open(List<JinxProtocolProp> properties, String name)
    {
        Date now = new Date();
        List<JinxProtocolProp> props = new ArrayList<JinxProtocolProp>(properties);
        // The id names the notes file, so it holds only the conference name and the time.
        props.add(new JinxProtocolProp(SESSION_ID_PROPERTY, (byte) 1,
            name + "-" + new SimpleDateFormat("yyyyMMdd-HHmmss").format(now)));
        props.add(new JinxProtocolProp(SESSION_DATE_PROPERTY, (byte) 1,
            new SimpleDateFormat("dd-MM-yyyy").format(now)));
        return props;
    }
}

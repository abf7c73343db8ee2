package com.dormelio.groupware.agenda;

import com.dormelio.jinx.Bytes;
import com.dormelio.jinx.JinxProtocolAdapter;
import com.dormelio.jinx.ProtocolResponder;
import com.dormelio.util.Debug;

import java.io.DataInputStream;

/**
 * Describes the agenda protocol.
 */
public class AgendaProtocol extends JinxProtocolAdapter
{

    // JXProtocol channel name
    public static final String CHANNEL = "agenda";
    public static final byte PRIORITY = 4;

    public static final String VIEWABILITY_PROPERTY = "agenda.viewability";
    public static final String PRESENTER_PROPERTY = "agenda.presenter";

    // AgendaProtocol viewability flags
    public static final byte VIEWABILITY_MODERATORS = 1 << 0;
    public static final byte VIEWABILITY_EVERYONE = 1 << 1;
    /**
     * By default, only moderators can view the agenda.
     */
    public static final byte VIEWABILITY_DEFAULT = VIEWABILITY_MODERATORS;

    // AgendaProtocol command types
    public static final byte CMD_NEW_AGENDA = 1;
    public static final byte CMD_CHANGE_AGENDA = 2;
    public static final byte CMD_DELETE_AGENDA = 3;
    public static final byte CMD_NEW_ITEM = 4;
    public static final byte CMD_CHANGE_ITEM = 5;
    public static final byte CMD_DELETE_ITEM = 6;
    public static final byte CMD_UPLOAD_AGENDA = 7;
    public static final byte CMD_DOWNLOAD_AGENDA = 8;
    public static final byte CMD_DEFINE_AGENDA = 9;
    public static final byte CMD_UNDEFINE_AGENDA = 10;
    public static final byte CMD_ACTIVATE_AGENDA = 11;
    public static final byte CMD_DEACTIVATE_AGENDA = 12;
    public static final byte CMD_AUTOLOAD_AGENDA = 13;
    public static final byte CMD_REQUEST_EDIT_AGENDA = 14;
    public static final byte CMD_RESPOND_EDIT_AGENDA = 15;
    public static final byte CMD_EDIT_AGENDA = 16;
    public static final byte CMD_START_TIMER = 17;
    public static final byte CMD_STOP_TIMER = 18;

    // transfer message types
    public static final byte MSG_TRANSFER_REQUEST = 1;
    public static final byte MSG_TRANSFER_ID = 2;
    public static final byte MSG_TRANSFER_DATA = 3;
    public static final byte MSG_TRANSFER_ACK = 4;
    public static final byte MSG_TRANSFER_COMPLETE = 5;
    public static final byte MSG_TRANSFER_CANCEL = 6;

    // lazily loaded class object used for debug logging
    static Class agendaProtocolClass;

/**
 * Creates a new AgendaProtocol.
 */

    public AgendaProtocol()
    {

        // The channel has to be defined before it can carry the properties defined next.
        defineChannel(CHANNEL, PRIORITY);

        // The viewability property starts with the default flags stored as a byte value.
        defineProperty(VIEWABILITY_PROPERTY, (byte) 1, Bytes.get(VIEWABILITY_DEFAULT));
        // The presenter property defaults to a boxed short, so readers of this property get a
        // Short rather than a Byte.
        defineProperty(PRESENTER_PROPERTY, (byte) 1, new Short((short) -32767));
    }

    /**
     * Returns a new AgendaResponder instance.
     */

    public ProtocolResponder getResponder()
    {
        // Each call returns a new responder bound to this protocol instance.
        return new AgendaResponder(this);
    }

    /**
     * Converts a message to a string, for diagnostic purposes.
     */

    public String messageToString(byte cmd, DataInputStream in)
    {
        // The stream is never read, so the result is always the same as commandToString(cmd).
        String result = commandToString(cmd);

        switch (cmd) {
        default:
            break;
        }

        return result;
    }

    /**
     * Converts a command to a string, for diagnostic purposes.
     */

    public String commandToString(byte command)
    {
        switch (command) {
        case CMD_NEW_AGENDA:
            return "NewAgenda";

        case CMD_CHANGE_AGENDA:
            return "ChangeAgenda";

        case CMD_DELETE_AGENDA:
            return "DeleteAgenda";

        case CMD_NEW_ITEM:
            return "NewItem";

        case CMD_CHANGE_ITEM:
            return "ChangeItem";

        case CMD_DELETE_ITEM:
            return "DeleteItem";

        case CMD_UPLOAD_AGENDA:
            return "UploadAgenda";

        case CMD_DOWNLOAD_AGENDA:
            return "DownloadAgenda";

        case CMD_DEFINE_AGENDA:
            return "DefineAgenda";

        case CMD_UNDEFINE_AGENDA:
            return "UndefineAgenda";

        case CMD_ACTIVATE_AGENDA:
            return "ActivateAgenda";

        case CMD_DEACTIVATE_AGENDA:
            return "DeactivateAgenda";

        case CMD_AUTOLOAD_AGENDA:
            return "AutoloadAgenda";

        case CMD_REQUEST_EDIT_AGENDA:
            return "RequestEditAgenda";

        case CMD_RESPOND_EDIT_AGENDA:
            return "RespondEditAgenda";

        case CMD_EDIT_AGENDA:
            return "EditAgenda";

        case CMD_START_TIMER:
            return "StartTimer";

        case CMD_STOP_TIMER:
            return "StopTimer";

        default:
            // Unrecognised codes keep their numeric value, e.g. "Unknown command: 42". Bytes above
            // 127 show as negative numbers.
            return "Unknown command: " + command;
        }
    }

    /**
     * Parses a parameter name of the form "property:parameter" into the names
     * of the property and the parameter.
     */

    private static String[] parseParameterName(String parameter)
    {
        String[] result;

        // find the colon separator
        int pos = parameter.indexOf(":");
        // Returns null when there is no colon or the colon is the last character, so a name must
        // carry a non-empty parameter part. The split is at the first colon: "parameter:a:b" gives
        // property "parameter" and parameter "a:b". A leading colon is accepted and yields an
        // empty property name.
        if (pos == -1 || pos == parameter.length() - 1) {
            result = null;
        } else {
            // parse out the two substrings
            String prop = parameter.substring(0, pos);
            String param = parameter.substring(pos + 1);
            result = new String[] { prop, param };
        }

        return result;
    }

    /**
     * Formats a parameter name from the parameter and property names.
     */

    public static String formatParameterName(String property, String parameter)
    {
        // This is the inverse of parseParameterName. With property "parameter", it produces names
        // such as "parameter:x" that get/setProperty accept.
        return property + ":" + parameter;
    }

    /**
     * Parses a property in the form name=value into its constituent parts. If
     * the property is not specified correctly, returns null. Otherwise,
     * returns an array giving the property name and value, in that order.
     */

    public static String[] parseProperty(String property)
    {
        String[] result = null;

        // find the equals sign
        int pos = property.indexOf("=");
        // The split is at the first '=', so the value may itself contain '=': "a=b=c" gives name
        // "a" and value "b=c". An empty name ("=x") or an empty value ("a=") also makes the result
        // null.
        if (pos != -1) {
            // parse out the name
            String name = null;
            if (pos > 0) {
                name = property.substring(0, pos);
            }

            // parse out the value
            String value = null;
            if (pos < property.length() - 1) {
                value = property.substring(pos + 1);
            }

            // note the property
            if (name != null && value != null) {
                result = new String[] { name, value };
            }
        }

        return result;
    }

    /**
     * Formats a property from the given agenda.
     */

    public static String formatProperty(Agenda agenda, String property)
    {
        // When the property is unknown, getProperty returns null, and string concatenation renders
        // it as the text "null", e.g. "foo=null".
        return formatProperty(property, getProperty(agenda, property));
    }

    /**
     * Formats a property from the given item.
     */

    public static String formatProperty(AgendaItem item, String property)
    {
        return formatProperty(property, getProperty(item, property));
    }

    /**
     * Formats the given property with the given value.
     */

    public static String formatProperty(String name, String value)
    {
        return name + "=" + value;
    }

    /**
     * Retrieves an agenda property.
     */

    public static String getProperty(Agenda agenda, String name)
    {
        // filename: the filename
        if (name.equals("filename")) {
            return agenda.getName();
        }

        // autotimetracking: whether time tracking is automatic
        if (name.equals("autotimetracking")) {
            return agenda.isTimeTrackingAutomatic() ? "true" : "false";
        }

        // labeltype: type of item numbering ("leader", "bullet",
        //   "number", "legal", "uppercaseletter", "lowercaseletter")
        if (name.equals("labeltype")) {
            // These codes must stay in step with the mapping in setProperty. Code 5 is lowercase
            // and 6 is uppercase. Any other code, including 0, reads as "none".
            switch (agenda.getLabelType()) {
            case Agenda.LABEL_LEADER:
                return "leader";
            case Agenda.LABEL_BULLET:
                return "bullet";
            case Agenda.LABEL_NUMBER:
                return "number";
            case Agenda.LABEL_LEGAL:
                return "legal";
            case Agenda.LABEL_LETTER_LOWERCASE:
                return "lowercaseletter";
            case Agenda.LABEL_LETTER_UPPERCASE:
                return "uppercaseletter";
            default:
                return "none";
            }
        }

        // showicons: whether agenda icons should be shown
        if (name.equals("showicons")) {
            return agenda.isShowingIcons() ? "true" : "false";
        }

        // currentitem: ID of the current agenda item, -1 if none
        if (name.equals("currentitem")) {
            AgendaNode cur = agenda.getCurrentNode();
            // -1 is the "no current item" marker that setProperty recognises.
            int id = (cur != null) ? cur.getID() : -1;
            return String.valueOf(id);
        }

        // unknown: warn
        Debug.log(agendaProtocolClass == null ?
                (agendaProtocolClass = classForName("com.dormelio.groupware.agenda.AgendaProtocol")) :
                agendaProtocolClass, "getProperty", "Unknown agenda property: " + name);
        // An unknown agenda property is logged and yields null.
        return null;
    }

    /**
     * Retrieves an agenda item property.
     */

    public static String getProperty(AgendaItem item, String name)
    {
        String value = null;

        // see what type of item we have
        if (item instanceof AgendaFile) {
            AgendaFile file = (AgendaFile) item;

            // autoload: whether the file is autoloaded
            if (name.equals("autoload")) {
                value = file.isAutoload() ? "true" : "false";
            }

            // command: the command name
            else if (name.equals("command")) {
                value = file.getCommandName();
            }

            // name: the name of the file
            else if (name.equals("name")) {
                value = file.getName();
            }

            // path: the path of the file
            else if (name.equals("path")) {
                value = file.getPath();
            }

            // parameter: a given parameter
            else if (name.startsWith("parameter:")) {
                // parse the parameter name
                String[] pair = parseParameterName(name);
                // Since the name already starts with "parameter:", this is null only for exactly
                // "parameter:", where the parameter part is empty.
                if (pair == null) {
                    Debug.log(agendaProtocolClass == null ?
                            (agendaProtocolClass = classForName("com.dormelio.groupware.agenda.AgendaProtocol")) :
                            agendaProtocolClass, "getProperty", "Invalid file parameter name: " + name);
                } else {
                    // Only the part after the colon is used as the parameter key; the prefix was
                    // already checked by startsWith.
                    value = file.getCommandParameter(pair[1]);
                }
            }

            // unknown: warn
            else {
                Debug.log(agendaProtocolClass == null ?
                        (agendaProtocolClass = classForName("com.dormelio.groupware.agenda.AgendaProtocol")) :
                        agendaProtocolClass, "getProperty", "Unknown file property: " + name);
            }
        }

        else if (item instanceof AgendaTopic) {
            AgendaTopic topic = (AgendaTopic) item;

            // covered: whether the topic is covered
            if (name.equals("covered")) {
                value = topic.isCovered() ? "true" : "false";
            }

            // name: the name of the topic
            else if (name.equals("name")) {
                value = topic.getName();
            }

            // note: the note attached to the topic
            else if (name.equals("note")) {
                value = topic.getNote();
            }

            // duration: the duration
            else if (name.equals("duration")) {
                value = String.valueOf(topic.getDuration());
            }

            // unknown: warn
            else {
                Debug.log(agendaProtocolClass == null ?
                        (agendaProtocolClass = classForName("com.dormelio.groupware.agenda.AgendaProtocol")) :
                        agendaProtocolClass, "getProperty", "Unknown topic property: " + name);
            }
        }

        else if (item instanceof AgendaAction) {
            AgendaAction action = (AgendaAction) item;

            // command: the command name
            if (name.equals("command")) {
                value = action.getCommandName();
            }

            // covered: whether the action is covered
            else if (name.equals("covered")) {
                value = action.isCovered() ? "true" : "false";
            }

            // description: the description of the action
            else if (name.equals("description")) {
                value = action.getDescription();
            }

            // note: the note attached to the action
            else if (name.equals("note")) {
                value = action.getNote();
            }

            // duration: the duration
            else if (name.equals("duration")) {
                value = String.valueOf(action.getDuration());
            }

            // parameter: a given parameter
            else if (name.startsWith("parameter:")) {
                // parse the parameter name
                String[] pair = parseParameterName(name);
                if (pair == null) {
                    Debug.log(agendaProtocolClass == null ?
                            (agendaProtocolClass = classForName("com.dormelio.groupware.agenda.AgendaProtocol")) :
                            agendaProtocolClass, "getProperty", "Invalid action parameter name: " + name);
                } else {
                    value = action.getCommandParameter(pair[1]);
                }
            }

            // unknown: warn
            else {
                Debug.log(agendaProtocolClass == null ?
                        (agendaProtocolClass = classForName("com.dormelio.groupware.agenda.AgendaProtocol")) :
                        agendaProtocolClass, "getProperty", "Unknown action property: " + name);
            }
        }

        else if (item instanceof AgendaText) {
            AgendaText text = (AgendaText) item;

            // covered: whether the text item is covered
            if (name.equals("covered")) {
                value = text.isCovered() ? "true" : "false";
            }

            // duration: the duration
            else if (name.equals("duration")) {
                value = String.valueOf(text.getDuration());
            }

            // text: the text
            else if (name.equals("text")) {
                value = text.getText();
            }

            // unknown: warn
            else {
                Debug.log(agendaProtocolClass == null ?
                        (agendaProtocolClass = classForName("com.dormelio.groupware.agenda.AgendaProtocol")) :
                        agendaProtocolClass, "getProperty", "Unknown text property: " + name);
            }
        }

        // An item that is none of the four handled types falls through every branch and returns
        // null without logging.
        return value;
    }

    /**
     * Sets an agenda property.
     */

    public static void setProperty(Agenda agenda, String name, String value)
    {
        // filename: the agenda filename
        if (name.equals("filename")) {
            agenda.setName(value);
        }

        // autotimetracking: whether time tracking is automatic
        else if (name.equals("autotimetracking")) {
            // Exact, case-sensitive match: only "true" sets the flag, and any other text clears
            // it. The value must not be null.
            agenda.setTimeTrackingAutomatic(value.equals("true"));
        }

        // labeltype: type of item numbering ("leader", "bullet",
        //   "number", "legal", "uppercaseletter", "lowercaseletter")
        else if (name.equals("labeltype")) {
            int type;
            if (value.equals("uppercaseletter")) {
                type = Agenda.LABEL_LETTER_UPPERCASE;
            } else if (value.equals("lowercaseletter")) {
                type = Agenda.LABEL_LETTER_LOWERCASE;
            } else if (value.equals("legal")) {
                type = Agenda.LABEL_LEGAL;
            } else if (value.equals("number")) {
                type = Agenda.LABEL_NUMBER;
            } else if (value.equals("bullet")) {
                type = Agenda.LABEL_BULLET;
            } else if (value.equals("leader")) {
                type = Agenda.LABEL_LEADER;
            } else {
                // Any unrecognised text, including "none", maps to 0, which getProperty reads back
                // as "none", so "none" round-trips.
                type = Agenda.LABEL_NONE;
            }
            agenda.setLabelType(type);
        }

        // showicons: whether agenda icons should be shown
        else if (name.equals("showicons")) {
            agenda.setShowingIcons(value.equals("true"));
        }

        // currentitem: ID of the current agenda item, -1 if none
        else if (name.equals("currentitem")) {
            try {
                AgendaNode cur = null;
                int id = Integer.parseInt(value);
                // -1 clears the current node. An ID that finds no item, or finds an item that is
                // not an AgendaNode, also clears it.
                if (id != -1) {
                    AgendaItem it = agenda.getItemByID(id);
                    cur = (it instanceof AgendaNode) ? (AgendaNode) it : null;
                }
                // Reached only after the ID parses, so a malformed number leaves the current node
                // unchanged.
                agenda.setCurrentNode(cur);
            } catch (NumberFormatException ex) {
                // ignore malformed property
            }
        }

        // unknown: warn
        else {
            Debug.log(agendaProtocolClass == null ?
                    (agendaProtocolClass = classForName("com.dormelio.groupware.agenda.AgendaProtocol")) :
                    agendaProtocolClass, "setProperty", "Unknown agenda property: " + name);
        }
    }

    /**
     * Sets an agenda item property.
     */

    public static void setProperty(AgendaItem item, String name, String value)
    {
        // see what type of item we have
        if (item instanceof AgendaFile) {
            AgendaFile file = (AgendaFile) item;

            // autoload: whether the file is autoloaded
            if (name.equals("autoload")) {
                file.setAutoload(value.equals("true"));
            }

            // command: the command name
            else if (name.equals("command")) {
                file.setCommandName(value);
            }

            // name: the name of the file
            else if (name.equals("name")) {
                file.setName(value);
            }

            // path: the path of the file
            else if (name.equals("path")) {
                file.setPath(value);
            }

            // parameter: a given parameter
            else if (name.startsWith("parameter:")) {
                // parse the parameter name
                String[] pair = parseParameterName(name);
                if (pair == null) {
                    Debug.log(agendaProtocolClass == null ?
                            (agendaProtocolClass = classForName("com.dormelio.groupware.agenda.AgendaProtocol")) :
                            agendaProtocolClass, "setProperty", "Invalid file parameter name: " + name);
                } else {
                    // Uses the same key as getProperty, so a value set here is read back under the
                    // same "parameter:" name.
                    file.setCommandParameter(pair[1], value);
                }
            }

            // unknown: warn
            else {
                Debug.log(agendaProtocolClass == null ?
                        (agendaProtocolClass = classForName("com.dormelio.groupware.agenda.AgendaProtocol")) :
                        agendaProtocolClass, "setProperty", "Unknown file property: " + name);
            }
        }

        else if (item instanceof AgendaTopic) {
            AgendaTopic topic = (AgendaTopic) item;

            // covered: whether the topic is covered
            if (name.equals("covered")) {
                topic.setCovered(value.equals("true"));
            }

            // name: the name of the topic
            else if (name.equals("name")) {
                topic.setName(value);
            }

            // note: the note attached to the topic
            else if (name.equals("note")) {
                topic.setNote(value);
            }

            // duration: the duration
            else if (name.equals("duration")) {
                // A non-numeric duration is logged as an error and leaves the existing duration
                // unchanged.
                try {
                    topic.setDuration(Integer.parseInt(value));
                } catch (NumberFormatException ex) {
                    Debug.error(agendaProtocolClass == null ?
                            (agendaProtocolClass = classForName("com.dormelio.groupware.agenda.AgendaProtocol")) :
                            agendaProtocolClass, "setProperty", "Invalid topic duration: " + value);
                }
            }

            // unknown: warn
            else {
                Debug.log(agendaProtocolClass == null ?
                        (agendaProtocolClass = classForName("com.dormelio.groupware.agenda.AgendaProtocol")) :
                        agendaProtocolClass, "setProperty", "Unknown topic property: " + name);
            }
        }

        else if (item instanceof AgendaAction) {
            AgendaAction action = (AgendaAction) item;

            // command: the command name
            if (name.equals("command")) {
                action.setCommandName(value);
            }

            // covered: whether the action is covered
            else if (name.equals("covered")) {
                action.setCovered(value.equals("true"));
            }

            // description: the description of the action
            else if (name.equals("description")) {
                action.setDescription(value);
            }

            // note: the note attached to the action
            else if (name.equals("note")) {
                action.setNote(value);
            }

            // duration: the duration
            else if (name.equals("duration")) {
                try {
                    action.setDuration(Integer.parseInt(value));
                } catch (NumberFormatException ex) {
                    Debug.error(agendaProtocolClass == null ?
                            (agendaProtocolClass = classForName("com.dormelio.groupware.agenda.AgendaProtocol")) :
                            agendaProtocolClass, "setProperty", "Invalid action duration: " + value);
                }
            }

            // parameter: a given parameter
            else if (name.startsWith("parameter:")) {
                // parse the parameter name
                String[] pair = parseParameterName(name);
                if (pair == null) {
                    Debug.log(agendaProtocolClass == null ?
                            (agendaProtocolClass = classForName("com.dormelio.groupware.agenda.AgendaProtocol")) :
                            agendaProtocolClass, "setProperty", "Invalid action parameter name: " + name);
                } else {
                    action.setCommandParameter(pair[1], value);
                }
            }

            // unknown: warn
            else {
                Debug.log(agendaProtocolClass == null ?
                        (agendaProtocolClass = classForName("com.dormelio.groupware.agenda.AgendaProtocol")) :
                        agendaProtocolClass, "setProperty", "Unknown action property: " + name);
            }
        }

        else if (item instanceof AgendaText) {
            AgendaText text = (AgendaText) item;

            // covered: whether the text item is covered
            if (name.equals("covered")) {
                text.setCovered(value.equals("true"));
            }

            // duration: the duration
            else if (name.equals("duration")) {
                try {
                    text.setDuration(Integer.parseInt(value));
                } catch (NumberFormatException ex) {
                    Debug.error(agendaProtocolClass == null ?
                            (agendaProtocolClass = classForName("com.dormelio.groupware.agenda.AgendaProtocol")) :
                            agendaProtocolClass, "setProperty", "Invalid text duration: " + value);
                }
            }

            // text: the text
            else if (name.equals("text")) {
                text.setText(value);
            }

            // unknown: warn
            else {
                Debug.log(agendaProtocolClass == null ?
                        (agendaProtocolClass = classForName("com.dormelio.groupware.agenda.AgendaProtocol")) :
                        agendaProtocolClass, "setProperty", "Unknown text property: " + name);
            }
        }
    }

/**
 * Loads the class with the given fully-qualified <code>name</code> and
 * returns the corresponding <code>Class</code> object. If the named class
 * cannot be found, throws <code>NoClassDefFoundError</code>.
 *
 * @param   name    the fully-qualified class name
 * @return  the <code>Class</code> object for the named class
 */

    static Class classForName(String name)
    {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException ex) {
            // Turns the checked exception into an Error, so the lookup can sit inside an
            // expression with no throws clause.
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

}

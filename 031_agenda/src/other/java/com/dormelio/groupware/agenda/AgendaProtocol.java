package com.dormelio.groupware.agenda;

import com.dormelio.jinx.Bytes;
import com.dormelio.jinx.JinxProtocolAdapter;
import com.dormelio.jinx.ProtocolResponder;
import com.dormelio.util.ShortList;
import com.dormelio.util.log.LogSupport;

import java.io.DataInputStream;

/**
 * Agenda module network protocol definition.
 * <p/>
 * AgendaProtocol provides a description of the network protocol used by the
 * Agenda module.
 *
 */
public class AgendaProtocol extends JinxProtocolAdapter
{
    // protocol
    ///////////
    
    /** Defined channel name. */
    public static final String CHANNEL = "agenda";
    
    /** Defined channel priority. */
    public static final byte PRIORITY = 4;
    
    /** Viewability property name. */
    public static final String VIEWABILITY_PROPERTY = "agenda.viewability";
    
    /** Viewability setting - moderators only. */
    public static final byte VIEWABILITY_MODERATORS = 1;
    
    /** Viewability setting - everyone. */
    public static final byte VIEWABILITY_EVERYONE = 2;
    
    /** Viewability default. */
    public static final byte VIEWABILITY_DEFAULT = VIEWABILITY_MODERATORS;
    
    /** Presenter property name. */
    public static final String PRESENTER_PROPERTY = "agenda.presenter";
    
    /** Protected property name. */
    public static final String PROTECTED_PROPERTY = "agenda.protected";
    
    /** Protected default. */
    public static final boolean PROTECTED_DEFAULT = false;
    
    /** Error command. */
    public static final byte CMD_ERROR = 0;
    
    /** New agenda command. */
    public static final byte CMD_NEW_AGENDA = 1;
    
    /** Change agenda command. */
    public static final byte CMD_CHANGE_AGENDA = 2;
    
    /** Delete agenda command. */
    public static final byte CMD_DELETE_AGENDA = 3;
    
    /** New agenda item command. */
    public static final byte CMD_NEW_ITEM = 4;
    
    /** Change agenda item command. */
    public static final byte CMD_CHANGE_ITEM = 5;
    
    /** Delete agenda item command. */
    public static final byte CMD_DELETE_ITEM = 6;
    
    /** Upload agenda command. */
    public static final byte CMD_UPLOAD_AGENDA = 7;
    
    /** Download agenda command. */
    public static final byte CMD_DOWNLOAD_AGENDA = 8;
    
    /** Release definition command. */
    public static final byte CMD_RELEASE_DEFINITION = 10;
    
    /** Activate agenda command. */
    public static final byte CMD_ACTIVATE_AGENDA = 11;
    
    /** Deactivate agenda command. */
    public static final byte CMD_DEACTIVATE_AGENDA = 12;
    
    /** Autoload agenda command. */
    public static final byte CMD_AUTOLOAD_AGENDA = 13;
    
    /** Request agenda edit permission command. */
    public static final byte CMD_REQUEST_EDIT_AGENDA = 14;
    
    /** Respond to agenda edit permission request command. */
    public static final byte CMD_RESPOND_EDIT_AGENDA = 15;
    
    /** Edit agenda permission command. */
    public static final byte CMD_EDIT_AGENDA = 16;
    
    /** Start timer command. */
    public static final byte CMD_START_TIMER = 17;
    
    /** Stop timer command. */
    public static final byte CMD_STOP_TIMER = 18;
    
    /** Download file command. */
    public static final byte CMD_DOWNLOAD_FILE = 19;
    
    /** Download definition command. */
    public static final byte CMD_DOWNLOAD_DEFINITION = 20;
    
    /** Transfer message: request. */
    public static final byte MSG_TRANSFER_REQUEST = 1;
    
    /** Transfer message: transfer ID. */
    public static final byte MSG_TRANSFER_ID = 2;
    
    /** Transfer message: data packet. */
    public static final byte MSG_TRANSFER_DATA = 3;
    
    /** Transfer message: acknowledgement. */
    public static final byte MSG_TRANSFER_ACK = 4;
    
    /** Transfer message: complete signal. */
    public static final byte MSG_TRANSFER_COMPLETE = 5;
    
    /** Transfer message: cancel signal. */
    public static final byte MSG_TRANSFER_CANCEL = 6;
    
    
    // lifecycle
    ////////////
    
    /**
     * Creates a new AgendaProtocol.
     */
    public AgendaProtocol()
    {
        // Registers the channel and the three session properties with their defaults: viewability
        // moderators-only, protected false.
        defineChannel(CHANNEL, PRIORITY);
        defineProperty(VIEWABILITY_PROPERTY, (byte)1,
                Bytes.get(VIEWABILITY_DEFAULT).byteValue());
        defineProperty(PRESENTER_PROPERTY, (byte)1,
                ShortList.get((short)-32767).shortValue());
        defineProperty(PROTECTED_PROPERTY, (byte)1,
                new Boolean(PROTECTED_DEFAULT).booleanValue());
    }    
    
    
    // protocol adapter methods
    ///////////////////////////
    
    /**
     * Implemented to return a new AgendaResponder.
     *
     * @return a new AgendaResponder
     */
    public ProtocolResponder getResponder()
    {
        return new AgendaResponder(this);
    }
    
    /**
     * Implemented to return a string describing the specified incoming message.
     *
     * @param command the message command
     * @param inputStream the input stream
     */
    public String messageToString(byte command, DataInputStream inputStream)
    {
        // The input stream is never read, and the switch has only a default, so the result always
        // equals commandToString(command).
        String msg = commandToString(command);
        
        switch(command) {
        default:
            break;
        }
        
        return msg;
    }
    
    /**
     * Returns a string describing the specified command.
     *
     * @param command the command
     */
    public String commandToString(byte command)
    {
        String msg;
        
        // CMD_ERROR (0) and 9, which no constant defines, have no case and come out as "Unknown
        // command: 0" or "Unknown command: 9". The MSG_TRANSFER_* values are not commands. They
        // are a sub-type byte inside CMD_DOWNLOAD_DEFINITION payloads, so sharing numbers with
        // commands does not clash.
        switch(command) {
        case CMD_NEW_AGENDA:
            msg = "NewAgenda";
            break;
            
        case CMD_CHANGE_AGENDA:
            msg = "ChangeAgenda";
            break;
            
        case CMD_DELETE_AGENDA:
            msg = "DeleteAgenda";
            break;
            
        case CMD_NEW_ITEM:
            msg = "NewItem";
            break;
            
        case CMD_CHANGE_ITEM:
            msg = "ChangeItem";
            break;
            
        case CMD_DELETE_ITEM:
            msg = "DeleteItem";
            break;
            
        case CMD_UPLOAD_AGENDA:
            msg = "UploadAgenda";
            break;
            
        case CMD_DOWNLOAD_AGENDA:
            msg = "DownloadAgenda";
            break;
            
        case CMD_RELEASE_DEFINITION:
            msg = "ReleaseDefinition";
            break;
            
        case CMD_ACTIVATE_AGENDA:
            msg = "ActivateAgenda";
            break;
            
        case CMD_DEACTIVATE_AGENDA:
            msg = "DeactivateAgenda";
            break;
            
        case CMD_AUTOLOAD_AGENDA:
            msg = "AutoloadAgenda";
            break;
            
        case CMD_REQUEST_EDIT_AGENDA:
            msg = "RequestEditAgenda";
            break;
            
        case CMD_RESPOND_EDIT_AGENDA:
            msg = "RespondEditAgenda";
            break;
            
        case CMD_EDIT_AGENDA:
            msg = "EditAgenda";
            break;
            
        case CMD_START_TIMER:
            msg = "StartTimer";
            break;
            
        case CMD_STOP_TIMER:
            msg = "StopTimer";
            break;
            
        case CMD_DOWNLOAD_FILE:
            msg = "DownloadFile";
            break;
            
        case CMD_DOWNLOAD_DEFINITION:
            msg = "DownloadDefinition";
            break;
            
        default:
            msg = "Unknown command: " + command;
            break;
        }
        
        return msg;
    }
    
    
    // static methods
    /////////////////
    
    /**
     * Parses the specified parameter name into its property name and parameter
     * name components.
     *
     * @param parameter the parameter name
     * @return an array containing the property name and parameter name
     */
    private static String[] parseParameterName(String parameter)
    {
        // Splits at the first colon only, so "parameter:a:b" gives {"parameter", "a:b"}. Returns
        // null when there is no colon or the colon is the last character ("parameter:"), so
        // callers never see an empty parameter name. A leading colon still parses, with an empty
        // property part.
        int pos = parameter.indexOf(":");
        
        if(pos ==  -1 || pos == parameter.length() - 1) {
            return null;
        }
        
        String prop =  parameter.substring(0, pos);
        String param =  parameter.substring(pos + 1);
        
        return new String [] { prop, param };
    }
    
    /**
     * Formats the specified parameter name using its property name and parameter
     * name component fragments.
     *
     * @param property the property name
     * @param parameter the parameter name
     * @return the full parameter name
     */
    public static String formatParameterName(String property, String parameter)
    {
        // Inverse of parseParameterName: ("parameter", "width") gives "parameter:width". This
        // round-trips only when property has no colon, since parsing splits at the first one.
        return property + ":" + parameter;
    }
    
    /**
     * Parses the specified property into its name and value components.
     *
     * @param property the property
     * @return an array containing the property name and value
     */
    public static String[] parseProperty(String property)
    {
        // Splits at the first "=", so a value may contain "=" ("note=a=b" gives {"note", "a=b"})
        // but a name may not. Returns null for no "=", an empty name ("=x") or an empty value
        // ("x="). Callers treat null as an invalid pair.
        int pos = property.indexOf("=");
        
        if(pos ==  -1) {
            return null;
        }
        
        String name = null;
        
        if(pos > 0) {
            name = property.substring(0, pos);
        }
        
        String value = null;
        
        if(pos < property.length() - 1) {
            value =  property.substring(pos + 1);
        }
        
        if(name == null || value == null) {
            return null;
        }
        
        return new String [] { name, value };
    }
    
    /**
     * Formats the specified agenda property using its name and value component
     * fragments.
     *
     * @param agenda the agenda
     * @param property the property name
     * @return the formatted agenda property
     */
    public static String formatProperty(Agenda agenda, String property)
    {
        // Produces pairs such as "labeltype=bullet".
        return formatProperty(property, getProperty(agenda, property));
    }
    
    /**
     * Formats the specified agenda item property using its name and value
     * component fragments.
     *
     * @param item the agenda item
     * @param property the property name
     * @return the formatted agenda item property
     */
    public static String formatProperty(AgendaItem item, String property)
    {
        return formatProperty(property, getProperty(item, property));
    }
    
    /**
     * Formats the specified property using its name and value component
     * fragments.
     *
     * @param name the property name
     * @param value the property value
     * @return the formatted property
     */
    public static String formatProperty(String name, String value)
    {
        // A null value becomes "name=null", which parseProperty reads back as the literal value
        // "null". An empty value gives "name=", which parseProperty rejects, so empty strings do
        // not survive a format/parse round trip.
        return name + "=" + value;
    }
    
    /**
     * Returns the specified property of the specified agenda.
     *
     * @param agenda the agenda
     * @param name the property name
     */
    public static String getProperty(Agenda agenda, String name)
    {
        // Names are matched exactly and case-sensitively; unknown names are logged and yield null.
        // Booleans are always rendered as "true" or "false", the only forms setProperty treats as
        // true and false.
        if(name.equals("filename")) {
            return agenda.getName();
        } else if(name.equals("autotimetracking")) {
            return agenda.isTimeTrackingAutomatic() ? "true" : "false";
        }  else if(name.equals("labeltype")) {
            // Codes 1 to 6 map to names; 0 and any other value become "none". setProperty maps
            // these names back to the same codes, so "none" round-trips to 0.
            switch(agenda.getLabelType()) {
                case 1:
                    return "leader";
                case 2:
                    return "bullet";
                case 3:
                    return "number";
                case 4:
                    return "legal";
                case 5:
                    return "lowercaseletter";
                case 6:
                    return "uppercaseletter";
                default:
                    return "none";
            }        
        } else if(name.equals("showicons")) {
            return agenda.isShowingIcons() ? "true" : "false";
        } else if(name.equals("currentitem")) {
            AgendaNode cur = agenda.getCurrentNode();
            // -1 stands for no current node; setProperty and AgendaResponder both treat -1 that
            // way.
            int id = (cur != null) ? cur.getID() : -1;
            
            return String.valueOf(id);
        }
        
        LogSupport.log(AgendaProtocol.class, "getProperty",
                "Unknown agenda property: " + name);
        
        return null;
    }
    
    /**
     * Returns the specified property of the specified agenda item.
     *
     * @param item the agenda item
     * @param name the property name
     */
    public static String getProperty(AgendaItem item, String name)
    {
        // Dispatches on the runtime item type, and each type has its own set of names. An item of
        // none of the four types yields null without a log entry.
        if(item instanceof AgendaFile) {
            AgendaFile file =  (AgendaFile)item;
            
            if(name.equals("autoload")) {
                return file.isAutoload() ? "true" : "false";
            } else if(name.equals("command")) {
                return file.getCommandName();
            } else if(name.equals("name")) {
                return file.getName();
            } else if(name.equals("path")) {
                return file.getPath();
            } else if(name.equals("size")) {
                // Rendered as a decimal long, the form setProperty parses back with Long.valueOf.
                return String.valueOf(file.getSize());
            } else if(name.startsWith("parameter:")) {
                // A bare "parameter:" parses to null and is logged instead of looking up an empty
                // key. Only the part after the first colon is used, so "parameter:a:b" looks up
                // "a:b".
                String[] pair = parseParameterName(name);
                
                if(pair == null) {
                    LogSupport.log(AgendaProtocol.class, "getProperty",
                            "Invalid file parameter name: " + name);
                    return null;
                }
                
                return file.getCommandParameter(pair[1]);
            }
            
            LogSupport.log(AgendaProtocol.class, "getProperty",
                    "Unknown file property: " + name);
            
            return null;
        } else if(item instanceof AgendaTopic) {
            AgendaTopic topic = (AgendaTopic)item;
            
            if(name.equals("covered")) {
                return topic.isCovered() ? "true" : "false";
            } else if(name.equals("name")) {
                return topic.getName();
            } else if(name.equals("note")) {
                return topic.getNote();
            } else if(name.equals("duration")) {
                return String.valueOf(topic.getDuration());
            }
            
            LogSupport.log(AgendaProtocol.class, "getProperty",
                    "Unknown topic property: " + name);
            
            return null;
        } else if(item instanceof AgendaAction) {
            AgendaAction action = (AgendaAction)item;
            
            if(name.equals("command")) {
                return action.getCommandName();
            } else if(name.equals("covered")) {
                return action.isCovered() ? "true" : "false";
            } else if(name.equals("description")) {
                return action.getDescription();
            } else if(name.equals("note")) {
                return action.getNote();
            } else if(name.equals("duration")) {
                return String.valueOf(action.getDuration());
            } else if(name.startsWith("parameter:")) {
                String[] pair = parseParameterName(name);
                
                if(pair == null) {
                    LogSupport.log(AgendaProtocol.class, "getProperty",
                            "Invalid action parameter name: " + name);
                    return null;
                }
                
                return action.getCommandParameter(pair[1]);
            }
            
            LogSupport.log(AgendaProtocol.class, "getProperty",
                    "Unknown action property: " + name);
            
            return null;
        } else if(item instanceof AgendaText) {
            AgendaText text = (AgendaText)item;
            
            if(name.equals("covered")) {
                return text.isCovered() ? "true" : "false";
            } else if(name.equals("duration")) {
                return String.valueOf(text.getDuration());
            } else if(name.equals("text")) {
                return text.getText();
            }
            
            LogSupport.log(AgendaProtocol.class, "getProperty",
                    "Unknown text property: " + name);
            
            return null;
        }
        
        return null;
    }
    
    /**
     * Sets the specified property of the specified agenda.
     *
     * @param agenda the agenda
     * @param name the property name
     * @param value the property value
     */
    public static void setProperty(Agenda agenda, String name, String value)
    {
        // Expects a non-null value: the boolean and label-type branches call value.equals and
        // would throw NullPointerException on null. Unknown names are logged and change nothing.
        if(name.equals("filename")) {
            agenda.setName(value);
        } else if(name.equals("autotimetracking")) {
            // Only the exact string "true" enables; "TRUE", "yes" or any other text disables.
            agenda.setTimeTrackingAutomatic(value.equals("true"));
        }  else if(name.equals("labeltype")) {
            int type;
                    
            if(value.equals("uppercaseletter")) {
                type = 6;                
            } else if(value.equals("lowercaseletter")) {
                type = 5;
            } else if(value.equals("legal")) {
                type = 4;                
            } else if(value.equals("number")) {
                type = 3;
            } else if(value.equals("bullet")) {
                type = 2;                
            } else if(value.equals("leader")) {
                type = 1;
            } else {
                // Unrecognised names, including "none", map to 0, which getProperty renders as
                // "none".
                type = 0;
            }
            
            agenda.setLabelType(type);
        } else if(name.equals("showicons")) {
            agenda.setShowingIcons(value.equals("true"));
        } else if(name.equals("currentitem")) {
            try {
                // A non-numeric value leaves the current node unchanged. -1, an unknown ID, or the
                // ID of a non-node item all clear it, since cur stays null.
                AgendaNode cur = null;
                int id = Integer.parseInt(value);
                
                if(id != -1) {
                    AgendaItem it = agenda.getItemByID(id);
                    
                    if(it instanceof AgendaNode) {
                        cur = (AgendaNode)it;
                    }
                }
                
                agenda.setCurrentNode(cur);
            } catch(NumberFormatException ex) {
                // ignore, suppress warning
            }
        } else {
            LogSupport.log(AgendaProtocol.class, "setProperty",
                    "Unknown agenda property: " + name);
        }
    }
    
    /**
     * Sets the specified property of the specified agenda item.
     *
     * @param item the agenda item
     * @param name the property name
     * @param value the property value
     */
    public static void setProperty(AgendaItem item, String name, String value)
    {
        // Mirrors getProperty(AgendaItem, String) name by name; items of other types are ignored
        // without logging.
        if(item instanceof AgendaFile) {
            AgendaFile file =  (AgendaFile)item;
            
            if(name.equals("autoload")) {
                file.setAutoload(value.equals("true"));
            } else if(name.equals("command")) {
                file.setCommandName(value);
            } else if(name.equals("name")) {
                file.setName(value);
            } else if(name.equals("path")) {
                file.setPath(value);
            } else if(name.equals("size")) {
                try {
                    // A non-numeric size is logged and the old size stays. The duration branches
                    // below behave the same way, parsing as int.
                    file.setSize(Long.valueOf( value ));
                } catch(NumberFormatException ex) {
                    LogSupport.error(AgendaProtocol.class, "setProperty",
                            "Invalid file size: " + value);
                }
            } else if(name.startsWith("parameter:")) {
                String[] pair = parseParameterName(name);
                
                if(pair == null) {
                    LogSupport.log(AgendaProtocol.class, "setProperty",
                            "Invalid file parameter name: " + name);
                    return;
                }
                
                // Stored under the key after the first colon, matching the lookup in getProperty.
                file.setCommandParameter(pair[1], value);
            } else {
                LogSupport.log(AgendaProtocol.class, "setProperty",
                        "Unknown file property: " + name);
            }
        } else if(item instanceof AgendaTopic) {
            AgendaTopic topic = (AgendaTopic)item;
            
            if(name.equals("covered")) {
                topic.setCovered(value.equals("true"));
            } else if(name.equals("name")) {
                topic.setName(value);
            } else if(name.equals("note")) {
                topic.setNote(value);
            } else if(name.equals("duration")) {
                try {
                    topic.setDuration(Integer.parseInt(value));
                } catch(NumberFormatException ex) {
                    LogSupport.error(AgendaProtocol.class, "setProperty",
                            "Invalid topic duration: " + value);
                }
            } else {
                LogSupport.log(AgendaProtocol.class, "setProperty",
                        "Unknown topic property: " + name);
            }
        } else if(item instanceof AgendaAction) {
            AgendaAction action = (AgendaAction)item;
            
            if(name.equals("command")) {
                action.setCommandName(value);
            } else if(name.equals("covered")) {
                action.setCovered(value.equals("true"));
            } else if(name.equals("description")) {
                action.setDescription(value);
            } else if(name.equals("note")) {
                action.setNote(value);
            } else if(name.equals("duration")) {
                try {
                    action.setDuration(Integer.parseInt(value));
                } catch(NumberFormatException ex) {
                    LogSupport.error(AgendaProtocol.class, "setProperty",
                            "Invalid action duration: " + value);
                }
            } else if(name.startsWith("parameter:")) {
                String[] pair = parseParameterName(name);
                
                if(pair == null) {
                    LogSupport.log(AgendaProtocol.class, "setProperty",
                            "Invalid action parameter name: " + name);
                    return;
                }
                
                action.setCommandParameter(pair[1], value);
            } else {
                LogSupport.log(AgendaProtocol.class, "setProperty",
                        "Unknown action property: " + name);
            }
        } else if(item instanceof AgendaText) {
            AgendaText text = (AgendaText)item;
            
            if(name.equals("covered")) {
                text.setCovered(value.equals("true"));
            } else if(name.equals("duration")) {
                try {
                    text.setDuration(Integer.parseInt(value));
                } catch(NumberFormatException ex) {
                    LogSupport.error(AgendaProtocol.class, "setProperty",
                            "Invalid text duration: " + value);
                }
            } else if(name.equals("text")) {
                text.setText(value);
            } else {
                LogSupport.log(AgendaProtocol.class, "setProperty",
                        "Unknown text property: " + name);
            }
        }
    }
}

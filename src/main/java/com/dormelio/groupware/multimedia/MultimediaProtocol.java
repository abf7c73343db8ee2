package com.dormelio.groupware.multimedia;

import com.dormelio.jinx.JinxProtocolAdapter;
import com.dormelio.jinx.ProtocolResponder;
import com.dormelio.util.I18n;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * This object defines the $Jinx channel protocol definition for
 * multimedia streaming.  Commands exchanged on this channel are of the
 * form:
 *<PRE>
 * LibraryLoad     LIB_LOAD:     ByteArrayOutputStream(filename as UTF)
 * LibraryPush     LIB_PUSH:     DataOutputStream(fileID, filename as UTF,
 *                                   MIME type as UTF, total length as long,
 *                                   file position as long, auth code as UTF)
 * LibraryResume   LIB_RESUME:   DataOutputStream(fileID, file location as
 *                                   long)
 * LibraryDelete   LIB_DELETE:   DataOutputStream(ID)
 * LibrarySync     LIB_SYNC      DataOutputStream([list of
 *                                   ID, filename, MIME type, length, location,
 *                                   auth code]) terminated with a
 *                                   non-positive ID
 * LibraryData     LIB_DATA:     DataOutputStream(fileID,
 *                                   *** rest of stream represents data ***)
 * LibraryACK      LIB_ACK:      DataOutputStream(fileID, total number of bytes
 *                                   received as int)
 * LibraryError    LIB_ERROR:    DataOutputStream(error message key as UTF,
 *                                   filename as UTF, additional info as UTF)
 * LibraryUrgent   LIB_URGENT:   DataOutputStream(fileID)
 *
 * EventPlay       EVENT_PLAY:   DataOutputStream(fileID)
 * EventStop       EVENT_STOP:   DataOutputStream(fileID)
 * EventError      EVENT_ERROR:  DataOutputStream(error message key as UTF,
 *                                   filename as UTF, additional info as UTF)
 *</PRE>
 */

public class MultimediaProtocol
    extends JinxProtocolAdapter
{
    /** $Jinx channel enumeration */
    public static final String CHANNEL = "multimedia";

    /** $Jinx channel priority (also used as priority for messages */
    public static final byte PRIORITY = 2;

    /**
     * The following command enumeration flags are defined for this
     * protocol definition to represent commands specific to operations
     * on this channel.
     */

    public static final byte CATEGORY = ((byte) 0xF0);

    /** Category for library messages */
    public static final byte CAT_LIBRARY = (byte) 0x10;

    /** Category for streaming media synchronization */
    public static final byte CAT_EVENT = (byte) 0x20;

    /** Category for ID dispensing */
    public static final byte CAT_ID = (byte) 0x30;

    /**
     * Command bytes put the category in the high nibble and a sequence number in the low nibble,
     * so masking with CATEGORY recovers the category. For example, LIB_ERROR is 0x10 + 9 = 0x19. A
     * sequence number above 15 would spill into the next category.
     */
    public static final byte LIB_LOAD = CAT_LIBRARY + 1;
    public static final byte LIB_PUSH = CAT_LIBRARY + 2;
    public static final byte LIB_RESUME = CAT_LIBRARY + 3;
    public static final byte LIB_DELETE = CAT_LIBRARY + 4;
    public static final byte LIB_SYNC = CAT_LIBRARY + 5;
    public static final byte LIB_DATA = CAT_LIBRARY + 6;
    public static final byte LIB_ACK = CAT_LIBRARY + 7;
    public static final byte LIB_URGENT = CAT_LIBRARY + 8;
    public static final byte LIB_ERROR = CAT_LIBRARY + 9;
    public static final byte LIB_STATUS = CAT_LIBRARY + 10;

    /**
     * Event commands fall in the 0x20 range, so EVENT_PLAY is 0x21.
     */
    public static final byte EVENT_PLAY = CAT_EVENT + 1;
    public static final byte EVENT_STOP = CAT_EVENT + 2;
    public static final byte EVENT_ERROR = CAT_EVENT + 3;

    /**
     * ID dispensing commands are 0x31 and 0x32.
     */
    public static final byte ID_REQUEST = CAT_ID + 1;
    public static final byte ID_ASSIGN = CAT_ID + 2;

    /**
     * NULL_ID is not positive, so reading it where an ID is expected ends a LIB_SYNC or LIB_STATUS
     * list.
     */
    public static final int NULL_ID =  0;


    /**
     * This value indicates how much of the server's stream needs to be
     * read to generate a red status.
     */
    public static final int RED_PERCENT = 49;

    /**
     * This value indicates how much of the server's stream needs to be
     * read to generate an orange status.
     */
    public static final int ORANGE_PERCENT = 74;

    /**
     * This value indicates how much of the server's stream needs to be
     * read to generate a yellow status.
     */
    public static final int YELLOW_PERCENT = 94;

    /**
     * This value indicates how much of the server's stream needs to be
     * read to generate a cyan status.
     */
    public static final int CYAN_PERCENT = 99;

    /**
     * This value indicates how much of the server's stream needs to be
     * read to generate a green status.
     */
    public static final int GREEN_PERCENT = 100;

    /**
     * This array contains all the relevant progress values in an array
     */
    public static final int STATUS_PCT[] = {
        RED_PERCENT, ORANGE_PERCENT, YELLOW_PERCENT,
        CYAN_PERCENT, GREEN_PERCENT
        };


	// protected and private object members

    private I18n i18n = new I18n(this);
    /**
     * A single responder instance is returned by every getResponder() call.
     */
    private MultimediaResponder responder = new MultimediaResponder();


	/**
	 * Constructs a new MultimediaProtocol and defines channel records.
	 */

	public MultimediaProtocol()
	{
        // Registers this channel's name and priority with the Jinx base class.
        defineChannel(CHANNEL, PRIORITY);
	}


    /**
	 * This method implements the <code>JinxProtocol</code> interface
	 * method by returning a readable text string for the given $Jinx
	 * record type byte <code>cmd</code>.
     */

	public String commandToString(byte cmd)
	{
		switch(cmd)
		{
            case LIB_LOAD:
                return "LibraryLoad";
            case LIB_PUSH:
                return "LibraryPush";
            case LIB_RESUME:
                return "LibraryResume";
            case LIB_DELETE:
                return "LibraryDelete";
            case LIB_SYNC:
                return "LibrarySync";
            case LIB_DATA:
                return "LibraryData";
            case LIB_ACK:
                return "LibraryACK";
            case LIB_URGENT:
                return "LibraryUrgent";
            case LIB_ERROR:
                return "LibraryError";
            case LIB_STATUS:
                return "LibraryStatus";

            case EVENT_PLAY:
                return "Play";
            case EVENT_STOP:
                return "Stop";
            case EVENT_ERROR:
                return "Error";

            case ID_REQUEST:
                return "IDRequest";
            case ID_ASSIGN:
                return "IDAssign";
		}
		// Any byte gets a description instead of an exception. The byte prints signed, so 0xF1
		// appears as -15.
		return "[***** UNKNOWN COMMAND " + cmd + " *****]";
	}


    /**
	 * This method implements the <code>JinxProtocol</code> interface
	 * method by decoding substantial messages.
	 */

	public String messageToString(byte cmd, DataInputStream str)
	{
		// Each case reads fields in the same order the senders write them. A read failure appends
		// the exception text instead of throwing, and cases with no entry add nothing beyond the
		// command name.
		String desc = commandToString(cmd);

        try {
		    switch (cmd) {
                case LIB_LOAD:
                    {
                        String name;

                        name = str.readUTF();
                        desc += " - "+name;
                    }
                    break;
                case LIB_PUSH:
                    {
                        int id;
                        long position;
                        long length;
                        String name;
                        String type;
                        String auth;

                        id = str.readInt();
                        name = str.readUTF();
                        type = str.readUTF();
                        length = str.readLong();
                        position = str.readLong();
                        auth = str.readUTF();
                        // Printed as [id(key):name(type,position/length)].
                        desc += " - ["+id+"("+auth+"):"+name+"("+type+","+position+"/"+length+")]";
                    }
                    break;
                case LIB_RESUME:
                    {
                        int id;
                        long position;

                        id = str.readInt();
                        position = str.readLong();
                        desc += " - ID "+id+", from offset "+position;
                    }
                    break;
                case LIB_DELETE:
                    {
                        int id;

                        id = str.readInt();
                        desc += " - ID="+id;
                    }
                    break;
                case LIB_SYNC:
                    {
                        int id;

                        desc += ":";
                        id = str.readInt();
                        // Records repeat until an ID that is not positive. Each record follows
                        // LIB_PUSH's field order after the ID.
                        while (id > 0) {
                            long position;
                            long length;
                            String name;
                            String type;
                            String auth;

                            name = str.readUTF();
                            type = str.readUTF();
                            length = str.readLong();
                            position = str.readLong();
                            auth = str.readUTF();
                            desc += "\n    ["+id+"("+auth+"): "+name+"("+type+","+position+"/"+length+")]";
                            id = str.readInt();
                        }
                    }
                    break;
                case LIB_DATA:
                    // Everything after the ID is payload, and its size is taken from available().
                    desc += " - ID="+str.readInt()+","+str.available()+" bytes of data";
                    break;
                case LIB_ACK:
                    // Both fields are ints. String concatenation evaluates left to right, so the
                    // ID is read before the count.
                    desc += " - ID="+str.readInt()+","+str.readInt()+" bytes received.";
                    break;
                case LIB_URGENT:
                    {
                        int id;

                        id = str.readInt();
                        desc += " - ID="+id;
                    }
                    break;
                case LIB_ERROR:
                    {
                        String error;
                        String name;
                        String details;

                        error = str.readUTF();
                        name = str.readUTF();
                        details = str.readUTF();
                        // The error key is resolved through I18n with name and details as
                        // arguments. The result is appended with no separator after the command
                        // name.
                        desc += i18n.getString(error, name, details);
                    }
                    break;
                case LIB_STATUS:
                    {
                        StringBuffer buf = new StringBuffer(desc);
                        int id;
                        int percent;

                        buf.append(":");
                        id = str.readInt();
                        while (id > 0) {
                            // This is the signed serverPct byte from encodeProgress. 100 prints
                            // complete, 0 to 99 prints loading, and a negative value prints
                            // incomplete with its magnitude, so -40 gives incomplete(40).
                            percent = str.readByte();
                            buf.append("\n    [");
                            buf.append(id);
                            buf.append("(");
                            if (percent == GREEN_PERCENT)
                                buf.append("complete,");
                            else if (percent >= 0) {
                                buf.append("loading(");
                                buf.append(percent);
                                buf.append("),");
                            } else {
                                buf.append("incomplete(");
                                buf.append(-percent);
                                buf.append("),");
                            }
                            // Next comes one short per STATUS_PCT threshold, printed
                            // slash-separated, for example 3/2/0/0/1.
                            for (int i = 0; i < STATUS_PCT.length; ++i) {
                                percent = str.readShort();
                                if (i != 0)
                                    buf.append("/");
                                buf.append(percent);
                            }
                            buf.append(")]");
                            id = str.readInt();
                        }
                        desc = buf.toString();
                    }
                    break;
                // EVENT_STOP has no case here, so only its name is shown.
                case EVENT_PLAY:
                    {
                        int id;

                        id = str.readInt();
                        desc += " - ID="+id;
                    }
                    break;
                case EVENT_ERROR:
                    {
                        String error;
                        String name;
                        String details;

                        error = str.readUTF();
                        name = str.readUTF();
                        details = str.readUTF();
                        desc += i18n.getString(error, name, details);
                    }
				    break;
                case ID_REQUEST:
                    {
                        int seq;
                        String dh;

                        seq = str.readInt();
                        dh = str.readUTF();
                        desc += " - seq="+seq+", dh='"+dh+"'";
                    }
                    break;
                case ID_ASSIGN:
                    {
                        int seq;
                        int id;
                        String dh;

                        // Same layout as ID_REQUEST, with the assigned ID between the sequence
                        // number and the string.
                        seq = str.readInt();
                        id = str.readInt();
                        dh = str.readUTF();
                        desc += " - seq="+seq+", ID="+id+", dh='"+dh+"'";
                    }
                    break;
            }
        } catch (IOException ex) {
            desc += " - "+ex+" while decoding message.";
        }
		return desc;
	}


    /**
	 * This method implements the <code>JinxProtocol</code> interface
	 * method by supplying an appropriate responder instance.
	 */

	public ProtocolResponder getResponder()
	{
		return responder;
	}
}

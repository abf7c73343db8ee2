package com.dormelio.groupware.quiz;

import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A QuizRequestException is thrown when the server refuses to process a
 * Quiz request for some reason.
 * <p>
 * In some cases, the observer can find out who is responsible for the
 * fiasco by calling getName().
 * In some cases, the observer can find out who is responsible for the
 * fiasco by calling getAddress().
 *
 * @see QuizServer
 */
public class QuizRequestException extends QuizException
{
    private static I18n                  i18n    =
            new I18n(QuizRequestException.class);

    private static final short           NONE    = 0;

    /**
     * -Short.MAX_VALUE means no locker is known; getName reports "nobody" for it.
     */
    private short                        who     = -Short.MAX_VALUE;
    private short                        state   = NONE;
    private String                       message = "";

    public QuizRequestException(byte reason)
    {
        this(reason, 0, (short) -Short.MAX_VALUE);
    }

    public QuizRequestException(byte reason, long id)
    {
        this(reason, id, (short) -Short.MAX_VALUE);
    }

    public QuizRequestException(byte reason, long id, short arg)
    {
        this(reason, id, arg, null);
    }

    public QuizRequestException(byte reason, String message)
    {
        this(reason, 0, NONE, message);
    }

    public QuizRequestException(byte reason, long id, String message)
    {
        this(reason, id, NONE, message);
    }

    /**
     * A null message becomes "" because encode passes it to writeUTF, which cannot write null. The
     * short argument is kept only for reasons 97 and 101 and dropped otherwise.
     */
    public QuizRequestException(byte reason, long id, short arg, String message)
    {
        this.reason = reason;
        this.id = id;
        this.message = message == null ? "" : message;

        // 97: locked (arg is the locker's address), 101: invalid state
        if (reason == 97)
        {
            who = arg;
        }
        else if (reason == 101)
        {
            state = arg;
        }
    }

    public QuizRequestException(ChannelDataEvent e) throws IOException
    {
        this(e.getCommand(), e.read(), true);
    }

    /**
     * The reason comes from the command byte, not the stream. The remaining fields must be read in
     * the order encode writes them: request byte, id, UTF message, then a short only for reasons
     * 97 and 101.
     */
    public QuizRequestException(byte cmd, DataInputStream in, boolean close)
            throws IOException
    {
        reason = cmd;
        request = in.readByte();
        id = in.readLong();
        message = in.readUTF();

        if (reason == 97)
        {
            who = in.readShort();
        }
        else if (reason == 101)
        {
            state = in.readShort();
        }

        if (close)
        {
            in.close();
        }
    }

    @Override
    public void encode(DataOutputStream out, boolean close)
    {
        try
        {
            // The reason is not written because the reader takes it from the event command. Any
            // change here must be mirrored in the stream constructor.
            out.writeByte(request);
            out.writeLong(id);
            out.writeUTF(message);

            if (reason == 97)
            {
                out.writeShort(who);
            }
            else if (reason == 101)
            {
                out.writeShort(state);
            }

            if (close)
            {
                out.close();
            }
        }
        catch (IOException ex)
        {
            // Write failures are logged here and not rethrown, so callers get no error.
            Debug.exception(this, "encode", ex, true);
        }
    }

    /**
     * Return the address of the client that locked the Quiz or folder
     * (reason == LOCKED), or -Short.MAX_VALUE if the request failed for some
     * other reason.
     */
    public short getAddress()
    {
        return who;
    }

    /**
     * Return the name of the client that locked the Quiz or folder.
     */
    public String getName()
    {
        // The sentinel is checked first so it is never looked up as a client address.
        if (who == -Short.MAX_VALUE)
        {
            return i18n.getString("QuizRequestException.nobody");
        }

        // With no client list, the raw address number is returned instead of a name.
        if (clients == null)
        {
            return Short.toString(who);
        }
        ClientInfo ci = clients.get(who);
        if (ci == null)
        {
            return i18n
                    .getString("QuizRequestException.notFound") + "(" + who + ")";
        }
        return ci.getDisplayName();
    }

    /**
     * Return the state the server was in.
     */
    public short getState()
    {
        return state;
    }

    /**
     * Return the name of the state the server was in.
     *
     * @see QuizServer
     */
    public String getStateName()
    {
        // Names cover state codes 0 to 5. Any other value is reported with its number.
        switch (state)
        {
            case 0:
                return "Idle";

            case 1:
                return "Setup";

            case 2:
                return "Testing";

            case 3:
                return "Cleanup";

            case 4:
                return "Done";

            case 5:
                return "Review";

            default:
                return "Unknown state " + state;
        }
    }

    /**
     * Return a message explaining what went wrong with the request.
     */
    @Override
    public String getMessage()
    {
        return toString();
    }

    @Override
    public String toString()
    {
        String msg = "";
        switch (reason)
        {
            case 97:
                msg = i18n.getString("QuizRequestException.locked", getName());
                break;

            case 98:
                msg = i18n.getString("QuizRequestException.noAccess");
                break;

            case 99:
                msg = i18n.getString("QuizRequestException.notFound");
                break;

            // Reasons 98 and 100 show the same text.
            case 100:
                msg = i18n.getString("QuizRequestException.noAccess");
                break;

            case 101:
                msg = i18n.getString("QuizRequestException.invalidState", getStateName());
                break;

            case 102:
                msg = i18n.getString("QuizRequestException.noStudents");
                break;
        }

        /*
         * Tack on the detail message, if any.
         */
        String extra = message.equals("") ? super.getMessage() : message;
        // The detail message goes on a new indented line after the reason text. If the reason had no
        // text, the detail message is used alone.
        if (extra != null)
        {
            if (!msg.equals(""))
            {
                msg += "\n  ";
            }
            msg += extra;
        }

        return msg;
    }
}

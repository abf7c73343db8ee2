package com.dormelio.groupware.audio;

import com.dormelio.groupware.audio.responder.AudioResponder;
import com.dormelio.jinx.JinxProtocolAdapter;
import com.dormelio.jinx.ProtocolResponder;

import java.io.DataInputStream;

/**
 * Defines the Audio protocol support.
 *
 */
public class AudioProtocol extends JinxProtocolAdapter
{
	public static final byte PTT_PRESS		= 1;
	public static final byte PTT_RELEASE	= 2;
	public static final byte PTT_GRANT		= 3;
	public static final byte PTT_REVOKE		= 4;
	
	/**
	* Notification that the status of a particular <code>User</code> has changed.
	*/
	public static final byte STATUS_CHANGED = 5;
	
	/**
	* Used in response to a STATUS_CHANGED to tell the server
	* to clear the forced status
	*/
	public static final byte STATUS_ACK		= 6;
	public static final byte STATUS_REQ		= 7;

	public static final byte VOL_ACK		= 16;
	public static final byte VOL_INC		= 17;
	public static final byte VOL_DEC		= 18;

	public static final byte AUDIO_DATA		= 64;

	/** Name of the audio channel for jinx */
	public static final String CHANNEL = "audio";
	/** The jinx priority of the audio channel */
	public static final byte PRIORITY = 0;

	/** Audio floor access control property (<code>Boolean</code>) */
	public static final String ACCESS_PROPERTY = "audioFloor";

	/** Audio activity mouse and keyboard monitor property (<code>Boolean</code>) */
    public static final String ACTIVE_PROPERTY = "audioActive";

	public static final String StatusYellowProperty = "audioYellowStatus";
	public static final String StatusRedProperty = "audioRedStatus";
    public static final String YELLOW_DELAY_PROPERTY = "audioYellowDelay";
    public static final String RED_DELAY_PROPERTY = "audioRedDelay";
	public static final String CODEC_PROPERTY = "audioCodec";
	public static final String DEBUG_STATE_MACHINE_PROPERTY = "audioStateMachine";
    public static final String MIC_ENABLE_DELAY_PROPERTY = "audioMicEnableDelay";
    public static final String WATCH_DOG_DELAY_PROPERTY = "audioWatchdogDelay";


	private static final Boolean DEBUG_STATE_MACHINE = Boolean.FALSE;
	
	public static final Integer MIC_ENABLE_DELAY = new Integer(500);

    public static final Integer WATCH_DOG_DELAY = new Integer(5000);

    public AudioProtocol()
	{
		// The no-argument form withholds default floor access from new users.
		this(false);
	}

	/**
	* Defines a Protocol for dealing with audio commands
	* @param defaultAccess <code>true</code> to allow default
	* access to the floor control property for newly created
	* users.  <code>false</code> if the access property must be
	* obtained from a server or locally granted.
	*/
	public AudioProtocol(boolean defaultAccess)
	{
		defineChannel(CHANNEL, PRIORITY);
		// Only the access property default depends on defaultAccess; the other properties get
		// fixed defaults.
		defineProperty(ACCESS_PROPERTY, false,
			defaultAccess ? Boolean.TRUE : Boolean.FALSE);
        defineProperty(ACTIVE_PROPERTY, false, Boolean.FALSE);
        defineProperty(DEBUG_STATE_MACHINE_PROPERTY, true, DEBUG_STATE_MACHINE);
		defineProperty(MIC_ENABLE_DELAY_PROPERTY, true, MIC_ENABLE_DELAY);
		defineProperty(WATCH_DOG_DELAY_PROPERTY, true, WATCH_DOG_DELAY);
	}

	/**
	 * Returns false for volume increment and decrement commands, true for all others.
	 *
	 * @param command
	 */
	public static boolean isInBand(byte command)
	{
		// Only volume increment and decrement are out of band; any unknown command counts as in
		// band.
		switch (command)
		{
			case VOL_INC:
			case VOL_DEC:
				return false;
			default:
				return true;
		}
	}

    /**
     *
     * @param cmd one of the constants such as PTT_PRESS
     * @return a string representing the command.
     */
	public String commandToString(byte cmd)
	{
		String s = "";
		switch (cmd)
		{
		case PTT_RELEASE:
			s = "Push-To-Talk Released";
			break;
		case PTT_PRESS:
			s = "Push-To-Talk Pressed";
			break;
		case PTT_GRANT:
			s = "PTT Granted";
			break;
		case PTT_REVOKE:
			s = "PTT Revoked";
			break;
		case VOL_ACK:
			s = "Volumn Ack";
			break;
		case VOL_INC:
			s = "Volume Increment";
			break;
		case VOL_DEC:
			s = "Volume Decrement";
			break;
		case STATUS_CHANGED:
			s = "Audio Status Changed";
			break;
		case STATUS_ACK:
			s = "Audio Status Acknowledgement";
			break;
		case STATUS_REQ:
			s = "Audio Status Request";
			break;
		default:
			s = "[ Unknown audio command - " + cmd + " ]";
			// Sampled audio commands carry the codec data format as an offset from AUDIO_DATA, so
			// command 65 names format 1. A byte tops out at 127, which keeps id within 1 to 63.
			if (cmd > 64) // sampled audio data
			{
			   byte id = (byte)(cmd - 64);
			   String name = SampleDataEvent.getCodecName(id);
			   if (name != null)
					s = "Sampled Audio Data (" + name + "/" + id + ")";
			}
			break;
		}
		return s;
	}

/**
 * Returns a displayable description of a message.
 *
 * @param cmd 	jinx command type of this message
 * @param in a stream where additional data can be read after
 * resolving the type.  mark is set to the beginning of data
 * before invoking.
 * @return a string representing the message for display.
 */
	public String messageToString(byte cmd, DataInputStream in)
	{
		String s = commandToString(cmd);
		try
		{
			// Each case must read exactly the payload layout of its command; a mismatch shows up
			// only as the exception text appended below.
			switch (cmd)
			{
			case PTT_GRANT:
			case PTT_REVOKE:
				s += " - " + in.readShort();
				break;
			case PTT_RELEASE:
			case PTT_PRESS:
			case VOL_INC:
			case VOL_DEC:
			case VOL_ACK:
				break;
			case STATUS_CHANGED:
			{
				// The STATUS_CHANGED payload is a short count, then count pairs of a short and a
				// status byte decoded by AudioConfig.decodeStatus.
				final short count = in.readShort();

				StringBuffer buf = new StringBuffer();
				buf.append(s).append(": ");
				for (short i = 0; i < count; i++)
				{
					buf.append('(');
					buf.append(in.readShort());
					buf.append('=');
					buf.append(AudioConfig.decodeStatus(in.readByte()));
					buf.append(')');

					if (i < count - 1)
					{
						buf.append(", ");
					}
				}
				s = buf.toString();
				break;
			}
			default:
				if (cmd > 64) // sampled audio data
				{
				   byte id = (byte)(cmd - 64);
				   String name = SampleDataEvent.getCodecName(id);
				   if (name != null)
				   {
						// available() reports the bytes left after the command, which is the size
						// of the compressed payload.
						s += " - " + in.available() + " bytes of compressed audio.";
				   }
				}
				break;
			}
		}
		catch (Exception ex)
		{
			s += " - [ Exception while decoding message - " + ex + " ]";
		}
		return s;
	}

	private AudioResponder responder = null;

	public ProtocolResponder getResponder()
	{
		// Created on first request with a null argument and reused afterwards.
		if (responder == null)
		{
			responder = new AudioResponder(null);
		}
		return responder;
	}
}

/*
 * Defines the byte command codes, channel name and property names of an audio protocol on the jinx
 * framework, registers the channel and its properties when constructed, and turns commands and
 * their payloads into readable text for logging. Codes below AUDIO_DATA are control messages,
 * while codes above it carry compressed audio. For those, the codec is found by subtracting
 * AUDIO_DATA and looking the result up in the codec table of SampleDataEvent. messageToString
 * reads each payload from the stream in the layout its command implies, and getResponder hands out
 * one lazily built responder.
 */
package com.dormelio.groupware.audio;

import com.dormelio.groupware.audio.responder.AudioResponder;
import com.dormelio.jinx.JinxProtocolAdapter;
import com.dormelio.jinx.ProtocolResponder;

import java.io.DataInputStream;

public class AudioProtocol extends JinxProtocolAdapter
{
    // Push-to-talk operations
    public static final byte PTT_PRESS = 1;
    public static final byte PTT_RELEASE = 2;
    public static final byte PTT_GRANT = 3;
    public static final byte PTT_REVOKE = 4;

    // Status change request/response
    public static final byte STATUS_CHANGED = 5;
    public static final byte STATUS_ACK = 6;
    public static final byte STATUS_REQ = 7;

    // Volume ack msg
    public static final byte VOL_ACK = 16;
    // Volume command {VOL_INC}/{VOL_DEC}

    public static final byte VOL_INC = 17;

    public static final byte VOL_DEC = 18;
    // Start of audio message ranges:
    public static final byte AUDIO_DATA = ( byte ) 64;
    // AUDIO_DATA + codec data format

    public static final String CHANNEL = "audio";

    public static final byte PRIORITY = 0;

    public static final String ACCESS_PROPERTY = "audioFloor";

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
    public static final Integer MIC_ENABLE_DELAY = new Integer( 500 );

    public static final Integer WATCH_DOG_DELAY = new Integer( 5000 );

    private AudioResponder responder = null;


    public AudioProtocol()
    {
        this( false );
    }


    /**
     * Registers the audio channel at priority 0, then the properties; defaultAccess only picks the
     * Boolean given for the floor-access property, and the other four take constant values.
     */
    public AudioProtocol( boolean defaultAccess )
    {
        defineChannel( CHANNEL, PRIORITY );

        defineProperty( ACCESS_PROPERTY, false,
                defaultAccess ? Boolean.TRUE : Boolean.FALSE );

        defineProperty( ACTIVE_PROPERTY, false, Boolean.FALSE );

        defineProperty( DEBUG_STATE_MACHINE_PROPERTY, true, DEBUG_STATE_MACHINE );

        defineProperty( MIC_ENABLE_DELAY_PROPERTY, true, MIC_ENABLE_DELAY );

        defineProperty( WATCH_DOG_DELAY_PROPERTY, true, WATCH_DOG_DELAY );
    }


    /**
     * Only the two volume commands report false; every other code, including unknown ones and
     * audio data, reports true.
     */
    public static boolean isInBand( byte cmd )
    {
        switch ( cmd )
        {
        case VOL_INC:
        case VOL_DEC:
            return ( false );
        default:
            return ( true );
        }
    }


    public String commandToString( byte cmd )
    {
        switch ( cmd )
        {
        case PTT_PRESS:
            return ( "Push-To-Talk Pressed" );

        case PTT_RELEASE:
            return ( "Push-To-Talk Released" );

        case PTT_GRANT:
            return ( "PTT Granted" );

        case PTT_REVOKE:
            return ( "PTT Revoked" );

        case STATUS_CHANGED:
            return ( "Audio Status Changed" );
        case STATUS_ACK:
            return ( "Audio Status Acknowledgement" );

        case STATUS_REQ:
            return ( "Audio Status Request" );

        case VOL_ACK:
            return ( "Volumn Ack" );

        case VOL_INC:
            return ( "Volume Increment" );

        case VOL_DEC:
            return ( "Volume Decrement" );

        default:
            // Only codes strictly above AUDIO_DATA are treated as audio; for example cmd 66 gives
            // id 2, named only if a codec is registered at format 2, while 64 itself and
            // unregistered ids fall through to the unknown text.
            if ( cmd > ( byte ) AUDIO_DATA )
            {
                byte id = ( byte ) ( cmd - ( byte ) AUDIO_DATA );

                String name = SampleDataEvent.getCodecName( id );
                if ( name != null )
                {
                    return ( "Sampled Audio Data (" + name + "/" + id + ")" );
                }
            }
            return ( "[ Unknown audio command - " + cmd + " ]" );
        }
    }


    public String messageToString( byte cmd, DataInputStream in )
    {
        // Starts from the command's name and appends whatever the payload adds; the stream is read
        // only as far as the command's layout requires.
        String msg = commandToString( cmd );
        try
        {
            switch ( cmd )
            {
            // These commands carry nothing worth showing, so only the name is returned.
            case PTT_PRESS:
            case PTT_RELEASE:
            case VOL_ACK:
            case VOL_INC:
            case VOL_DEC:
                break;

            case PTT_GRANT:
            case PTT_REVOKE:
            {
                // Grant and revoke carry a single short, appended after a dash.
                short who = in.readShort();
                msg += " - " + who;
            }
                break;

            case STATUS_CHANGED:
            {
                // Layout is a short count followed by that many pairs of a short and a status
                // byte, shown as (id=status); e.g. count 2 yields two parenthesised pairs
                // separated by a comma, with none after the last.
                short count = in.readShort();
                StringBuffer buf = new StringBuffer();
                buf.append( msg + ": " );
                for ( short i = 0; i < count; i++ )
                {
                    buf.append( "(" + in.readShort() + "=" +
                            AudioConfig.decodeStatus( in.readByte() ) + ")" );
                    if ( i < count - 1 )
                    {
                        buf.append( ", " );
                    }
                }
                msg = buf.toString();
            }
                break;

            default:
                // Audio data is summarised by the bytes still unread in the stream rather than
                // decoded; control codes without a case here, such as the status acknowledgement
                // and request, keep just their name.
                if ( cmd > ( byte ) AUDIO_DATA )
                {
                    byte id = ( byte ) ( cmd - AUDIO_DATA );

                    String name = SampleDataEvent.getCodecName( id );
                    if ( name != null )
                    {
                        msg += " - " + in.available() + " bytes of compressed audio.";
                    }
                }
                break;
            }
        }
        catch ( Exception ex )
        {
            // Any failure while reading, such as the stream ending before a short is complete, is
            // folded into the text so the method still returns a string.
            msg += " - [ Exception while decoding message - " + ex + " ]";
        }

        return ( msg );
    }


    public ProtocolResponder getResponder()
    {
        // Built on first call with a null argument, and the same instance is returned on each
        // later call.
        if ( responder == null )
        {
            responder = new AudioResponder( null );
        }
        return ( responder );
    }

}

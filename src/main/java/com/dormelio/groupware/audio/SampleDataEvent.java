/*
 * Carries one block of audio either as 16-bit samples or as a byte array tagged with a data
 * format, and converts between the two on demand, caching each result in the event. Format codes
 * are negative for the two byte orders and for the RAW and ENCODED requests. Codes 1 to 63 name
 * codecs held in a static table shared by every event. Codecs must be added through registerCodec
 * before events use their format, because checkFormat rejects any slot that is still empty. The
 * first codec whose encoder opens becomes the transmit codec that ENCODED requests resolve to.
 */
package com.dormelio.groupware.audio;

import com.dormelio.util.Debug;

import java.util.EventObject;

public class SampleDataEvent extends EventObject
{
    // Operations
    public static final byte UNDEFINED = 0;
    public static final byte AUDIO_SAMPLES = 1;
    public static final byte AUDIO_BEGIN = 2;
    public static final byte AUDIO_END = 3;

    // Raw audio formats
    public static final byte BIG_ENDIAN = -1;
    public static final byte LITTLE_ENDIAN = -2;

    // Meta-formats
    public static final byte RAW = -3;
    public static final byte ENCODED = -4;

    /**
     * Indexed directly by a codec's data format; slot 0 is never accepted by checkFormat or
     * getCodecName, which start at 1.
     */
    private static AudioCodec[] codecs = new AudioCodec[ 64 ];

    /**
     * Set by registerCodec to the first codec whose encoder opens; later registrations never
     * replace it.
     */
    private static AudioCodec transmitCodec = null;

    static
    {
        for ( int i = 0; i < codecs.length; i++ )
        {
            codecs[i] = null;
        }
    }

    /**
     * The setters leave at most one of data and samples set, but getData and getSamples fill in
     * the other, so both may be cached afterwards; dataFormat 0 means there is no byte data.
     */
    byte op = UNDEFINED;
    byte[] data = null;
    short[] samples = null;
    byte dataFormat = 0;


    public SampleDataEvent( Object source, byte[] data, int length, byte format )
    {
        super( source );
        setData( data, length, format );
    }


    public SampleDataEvent( Object source, short[] samples, int length )
    {
        super( source );
        setSamples( samples, length );
    }


    /**
     * Marker events built here carry neither data nor samples, so getData returns null and the
     * length getters return -1.
     */
    public SampleDataEvent( Object source, byte operation )
    {
        super( source );
        op = operation;
    }


    public byte getOperation()
    {
        return ( op );
    }


    public byte getDataFormat()
    {
        return ( dataFormat );
    }


    public byte[] getData( byte format )
    {
        // Resolves the two meta-formats first: RAW keeps whatever format is stored, and ENCODED
        // becomes the transmit codec's format, or returns null when no codec's encoder opened.
        if ( format == RAW )// If RAW format, keep the current data format.
        {
            format = dataFormat;
        }

        if ( format == ENCODED )
        {
            if ( transmitCodec == null )
            {
                return ( null );
            }
            else
            {
                format = transmitCodec.getDataFormat();
            }
        }

        // Return current data if it already coded with the desired format.
        if ( data != null && format == dataFormat )
        {
            return ( data );
        }

        // Have no data or samples.
        else if ( data == null && samples == null )
        {
            return ( null );
        }
        // If just swap byte ordering on a byte array.
        else if ( data != null && format < 0 && dataFormat < 0 )
        {
            swapData();
            dataFormat = format;
            return ( data );
        }

        // Otherwise, there's a real codec.
        if ( samples != null )
        {
            data = encodeSamples( format );
            dataFormat = format;
        }
        else
        {
            samples = decodeSamples();

            data = encodeSamples( format );
            dataFormat = format;
        }

        return ( data );
    }


    private void swapData()
    {
        if ( AudioDebug.CODING.show() )
        {
            Debug.message( this, "swapData", "Swapping byte array byte ordering" );
        }

        byte tmp;
        // Swaps a copy because setData may have kept the caller's array by reference; each byte
        // pair is exchanged, so {0x12, 0x34} becomes {0x34, 0x12}.
        data = ( byte[] ) data.clone();
        for ( int i = 0; i < data.length; i += 2 )
        {
            tmp = data[i];
            data[i] = data[i + 1];
            data[i + 1] = tmp;
        }
    }


    private byte[] encodeSamples( byte fmt )
    {
        // Throws IllegalArgumentException before any work for formats other than the two byte
        // orders or a registered codec.
        checkFormat( fmt );

        byte[] encoded;
        int idx = 0;

        if ( fmt < 0 )// LITTLE or BIG endian
        {
            if ( AudioDebug.CODING.show() )
            {
                Debug.message( this, "encodeSamples",
                        "Encoding samples to " +
                        ( fmt == LITTLE_ENDIAN ? "Little" : "Big" ) +
                        "Endian (" + fmt + ") byte array" );
            }

            encoded = new byte[samples.length * 2];

            // For each sample: write high-order and low-order bytes
            for ( int i = 0; i < samples.length; i++ )
            {
                // Little-endian writes the low byte first: sample 0x1234 becomes {0x34, 0x12},
                // while big-endian gives {0x12, 0x34}.
                if ( fmt == LITTLE_ENDIAN )
                {
                    encoded[idx++] = ( byte ) ( samples[i] & 0xFF );
                    encoded[idx++] = ( byte ) ( ( samples[i] >> 8 ) & 0xFF );
                }
                else
                {
                    encoded[idx++] = ( byte ) ( ( samples[i] >> 8 ) & 0xFF );
                    encoded[idx++] = ( byte ) ( samples[i] & 0xFF );
                }
            }
        }
        else
        { // registered codec - [1..63]

            // registerCodec opens an encoder only for the transmit codec, so other codecs reach
            // this exception unless their encoder is open.
            if ( !codecs[fmt].isEncoderOpen() )
            {
                throw new IllegalStateException( codecs[fmt].getName() + "(" +
                        fmt + ") is not configured to encode audio data." );
            }
            else if ( AudioDebug.CODING.show() )
            {
                Debug.message( this, "encodeSamples", "Encoding samples " +
                        "using " + codecs[fmt].getName() + " codec" );
            }

            long dt = System.currentTimeMillis();
            encoded = codecs[fmt].encode( samples );
            dt = System.currentTimeMillis() - dt;

            // Treats samples.length / 8 as the block length in milliseconds: 160 samples encoded
            // in 5 ms report 5 * 100 / 20 = 25 %.
            if ( AudioDebug.CODEC_TIME.show() )
            {
                Debug.message( this, "encodeSamples", samples.length + " samples " +
                        "in " + dt + " msec, " + ( dt * 100 / ( samples.length / 8 ) ) + " % realtime" );
            }
        }

        return ( encoded );
    }


    private short[] decodeSamples()
    {
        short[] decoded;

        if ( dataFormat < 0 )// LITTLE or BIG endian
        {// Decode the samples directly
            int idx = 0;
            // A trailing odd byte is ignored, since the count rounds down.
            decoded = new short[data.length / 2];
            if ( AudioDebug.CODING.show() )
            {
                Debug.message( this, "decodeSamples",
                        "Decoding samples from " +
                        ( dataFormat == BIG_ENDIAN ? "Big" : "Little" ) +
                        "Endian byte array" );
            }

            // For each sample: read high-order and low-order bytes
            for ( int i = 0; i < decoded.length; i++ )
            {
                // Masks the low byte to stop sign extension and ORs in the shifted high byte;
                // little-endian {0x34, 0x12} decodes to 0x1234.
                if ( dataFormat == LITTLE_ENDIAN )
                {
                    decoded[i] = ( short ) ( ( ( short ) data[idx] ) & 0xFF |
                            ( ( short ) ( data[idx + 1] << 8 ) ) );
                }
                else
                {
                    decoded[i] = ( short ) ( ( ( short ) data[idx + 1] ) & 0xFF |
                            ( ( short ) ( data[idx] << 8 ) ) );
                }
                idx += 2;
            }
        }
        else
        { // registered codec - [1..63]
            if ( AudioDebug.CODING.show() )
            {
                Debug.message( this, "decodeSamples", "Decoding samples " +
                        "using " + codecs[dataFormat].getName() + " codec" );
            }

            // An empty codec slot yields null samples instead of an exception.
            if ( codecs[dataFormat] == null )
            {
                decoded = null;
            }
            else
            {
                decoded = codecs[dataFormat].decode( data );
            }
        }

        return ( decoded );
    }


    public void setData( byte[] data, int length, byte format )
    {
        // Validated first, so an invalid format throws before any field changes.
        checkFormat( format );

        op = AUDIO_SAMPLES;
        // Null data clears the format to 0, meaning no byte data.
        if ( data == null )
        {
            this.data = null;
            dataFormat = 0;
        }
        else if ( length < data.length )
        {
            this.data = new byte[ length ];
            System.arraycopy( data, 0, this.data, 0, length );
            dataFormat = format;
        }
        else
        {
            this.data = data;
            dataFormat = format;
        }

        // Samples are dropped so getSamples decodes the new bytes instead of returning ones from
        // before.
        samples = null;
    }


    private void checkFormat( byte fmt )
    {
        // Accepts the two byte orders, or 1 to 63 only when that codec slot is filled; 0, RAW,
        // ENCODED and empty slots all throw.
        if ( fmt == BIG_ENDIAN || fmt == LITTLE_ENDIAN )
        {
            // ok
        }
        else if ( fmt > 0 && fmt < codecs.length && codecs[fmt] != null )
        {
            // ok
        }
        else
        {
            throw new IllegalArgumentException( "Invalid sampled data format (" + fmt + ")" );
        }
    }


    public int getDataLength()
    {
        // -1 signals that no byte form exists yet, as for a samples-only or marker event.
        if ( data == null )
        {
            return ( -1 );
        }
        else
        {
            return ( data.length );
        }
    }


     /** direct */
    public short[] getSamples()
    {
        // Decodes and caches on first call; the cached array itself is returned, so changes by the
        // caller alter the event. Returns null when there is neither data nor samples, or when the
        // codec slot is empty.
        if ( samples == null && data != null )
        {
            samples = decodeSamples();
        }
        return ( samples );
    }


     /** defensive copy */
    public void setSamples( short[] samples, int length )
    {
        // Copies only the first length samples, throwing IndexOutOfBoundsException if length
        // exceeds the array; the byte form is discarded so getData re-encodes.
        op = AUDIO_SAMPLES;
        this.samples = new short[ length ];
        System.arraycopy( samples, 0, this.samples, 0, length );
        data = null;
        dataFormat = 0;
    }


    public int getSampleLength()
    {
        if ( samples == null )
        {
            // Byte-order data gives the count without decoding, two bytes per sample; codec data
            // returns -1 since its count is known only after decoding, as does an event with no
            // data at all.
            if ( dataFormat == BIG_ENDIAN || dataFormat == LITTLE_ENDIAN )
            {
                return ( data.length / 2 );
            }
            else
            { // codec-encoded data
                return ( -1 );
            }
        }
        else
        {
            return ( samples.length );
        }
    }


    public String toString()
    {
        StringBuffer sb = new StringBuffer();

        sb.append( getClass().getName() );
        sb.append( ": [" );

        switch ( op )
        {
        case AUDIO_SAMPLES:
            sb.append( "AudioSamples" );
            break;
        case AUDIO_BEGIN:
            sb.append( "AudioBegin" );
            break;
        case AUDIO_END:
            sb.append( "AudioEnd" );
            break;
        default:
            sb.append( "**INVALID**" );
            break;
        }

        sb.append( ", " );

        // Shows at most the first 8 values, preferring samples over bytes when both are cached,
        // and adds ... when more remain.
        int i, limit = 8;
        if ( samples != null )
        {
            if ( samples.length < limit )
            {
                limit = samples.length;
            }

            if ( limit > 0 )
            {
                sb.append( ", " + samples.length + "samples = " );
            }
            else
            {
                sb.append( ", no samples." );
            }

            for ( i = 0; i < limit; i++ )
            {
                sb.append( samples[i] );
                sb.append( "," );
            }
            if ( samples.length > limit )
            {
                sb.append( ",..." );
            }
        }
        else if ( data != null )
        {
            if ( data.length < limit )
            {
                limit = data.length;
            }

            if ( limit > 0 )
            {
                sb.append( ", " + data.length + "bytes = " );
            }
            else
            {
                sb.append( ", no data." );
            }

            for ( i = 0; i < limit; i++ )
            {
                sb.append( data[i] );
                sb.append( "," );
            }
            if ( data.length > limit )
            {
                sb.append( ",..." );
            }
        }

        return ( sb.toString() );
    }


    public static void registerCodec( AudioCodec c )
    {
        // The codec's own data format selects its slot in the 64-entry table.
        byte fmt = c.getDataFormat();

        // A second codec for a taken slot is refused before anything is opened.
        if ( codecs[fmt] != null )
        {
            throw new IllegalArgumentException(
                    "Attempt to register multiple codecs with DataFormat=" +
                    fmt + ": (" + c.getName() + "," + codecs[fmt].getName() + ")" );
        }

        // A codec whose decoder fails to open is never stored.
        if ( !c.openDecoder() )
        {
            throw new UnsupportedOperationException( "Unable to initialize " +
                    c.getName() + " audio decoder." );
        }

        codecs[fmt] = c;

        // The encoder is tried only while no transmit codec exists, so the first codec whose
        // encoder opens wins.
        if ( transmitCodec == null )
        {
            if ( c.openEncoder() )
            {
                transmitCodec = c;
            }
        }
    }


    public static String getCodecName( byte fmt )
    {
        // Byte-order and meta formats yield null, as does an empty slot.
        if ( fmt >= 1 && fmt <= 63 )
        {
            return ( codecs[fmt] == null ? null : codecs[fmt].getName() );
        }
        else
        {// raw formats or any other value
            return ( null );
        }
    }


    public static AudioCodec getTransmitCodec()
    {
        return ( transmitCodec );
    }


    /**
     * Resets every registered codec whose decoder is open; encoders are left alone.
     */
    public static void resetDecoders()
    {
        for ( int i = 0; i < codecs.length; i++ )
        {
            if ( codecs[i] != null && codecs[i].isDecoderOpen() )
            {
                codecs[i].resetDecoder();
            }
        }
    }


    public static void resetEncoders()
    {
        // Only the transmit codec's encoder is reset, since that is the only encoder registerCodec
        // opens.
        if ( transmitCodec != null )
        {
            transmitCodec.resetEncoder();
        }
    }

}

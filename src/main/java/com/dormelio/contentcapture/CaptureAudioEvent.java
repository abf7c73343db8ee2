package com.dormelio.contentcapture;

/**
 * An audio event of an audio feed, queued for a subscriber: a packet of coded audio from a
 * talker, or the grant or revoke of a talker's floor.
 */
public class CaptureAudioEvent
{
    private short talkerAddress;
    private byte[] codedAudio;
    private boolean grant;
    private long eventTime;

    public CaptureAudioEvent(short talkerAddress, byte[] codedAudio, long eventTime)
    {
        this.talkerAddress = talkerAddress;
        this.codedAudio = codedAudio;
        this.eventTime = eventTime;
    }

    public CaptureAudioEvent(short talkerAddress, boolean grant, long eventTime)
    {
        this.talkerAddress = talkerAddress;
        this.grant = grant;
        this.eventTime = eventTime;
    }

    public short getTalkerAddress()
    {
        return talkerAddress;
    }

    /**
     * @return the coded audio, or null for a grant or revoke.
     */
    public byte[] getCodedAudio()
    {
        return codedAudio;
    }

    public boolean isGrant()
    {
        return grant;
    }

    public long getEventTime()
    {
        return eventTime;
    }
}

package com.dormelio.engine.command;

/**
 * Sets up the session's teleconference: the numbers participants and moderators call in on, their
 * PINs, and the session's own telephone number or SIP URI with its PIN.
 */
public interface ConfigureTeleconferenceCommand extends Command
{
    void setParticipantNumber(String participantNumber);

    void setParticipantPIN(String participantPIN);

    void setModeratorNumber(String moderatorNumber);

    void setModeratorPIN(String moderatorPIN);

    void setSessionNumberOrSIP(String sessionNumberOrSIP);

    void setSessionPIN(String sessionPIN);
}

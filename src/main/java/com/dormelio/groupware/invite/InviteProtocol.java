package com.dormelio.groupware.invite;

import com.dormelio.jinx.JinxProtocolAdapter;

/**
 * The Invite component's definitions for the different property operations
 * and property update messages that will be exchanged.
 */
public class InviteProtocol
    extends JinxProtocolAdapter
{
    /** Guest invite link property. */
    public static final String GUEST_LINK_PROPERTY = "guestLink";
    /** Session password property. */
    public static final String SESSION_PASSWORD_PROPERTY = "sessionPassword";

    /**
     * Creates and initializes a new instance of InviteProtocol
     *
     */
    public InviteProtocol()
    {
        // Both properties are registered in this constructor, so every InviteProtocol instance
        // defines them under these exact names.
        defineProperty(
                GUEST_LINK_PROPERTY, (byte)1, ""
        );
        // The session password uses the same byte and initial value as the guest link; only the
        // name differs.
        defineProperty(
                SESSION_PASSWORD_PROPERTY, (byte)1, ""
        );
    }
}

package com.dormelio.groupware.invite;

import com.dormelio.util.DebugFlag;

/**
 * Provides debugging flag access for email client invitation support
 * classes.
 */
public class InviteDebug
{
    /** Fake the recipient. */
    public final static DebugFlag FAKE_TO = DebugFlag.get("invite.fakeTo");

    /** Don't include the body. */
    public final static DebugFlag NO_BODY = DebugFlag.get("invite.noBody");

    /** Don't URL encode the invitation parameters. */
    public final static DebugFlag NO_ENCODE = DebugFlag.get("invite.noEncode");

    /** Don't insert newlines into the body. */
    public final static DebugFlag NO_NEWLINES = DebugFlag.get("invite.noNewLines");

    /** Don't include password. */
    public final static DebugFlag NO_PASSWORD = DebugFlag.get("invite.noPassword");

    /** Don't include the subject. */
    public final static DebugFlag NO_SUBJECT = DebugFlag.get("invite.noSubject");

    /** Cause subject to indicate the presence of a test. */
    public final static DebugFlag TEST_SUBJECT = DebugFlag.get("invite.testSubject");
}

/*
 * Reports a failed quiz check as a message key plus one argument, which toString turns into
 * localized text; the same fields can be read from a stream and written back in matching order.
 */
package com.dormelio.groupware.quiz;

import com.dormelio.util.Debug;
import com.dormelio.util.I18n;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Special quiz exception for use to validate quiz integrity.
 */
public class QuizInvalidException extends QuizException {
    //i18n
    private static I18n i18n =
            new I18n(QuizInvalidException.class);
    private String msg;
    private String arg;

    /**
     * A null key or argument becomes empty, so toString never looks up a "null" key.
     */
    public QuizInvalidException(String theMsg, String theArg) {
        this.msg = theMsg == null ? "" : theMsg;
        this.arg = theArg == null ? "" : theArg;
        this.reason = 103;
    }

    /**
     * Reads request, id, key and argument in the order encode writes them; reason comes from the
     * caller's cmd, not the stream.
     */
    public QuizInvalidException(byte cmd, DataInputStream in,
                                boolean close)
            throws IOException {
        this.reason = cmd;
        this.request = in.readByte();
        this.id = in.readLong();
        this.msg = in.readUTF();
        this.arg = in.readUTF();
        if (close)
            in.close();
    }

    public void encode(DataOutputStream out, boolean close) {
        // Write failures are logged here, not thrown to the caller.
        try {
            out.writeByte(this.request);
            out.writeLong(this.id);
            out.writeUTF(this.msg);
            out.writeUTF(this.arg);
            if (close)
                out.close();
        } catch (IOException ex) {
            Debug.exception(this, "encode", ex, true);
        }
    }

    public String getMessage() { return toString(); }

    public String toString()  {
        // The key gets the class-name prefix, so "nullTitle" looks up
        // "QuizInvalidException.nullTitle".
        return i18n.getString("QuizInvalidException."+msg, arg);
    }
}

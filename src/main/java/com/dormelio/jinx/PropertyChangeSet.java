package com.dormelio.jinx;

import com.dormelio.util.Debug;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * A PropertyChangeSet is used to access the low-level property change
 * methods of Jinx.  Property changes are encoded as they come in and
 * sent together on commit.  An object can be used for a single
 * changeset, then thrown away.
 */
public class PropertyChangeSet {
    /**
     * Set to null on commit; a null connection marks the set as used up.
     */
    private Connection connection = null;
    private short destination = -32767;
    private ProtocolBuffer buffer = null;
    private ObjectOutputStream stream = null;

    /**
     * Creates a PropertyChangeSet for a particular connection and destination.
     *
     * @param con The connection to work on.
     * @param dest The destination address.
     */
    protected PropertyChangeSet(Connection con, short dest) {
        connection = con;
        destination = dest;
    }

    /**
     * Encodes a property value change for a property so that it can be sent
     * to the server.
     * 
     * @param scope The scope of the store holding the property.
     * @param owner The address of the owner of the property.
     * @param id The ID of the property to update.
     * @param value The value to store.
     */
    protected void encodeProperty(byte scope, short owner, short id, Serializable value) {
        if (connection == null) {
            throw new IllegalStateException(
                "A PropertyChangeSet cannot be re-used once it has " +
                "been committed.");
        }

        // The buffer and object stream are created on the first property only, so a set with no
        // properties allocates nothing.
        if (stream == null) {
            try {
                buffer = ProtocolBuffer.getInstance();
                stream = new ObjectOutputStream(buffer.addPayload());
            } catch (IOException ex) {
                Debug.exception(this, "EncodeProperty", ex, true);
                buffer = null;
                stream = null;
                connection = null;
            } 
        }

        connection.encodeProperty(stream, scope, owner, id, value);
    }

    /**
     * Sends the encoded property changes.  This changeset cannot be
     * used further after the change is committed.
     */
    public void commit() {
        // A set with no encoded properties sends nothing, but it is still closed for further use.
        if (stream != null) {
            connection.sendProperty(stream, buffer, destination);
        }

        // Cleared after sending, so a later encodeProperty throws IllegalStateException and a
        // second commit does nothing.
        connection = null;
        buffer = null;
        stream = null;
    }
}

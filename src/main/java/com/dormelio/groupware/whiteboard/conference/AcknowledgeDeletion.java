/*
 * Tells peers that a deleted object has been seen, naming the object by its unique id and
 * revision. The sender writes the header, the uid and the revision. The receiver reads them in
 * that order and records the acknowledgement on the participant data of the client the stream came
 * from. streamToString decodes the same bytes for tracing.
 */
package com.dormelio.groupware.whiteboard.conference;

import com.dormelio.groupware.whiteboard.WBUtils;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.comm.AbstractCommContainer;
import com.dormelio.groupware.whiteboard.dataModel.ObjectUID;
import com.dormelio.groupware.whiteboard.dataModel.RegisteredTemplate;
import com.dormelio.util.Debug;

import java.io.IOException;

public class AcknowledgeDeletion extends AbstractCommContainer {
    /**
     * Only the three-argument constructor sets uid and revision; with the context-only
     * constructor, objectToStream writes null and 0.
     */
    private Long uid = null;
    private short revision = 0;

    public AcknowledgeDeletion(WhiteboardContext context) {
        super(context, "_AckDeletion");
    }

    public AcknowledgeDeletion(WhiteboardContext context, Long uid, short revision) {
        this(context);
        this.uid = uid;
        this.revision = revision;
    }

    public RegisteredTemplate streamToObject(WBInputStream istr) throws Exception {
        try {
            super.streamToObject(istr);
            Long uid = ObjectUID.objectUIDFromStream(istr);
            short revision = WBUtils.readShort(istr, "AckDeletion reads revision");
            // Unlike AcknowledgeBlock, the acknowledging client here is the stream originator, not
            // a value carried in the payload.
            ParticipantData data = context.getDataExporter().getParticipantData(istr.getOriginatorId());
            // An unknown originator means the acknowledgement is ignored.
            if (data != null) {
                data.acknowledgeDeletion(uid, revision);
            }
        } catch (IOException ioe) {
            Debug.exception(this, "streamToObject", ioe, true);
        }
        // Null signals that no object results from this message.
        return null;
    }

    public void objectToStream(WBOutputStream ostr) throws Exception {
        super.objectToStream(ostr);
        ObjectUID.objectUIDToStream(uid, ostr);
        ostr.writeShort(revision);
    }

    public String streamToString(WBInputStream istr) {
        StringBuffer buf = new StringBuffer(super.streamToString(istr));
        try {
            Long uid = ObjectUID.objectUIDFromStream(istr);
            short revision = WBUtils.readShort(istr, "AckDeletion reads revision");
            buf.append("Acknowledge Deletion: " + revision + ":" + uid.longValue() + " from clientId: " + istr.getOriginatorId() + "\n");
        } catch (IOException ioe) {
            Debug.exception(this, "streamToString", ioe, true);
            buf.append("\n  Exception: " + ioe.getMessage());
        }
        return buf.toString();
    }
}

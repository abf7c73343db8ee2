/*
 * Carries an acknowledgement that a numbered block was received, sent to a client named by its id.
 * The sender writes the container header, then the block number, then its own client id. The
 * receiver reads the same fields in that order and passes the block number to the data codec of
 * the participant with that id. streamToString reads the same layout to build a readable trace.
 */
package com.dormelio.groupware.whiteboard.conference;

import com.dormelio.groupware.whiteboard.WBUtils;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.comm.AbstractCommContainer;
import com.dormelio.groupware.whiteboard.dataModel.RegisteredTemplate;
import com.dormelio.util.Debug;

import java.io.IOException;

public class AcknowledgeBlock extends AbstractCommContainer {
    /**
     * Stays 0 unless the two-argument constructor sets it; streamToObject reads into a local
     * variable and never changes this field.
     */
    short blockNumber = 0;

    public AcknowledgeBlock(WhiteboardContext context) {
        super(context, "_AckBlock");
    }

    public AcknowledgeBlock(WhiteboardContext context, short blockNumber) {
        this(context);
        this.blockNumber = blockNumber;
    }

    public RegisteredTemplate streamToObject(WBInputStream istr) throws Exception {
        try {
            super.streamToObject(istr);
            short blockNumber = WBUtils.readShort(istr, "AckBlock reads blockNumber");
            // The client id comes from the payload, not from the stream's originator, so it names
            // whoever wrote it in objectToStream.
            Short clientId = new Short(WBUtils.readShort(istr, "AckBlock reads target clientId"));
            ParticipantData data = context.getDataExporter().getParticipantData(clientId);
            // If there is no participant record or no codec, the acknowledgement is dropped
            // without an error.
            if (data != null) {
                DataCodec codec = data.getDataCodec();
                if (codec != null) {
                    codec.acknowledgeBlock(blockNumber);
                }
            }
        } catch (IOException ioe) {
            Debug.exception(this, "streamToObject", ioe, true);
        }
        // Returns null because the message only updates codec state and yields no object.
        return null;
    }

    public void objectToStream(WBOutputStream ostr) throws Exception {
        super.objectToStream(ostr);
        ostr.writeShort(blockNumber);
        // Must match the two reads in streamToObject: the block number first, then the sender's
        // id.
        ostr.writeShort(context.getIDProcessor().getMyId().shortValue());
    }

    public String streamToString(WBInputStream istr) {
        StringBuffer buf = new StringBuffer(super.streamToString(istr));
        try {
            short blockNumber = WBUtils.readShort(istr, "AckBlock reads blockNumber");
            short clientId = WBUtils.readShort(istr, "AckBlock reads clientId");
            buf.append("Acknowledge Negotiated Block: " + blockNumber + " from clientId: " + clientId + "\n");
        } catch (IOException ioe) {
            Debug.exception(this, "streamToString", ioe, true);
            buf.append("\n  Exception: " + ioe.getMessage());
        }
        return buf.toString();
    }
}

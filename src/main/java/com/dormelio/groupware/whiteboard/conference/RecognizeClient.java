/*
 * Carries one client's address, id and name across the whiteboard stream. A sender fills the three
 * fields with bindID and then writes them after the base container's data. A receiver reads them
 * back in the same order and registers the client with the context's ID processor, while
 * streamToString decodes the same layout as text.
 */
package com.dormelio.groupware.whiteboard.conference;

import com.dormelio.groupware.whiteboard.WBUtils;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.comm.AbstractCommContainer;
import com.dormelio.groupware.whiteboard.dataModel.RegisteredTemplate;
import com.dormelio.util.Debug;

import java.io.IOException;

public class RecognizeClient extends AbstractCommContainer
{
    Short clientAddress;
    Short clientId;
    String clientName;

    public RecognizeClient(WhiteboardContext context)
    {
        super(context, "_RecognizeClient");
    }

    /**
     * Must run before objectToStream, which calls shortValue on the two Short fields.
     */
    public void bindID(Short clientAddress, Short clientId, String clientName)
    {
        this.clientAddress = clientAddress;
        this.clientId = clientId;
        this.clientName = clientName;
    }

    /**
     * Layout after the base data: two shorts, then the name in writeUTF form.
     */
    public void objectToStream(WBOutputStream ostr) throws Exception
    {
        super.objectToStream(ostr);
        ostr.writeShort(clientAddress.shortValue());
        ostr.writeShort(clientId.shortValue());
        ostr.writeUTF(clientName);
    }

    /**
     * Reads the values into locals and hands them to addClient, leaving this object's fields
     * untouched; it always returns null.
     */
    public RegisteredTemplate streamToObject(WBInputStream istr) throws Exception
    {
        super.streamToObject(istr);

        Short clientAddress = new Short(
                WBUtils.readShort(istr, "RecognizeClient reads clientAddress"));

        Short clientId = new Short(
                WBUtils.readShort(istr, "RecognizeClient reads clientId"));

        String clientName = WBUtils.readUTF(istr, "RecognizeClient reads clientName");

        context.getIDProcessor().addClient(clientAddress, clientId, clientName);

        return null;
    }

    public String streamToString(WBInputStream istr)
    {
        StringBuffer buf = new StringBuffer(super.streamToString(istr));

        try {
            // The reads follow the order objectToStream writes: address, id, then name.
            short clientAddress = WBUtils.readShort(istr,
                    "RecognizeClient string tests new clientAddress");

            short clientId = WBUtils.readShort(istr,
                    "RecognizeClient string tests old clientId");

            String clientName = WBUtils.readUTF(istr, "RecognizeClient string reads clientName");

            buf.append(" clientAddress=" + clientAddress);
            buf.append(", clientId=" + clientId);
            buf.append(", clientName='" + clientName + "'");
        } catch (IOException ioe) {
            Debug.exception(this, "streamToString", ioe, true);
            buf.append("\n  Exception: " + ioe.getMessage());
        }

        return buf.toString();
    }
}

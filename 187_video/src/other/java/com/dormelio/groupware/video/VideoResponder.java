/*
 * Answers incoming video channel messages for a fresh VideoProtocol. A state query gets a fixed
 * reply, and each data packet that asks for acknowledgement gets VIDEO_DATA_ACK, both sent through
 * the first entry of channels. Other commands are ignored.
 */
package com.dormelio.groupware.video;

import com.dormelio.jinx.Channel;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.DefaultProtocolResponder;

public class VideoResponder extends DefaultProtocolResponder implements
        ChannelDataListener
{
    public VideoResponder()
    {
        super(new VideoProtocol());
        setChannelDataListener(this);
    }

    public void onChannelData(ChannelDataEvent e)
    {
        switch (e.getCommand()) {
        case VideoProtocol.QUERY_STATE:
            Channel channel = (Channel) channels.get(0);
            e = ChannelDataEvent.getInstance(this, (short) 0, (byte) 7);
            channel.onChannelData(e, (byte) 2);
            break;
        // These four cases are exactly the data codes with NEED_ACK_FLAG set, 0x44 to 0x47.
        case VideoProtocol.VIDEO_FRAME_END_NEED_ACK:
        case VideoProtocol.VIDEO_FRAME_NEED_ACK:
        case VideoProtocol.VIDEO_FRAME_MIDDLE_NEED_ACK:
        case VideoProtocol.VIDEO_FRAME_START_NEED_ACK:
            channel = (Channel) channels.get(0);
            e = ChannelDataEvent.getInstance(this, (short) 0,
                    VideoProtocol.VIDEO_DATA_ACK);
            channel.onChannelData(e, (byte) 2);
            break;
        }
    }
}

/*
 * Declares the calls a load-test responder must take: channel data and property change events,
 * floor requests, and the client and channel lists it is given.
 */
package com.dormelio.groupware.audio;

import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ClientList;

import java.beans.PropertyChangeEvent;
import java.util.LinkedList;

public interface LoadTestResponderInterface {
    void onChannelData(ChannelDataEvent e);
    void floorRequest();
    void propertyChange(PropertyChangeEvent evt);
    void setClientList(ClientList list);
    /**
     * The list is a raw LinkedList, so its element type is not checked at compile time.
     */
    void setChannels(LinkedList list);
}

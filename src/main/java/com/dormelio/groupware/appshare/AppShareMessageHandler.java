/*
 * Declares the callbacks through which app-share protocol messages are delivered: one handle
 * method per AppShareMessage subtype, each taking the message object, plus sendMessage for an
 * outbound ChannelDataEvent. The Mouse type is shared by the down, up, drag and click callbacks.
 * An implementation therefore tells those events apart by which method was called, not by the
 * message class.
 */
package com.dormelio.groupware.appshare;

import com.dormelio.jinx.ChannelDataEvent;

/**
 * AppShareMessage handler interface.
 *
 */
public interface AppShareMessageHandler
{
    public void handleStart(AppShareMessage.Start msg);

    public void handleStartAck(AppShareMessage.StartAck msg);

    public void handleStop(AppShareMessage.Stop msg);

    public void handleFront(AppShareMessage.Front msg);

    public void handleFlush(AppShareMessage.Flush msg);

    public void handleFlushAck(AppShareMessage.FlushAck msg);

    public void handleAOIMove(AppShareMessage.AOIMove msg);

    public void handleAOIRemove(AppShareMessage.AOIRemove msg);

    public void handleAOIAdd(AppShareMessage.AOIAdd msg);

    public void handleScreenData(AppShareMessage.ScreenData msg);

    public void handleScreenDataAck(AppShareMessage.ScreenDataAck msg);

    public void handleCursor(AppShareMessage.Cursor msg);

    public void handleControl(AppShareMessage.Control msg);

    public void handleRelease(AppShareMessage.Release msg);

    public void handleRevoke(AppShareMessage.Revoke msg);

    public void handleMouseMove(AppShareMessage.MouseMove msg);

    public void handleMouseDown(AppShareMessage.Mouse msg);

    public void handleMouseUp(AppShareMessage.Mouse msg);

    public void handleMouseDrag(AppShareMessage.Mouse msg);

    public void handleMouseClick(AppShareMessage.Mouse msg);

    public void handleKey(AppShareMessage.Key msg);

    public void handleSubscribe(AppShareMessage.Subscribe msg);

    public void handleStatus(AppShareMessage.Status msg);

    public void handleWindowChange(AppShareMessage.WindowChange msg);

    public void handleCacheChange(AppShareMessage.CacheChange msg);

    /**
     * Takes its own message type, ChangeAck, which is separate from the StartAck, FlushAck and
     * ScreenDataAck types above.
     */
    public void handleChangeAck(AppShareMessage.ChangeAck msg);

    public void handleRemoteStart(AppShareMessage.RemoteStart msg);

    public void handleRemoteReply(AppShareMessage.RemoteReply msg);

    public void handleScrollWheel(AppShareMessage.ScrollWheel msg);

    public void handleRefresh(AppShareMessage.Refresh msg);

    public void handleResolutionChange(AppShareMessage.ResolutionChange msg);

    /**
     * The only member that takes a raw channel event instead of a decoded AppShareMessage, and the
     * only one whose name does not start with handle.
     */
    public void sendMessage(ChannelDataEvent evt);
}

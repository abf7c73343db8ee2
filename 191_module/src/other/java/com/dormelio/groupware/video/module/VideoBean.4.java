/*
 * Reassembles video frames from segmented channel messages, one sender at a time, then decodes
 * them and draws them into display panes. It also reacts to shared client properties that control
 * encoding mode, camera limits and floor ownership. Per-sender reassembly state is kept in the
 * FilmerInf slots and display targets in the ViewInf slots, both guarded by receiveVideoDataLock.
 * State changes go through stateLock; the encoding-mode switch takes stateLock first and
 * receiveVideoDataLock second. Arrival times of main-view frames fill a 30-slot ring that
 * showStats turns into a frame rate. Releasing the floor sends a command byte and arms a watchdog
 * timer, and debug switches can suppress or delay that message.
 */
package com.dormelio.groupware.video.module;
import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.GroupwareDebug;
import com.dormelio.groupware.imps.ImageAcceptAccessibleListener;
import com.dormelio.groupware.video.VideoDebug;
import com.dormelio.groupware.video.VideoFrame;
import com.dormelio.groupware.video.VideoProtocol;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.Preferences;
import com.dormelio.util.log.LogSupport;
import com.google.inject.Singleton;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import javax.swing.JPanel;
import javax.swing.event.ChangeListener;

/**
 * Guice's Singleton scope gives one shared instance per injector, so all channel and property
 * callbacks reach the same reassembly state.
 */
@Singleton
public class VideoBean extends ApplicationBean_Video
    implements ChannelDataListener, ChannelListener,
               ImageAcceptAccessibleListener, PropertyChangeListener,
               ReceiveListener
{
    /**
     * Stays null in the code here and is passed as the key prefix to the preference lookups in
     * showStats.
     */
    private String prefix = null;
    private Preferences preferences;
    private ChairProtocol chairProtocol;

    /**
     * Reassembly state for one sending client. A filmerAddr of -32767 marks an unused slot;
     * receiveVideoData rejects that address as a null sender, so an unused slot never matches an
     * incoming message.
     */
    class FilmerInf
    {
        /**
         * While true, receiveVideoData drops this sender's messages. It is cleared by a non-mode-1
         * message with command bits 0x02 and 0x04 set, or recomputed after each displayed frame.
         */
        volatile boolean awaitingFrameSync;
        long earliestShowTime;
        /**
         * Holds the bytes of the frame being assembled; only the first encodingInLen bytes are
         * valid, and the array grows on demand in receiveVideoData.
         */
        byte[] encodingInBuf;
        int encodingInLen;
        int encodingMode;
        boolean encodingStarted;
        short filmerAddr;
        /**
         * Incremented once per message from this sender and wraps at 256; it only appears as the
         * expected value in the CRC failure log.
         */
        byte seqNum;
        boolean usingCRC;
        VideoFrame videoFrame = new VideoFrame();

        FilmerInf()
        {
            reset();
        }

        /**
         * Runs under receiveVideoDataLock so a reset never interleaves with a message being
         * assembled. The empty buffer is enlarged again by the first message that needs room.
         */
        void reset()
        {
            synchronized (receiveVideoDataLock)
            {
                awaitingFrameSync = false;
                earliestShowTime = 0L;
                encodingInBuf = new byte[0];
                encodingInLen = 0;
                encodingMode = 0;
                encodingStarted = false;
                filmerAddr = -32767;
                seqNum = 0;
                usingCRC = false;
                videoFrame.clear();
            }
        }
    }

    /**
     * Links a display pane to the sender it shows, with -32767 meaning no sender.
     */
    class ViewInf
    {
        short filmerAddr = -32767;
        VideoDisplayPanel viewPane = null;
        JPanel viewPanel = null;

        /**
         * Requires viewPane to be set; the lock keeps the clear from racing with newFrame calls
         * made while a frame is being received.
         */
        void clearViewPane()
        {
            synchronized (receiveVideoDataLock)
            {
                viewPane.clear();
            }
        }
    }

    private volatile boolean cameraIsOpen = false;
    private volatile int captureHeight;
    private volatile int captureWidth;
    private volatile int captureRes;
    private volatile int transmitWidth;
    private volatile int transmitHeight;
    private volatile boolean isMuted = false;
    private volatile boolean isMutedForPreview = false;
    private volatile boolean isSeeking = false;
    private ArrayList<ChangeListener> changeListeners = new ArrayList<>();
    /**
     * Scratch copy of a CRC-checked message, reused across messages and replaced by a larger array
     * when a message exceeds its length.
     */
    private byte[] crcRecvMsgBuf = new byte[500];
    private int eventDropCount = 0;
    private int eventHistCnt = 0;
    /**
     * receiveVideoData reads filmerAddr from every slot, so all nine entries must be constructed
     * before any data arrives.
     */
    private FilmerInf[] filmersInf = new FilmerInf[9];
    private int[] frameIn = new int[0];
    private int frameInCnt = 0;
    /**
     * Ring buffers of arrival time and encoded size for main-view frames, indexed by frameInCnt
     * modulo 30.
     */
    private long[] frameInTime = new long[30];
    private long[] frameInSize = new long[30];
    /**
     * Indexed by direction as passed to showStats: 0 for incoming, 1 for outgoing.
     */
    private long[] nextBandWidthDisplayTime = new long[2];
    private ViewInf mainView = null;
    private VideoModule module = null;
    private short myAddr = -32767;
    private Thread readerThread = null;
    private Object receiveVideoDataLock = new Object();
    private ReceiveQueue recvQ = null;
    /**
     * Starts at 4, the same value propertyChange passes to updateState when the local client does
     * not hold the videoFloor property.
     */
    private int state = 4;
    private Object stateLock = new Object();
    private ViewInf[] viewsInf = new ViewInf[10];
    /**
     * Milliseconds, replaced whenever the videoWatchdogDelay property changes; releaseFloor scales
     * it for its debug variants.
     */
    private int watchdogPeriod = 5000;
    private LightweightTimer watchdogTimer = null;
    /**
     * Effective camera count, kept at 1 whenever encodingMode is not 1 and capped by
     * maxFilmersLimit in the videoMaxTalkers and videoMaxFilmersLimit branches.
     */
    private int maxFilmers = 1;
    private int maxFilmersLimit = 6;
    private int encodingMode = 1;

    /**
     * Only the local client holding the chair may change the count, and only to a value from 1 to
     * 6. The shared property is written only when the value differs, and maxFilmers itself changes
     * later, when propertyChange sees the property event. For example, a moderator asking for 3
     * while maxFilmers is 1 sets videoMaxTalkers to 3 and gets true; asking for the current value
     * also returns true but writes nothing.
     */
    public boolean setMaximumCamerasCmd(int maxCamerasParameter)
    {
        if (maxCamerasParameter < 1 || maxCamerasParameter > 6)
            return (false);

        // A null chair counts as not being moderator, so the call returns false.
        Chair chair = chairProtocol.fetchChair(clients);
        boolean isModerator = chair != null && chair.isMe();
        if (!isModerator)
            return (false);

        if (maxCamerasParameter != maxFilmers)
            clients.setProperty("videoMaxTalkers", new Integer(maxCamerasParameter));

        return (true);
    }

    /**
     * Resets the event history count.
     */
    private void printQueStats()
    {
        if (recvQ != null)
        {
        }
        eventHistCnt = 0;
    }

    /**
     * Called when the value of a client property changes.
     * Change listener for Jinx properties
     *
     * @param event an object encapsulating the change event
     */
    public void propertyChange(PropertyChangeEvent event)
    {
        // Used only by the videoFloor branch, which reacts only when the local client's own
        // property changed.
        short addr = clients.getPropertyOwner(event.getSource());
        String pName = event.getPropertyName();
        if (GroupwareDebug.EVENTS.show())
        {
            LogSupport.message(this, "propertyChange",
                    event.toString() + ": " + pName + "(" + event.getOldValue()
                            + "->" + event.getNewValue() + ")");
        }
        if (pName.equals("chair"))
        {
            // Moderator-focus following is turned on only while the local client holds the chair.
            module.setVideoFollowsModeratorFocusEnabled(chairProtocol.fetchChair(clients).isMe());
        } else if (pName.equals("videoStateMachine"))
        {
            VideoDebug.STATE.setEnabled(clients.getProperty("videoStateMachine", false));
        } else if (pName.equals("videoFloor"))
        {
            if (addr == clients.getMyAddress())
            {
                ClientInfo me = clients.getMyClient();
                // Holding the floor moves the state machine to 3; losing it moves it to 4.
                if (me.getProperty("videoFloor", false))
                    updateState(3, null);
                else
                    updateState(4, null);
            }
        } else if (pName.equals("videoMaxTalkers"))
        {
            // Only mode 1 allows several cameras. For example, videoMaxTalkers 8 with a limit of 6
            // gives 6 in mode 1 and 1 in any other mode.
            maxFilmers = (encodingMode != 1) ? 1
                    : Math.min(clients.getProperty("videoMaxTalkers", 1), maxFilmersLimit);
            layoutWindow();
            refreshButtonState();
        } else if (pName.equals("videoMaxFilmersLimit"))
        {
            // Lowering the limit clamps maxFilmers at once; raising it leaves maxFilmers unchanged
            // until videoMaxTalkers changes.
            maxFilmersLimit = clients.getProperty("videoMaxFilmersLimit", 6);
            if (maxFilmers > maxFilmersLimit)
                maxFilmers = maxFilmersLimit;
            layoutWindow();
            refreshButtonState();
        } else if (pName.equals("encodingMode"))
        {
            // Release the camera and wait for it to close before switching modes
            int newMode = clients.getProperty("encodingMode", 1);
            // Lock order is stateLock then receiveVideoDataLock; other code taking both must keep
            // this order to avoid deadlock.
            synchronized (stateLock)
            {
                synchronized (receiveVideoDataLock)
                {
                    if (cameraIsOpen)
                    {
                        releaseCamera();
                        // Polls every 50 ms for up to 5 seconds; if cameraIsOpen is still true
                        // when time runs out, the mode switches anyway.
                        long maxWaitTime = Platform.currentTimeMillis() + 5000L;
                        while (cameraIsOpen && Platform.currentTimeMillis() < maxWaitTime)
                        {
                            try
                            {
                                Thread.sleep(50L);
                            } catch (InterruptedException ie)
                            {
                                // On interrupt the flag is restored and the method returns with
                                // the old mode, frame size and layout left in place.
                                Thread.currentThread().interrupt();
                                return;
                            }
                        }
                    }
                    encodingMode = newMode;
                    // Capture size depends on both the new mode and the current capture
                    // resolution, so it is recomputed on every mode change.
                    captureWidth = getFrameWidth(encodingMode, captureRes);
                    captureHeight = getFrameHeight(encodingMode, captureRes);
                    if (encodingMode != 1)
                        maxFilmers = 1;
                    else
                        maxFilmers = clients.getProperty("videoMaxTalkers", 1);
                }
            }
            // Layout and button refresh run after both locks are released.
            layoutWindow();
            refreshButtonState();
        } else if (pName.equals("videoWatchdogDelay"))
        {
            watchdogPeriod = clients.getProperty("videoWatchdogDelay", 5000);
        }
    }

    /**
     * Cancels the watchdog timer.
     */
    private void quenchWatchdog()
    {
        // Needs startWatchdog to have created watchdogTimer; the result of cancel only chooses
        // which message is logged.
        if (watchdogTimer.cancel())
            stateMessage("Watchdog timer quenched");
        else
            stateMessage("Unable to quench watchdog timer");
    }

    /**
     * The Jinx method that receives data from the server.
     * Expects segmented data
     *
     * @param event the ChannelDataEvent fired by the channel provider.
     */
    public void receiveVideoData(ChannelDataEvent event)
    {
        int command = event.getCommand() & 0xFF;
        // The acknowledgement goes out before the lock is taken and before any check, so messages
        // that are later dropped are still acknowledged.
        if ((command & 8) != 0)
        {
            stateMessage("Firing VideoProtocol.VIDEO_DATA_ACK");
            fireChannelData((byte) 18);
        }
        // Every return inside the synchronized block calls lockLeave first, keeping this debug
        // enter/leave pairing balanced.
        Debug.lockEnter(this, "receiveVideoData", "receiveVideoDataLock", receiveVideoDataLock);
        synchronized (receiveVideoDataLock)
        {
            short filmerAddr = event.getSourceAddress();
            if (filmerAddr == -32767)
            {
                RuntimeException re =
                        new RuntimeException("Received video data message with null sender address");
                LogSupport.exception(this, "receiveVideoData", re, false);
                Debug.lockLeave(this, "receiveVideoData", "receiveVideoDataLock", receiveVideoDataLock);
                return;
            }

            // Find our filmer info
            FilmerInf filmerInf = null;
            // Linear search over all slots; a sender without a slot has its messages ignored.
            for (int i = 0; i < filmersInf.length; i++)
            {
                if (filmersInf[i].filmerAddr == filmerAddr)
                {
                    filmerInf = filmersInf[i];
                    break;
                }
            }
            if (filmerInf == null)
            {
                // Unexpected filmer -- ignore message
                Debug.lockLeave(this, "receiveVideoData", "receiveVideoDataLock", receiveVideoDataLock);
                return;
            }

            // Do we need to validate message integrity?
            boolean usingCRC = (command & 0x10) != 0;
            // Logs only when a sender switches between checked and unchecked messages, not on
            // every message.
            if (usingCRC != filmerInf.usingCRC)
            {
                filmerInf.usingCRC = usingCRC;

                ClientInfo ci = clients.get(filmerAddr);
                String filmerName = ((ci == null) ? "Unknown" : ci.getDisplayName());
                LogSupport.message("Integrity checking " + (usingCRC ? "enabled" : "disabled") + " for " + filmerName);
            }
            int contentsLen = event.size();
            // Trailer layout, traced for a 100-byte message: the CRC is bytes 98-99, big-endian,
            // computed over bytes 0-97; byte 97 is the sequence number and byte 96 the command
            // copy. contentsLen ends at 96, so the trailer is never copied into the frame.
            if (usingCRC)
            {
                // A message shorter than 4 bytes is only logged; contentsLen stays at full size
                // and the message is processed as payload.
                if (contentsLen < 4)
                {
                    LogSupport.message(this, "receiveVideoData", "Message integrity check info incomplete");
                } else
                {
                    // Grab message info
                    if (crcRecvMsgBuf.length < contentsLen)
                        crcRecvMsgBuf = new byte[contentsLen];
                    event.getBuffer().writeTo(crcRecvMsgBuf, 0, contentsLen);

                    // Check the CRC
                    // Last 2 bytes
                    contentsLen -= 2;
                    int crc1 = ((crcRecvMsgBuf[contentsLen] & 0xFF) << 8) | (crcRecvMsgBuf[contentsLen + 1] & 0xFF);
                    int crc2 = VideoDebug.crc16(crcRecvMsgBuf, 0, contentsLen);

                    // 2 bytes prior
                    contentsLen--;
                    byte seqNum1 = crcRecvMsgBuf[contentsLen];
                    byte seqNum2 = filmerInf.seqNum;
                    contentsLen--;
                    byte cmd1 = crcRecvMsgBuf[contentsLen];
                    byte cmd2 = event.getCommand();

                    // Only a CRC mismatch discards the frame in progress; differences in command
                    // or sequence number are only reported. Later segments are ignored until the
                    // next start segment.
                    if (crc1 != crc2)
                    {
                        LogSupport.message(this, "receiveVideoData", "Message integrity check failed:" + " CRC bad," + " cmd  = "
                                + (cmd1 & 0xFF) + " (expected " + (cmd2 & 0xFF) + ")," + " seqNum = "
                                + (seqNum1 & 0xFF) + " (expected " + (seqNum2 & 0xFF) + ")");
                        filmerInf.encodingStarted = false;
                        filmerInf.encodingInLen = 0;
                    }
                }
            }

            // Count this message against the sequence number.
            filmerInf.seqNum++;

            // command was masked to 8 bits, so the shift yields 0 to 7. Messages in a mode other
            // than the one expected for this sender are dropped without touching eventDropCount.
            int senderMode = command >> 5;
            if (senderMode != filmerInf.encodingMode)
            {
                Debug.lockLeave(this, "receiveVideoData", "receiveVideoDataLock", receiveVideoDataLock);
                return;
            }

            if (filmerInf.encodingMode != 1)
            {
                if ((command & 2) != 0)
                {
                    if ((command & 4) != 0)
                    {
                        // Clear the out-of-sync mark for non-JPEG data
                        filmerInf.awaitingFrameSync = false;
                    }
                }
            }

            // Are we out of sync? If so, we just drop messages until
            // we have been resynchronized. We also drop messages if the
            // receive queue is too large or if we are seeking.
            if (filmerInf.awaitingFrameSync || isSeeking ||
                    (recvQ != null && recvQ.getQueueLength() > 4096))
            {
                if ((recvQ != null && recvQ.getQueueLength() > 4096) || isSeeking)
                    filmerInf.awaitingFrameSync = true;
                eventDropCount++;
                Debug.lockLeave(this, "receiveVideoData", "receiveVideoDataLock", receiveVideoDataLock);
                return;
            }

            // Grow buffer if necessary
            int minBufLen = filmerInf.encodingInLen + contentsLen;
            if (filmerInf.encodingInBuf.length < minBufLen)
            {
                byte[] biggerBuf = new byte[minBufLen];
                System.arraycopy(filmerInf.encodingInBuf, 0, biggerBuf, 0, filmerInf.encodingInBuf.length);
                filmerInf.encodingInBuf = biggerBuf;
            }

            // Kind 2 starts a frame and falls into kind 0, which appends a middle segment; kind 3
            // is a one-segment frame that falls into kind 1, which appends the last segment and
            // completes the frame. Segments arriving before any start are ignored.
            switch (command & 3)
            {
                case 2:
                    filmerInf.encodingInLen = 0;
                    filmerInf.encodingStarted = true;

                case 0:
                    if (filmerInf.encodingStarted)
                    {
                        event.getBuffer().writeTo(filmerInf.encodingInBuf, filmerInf.encodingInLen, contentsLen);
                        filmerInf.encodingInLen += contentsLen;
                    }
                    break;

                case 3:
                    filmerInf.encodingStarted = true;
                    filmerInf.encodingInLen = 0;

                case 1:
                    if (filmerInf.encodingStarted)
                    {
                        filmerInf.encodingStarted = false;

                        event.getBuffer().writeTo(filmerInf.encodingInBuf, filmerInf.encodingInLen, contentsLen);
                        filmerInf.encodingInLen += contentsLen;

                        // Without a view for this sender the assembled frame is discarded, and
                        // awaitingFrameSync is not recomputed.
                        int viewIdx = getViewIndex(filmerAddr);
                        if (viewIdx < 0)
                        {
                            break;
                        }
                        ViewInf viewInf = viewsInf[viewIdx];

                        try
                        {
                            // The old quality is read only so a change can be logged; decoding
                            // errors are logged and processing goes on to display.
                            int oldQuality = filmerInf.videoFrame.getTrueQuality();
                            filmerInf.videoFrame.putEncoding(filmerInf.encodingInBuf, filmerInf.encodingInLen);

                            if (VideoDebug.QUALITY.show())
                            {
                                int newQuality = filmerInf.videoFrame.getTrueQuality();
                                if (newQuality != oldQuality)
                                {
                                    ClientInfo ci = clients.get(filmerAddr);
                                    String filmerName = ((ci == null) ? "Unknown" : ci.getDisplayName());
                                    LogSupport.message("Received quality changed to " +
                                            VideoFrame.getQualityName(newQuality) + " for " + filmerName);
                                }
                            }
                        } catch (Throwable t)
                        {
                            LogSupport.exception(this, "receiveVideoData", t, true);
                        }

                        // These sizes are used as they are for non-mode-1 frames; in mode 1 they
                        // are replaced by the resolution the decoder reports.
                        int frameHeight = getFrameHeight(filmerInf.encodingMode, captureRes);
                        int frameWidth = getFrameWidth(filmerInf.encodingMode, captureRes);
                        // Main-view frames are paced at least 33 ms apart by sleeping while still
                        // holding receiveVideoDataLock. For example, a frame shown at t=1000 sets
                        // the earliest time to 1033, so a frame finished at 1020 waits 13 ms.
                        if (viewInf == mainView)
                        {
                            // If there would be a lag between receipt and
                            // display of this frame, sleep now ...
                            long now = Platform.currentTimeMillis();
                            long readDelay = filmerInf.earliestShowTime - now;
                            if (readDelay > 0)
                            {
                                try
                                {
                                    Thread.sleep(readDelay);
                                } catch (Throwable t)
                                {
                                }
                            }
                            int minDisplayMillis = 33;
                            filmerInf.earliestShowTime = Platform.currentTimeMillis() + minDisplayMillis;

                            // The first frame lands in slot 1; slot 0 is first filled by frame 30.
                            frameInCnt++;
                            int index = frameInCnt % frameInTime.length;
                            frameInTime[index] = Platform.currentTimeMillis();
                            frameInSize[index] = filmerInf.encodingInLen;

                            // Timing is recorded even when preview is muted, so the rate stays
                            // continuous once drawing resumes.
                            if (!isMutedForPreview())
                            {
                                if (filmerInf.encodingMode == 1)
                                {
                                    // One pixel array of 320 x 240 = 76800 ints is shared by all
                                    // views and allocated once.
                                    int maxPixelCnt = 320 * 240;
                                    if (frameIn.length < maxPixelCnt)
                                        frameIn = new int[maxPixelCnt];
                                    int frameRes = filmerInf.videoFrame.getPixels(frameIn);
                                    frameWidth = VideoFrame.getWidth(frameRes);
                                    frameHeight = VideoFrame.getHeight(frameRes);
                                }
                                viewInf.viewPane.newFrame(frameWidth, frameHeight, frameIn);
                                showStats(viewInf, frameInCnt, frameInTime, frameInSize, 0);
                            }
                        } else
                        {
                            if (filmerInf.encodingMode == 1)
                            {
                                int maxPixelCnt = 320 * 240;
                                if (frameIn.length < maxPixelCnt)
                                    frameIn = new int[maxPixelCnt];
                                int frameRes = filmerInf.videoFrame.getPixels(frameIn);
                                frameWidth = VideoFrame.getWidth(frameRes);
                                frameHeight = VideoFrame.getHeight(frameRes);
                            }
                            viewInf.viewPane.newFrame(frameWidth, frameHeight, frameIn);
                        }

                        // Once in sync, we stay in sync until something
                        // happens to make us lose count
                        filmerInf.awaitingFrameSync = isMuted ||
                                (recvQ != null && recvQ.getQueueLength() > 4096) || isSeeking;
                    }
                    break;

                default:
                {
                    String diagnostic = "command = " + VideoProtocol.commandName((byte)command);
                    LogSupport.exception(this, "assembleFrameEncoding", new IllegalArgumentException(diagnostic), false);
                    break;
                }
            }
        }
        Debug.lockLeave(this, "receiveVideoData", "receiveVideoDataLock", receiveVideoDataLock);
    }

    /**
     * Frame rate is the number of intervals over the time span of the ring. With frameCount 10 it
     * uses slots 1 to 10, giving 9000/(t10-t1). With frameCount 45 the newest is slot 15 and the
     * oldest slot 16, giving 29000/(t15-t16). The result is rounded to one decimal place.
     */
    private void showStats(ViewInf viewInf, int frameCount, long[] frameTime, long[] frameSize, int direction)
    {
        // At least 3 frames needed before we can calculate a rate
        if (frameCount >= 3)
        {
            // Transmit size is shown only when the main view shows the local client's own camera.
            boolean showFrameSize = getPreferredShowTransmitSize(prefix, preferences) &&
                    mainView.filmerAddr == myAddr && myAddr != -32767;
            boolean showFrameRate = getPreferredShowFrameRate(prefix, preferences);
            if (showFrameSize || showFrameRate)
            {
                String statString = "";
                if (showFrameSize)
                    statString += transmitWidth + " x " + transmitHeight;
                if (showFrameRate)
                {
                    if (showFrameSize)
                        statString += ", ";
                    int sampSize = frameTime.length;
                    int newest = frameCount % sampSize;
                    int oldest = 1;
                    if (frameCount >= sampSize)
                        oldest = (frameCount + 1) % sampSize;
                    else
                        sampSize = frameCount;
                    float fps = 1000f * (sampSize - 1) / (frameTime[newest] - frameTime[oldest]);
                    statString += ((int)(10 * fps + 0.5)) / 10.0 + " fps";
                }
                viewInf.viewPane.setFrameText(statString);
            } else
            {
                viewInf.viewPane.setFrameText(null);
            }
            long now = Platform.currentTimeMillis();
            boolean showDataRate = false;
            if (showDataRate)
            {
                int sampSize = frameTime.length;
                int newest = frameCount % sampSize;
                int oldest = 1;
                if (frameCount >= sampSize)
                    oldest = (frameCount + 1) % sampSize;
                else
                    sampSize = frameCount;
                long bytes = 0;
                if (oldest < newest)
                {
                    for (int i = oldest; i < newest; i++)
                        bytes += frameSize[i];
                } else
                {
                    for (int i = oldest; i < frameSize.length; i++)
                        bytes += frameSize[i];
                    for (int i = 1; i < oldest; i++)
                        bytes += frameSize[i];
                }
                float bps = bytes / (frameTime[newest] - frameTime[oldest]);
                String statString = "bandwidth " + ((direction == 0) ? "in" : "out") + ": "
                        + ((int)(10 * bps + 0.5)) / 10.0 + " bps";
                LogSupport.message(this, "showStats", statString);
                nextBandWidthDisplayTime[direction] = now + 5000;
            }
        }
    }

    /**
     * Refresh button state to match current settings and state.
     *
     * @see #setState
     */
    private void refreshButtonState()
    {
        Debug.lockEnter(this, "refreshButtonState", "stateLock", stateLock);
        synchronized (stateLock)
        {
            setState(state);
        }
        Debug.lockLeave(this, "refreshButtonState", "stateLock", stateLock);
    }

    /**
     * Perform low-level release of camera.
     */
    private void releaseCamera()
    {
        stateMessage("releasing camera");

        if (readerThread != null && readerThread.isAlive())
        {
            setAwaitingVideoDataAck(false);
            readerThread.interrupt();
        } else
        {
            updateState(17, null);
        }
    }

    /**
     * Perform low-level release of floor.
     */
    private void releaseFloor()
    {
        if (VideoDebug.SUPPRESS_FLOOR_RELEASE.isEnabled())
        {
            startWatchdog(watchdogPeriod);
            stateMessage("Suppressing VideoProtocol.FLOOR_RELEASE");
        } else if (VideoDebug.STALL_FLOOR_RELEASE.isEnabled())
        {
            startWatchdog(watchdogPeriod);
            new LightweightTimer(new Runnable()
            {
                public void run()
                {
                    stateMessage("Firing VideoProtocol.FLOOR_RELEASE");
                    fireChannelData((byte) 2);
                }
            }).scheduleIn(3 * watchdogPeriod);
        } else if (VideoDebug.DELAY_FLOOR_RELEASE.isEnabled())
        {
            startWatchdog(2 * watchdogPeriod);
            new LightweightTimer(new Runnable()
            {
                public void run()
                {
                    stateMessage("Firing VideoProtocol.FLOOR_RELEASE");
                    fireChannelData((byte) 2);
                }
            }).scheduleIn(watchdogPeriod);
        } else
        {
            startWatchdog(watchdogPeriod);
            stateMessage("Firing VideoProtocol.FLOOR_RELEASE");
            fireChannelData((byte) 2);
        }
    }

    /**
     * Removes the change listener from the list of listeners
     */
    public void removeChangeListener(ChangeListener lst)
    {
        Debug.lockEnter(this, "removeChangeListener", "changeListeners", changeListeners);
        synchronized (changeListeners)
        {
            changeListeners.remove(lst);
        }
        Debug.lockLeave(this, "removeChangeListener", "changeListeners", changeListeners);
    }

}

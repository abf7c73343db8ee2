/*
 * Receives and presents a groupware session's video. Channel data events go into a receive queue,
 * and onReceive then routes them by command. Commands below 64 are flow-control, status and
 * view-change messages; commands from 64 up are video data packets. receiveVideoData reassembles
 * each filmer's packets into frame encodings, optionally checking a CRC, sequence number and
 * command trailer. It decodes each encoding into that filmer's VideoFrame and draws the pixels
 * into the view showing that filmer. Per-filmer stream state and pane drawing are guarded by
 * receiveVideoDataLock, and state and view assignment by stateLock, which moveFilmerToMainView
 * takes before receiveVideoDataLock. Shared client properties such as the chair list, the floor
 * and the filmer limits arrive through propertyChange and drive the layout and state again.
 */
package com.dormelio.groupware.video.module;
import com.dormelio.groupware.ApplicationBean;
import com.dormelio.groupware.Chair;
import com.dormelio.groupware.ChairProtocol;
import com.dormelio.groupware.GroupwareDebug;
import com.dormelio.groupware.imps.ImageAcceptAPI;
import com.dormelio.groupware.imps.ImageAcceptAccessibleListener;
import com.dormelio.groupware.video.VideoDebug;
import com.dormelio.groupware.video.VideoFrame;
import com.dormelio.groupware.video.VideoProtocol;
import com.dormelio.gui.ModalDialog;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.ChannelDataListener;
import com.dormelio.jinx.ChannelListener;
import com.dormelio.jinx.ClientEvent;
import com.dormelio.jinx.ClientInfo;
import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.SerializerThread;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Implements the channel, receive-queue, snapshot-access and property listeners, so one object
 * handles network data, shared client properties and access changes for the video module.
 */
public class VideoBean extends ApplicationBean implements ChannelDataListener, ChannelListener, ImageAcceptAccessibleListener, PropertyChangeListener, ReceiveListener
{

    /******************************************************************************* Inner Classes
     ******************************************************************************/

    /**
     * This inner class holds an image frame and associated data about a filmer's video
     * stream.
     */
    class FilmerInf
    {
        /**
         * Decoder for this filmer's stream; putEncoding decodes into it and getPixels copies the
         * picture out, so each filmer keeps its own decoding state.
         */
        VideoFrame videoFrame;

        /**
         * True while incoming video data for this filmer is to be dropped until the stream
         * is synchronized again.
         */
        volatile boolean awaitingFrameSync;

        /**
         * System time when image should be displayed
         */
        long earliestShowTime;
        /**
         * Reassembly buffer for the encoding now arriving, allocated at
         * VideoFrame.getMaxEncodingLength() on the first accepted packet and kept across
         * encodings; a packet that would overflow it discards the whole encoding.
         */
        byte[] encodingInBuf;

        /**
         * Number of bytes of the current encoding already copied into encodingInBuf; set back to 0
         * by every start packet.
         */
        int encodingInLen;

        /**
         * True between a start packet and its end packet; middle and end packets are ignored while
         * it is false, so a stream joined mid-encoding waits for the next start.
         */
        boolean encodingStarted;

        /**
         * Address of the client whose stream this slot carries, or -32767 when the slot is
         * inactive, in which case receiveVideoData drops its packets.
         */
        short filmerAddr;

        /**
         * Sequence number expected by integrity checking of the received stream; see
         * {@link #usingCRC}.
         */
        byte seqNum;

        /**
         * Set to true if incoming packets end with message integrity info: the command
         * byte, a sequence number for the stream and a CRC16 in the last 2 bytes.
         */
        boolean usingCRC;


        /**
         * Creates the decoder once; every other field gets its inactive value through reset.
         */
        FilmerInf()
        {
            videoFrame = new VideoFrame();

            reset();
        }


        /**
         * Returns the slot to its inactive state and clears the decoded frame, under
         * receiveVideoDataLock so receiveVideoData never works on a half-reset slot.
         */
        void reset()
        {
            synchronized (receiveVideoDataLock)
            {
                awaitingFrameSync = false;
                earliestShowTime = 0;
                encodingInBuf = null;
                encodingInLen = 0;
                encodingStarted = false;
                filmerAddr = -32767;
                seqNum = 0;
                usingCRC = false;
                videoFrame.clear();
            }
        }
    }


    /**
     * Stores the state information for each video view available.
     */
    class ViewInf
    {
        /**
         * Address of the filmer shown in this view, or -32767 when it shows nobody;
         * moveFilmerToMainView swaps these values between views.
         */
        short filmerAddr;

        /**
         * Panel that draws decoded frames and the frame-rate caption, and carries the filmer's
         * name as its tooltip.
         */
        VideoDisplayPanel viewPane;

        JPanel viewPanel;


        /**
         * Starts with no filmer and no panels; the panes must be set before clearViewPane or a
         * frame delivery reaches this view.
         */
        ViewInf()
        {
            filmerAddr = -32767;
            viewPane = null;
            viewPanel = null;
        }


        /**
         * Blanks the pane under receiveVideoDataLock so that a frame being drawn by
         * receiveVideoData cannot land halfway through the clear.
         */
        void clearViewPane()
        {
            synchronized (receiveVideoDataLock)
            {
                viewPane.clear();
            }
        }
    }

    /******************************************************************************* Variables
     ******************************************************************************/

    private final I18n i18n = new I18n(this);

    /**
     * Capture resolution code passed to VideoFrame.getWidth and getHeight when the camera is
     * reopened.
     */
    private volatile int captureRes = 1;

    /**
     * Set while a modal error dialog is up, so that the transmit hotkey is ignored.
     */
    private volatile boolean ignoreTransmitHotkey = false;

    /**
     * A flag controlling whether all incoming video is muted. While set, each filmer goes
     * back to awaiting frame sync after a frame has been decoded.
     *
     * @see #isMutedForPreview
     */
    private volatile boolean isMuted = false;

    /**
     * While set, frames received for the main view are not drawn and the frame rate
     * display is not updated.
     */
    private volatile boolean isMutedForPreview = false;

    /**
     * While set, incoming video data is dropped.
     */
    private volatile boolean isSeeking = false;

    /**
     * When set, moveFilmerToMainView moves the selected filmer to view 1 instead of view 0.
     */
    private volatile boolean reservingMainView = false;

    /**
     * When set, a limits request (command 11) is answered with SUSPEND (command 13) after the
     * frame-rate and quality limits.
     */
    private volatile boolean suspended = false;

    /**
     * Runs on the Swing thread after each camera reopen attempt in preferenceChange.
     */
    private Runnable auxTipUpdater = null;

    private Box beanBox = Box.createVerticalBox();

    /**
     * Set false on disconnect and true after connect during the reopen, so after a failure it
     * tells which step was reached.
     */
    private boolean cameraIsConnected = false;

    /**
     * Cleared when the camera is closed and set only after it reopens; preferenceChange reopens
     * the camera only while this is true.
     */
    private boolean cameraIsOpen = false;

    /**
     * Scratch buffer holding the contents of a received message while its integrity info
     * is checked.
     */
    private byte[] crcMsgBuf = new byte[500];

    private String currentCameraHandle = null;

    private String currentCameraName = null;

    /**
     * Counts video packets dropped while awaiting frame sync, while seeking or with a backed-up
     * queue.
     */
    private int eventDropCount = 0;

    /**
     * Set back to 0 by printQueStats.
     */
    private int eventHistCnt = 0;

    /**
     * One stream slot per filmer index; receiveVideoData takes the index from bits 3 and up of the
     * video command, and rejects indexes beyond the last slot.
     */
    private FilmerInf[] filmersInf = new FilmerInf[9];

    /**
     * Follow-me option: while selected, a move to the main view is announced with command 21
     * instead of 20. It is cleared when fewer than two filmers are allowed or another client sends
     * command 22.
     */
    private JCheckBox followMeCheckBox = new JCheckBox();

    /**
     * Pixel buffer shared by all filmers; getPixels fills it before each newFrame call, and it is
     * used only inside receiveVideoData under receiveVideoDataLock.
     */
    private int[] frameIn = new int[76800];

    /**
     * Number of main view frames received; used modulo frameInTime.length as the ring position.
     */
    private int frameInCnt = 0;

    /**
     * Arrival times of received main view frames, used for the frame rate display
     */
    private long[] frameInTime = new long[30];

    /**
     * The view whose frames are paced and may carry a frame-rate caption.
     */
    private ViewInf mainView = null;

    /**
     * Maximum number of simultaneous filmers, from the videoMaxTalkers property, pulled down to
     * maxFilmersLimit when that limit drops below it.
     */
    private int maxFilmers = 1;

    /**
     * Upper bound for maxFilmers from the videoMaxFilmersLimit property; default 6.
     */
    private int maxFilmersLimit = 6;

    /**
     * Frame rate the camera is opened with; read again from preferences on each reopen.
     */
    private int maxFrameRate = 10;

    private VideoModule module = null;

    /**
     * This client's address; state messages naming it produce the local variant of a state event.
     */
    private short myAddr = -32767;

    /**
     * Guards the FilmerInf slots, pane clearing and drawing, frameIn and the frame-rate
     * bookkeeping.
     */
    private Object receiveVideoDataLock = new Object();

    /**
     * Queue that onChannelData feeds; receiveVideoData also reads its length to detect a backlog
     * above 4096 events.
     */
    private ReceiveQueue recvQ = null;

    private SerializerThread serialThread = new SerializerThread("Video Access Thread");

    /**
     * Snapshot access API; while null, the snapshot button stays disabled.
     */
    private ImageAcceptAPI snapshotAPI = null;

    private JButton snapshotBtn = new JButton();

    /**
     * Current state code; refreshButtonState applies it again, and onAccessChange enables
     * snapshots only in states 5, 6, 11 and 15.
     */
    private int state = 4;

    /**
     * Guards state and the filmer-to-view assignment; where both locks are needed it is taken
     * before receiveVideoDataLock.
     */
    private Object stateLock = new Object();

    private VideoSupport videoSupport = null;

    /**
     * Views by index: 0 is the main view target, and 1 takes that role while reservingMainView is
     * set.
     */
    private ViewInf[] viewsInf = new ViewInf[10];

    /**
     * Watchdog delay in milliseconds, default 5000, updated from the videoWatchdogDelay property.
     */
    private int watchdogPeriod = 5000;

    private LightweightTimer watchdogTimer = null;

    /**
     * Shifts the filmer who is in one of the thumbnail views to the main bean view.
     *
     * @param filmerAddr the filmers address
     * @param tellService true if the service should be told about the new main view.
     * @return <code>true</code> if successful, or <code>false</code> if not
     */
    private boolean moveFilmerToMainView(short filmerAddr, boolean tellService)
    {
        boolean moveSucceeded = false;

        // lockEnter and lockLeave bracket the synchronized block, so the early return must call
        // lockLeave as well.
        Debug.lockEnter(this, "moveFilmerToMainView", "stateLock", stateLock);
        synchronized (stateLock)
        {
            // Index 0 is already the main view and a negative index means the filmer has no view,
            // so both return false.
            int oldViewIdx = getViewIndex(filmerAddr);
            if (oldViewIdx < 1)
            {
                Debug.lockLeave(this, "moveFilmerToMainView", "stateLock", stateLock);
                return (moveSucceeded);
            }

            // swap main view with selected thumb-nail view by changing the 
            // filmerAddr & panel
            ViewInf oldViewInf = viewsInf[oldViewIdx];

            int newViewIdx = reservingMainView ? 1 : 0;
            ViewInf newViewInf = viewsInf[newViewIdx];

            // swap displays
            short addr = newViewInf.filmerAddr;
            newViewInf.filmerAddr = oldViewInf.filmerAddr;
            newViewInf.clearViewPane();

            oldViewInf.filmerAddr = addr;
            oldViewInf.clearViewPane();

            // Tooltips follow the swapped addresses; a client that is not in the list clears the
            // tooltip with null.
            ClientInfo ci = clients.get(newViewInf.filmerAddr);
            String filmerName = ci == null ? null : ci.getDisplayName();
            newViewInf.viewPane.setToolTipText(filmerName);

            ci = clients.get(oldViewInf.filmerAddr);
            filmerName = ci == null ? null : ci.getDisplayName();
            oldViewInf.viewPane.setToolTipText(filmerName);

            // tell everyone about the new main video view
            if (tellService)
            {
                // Command 21 announces the move with follow-me on and 20 without it. A received
                // command 20 calls this method with tellService false, so the move is not sent out
                // again.
                byte cmd = followMeCheckBox.isSelected() ? (byte) 21
                        : (byte) 20;

                fireChannelData(cmd, filmerAddr);
            }

            moveSucceeded = true;
        }
        Debug.lockLeave(this, "moveFilmerToMainView", "stateLock", stateLock);

        return (moveSucceeded);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onAccessChange()
    {
        // Snapshots need isAccessible(8) and one of states 11, 15, 6 or 5. Any exception from the
        // API leaves the button disabled, and the finally block applies the result in every case.
        boolean snapshotEnabled = false;

        try
        {
            if (snapshotAPI != null && snapshotAPI.isAccessible(8))
            {
                if (state == 11
                    || state == 15
                    || state == 6
                    || state == 5)
                {
                    snapshotEnabled = true;
                }
            }
        }
        catch (Exception e)
        {
            snapshotEnabled = false;
        }
        finally
        {
            setButtonState("onAccessChange()", snapshotBtn, snapshotEnabled);
        }
    }

    /**
     * {@inheritDoc}
     *
     * @see ChannelListener#onAddClient(ClientEvent)
     */
    @Override
    public void onAddClient(ClientEvent event)
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onChannelData(ChannelDataEvent event)
    {
        // Events are only queued here and processed later through onReceive; without a queue the
        // event is logged and lost.
        if (recvQ == null)
        {
            Debug.error(this, "onChannelData", "No receive queue");
        }
        else
        {
            recvQ.queueEvent(event);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onReceive(ChannelDataEvent event)
    {
        // Masking with 0xff turns the signed command byte into 0..255, so the 64 threshold and the
        // case labels compare correctly.
        int command = event.getCommand() & 0xff;
        byte[] contents = null;

        // commands from 64 up carry video data
        if (command < 64)
        {
            // video flow control messages
            switch (command)
            {
                // Commands 3 and 4 carry a big-endian client address in the first two bytes (bytes
                // 0x01 0x02 give 258). The state event depends on whether it names this client (5
                // or 7) or another (6 or 8), and the whole contents go with it.
                case 3:
                    // first two bytes are the client address
                    contents = event.getContents();
                    short who = (short) ((contents[0] * 256) + (contents[1] & 0xff));
                    if (who == myAddr)
                    {
                        updateState(5, contents);
                    }
                    else
                    {
                        updateState(6, contents);
                    }
                    break;

                case 4:
                    // first two bytes are the client address
                    contents = event.getContents();
                    who = (short) ((contents[0] * 256) + (contents[1] & 0xff));
                    if (who == myAddr)
                    {
                        updateState(7, contents);
                    }
                    else
                    {
                        updateState(8, contents);
                    }
                    break;

                // Commands 14, 17, 15 and 16 set the named client's videoStatus property to 0, 1,
                // 2 and 3 respectively. They are skipped while IGNORE_STATUS_MSGS is on, and an
                // address not in the client list is ignored.
                case 14:

                    if (VideoDebug.IGNORE_STATUS_MSGS.isEnabled())
                    {
                        break;
                    }
                    contents = event.getContents();
                    short clientId = (short) ((contents[0] * 256) + (contents[1] & 0xff));
                    ClientInfo clis = clients.get(clientId);
                    if (clis != null)
                    {
                        clis.setProperty("videoStatus", 0);
                    }
                    break;

                case 17:

                    if (VideoDebug.IGNORE_STATUS_MSGS.isEnabled())
                    {
                        break;
                    }
                    contents = event.getContents();
                    clientId = (short) ((contents[0] * 256) + (contents[1] & 0xff));
                    clis = clients.get(clientId);
                    if (clis != null)
                    {
                        clis.setProperty("videoStatus", 1);
                    }
                    break;

                case 15:

                    if (VideoDebug.IGNORE_STATUS_MSGS.isEnabled())
                    {
                        break;
                    }
                    contents = event.getContents();
                    clientId = (short) ((contents[0] * 256) + (contents[1] & 0xff));
                    clis = clients.get(clientId);
                    if (clis != null)
                    {
                        clis.setProperty("videoStatus", 2);
                    }
                    break;

                case 16:

                    if (VideoDebug.IGNORE_STATUS_MSGS.isEnabled())
                    {
                        break;
                    }
                    contents = event.getContents();
                    clientId = (short) ((contents[0] * 256) + (contents[1] & 0xff));
                    clis = clients.get(clientId);
                    if (clis != null)
                    {
                        clis.setProperty("videoStatus", 3);
                    }
                    break;

                // Another client moved a filmer to the main view; the move is mirrored here
                // without broadcasting it again.
                case 20:

                    contents = event.getContents();
                    short changeToAddr = (short) ((contents[0] * 256) + (contents[1] & 0xff));
                    moveFilmerToMainView(changeToAddr, false);
                    break;

                // Another client announced it, so this client's follow-me selection is dropped;
                // the checkbox is changed on the Swing thread.
                case 22:

                    contents = event.getContents();
                    short client = (short) ((contents[0] * 256) + (contents[1] & 0xff));

                    if (client != myAddr && followMeCheckBox.isSelected())
                    {
                        Debug.swingInvokeLater(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    followMeCheckBox.setSelected(false);
                                }
                            });
                    }
                    break;

                // The video data acknowledgement arrived, so the wait for it is cleared.
                case 18:

                    setAwaitingVideoDataAck(false);
                    break;

                // Every filmer slot stops dropping packets; this needs every entry of filmersInf
                // to be non-null.
                case 23:

                    for (int i = 0; i < filmersInf.length; i++)
                    {
                        filmersInf[i].awaitingFrameSync = false;
                    }
                    break;

                // A request for the current limits: the frame-rate and quality maxima are sent
                // again, followed by SUSPEND while this client is suspended.
                case 11:

                    sendMaximumFrameRate();
                    sendMaximumQuality();

                    if (suspended)
                    {
                        stateMessage("Firing VideoProtocol.SUSPEND");
                        fireChannelData((byte) 13);
                    }
                    break;

                // Unknown control commands are logged with their protocol name and otherwise
                // ignored.
                default:

                    String diagnostic =
                            "command = " + VideoProtocol.commandName((byte) command);
                    Debug.exception(this, "onReceive", new IllegalArgumentException(diagnostic), false);

                    break;
            }
        }
        else
        {
            // do video processing
            receiveVideoData(event);
        }
    }

    /**
     * {@inheritDoc}
     *
     * @see ChannelListener#onRemoveClient(ClientEvent)
     */
    @Override
    public void onRemoveClient(ClientEvent event)
    {
    }

    /**
     * Handle responding to changes in the preferences.
     *
     * @param e the prefrence change event.
     */
    private void preferenceChange(PropertyChangeEvent e)
    {
        // Only the default maximum frame rate preference is acted on, matched by suffix so any
        // prefix qualifies.
        String prop = e.getPropertyName();

        if (prop.endsWith(".defaultMaxFrameRate"))
        {
            // An open camera must be closed and reopened to take the new rate; that runs on
            // serialThread under stateLock.
            if (cameraIsOpen)
            {
                serialThread.invokeLater(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Debug.lockEnter(this, "showFrameRateDialog", "stateLock", stateLock);
                            synchronized (stateLock)
                            {
                                try
                                {
                                    // Steps: close, read the rate again, optionally disconnect and
                                    // reconnect the same camera, then reopen at captureRes. The
                                    // flags change after each step succeeds.
                                    videoSupport.close();
                                    cameraIsOpen = false;

                                    // get the new maximum frame rate from preferences.
                                    maxFrameRate = getPreferredMaxFrameRate(module.getPrefix(), module.getPreferences());

                                    if (disconnectOnClose())
                                    {
                                        videoSupport.disconnect();
                                        cameraIsConnected = false;
                                        videoSupport.connect(currentCameraHandle);
                                        cameraIsConnected = true;
                                    }

                                    videoSupport.open(VideoFrame.getWidth(captureRes), VideoFrame.getHeight(captureRes),
                                                      maxFrameRate);
                                    cameraIsOpen = true;
                                }
                                catch (Throwable t)
                                {
                                    // couldn't reopen the camera
                                    updateState(17, null);
                                    // State event 17 is reported before the dialog, and the
                                    // transmit hotkey is ignored only while the modal dialog is
                                    // showing.
                                    ignoreTransmitHotkey = true;
                                    ModalDialog.showMessageDialog(beanBox,
                                                                  i18n.getString(StringsProperties
                                                                                         .VIDEOBEAN_CANNOTCONNECTMSG,
                                                                                 new Object[]{ currentCameraName,
                                                                                               t.toString() }),
                                                                  i18n.getString(StringsProperties
                                                                                         .VIDEOBEAN_VIDEOERRORTITLE),
                                                                  JOptionPane.ERROR_MESSAGE);
                                    ignoreTransmitHotkey = false;
                                }
                            }

                            Debug.lockLeave(this, "showFrameRateDialog", "stateLock", stateLock);

                            // Runs whether the reopen succeeded or failed.
                            Debug.swingInvokeLater(auxTipUpdater);
                        }
                    });
            }

            // Sent right away even when the camera is closed; when it is open, this may run before
            // the reopen task on serialThread.
            sendMaximumFrameRate();
        }
    }

    /**
     * Sets the number of simultaneous transmitters for the video module. Only the
     * moderator may do this.
     *
     * @param maxCamerasParameter the integer number of simultaneous transmitters for the
     *        video module, in the range 1..6.
     * @return true if successful, or false if not.
     */
    public boolean setMaximumCamerasCmd(int maxCamerasParameter)
    {
        // The range 1..6 is fixed here, independent of the shared videoMaxFilmersLimit property.
        if (maxCamerasParameter < 1 || maxCamerasParameter > 6)
        {
            return false;
        }

        // Only a client that is the chair may change the limit.
        Chair chair = ChairProtocol.getChair(clients);
        boolean isModerator = chair != null && chair.isMe();

        if (!isModerator)
        {
            return (false);
        }

        // An unchanged value is not written again, yet still returns true; maxFilmers itself
        // changes when propertyChange handles videoMaxTalkers.
        if (maxCamerasParameter != maxFilmers)
        {
            clients.setProperty("videoMaxTalkers", new Integer(maxCamerasParameter));
        }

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
     * {@inheritDoc}
     *
     * @see PropertyChangeListener#propertyChange(PropertyChangeEvent)
     */
    @Override
    public void propertyChange(PropertyChangeEvent event)
    {
        // The address of the client whose property changed; only the videoFloor branch uses it.
        short addr = clients.getPropertyOwner(event.getSource());
        String pName = event.getPropertyName();

        if (GroupwareDebug.EVENTS.show())
        {
            Debug.message(this, "propertyChange", event.toString() + ": " + pName +
                                                  "(" + event.getOldValue() + "->" + event.getNewValue() + ")");
        }

        // The layout is rebuilt only when this client enters or leaves the chair list, and a null
        // array counts as not chair. Example: with myAddr 5, old {2} and new {2, 5} give isChair
        // true and wasChair false, so the layout is rebuilt.
        if (pName.equals("chair"))
        {
            boolean isChair = false;
            boolean wasChair = false;
            short[] newChairs = (short[]) event.getNewValue();
            short[] oldChairs = (short[]) event.getOldValue();
            if (newChairs != null)
            {
                for (int i = 0; i < newChairs.length; i++)
                {
                    if (newChairs[i] == myAddr)
                    {
                        isChair = true;
                        break;
                    }
                }
            }

            if (oldChairs != null)
            {
                for (int i = 0; i < oldChairs.length; i++)
                {
                    if (oldChairs[i] == myAddr)
                    {
                        wasChair = true;
                        break;
                    }
                }
            }

            if (isChair != wasChair)
            {
                layoutWindow();
            }

        }
        else if (pName.equals("videoStateMachine"))
        {
            VideoDebug.STATE.setEnabled(clients.getProperty("videoStateMachine", false));
        }
        else if (pName.equals("videoFloor"))
        {
            // Floor changes of other clients are ignored; for this client, gaining the floor gives
            // state event 3 and losing it gives event 4.
            if (addr == clients.getMyAddress())
            {
                ClientInfo me = clients.getMyClient();

                if (me.getProperty("videoFloor", false))
                {
                    updateState(3, null);
                }
                else
                {
                    updateState(4, null);
                }
            }
        }
        else if (pName.equals("videoMaxTalkers"))
        {
            // Defaults to 1 when unset; below two filmers the follow-me option is unchecked.
            maxFilmers = clients.getProperty("videoMaxTalkers", 1);

            if (maxFilmers < 2)
            {
                followMeCheckBox.setSelected(false);
            }

            layoutWindow();
            refreshButtonState();
        }
        else if (pName.equals("videoMaxFilmersLimit"))
        {
            // A lowered limit pulls maxFilmers down to it, e.g. limit 3 with maxFilmers 5 leaves
            // 3; a raised limit does not raise maxFilmers.
            maxFilmersLimit = clients.getProperty("videoMaxFilmersLimit", 6);
            if (maxFilmers > maxFilmersLimit)
            {
                maxFilmers = maxFilmersLimit;
            }

            if (maxFilmers < 2)
            {
                followMeCheckBox.setSelected(false);
            }

            layoutWindow();
            refreshButtonState();
        }
        else if (pName.equals("videoWatchdogDelay"))
        {
            watchdogPeriod = clients.getProperty("videoWatchdogDelay", 5000);
        }
    }

    /**
     * Cancels the watchdog timer.
     */
    private void quenchWatchdog()
    {
        // watchdogTimer must already exist; the result of cancel only chooses the state message.
        if (watchdogTimer.cancel())
        {
            stateMessage("Watchdog timer quenched");
        }
        else
        {
            stateMessage("Unable to quench watchdog timer");
        }
    }

    /**
     * Assembles the video data packets of a filmer's stream into frame encodings, decodes
     * each complete encoding and shows it in the filmer's view.
     *
     * @param event contains video data
     * @see ReceiveQueue
     */
    public void receiveVideoData(ChannelDataEvent event)
    {
        // From here on the unsigned command carries the ack bit (4), the stream index in bits 3
        // and up, the CRC range from 160 up, and the packet kind in the low bits.
        int command = event.getCommand() & 0xff;

        // Bit 4 asks for an acknowledgement. VIDEO_DATA_ACK (18) is sent before any other check,
        // even for a packet dropped later. The bit is then removed so it does not change the index
        // or kind.
        if ((command & 4) != 0)
        {
            command -= 4; // tell the sender they can send more video

            stateMessage("Firing VideoProtocol.VIDEO_DATA_ACK");
            fireChannelData((byte) 18);
        }

        Debug.lockEnter(this, "receiveVideoData", "receiveVideoDataLock",
                        receiveVideoDataLock);
        synchronized (receiveVideoDataLock)
        {
            // CRC commands count from 160 and others from 64, eight commands per stream. Example:
            // 174 becomes 170 without the ack bit, then (170 - 160) >> 3 = 1; plain 75 gives (75 -
            // 64) >> 3 = 1.
            int filmerIdx = (command >= 160
                             ? (command - 160)
                               >> 3 :
                             (command - 64) >> 3);

            // An index past the last slot, e.g. 11 from command 155, is logged and the packet
            // dropped.
            if (filmerIdx < 0 || filmerIdx >= filmersInf.length)
            {
                Debug.message(this, "receiveVideoData", "Video stream index out of range: " + filmerIdx);
                Debug.lockLeave(this, "receiveVideoData", "receiveVideoDataLock",
                                receiveVideoDataLock);
                return;
            }

            FilmerInf filmerInf = filmersInf[filmerIdx];

            short filmerAddr = filmerInf.filmerAddr;

            // A slot with no filmer assigned is inactive and its packets are ignored.
            if (filmerAddr == -32767)
            {
                // stream is inactive, ignore and return
                Debug.lockLeave(this, "receiveVideoData", "receiveVideoDataLock",
                                receiveVideoDataLock);
                return;
            }

            // Commands from 160 up carry an integrity trailer; a switch relative to the filmer's
            // previous packet is logged once.
            boolean usingCRC = command >= 160;

            if (usingCRC != filmerInf.usingCRC)
            {
                filmerInf.usingCRC = usingCRC;

                ClientInfo ci = clients.get(filmerAddr);
                String filmerName = ci == null ? "Unknown" : ci.getDisplayName();
                Debug.message("Integrity checking "
                              + (usingCRC ? "enabled" : "disabled") + " for " + filmerName);
            }

            // Payload length; with a trailer it is cut by 4 below so only the video bytes are
            // copied.
            int contentsLen = event.size();

            if (usingCRC)
            {
                // normalize the command of an integrity-checked message.
                command -= 96;

                // Subtracting 96 above maps the CRC range onto the plain range with the same low
                // bits (170 becomes 74), so the kind switch treats both alike. Fewer than 4 bytes
                // cannot hold the trailer, so no check is made and the full length is kept.
                if (contentsLen < 4)
                {
                    Debug.message(this, "receiveVideoData", "Message integrity check info incomplete");
                }
                else
                {
                    // write the message contents to the buffer
                    if (contentsLen > crcMsgBuf.length)
                    {
                        // The scratch buffer only grows, so its size settles at the largest
                        // message seen.
                        crcMsgBuf = new byte[contentsLen];
                    }
                    // Trailer layout from the end: CRC16 low byte preceded by its high byte, then
                    // the sequence number, then a copy of the raw command. The CRC covers every
                    // byte before it, sequence number and command included.
                    event.getBuffer().writeTo(crcMsgBuf, 0, contentsLen);

                    contentsLen -= 2; // delete 16 bits of CRC;
                    int crc1 = ((crcMsgBuf[contentsLen] & 0xff) << 8)
                               | (crcMsgBuf[contentsLen + 1] & 0xff);
                    int crc2 = VideoDebug.crc16(crcMsgBuf, 0, contentsLen);
                    // The two pre-decrements leave contentsLen at the payload length, 4 less than
                    // the message.
                    byte seqNum1 = crcMsgBuf[--contentsLen];
                    byte seqNum2 = filmerInf.seqNum;
                    byte cmd1 = crcMsgBuf[--contentsLen];
                    byte cmd2 = event.getCommand();

                    // the CRC, the sequence number and the message command must all match
                    if (crc1 != crc2 || seqNum1 != seqNum2 || cmd1 != cmd2)
                    {
                        // On any mismatch the expected sequence number is set to the received one,
                        // so after the increment below the next packet must carry that value plus
                        // one; the packet itself still goes on to assembly.
                        Debug.message(this, "receiveVideoData", "Message integrity check failed: CRC "
                                                                + (crc1 == crc2 ? "OK" : "bad")
                                                                + ", cmd  = " + (cmd1 & 0xff) + " (expected "
                                                                + (cmd2 & 0xff) + "), seqNum = "
                                                                + (seqNum1 & 0xff) + " (expected " + (seqNum2 & 0xff) + ")");
                        // resynchronize the sequence number with the sender.
                        filmerInf.seqNum = seqNum1;
                    }
                }
            }
            // The expected sequence number advances for every packet, with or without a trailer,
            // wrapping as a byte.
            filmerInf.seqNum++;

            // drop packets while awaiting frame sync, while seeking,
            // or while the receive queue is backed up
            if (filmerInf.awaitingFrameSync || isSeeking || recvQ.getQueueLength() > 4096)
            {
                // A backlog over 4096 queued events or seeking puts the stream into frame sync
                // wait, which lasts until command 23 arrives; an existing wait alone just drops
                // the packet.
                if ((recvQ.getQueueLength() > 4096) || isSeeking)
                {
                    filmerInf.awaitingFrameSync = true;
                }
                eventDropCount++;
                Debug.lockLeave(this, "receiveVideoData", "receiveVideoDataLock",
                                receiveVideoDataLock);
                return;
            } // end if

            // Allocated once per slot; reset sets it back to null.
            if (filmerInf.encodingInBuf == null)
            {
                filmerInf.encodingInBuf = new byte[VideoFrame.getMaxEncodingLength()];
            }

            // The low three bits, offset by 64 to match the case labels, pick the packet kind:
            // start, middle, start-and-end, or end of an encoding.
            switch ((command & 7) + 64)
            {
                // A start packet discards any partial encoding, then falls through to append its
                // own payload.
                case 66:
                case 70:
                {
                    // start of new encoding in this filmers stream
                    filmerInf.encodingInLen = 0;
                    filmerInf.encodingStarted = true;
                }

                // allow to fall thru
                case 64:
                case 68:
                {
                    // write data from the message to the frames buffer
                    if (filmerInf.encodingStarted)
                    {
                        // Overflow drops the whole encoding, and later packets are ignored until
                        // the next start packet.
                        if (contentsLen > filmerInf.encodingInBuf.length - filmerInf.encodingInLen)
                        {
                            Debug.message(this, "receiveVideoData", "Encoding exceeds maximum length, discarded");
                            filmerInf.encodingStarted = false;
                            filmerInf.encodingInLen = 0;
                            break;
                        }
                        event.getBuffer().writeTo(filmerInf.encodingInBuf, filmerInf.encodingInLen, contentsLen);
                        filmerInf.encodingInLen += contentsLen;
                    }

                    break;
                }

                // A single-packet encoding starts fresh and falls through to the end handling.
                case 71:
                case 67:
                {
                    // an encoding that starts and ends in this message
                    filmerInf.encodingStarted = true;
                    filmerInf.encodingInLen = 0;
                }

                // Allow to fall thru on purpose
                case 69:
                case 65:
                {
                    // if we haven't got the start of frame, ignore this packet
                    if (!filmerInf.encodingStarted)
                    {
                        break;
                    }

                    // Cleared before the size check, so an overflowing end packet also ends the
                    // encoding.
                    filmerInf.encodingStarted = false; // finished this encoding

                    if (contentsLen > filmerInf.encodingInBuf.length - filmerInf.encodingInLen)
                    {
                        Debug.message(this, "receiveVideoData", "Encoding exceeds maximum length, discarded");
                        filmerInf.encodingInLen = 0;
                        break;
                    }

                    // write data from the message to the frames buffer
                    event.getBuffer().writeTo(filmerInf.encodingInBuf, filmerInf.encodingInLen, contentsLen);
                    filmerInf.encodingInLen += contentsLen;

                    // this is the end of the encoding - decode it and push to array
                    // note that the VideoFrame instance for this filmer is
                    // used to decode the image.
                    int viewIdx = getViewIndex(filmerAddr);

                    // A filmer with a slot but no view is not decoded; its bytes are discarded.
                    if (viewIdx < 0)
                    {
                        // filmer has no view
                        break;
                    }

                    ViewInf viewInf = viewsInf[viewIdx];

                    try
                    {
                        // Decode failures are logged, and drawing below still goes ahead with
                        // whatever the decoder holds.
                        int oldQuality = filmerInf.videoFrame.getTrueQuality();

                        filmerInf.videoFrame.putEncoding(filmerInf.encodingInBuf, filmerInf.encodingInLen);

                        if (VideoDebug.QUALITY.show())
                        {
                            int newQuality = filmerInf.videoFrame.getTrueQuality();

                            if (newQuality != oldQuality)
                            {
                                ClientInfo ci = clients.get(filmerAddr);
                                String filmerName = ci == null ? "Unknown" : ci.getDisplayName();
                                Debug.message("Received quality changed to "
                                              + VideoFrame.getQualityName(newQuality) + " for " + filmerName);
                            }
                        }
                    }
                    catch (Throwable t)
                    {
                        Debug.exception(this, "receiveVideoData", t, true);
                    }

                    // keep frames in the main view shown for a minimum time
                    if (viewInf == mainView)
                    {
                        // Main view frames are spaced at least 33 ms apart: the thread sleeps
                        // until the previous frame's earliestShowTime while holding
                        // receiveVideoDataLock, which caps the main view near 30 frames per
                        // second.
                        long now = Platform.currentTimeMillis();
                        long readDelay = filmerInf.earliestShowTime - now;
                        if (readDelay > 0)
                        {
                            try
                            {
                                Thread.sleep(readDelay);
                            }
                            catch (Throwable t)
                            {
                            }
                        }

                        int minDisplayMillis = 33;
                        filmerInf.earliestShowTime = Platform.currentTimeMillis() + minDisplayMillis;

                        // record the arrival time of this frame for the frame rate display
                        frameInCnt++;
                        // The counter is incremented before storing, so the first frame lands in
                        // slot 1.
                        frameInTime[frameInCnt % frameInTime.length] = Platform.currentTimeMillis();

                        // A preview mute skips drawing and the caption, but the arrival time above
                        // is still recorded.
                        if (!isMutedForPreview)
                        {
                            int frameRes = filmerInf.videoFrame.getPixels(frameIn);

                            viewInf.viewPane.newFrame(VideoFrame.getWidth(frameRes),
                                                      VideoFrame.getHeight(frameRes), frameIn);

                            // The preference is read for every frame, so a change applies from the
                            // next frame.
                            boolean showFrameRate = getPreferredShowFrameRate(module.getPrefix(),
                                                                              module.getPreferences());

                            if (showFrameRate && frameInCnt >= 3)
                            {
                                // Rate = (samples - 1) intervals over the time from oldest to
                                // newest. Before 30 frames the samples are slots 1..frameInCnt;
                                // after that the full ring is used, oldest being the slot after
                                // newest. Example: times 0, 100, 200 ms at frameInCnt 3 give 1000
                                // * 2 / 200 = 10.0 fps; 9.87 shows as (int) (98.7 + 0.5) / 10.0 =
                                // 9.9.
                                int sampSize = frameInTime.length;
                                int newest = frameInCnt % sampSize;
                                int oldest = 1;

                                if (frameInCnt >= sampSize)
                                {
                                    oldest = (frameInCnt + 1) % sampSize;
                                }
                                else
                                {
                                    sampSize = frameInCnt;
                                }

                                float fps = (1000f * (sampSize - 1)) / (frameInTime[newest] - frameInTime[oldest]);

                                viewInf.viewPane.setText((int) (10 * fps + 0.5) / 10.0 + " fps");
                            }
                            else
                            {
                                viewInf.viewPane.setText(null);
                            }
                        }
                    }
                    else
                    {
                        // Thumbnail views get every frame with no pacing, caption or preview mute.
                        int frameRes = filmerInf.videoFrame.getPixels(frameIn);

                        viewInf.viewPane.newFrame(VideoFrame.getWidth(frameRes),
                                                  VideoFrame.getHeight(frameRes), frameIn);
                    }
                    // After each decoded frame the stream goes back to frame sync wait if muted,
                    // backlogged or seeking, and drops packets until command 23.
                    filmerInf.awaitingFrameSync = isMuted || recvQ.getQueueLength() > 4096
                                                  || isSeeking;

                    break;
                }

                // Logged without throwing; the filmer's assembly state is left as it was.
                default:
                    // unknown CMD bits
                    String diagnostic =
                            "command = " + VideoProtocol.commandName((byte) command);
                    Debug.exception(this, "assembleFrameEncoding", new IllegalArgumentException(diagnostic), false);
                    break;
            }

            // end switch
        }
        //end synchronize

        Debug.lockLeave(this, "receiveVideoData", "receiveVideoDataLock", receiveVideoDataLock);
    }

    /**
     * Re-applies the current state so that the buttons reflect it.
     */
    private void refreshButtonState()
    {
        Debug.lockEnter(this, "refreshButtonState", "stateLock", stateLock);
        synchronized (stateLock)
        {
            // setState runs under stateLock so state cannot change between reading and applying
            // it.
            setState(state);
        }
        Debug.lockLeave(this, "refreshButtonState", "stateLock", stateLock);
    }

}

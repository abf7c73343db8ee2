package com.dormelio.groupware.module.contentcapture.mrfclient;

import com.dormelio.contentcapture.ContentCaptureIOPacketUtils;
import com.dormelio.mediastream.MRFAudioControl;
import com.dormelio.mediastream.MRFAudioData;
import com.dormelio.mediastream.MRFClient;
import com.dormelio.mediastream.MRFConditionFeed;
import com.dormelio.mediastream.MRFDuplicateTiles;
import com.dormelio.mediastream.MRFFeed;
import com.dormelio.mediastream.MRFGroup;
import com.dormelio.mediastream.MRFImageControl;
import com.dormelio.mediastream.MRFImageData;
import com.dormelio.mediastream.MRFIndexMark;
import com.dormelio.mediastream.MRFModule;
import com.dormelio.mediastream.MRFRecordingControl;
import com.dormelio.mediastream.MRFSessionName;
import com.dormelio.mediastream.MRFShow;
import com.dormelio.mediastream.MRFTextData;
import com.dormelio.mediastream.MRFile;

import java.awt.Dimension;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

/**
 * Provides a connection to ContentServer so that rawCC stream from the server
 * can be transcribed into the coresponding MRF file on the disk.
 */
public class MRFTranscriber implements BufferListener
{
    /** Bandwidth value that is sent to the server on the startup */
    public static final int DEFAULT_BANDWIDTH = 56000;

    /** Debug flag for the server I/O */
    public static final boolean DEBUG_IO = false;

    /** The length in bytes of the client read buffer. */
    private static final int READ_BUFFER_SIZE = 131072;

    /**
     * Receives each chunk read from the server; start sets it to this transcriber.
     */
    private BufferListener bufferListener = null;

    /** The queue of IO actions to be taken when next handled in the
     * transcriber's main run loop.
     */
    private LinkedList deferQueue = new LinkedList();

    /** List of feeds user wants only to transcribed into MRF file. 
     * All feeds are transcribed if this list is <CODE>null</CODE> or empty. */
    private String[] feeds;

    /** Mapping between feed IDs and the <code>Feed</code> objects 
     *  they represent */
    private HashMap feedIndexMap = new HashMap();

    /** Mapping between feed names and the <code>Feed</code> objects 
     * they represent */
    private HashMap feedNameMap = new HashMap();

    /**
     * Holds the fotoW and fotoH given to the constructor, which are also passed to the MRFile.
     */
    private Dimension forcedOutputSize = new Dimension(0, 0);

    /** The ContentServer address to connect */
    private String host;

    /** Mapping between module names and their module indexes */
    private HashMap moduleNameMap = new HashMap();

    /** The client MRF file. */
    private MRFile mrFile = null;

    /** The <code>DataOutputStream</code> for writing to the MRF. */
    private DataOutputStream mrOutStr = null;

    /** The ContentServer port */
    private int port;

    /**
     * Path of the MRF file, as given to the constructor.
     */
    private String path;
     
    /** The buffer used to read incoming data */
    private ByteBuffer readBuffer = ByteBuffer.allocate(READ_BUFFER_SIZE);

    /** Is the transcriber is currently running */
    private boolean running = false;

    /** Socket to communicate to ContentServer */
    private SocketChannel socketChannel;

    /** Selector to wait on reads and writes of the ContentServer socket */
    private Selector selector;

    private int sequence = 0;

    /**
     * Stores the connection settings and creates the MRF file with the session name, date and
     * forced output size fotoW by fotoH. The selector opens here rather than in start, so queueOp
     * can be called before start runs.
     */
    public MRFTranscriber(String host, String port, String path,
            String sessionName, long date, String[] feeds, int fotoW, int fotoH)
            throws Exception {
        this.host = host;
        // parseInt throws NumberFormatException on a non-numeric port before the MRFile is
        // created.
        this.port = Integer.parseInt(port);
        // Name of MRF file
        this.path = path;
        this.feeds = feeds;
        forcedOutputSize.setSize(fotoW, fotoH);
        mrFile = new MRFile(new File(path), sessionName, date, fotoW, fotoH);

        // Reader for incoming data from the server
        selector = Selector.open();
    }

    public void addBufferListener(BufferListener bl) {
        bufferListener = bl;
    }

    /**
     * Subscribe to the given feed if all feeds are transcribed or the feed
     * is one of the requested feeds.
     * 
     * @param feedName the name of the feed
     * @param key the reference to the SelectionKey for output buffering
     */
    private void addFeed(String feedName, byte feedType, short feedIndex,
            byte[] feedIcon, byte panelMode, short moduleIndex, SelectionKey key)
            throws IOException {

        Feed feed = new Feed(feedName, feedType, feedIndex, feedIcon, panelMode);

        // A null or empty filter subscribes to every feed.
        if (feeds == null || feeds.length <= 0) {
            subscribeToFeed(true, feed, feedIndex, moduleIndex, feedType, key);
        } else {
            for (int i = 0; i < feeds.length; i++) {
                // Requested names are compared against MRFFeed.getFeedsName of the lowercased feed
                // name, and the first match subscribes once. Feeds that match nothing get no map
                // entry and no MRF feed record.
                if (feeds[i]
                        .equals(MRFFeed.getFeedsName(feedName.toLowerCase()))) {
                    subscribeToFeed(true, feed, feedIndex, moduleIndex,
                            feedType, key);
                    return;
                }
            }
        }
    }

    /**
     * Add a module to the list of modules
     * 
     * @param moduleName the name of the Module
     * @param moduleIndex the reference to the assigned module index
     * @param key the reference to the SelectionKey for output buffering
     */
    private void addModule(String moduleName, short moduleIndex, SelectionKey key)
            throws IOException {

        // A later module with the same name replaces the stored index.
        moduleNameMap.put(moduleName, moduleIndex);

        // Write the packet to the MRF file
        MRFModule mrfModule = new MRFModule(moduleName);
        mrFile.writePacket(mrfModule);
    }

    /*
     * Fire the buffer listener if one exists.
     */
    private void fireBufferListener(ByteBuffer buffer, SelectionKey key) {
        if (bufferListener != null) {
            // Each pass marks the start of the next packet so onBuffer can reset to it when that
            // packet is incomplete. The loop stops at the first false, leaving the unread bytes
            // for readChannel to keep.
            do {
                buffer.mark();
            }
            while (bufferListener.onBuffer(buffer, key));
        } else {
            buffer.clear();
        }
    }

    /**
     * Parses one length-prefixed packet and writes its record. Returns true when a packet was
     * consumed, so fireBufferListener calls again. Returns false when no complete packet is left
     * or the connection was dropped.
     */
    public boolean onBuffer(ByteBuffer buffer, SelectionKey key) {

        int type = -1;

        // Three bytes is the least that can start a packet: two length bytes and the type byte.
        // Fewer means the rest has not arrived yet, so rewind to the mark and wait.
        if (buffer.remaining() < 3) {
            buffer.reset();
            return (false);
        }

        // The length field counts its own two bytes
        int len = buffer.getShort() - 2;
        // getShort is signed, so a header of 0x8000 or above reads negative and also ends up here.
        // The largest packet accepted is therefore 32767 - 2 = 32765 bytes, well inside the
        // 131072-byte read buffer.
        if (len < 1) {
            // A packet holds at least its type byte; the stream cannot be
            // resynchronised past a corrupt length, so drop the connection.
            buffer.position(buffer.limit());
            key.cancel();
            try {
                key.channel().close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return (false);
        }
        // For example, a header of 0x0006 gives len 4: the type byte and three payload bytes. If
        // fewer than 4 bytes follow, rewind so the header is read again after the next read.
        if (buffer.remaining() < len) {
            buffer.reset();
            return (false);
        }

        byte[] packet = new byte[len];
        buffer.get(packet);

        // The type byte stays in packet[0], and every handler receives the whole packet including
        // it.
        type = packet[0];

        try {
            switch (type) {
            case 0:
                processAddFeed(packet, key);
                break;

            case 1:
                processRemoveFeed(packet, key);
                break;

            case 23:
                processAddParticipant(packet, key);
                break;
            case 28:
                processAddModule(packet, key);
                break;

            case 24:
                processRemoveParticipantPacket(packet, key);
                break;

            case 9:
                processAudioDataPacket(packet, key);
                break;

            case 21:
                processAudioGrantPacket(packet, key);
                break;

            case 22:
                processAudioRevokePacket(packet, key);
                break;

            case 25:
                processCreateGroupPacket(packet, key);
                break;

            case 26:
                processDeleteGroupPacket(packet, key);
                break;

            case 27:
                processRenameGroupPacket(packet, key);
                break;

            case 10:
                processImageSize(packet, key);
                break;

            case 11:
                processSetFeedVisible(packet, key);
                break;

            case 8:
                processImageDataPacket(packet, key);
                break;

            case 14:
                processDuplicateTiles(packet, key);
                break;

            case 7:
                processTextPacket(packet, key);
                break;

            case 13:
                processRequestRepaint(packet, key);
                break;

            case 30:
                processSessionRecord(packet, key);
                break;

            case 31:
                processIndexMark(packet, key);
                break;

            case 4:
                // Acknowledge packet: answer with an acknowledge-ack
                int ackPN = ContentCaptureIOPacketUtils.getAckNumber(packet);
                // The acknowledge-ack is queued on the same key and goes out on the next writable
                // event.
                this.writeKey(
                        ContentCaptureIOPacketUtils.encodeAcknowledgeAck(ackPN),
                        key);
                break;

            case 29:
                processSessionName(packet, key);
                break;

            case 16:
                processConditionFeed(packet, key);
                break;

            // Unknown types are skipped. The stream stays aligned because the length has already
            // consumed the whole packet.
            default:
                break;
            }
        } catch (Exception e) {
            // A failing handler loses only its own packet; returning true lets parsing go on with
            // the next one.
            e.printStackTrace();
        }

        return (true);
    }

    private void processAddFeed(byte[] packet, SelectionKey key)
            throws IOException {

        String feedName = ContentCaptureIOPacketUtils.getFeedNameFromAdd(packet);
        byte feedType = ContentCaptureIOPacketUtils.getFeedTypeFromAdd(packet);
        short feedIndex = ContentCaptureIOPacketUtils
                .getFeedIndexFromAdd(packet);
        byte panelMode = ContentCaptureIOPacketUtils
                .getFeedPanelModeFromAdd(packet);
        byte[] feedIcon = ContentCaptureIOPacketUtils.getFeedIconFromAdd(packet);
        short moduleIndex = ContentCaptureIOPacketUtils
                .getModuleIndexFromFeedAdd(packet);

        addFeed(feedName, feedType, feedIndex, feedIcon, panelMode, moduleIndex, key);
    }

    private void processAddModule(byte[] packet, SelectionKey key)
            throws IOException {

        String moduleName = ContentCaptureIOPacketUtils
                .getModuleNameFromAdd(packet);
        short moduleIndex = ContentCaptureIOPacketUtils
                .getModuleIndexFromAdd(packet);

        addModule(moduleName, moduleIndex, key);
    }

    private void processAddParticipant(byte[] packet, SelectionKey key)
            throws IOException {

        String name = ContentCaptureIOPacketUtils.getParticipantName(packet);
        short address = ContentCaptureIOPacketUtils
                .getParticipantAddress(packet);
        String desc = ContentCaptureIOPacketUtils
                .getParticipantDisplayName(packet);
        short groupID = ContentCaptureIOPacketUtils.getParticipantGroup(packet);
        long time = ContentCaptureIOPacketUtils.getParticipantTime(packet);
        MRFClient mrfClient = new MRFClient(name, address, desc, groupID, true,
                time);
        mrFile.writePacket(mrfClient);
    }

    private void processAudioDataPacket(byte[] packet, SelectionKey key)
            throws IOException {

        short feedIndex = ContentCaptureIOPacketUtils.getAudioFeedIndex(packet);

        setFrameAudio(feedIndex, packet);
    }

    private void processAudioGrantPacket(byte[] packet, SelectionKey key)
            throws IOException {

        short feedIndex = ContentCaptureIOPacketUtils.getAudioFeedIndex(packet);

        setAudioGrant(feedIndex, packet);
    }

    private void processAudioRevokePacket(byte[] packet, SelectionKey key)
            throws IOException {

        short feedIndex = ContentCaptureIOPacketUtils.getAudioFeedIndex(packet);

        setAudioRevoke(feedIndex, packet);
    }

    private void processConditionFeed(byte[] packet, SelectionKey key)
            throws IOException {
        short feedIndex = ContentCaptureIOPacketUtils
                .getFeedIndexFromConditionFeed(packet);
        byte[] value = ContentCaptureIOPacketUtils.getConditionFeed(packet);
        MRFConditionFeed MRFCond = new MRFConditionFeed(feedIndex, value);
        mrFile.writePacket(MRFCond);
    }

    private void processCreateGroupPacket(byte[] packet, SelectionKey key)
            throws IOException {

        String groupName = ContentCaptureIOPacketUtils.getGroupName(packet);
        short id = ContentCaptureIOPacketUtils.getGroupId(packet);
        long time = ContentCaptureIOPacketUtils.getGroupTime(packet);
        // Group action 1: create
        MRFGroup mrfGroup = new MRFGroup(groupName, id, "", (short) 0,
                (byte) 1, time);
        mrFile.writePacket(mrfGroup);
    }

    private void processDeleteGroupPacket(byte[] packet, SelectionKey key)
            throws IOException {

        // Deletion reads only the id and time, so the names and previous id are written empty and
        // zero.
        short id = ContentCaptureIOPacketUtils.getGroupId(packet);
        long time = ContentCaptureIOPacketUtils.getGroupTime(packet);
        // Group action 2: delete
        MRFGroup mrfGroup = new MRFGroup("", id, "", (short) 0,
                (byte) 2, time);
        mrFile.writePacket(mrfGroup);
    }

    private void processDuplicateTiles(byte[] packet, SelectionKey key)
            throws IOException {

        short feedIndex = ContentCaptureIOPacketUtils
                .getDuplicateTilesFeedIndex(packet);
        short[] listOfTiles = ContentCaptureIOPacketUtils
                .getDuplicateTiles(packet);
        long time = ContentCaptureIOPacketUtils.getDuplicateTilesTime(packet);

        setDuplicateImage(feedIndex, listOfTiles, time);
    }

    private void processImageDataPacket(byte[] packet, SelectionKey key)
            throws IOException {

        short feedIndex = ContentCaptureIOPacketUtils.getImageFeedIndex(packet);
        short tileNumber = ContentCaptureIOPacketUtils.getImageTileNumber(packet);
        final byte compressedData[] = ContentCaptureIOPacketUtils
                .getImageData(packet);
        long time = ContentCaptureIOPacketUtils.getImageTime(packet);
        setFrameImage(feedIndex, tileNumber, compressedData, time, key);
    }

    private void processImageSize(byte[] packet, SelectionKey key)
            throws IOException {
        short feedIndex = ContentCaptureIOPacketUtils.getImageFeedIndex(packet);
        short width = ContentCaptureIOPacketUtils.getImageWidth(packet);
        short height = ContentCaptureIOPacketUtils.getImageHeight(packet);
        long time = ContentCaptureIOPacketUtils.getImageSizeTime(packet);

        setImageSize(feedIndex, width, height, time);
    }

    private void processIndexMark(byte[] packet, SelectionKey key)
            throws IOException {

        String modName = ContentCaptureIOPacketUtils.getIndexModName(packet);
        String kind = ContentCaptureIOPacketUtils.getIndexKind(packet);
        String detail = ContentCaptureIOPacketUtils.getIndexDetail(packet);
        long time = ContentCaptureIOPacketUtils.getIndexTime(packet);

        MRFIndexMark mim = new MRFIndexMark(modName, kind, detail, time);
        mrFile.writePacket(mim);
    }

    private void processRemoveFeed(byte[] packet, SelectionKey key)
            throws IOException {
        String feedName = ContentCaptureIOPacketUtils.getFeedNameFromAdd(packet);
        byte feedType = ContentCaptureIOPacketUtils.getFeedTypeFromAdd(packet);
        removeFeed(feedName, key);
    }

    private void processRemoveParticipantPacket(byte[] packet, SelectionKey key)
            throws IOException {

        short address = ContentCaptureIOPacketUtils
                .getParticipantAddress(packet);
        long time = ContentCaptureIOPacketUtils.getParticipantTime(packet);
        // false marks the participant as leaving. Only the address and time come from the packet,
        // so the name, display name and group are blank.
        MRFClient mrfClient = new MRFClient("", address, "", (short) 0, false,
                time);
        mrFile.writePacket(mrfClient);
    }

    private void processRenameGroupPacket(byte[] packet, SelectionKey key)
            throws IOException {

        String groupName = ContentCaptureIOPacketUtils.getGroupName(packet);
        short id = ContentCaptureIOPacketUtils.getGroupId(packet);
        String prevGroupName = ContentCaptureIOPacketUtils
                .getPrevGroupName(packet);
        short prevID = ContentCaptureIOPacketUtils.getPrevGroupId(packet);
        long time = ContentCaptureIOPacketUtils.getGroupTime(packet);
        // Group action 3: rename
        MRFGroup mrfGroup = new MRFGroup(groupName, id, prevGroupName, prevID,
                (byte) 3, time);
        mrFile.writePacket(mrfGroup);
    }

    private void processRequestRepaint(byte[] packet, SelectionKey key)
            throws IOException {

        long time = ContentCaptureIOPacketUtils.getRepaintTime(packet);
        short feedIndex = ContentCaptureIOPacketUtils
                .getRepaintFeedIndex(packet);
        // Image control 2: repaint
        MRFImageControl mrfc = new MRFImageControl(feedIndex, (short) 0,
                (short) 0, (byte) 2, time);
        mrFile.writePacket(mrfc);
    }

    private void processSessionName(byte[] packet, SelectionKey key)
            throws IOException {

        long time = ContentCaptureIOPacketUtils.getTimeFromSessionName(packet);
        String name = ContentCaptureIOPacketUtils.getNameFromSessionName(packet);

        setSessionName(name, time);
    }

    private void processSessionRecord(byte[] packet, SelectionKey key)
            throws IOException {

        long time = ContentCaptureIOPacketUtils.getTimeFromSessionRecord(packet);
        short recordType = (short)ContentCaptureIOPacketUtils.getSessionRecordType(packet);
        MRFRecordingControl mfcrc = new MRFRecordingControl(
                (recordType == 0), time);
        mrFile.writePacket(mfcrc);
    }

    private void processSetFeedVisible(byte[] packet, SelectionKey key)
            throws IOException {
        short feedIndex = ContentCaptureIOPacketUtils
                .getVisibleFeedIndex(packet);
        boolean isVisible = ContentCaptureIOPacketUtils.getVisibleState(packet);
        long time = ContentCaptureIOPacketUtils.getVisibleTime(packet);

        setFeedVisible(feedIndex, isVisible, time);
    }

    private void processTextPacket(byte[] packet, SelectionKey key)
            throws IOException {

        short feedIndex = ContentCaptureIOPacketUtils.getTextFeedIndex(packet);
        String text = ContentCaptureIOPacketUtils.getText(packet);
        long time = ContentCaptureIOPacketUtils.getTextTime(packet);
        short author = ContentCaptureIOPacketUtils.getAuthor(packet);
        short auth = author;

        if (author == -1) {
            auth = -1;
        } else if (author == -2) {
            auth = -2;
        }

        MRFTextData mrft = new MRFTextData(feedIndex, auth, time, text);
        mrFile.writePacket(mrft);
    }

    /**
     * Queue a generic operation to be performed. This operation will be
     * performed within the client's main run loop, so it must be a short
     * operation to avoid IO delays.
     */
    public void queueOp(Runnable op) {
        // This uses the same monitor as the queue swap in start. The wakeup makes a blocked select
        // return so the op runs without waiting for I/O.
        synchronized (this) {
            deferQueue.add(op);
            selector.wakeup();
        }
    }

    private void readChannel(SelectionKey key) throws IOException {
        SocketChannel channel = (SocketChannel)key.channel();
        // Only a positive count triggers parsing. A read of zero bytes leaves the buffer
        // untouched, and end of stream closes the channel.
        int count = channel.read(readBuffer);
        if (count < 0) {
            channel.close();
            return;
        }
        if (count > 0) {
            // Flip the read buffer in preparation for deserializing it.
            readBuffer.limit(readBuffer.position());
            readBuffer.position(0);

            // Send the result to interested listeners.
            fireBufferListener(readBuffer, key);

            // Compact the read buffer in preparation for another read.
            readBuffer.compact();
            readBuffer.limit(readBuffer.capacity());

        }
    }

    public void removeBufferListener() {
        bufferListener = null;
    }

    private void removeFeed(String feedName, SelectionKey key)
            throws IOException {

        Feed feed;

        synchronized (feedNameMap) {
            // A name that was never subscribed, including one filtered out in addFeed, is ignored.
            feed = (Feed)feedNameMap.get(feedName);
        }

        if (feed != null) {
            // Module index and type are zero because unsubscribing uses only the feed name.
            subscribeToFeed(false, feed, feed.getFeedIndex(), (short)0,
                    (byte)0, key);
        }
    }

    private void sendAudioEvent(short feedIndex, byte[] packet, boolean isGrant)
            throws IOException {

        short talkerAddress = ContentCaptureIOPacketUtils
                .getAudioTalker(packet);
        long time = ContentCaptureIOPacketUtils.getAudioTime(packet);
        MRFAudioControl control = new MRFAudioControl(feedIndex, isGrant,
                talkerAddress, time);
        mrFile.writePacket(control);
    }

    private void setAudioGrant(short feedIndex, byte[] packet)
            throws IOException {
        sendAudioEvent(feedIndex, packet, true);
    }

    private void setAudioRevoke(short feedIndex, byte[] packet)
            throws IOException {
        sendAudioEvent(feedIndex, packet, false);
    }

    private void setDuplicateImage(short feedIndex, short[] tileIndicies,
            long time) throws IOException {

        MRFDuplicateTiles mrfTD;
        mrfTD = new MRFDuplicateTiles(feedIndex, tileIndicies, time);
        mrFile.writePacket(mrfTD);
    }

    private void setFeedVisible(short feedIndex, boolean isVisible, long time)
            throws IOException {
        MRFShow mrfs = new MRFShow(feedIndex, isVisible, time);
        mrFile.writePacket(mrfs);
    }

    private void setFrameAudio(short feedIndex, byte[] packet)
            throws IOException {

        byte[] ecelpPacket = ContentCaptureIOPacketUtils.getAudioData(packet);
        short talkerAddress = ContentCaptureIOPacketUtils
                .getAudioTalker(packet);
        long time = ContentCaptureIOPacketUtils.getAudioTime(packet);
        MRFAudioData audio = new MRFAudioData(feedIndex, ecelpPacket,
                talkerAddress, time);
        mrFile.writePacket(audio);
    }

    private void setFrameImage(short feedIndex, short tileNumber,
            byte[] compressedData, long time, SelectionKey key)
            throws IOException {

        MRFImageData mrfID = new MRFImageData(feedIndex, tileNumber,
                compressedData, time);
        mrFile.writePacket(mrfID);
    }

    private void setImageSize(short feedIndex, short width, short height,
            long time) throws IOException {

        // Image control 1: resize
        MRFImageControl mrfc = new MRFImageControl(feedIndex,
                (short)width, (short)height, (byte) 1, time);
        mrFile.writePacket(mrfc);        
    }

    private void setSessionName(String name, long time) throws IOException {
        MRFSessionName sessionName = new MRFSessionName(time, name);
        mrFile.writePacket(sessionName);
    }

    /**
     * Connect to the ContentServer and transcribe its stream into the MRF
     * file until the connection or the selector is closed.
     *
     * @throws IOException
     */
    public void start() throws IOException {

        int count = 0;

        // The transcriber parses its own stream, and this replaces any listener added before
        // start.
        addBufferListener(this);

        try {
            SocketAddress dest = new InetSocketAddress(host, port);

            // Open the session by connecting to the content server.
            do {
                // Connection is retried once a second until it succeeds. An interrupt during the
                // wait ends start without closing the selector or the MRF file.
                try {
                    socketChannel = SocketChannel.open(dest);
                } catch (IOException e) {
                    synchronized (this) {
                        try {
                            wait(1000);
                        } catch (InterruptedException ie) {
                            return;
                        }
                    }
                }
            } while (socketChannel == null || !socketChannel.isConnected());

            // Send bandwidth of client to the server
            LinkedList sendBufList = new LinkedList();
            // The bandwidth setting is queued first, so it goes out on the first writable event
            // ahead of any subscription.
            byte packet[] = ContentCaptureIOPacketUtils
                    .encodeBandwidthSetting(DEFAULT_BANDWIDTH);
            ByteBuffer buf = ByteBuffer.allocate(packet.length);
            buf.put(packet);
            buf.flip();
            sendBufList.addLast(buf);

            try {
                socketChannel.configureBlocking(false);
                // Registering with write interest and the send list as attachment lets writeKey
                // and writeChannel share the queue for this key.
                socketChannel.register(selector, SelectionKey.OP_READ
                        | SelectionKey.OP_WRITE, sendBufList);
            } catch (ClosedChannelException ex) {
                ex.printStackTrace();
                try {
                    selector.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return;
            }
        } catch (ClosedChannelException ex) {
            ex.printStackTrace();
            try {
                selector.close();
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
            try {
                selector.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return;
        }

        mrOutStr = mrFile.getOutputStream();

        while (true) {

            LinkedList deferQueueLocal;
            Iterator iterator;

            synchronized (this) {
                // The queue is swapped under the lock so ops run without holding it. Ops that
                // queueOp adds meanwhile run on the next pass.
                deferQueueLocal = deferQueue;
                deferQueue = new LinkedList();
            }

            iterator = deferQueueLocal.iterator();
            while (iterator.hasNext()) {
                try {
                    Runnable op = (Runnable)iterator.next();
                    op.run();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // Wait for one of the channels (client) to request a comunication
            try {
                // Blocks until the socket is ready or queueOp calls wakeup. Closing the selector
                // from stop also ends the wait.
                count = selector.select();
            } catch (IOException ex) {
                ex.printStackTrace();
                break;
            }

            // A handler may close the selector or the socket during this pass, so both are checked
            // before each key and again after the loop.
            if (count > 0 && selector.isOpen() && socketChannel.isConnected()) {
                // Get list of selection keys for channels that have i/o ready
                Set selectedKeys = selector.selectedKeys();
                Iterator it = selectedKeys.iterator();
                while (it.hasNext() && selector.isOpen() && socketChannel.isConnected()) {
                    SelectionKey key = (SelectionKey)it.next();
                    if (key.isReadable()) {
                        readChannel(key);
                    }

                    if (key.isValid() && key.isWritable()) {
                        writeChannel(key);
                    }
                    // The selector never clears its selected-key set itself, so a key left in it
                    // would be reported again.
                    it.remove();
                }
            }
            if (!selector.isOpen() || !socketChannel.isConnected()) {
                break;
            }

        }

        // Reached only after the loop breaks; the early returns above do not call stop.
        stop();
    }

    /**
     * Close the selector, the socket and the MRF file.
     */
    public void stop() {
        try {
            selector.close();
        } catch (IOException ex) {
        }

        if (socketChannel != null) {
            try {
                socketChannel.close();
            } catch (IOException ex) {
            }
        }

        // Clearing mrFile means a second stop leaves the file alone, such as the one start makes
        // after stop was called elsewhere.
        if (mrFile != null) {
            mrFile.close();
            mrFile = null;
        }
    }

    /**
     * Subscribe to or unsubscribe from a specific feed.
     *
     * @param sub set to true for subscription, false for unsubscription
     * @param feed the feed
     * @param feedIdx the reference to the assigned feed index
     * @param moduleIndex the reference to the module index to which feed belong
     * @param feedType the reference to the feed type
     * @param key the reference to the SelectionKey for the output buffering
     */
    private void subscribeToFeed(boolean sub, Feed feed, short feedIdx,
            short moduleIndex, byte feedType, SelectionKey key)
            throws IOException {
        byte[] packet;

        if (sub) {
            if (feed.isInitialized()) {
                // Feed is just not visible, re-subscribe to it
                packet = ContentCaptureIOPacketUtils.encodeReSubscribeFeed(feed
                        .getFeedName());
                writeKey(packet, key);
            } else {
                // First subscription
                synchronized (feedNameMap) {
                    // The maps are filled before the subscribe packet is queued, so a later remove
                    // by name finds the feed.
                    feedNameMap.put(feed.getFeedName(), feed);
                    feedIndexMap.put(feed.getShortFeedIndex(), feed);
                }

                // Send subscription packet to ContentServer
                packet = ContentCaptureIOPacketUtils.encodeSubscribeFeed(feed
                        .getFeedName());
                    writeKey(packet, key);

                    /*
                     * Write the MRF_FEED packet to the MRF file
                     */
                    MRFFeed mrfFeed = new MRFFeed(feed.getFeedName(), feedIdx,
                            moduleIndex, feedType);
                    // The feed record reaches the file before the repaint request is even queued,
                    // so any repainted image data for this feed is written after it.
                    mrFile.writePacket(mrfFeed);

                    /*
                     * Request a Repaint of the feed: send a Repaint Request packet
                     * to the server
                     */
                    packet = ContentCaptureIOPacketUtils.encodeRequestRepaint(
                            feedIdx, 1);
                    writeKey(packet, key);
                }
            } else {
                // User has unsubscribed from a feed
                packet = ContentCaptureIOPacketUtils.encodeUnsubscribeFeed(feed
                        .getFeedName());
                writeKey(packet, key);

                // Remove feed from the feed map
                synchronized (feedNameMap) {
                    // Only feedNameMap drops the entry; feedIndexMap keeps the index.
                    feedNameMap.remove(feed.getFeedName());
                }
            }
    }

    /*
     * Write any buffers that can be written without blocking
     */
    private void writeChannel(SelectionKey key) {

        // The list is swapped out before writing. Buffers that writeKey adds afterwards go to the
        // new attachment and are sent on a later writable event.
        LinkedList sendBuffers = (LinkedList)key.attachment();
        // Reset the LinkedList to avoid overwriting by other threads
        key.attach(new LinkedList());

        // Send all buffers to the channel
        ByteBuffer buffer;
        SocketChannel channel = (SocketChannel)key.channel();
        if (sendBuffers != null) {
            while (sendBuffers.size() > 0) {
                buffer = (ByteBuffer)sendBuffers.getFirst();
                if (buffer.hasRemaining()) {
                    try {
                        // A non-blocking write may take only part of the buffer. The head buffer
                        // is dropped only once it has nothing remaining, so packets go out whole
                        // and in order; what is left stays queued, ahead of newer buffers, until the
                        // next writable select.
                        channel.write(buffer);
                        if (buffer.hasRemaining()) {
                            sendBuffers.addAll((LinkedList)key.attachment());
                            key.attach(sendBuffers);
                            key.interestOps(SelectionKey.OP_WRITE
                                    | SelectionKey.OP_READ);
                            return;
                        }
                    } catch (IOException ex) {
                        // Closing the selector is what ends the run loop in start when the channel
                        // has been lost.
                        if (!key.channel().isOpen()) {
                            try {
                                selector.close();
                            } catch (IOException ioe) {
                            }
                            return;
                        }
                        try {
                            key.channel().close();
                        } catch (IOException ioe) {
                        }
                        return;
                    }
                } else {
                    sendBuffers.removeFirst();
                }
            }
        }

        // Nothing more for us to write; turn off the write interest.
        key.interestOps(SelectionKey.OP_READ);
    }

    public void writeKey(byte[] packet, SelectionKey key) {

        // Once the key is cancelled, for example after a corrupt length in onBuffer, packets are
        // dropped without being queued.
        if (key.isValid()) {
            ByteBuffer buf = ByteBuffer.allocate(packet.length);
            buf.put(packet);
            buf.flip();

            // Add to list of pending buffers
            LinkedList sendBuffers = (LinkedList)key.attachment();
            // The attachment must be the LinkedList set up in start; writeChannel replaces it with
            // a new list on each write.
            sendBuffers.addLast(buf);

            // If the selector is not tracking write interest, turn it on.
            if ((key.interestOps() & SelectionKey.OP_WRITE) == 0) {
                // With write interest on, the next select reports the key writable and
                // writeChannel drains the list.
                key.interestOps(SelectionKey.OP_WRITE | SelectionKey.OP_READ);
            }
        }
    }
}

/*
 * Records a live content-capture session into an MRF file by acting as a network client. start()
 * connects to host:port, retrying once a second, sends a bandwidth setting, and then runs a
 * single-threaded selector loop. In that loop readChannel fills a read buffer, onBuffer cuts it
 * into length-prefixed packets and sends each to a process method by its command byte, and most of
 * those methods turn the packet into an MRF record written to mrFile. Replies such as feed
 * subscriptions and acknowledgements are queued as ByteBuffers on the selection key's attached
 * list by writeKey and drained by writeChannel when the socket is writable. Other threads can hand
 * work to the loop with queueOp, and stop() closes the selector, socket and file, which ends the
 * loop.
 */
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
import java.util.Locale;
import java.util.Set;

/**
 * start() installs this object as its own listener, so onBuffer below is the packet parser unless
 * addBufferListener later replaces it; only one listener is held at a time.
 */
public class MRFTranscriber implements BufferListener {

  /**
   * The single listener given each read; removeBufferListener sets it to null, after which
   * fireBufferListener no longer parses incoming data.
   */
  private BufferListener bufferListener = null;
  /**
   * Runnables from queueOp, guarded by synchronizing on this; the loop in start() swaps in a fresh
   * list before running them.
   */
  private LinkedList deferQueue = new LinkedList();
  /**
   * Optional feed-name filter from the constructor; when null or empty, addFeed subscribes to
   * every announced feed.
   */
  private String[] feeds;
  /**
   * Feeds by short index, filled in subscribeToFeed; writes to it happen under the lock on
   * feedNameMap.
   */
  private HashMap feedIndexMap = new HashMap();
  /**
   * Subscribed feeds by name, read by removeFeed to find which feed to unsubscribe; guarded by its
   * own monitor.
   */
  private HashMap feedNameMap = new HashMap();
  /**
   * Set to the width and height passed to the constructor, which are also given to MRFile.
   */
  private Dimension forcedOutputSize = new Dimension(0, 0);
  private String host;
  /**
   * Module name to boxed module index; adding the same name again overwrites the index.
   */
  private HashMap moduleNameMap = new HashMap();
  /**
   * stop() closes it and sets it to null, after which every record write is skipped by the null
   * checks.
   */
  private MRFile mrFile = null;
  private DataOutputStream mrOutStr = null;
  private int port;
  private String path;
  /**
   * The largest frame is 65535 bytes because the length is an unsigned short, so after compacting
   * a leftover partial frame there is still room to read the rest of it.
   */
  private static final int READ_BUFFER_SIZE = 128*1024;
  /**
   * Holds unparsed bytes between reads; between reads its position marks the end of the saved data
   * and its limit is its capacity.
   */
  private ByteBuffer readBuffer = ByteBuffer.allocate(READ_BUFFER_SIZE);

  private boolean running = false;
  private SocketChannel socketChannel;
  private Selector selector;

  /**
   * Sent to the server as the first queued packet after connecting.
   */
  public static final int DEFAULT_BANDWIDTH = 56000;

  private int sequence = 0;
  public static final boolean DEBUG_IO = false;


  /**
   * Parses the port eagerly, so a non-numeric port throws NumberFormatException here, and creates
   * the MRF file before any connection is made. Opening the selector now means queueOp can already
   * wake it before start() runs.
   */
  public MRFTranscriber(String host, String port, String path,
      String sessionName, long date, String[] feeds, int width, int height) throws Exception {
    this.host = host;
    this.port = Integer.parseInt(port);
    this.path = path;
    this.feeds = feeds;

    forcedOutputSize.setSize(width, height);
    mrFile = new MRFile(new File(path), sessionName, date, width, height);

    selector = Selector.open();
  }

  public void addBufferListener(BufferListener bl){
    bufferListener = bl;
  }

  /**
   * Builds the Feed and subscribes to it when there is no filter, or when a filter entry equals
   * MRFFeed.getFeedsName of the lowercased feed name. The break keeps duplicate filter entries
   * from subscribing twice. A feed that matches no entry is neither subscribed nor recorded.
   */
  private void addFeed(String feedName, byte feedType, short feedIndex,
      byte[] icon, byte panelMode, short moduleIndex, SelectionKey key) throws IOException {
    Feed feed = new Feed(feedName, feedType, feedIndex, icon, panelMode);

    if(feeds != null && feeds.length > 0){
      for(int i=0;i<feeds.length;i++){
        // Lowercasing with Locale.ENGLISH keeps the match independent of the JVM default locale;
        // under a Turkish default, for example, 'I' would otherwise become a dotless i.
        if(feeds[i].equals(MRFFeed.getFeedsName(feedName.toLowerCase(Locale.ENGLISH)))){
          subscribeToFeed(true, feed, feedIndex, moduleIndex, feedType, key);
          break;
        }
      }
    }else{
      subscribeToFeed(true, feed, feedIndex, moduleIndex, feedType, key);
    }
  }

  /**
   * Remembers the module index by name and writes an MRFModule record; only the name goes into the
   * record, and the index is kept only in moduleNameMap.
   */
  private void addModule(String moduleName, short moduleIndex, SelectionKey key)
    throws IOException {
    moduleNameMap.put(moduleName, new Short(moduleIndex));

    MRFModule mrfModule = null;
    mrfModule = new MRFModule(moduleName);
    if(mrFile != null){
      mrFile.writePacket(mrfModule);
    }
  }

  /**
   * Hands the buffer to the listener repeatedly, one frame per call, until it returns false for an
   * incomplete or malformed frame. The mark is set before each call so that onBuffer can reset()
   * back to the start of a frame it cannot finish yet.
   */
  private void fireBufferListener(ByteBuffer readBuffer, SelectionKey key) {
    if(bufferListener != null){
      do{
        readBuffer.mark();
      }while(bufferListener.onBuffer(readBuffer, key));
    }else{ //not listening, so clear the senseless data
      readBuffer.clear();
    }
  }

  /**
   * Parses at most one frame: a big-endian unsigned 16-bit length that counts its own two bytes,
   * followed by the packet, whose first byte is the command. Returns true when a frame was
   * consumed, even if its command is unknown or its handler threw. Returns false when the caller
   * must wait for more data or when the remaining bytes were dropped.
   */
  public boolean onBuffer(ByteBuffer buffer, SelectionKey key){
    // Fewer than three bytes cannot hold a length plus a command byte; resetting to the mark keeps
    // those bytes for the next read.
    if(buffer.remaining() < 3){
      buffer.reset();
      return false;
    }

    // Example: header bytes 0x00 0x07 give 7 - 2 = 5 packet bytes, command included; the mask
    // makes a header of 0xFF 0xFF read as 65535 instead of -1.
    int packetLength = (buffer.getShort() & 0xFFFF) - 2;

    // Header values 0, 1 and 2 give lengths of -2, -1 and 0; the frame boundaries can no longer be
    // found, so every buffered byte is skipped.
    if(packetLength < 1){ //malformed length, drop the unframed data
      buffer.position(buffer.limit());
      return false;
    }

    // For a partial frame, reset() moves back before the two length bytes, so the whole frame,
    // header included, is compacted and parsed again after the next read.
    if(buffer.remaining() < packetLength){
      buffer.reset();
      return false;
    }

    byte[] packet = new byte[packetLength];

    buffer.get(packet); //we have a complete packet!

    // A command not listed in the switch is ignored, but its bytes have already been consumed.
    byte command = packet[0];
    try{
      switch(command) {
        case 30: //session record
          processSessionRecord(packet, key);
          break;
        case 29: //session name
          processSessionName(packet, key);
          break;
        //module controls
        case 28: //add module
          processAddModule(packet,key);
          break;
        //participant controls
        case 23: //add participant
          processAddParticipant(packet, key);
          break;
        case 24: //remove participant
          processRemoveParticipantPacket(packet, key);
          break;
        case 21: //audio grant
          processAudioGrantPacket(packet, key);
          break;
        case 22: //audio revoke
          processAudioRevokePacket(packet, key);
          break;
        //group controls
        case 25: //create group
          processCreateGroupPacket(packet, key);
          break;
        case 26: //delete group
          processDeleteGroupPacket(packet, key);
          break;
        case 27: //rename group
          processRenameGroupPacket(packet, key);
          break;
          //feed system controls
        case 0: //add feed
          processAddFeed(packet, key);
          break;
        case 1: //remove feed
          processRemoveFeed(packet, key);
          break;
          //feed controls
        case 13: //request repaint
          processRequestRepaint(packet, key);
          break;
        case 10: //image size
          processImageSize(packet, key);
          break;
        case 8: //image data
          processImageDataPacket(packet, key);
          break;
        case 14: //duplicate tiles
          processDuplicateTiles(packet, key);
          break;
        case 11: //feed visible
          processSetFeedVisible(packet, key);
          break;
        case 16: //condition feed
          processConditionFeed(packet, key);
          break;
        case 7: //text
          processTextPacket(packet,key);
          break;
        case 9: //audio data
          processAudioDataPacket(packet, key);
          break;
        case 4: //request acknowledge
          // An acknowledge request is answered at once by queueing an acknowledge-ack with the
          // same number on this key; nothing is written to the file.
          int ackNumber = ContentCaptureIOPacketUtils.getAckNumber(packet);
          writeKey(ContentCaptureIOPacketUtils.encodeAcknowledgeAck(ackNumber), key);
          break;
        case 31: //index mark
          processIndexMark(packet, key);
          break;
      }
    }catch(Exception e){
      e.printStackTrace();
    }
    return true;
  }

  private void processAddFeed(byte[] packet, SelectionKey key) throws IOException {
    String feedName = ContentCaptureIOPacketUtils.getFeedNameFromAdd(packet);
    byte feedType = ContentCaptureIOPacketUtils.getFeedTypeFromAdd(packet);
    short feedIndex = ContentCaptureIOPacketUtils.getFeedIndexFromAdd(packet);
    byte panelMode = ContentCaptureIOPacketUtils.getFeedPanelModeFromAdd(packet);
    byte[] icon = ContentCaptureIOPacketUtils.getFeedIconFromAdd(packet);
    short moduleIndex = ContentCaptureIOPacketUtils.getModuleIndexFromFeedAdd(packet);
    addFeed(feedName, feedType, feedIndex, icon, panelMode, moduleIndex, key);
  }

  private void processAddModule(byte[] packet, SelectionKey key) throws IOException {
    String moduleName = ContentCaptureIOPacketUtils.getModuleNameFromAdd(packet);
    short moduleIndex = ContentCaptureIOPacketUtils.getModuleIndexFromAdd(packet);
    addModule(moduleName, moduleIndex, key);
  }

  private void processAddParticipant(byte[] packet, SelectionKey key) throws IOException {
    String clientName = ContentCaptureIOPacketUtils.getParticipantName(packet);
    short clientAddress = ContentCaptureIOPacketUtils.getParticipantAddress(packet);
    String displayName = ContentCaptureIOPacketUtils.getParticipantDisplayName(packet);
    short clientGroup = ContentCaptureIOPacketUtils.getParticipantGroup(packet);
    long time = ContentCaptureIOPacketUtils.getParticipantTime(packet);
    MRFClient mrfClient = new MRFClient(clientName, clientAddress, displayName,
        clientGroup, true, time);
    if(mrFile != null){
      mrFile.writePacket(mrfClient);
    }
  }

  private void processAudioDataPacket(byte[] packet, SelectionKey key) throws IOException {
    short feedIndex = ContentCaptureIOPacketUtils.getAudioFeedIndex(packet);
    setFrameAudio(feedIndex, packet);
  }

  private void processAudioGrantPacket(byte[] packet, SelectionKey key) throws IOException {
    short feedIndex = ContentCaptureIOPacketUtils.getAudioFeedIndex(packet);
    setAudioGrant(feedIndex,packet);
  }

  private void processAudioRevokePacket(byte[] packet, SelectionKey key) throws IOException {
    short feedIndex = ContentCaptureIOPacketUtils.getAudioFeedIndex(packet);
    setAudioRevoke(feedIndex, packet);
  }

  private void processConditionFeed(byte[] packet, SelectionKey key) throws IOException {
    short feedIndex = ContentCaptureIOPacketUtils.getFeedIndexFromConditionFeed(packet);
    byte[] data = ContentCaptureIOPacketUtils.getConditionFeed(packet);

    MRFConditionFeed mrfCond = new MRFConditionFeed(feedIndex, data);
    if(mrFile != null){
      mrFile.writePacket(mrfCond);
    }
  }

  private void processCreateGroupPacket(byte[] packet, SelectionKey key) throws IOException {
    String groupName = ContentCaptureIOPacketUtils.getGroupName(packet);
    short groupId = ContentCaptureIOPacketUtils.getGroupId(packet);
    long time = ContentCaptureIOPacketUtils.getGroupTime(packet);
    // Create records carry an empty previous name and a previous id of 0; only rename fills those
    // fields.
    MRFGroup mrfGroup = new MRFGroup(groupName, groupId, "", (short)0, MRFGroup.CREATE, time);
    if(mrFile != null){
      mrFile.writePacket(mrfGroup);
    }
  }

  private void processDeleteGroupPacket(byte[] packet, SelectionKey key) throws IOException {
    short groupId = ContentCaptureIOPacketUtils.getGroupId(packet);
    long time = ContentCaptureIOPacketUtils.getGroupTime(packet);
    // Delete records keep only the id and time; both names are empty and the previous id is 0.
    MRFGroup mrfGroup = new MRFGroup("", groupId, "", (short)0, MRFGroup.DELETE, time);
    if(mrFile != null){
      mrFile.writePacket(mrfGroup);
    }
  }

  private void processDuplicateTiles(byte[] packet, SelectionKey key) throws IOException {
    short feedIndex = ContentCaptureIOPacketUtils.getDuplicateTilesFeedIndex(packet);
    short[] tileList = ContentCaptureIOPacketUtils.getDuplicateTiles(packet);
    long time = ContentCaptureIOPacketUtils.getDuplicateTilesTime(packet);
    setDuplicateImage(feedIndex, tileList, time);
  }

  private void processImageDataPacket(byte[] packet, SelectionKey key) throws IOException {
    short feedIndex = ContentCaptureIOPacketUtils.getImageFeedIndex(packet);
    short tileNumber = ContentCaptureIOPacketUtils.getImageTileNumber(packet);
    byte[] compressed = ContentCaptureIOPacketUtils.getImageData(packet);
    long time = ContentCaptureIOPacketUtils.getImageTime(packet);
    setFrameImage(feedIndex, tileNumber, compressed, time, key);
  }

  private void processImageSize(byte[] packet, SelectionKey key) throws IOException {
    short feedIndex = ContentCaptureIOPacketUtils.getImageFeedIndex(packet);
    short width = ContentCaptureIOPacketUtils.getImageWidth(packet);
    short height = ContentCaptureIOPacketUtils.getImageHeight(packet);
    long time = ContentCaptureIOPacketUtils.getImageSizeTime(packet);
    setImageSize(feedIndex, width, height, time);
  }

  private void processIndexMark(byte[] packet, SelectionKey key) throws IOException {
    String modName = ContentCaptureIOPacketUtils.getIndexModName(packet);
    String kind = ContentCaptureIOPacketUtils.getIndexKind(packet);
    String detail = ContentCaptureIOPacketUtils.getIndexDetail(packet);
    long time = ContentCaptureIOPacketUtils.getIndexTime(packet);

    MRFIndexMark mim = new MRFIndexMark(modName, kind, detail, time);

    if(mrFile != null){
      mrFile.writePacket(mim);
    }
  }

  /**
   * Unsubscribes by name and writes nothing to the file; removeFeed ignores a name that was never
   * subscribed.
   */
  private void processRemoveFeed(byte[] packet, SelectionKey key) throws IOException {
    String feedName = ContentCaptureIOPacketUtils.getFeedNameFromAdd(packet);
    ContentCaptureIOPacketUtils.getFeedTypeFromAdd(packet);
    removeFeed(feedName, key);
  }

  private void processRemoveParticipantPacket(byte[] packet, SelectionKey key) throws IOException {
    short clientAddress = ContentCaptureIOPacketUtils.getParticipantAddress(packet);
    long time = ContentCaptureIOPacketUtils.getParticipantTime(packet);
    // Removal records keep only the address and time: name and display name are empty, group is 0,
    // and MRFClient gets false where processAddParticipant passes true.
    MRFClient mrfClient = new MRFClient("", clientAddress, "", (short)0, false, time);
    if(mrFile != null){
      mrFile.writePacket(mrfClient);
    }
  }

  private void processRenameGroupPacket(byte[] packet, SelectionKey key) throws IOException {
    String groupName = ContentCaptureIOPacketUtils.getGroupName(packet);
    short groupId = ContentCaptureIOPacketUtils.getGroupId(packet);
    String prevGroupName = ContentCaptureIOPacketUtils.getPrevGroupName(packet);
    short prevGroupId = ContentCaptureIOPacketUtils.getPrevGroupId(packet);
    long time = ContentCaptureIOPacketUtils.getGroupTime(packet);
    // Rename records are the only group records that carry both the new and the previous name and
    // id.
    MRFGroup mrfGroup = new MRFGroup(groupName, groupId, prevGroupName, prevGroupId,
        MRFGroup.RENAME, time);
    if(mrFile != null){
      mrFile.writePacket(mrfGroup);
    }
  }

  private void processRequestRepaint(byte[] packet, SelectionKey key) throws IOException {
    long time = ContentCaptureIOPacketUtils.getRepaintTime(packet);
    short feedIndex = ContentCaptureIOPacketUtils.getRepaintFeedIndex(packet);

    // A repaint request is recorded as an image control with width and height of 0.
    MRFImageControl mrfc = new MRFImageControl(feedIndex, (short)0, (short)0, MRFGroup.DELETE, time);

    if(mrFile != null){
      mrFile.writePacket(mrfc);
    }
  }

  private void processSessionName(byte[] packet, SelectionKey key) throws IOException {
    long time = ContentCaptureIOPacketUtils.getTimeFromSessionName(packet);
    String name = ContentCaptureIOPacketUtils.getNameFromSessionName(packet);
    setSessionName(name, time);
  }

  private void processSessionRecord(byte[] packet, SelectionKey key) throws IOException {
    long time = ContentCaptureIOPacketUtils.getTimeFromSessionRecord(packet);
    short recordType = (short)ContentCaptureIOPacketUtils.getSessionRecordType(packet);

    // A record type of 0 becomes true in the MRFRecordingControl, and any other value becomes
    // false.
    MRFRecordingControl mfcrc = new MRFRecordingControl(recordType == 0, time);

    if(mrFile != null){
      mrFile.writePacket(mfcrc);
    }
  }

  private void processSetFeedVisible(byte[] packet, SelectionKey key) throws IOException {
    short feedIndex = ContentCaptureIOPacketUtils.getVisibleFeedIndex(packet);
    boolean visible = ContentCaptureIOPacketUtils.getVisibleState(packet);
    long time = ContentCaptureIOPacketUtils.getVisibleTime(packet);

    setFeedVisible(feedIndex, visible, time);
  }

  private void processTextPacket(byte[] packet, SelectionKey key) throws IOException {
    short feedIndex = ContentCaptureIOPacketUtils.getTextFeedIndex(packet);
    String text = ContentCaptureIOPacketUtils.getText(packet);
    long time = ContentCaptureIOPacketUtils.getTextTime(packet);
    short author = ContentCaptureIOPacketUtils.getAuthor(packet);
    short auth = author;

    if(author == -1) { // 0xFFFF read as a signed short
      auth = -1;
    }else if(author == -2){
      auth = -2;
    }

    MRFTextData mrft = new MRFTextData(feedIndex, auth, time, text);

    if(mrFile != null){
      mrFile.writePacket(mrft);
    }
  }

  /**
   * Can be called from any thread; the runnable runs on the thread inside start() before its next
   * select, and wakeup() makes a blocked select return so that happens promptly. If the selector
   * is not selecting, the wakeup makes the next select return at once.
   */
  public void queueOp(Runnable runnable){
    synchronized(this){
      deferQueue.add(runnable);
      selector.wakeup();
    }
  }

  /**
   * Appends to any leftover bytes at the buffer's position, then flips by hand (limit to position,
   * position to 0) so the listener sees saved plus new bytes. compact() then moves the unparsed
   * tail to the front; for example, with 100 bytes buffered and 90 parsed, the 10 left move to
   * index 0 and the next read continues at position 10. A read of 0 bytes changes nothing.
   */
  private void readChannel(SelectionKey key) throws IOException {
    SocketChannel ch = (SocketChannel)key.channel();
    int numRead;

    numRead = ch.read(readBuffer);
    if(numRead > 0 ) {
      readBuffer.limit(readBuffer.position());
      readBuffer.position(0);
      fireBufferListener(readBuffer, key);
      readBuffer.compact();
      readBuffer.limit(readBuffer.capacity());
    }else if(numRead < 0){ //the server has closed the connection
      // Closing the channel also cancels its key, so the key.isValid() check in start() skips
      // writeChannel for it.
      ch.close();
    }
  }

  public void removeBufferListener(){
    bufferListener = null;
  }

  /**
   * Acts only on a feed that subscribeToFeed registered under this name; module index and type are
   * passed as 0 because the unsubscribe branch does not use them.
   */
  private void removeFeed(String feedName, SelectionKey key) throws IOException {
    Feed feed = null;
    synchronized(feedNameMap) {
      feed = (Feed)feedNameMap.get(feedName);
    }
    if(feed != null) {
      subscribeToFeed(false, feed, feed.getFeedIndex(), (short)0, (byte)0, key);
    }
  }

  /**
   * Grant and revoke both come here: the talker address and time are read from the same packet and
   * recorded as an MRFAudioControl with the given grant flag.
   */
  private void sendAudioEvent(short feedIndex, byte[] packet, boolean grant) throws IOException {
    short talkerAddress = ContentCaptureIOPacketUtils.getAudioTalker(packet);
    long time = ContentCaptureIOPacketUtils.getAudioTime(packet);

    MRFAudioControl control = new MRFAudioControl(feedIndex, grant, talkerAddress, time);
    if(mrFile != null){
      mrFile.writePacket(control);
    }
  }

  private void setAudioGrant(short feedIndex,byte[] packet) throws IOException {
    sendAudioEvent(feedIndex, packet, true);
  }

  private void setAudioRevoke(short feedIndex, byte[] packet) throws IOException {
    sendAudioEvent(feedIndex, packet, false);
  }

  private void setDuplicateImage(short feedIndex, short[] tileIndicies, long time) throws IOException {
    MRFDuplicateTiles mrfTD = new MRFDuplicateTiles(feedIndex, tileIndicies, time);
    if(mrFile != null){
      mrFile.writePacket(mrfTD);
    }
  }

  private void setFeedVisible(short feedIndex, boolean visible, long time) throws IOException {
    MRFShow mrfs = new MRFShow(feedIndex, visible, time);
    if(mrFile != null){
      mrFile.writePacket(mrfs);
    }
  }

  /**
   * Records one audio frame for the feed, passing the payload from getAudioData to MRFAudioData
   * along with the talker address and time.
   */
  private void setFrameAudio(short feedIndex, byte[] packet) throws IOException {
    byte[] ecelpPacket = ContentCaptureIOPacketUtils.getAudioData(packet);
    short talkerAddress = ContentCaptureIOPacketUtils.getAudioTalker(packet);
    long time = ContentCaptureIOPacketUtils.getAudioTime(packet);

    MRFAudioData audio = new MRFAudioData(feedIndex, ecelpPacket, talkerAddress, time);
    if(mrFile != null){
      mrFile.writePacket(audio);
    }
  }

  private void setFrameImage(short feedIndex, short tileNumber,
    byte[] compressedData, long time, SelectionKey key) throws IOException {
    MRFImageData mrfID = new MRFImageData(feedIndex, tileNumber, compressedData, time);
    if(mrFile != null){
      mrFile.writePacket(mrfID);
    }
  }

  private void setImageSize(short feedIndex, short width, short height, long time)
      throws IOException {
    // An image size is recorded as an MRFImageControl with kind 1 and the reported width and
    // height.
    MRFImageControl mrfc = new MRFImageControl(feedIndex, width, height, (byte)1, time);
    if(mrFile != null){
      mrFile.writePacket(mrfc);
    }
  }

  private void setSessionName(String name, long time) throws IOException {
    MRFSessionName sessionName = new MRFSessionName(time, name);
    if(mrFile != null){
      mrFile.writePacket(sessionName);
    }
  }

  /**
   * Blocks the calling thread for the whole session: it connects, queues the bandwidth packet,
   * runs the select loop until the selector closes or the socket disconnects, and finally calls
   * stop(). A failure while registering the channel closes the selector and returns without
   * throwing.
   */
  public void start() throws IOException{
    addBufferListener(this);
    try {
      SocketAddress sockAddress = new InetSocketAddress(host, port);

      //retry the connect once a second until it succeeds
      do{
        try{
          socketChannel = SocketChannel.open(sockAddress);
        }catch(IOException e){ //wait 1 second
          synchronized(this){
            try{
              // wait(1000) needs this object's monitor, hence the synchronized block; an interrupt
              // while waiting returns from start() at once.
              wait(1000);
            }catch(InterruptedException ie){
              return;
            }
          }
        }
      }while(socketChannel == null || !socketChannel.isConnected());

      // This list becomes the key's attachment and serves as the write queue for writeKey and
      // writeChannel; the bandwidth setting is its first entry, so it goes out on the first
      // writable select.
      LinkedList list = new LinkedList();
      byte[] bpacket = ContentCaptureIOPacketUtils.encodeBandwidthSetting(DEFAULT_BANDWIDTH);
      ByteBuffer buf = ByteBuffer.allocate(bpacket.length);
      buf.put(bpacket);
      buf.flip();
      list.addLast(buf);

      try{
        // A selector only accepts non-blocking channels, so blocking must be turned off before
        // register(); OP_WRITE is included so the queued packet gets sent.
        socketChannel.configureBlocking(false);
        socketChannel.register(selector,
            SelectionKey.OP_READ | SelectionKey.OP_WRITE, list);
      }catch(ClosedChannelException cce){
        cce.printStackTrace();
        try{
          selector.close();
        }catch(IOException ie){}
        return;
      }
    }catch(ClosedChannelException cce){
      try{
        selector.close();
      }catch(IOException ie){}
      return;
    }catch(IOException io){
      io.printStackTrace();
      try{
        selector.close();
      }catch(IOException ie){}
      return;
    }

    // Closing the selector ends the loop below. stop() does this, and so does writeChannel when
    // the channel has closed; readChannel closes the channel when the server closes it.
    mrOutStr = mrFile.getOutputStream();

    //this is the main thread for reading and writing on the selection key
    LinkedList queue;

    int numKeys = 0;
    while(true){

      // Swapping in a fresh list under the lock lets the runnables run without holding it, so a
      // runnable that calls queueOp adds to the new list for the next pass instead of changing the
      // list being iterated.
      synchronized(this){
        queue = deferQueue;
        deferQueue = new LinkedList();
      }

      Iterator it = queue.iterator();
      while (it.hasNext()) {
        try {
          ((Runnable)it.next()).run();
        }catch(Exception e){
          e.printStackTrace();
        }
      }

      try{
        // Blocks until the channel is ready or until wakeup() or close() is called; an IOException
        // ends the loop.
        numKeys = selector.select();
      }catch(IOException io){
        io.printStackTrace();
        break;
      }

      // Zero keys means the select was woken by queueOp or close, so only the queue run and the
      // exit check take place.
      if(numKeys > 0 && selector.isOpen() && socketChannel.isConnected()){
        Set readyKeys = selector.selectedKeys();
        Iterator it2 = readyKeys.iterator();
        while (it2.hasNext() && selector.isOpen() && socketChannel.isConnected()) {
          SelectionKey key = (SelectionKey)it2.next();
          if(key.isReadable()) {
            readChannel(key);
          }

          // Reading can close the channel, which cancels the key, so the write is tried only on a
          // key that is still valid.
          if(key.isValid() && key.isWritable()) {
            writeChannel(key);
          }

          // The selector never clears its selected-key set, so without this removal the key would
          // be handled again on the next pass.
          it2.remove();
        }
      }

      if(!selector.isOpen() || !socketChannel.isConnected()){
        break;
      }
    }

    stop();//cleanly stop listening
  }

  /**
   * Can be called from another thread to end a session, because closing the selector wakes a
   * blocked select and the loop then exits. It runs again when the loop ends, which does nothing
   * further: closing a closed selector or channel has no effect, and mrFile is null by then.
   */
  public void stop(){
    try{
      selector.close();
    }catch(IOException ie){}

    if(socketChannel != null){
      try{
        socketChannel.close();
      }catch(IOException ie){}
    }

    if(mrFile != null){
      mrFile.close();
      mrFile = null;
    }
  }

  /**
   * For a feed already initialized, only a resubscribe by name is sent. For a new feed, it is
   * registered in both maps, a subscribe is sent, an MRFFeed record is written and a repaint
   * request is queued. Unsubscribing sends an unsubscribe and removes the feed's name entry.
   */
  private void subscribeToFeed(boolean wantsSubscribe, Feed feed, short feedIndex,
      short moduleIndex, byte moduleType, SelectionKey key) throws IOException {
    byte[] packet;
    if(wantsSubscribe) {
      if(feed.isInitialized()) {
        packet = ContentCaptureIOPacketUtils.encodeReSubscribeFeed(feed.getFeedName());
        writeKey(packet, key);
      }else{
        synchronized(feedNameMap) {
          feedNameMap.put(feed.getFeedName(), feed);
          feedIndexMap.put(feed.getShortFeedIndex(), feed);
        }
        packet = ContentCaptureIOPacketUtils.encodeSubscribeFeed(feed.getFeedName());
        writeKey(packet, key);
        MRFFeed mrfFeed = new MRFFeed(feed.getFeedName(), feedIndex, moduleIndex, moduleType);
        if(mrFile != null){
          mrFile.writePacket(mrfFeed);
        }

        packet = ContentCaptureIOPacketUtils.encodeRequestRepaint(feedIndex, 1L);
        writeKey(packet, key);
      }
    }else{
      packet = ContentCaptureIOPacketUtils.encodeUnsubscribeFeed(feed.getFeedName());
      writeKey(packet, key);

      synchronized(feedNameMap) {
        feedNameMap.remove(feed.getFeedName());
      }
    }
  }

  /**
   * Drains the key's write queue in order. The queue is detached and an empty list attached first,
   * so packets queued by writeKey in the meantime collect separately. Once everything is sent, the
   * interest set drops to OP_READ, because a connected socket is nearly always writable and would
   * otherwise wake the select loop on every pass.
   */
  private void writeChannel(SelectionKey key){
    LinkedList queue = (LinkedList)key.attachment();
    key.attach(new LinkedList()); //purge

    SocketChannel sc = (SocketChannel)key.channel();
    if(queue != null) {
      while(queue.size() > 0) {
        ByteBuffer buf = ((ByteBuffer)queue.getFirst());
        if(buf.hasRemaining()) {
          try{
            // A non-blocking write may send only part of the buffer. What is left stays queued,
            // ahead of newer writes, until the next writable select.
            sc.write(buf);
            // Example: with queue [A, B], where A is 10 bytes and 6 are sent, the key gets back [A
            // with 4 bytes left, B] followed by any buffers writeKey added meanwhile.
            if(buf.hasRemaining()) {
              queue.addAll((LinkedList)key.attachment());
              key.attach(queue);
              key.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
              return;
            }
            //keep writing until this buffer is drained
            continue;
          }catch(IOException io){
            // On a write error the buffers still queued are dropped with the detached list, since
            // the key holds only the empty replacement.
            try{
              key.channel().close();
            }catch(IOException ie){}
            // With the channel closed, closing the selector makes the main loop in start() exit.
            if(!key.channel().isOpen()) {
              try{
                selector.close();
              }catch(IOException ie){}
              return;
            }
            continue;
          }
        }
        // Reached for a buffer with nothing left to send: after a full write, continue loops back,
        // hasRemaining() is false, and the buffer is removed here.
        queue.removeFirst();
      }
    }

    key.interestOps(SelectionKey.OP_READ);
  }

  /**
   * Copies the bytes into a new ByteBuffer flipped for reading, appends it to the key's attached
   * list and turns on OP_WRITE if it is off. Nothing is queued on a cancelled key, so bytes
   * written after the channel closes are dropped.
   */
  public void writeKey(byte[] bytes, SelectionKey key) {
    if(key.isValid()){
      ByteBuffer buf = ByteBuffer.allocate(bytes.length);
      buf.put(bytes);
      buf.flip();
      LinkedList writeQueue = (LinkedList)key.attachment();
      writeQueue.addLast(buf);

      if((key.interestOps() & SelectionKey.OP_WRITE) == 0){
        key.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
      }
    }
  }
}

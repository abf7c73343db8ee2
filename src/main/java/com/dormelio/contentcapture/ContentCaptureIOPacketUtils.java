/*
 * Builds and reads the binary packets of the content capture protocol. Each encoder opens a
 * Packet, which reserves the length bytes and writes the command, then appends its fields with
 * DataOutputStream and returns the framed bytes from frame. Decoders receive the body with the
 * length already stripped. Fixed-width fields are read by absolute index into that body, command
 * byte included, while strings and trailing byte runs are located by a skip counted from the first
 * byte after the command. Fields that follow a string are found by first reading that string's
 * two-byte UTF length.
 */
package com.dormelio.contentcapture;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Encodes and decodes the packets that the content capture server and its clients exchange.
 * <p>
 * An encoded packet is framed as an unsigned 16-bit length that counts itself, then the body.
 * The decoders take the body, whose first byte is the command. Numbers are big-endian, strings
 * are written as by {@link DataOutputStream#writeUTF}. The bodies after the command byte:
 * <pre>
 *  0 add feed         type(byte) feed(short) panel(byte) layer(byte) module(short) name(UTF) icon(rest)
 *  1 remove feed      as add feed, with module 0 and no icon
 *  2 subscribe        name(UTF)
 *  3 unsubscribe      name(UTF)
 *  4 request ack      ack number(int)
 *  5 acknowledge ack  ack number(int)
 *  6 title            feed(short) time(long) title(UTF)
 *  7 text             feed(short) time(long) author(short) text(UTF)
 *  8 image data       feed(short) tile(short) time(long) compressed tile(rest)
 *  9 audio data       feed(short) talker(short) time(long) coded audio(rest)
 * 10 image size       feed(short) width(short) height(short) time(long)
 * 11 feed visible     feed(short) visible(byte) time(long)
 * 12 bandwidth        bits per second(int)
 * 13 request repaint  feed(short) time(long)
 * 14 duplicate tiles  feed(short) time(long) count(short) master tile(short) duplicates(short...)
 * 15 resubscribe      name(UTF)
 * 16 condition feed   feed(short) condition data(rest)
 * 17 feed activity    feed(short)
 * 18-20 activity acknowledged, monitor mode, receive mode: feed(short)
 * 21 audio grant, 22 audio revoke: as audio data, without audio
 * 23 add participant  address(short) time(long) group(short) name(UTF) display name(UTF)
 * 24 remove participant address(short) time(long)
 * 25 create group     group(short) time(long) name(UTF)
 * 26 delete group     group(short) time(long)
 * 27 rename group     group(short) time(long) name(UTF) previous group(short) previous name(UTF)
 * 28 add module       module(short) name(UTF)
 * 29 session name     time(long) name(UTF)
 * 30 session record   time(long) record type(byte): 0 starts recording, 1 stops it
 * 31 index mark       time(long) module name(UTF) kind(UTF) detail(UTF)
 * </pre>
 */
public class ContentCaptureIOPacketUtils
{
    /**
     * The names of the feed types, by type: image, audio, text with input, text.
     */
    public static final String[] FEED_NAMES = { "image", "audio", "text", "text" };

    /**
     * Each encoder writes exactly one of these bytes right after the length, and getPacketCommand
     * returns it from a body so a receiver can choose which getters apply.
     */
    private static final byte ADD_FEED = 0;
    private static final byte REMOVE_FEED = 1;
    private static final byte SUBSCRIBE_FEED = 2;
    private static final byte UNSUBSCRIBE_FEED = 3;
    private static final byte REQUEST_ACK = 4;
    private static final byte ACKNOWLEDGE_ACK = 5;
    private static final byte TITLE_DATA = 6;
    private static final byte TEXT_DATA = 7;
    private static final byte IMAGE_DATA = 8;
    private static final byte AUDIO_DATA = 9;
    private static final byte IMAGE_SIZE = 10;
    private static final byte FEED_VISIBLE = 11;
    private static final byte BANDWIDTH = 12;
    private static final byte REQUEST_REPAINT = 13;
    private static final byte DUPLICATE_TILES = 14;
    private static final byte RESUBSCRIBE_FEED = 15;
    private static final byte CONDITION_FEED = 16;
    private static final byte FEED_ACTIVITY = 17;
    private static final byte AUDIO_GRANT = 21;
    private static final byte AUDIO_REVOKE = 22;
    private static final byte ADD_PARTICIPANT = 23;
    private static final byte REMOVE_PARTICIPANT = 24;
    private static final byte CREATE_GROUP = 25;
    private static final byte DELETE_GROUP = 26;
    private static final byte RENAME_GROUP = 27;
    private static final byte ADD_MODULE = 28;
    private static final byte SESSION_NAME = 29;
    private static final byte SESSION_RECORD = 30;
    private static final byte INDEX_MARK = 31;

    private ContentCaptureIOPacketUtils()
    {
    }

    // Framing

    /**
     * Builds packets: a body is written to it, and {@link #frame} prefixes the length.
     */
    private static class Packet extends DataOutputStream
    {
        /**
         * The two zero bytes hold the place of the length until frame fills it in, so the command
         * always sits at index 2 of an encoded packet and the first field at index 3.
         */
        Packet(byte command)
        {
            super(new ByteArrayOutputStream());
            // A ByteArrayOutputStream does not fail on write, so this catch exists only because
            // DataOutputStream declares IOException.
            try
            {
                writeShort(0);
                writeByte(command);
            }
            catch (IOException ex)
            {
                throw new IllegalStateException(ex);
            }
        }

        byte[] frame()
        {
            // out is the ByteArrayOutputStream that the constructor handed to the superclass, so
            // the cast holds as long as the stream is not replaced.
            byte[] bytes = ((ByteArrayOutputStream) out).toByteArray();
            // The length counts the whole array, prefix included, stored high byte first, and only
            // its low 16 bits are kept: a subscribe packet for the name ab is 2 + 1 + 2 + 2 = 7
            // bytes, so the prefix is 0 then 7.
            bytes[0] = (byte) (bytes.length >> 8);
            bytes[1] = (byte) bytes.length;
            return bytes;
        }
    }

    /**
     * Writing to memory fails only for a string longer than writeUTF allows.
     */
    private static IllegalArgumentException badField(IOException ex)
    {
        // The IOException is kept as the cause so that writeUTF's UTFDataFormatException reaches
        // the caller.
        return new IllegalArgumentException("Cannot encode packet field: " + ex.getMessage(), ex);
    }

    /**
     * Reads the body after the command byte, skipping the given number of bytes.
     */
    private static DataInputStream body(byte[] packet, int skip)
    {
        // The stream starts after the command byte, so skip 0 reads the first field; a skip is
        // therefore one less than the absolute index readShort would use for the same position.
        DataInputStream in = new DataInputStream(
            new ByteArrayInputStream(packet, 1, packet.length - 1));
        try
        {
            // skipBytes stops early at the end of the data instead of throwing, so an overlong
            // skip surfaces as an EOFException from the following read, which callers turn into
            // the malformed exception.
            in.skipBytes(skip);
        }
        catch (IOException ex)
        {
            throw malformed(ex);
        }
        return in;
    }

    private static IllegalArgumentException malformed(IOException ex)
    {
        return new IllegalArgumentException("Malformed content capture packet", ex);
    }

    private static short readShort(byte[] packet, int offset)
    {
        // Indexes the array directly, so a body that is too short raises
        // ArrayIndexOutOfBoundsException rather than the malformed exception. The result is
        // signed: bytes 0xFF 0xFE give -2.
        return (short) (((packet[offset] & 0xFF) << 8) | (packet[offset + 1] & 0xFF));
    }

    private static int readInt(byte[] packet, int offset)
    {
        // The high short's sign extension is shifted out and the low short is masked, so bytes 00
        // 01 00 02 give 65538.
        return (readShort(packet, offset) << 16) | (readShort(packet, offset + 2) & 0xFFFF);
    }

    private static long readLong(byte[] packet, int offset)
    {
        // Masking the low int with 0xFFFFFFFFL keeps its sign from filling the upper 32 bits of
        // the result.
        return ((long) readInt(packet, offset) << 32) | (readInt(packet, offset + 4) & 0xFFFFFFFFL);
    }

    /**
     * Reads the UTF string after skip bytes of the body.
     */
    private static String readUTF(byte[] packet, int skip)
    {
        try
        {
            return body(packet, skip).readUTF();
        }
        catch (IOException ex)
        {
            throw malformed(ex);
        }
    }

    /**
     * @return the bytes from the body offset to the end.
     */
    private static byte[] rest(byte[] packet, int offset)
    {
        // offset is relative like a skip, so 1 + offset is the absolute start. An offset at the
        // very end yields an empty array.
        byte[] bytes = new byte[packet.length - 1 - offset];
        System.arraycopy(packet, 1 + offset, bytes, 0, bytes.length);
        return bytes;
    }

    /**
     * @return the command of the packet body.
     */
    public static byte getPacketCommand(byte[] packet)
    {
        // Expects a body: on the raw output of an encoder the command is at index 2, after the
        // length.
        return packet[0];
    }

    // Feeds and modules

    public static byte[] encodeAddFeed(String feedName, byte feedType, short feedIndex,
        short moduleIndex, byte[] icon, byte panelMode, byte layer)
    {
        return encodeFeed(ADD_FEED, feedName, feedType, feedIndex, moduleIndex, icon, panelMode,
            layer);
    }

    public static byte[] encodeRemoveFeed(String feedName, byte feedType, short feedIndex,
        byte panelMode, byte layer)
    {
        // Remove keeps the add layout so the add getters read it too, with module index 0 and no
        // icon bytes after the name.
        return encodeFeed(REMOVE_FEED, feedName, feedType, feedIndex, (short) 0, null, panelMode,
            layer);
    }

    private static byte[] encodeFeed(byte command, String feedName, byte feedType,
        short feedIndex, short moduleIndex, byte[] icon, byte panelMode, byte layer)
    {
        Packet p = new Packet(command);
        try
        {
            p.writeByte(feedType);
            p.writeShort(feedIndex);
            p.writeByte(panelMode);
            p.writeByte(layer);
            p.writeShort(moduleIndex);
            p.writeUTF(feedName);
            // The icon carries no length of its own and runs to the end of the packet, so it has
            // to be the last field written.
            if (icon != null)
                p.write(icon);
        }
        catch (IOException ex)
        {
            throw badField(ex);
        }
        return p.frame();
    }

    public static byte getFeedTypeFromAdd(byte[] packet)
    {
        // Absolute positions of the add layout: type 1, feed 2 to 3, panel 4, layer 5, module 6 to
        // 7, name length 8 to 9, name bytes from 10.
        return packet[1];
    }

    public static short getFeedIndexFromAdd(byte[] packet)
    {
        return readShort(packet, 2);
    }

    public static byte getFeedPanelModeFromAdd(byte[] packet)
    {
        return packet[4];
    }

    public static short getModuleIndexFromFeedAdd(byte[] packet)
    {
        return readShort(packet, 6);
    }

    public static String getFeedNameFromAdd(byte[] packet)
    {
        // Skip 7 is absolute index 8, where the name's UTF length begins.
        return readUTF(packet, 7);
    }

    /**
     * @return the compressed thumbnail of the feed.
     */
    public static byte[] getFeedIconFromAdd(byte[] packet)
    {
        // The icon starts after the name: skip 7, plus 2 for the UTF length, plus the length read
        // at absolute 8. For the 5-byte name feed1 the skip is 14, absolute 15.
        return rest(packet, 7 + 2 + readShort(packet, 8));
    }

    public static byte[] encodeAddModule(String moduleName, short moduleIndex)
    {
        Packet p = new Packet(ADD_MODULE);
        try
        {
            // A module packet has the index first, so its getters use other offsets than the
            // module index inside a feed add packet.
            p.writeShort(moduleIndex);
            p.writeUTF(moduleName);
        }
        catch (IOException ex)
        {
            throw badField(ex);
        }
        return p.frame();
    }

    public static short getModuleIndexFromAdd(byte[] packet)
    {
        // Absolute 1 here, whereas getModuleIndexFromFeedAdd reads a feed add packet at 6.
        return readShort(packet, 1);
    }

    public static String getModuleNameFromAdd(byte[] packet)
    {
        // Skip 2 passes the module index.
        return readUTF(packet, 2);
    }

    // Subscriptions

    public static byte[] encodeSubscribeFeed(String feedName)
    {
        return encodeFeedName(SUBSCRIBE_FEED, feedName);
    }

    public static byte[] encodeUnsubscribeFeed(String feedName)
    {
        return encodeFeedName(UNSUBSCRIBE_FEED, feedName);
    }

    /**
     * A subscription renewed after the client reconnected.
     */
    public static byte[] encodeReSubscribeFeed(String feedName)
    {
        return encodeFeedName(RESUBSCRIBE_FEED, feedName);
    }

    /**
     * Subscribe, unsubscribe and resubscribe share this layout and differ only by command, so
     * getFeedNameFromSubscription reads all three.
     */
    private static byte[] encodeFeedName(byte command, String feedName)
    {
        Packet p = new Packet(command);
        try
        {
            p.writeUTF(feedName);
        }
        catch (IOException ex)
        {
            throw badField(ex);
        }
        return p.frame();
    }

    public static String getFeedNameFromSubscription(byte[] packet)
    {
        // Skip 0: the UTF length follows the command directly.
        return readUTF(packet, 0);
    }

    // Flow control

    public static byte[] encodeRequestAck(int ackNumber)
    {
        return encodeInt(REQUEST_ACK, ackNumber);
    }

    public static byte[] encodeAcknowledgeAck(int ackNumber)
    {
        return encodeInt(ACKNOWLEDGE_ACK, ackNumber);
    }

    public static byte[] encodeBandwidthSetting(int bitsPerSecond)
    {
        return encodeInt(BANDWIDTH, bitsPerSecond);
    }

    /**
     * Request ack, acknowledge ack and bandwidth all use this single four-byte field, which is why
     * getAckNumber and getBandwidth read the same absolute offset 1.
     */
    private static byte[] encodeInt(byte command, int value)
    {
        Packet p = new Packet(command);
        try
        {
            p.writeInt(value);
        }
        catch (IOException ex)
        {
            throw badField(ex);
        }
        return p.frame();
    }

    public static int getAckNumber(byte[] packet)
    {
        return readInt(packet, 1);
    }

    public static int getBandwidth(byte[] packet)
    {
        return readInt(packet, 1);
    }

    public static byte[] encodeFeedActivity(short feedIndex)
    {
        Packet p = new Packet(FEED_ACTIVITY);
        try
        {
            // The feed index is the whole body, at absolute 1 to 2.
            p.writeShort(feedIndex);
        }
        catch (IOException ex)
        {
            throw badField(ex);
        }
        return p.frame();
    }

    public static short getActivityFeedIndex(byte[] packet)
    {
        return readShort(packet, 1);
    }

    public static byte[] encodeRequestRepaint(short feedIndex, long time)
    {
        Packet p = new Packet(REQUEST_REPAINT);
        try
        {
            // Layout: feed at absolute 1 to 2, time at 3 to 10.
            p.writeShort(feedIndex);
            p.writeLong(time);
        }
        catch (IOException ex)
        {
            throw badField(ex);
        }
        return p.frame();
    }

    public static short getRepaintFeedIndex(byte[] packet)
    {
        return readShort(packet, 1);
    }

    public static long getRepaintTime(byte[] packet)
    {
        return readLong(packet, 3);
    }

    // Feed content

    public static byte[] encodeTitleData(String title, short feedIndex, long time)
    {
        Packet p = new Packet(TITLE_DATA);
        try
        {
            // Title packets keep the feed and time at the same positions as text packets, so
            // getTextFeedIndex and getTextTime also read them.
            p.writeShort(feedIndex);
            p.writeLong(time);
            p.writeUTF(title);
        }
        catch (IOException ex)
        {
            throw badField(ex);
        }
        return p.frame();
    }

    public static byte[] encodeTextData(String text, short feedIndex, long time, short author)
    {
        Packet p = new Packet(TEXT_DATA);
        try
        {
            // Layout: feed 1 to 2, time 3 to 10, author 11 to 12, text length from 13.
            p.writeShort(feedIndex);
            p.writeLong(time);
            p.writeShort(author);
            p.writeUTF(text);
        }
        catch (IOException ex)
        {
            throw badField(ex);
        }
        return p.frame();
    }

    public static short getTextFeedIndex(byte[] packet)
    {
        return readShort(packet, 1);
    }

    public static long getTextTime(byte[] packet)
    {
        return readLong(packet, 3);
    }

    /**
     * @return the address of the author, or a negative value for text of no participant.
     */
    public static short getAuthor(byte[] packet)
    {
        return readShort(packet, 11);
    }

    public static String getText(byte[] packet)
    {
        // Skip 12 is absolute 13, the UTF length after the author.
        return readUTF(packet, 12);
    }

    public static byte[] encodeImageData(byte[] compressedTile, int tileNumber, short feedIndex,
        long time)
    {
        Packet p = new Packet(IMAGE_DATA);
        try
        {
            p.writeShort(feedIndex);
            // writeShort keeps only the low 16 bits of tileNumber, and getImageTileNumber reads
            // them back signed, so only numbers up to 32767 come back unchanged.
            p.writeShort(tileNumber);
            p.writeLong(time);
            // The compressed tile runs to the end of the packet with no length before it.
            p.write(compressedTile);
        }
        catch (IOException ex)
        {
            throw badField(ex);
        }
        return p.frame();
    }

    /**
     * @return the feed of an image data or image size packet.
     */
    public static short getImageFeedIndex(byte[] packet)
    {
        // Image data and image size packets both put the feed at absolute 1, so one getter serves
        // both.
        return readShort(packet, 1);
    }

    public static short getImageTileNumber(byte[] packet)
    {
        return readShort(packet, 3);
    }

    public static long getImageTime(byte[] packet)
    {
        return readLong(packet, 5);
    }

    public static byte[] getImageData(byte[] packet)
    {
        // Skip 12 passes feed (2), tile (2) and time (8), so the data starts at absolute 13.
        return rest(packet, 12);
    }

    public static byte[] encodeSetImageSize(int width, int height, short feedIndex, long time)
    {
        Packet p = new Packet(IMAGE_SIZE);
        try
        {
            p.writeShort(feedIndex);
            // Width and height travel as 16 bits and are read back as signed shorts, so sizes must
            // stay below 32768 to round-trip.
            p.writeShort(width);
            p.writeShort(height);
            p.writeLong(time);
        }
        catch (IOException ex)
        {
            throw badField(ex);
        }
        return p.frame();
    }

    public static short getImageWidth(byte[] packet)
    {
        return readShort(packet, 3);
    }

    public static short getImageHeight(byte[] packet)
    {
        return readShort(packet, 5);
    }

    public static long getImageSizeTime(byte[] packet)
    {
        // Time follows feed, width and height, at absolute 7 to 14.
        return readLong(packet, 7);
    }

    /**
     * Tells that the tiles in duplicates show the same image as the tile tileNumber.
     */
    public static byte[] encodeDuplicateTileDefinition(short feedIndex, int tileNumber,
        List duplicates, long time)
    {
        Packet p = new Packet(DUPLICATE_TILES);
        try
        {
            p.writeShort(feedIndex);
            p.writeLong(time);
            // The count includes the master tile: master 5 with duplicates 7 and 9 writes count 3,
            // then 5, 7, 9.
            p.writeShort(duplicates.size() + 1);
            p.writeShort(tileNumber);
            // Each element must be a Number, or the cast raises ClassCastException, and only its
            // low 16 bits are written.
            for (Object duplicate : duplicates)
                p.writeShort(((Number) duplicate).intValue());
        }
        catch (IOException ex)
        {
            throw badField(ex);
        }
        return p.frame();
    }

    public static short getDuplicateTilesFeedIndex(byte[] packet)
    {
        return readShort(packet, 1);
    }

    public static long getDuplicateTilesTime(byte[] packet)
    {
        return readLong(packet, 3);
    }

    /**
     * @return the tile that the others duplicate, then the duplicates.
     */
    public static short[] getDuplicateTiles(byte[] packet)
    {
        // The count is at absolute 11, after feed 1 to 2 and time 3 to 10, and entry i sits at 13
        // + 2i, so the example above returns {5, 7, 9} with the master at index 0.
        short[] tiles = new short[readShort(packet, 11)];
        for (int i = 0; i < tiles.length; i++)
            tiles[i] = readShort(packet, 13 + 2 * i);
        return tiles;
    }

    /**
     * Encodes an audio event: coded audio, or the grant or revoke of a talker's floor.
     */
    public static byte[] encodeCaptureAudioEvent(CaptureAudioEvent event, short feedIndex)
    {
        // Non-null audio makes a data packet whatever the grant flag holds. An event from the
        // grant constructor has null audio and becomes command 21 when granted, 22 when revoked.
        byte command = event.getCodedAudio() != null ? AUDIO_DATA
            : event.isGrant() ? AUDIO_GRANT : AUDIO_REVOKE;
        Packet p = new Packet(command);
        try
        {
            p.writeShort(feedIndex);
            p.writeShort(event.getTalkerAddress());
            p.writeLong(event.getEventTime());
            // All three commands share the same header, so the audio getters work on grants and
            // revokes too, where getAudioData returns an empty array.
            if (event.getCodedAudio() != null)
                p.write(event.getCodedAudio());
        }
        catch (IOException ex)
        {
            throw badField(ex);
        }
        return p.frame();
    }

    public static short getAudioFeedIndex(byte[] packet)
    {
        return readShort(packet, 1);
    }

    public static short getAudioTalker(byte[] packet)
    {
        // Layout: feed 1 to 2, talker 3 to 4, time 5 to 12, audio from 13.
        return readShort(packet, 3);
    }

    public static long getAudioTime(byte[] packet)
    {
        return readLong(packet, 5);
    }

    public static byte[] getAudioData(byte[] packet)
    {
        return rest(packet, 12);
    }

    public static byte[] encodeVisibleSetting(short feedIndex, boolean visible, long time)
    {
        Packet p = new Packet(FEED_VISIBLE);
        try
        {
            p.writeShort(feedIndex);
            // writeBoolean stores 1 or 0, and getVisibleState treats any non-zero byte as true.
            p.writeBoolean(visible);
            p.writeLong(time);
        }
        catch (IOException ex)
        {
            throw badField(ex);
        }
        return p.frame();
    }

    public static short getVisibleFeedIndex(byte[] packet)
    {
        return readShort(packet, 1);
    }

    public static boolean getVisibleState(byte[] packet)
    {
        return packet[3] != 0;
    }

    public static long getVisibleTime(byte[] packet)
    {
        // The time starts at 4 because the visible flag takes the single byte at 3.
        return readLong(packet, 4);
    }

    public static byte[] encodeConditionFeed(short feedIndex, byte[] conditionData)
    {
        Packet p = new Packet(CONDITION_FEED);
        try
        {
            p.writeShort(feedIndex);
            // The condition data runs to the end of the packet with no length.
            p.write(conditionData);
        }
        catch (IOException ex)
        {
            throw badField(ex);
        }
        return p.frame();
    }

    public static short getFeedIndexFromConditionFeed(byte[] packet)
    {
        return readShort(packet, 1);
    }

    public static byte[] getConditionFeed(byte[] packet)
    {
        // Skip 2 passes the feed index.
        return rest(packet, 2);
    }

    // Session, participants and groups

    public static byte[] encodeAddParticipant(String name, short address, short groupId,
        String displayName, long time)
    {
        Packet p = new Packet(ADD_PARTICIPANT);
        try
        {
            // Layout: address 1 to 2, time 3 to 10, group 11 to 12, name length from 13, then the
            // name, then the display name.
            p.writeShort(address);
            p.writeLong(time);
            p.writeShort(groupId);
            p.writeUTF(name);
            p.writeUTF(displayName);
        }
        catch (IOException ex)
        {
            throw badField(ex);
        }
        return p.frame();
    }

    public static byte[] encodeRemoveParticipant(short address, long time)
    {
        Packet p = new Packet(REMOVE_PARTICIPANT);
        try
        {
            // Remove shares the address and time positions of add, so getParticipantAddress and
            // getParticipantTime read both.
            p.writeShort(address);
            p.writeLong(time);
        }
        catch (IOException ex)
        {
            throw badField(ex);
        }
        return p.frame();
    }

    public static short getParticipantAddress(byte[] packet)
    {
        return readShort(packet, 1);
    }

    public static long getParticipantTime(byte[] packet)
    {
        return readLong(packet, 3);
    }

    public static short getParticipantGroup(byte[] packet)
    {
        return readShort(packet, 11);
    }

    public static String getParticipantName(byte[] packet)
    {
        // Skip 12 is absolute 13, the name's UTF length.
        return readUTF(packet, 12);
    }

    public static String getParticipantDisplayName(byte[] packet)
    {
        // The display name follows the name: skip 12, plus 2 for the name's length, plus the
        // length read at 13. A 4-byte name gives skip 18.
        return readUTF(packet, 12 + 2 + readShort(packet, 13));
    }

    public static byte[] encodeCreateGroup(String name, short groupId, long time)
    {
        Packet p = new Packet(CREATE_GROUP);
        try
        {
            // Create, delete and rename all start with group at 1 to 2 and time at 3 to 10, so
            // getGroupId and getGroupTime read any of them; the name length is at 11.
            p.writeShort(groupId);
            p.writeLong(time);
            p.writeUTF(name);
        }
        catch (IOException ex)
        {
            throw badField(ex);
        }
        return p.frame();
    }

    public static byte[] encodeDeleteGroup(short groupId, long time)
    {
        Packet p = new Packet(DELETE_GROUP);
        try
        {
            p.writeShort(groupId);
            p.writeLong(time);
        }
        catch (IOException ex)
        {
            throw badField(ex);
        }
        return p.frame();
    }

    public static byte[] encodeRenameGroup(String name, short groupId, String prevName,
        short prevGroupId, long time)
    {
        Packet p = new Packet(RENAME_GROUP);
        try
        {
            p.writeShort(groupId);
            p.writeLong(time);
            p.writeUTF(name);
            // The previous group follows the new name, so its position depends on that name's
            // length.
            p.writeShort(prevGroupId);
            p.writeUTF(prevName);
        }
        catch (IOException ex)
        {
            throw badField(ex);
        }
        return p.frame();
    }

    public static short getGroupId(byte[] packet)
    {
        return readShort(packet, 1);
    }

    public static long getGroupTime(byte[] packet)
    {
        return readLong(packet, 3);
    }

    public static String getGroupName(byte[] packet)
    {
        // Skip 10 passes group and time, reaching absolute 11.
        return readUTF(packet, 10);
    }

    public static short getPrevGroupId(byte[] packet)
    {
        // Absolute position: 1 for the command, 10 for group and time, 2 for the name length, plus
        // the name bytes. A 3-byte name puts the previous group at 16.
        return readShort(packet, 1 + 10 + 2 + readShort(packet, 11));
    }

    public static String getPrevGroupName(byte[] packet)
    {
        // The same position as a skip, plus 2 to pass the previous group: for a 3-byte name the
        // skip is 17.
        return readUTF(packet, 10 + 2 + readShort(packet, 11) + 2);
    }

    public static byte[] encodeSessionName(String name, long time)
    {
        Packet p = new Packet(SESSION_NAME);
        try
        {
            // The time comes first here, at absolute 1 to 8, so the name is at skip 8.
            p.writeLong(time);
            p.writeUTF(name);
        }
        catch (IOException ex)
        {
            throw badField(ex);
        }
        return p.frame();
    }

    public static long getTimeFromSessionName(byte[] packet)
    {
        return readLong(packet, 1);
    }

    public static String getNameFromSessionName(byte[] packet)
    {
        return readUTF(packet, 8);
    }

    /**
     * @param recordType 0 starts recording, 1 stops it.
     */
    public static byte[] encodeSessionRecord(byte recordType, long time)
    {
        Packet p = new Packet(SESSION_RECORD);
        try
        {
            p.writeLong(time);
            // The record type follows the time, at absolute 9.
            p.writeByte(recordType);
        }
        catch (IOException ex)
        {
            throw badField(ex);
        }
        return p.frame();
    }

    public static long getTimeFromSessionRecord(byte[] packet)
    {
        return readLong(packet, 1);
    }

    public static byte getSessionRecordType(byte[] packet)
    {
        return packet[9];
    }

    public static byte[] encodeIndexMark(String modName, String kind, String detail, long time)
    {
        Packet p = new Packet(INDEX_MARK);
        try
        {
            // Three strings follow the time, each with its own UTF length, so only the first has a
            // fixed start.
            p.writeLong(time);
            p.writeUTF(modName);
            p.writeUTF(kind);
            p.writeUTF(detail);
        }
        catch (IOException ex)
        {
            throw badField(ex);
        }
        return p.frame();
    }

    public static long getIndexTime(byte[] packet)
    {
        return readLong(packet, 1);
    }

    public static String getIndexModName(byte[] packet)
    {
        return readIndexField(packet, 0);
    }

    public static String getIndexKind(byte[] packet)
    {
        return readIndexField(packet, 1);
    }

    public static String getIndexDetail(byte[] packet)
    {
        return readIndexField(packet, 2);
    }

    /**
     * Reads the n-th string of an index mark.
     */
    private static String readIndexField(byte[] packet, int n)
    {
        try
        {
            // Because later strings have no fixed offset, the reader passes the first n in order:
            // n 2 reads and discards the module name and kind, then returns the detail.
            DataInputStream in = body(packet, 8);
            for (int i = 0; i < n; i++)
                in.readUTF();
            return in.readUTF();
        }
        catch (IOException ex)
        {
            throw malformed(ex);
        }
    }
}

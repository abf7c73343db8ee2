/*
 * Checks how a Chat merges the addresses it is given and that ChatProtocol writes a Chat to bytes
 * and reads it back with its kind, sender, text and addresses intact. roundTrip encodes into a
 * memory buffer and decodes from a copy of those bytes. Each side uses its own ChatProtocol and
 * its own empty ClientList, so the message read back depends only on the bytes written.
 */
package com.dormelio.groupware.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dormelio.jinx.ClientList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/**
 * The chat message's addressing rules and its form on the wire.
 */
public class ChatProtocolTest
{
    private static Chat roundTrip(Chat msg) throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        new ChatProtocol().encode(out, new ClientList(), msg);
        // Closing flushes the data stream, so every encoded byte is in the buffer before it is
        // copied out.
        out.close();
        return new ChatProtocol().decode(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), new ClientList());
    }

    @Test
    public void broadcastTakesNoSingleRecipientsAndNamesAreKeptOnce()
    {
        // Once the message is addressed to everyone, adding bob as a TO address is expected to
        // leave a single recipient and keep the message not private.
        Chat toRoom = new Chat();
        toRoom.addAll();
        toRoom.addAddress(new Address(ChatProtocol.HDR_TO, "bob"));
        assertEquals(1, toRoom.getRecipients().size());
        assertFalse(toRoom.isPrivate());

        // Each name is given twice, once as BCC and once as TO, in both orders; one entry per name
        // is expected (2 in all), with TO winning over BCC whichever came first.
        Chat toPeople = new Chat();
        toPeople.addAddress(new Address(ChatProtocol.HDR_BCC, "alice"));
        toPeople.addAddress(new Address(ChatProtocol.HDR_TO, "alice"));
        toPeople.addAddress(new Address(ChatProtocol.HDR_TO, "bob"));
        toPeople.addAddress(new Address(ChatProtocol.HDR_BCC, "bob"));
        assertEquals(2, toPeople.getRecipients().size());
        assertEquals(ChatProtocol.HDR_TO, toPeople.findRecipient("alice").getType());
        assertEquals(ChatProtocol.HDR_TO, toPeople.findRecipient("bob").getType());
        assertTrue(toPeople.isPrivate());
    }

    @Test
    public void messageKeepsItsKindAndAddressesOnTheWire() throws Exception
    {
        // An announcement from alice to all rooms; its announcement flag, non-private state,
        // originator and text must all survive the round trip.
        Chat announcement = new Chat();
        announcement.addAddress(new Address(ChatProtocol.HDR_FROM, "alice"));
        announcement.addAllRooms();
        announcement.setAnnouncement(true);
        announcement.setText("Quiz in five minutes");
        Chat read = roundTrip(announcement);
        assertTrue(read.isAnnouncement());
        assertFalse(read.isPrivate());
        assertEquals("alice", read.getOriginator().getName());
        assertEquals("Quiz in five minutes", read.getText());

        Chat toModerators = new Chat();
        toModerators.addAddress(new Address(ChatProtocol.HDR_FROM, "bob"));
        toModerators.addAddress(new Address(ChatProtocol.HDR_TO, "alice"));
        // The to-all-moderators address carries an empty name; together with alice's TO it must
        // come back as two recipients, flagged for moderators and not as an announcement.
        toModerators.addAddress(new Address(ChatProtocol.HDR_TO_ALL_MODERATORS, ""));
        toModerators.setText("Help");
        read = roundTrip(toModerators);
        assertTrue(read.isModeratorsMessage());
        assertFalse(read.isAnnouncement());
        assertTrue(read.isRecipient("alice"));
        assertEquals(2, read.getRecipients().size());
    }
}

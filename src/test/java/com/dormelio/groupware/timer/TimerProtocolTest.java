/*
 * Checks TimerProtocol's encode and decode against each other. roundTrip writes one packet for a
 * command into a byte array, decodes it, and the tests compare what comes back. START_TIMER
 * carries every field including the message, PAUSE_TIMER only the time, and STOP_TIMER not even
 * that, so the decoded TimerInfo keeps its defaults for whatever is left out.
 */
package com.dormelio.groupware.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/**
 * The timer's packets as TimerBean sends and reads them.
 */
public class TimerProtocolTest
{
    /**
     * decode receives only the stream, so the command written by encode must travel in the packet
     * and choose which fields are read back.
     */
    private static TimerInfo roundTrip(byte command, TimerInfo info) throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        TimerProtocol.encode(command, out, info);
        out.close();
        return TimerProtocol.decode(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
    }

    @Test
    public void startCarriesEveryFieldAndTheMessage() throws Exception
    {
        TimerInfo info = new TimerInfo();
        info.setTimerType(TimerInfo.TIMER_TYPE_COUNT_DOWN);
        info.setTimerVisibility(TimerInfo.TIMER_VISIBILITY_ALL);
        info.setIsVisibleAlert(false);
        info.setIsAudibleAlert(true);
        info.setTime(90000);
        info.setConfigurableString("Group work");

        TimerInfo got = roundTrip(TimerProtocol.START_TIMER, info);

        // Comparing toString output compares all the fields at once.
        assertEquals(info.toString(), got.toString());
        // A TimerInfo with no message decodes with a null message, not an empty one.
        assertNull("no message, none read", roundTrip(TimerProtocol.START_TIMER, new TimerInfo()).getConfigurableString());
    }

    @Test
    public void pauseCarriesOnlyTheTimeAndStopNothing() throws Exception
    {
        TimerInfo info = new TimerInfo();
        info.setTimerType(TimerInfo.TIMER_TYPE_COUNT_DOWN);
        info.setTime(42000);
        info.setConfigurableString("kept home");

        TimerInfo got = roundTrip(TimerProtocol.PAUSE_TIMER, info);

        assertEquals(42000, got.getTime());
        // A pause written from a count-down timer decodes with the count-up default, since the
        // type is not sent.
        assertEquals("other fields keep their defaults", TimerInfo.TIMER_TYPE_COUNT_UP, got.getTimerType());
        assertNull(got.getConfigurableString());
        // STOP's decoded time is 0 even though 42000 was set on the info.
        assertEquals(0, roundTrip(TimerProtocol.STOP_TIMER, info).getTime());
    }
}

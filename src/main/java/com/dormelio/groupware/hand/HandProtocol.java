/*
 * Defines the hand-raising protocol: command codes, emotion characters, property keys and the
 * channel it uses. The constructor registers the channel and four client properties with their
 * defaults. The two describe methods turn a command byte, plus any argument read from the stream,
 * into readable text. isHandRaised tests a client's index property against NONE.
 */
package com.dormelio.groupware.hand;

import com.dormelio.jinx.ClientInfo;
import com.dormelio.jinx.JinxProtocolAdapter;
import com.dormelio.util.DebugFlag;
import com.dormelio.util.ShortList;

import java.io.DataInputStream;

public class HandProtocol extends JinxProtocolAdapter
{
	public static final byte	RAISE_HAND        = 1;
	public static final byte	LOWER_HAND        = 2;
	public static final byte	LOWER_ALL_HANDS   = 3;
	public static final byte	LOWER_GROUP_HANDS = 4;

	public static final char	EMOTION_NONE      = ' ';
	public static final char	EMOTION_SMILE     = ')';
	public static final char	EMOTION_LAUGH     = 'l';
	public static final char	EMOTION_CLAP      = 'c';
	public static final char	EMOTION_CONFUSED  = '?';
	public static final char	EMOTION_ANGRY     = 'a';
	public static final char	EMOTION_APPROVE   = 'p';
	public static final char	EMOTION_SLOWER    = 's';
	public static final char	EMOTION_FASTER    = 'f';

	public static final DebugFlag DEBUG = DebugFlag.get("hand");

	public static final String	PROPERTY          = "hand.index";
	public static final String	COUNT_PROPERTY    = "hand.count";
	public static final String	EMOTION_PROPERTY  = "hand.emotion";
	public static final String	NOTIFY_ON_JOIN_PROPERTY = "hand.notifyOnJoin";

	public static final String	CHANNEL           = "hand";
	public static final byte	PRIORITY          = 1;

	/**
	 * Zero marks no raised hand; it is the default for both the index and count properties.
	 */
	public static final short	NONE              = 0;

	private static final String[] COMMANDS =
	{
		"RaiseHand",
		"LowerHand",
		"LowerAllHands",
		"LowerGroupHands"
	};

	public HandProtocol()
	{
		defineChannel(CHANNEL, PRIORITY);
		defineProperty(PROPERTY, (byte) 0,
				ShortList.get(NONE).shortValue());
		defineProperty(COUNT_PROPERTY, (byte) 1,
				ShortList.get(NONE).shortValue());
		defineProperty(EMOTION_PROPERTY, (byte) 0,
				Character.valueOf(EMOTION_NONE).charValue());
		defineProperty(NOTIFY_ON_JOIN_PROPERTY, (byte) 1,
				Boolean.FALSE.booleanValue());
	}

	public String commandToString(byte cmd)
	{
		try
		{
			// Commands start at 1, so LOWER_ALL_HANDS (3) maps to index 2, "LowerAllHands"; a byte
			// such as 0 or 5 falls outside the array and is caught below.
			return (COMMANDS[cmd - 1]);
		}
		catch (Exception ex)
		{
			return ("[ invalid hand protocol command - " + cmd + " ]");
		}
	}

	public String messageToString(byte cmd, DataInputStream in)
	{
		String desc = commandToString(cmd);
		switch (cmd)
		{
			// Only these two commands carry a short argument, read here; other commands return
			// just their name.
			case LOWER_HAND:
			case LOWER_GROUP_HANDS:
				try
				{
					desc += (" - " + in.readShort());
				}
				catch (Exception ex)
				{
					// A failed read yields marker text rather than an exception.
					desc += " - **** encoding error ****";
				}
				break;
		}
		return (desc);
	}

	public static boolean isHandRaised(ClientInfo ci)
	{
		// NONE is passed as the fallback, and any other value counts as raised.
		short hand = ci.getProperty(PROPERTY, NONE);
		return (hand != NONE);
	}
}

package com.dormelio.groupware.participant.module;

import com.dormelio.groupware.ParticipantSelector;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

/**
 * This is the Transferrable attached to draggable Participant objects.
 */
public class ParticipantTransfer implements Transferable
{
	private ParticipantSelector payload = null;
	private DataFlavor participantType;

	ParticipantTransfer(ParticipantSelector sel)
	{
		// A selector is required, so the payload is never null.
		if (sel == null)
		{
			throw new NullPointerException("Null ParticipantSelector set");
		}
		try
		{
			participantType = new DataFlavor(
					ParticipantInfoBean.PARTICIPANT_SELECTOR_TYPE);
		}
		catch (ClassNotFoundException cnfx)
		{
			// Failures in the data flavor that DND uses is not something we
			// can recover from.
		}
		payload = sel;
	}

	/*
	 * Tranferrable Methods
	 */
	public Object getTransferData(DataFlavor flavor)
		throws UnsupportedFlavorException
	{
		if (!isDataFlavorSupported(flavor))
		{
			throw new UnsupportedFlavorException(flavor);
		}
		// The selector itself is handed over, not a copy.
		return (payload);
	}

	public DataFlavor[] getTransferDataFlavors()
	{
		return (new DataFlavor[] {participantType});
	}

	public boolean isDataFlavorSupported(DataFlavor flavor)
	{
		// Exactly one flavor is supported, matched with DataFlavor.equals.
		return (participantType.equals(flavor));
	}
}

package com.dormelio.groupware.whiteboard.conference;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.WhiteboardProtocol;
import com.dormelio.groupware.whiteboard.dataModel.MediaData;
import com.dormelio.groupware.whiteboard.dataModel.ObjectUID;
import com.dormelio.groupware.whiteboard.dataModel.RegisteredTemplate;
import com.dormelio.groupware.whiteboard.dataModel.WBNode;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.util.Debug;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

/******************************************************************************

								ItemData

	ItemData handles the lifecycle and transmission
	of a data item -- either one being transmitted
	(a database node in the process of being created 
	or modified) or one being received from another
	client or a permanent store. 
		
******************************************************************************/

public class ItemData	{

private static final boolean DEBUG = false;

/**
 * 12 bytes of header plus 8 for the screen UID carried by the first block: 12 + 8 = 20.
 */
public static final int UID_REQUIRED_SPACE		= 20;
private static final int REQUIRED_SPACE 		= 12;

	/**
	 * Two-byte item key plus one marker byte.
	 */
	static final int	QUENCH_ITEM_LENGTH	= 3;

	//		------------------------------------- Start of memory-heavy data
	Short				key						= null;
	ChannelDataEvent	cde						= null;
	RegisteredTemplate	item					= null;
	WBInputStream		byteStream				= null;
	private byte[]		inBuffer 				= null;

	private byte[]		outBuffer 				= null;

	ArrayList			blocks 					= new ArrayList();
	int					itemLength				= 0;
	//		------------------------------------- End of memory-heavy data

int						itemDataSent			= 0;
int						itemByteOffset			= 0;
short					revision				= 0;
boolean					needsQuench				= false;
Long					screenUID				= null;		// Screen UID associated with the item
boolean					firstBlock				= true;
boolean					noteDataDispose			= false;
Short					originator				= null;		// DataExporter
Short					clientId				= null;		// DataExporter
WhiteboardContext		context					= null;
private static final int SCREEN_UID_BYTES		= 8;

public ItemData(Short key, WhiteboardContext context, ChannelDataEvent cde) {
	this.key = key;
	this.context = context;
	// Keeps its own copy of the event, released in dispose().
	this.cde = (ChannelDataEvent)cde.clone();
	screenUID = null;
	firstBlock = true;
	}

public boolean readItem(WBInputStream istr) {

	boolean	complete	= false;
	inBuffer = null;

	try {

		byte b = istr.readByte();

		// Quench marker
		if (b == -2) {
			dispose();
			return true;
		}

		// "Fill to end" marker
		if (b == -1) {
			// The second 0xFF byte of the fill marker. The block runs to the end of the stream,
			// less 8 UID bytes on the first block; complete stays false because more blocks
			// follow.
			b = istr.readByte();

			if (firstBlock) {
				inBuffer = new byte[istr.available()-SCREEN_UID_BYTES]; }
			else
				inBuffer = new byte[istr.available()];
		}
		else {
			// A 15-bit length: bytes 0x01 0x2C give 300. An explicit length marks the item's last
			// block.
			int lengthInBlock = (b & 0x7f) << 8;
			lengthInBlock |= istr.readByte() & 0xff;

			inBuffer = new byte[lengthInBlock];
			complete = true;
		}

		if (firstBlock) {
			// Only the first block carries the 8-byte screen UID ahead of the data.
			screenUID = ObjectUID.longObjectUIDFromStream(istr);
			originator = istr.getOriginatorId();
			firstBlock = false;

			// Only items carrying a screen UID are reported to the data exporter.
			if (screenUID != null) {
				noteDataDispose = true;

				try {
					context.getDataExporter().noteDataInTransit(screenUID, istr.getOriginatorId(), clientId, this);
				} catch (Exception ex) { /* okay (ignore)*/ }

			}

		}

		istr.read(inBuffer);
		blocks.add(inBuffer);
		itemLength += inBuffer.length;

		return complete;
		}

	catch (IOException ioe) {
		Debug.exception(this, "readItem", ioe, true);
		throw new RuntimeException(ioe.getMessage());
		}
	}

/**

	Return a data stream for the input data. This method assumes
	a complete input buffer
*/

public WBInputStream getDataStream() {

	// Blocks are joined once, in arrival order; afterwards blocks is null and isQuenched reports
	// true.
	if (byteStream == null) {

		if ( blocks != null ) {
			int offset = 0;

			inBuffer = new byte[itemLength];

			Iterator iter = blocks.iterator();
			while (iter.hasNext()) {

				byte[] block = (byte[])iter.next();

				System.arraycopy(block, 0, inBuffer, offset, block.length);
				offset += block.length;
				}

			blocks.clear();
			blocks = null;
		}

		byteStream = WBInputStream.inputStreamFactory(new ByteArrayInputStream(inBuffer), context, cde);
		}

	return byteStream;
	}

/**
 * Returns a new stream over the raw input bytes, addressed
 * as coming from the local client, or null if there is no
 * input buffer.
 */

public WBInputStream getStreamCopy() {

	if (inBuffer != null) {

		Short originator = ClientIdentification.CLIENT_LOCAL;
		short address = context.getIDProcessor().getClientAddress(originator);
		byte cmd = 7;

		ChannelDataEvent cde = ChannelDataEvent.getInstance(this, address, cmd);
		WBInputStream str = WBInputStream.inputStreamFactory(new ByteArrayInputStream(inBuffer), context, cde);
		str.setAddress(originator);

		return str;
	}
	else {
		return null;
		}
}

/**
	Returns true if the ItemData has had its contents
	quenched.
*/
public boolean isQuenched()
	{
	return (blocks == null 
		|| blocks.isEmpty());
	}


/**
 * A null item is refused, since the context and the buffer both come from it.
 */
public ItemData(RegisteredTemplate item, Short key, Long screenUID, Short clientId) {

	if (item == null)
		throw new RuntimeException("Null item to ItemData Constructor.");

	this.item = item;
	this.context = item.getContext();
	this.screenUID = screenUID;
	generateBuffer();
	this.key = key;
	this.clientId = clientId;

	if (screenUID != null) {
		noteDataDispose = true;

		try {
			context.getDataExporter().noteDataInTransit(screenUID, null, clientId, this);
		} catch (Exception ex) { /* okay (ignore)*/ }

	}

}

public void regenerateItem() {
	// Queues a quench so receivers drop the partial copy, then rebuilds the buffer from the item's
	// current revision.
	needsQuench = true;
	dropOutputBuffer();
	generateBuffer();
}

private void generateBuffer() {

	if (item instanceof WBNode) {
		revision = ((WBNode)item).getRevision();
	}
	else {
		revision = 0;
	}

	// A hit raises the cache count. A miss serialises the item and caches the result;
	// dropOutputBuffer releases either.
	outBuffer = context.getItemCache().refBuffer(item, revision);

	if (outBuffer == null) {

		ByteArrayOutputStream out = new ByteArrayOutputStream();

		try {
			WBOutputStream outStr = new WBOutputStream(out, context);
			item.objectToStream(outStr);
		} catch (Exception ex) {

			Debug.exception(this, "generateBuffer", ex, true);
		}

		outBuffer = out.toByteArray();

		context.getItemCache().putBuffer(item, outBuffer);
	}

	itemByteOffset = 0;
	itemDataSent = 0;
	firstBlock = true;
}

public short getRevision() {
	return revision;
	}

public Long getScreenUID() {
	return screenUID;
	}

public boolean addItemToBlock(DataBlock dataBlock) {

	if (needsQuench) {
		if (!addItemQuench(dataBlock)) {
			return false; }
		needsQuench = false;
	}

	// Return true once the whole item has been emitted.

	boolean emittedLength	= false;

	// Do not add other data until the next block
	DataBlock.DataBlockEntry	entry = dataBlock.getDataBlockEntry();
	// Nothing is written unless the whole header fits, so a block never holds a partial header.
	if (entry.getSpace() < headerSpace()) {
		return false; }

	// Emit the item key
	entry.putShort(getKey().shortValue());

 	// Emit a two-byte length. We'll check to see if we
	// could fill the block with the item (in which case
	// we will use the "fill to end" marker "0xFFFF").
	// Otherwise, we use the actual length.

	// Reserve space if first block is leading a UID
	int pad = (firstBlock)?(SCREEN_UID_BYTES):(0);

	// If the remaining data, its 2-byte length and the UID pad will not fit, the 0xFFFF fill
	// marker is written and the receiver takes the rest of the block.
	if (entry.getSpace() < itemLengthRemaining() + 2 + pad) {
		entry.putByte((byte)-1);
		entry.putByte((byte)-1); }
	else {
		entry.putShort((short)itemLengthRemaining()); }

	// Prepend the screen UID to the first block of the item

	if (firstBlock) {

		if (screenUID != null && (item instanceof WBNode || item instanceof MediaData)) {

			// Either branch writes 8 bytes: one long when the high bit is set, otherwise the
			// client ID and sequence as two ints.
			if ((screenUID.longValue() & 0x8000000000000000L) != 0L) {
				entry.putLong(screenUID.longValue()); }
			else {
				entry.putInt(ObjectUID.decodeClientId(screenUID));
				entry.putInt(ObjectUID.decodeSequence(screenUID)); }
			}
		else {
			// Eight zero bytes keep the first-block layout fixed when no screen UID is sent.
			entry.putInt(0);
			entry.putInt(0); }

		firstBlock = false;
		}

	// Now emit as much of the remaining data as fits

	int emitted = entry.putBytes(outBuffer, itemByteOffset);
	itemByteOffset += emitted;
	itemDataSent += emitted;

	// True only once the whole output buffer has been sent.
	boolean result = (itemLengthRemaining() <= 0);
			
	return		  result;
	}

// Use when determining if the dataBlock has space
// for the header before calling DataBlock.addItemToBlock

public int headerSpace()
	{
	// Increase the header size required for a UID if it is the first block
	int pad = (firstBlock) ? (SCREEN_UID_BYTES) : (0);
	return REQUIRED_SPACE + pad;
	}

private int itemLengthRemaining() {

    if (outBuffer == null) {
		Thread.dumpStack();
    }
	int left = outBuffer.length - itemDataSent;

	return left;
	}

public boolean addItemQuench(DataBlock dataBlock)
	{
	DataBlock.DataBlockEntry	entry = dataBlock.getDataBlockEntry();

	if (entry.getSpace() < QUENCH_ITEM_LENGTH)
		{
		return false;
		}

	entry.putShort(getKey().shortValue());
	// -2 is the quench marker that readItem checks for.
	entry.putByte((byte)-2);

	return true;
	}

private void dropOutputBuffer() {

	if (outBuffer != null) {
		// Releases the cache reference from generateBuffer; revision must still be the one used
		// there.
		context.getItemCache().disposeBuffer(item, revision);
		outBuffer = null;
	}
}

private void dropInput() {

	firstBlock = true;
	inBuffer = null;

	if (byteStream != null) {

		try {
			byteStream.close();
		} catch (Exception e) {
			Debug.exception(this, "dispose", e, true);
		}

		byteStream = null;
	}

	if (blocks != null)	{
		blocks.clear();
	}
}

public void	dispose() {
	dropOutputBuffer();
	dropInput();

	blocks = null;

	if (screenUID != null && noteDataDispose) {

		try {
			// Paired with the noteDataInTransit call made when a screen UID was first recorded.
			context.getDataExporter().doneDataInTransit(screenUID, originator, clientId, false, this);
		} catch (Exception ex) { /* okay (ignore)*/ }

	}

	if (cde != null)	{
		cde.dispose();
		cde = null;
	}


}

public Short getKey() { return key; }

public RegisteredTemplate getItem() { return item; }

public String toString() {
	StringBuffer	buf = new StringBuffer();

	buf.append("Item #" + key + ", created from: " + ((item == null)?("Stream"):(item.toString())) + ", " + "originator: " + originator + ", client: " + clientId + "\n");

	return buf.toString();
	}

public String toFullString() {
	StringBuffer	buf = new StringBuffer();

	buf.append(toString());

	if (inBuffer != null)	{
		buf.append("\nInBuffer: ");
		buf.append(WhiteboardProtocol.arrayToString(inBuffer));
	}

	if (outBuffer != null)	{
		buf.append("\nOutBuffer: ");
		buf.append(WhiteboardProtocol.arrayToString(outBuffer));
	}

	return buf.toString();
	}
}

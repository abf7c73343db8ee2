/*
 * Runs a windowed, acknowledged transfer of whiteboard items to one participant and reassembles
 * items arriving from it. On the send side, doWork and acknowledgeBlock drive getWork, which
 * writes the participant's best pending item, possibly across several blocks, into one shared
 * outgoing DataBlock under a reusable item UID and passes blocks to sendBlock, which counts them
 * against the window and decides when to request an ack. On the receive side, processChannelData
 * answers ack requests, applies atomic deletions and joins fragments by UID until an item can be
 * rebuilt. Both paths hold the data model's monitor.
 */
package com.dormelio.groupware.whiteboard.conference;

import com.dormelio.groupware.whiteboard.WBUtils;
import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.comm.AbstractCommContainer;
import com.dormelio.groupware.whiteboard.dataModel.MediaData;
import com.dormelio.groupware.whiteboard.dataModel.RegisteredTemplate;
import com.dormelio.groupware.whiteboard.dataModel.WBNode;
import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.jinx.Transceiver;
import com.dormelio.util.Debug;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

public class DataCodec {
    /**
     * Together with BLOCK_SIZE and MAX_SPEED these feed evaluateSpeed; the two *_MAX values also
     * cap its results and are the defaults when no transceiver is given.
     */
    private static final double WINDOW_TIME = 0.75; // seconds of data kept in transit
    private static final int WINDOW_MAX = 10; // maximum number of blocks in transit
    private static final double ACK_TIME = 0.20; // seconds of data to transmit before asking for Ack
    private static final int ACK_WINDOW_MAX = 5; // maximum number of blocks sent before asking for Ack
    private static final int BLOCK_SIZE = DataBlock.BLOCK_SIZE; // outgoing DataBlock size (average)
    private static final int MAX_SPEED = 100 * 336; // maximum anticipated xmit speed
    private static final boolean DEBUG = false;
    /**
     * Item UIDs with this top bit set are read as atomic commands rather than fragment UIDs;
     * ATOMIC_DELETE is the one command processChannelData acts on.
     */
    public static final short FLAG_ATOMIC = (short) 0x8000;
    public static final short ATOMIC_DELETE = (short) (FLAG_ATOMIC | 1);
    private static final int SEARCH_LIMIT = (1 << 15) - 1;
    
    /**
     * Blocks allowed in flight before isBlocked reports true, and the number of sent blocks per
     * acknowledgment request; both are recomputed by evaluateSpeed.
     */
    private short window_size = WINDOW_MAX;
    private short ack_trigger = ACK_WINDOW_MAX;

    /* Maps outgoing items to their partially sent fragments */
    private HashMap fragmentMap = new HashMap();
    /* Free lists of itemUID keys for outgoing fragments */
    private LinkedList fragmentFreeKeySet = new LinkedList();
    /* Maps itemUIDs to incoming fragments being assembled */
    private HashMap assemblyMap = new HashMap();

    /**
     * Assembly state used only by streamToString, created on first use and dropped by dispose and
     * onLine(false), so decoding for display never touches assemblyMap.
     */
    private HashMap assemblyMapString = null;

    // Outgoing data structures
    
    /* Number of DataBlocks sent in current window */
    private transient short windowSent = 0;
    /* Last acked DataBlock received */
    private transient short lastAckedBlock = -1;
    /**
     * Ack requests already made within the current window, in units of ack_trigger blocks;
     * sendBlock compares against it so one stretch of blocks is not asked about twice.
     */
    private int outstandingAcks = 0;
    /* An arbitrary size DataBlock for transmission in progress */
    private DataBlock dataBlock = null;

    /** mxUID for tracking uniqueness of items toward delivery */
    private short					maxItemUID		= 0;

    /** ParticipantData */
    private ParticipantData data = null;

    private boolean online = false;
    private Transceiver transceiver = null;
    private WhiteboardContext context = null;
    
    public DataCodec(ParticipantData data, WhiteboardContext context) {
        this.data = data;
        this.context = context;
    	dataBlock = new DataBlock(context);        
    }
        
    public void evaluateSpeed(Transceiver transceiver) {
        this.transceiver = transceiver;
        if (transceiver != null) {
            // Example at the 33600 bps cap: window = ceil(33600 * 0.75 / 3200) = 8 blocks and ack
            // = ceil(33600 * 0.20 / 3200) = 3 blocks, so with the cap in place neither later min()
            // changes the result.
            double speed = Math.min(transceiver.getMaxXmitSpeed(), MAX_SPEED);
            // speed is in bits per second, divide by bits in a byte, and multiply by 
            // size of window in seconds
            window_size = (short) Math.ceil(speed * WINDOW_TIME / (BLOCK_SIZE * 8));
            ack_trigger = (short) Math.ceil(speed * ACK_TIME / (BLOCK_SIZE * 8));
            System.out.println("evaluateSpeed: Window=" + window_size + ", ack=" + ack_trigger + ", speed=" + speed);
            // Constrain window_size and ack_trigger to avoid pathological behavior
            window_size = (short) Math.min(WINDOW_MAX, window_size);
            ack_trigger = (short) Math.min(ACK_WINDOW_MAX, ack_trigger);
        } else {
            window_size = WINDOW_MAX;
            ack_trigger = ACK_WINDOW_MAX;
        }
    }
    
    /**
     * Quenching first writes removals for partial outgoing items and may send blocks; then every
     * incoming partial assembly, live and display-only, is disposed.
     */
    void dispose() {
        quenchFragments();
        ItemData item;
        for (Iterator iter = assemblyMap.values().iterator(); iter.hasNext(); ) {
            item = (ItemData)iter.next();
            item.dispose();
        }
        assemblyMap.clear();
        if (assemblyMapString != null) {
            for (Iterator iter = assemblyMapString.values().iterator(); iter.hasNext(); ) {
                item = (ItemData)iter.next();
                item.dispose();
            }
            assemblyMapString.clear();
            assemblyMapString = null;
        }
    }
    
    /**
     * Blocked when the window is used up or the data exporter is blocked; only in the exporter
     * case does the codec register itself through noteBlockedCodec.
     */
    boolean isBlocked() {
        boolean blocked = DEBUG;
        if (windowSent >= window_size) {
            blocked = true;
        }
        if (!blocked && context.getDataExporter().isBlocked()) {
            blocked = true;
            context.getDataExporter().noteBlockedCodec(this);
        }
        return blocked;
    }

    ParticipantData getParticipantData() {
    	return data;
    }
    
    /**
     * Going offline drops outgoing and incoming partial items without sending quenches, and
     * restarts the window with a fresh DataBlock so block numbers begin at 0 again, matching
     * lastAckedBlock of -1. Going online only sets the flag.
     */
    void onLine(boolean online) {
        if (!online) {
            ItemData item;
            for (Iterator iter = fragmentMap.values().iterator(); iter.hasNext(); ) {
                item = (ItemData)iter.next();
                item.dispose();
            }
            fragmentMap.clear();
            for (Iterator iter = assemblyMap.values().iterator(); iter.hasNext(); ) {
                item = (ItemData)iter.next();
                item.dispose();
            }
            assemblyMap.clear();
            if (assemblyMapString != null) {
                for (Iterator iter = assemblyMapString.values().iterator(); iter.hasNext(); ) {
                    item = (ItemData)iter.next();
                    item.dispose();
                }
                assemblyMapString.clear();
                assemblyMapString = null;
            }
            
            windowSent = 0;
            lastAckedBlock = -1;
            outstandingAcks = 0;
            dataBlock = new DataBlock(context);
        }
        
        this.online = online;
    }
    
    public boolean isOnline() {
        return online;
    }
    
	/**
	 * Cause Assembly process to iterate over DataItem's creating DataBlock's
	 * for processing.
	 * 
	 * @return True if this codec is not blocked
	 */
    public boolean doWork() {
        // Stays true when nothing is attempted (blocked or channels down); otherwise it reports
        // whether the window still has room after getWork.
        boolean result = true;
        Debug.lockEnter(this, "TemplateRegistry.loadTemplate", "DataModel", context.getDataModel());
        // Sending and processChannelData both hold the data model's monitor, so items are not
        // changed while being encoded or added.
        synchronized (context.getDataModel()) {
            // If there is data to send & transmission clear
            if (!isBlocked() && context.getDataProcessor().areChannelsUp()) {
                getWork();
                result = !isBlocked();
            }
        }
        Debug.lockLeave(this, "TemplateRegistry.loadTemplate", "DataModel", context.getDataModel());
        return result;
    }
    
	private void getWork() {
		boolean triggerBlockDump = false;
		boolean oldItem = false;
		ItemData itemData = null;
		int bestItemLimiter = 0;
		// Each pass may add part of one item; the loop ends when the window fills or the
		// participant has nothing left.
		while (!isBlocked() && data.hasMoreWork()) {
			// Proxies and deletions must complete before items are sent.
			if (data.proxiesComplete() && data.deletionsComplete(dataBlock) && data.hasMoreWork()) {
				RegisteredTemplate item = data.getBestItem(dataBlock);
				if (item != null) {
					bestItemLimiter = 0;
					// A hit means the item was partly sent on an earlier pass and keeps its
					// original UID and fragment state.
					itemData = (ItemData)fragmentMap.get(item);
					oldItem = (itemData != null);
					if (!oldItem) {
						// The screen UID comes from a node's screen parent, or else from a media
						// item's ID; other items carry null.
						Long screenUID = null;
						if (item instanceof WBNode
								&& ((WBNode) item).getScreenParent() != null) {
							screenUID = ((WBNode) item).getScreenParent()
									.getObjectID();
						} else if (item instanceof MediaData) {
							screenUID = ((MediaData)item).getMediaID().getMediaIDLong();
						}
						itemData = new ItemData(item, consumeItemUID(),
								screenUID, data.getClientId());
					} else if (item instanceof WBNode
							&& itemData.getRevision() != ((WBNode) item)
									.getRevision()) {
						// regenerateItem is called when the node's revision no longer matches the
						// one held in the ItemData.
						itemData.regenerateItem();
					}
					// true is handled as the item being fully written: it leaves fragmentMap, its
					// UID returns to the free list and the participant drops it; false stores a
					// new partial item so a later pass resumes it.
					if (itemData.addItemToBlock(dataBlock)) {
						if (itemData.getItem() instanceof WBNode) {
							((WBNode) itemData.getItem()).addMediaRequest(data
									.getClientId());
						}
						if (oldItem) {
							Object removed = fragmentMap.remove(item);
							if (removed == null) {
								Debug.message(this, "processChannelData",
										"item not removed from fragmentMap: " + item);
							}
						}
						releaseItemUID(itemData.getKey());
						data.removeItem(item);
						itemData.dispose();
					} else if (!oldItem) {
						fragmentMap.put(item, itemData);
					}
				} else {
					// Counts consecutive null picks while work remains; the count resets on any
					// non-null item and the sixth null in a row throws.
					bestItemLimiter++;
					Debug.message(this, "processChannelData", "DataCodec.getWork: getBestItem returns null.\n" + data.hasMoreWorkString());
					if (bestItemLimiter > 5)
						throw new RuntimeException("bestItem returns null");
				}
			}
			// The block is sent once 20 or fewer bytes remain free rather than trying to fill the
			// tail.
			if (dataBlock.isFull(20)) {
				if (triggerBlockDump) {
					System.out.println(dataBlock);
					triggerBlockDump = false;
				}
				sendBlock(dataBlock, false);
			}
			data.invalidateTransitEntries();
		}
		// When work is exhausted, any remaining partial outgoing items are quenched, then a partly
		// filled block is sent rather than held.
		if (!data.hasMoreWork()) {
			quenchFragments();
		}
		if (!dataBlock.isEmpty()) {
			if (triggerBlockDump) {
				System.out.println(dataBlock);
				triggerBlockDump = false;
			}
			sendBlock(dataBlock, false);
		}
		}

	/**
	 * Force an Item into the assembly stream. This creates an ItemData for
	 * the item and adds it to the outgoing block.
	 * 
	 * @param item
	 *            Item to send
	 * @param flush
	 *            If true, send the block as soon as the item is added
	 */
	void forceItemData(RegisteredTemplate item, boolean flush) {
		Long screenUID = null;
		if (item instanceof WBNode && ((WBNode) item).getScreenParent() != null) {
			screenUID = ((WBNode) item).getScreenParent().getObjectID();
		}
		ItemData itemData = new ItemData(item, consumeItemUID(), screenUID,
				data.getClientId());
		// Unlike getWork, this keeps writing until the whole item is in blocks, sending each block
		// whose free space falls to the item's header size or less.
		while (!itemData.addItemToBlock(dataBlock)) {
			if (dataBlock.isFull(itemData.headerSpace())) {
				sendBlock(dataBlock, false);
			}
		}
		// flush sends the last partial block at once with an acknowledgment forced.
		if (!dataBlock.isEmpty() && flush) {
			sendBlock(dataBlock, true);
		}
		// The UID is returned straight away because this item never enters fragmentMap.
		releaseItemUID(itemData.getKey());
		itemData.dispose();
	}
	
	/**
	 * Writes a quench for every partial outgoing item, sending blocks as they fill, then empties
	 * fragmentMap and flushes what remains.
	 */
	private void quenchFragments() {
        ItemData fragment;
        for (Iterator iter = fragmentMap.values().iterator(); iter.hasNext(); ) {
            fragment = (ItemData)iter.next();
            quenchFragment(fragment);
        }
        fragmentMap.clear();
		if (!dataBlock.isEmpty()) {
			sendBlock(dataBlock, false);
		}
	}

	/**
	 * Quench a partial fragment by sending a remove to assemblers
	 * 
	 * @param itemData
	 */
	private void quenchFragment(ItemData itemData) {
		// When addItemQuench returns false the current block is sent and the quench retried in the
		// emptied block.
		while (!itemData.addItemQuench(dataBlock)) {
			sendBlock(dataBlock, false);
		}
		itemData.dispose();
	}

	/**
	 * Acknowledge receipt of a dataBlock of any sort, fragment or whole.
	 * 
	 * @param blockNumber
	 */
	void acknowledgeBlock(short blockNumber) {
		// Block numbers run 0 to 4095 and then wrap, so a smaller number means the sequence
		// wrapped: last acked 4094 and new ack 2 gives 2 + 4096 - 4094 = 4 blocks. The first ack
		// of block 0 after lastAckedBlock -1 gives 1.
		int acknowledgeSpan = 
			(blockNumber < lastAckedBlock)
				? blockNumber + DataBlock.BLOCK_MODULUS + 1 - lastAckedBlock
				: blockNumber - lastAckedBlock;

		lastAckedBlock = blockNumber;
		windowSent -= acknowledgeSpan;
		// Realigns the ack count with what is still in flight; the short division is whole-number,
		// so 7 blocks in flight with ack_trigger 3 gives 2.
		outstandingAcks = (int)Math.ceil(windowSent / ack_trigger);

		if (!isBlocked()) {
			// An ack frees window room, so sending resumes here without waiting for the next
			// doWork call.
			getWork(); // Will send needAck true based on condition
		}
	}

	/**
	 * Send a dataBlock, being a fragment or complete object(s)
	 * 
	 * @param dataBlock
	 * @param forceAck
	 */
	private void sendBlock(DataBlock dataBlock, boolean forceAck) {
		// The block is counted before the ack decision, so the division below includes it.
		windowSent++;
		// if there is no more work, or windowSent is large for the link
		// speed, request acknowledgment
		boolean needAck = (!data.hasMoreWork() || forceAck);
		// While work remains and no ack is forced, this asks each time windowSent reaches a new
		// multiple of ack_trigger: with ack_trigger 3 and no acks back, blocks 1 and 2 go without,
		// block 3 gives 1 > 0 and asks, and the next request comes at block 6.
		if (Math.ceil(windowSent / ack_trigger) > outstandingAcks) {
			needAck = true;
		}
		if (needAck) {
			outstandingAcks = (int)Math.ceil(windowSent / ack_trigger);
		}
		dataBlock.setNeedsAck(needAck);

		context.getDataProcessor().sendNegotiatedData(dataBlock, data.getClientAddress());
		// Called for its side effect: if the exporter is now blocked the codec is registered with
		// it.
		isBlocked();
		// clear() empties the data and ack flag but keeps blockNumber, so the same DataBlock
		// object carries the block sequence from send to send.
		dataBlock.clear();

	    // Every block sent is reported as activity by the local participant.
	    if (context.getController() != null) {
	        context.getController().noteActivity(context.getIDProcessor().getMyId(), null);
	    }
	}

	private void clearFreeKeys()
	{
	    fragmentFreeKeySet.clear();
	    maxItemUID = 0;
	}

	/**
	 * Released UIDs are reused oldest first, since releases are appended and takes come from the
	 * front; only when none are free is a new one taken from maxItemUID.
	 */
	private Short consumeItemUID()
	{
	    Short itemUID;
	    if (fragmentFreeKeySet.isEmpty()) {
	        itemUID = new Short(maxItemUID++);
	    } else {
	        itemUID = (Short)fragmentFreeKeySet.removeFirst();
	    }
	    return itemUID;
	}

	private void releaseItemUID(Short itemUID)
	{
        fragmentFreeKeySet.add(itemUID);
	}
	
	/**
	 * Process received blocks, building, assembling, and otherwise dealing with
	 * fragment acknowledgement and quenches.
	 * 
	 * @param cde
	 *            new ChannelDataEvent
	 */
	public void processChannelData(ChannelDataEvent cde) {
	    Debug.lockEnter(this, "TemplateRegistry.loadTemplate", "DataModel", context.getDataModel());
	    try {
	        synchronized (context.getDataModel()) {
	            short itemUIDshort;
	            ItemData item;
	            Short itemUID;
	            WBInputStream istr = null;
	            // Offline codecs discard incoming data; the outer finally still records the lock
	            // release.
	            if (!online) {
	                return;
	            }
	            istr = WBInputStream.inputStreamFactory(context, cde);
	            try {

	                short blockNumber = WBUtils.readShort(istr, "Assembler reads blockNumber");
	                // The high bit of the block number carries the ack request; it is stripped and
	                // the bare number is returned to the sender as directive 5 before any items
	                // are read, even if reading later fails.
	                if ((blockNumber & DataBlock.NEEDS_ACK) != 0) {
	                    blockNumber = (short)(blockNumber & ~DataBlock.NEEDS_ACK);
	                    AcknowledgeBlock ack = new AcknowledgeBlock(context, blockNumber);
	                    // directive 5: acknowledge block
	                    context.getDataProcessor().sendDirective((byte) 5, ack, cde.getSourceAddress());
	                }

	                while (istr.available() > 0) {
	                    itemUIDshort = WBUtils.readShort(istr, "DataBlock reads itemUID");
	                    // A UID with the top bit set is a command, handled in place and followed
	                    // directly by the next UID.
	                    if ((itemUIDshort & DataCodec.FLAG_ATOMIC) != 0) {
	                        switch (itemUIDshort) {
	                        // ATOMIC commands DO NOT have a size stamp.
	                        case ATOMIC_DELETE:
	                            data.receiveDeletions(istr, true);
	                            break;
	                        default:
	                            Debug.message(this, "processChannelData", "Unknown Atomic: " + itemUIDshort);
	                            break;
	                        }
	                        continue;
	                    }
	                    itemUID = new Short(itemUIDshort);
	                    // Fragments with the same UID are joined across blocks; an entry in
	                    // assemblyMap is an item still awaiting more data.
	                    item = (ItemData) assemblyMap.get(itemUID);
	                    boolean oldItem = (item != null);
	                    if (!oldItem) {
	                        item = new ItemData(itemUID, context, cde);
	                    }
	                    // true is handled as the item being complete; otherwise it is stored until
	                    // a later block supplies the rest.
	                    if (item.readItem(istr)) {
	                        if (oldItem) {
	                            Object obj = assemblyMap.remove(itemUID);
	                            if (obj == null) {
	                                Debug.message(this, "processChannelData", "itemUID not removed from assemblyMap: " + itemUID);
	                            }
	                        }
	                        // A quenched item is discarded instead of rebuilt.
	                        if (!item.isQuenched()) {
	                            WBInputStream itemStr = item.getDataStream();
	                            try {
	                                RegisteredTemplate node = AddObject.recoverObject(itemStr, context);
	                                if (node instanceof WBNode) {
	                                    // Only nodes are added to the model, with the originator
	                                    // ID from the item's stream; comm containers pass silently
	                                    // and anything else is logged.
	                                    AddObject.addObject(node, itemStr.getOriginatorId(), context);
	                                } else if (!(node instanceof AbstractCommContainer)) {
	                                    Debug.message(this, "processChannelData", "DataCodec: non-node/comm: " + item + "\n  istr data:\n" + istr);
	                                }
	                            } catch (Exception ex) {
	                                // A failure while rebuilding one item is logged and reading
	                                // carries on with the next UID in the block.
	                                Debug.exception(this, "processChannelData", ex, true, "Exception in processing recoverObject." + item);
	                            }
	                        }
	                        item.dispose();
	                    } else {
	                        assemblyMap.put(itemUID, item);
	                    }
	                }
	            } catch (Exception ioe) {
	                // An exception here stops the rest of this block; partial items already stored
	                // stay in assemblyMap.
	                ioe.printStackTrace();
	                Debug.exception(this, "processChannelData", ioe, true);
	            } finally {
	                if (istr != null) {
	                    try {
	                        istr.close();
	                    } catch (Exception ex) {
	                    }
	                }
	            }
	        }
	    } finally {
	        Debug.lockLeave(this, "TemplateRegistry.loadTemplate", "DataModel", context.getDataModel());
	    }
	}
	
	private String itemStreamToString(WBInputStream istr)
	{
	    StringBuffer msg = new StringBuffer("Decoded stream: ");
	    try {
	        if (istr.available() > 0) {
	            RegisteredTemplate temp = context.getTemplateRegistry().templateLocator(istr);
	            if (temp != null) {
	                msg.append(temp.streamToString(istr));
	            } else {
	                msg.append("Null template");
	            }
	        }
	        istr.close();
	    } catch (Exception ex) {
	        msg.append(" Exception: " + ex.getMessage());
	    }
	    msg.append("\n");
	    return msg.toString();
	}

	/**
	 * Produces a text form of one received block, following the layout processChannelData reads
	 * but without sending acks, applying deletions or adding objects; partial items are kept in
	 * assemblyMapString between calls.
	 */
	String streamToString(WBInputStream istr) {
		StringBuffer buf = new StringBuffer(512);
		short itemUIDshort;
		ItemData item;
		Short itemUID;
		buf.append("DataBlock");

		boolean needsAck = false;
		if (assemblyMapString == null) {
		    assemblyMapString = new HashMap();
		}
		try {
			short blockNumber = WBUtils.readShort(istr, "Assembler reads blockNumber");
			if ((blockNumber & DataBlock.NEEDS_ACK) != 0) {
				blockNumber = (short)(blockNumber & ~DataBlock.NEEDS_ACK);
				needsAck = true;
			}
			buf.append(": " + blockNumber);
			if (needsAck) {
				buf.append(" NeedsAck:");
			}

			while (istr.available() > 0) {
				itemUIDshort = WBUtils.readShort(istr, "Assembler reads itemUID");
				if ((itemUIDshort & DataCodec.FLAG_ATOMIC) != 0) {
					switch (itemUIDshort) {
					case ATOMIC_DELETE:
						data.receiveDeletionsString(istr, buf);
						break;
					default:
						break;
					}
					continue;
				}
				itemUID = new Short(itemUIDshort);
				item = (ItemData)assemblyMapString.get(itemUID);
				if (item == null) {
				    // A null event is passed since display decoding has no live channel event.
				    item = new ItemData(itemUID, context, null);
				}
				if (item.readItem(istr)) {
				    Object obj = assemblyMapString.remove(itemUID);
		            if (obj == null) {
		                Debug.message(this, "streamToString", "itemUID not removed from assemblyMapString: " + itemUID);
		            }
					if (!item.isQuenched()) {
						AddObject.recoverObjectString(item.getDataStream(), buf);
					} else {
						buf.append("Assembler Quenches Item.");
					}
					item.dispose();
                    continue;
				}
			    assemblyMapString.put(itemUID, item);
			}
		} catch (IOException ioe) {
		    Debug.exception(this, "streamToString", ioe, true);
		}
		return buf.toString();
	}
	
	/**
	 * Lists window counters, fragment keys, free UIDs and pending assembly keys; assemblyMapString
	 * is not included.
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer();
		try {
			buf.append("DataCodec: online: " + online + ", windowSent: " + windowSent
					+ ", window_size: " + window_size + ", lastAckedBlock: " + lastAckedBlock
					+ ", maxItemUID: " + maxItemUID + "\n\tFragments(" + fragmentMap.size() + "): \n");
			Iterator iter = fragmentMap.keySet().iterator();
			while (iter.hasNext()) {
				buf.append(iter.next() + "\n");
			}
			buf.append("\tFree Fragemnt itemUIDs(" + fragmentFreeKeySet.size() + "): ");
			iter = fragmentFreeKeySet.iterator();
			while (iter.hasNext()) {
				buf.append((Short) iter.next());
				if (iter.hasNext()) {
					buf.append(", ");
				}
			}
			buf.append("\n\tAssemblyMap(" + assemblyMap.size() + "): \n");
			iter = assemblyMap.keySet().iterator();
			while (iter.hasNext()) {
				buf.append(iter.next() + "\n");
			}
		} catch (Exception ex) {
			buf.append("Exception: " + ex.getMessage());
		}
		buf.append("\n");
		return buf.toString();
	}
}

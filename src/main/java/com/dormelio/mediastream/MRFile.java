/*
 * Reads or writes a file of packets that starts with a four-byte marker, and keeps lookup tables
 * of the modules, feeds, clients and groups it has seen. Reading runs through getPacket, which
 * asks MRFPacket.readPacket for the next packet, clamps negative timestamps, and updates the
 * header and tables; processPacket then passes each non-null packet to the registered listeners,
 * and processFile repeats this until a null packet comes back. Writing runs through writePacket,
 * which records feeds and modules, puts the header before the first packet, and flushes by packet
 * time. Both stream accessors and getPacket lock on this object.
 */
package com.dormelio.mediastream;

import java.awt.Dimension;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

public class MRFile
{
	/**
	 * Marker that getOutputStream writes first and getInputStream expects as the first four bytes
	 * read.
	 */
	public final static byte[] FOURCC = {
			'M', 'R', 'F', ' '};
	public final static boolean DEBUG = false;
	public final static String SUFFIX = ".mrf";
	/**
	 * Measured in the same units as packet timestamps, not wall-clock time, because writePacket
	 * compares it with packet times.
	 */
	private static final long FLUSH_TIME = 1000L;
	private HashMap clientByAddress = new HashMap();
	private HashMap clientByName = new HashMap();
	private HashMap feedByIndex = new HashMap();
	private HashMap feedByName = new HashMap();
	/**
	 * True until writePacket has emitted the header; getOutputStream and close set it back so a
	 * new output starts with a header again.
	 */
	private boolean firstWrite = true;
	/**
	 * Stays 0 x 0 unless the five-argument constructor is used; getPacket uses it for the size of
	 * a header built from a session-name packet.
	 */
	private Dimension forcedOutputSize = new Dimension(0, 0);
	private HashMap groupById = new HashMap();
	private HashMap groupByName = new HashMap();
	/**
	 * Placeholder header, replaced when a header packet is read, written or passed to setHeader.
	 */
	private MRFHeader header = new MRFHeader(
			"Disconnected Session",
			System.currentTimeMillis(),
			0, 0);
	private long lastPacketTime = 0L;
	/**
	 * Starts at 0, so the first timed packet written with a time above FLUSH_TIME triggers a
	 * flush.
	 */
	private long lastFlushTime = 0L;
	private File mediaFile;
	private DataInputStream mediaInputStream = null;
	private DataOutputStream mediaOutputStream = null;
	private HashMap moduleByIndex = new HashMap();
	private HashMap moduleByName = new HashMap();
	private LinkedList packetListeners = new LinkedList();
	private int width = 0;
	
	
	public MRFile (File mediaFile)
	{
		this.mediaFile = mediaFile;
	}
	
	/**
	 * Adds the suffix unless the name already ends with it in any case: "talk" becomes "talk.mrf",
	 * while "TALK.MRF" is kept as given.
	 */
	public MRFile (String mediaFile)
	{
		if (!mediaFile.toLowerCase().endsWith(SUFFIX))
			this.mediaFile = new File(mediaFile + SUFFIX);
		else
			this.mediaFile = new File(mediaFile);
	}
	
	public MRFile (File       mediaFile,
		       String     sessionName,
		       long       date,
		       int        width,
		       int        height)
	{
		this(mediaFile);
		
		forcedOutputSize.setSize(width, height);
		header = new MRFHeader(sessionName, date, width, height);
	}
	
	/**
	 * Adding a listener that is already registered does nothing, so each listener is called at
	 * most once per packet.
	 */
	public void addPacketListener (PacketListener l)
	{
		synchronized (packetListeners)
		{
			if (!packetListeners.contains(l))
				packetListeners.add(l);
		}
	}
	
	public Iterator clientIterator ()
	{
		return (clientByName.values().iterator());
	}
	
	/**
	 * Errors from closing the streams are ignored. The client and group tables are kept, while the
	 * feed and module tables are cleared.
	 */
	public void close ()
	{
		if (mediaInputStream != null)
		{
			try { mediaInputStream.close(); } catch (IOException ex) { }
			mediaInputStream = null;
		}
		
		if (mediaOutputStream != null)
		{
			try { mediaOutputStream.close(); } catch (IOException ex) { }
			mediaOutputStream = null;
		}
		
		feedByIndex.clear();
		feedByName.clear();
		moduleByIndex.clear();
		moduleByName.clear();
		
		firstWrite = true;

		synchronized (System.out)
		{
			System.out.println("MRFile.close");
		}
	}
	
	public Iterator feedIterator ()
	{
		return (feedByName.values().iterator());
	}
	
	/**
	 * Holds the listener lock for the whole pass, so add and remove calls on other threads wait
	 * until every listener has run. An exception from one listener is printed and the remaining
	 * listeners are still called.
	 */
	public void firePacketListeners (MRFPacket packet)
	{
		synchronized (packetListeners)
		{
			for (Iterator iter = packetListeners.iterator(); iter.hasNext(); )
			{
				try
				{
					((PacketListener)iter.next()).onMRFPacket(packet);
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
		}
	}
	
	public MRFClient getClientByAddress (short clientAddress)
	{
		// The tables are keyed by boxed Short values, so a lookup must box the same short value to
		// find an entry.
		return ((MRFClient)clientByAddress.get(new Short(clientAddress)));
	}
	
	/**
	 * Looks up by client name in the name table, although the method is named for addresses.
	 */
	public MRFClient getClientByAddress (String clientName)
	{
		return ((MRFClient)clientByName.get(clientName));
	}
	
	public MRFFeed getFeedByIndex (short feedIndex)
	{
		return ((MRFFeed)feedByIndex.get(new Short(feedIndex)));
	}
	
	public MRFFeed getFeedByName (String feedName)
	{
		return ((MRFFeed)feedByName.get(feedName));
	}
	
	public MRFGroup getGroupByAddress (short groupAddress)
	{
		return ((MRFGroup)groupById.get(new Short(groupAddress)));
	}
	
	public MRFGroup getGroupByAddress (String groupName)
	{
		return ((MRFGroup)groupByName.get(groupName));
	}
	
	public MRFHeader getHeader ()
	{
		return (header);
	}
	
	public Dimension getForcedSize ()
	{
		return (forcedOutputSize);
	}

	/**
	 * Opens the stream on the first call and checks the marker; later calls return the same
	 * stream.
	 */
	public DataInputStream getInputStream () throws FileNotFoundException
	{
		synchronized (this)
		{
			if (mediaInputStream == null && mediaFile != null)
			{
				mediaInputStream = new DataInputStream(new BufferedInputStream(
						new FileInputStream(mediaFile)));

				try
				{
					byte[] fourCC = new byte[4];
					// A read shorter than four bytes leaves zeros in the buffer, and the
					// comparison below then fails because the marker contains no zero byte.
					mediaInputStream.read(fourCC);
					if (fourCC[0] != FOURCC[0] ||
							fourCC[1] != FOURCC[1] ||
							fourCC[2] != FOURCC[2] ||
							fourCC[3] != FOURCC[3])
						throw new FileNotFoundException(
								mediaFile.getPath() + " is not an MRF file.");
				}
				catch (IOException ex)
				{
					throw new FileNotFoundException(
							mediaFile.getPath() + " is not an MRF file.");
				}
			}
			else if (mediaOutputStream != null)
			{
				throw new RuntimeException("Read on write-only MRF file.");
			}
		}
		
		return (mediaInputStream);
	}

	public long getLastPacketTime ()
	{
		return (lastPacketTime);
	}

	public MRFModule getModuleByIndex (short moduleIndex)
	{
		return ((MRFModule)moduleByIndex.get(new Short(moduleIndex)));
	}

	public MRFModule getModuleByName (String moduleName)
	{
		return ((MRFModule)moduleByName.get(moduleName));
	}

	/**
	 * Creates the output on the first call: an empty directory with the file's name is removed,
	 * missing parent directories are created, any existing file is truncated, and the marker is
	 * written.
	 */
	public DataOutputStream getOutputStream () throws FileNotFoundException
	{
		synchronized (this)
		{
			if (mediaOutputStream == null && mediaFile != null)
			{
				if (mediaFile.isDirectory())
					mediaFile.delete();
				File parent = mediaFile.getParentFile();
				if (parent != null)
					parent.mkdirs();
				
				mediaOutputStream = new DataOutputStream(new BufferedOutputStream(
						new FileOutputStream(mediaFile)));
				try
				{
					mediaOutputStream.write(FOURCC);
					// Makes the first writePacket call emit the header right after the marker.
					firstWrite = true;
				}
				catch (IOException ex)
				{
					throw new FileNotFoundException(
							mediaFile.getPath() + ex.getMessage());
				}
			}
			else if (mediaInputStream != null)
			{
				throw new RuntimeException("Write to read-only MRF file.");
			}
		}
		
		return (mediaOutputStream);
	}
	
	/**
	 * Reading the packet and updating the tables happen under one lock, so another thread never
	 * sees a packet whose effects are not yet applied. A null packet is returned unchanged, and
	 * processFile stops on it.
	 */
	public MRFPacket getPacket () throws IOException
	{
		MRFPacket packet;
		
		synchronized (this)
		{
			packet = MRFPacket.readPacket(this);
			
			if (packet instanceof TimedPacket)
			{
				long time = ((TimedPacket)packet).getTime();
				
				// Example: a packet stamped -5 is changed to 0 and lastPacketTime becomes 0; a
				// packet stamped 700 leaves lastPacketTime at 700.
				if (time < 0)
				{
					//	A negative timestamp is reset to zero, both on the
					//	packet and as the last read timestamp.
					//
					lastPacketTime = 0;

					((TimedPacket)packet).setTime(lastPacketTime);
				}
				else
				{
					//	A non-negative timestamp becomes the last read
					//	timestamp as is.
					//
					lastPacketTime = time;
				}
			}
			
			if (packet instanceof MRFHeader)
				header = (MRFHeader)packet;
			else if (packet instanceof MRFModule)
				receiveModule((MRFModule)packet);
			else if (packet instanceof MRFFeed)
				receiveFeed((MRFFeed)packet);
			else if (packet instanceof MRFShow)
				receiveShow((MRFShow)packet);
			else if (packet instanceof MRFClient)
				receiveClient((MRFClient)packet);
			else if (packet instanceof MRFGroup)
				receiveGroup((MRFGroup)packet);
			else if (packet instanceof MRFSessionName)
			{
				MRFSessionName pkt = (MRFSessionName)packet;
				// The header is null only after setHeader(null), because the field starts with a
				// placeholder.
				if (header == null)
					header = new MRFHeader(
							pkt.getSessionName(), pkt.getTime(),
							forcedOutputSize.width, forcedOutputSize.height);
				else
				{
					header.setRecordingName(pkt.getSessionName());
					header.setTime(pkt.getTime());
				}
			}
		}
		
		return (packet);
	}
	
	public String getPath ()
	{
		return (mediaFile.getPath());
	}
	
	public Iterator groupIterator ()
	{
		return (groupByName.values().iterator());
	}
	
	public boolean isClosed ()
	{
		return (mediaFile == null);
	}
	
	public boolean isReadable ()
	{
		return (mediaOutputStream == null);
	}

	public boolean isWriteable ()
	{
		return (mediaInputStream == null);
	}
	
	public Iterator moduleIterator ()
	{
		return (moduleByName.values().iterator());
	}
	
	/**
	 * The first packet for an address is stored in both tables. Later packets for that address
	 * only copy the online flag and time onto the stored object, so a later change of name does
	 * not reach the name table.
	 */
	public void receiveClient (MRFClient client)
	{
		Short clientAddress = new Short(client.getClientAddress());

		if (!clientByAddress.containsKey(clientAddress))
		{
			clientByAddress.put(clientAddress, client);
			clientByName.put(client.getClientName(), client);
		}
		else
		{
			MRFClient c = ((MRFClient)clientByAddress.get(clientAddress));
			c.setOnline(client.isOnline());
			c.setTime(client.getTime());
		}
	}
	
	/**
	 * Later packets for a known id copy every field onto the stored object, but the name table
	 * stays keyed by the first name, so after a rename a lookup by the new name finds nothing.
	 */
	public void receiveGroup (MRFGroup group)
	{
		Short groupId = new Short(group.getGroupId());

		if (!groupById.containsKey(groupId))
		{
			groupById.put(groupId, group);
			groupByName.put(group.getGroupName(), group);
		}
		else
		{
			MRFGroup g = ((MRFGroup)groupById.get(groupId));
			g.setGroupId(group.getGroupId());
			g.setGroupName(group.getGroupName());
			g.setPrevGroupId(group.getPrevGroupId());
			g.setPrevGroupName(group.getPrevGroupName());
			g.setTime(group.getTime());
		}
	}
	
	public void processFile () throws IOException
	{
		MRFPacket packet;
		do
		{
			packet = processPacket();
		}
		while (packet != null);
	}
	
	public MRFPacket processPacket () throws IOException
	{
		MRFPacket packet = getPacket();
		
		if (packet != null)
			firePacketListeners(packet);
		
		return (packet);
	}
	
	/**
	 * The first feed seen under a name is kept; later feeds with the same name are ignored even
	 * when their index differs.
	 */
	private void receiveFeed (MRFFeed packet)
	{
		String feedName = packet.getFeedName();
		if (!feedByName.containsKey(feedName))
		{
			feedByName.put(feedName, packet);
			feedByIndex.put(new Short(packet.getFeedIdx()), packet);
		}
	}

	private void receiveModule (MRFModule packet)
	{
		String moduleName = packet.getModuleName();
		if (!moduleByName.containsKey(moduleName))
		{
			moduleByName.put(moduleName, packet);
			moduleByIndex.put(new Short(packet.getModuleIdx()), packet);
		}
	}
	
	/**
	 * Needs the feed announced earlier by index; if no feed has that index, the lookup returns
	 * null and setVisible throws NullPointerException.
	 */
	private void receiveShow (MRFShow packet)
	{
		Short feedIdx = new Short(packet.getFeedIdx());
		MRFFeed feed = ((MRFFeed)feedByIndex.get(feedIdx));
		feed.setVisible(packet.isVisible());
	}
	
	public void removePacketListener (PacketListener l)
	{
		synchronized (packetListeners)
		{
			packetListeners.remove(l);
		}
	}
	
	public void setHeader (MRFHeader header)
	{
		this.header = header;
	}
	
	public String toString ()
	{
		StringBuffer buf = new StringBuffer();
		
		buf.append("MRFile: ");
		if (mediaFile != null)
			buf.append(mediaFile.getPath());
		buf.append("\n  ");
		
		buf.append(header.toString());
		buf.append("\n  in: ");
		buf.append((mediaInputStream != null));
		buf.append(", out: ");
		buf.append((mediaOutputStream != null));
		buf.append("\n");

		buf.append("\n  Modules (");
		buf.append(moduleByName.size());
		buf.append("):\n");
		Iterator iter = moduleByName.keySet().iterator();
		while (iter.hasNext())
		{
			buf.append("  ").append((String)iter.next()).append("\n");
		}

		buf.append("\n  Feeds (");
		buf.append(feedByName.size());
		buf.append("):\n");
		iter = feedByName.keySet().iterator();
		while (iter.hasNext())
		{
			buf.append("  ").append((String)iter.next()).append("\n");
		}
		
		return (buf.toString());
	}

	/**
	 * The output stream must already be open through getOutputStream, because the flush below uses
	 * the field directly.
	 */
	public void writePacket (MRFPacket packet) throws IOException
	{
		// The tables are updated before writing, so lookups by name or index also cover packets
		// written to this file.
		if (packet instanceof MRFFeed)
			receiveFeed((MRFFeed)packet);
		else if (packet instanceof MRFModule)
			receiveModule((MRFModule)packet);
		
		// firstWrite is cleared before the re-entrant call, so that call skips this block and
		// writes the header once ahead of the packet.
		if (firstWrite)
		{
			firstWrite = false;
			writePacket(header);
		}
		
		if (packet instanceof MRFHeader)
		{
			header = (MRFHeader)packet;
			header.writePacket(this);
		}
		
		packet.writePacket(this);
		
		if (packet instanceof TimedPacket)
		{
			long time = ((TimedPacket)packet).getTime();
			// Example: with lastFlushTime at 0, a packet at time 500 is not flushed; one at 1200
			// flushes and sets lastFlushTime to 1200, and the next flush waits for a time above
			// 2200.
			if (time > lastFlushTime + FLUSH_TIME)
			{
				mediaOutputStream.flush();
				lastFlushTime = time;
			}
		}
	}
}

package com.dormelio.jinx;

import com.dormelio.util.Debug;
import com.dormelio.util.PriorityScheduler;
import com.dormelio.util.TimerResolution;

/** Simple packet processing rate scheduler
 */
public class PacketScheduler implements PriorityScheduler
{
    /**
     * Scheduler timing resolution in milliseconds.
     */
    private long resolution = TimerResolution.get();
    /**
     * Bandwidth in bits per second
     */
    private int bandwidth = 100000;
    /** Bit size of single byte
     */
    private int bitsPerByte = 8;
    /** Bytes transmitted per second
     */
    private int bytesPerSec = bandwidth / bitsPerByte;
    /** Size (in bytes) of protocol headers added to each packet during transit
     */
    private int packetOverhead = 40;
    /** Earliest time that next packet may be transmitted
     */
    private long nextPacketTime = 0;
    /** Estimated time (ms) to transmit all packets in the processing queue
     */
    private long bufferDuration = 0;
    /** Size of output emulation buffer, in bytes
     */
    private int bufferSize = 1024;
    /** Remaining space in output buffer
     */
    private int bufferLeft = bufferSize;
    /** Has the output emulation buffer been emptied?
     */
    private boolean bufferEmpty = true;

    /************************************************************
     * Gets the bandwidth emulated by this scheduler.
     *
     * @return the bandwidth, in bits per second
     ************************************************************/
     public int getBandwidth ()
    {
        return bandwidth;
    }
    /************************************************************
     * Sets the bandwidth to be emulated by this scheduler.
     * The new bandwidth will affect the scheduling as soon
     * as it is set.  Packets which are already enqueued
     * will <I>not</I> be dispatched any faster or slower
     * as a result of changing the bandwidth.
     *
     * @param bps the bandwidth, in bits per second
     ************************************************************/
     public void setBandwidth (int bps)
    {
        bandwidth = bps;
        // Integer division: 100000 bps at 8 bits per byte gives 12500 bytes per second. A
        // bandwidth below bitsPerByte gives zero, and flush and processingNotify divide by
        // bytesPerSec, so bps must be at least bitsPerByte.
        bytesPerSec = bandwidth / bitsPerByte;
    }
    /************************************************************
     * Gets the emulated output buffer size, in bytes.  The
     * scheduling algorithm allows packets to be enqueued
     * contiguously in the emulated buffer without a time
     * interval as long as the buffer does not overflow.
     ************************************************************/
    public int getBufferSize ()
    {
        return bufferSize;
    }
    /************************************************************
     * Sets the emulated output buffer size, in bytes.  The
     * scheduling algorithm allows packets to be enqueued
     * contiguously in the emulated buffer without a time
     * interval as long as the buffer does not overflow.
     *
     * @param size the size of the output buffer to emulate,
     * measured in bytes.
     ************************************************************/
    public void setBufferSize (int size)
    {
        // bufferLeft is not changed here, so the new size takes effect only when flush next
        // refills the buffer.
        bufferSize = size;
    }
    /************************************************************
     * Gets the number of bits per byte using this scheduler.
     * When converting from bytes to bits, this scheduler
     * will use this value as a multiplier.
     ************************************************************/
    public int getBitsPerByte ()
    {
        return bitsPerByte;
    }
    /************************************************************
     * Sets the number of bits per byte using this scheduler,
     * used for converting from bytes to bits.  The bits-to-byte
     * conversion factor is the typical 8, but may be set to
     * some other value here if the actual communications
     * channel has a different bit-to-byte translation (e.g.
     * 7 data bits, 1 start bit, 1 stop bit).
     *
     * @param nbits the number of bits per byte
     ************************************************************/
    public void setBitsPerByte (int nbits)
    {
        bitsPerByte = nbits;
        // Recomputed as in setBandwidth. At 10 bits per byte, 100000 bps gives 10000 bytes per
        // second.
        bytesPerSec = bandwidth / bitsPerByte;
    }
    /************************************************************
     * Gets the number of bytes of overhead per packet.  The
     * exchange of information between devices on a network
     * is usually divided up into an arbitrary collection of
     * packets.  Each packet contains some optional data
     * intended to be delivered to the recipient, as well as
     * addressing information and possibly other overhead.
     ************************************************************/
    public int getPacketOverhead ()
    {
        return packetOverhead;
    }
    /************************************************************
     * Sets the number of bytes of overhead per packet.  The
     * exchange of information between devices on a network
     * is usually divided up into an arbitrary collection of
     * packets.  Associated with each packet is some
     * addressing information, packet type information, and
     * possibly some other overhead data used to define
     * special packet characteristics or to support error
     * checking, error correcting, fragmentation/reassembly,
     * secure encoding, etc.
     *
     * @param overhead the number of overhead bytes associated
     *                 with each packet.
     ************************************************************/
    public void setPacketOverhead (int overhead)
    {
        packetOverhead = overhead;
    }
    /**
     * Calculates the number of bytes of information in an object
     * bound for network transmission.  Note that this method is
     * used when dispatching packets so it uses knowledge of
     * the various processing object types to determine a
     * fairly accurate byte count.
     *
     * @param obj object being processed
     * @return approximate number of bytes required to transmit
     *         the object data on a networked communications
     *         line.
     */
    private int getTransmitSize (Object obj)
    {
        if (obj instanceof PacketEvent)
        {
            /*
             * Packet scheduling code is concerned with content only.
             * Adjust the size calculations for the addressing information
             * in the packet header.  (5 2-byte addressing shorts)
             */
            PacketEvent pkt = (PacketEvent)obj;
            try
            {
                return pkt.getContent().getSize () + 10;
            }
            catch (Exception ioe)
            {
                // A failure reading the content size counts the packet as zero bytes, so the
                // packet adds no emulated transmit time.
                return 0;
            }
        }
        else if (obj instanceof ControlPacket)
        {
            ControlPacket ctl = (ControlPacket)obj;
            return ctl.size ();
        }
        else if (obj instanceof TransmitStatusEvent)
        {
            return 0;
        }
        else
        {
            Debug.error (this, "processingNotify",
                        "Unknown object type in priority queue: " +
                        obj.getClass ().getName ());
            // Unrecognised objects are logged and counted as zero bytes rather than rejected.
            return 0;
        }
    }
    /************************************************************
     * Removes any stored processing delays.  If packets are
     * submitted to the scheduler they will be treated as if
     * just sent to the device.
     ************************************************************/
     public void flush ()
    {
        // flush keeps any pending delay. The next slot starts from the later of now and the
        // scheduled time, then adds the drain time of everything notified since the last flush
        // plus one packet overhead. For example, 1000 bytes at 12500 bytes per second take 80 ms,
        // and 40 overhead bytes add 40000 / 12500 = 3 ms after truncation, for 83 ms.
        long now             = System.currentTimeMillis ();
        long transmitTime    = (nextPacketTime > now)
                              ?nextPacketTime :now;
        nextPacketTime       = transmitTime + bufferDuration +
                               (1000 * packetOverhead) / bytesPerSec;
        // The emulated buffer starts over full-sized and empty. Because bufferEmpty is true, the
        // next packet with non-zero priority goes through the delay path.
        bufferLeft           = bufferSize;
        bufferEmpty          = true;
        bufferDuration       = 0;
    }
    /************************************************************
     * Returns the number of milliseconds to be delayed to
     * simulate transmitting the object over the network
     * connection.
     *
     * @return the time (in milliseconds) to delay before sending
     *         the object across the network.
     ************************************************************/
     public long getProcessDelay (int priority, Object obj)
    {
        long now     = System.currentTimeMillis();
        // This is negative once nextPacketTime has passed.
        long delay   = nextPacketTime - now;
        int size = getTransmitSize (obj);
        /*
         * Priority 0 messages dispatch immediately.  If network
         * output buffer (emulation) has space and the time delay is
         * less than 1 second, don't bother delaying.  Otherwise, delay
         * an amount of time commensurate with the packet length and
         * the scheduler emulation bandwidth.
         */
        if (priority == 0)
        {
            return 0;
        }
        else if (bufferEmpty || bufferLeft < size || delay >= 1000)
        {
            if (DebugFlags.PACKETS.show ())
            {
                Debug.message ("Scheduler: delay "+delay+"ms");
            }
            // Truncates toward zero to a multiple of the timer resolution. For example, 37 ms at
            // 10 ms resolution gives 30 ms. A negative delay stays zero or below.
            return (delay / resolution) * resolution;
        }
        return 0;
    }
    /************************************************************
     * Notification to the scheduler so output delays can be
     * calculated.  When a packet is to be sent, the
     * processing system should first consult the scheduler
     * for the processing delay and then, once the packet has
     * been dispatched, the processingNotify method should
     * be used so that the scheduler may recompute delays.
     *
     * @param obj the object being transmitted across the network.
     ************************************************************/
    public void processingNotify (Object obj)
    {
        long nBytes           = getTransmitSize (obj);
        // Long arithmetic keeps 1000 * nBytes from overflowing int. For example, 510 bytes at
        // 12500 bytes per second add 40 ms (40.8 truncated). Per-packet overhead is added only in
        // flush.
        bufferDuration       += 1000L * nBytes / bytesPerSec;
        // This may go negative. Every later packet then fails the fit test until flush restores
        // the full size.
        bufferLeft           = (int)(bufferLeft - nBytes);
        bufferEmpty          = false;
    }
}

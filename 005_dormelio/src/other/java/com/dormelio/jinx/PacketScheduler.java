package com.dormelio.jinx;

import com.dormelio.util.Debug;
import com.dormelio.util.PriorityScheduler;

/**
 * The packet scheduler for Jinx.  The scheduler applies a delay to the
 * next packet based on the rate of transmission.  An outbound bandwidth
 * limit and a transmission buffer size can be specified.  Transmission
 * is permitted whenever the transmission rate is under the limit.
 * If data can be sent to fill a pending transmit block, then data
 * can be sent even if the transmission rate exceeds the limit.
 */
public class PacketScheduler implements PriorityScheduler {
    /**
     * Granularity in milliseconds that delays are rounded down to; set once by the static block
     * below.
     */
    private static long resolution = 100;
    // Measures the granularity of the clock and of Object.wait().
    static {
        long clockResolution = 100;

        // Spins until the clock ticks, three times over, keeping the smallest step seen as the
        // clock resolution.
        for (int i = 0; i < 3; i++) {
            long start = System.currentTimeMillis();
            long now;

            for (now = start; now == start; now = System.currentTimeMillis()) {
            }

            long delta = now - start;

            if (delta < clockResolution) {
                clockResolution = delta;
            }
        }

        // Histogram of observed wait(1) durations; index 127 collects every wait of 127 ms or
        // longer.
        final int[] msec = new int[128];
        final Object lock = new Object();

        while (true) {
            int delta;

            synchronized (lock) {
                long start = System.currentTimeMillis();

                try {
                    lock.wait(1);
                } catch (InterruptedException ex) {
                }

                delta = (int)(System.currentTimeMillis() - start);
            }

            // Zero-length waits are ignored. The first duration seen more than 64 times is taken
            // as the wait granularity, and the larger of it and the clock step becomes resolution.
            if (delta > 0) {
                if (delta > 127) {
                    delta = 127;
                }

                msec[delta]++;

                if (msec[delta] > 64) {
                    long waitResolution = delta;
                    resolution = Math.max(waitResolution, clockResolution);
                    break;
                }
            }
        }
    }

    private int bandwidth = 100000;
    private int bitsPerByte = 8;
    /**
     * With the defaults, 100000 / 8 = 12500 bytes per second. This is integer division, so bps
     * below bitsPerByte gives 0, and flush and processingNotify divide by this value.
     */
    private int bytesPerSec = bandwidth / bitsPerByte;
    private int packetOverhead = 40;

    private long nextPacketTime = 0;
    private long bufferDuration = 0;
    private int bufferSize = 1024;
    /**
     * Bytes still free in the current transmit block; only flush() restores it.
     */
    private int bufferLeft = bufferSize;
    private boolean bufferEmpty = true;

    /**
     * Gets the bandwidth limit for the scheduler.  This value is in
     * bits per second.
     *
     * @return The bandwidth limit, in bits per second
     */
    public int getBandwidth() {
        return (bandwidth);
    }

    /**
     * Sets the bandwidth limit for the scheduler.  This value is in
     * bits per second.
     *
     * @param bps The bandwidth limit, in bits per second
     */
    public void setBandwidth(int bps) {
        bandwidth = bps;
        bytesPerSec = bandwidth / bitsPerByte;
    }

    /**
     * Gets the size of the transmit buffer, in bytes.
     *
     * @return Transmit buffer size, in bytes.
     */
    public int getBufferSize() {
        return (bufferSize);
    }

    /**
     * Sets the size of the transmit buffer, in bytes.
     *
     * @param size Transmit buffer size, in bytes.
     */
    public void setBufferSize(int size) {
        // bufferLeft is not touched here, so the new size takes effect at the next flush().
        bufferSize = size;
    }

    /**
     * Gets the bits per byte.  The bandwidth limit is specified in bits
     * per second, but the bandwidth is computed in bytes.
     *
     * @return The bits per byte - the number of bits to count per byte
     */
    public int getBitsPerByte() {
        return (bitsPerByte);
    }

    /**
     * Sets the bits per byte.  This is by default 8.
     *
     * @param nbits The bits per byte - the number of bits to count per byte
     */
    public void setBitsPerByte(int nbits) {
        bitsPerByte = nbits;
        bytesPerSec = bandwidth / bitsPerByte;
    }

    /** 
     * Gets the packet overhead for the outgoing pipe.  This parameter adds a
     * per-packet overhead to the transmit size of an individual packet.
     * The default is 40 bytes.
     * 
     * @return The number of bytes of overhead to add per packet
     */
    public int getPacketOverhead() {
        return (packetOverhead);
    }

    /**
     * Sets the packet overhead for the outgoing pipe.  This parameter adds a
     * per-packet overhead to the transmit size of an individual packet.
     * The default is 40 bytes.
     * 
     * @param overhead The number of bytes of overhead to add per packet
     */
    public void setPacketOverhead(int overhead) {
        packetOverhead = overhead;
    }

    /**
     * Gets the number of bytes required to send a queued object: the
     * payload length plus the protocol overhead for packets, the control
     * packet size, or 0 for status events.
     */
    private int getTransmitSize(Object o) {
        if (o instanceof PacketEvent) {
            PacketEvent p = (PacketEvent)o;

            // Two fixed 5-byte amounts plus the content, so a 100-byte content counts as 110. The
            // packet's content must not have been removed.
            return (5 + 5 + p.getContent().getSize());
        } else if (o instanceof ControlPacket) {
            ControlPacket c = (ControlPacket)o;

            return (c.size());
        } else if (o instanceof TransmitStatusEvent) {
            return (0);
        } else {
            Debug.error(this, "processingNotify",
                        "Unknown object type in priority queue: " +
                        o.getClass().getName());

            return (0);
        }
    }

    /**
     * Pushes the next packet time forward by the time needed to send the
     * buffered data plus one packet overhead, then resets the buffer
     * state to empty.
     */
    public void flush() {
        long base = System.currentTimeMillis();

        // Schedules from the later of now and the previously scheduled time, so successive flushes
        // accumulate instead of overlapping.
        if (nextPacketTime > base) {
            base = nextPacketTime;
        }

        // Integer milliseconds: at the defaults, 1000 * 40 / 12500 = 3 (3.2 truncated).
        long hdrTime = 1000 * packetOverhead / bytesPerSec;

        nextPacketTime = base + bufferDuration + hdrTime;
        
        /* 
         * Pretend that the buffer left is full and the buffer is empty.
         */
        
        bufferLeft = bufferSize;
        bufferEmpty = true;
        
        bufferDuration = 0;
    }
    
    /**
     * Gets the delay that is required for this message to be transmitted.
     * A value of 0 indicates that the message can be processed without
     * a delay (if there are no pending messages with an equal or higher
     * priority).
     *
     * @param priority The priority for the group of messages associated with
     * this length.
     * @param o The message to process
     */
    public long getProcessDelay(int priority, Object o) {
        final long now = System.currentTimeMillis();
        final long delay = nextPacketTime - now;
        final int  size = getTransmitSize(o);

        // Priority 0 is never delayed, whatever the buffer state.
        if (priority == 0) {
            return (0);
        }

        /*
         * If the buffer already holds data, there is enough space left
         * for this message and the pending delay is under one second,
         * send immediately.  Otherwise delay, rounded down to the
         * timer resolution.
         */

        if (!bufferEmpty && (bufferLeft >= size) && (delay < 1000)) {
            return (0);
        } else {
            if (DebugFlags.PACKETS.show()) {
                Debug.message("Scheduler: delay " + delay + "ms");
            }

            // Integer division rounds toward zero: with resolution 10, a delay of 37 ms gives 30,
            // and a time already past by 25 ms gives -20.
            return ((delay / resolution) * resolution);
        }
    }

    /**
     * Gets processed when a process delay completes.  The scheduler's
     * buffer state is updated for the transmitted message.
     *
     * @param o The message that just was transmitted.
     */
    public void processingNotify(Object o) {
        final long nBytes = getTransmitSize(o);

        // At the defaults a 110-byte packet adds 1000 * 110 / 12500 = 8 ms. bufferLeft may go
        // negative here; flush() restores it.
        bufferDuration += 1000 * nBytes / bytesPerSec;
        bufferLeft -= nBytes;
        bufferEmpty = false;
    }
}

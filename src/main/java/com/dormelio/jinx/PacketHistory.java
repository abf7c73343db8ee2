/*
 * Records a summary of each packet into a fixed ring of preallocated entries and prints them
 * oldest to newest through Debug. Each add overwrites one slot in place, and the oldest-entry
 * index advances only once the ring is full, so dump shows at most the last size packets.
 */
package com.dormelio.jinx;

import com.dormelio.util.Debug;
import com.dormelio.util.MTPriorityQueue;

/**
 * The packet history class keeps a fixed-size ring of descriptions of
 * recent packets, which can be dumped for debugging.
 */

public class PacketHistory
{
    // These contain a description of a packet.

    static class HistoryEntry
    {
        public short from;
        public short to;
        public short grp;
        public byte  pri;
        public int   len;
        public byte  id;
        public short left;
        public byte  chnl;
        public byte  cmd;

        public void set(short from,
                        short to,
                        short grp,
                        byte  pri,
                        int   len,
                        byte  id,
                        short left,
                        byte  chnl,
                        byte  cmd)
        {
            this.from = from;
            this.to   = to;
            this.grp  = grp;
            this.pri  = pri;
            this.len  = len;

            this.id   = id;
            this.left = left;

            this.chnl = chnl;
            this.cmd  = cmd;
        }

        public String toString()
        {
            // Prints one entry as from->to, then the priority name from MTPriorityQueue and the
            // group, then id/left, channel, command and byte length.
            return ""+(int)from+"->"+(int)to+"("+MTPriorityQueue.getPriorityName(pri)+
                          ","+(int)grp+")["+(int)id+"/"+left+"] channel "+(int)chnl+
                          ", cmd "+(int)cmd+", "+len+" bytes";
        }
    }

    private HistoryEntry[] history;
    private int size;
    private int oldest = -1; // the oldest history element (only valid if >=0)
    private int latest = -1; // the latest history element (only valid if >=0)

    public PacketHistory()
    {
        this(64);
    }

    public PacketHistory(int size)
    {
        int i;

        this.size = size;

        history = new HistoryEntry[size];

        // Every slot is filled up front so that add can call set on any index without a null
        // check, and adds create no new objects.
        i = 0;
        while (i < size)
            history[i++] = new HistoryEntry();
    }

    public void add(PacketEvent e,
                    byte id,
                    short left,
                    byte chnl,
                    byte cmd)
    {
        // The recorded length is the size of the packet's ProtocolBuffer; the header fields are
        // passed in separately.
        add(e.getSourceAddress(),
            e.getDestinationAddress(),
            e.getGroupID(),
            e.getPriority(),
            e.getContent().getSize(),
            id, left, chnl, cmd);
    }

    public void add(short from,
                    short to,
                    short grp,
                    byte  pri,
                    int   len,
                    byte  id,
                    short left,
                    byte  chnl,
                    byte  cmd)
    {
        // Wraps the write index to 0 after the last slot.
        if (++latest == size)
            latest = 0;

        history[latest].set(from, to, grp, pri,
                            len, id, left,
                            chnl, cmd);

        // With size 3, the fourth add sets latest to 0, which equals oldest, so oldest moves to 1.
        // The first add instead takes the oldest < 0 branch and sets oldest to 0.
        if (latest == oldest)
        {
            if (++oldest == size)
                oldest = 0;
        }
        else if (oldest < 0)
            oldest = latest;
    }

    public void dump()
    {
        int i;

        if (latest < 0)
            return;

        // The ring has wrapped, so this prints from oldest to the end of the array and then from 0
        // through latest.
        if (latest < oldest)
        {
            i = oldest;
            while (i < size)
                Debug.message("    "+history[i++]);
            i = 0;
            while (i <= latest)
                Debug.message("    "+history[i++]);
        }
        else
        {
            i = oldest;
            while (i <= latest)
                Debug.message("    "+history[i++]);
        }
    }
}

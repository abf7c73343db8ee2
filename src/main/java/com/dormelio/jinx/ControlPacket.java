package com.dormelio.jinx;

import com.dormelio.util.Debug;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * <p>
 * Control packet representation and packet creator.  A ControlPacket holds an
 * operation code and a small number of integer arguments, and can encode
 * itself into a protocol buffer.
 * </p>
 *
 * @see ControlProtocol
 *
 ****************************************************************************/
public class ControlPacket
{
    byte op;
    int[] args = null;
    
    /***********************************************************************
     * Construct a control packet with no arguments.
     *
     * @param op operation to specify
     **********************************************************************/
    public ControlPacket(byte op)
    {
        this.op = op;
        args = new int[0];
    }
    
    /***********************************************************************
     * Construct control packet with single argument.
     *
     * @param op operation to specify
     * @param arg single argument
     **********************************************************************/
    public ControlPacket(byte op, int arg)
    {
        this.op = op;
        args = new int[1];
        args[0] = arg;
    }
    
    /***********************************************************************
     * Construct a control packet with two arguments.
     *
     * @param op operation to specify
     * @param arg1 first argument
     * @param arg2 second argument
     **********************************************************************/
    public ControlPacket(byte op, int arg1, int arg2)
    {
        this.op = op;
        args = new int[2];
        args[0] = arg1;
        args[1] = arg2;
    }
    
    /***********************************************************************
     * Get control packet operation.
     *
     * @return packet operation
     **********************************************************************/
    public byte getOp()
    {
        return op;
    }
    
    /***********************************************************************
     * Get an argument for this control packet.
     *
     * @param idx index of the argument
     * @return value of argument
     **********************************************************************/
    public int getArg(int idx)
    {
        return args[idx];
    }
    
    /***********************************************************************
     * Determine the size of this datagram.
     *
     * @return computed size datagram would require
     **********************************************************************/
    public int size()
    {
        return 6 + args.length * 4;
    }
    
    /***********************************************************************
     * Encode into a packet buffer the packet describing this object.
     *
     * @param from source address of the packet
     * @return encoded packet buffer, or null if encoding failed
     **********************************************************************/
    public ProtocolBuffer getBuffer(short from)
    {
        ProtocolBuffer buf = ProtocolBuffer.getInstance();
        DataOutputStream dataStream = buf.addPayload();
        
        try
        {
            dataStream.writeShort(from);
            dataStream.writeShort(-1);
            dataStream.writeShort(0);
            dataStream.writeByte(0);
            dataStream.writeByte(op);
            dataStream.writeShort(args.length * 4);
            for (int i = 0; i < args.length; i++)
                dataStream.writeInt(args[i]);
            
            dataStream.close();
            return buf;
        }
        catch (IOException ex)
        {
            Debug.exception(this, "makeControlPacket", ex, true);
            return null;
        }
    }
    
    /***********************************************************************
     * Convert this packet to a friendly string.
     *
     * @return control packet decode string
     **********************************************************************/
    public String toString()
    {
        StringBuffer buf = new StringBuffer();
        buf.append("Control Packet ");
        buf.append(op);
        buf.append("(");
        
        for (int i = 0; i < args.length; i++)
        {
            if (i > 0)
                buf.append(",");
            buf.append(args[i]);
        }
        
        buf.append(")");
        return buf.toString();
    }
}

/*
 * Encodes and decodes one message exchanged with the helper process: a message ID, a slot number
 * and a list of typed arguments. Reading and writing share one layout: three big-endian shorts for
 * ID, slot and argument count, then for each argument a type tag short followed by an int, a
 * length-prefixed run of 16-bit chars, or a single byte. The typed getters only cast stored
 * arguments, so a wrong index or type throws.
 */
package com.dormelio.browser.proxy;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Object-encoded browser messages.
 */
public class Message
{
  /**
   * Wire tags written before each argument; the reader and the writer must use the same values.
   */
  public static final short ENC_INT = 1;

  public static final short ENC_WSTR = 2;

  public static final short ENC_BOOL = 3;

  private short msgID, slot;

  Object[] args;

  public Message(DataInputStream istr) throws IOException
  {
    msgID = istr.readShort();
    slot = istr.readShort();
    // The count is read as a signed short, so a negative value makes the array allocation throw.
    short nargs = istr.readShort();
    args = new Object[nargs];
    for(int i = 0; i < nargs; i++)
    {
      short type = istr.readShort();
      switch(type)
      {
        case ENC_INT:
          args[i] = new Integer(istr.readInt());
          break;

        case ENC_WSTR:
          // Example: "abc" arrives as tag 2, length 3, then three chars, six bytes of text in all.
          int len = istr.readShort();
          char[] buf = new char[len];
          for(int c = 0; c < len; c++)
            buf[c] = istr.readChar();
          args[i] = new String(buf);
          break;

        case ENC_BOOL:
          byte b = istr.readByte();
          // Any nonzero byte decodes as true, while the writer only ever emits 0 or 1.
          args[i] = (b == 0) ? Boolean.FALSE : Boolean.TRUE;
          break;

        default:
          // An unknown tag stops decoding partway through the message, leaving its remaining bytes
          // unread in the stream.
          throw new RuntimeException("Unknown encoding type - " + type);
      }
    }
  }

  public Message(short msg, short context)
  {
    msgID = msg;
    slot = context; 
    args = new Object[0];
  }

  public Message(short msg, short context, Object arg0)
  {
    msgID = msg;
    slot = context; 
    args = new Object[] { arg0 };
  }

  public Message(short msg, short context, Object arg0, Object arg1)
  {
    msgID = msg;
    slot = context; 
    args = new Object[] { arg0, arg1 };
  }

  public Message(short msg, short context, Object arg0, Object arg1, Object arg2)
  {
    msgID = msg;
    slot = context; 
    args = new Object[] { arg0, arg1, arg2 };
  }

  public Message(short msg, short context, Object arg0, Object arg1,
      Object arg2, Object arg3)
  {
    msgID = msg;
    slot = context; 
    args = new Object[] { arg0, arg1, arg2, arg3 };
  }

  public short getMessageID()
  {
    return msgID;
  }

  public short getContext()
  {
    return slot;
  }

  public short getArgCount()
  {
    return (short)args.length;
  }

  public Object getArg(int idx)
  {
    return args[idx];
  }

  public int getInt(int idx)
  {
    return ((Integer)args[idx]).intValue();
  }

  public boolean getBool(int idx)
  {
    return ((Boolean)args[idx]).booleanValue();
  }

  public String getString(int idx)
  {
    return (String)args[idx];
  }

  /**
   * Any failure, including end of stream or an unknown tag, yields null instead of an exception.
   */
  public static Message readMessage(DataInputStream istr)
  {
    try
    {
      return new Message(istr);
    }
    catch(Throwable t)
    {
      return null;
    }
  }

  public void writeMessage(DataOutputStream ostr) throws IOException
  {
    ostr.writeShort(msgID);
    ostr.writeShort(slot);
    // Only String, Integer and Boolean arguments can be encoded; any other argument, including
    // null, throws after the earlier bytes of the message have already been written.
    ostr.writeShort(args.length);
    for(int i = 0; i < args.length; i++)
    {
      Object obj = args[i];
      if(obj instanceof String)
      {
        String str = (String)obj;
        ostr.writeShort(ENC_WSTR);
        ostr.writeShort(str.length());
        for(int c = 0; c < str.length(); c++)
          ostr.writeShort(str.charAt(c));
      }
      else if(obj instanceof Integer)
      {
        Integer intVal = (Integer)obj;
        ostr.writeShort(ENC_INT);
        ostr.writeInt(intVal.intValue());
      }
      else if(obj instanceof Boolean)
      {
        Boolean b = (Boolean)obj;
        ostr.writeShort(ENC_BOOL);
        ostr.writeByte(b.booleanValue() ? 1 : 0);
      }
      else
        throw new RuntimeException("Invalid argument - " +
            obj.getClass().getName());
    }
  }

  /**
   * Example: ID 513, slot 2 and arguments "" and "about:blank" give
   * "Message[513,2(,about:blank)]".
   */
  public String toString()
  {
    StringBuffer buf = new StringBuffer();
    buf.append("Message[");
    buf.append(msgID);
    buf.append(",");
    buf.append(slot);
    buf.append("(");
    for(int i = 0; i < args.length; i++)
    {
      if(i > 0)
        buf.append(",");
      buf.append(args[i]);
    }
    buf.append(")]");
    return buf.toString();
  }
}

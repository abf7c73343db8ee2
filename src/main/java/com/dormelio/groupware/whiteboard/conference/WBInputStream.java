/*
 * Wraps a byte stream as a DataInputStream and carries the channel event it came from, the
 * whiteboard context, and the sender's address and client id. Both factories hand the constructor
 * a clone of the event. setCde takes the address from the event's source, and setAddress maps that
 * address to a client id through the context's ID processor. close closes the stream and then
 * disposes the held event.
 */
package com.dormelio.groupware.whiteboard.conference;

import com.dormelio.groupware.whiteboard.WhiteboardContext;
import com.dormelio.groupware.whiteboard.WhiteboardProtocol;
import com.dormelio.jinx.ChannelDataEvent;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class WBInputStream extends DataInputStream
   {
   ChannelDataEvent cde = null;
   Short originatorAddress = null;
   Short originatorId = null;
   WhiteboardContext context = null;
   InputStream istr = null;

  // Create a whiteboard input stream over the given stream
  private WBInputStream (InputStream istr, WhiteboardContext context, ChannelDataEvent cde)
     {
     super(istr);
     this.istr = istr;
     // The context must be set before setCde runs, because setCde calls setAddress, which needs
     // the context to look up the client id; otherwise originatorId stays null.
     this.context = context;
     setCde(cde);
     }

  // Creates a WBInputStream over the given stream, keeping a copy of the event
  static public WBInputStream inputStreamFactory(InputStream istr, WhiteboardContext context,
                                                 ChannelDataEvent cde)
     {
     // A null event is allowed here and leaves the address and originator id unset.
     if (cde != null) cde = (ChannelDataEvent) cde.clone();
     return (new WBInputStream(istr, context, cde));
     }

  // Creates a WBInputStream reading directly from a copy of the event
  static public WBInputStream inputStreamFactory(WhiteboardContext context,
                                                 ChannelDataEvent cde)
     {
     // Unlike the other factory, this one needs a non-null event, since it clones it
     // unconditionally.
     cde = (ChannelDataEvent) cde.clone();
     return (new WBInputStream(cde.read(), context, cde));
     }

  public ChannelDataEvent getCde()
     {
     return cde;
     }

  public InputStream getInputStream()
     {
     return this.istr;
     }

  public void setCde(ChannelDataEvent cde)
     {
     this.cde = cde;
     if (cde != null)
       {
       setAddress(new Short(cde.getSourceAddress()));
       }
     }

  public void close() throws IOException
     {
     super.close();
     if (cde != null) cde.dispose();
     }

  public WhiteboardContext getContext()
     {
     return context;
     }

  public Short getAddress()
     {
     return originatorAddress;
     }

  public void setAddress(Short originatorAddress)
     {
     this.originatorAddress = originatorAddress;
     if (context != null)
       {
       // Each new address replaces any id given earlier through setOriginatorId.
       originatorId = context.getIDProcessor().getClientId(originatorAddress);
       }
     }

  public Short getOriginatorId()
     {
     return originatorId;
     }

  public void setOriginatorId(Short clientId)
     {
     this.originatorId = clientId;
     }

  public String toString()
     {
     try
        {
        StringBuffer msg = new StringBuffer(istr.available());

        // Uses up the bytes that are still available and closes the original stream, so the dump
        // must rebuild the stream afterwards.
        byte[] strData = new byte[istr.available()];
        istr.read(strData);
        istr.close();
        msg.append(strData.length + " bytes\n");
        msg.append(WhiteboardProtocol.arrayToString(strData));
        // Both istr and the inherited in field now point at a stream over the copied bytes, so
        // later reads still see the same data.
        istr = new DataInputStream(new ByteArrayInputStream(strData));
        // Keep this stream readable from the copied data.
        in = istr;

        return msg.toString();
        }
     catch (Exception e)
        {
        return "WBInputStream.toString: Exception: " + e.getMessage();
        }
     }
  }

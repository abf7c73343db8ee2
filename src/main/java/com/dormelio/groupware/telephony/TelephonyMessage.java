package com.dormelio.groupware.telephony;

import com.dormelio.jinx.ChannelDataEvent;
import com.dormelio.util.I18nMessage;
import com.dormelio.util.log.LogSupport;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * This represents Telephony messages, encoded into and decoded from
 * channel data events.
 */
public class TelephonyMessage
{
   /**
    * Selects which fields write and loadEvent put on or take off the stream. 0 is not a valid
    * command, so a cleared message throws on write or decode.
    */
   private byte cmd = 0;


   private boolean accept = false;

   
   private I18nMessage reason = null;

   
   /**
    * -32767 marks "not set" for originator and senderAddr. clear restores it.
    */
   private short originator = -32767;


   /**
    * For PLACE_CALL this selects which optional strings follow call and pin. Only 1 to 6 are
    * accepted. It travels as a short, so 70000 would read back as 4464.
    */
   private int type = 0;
   

   private String call = null;

   
   private String pin = null;

   
   private String gateway = null;

   
   private String user = null;

   
   private String password = null;

   
   /**
    * Sent as a short. 65537 would read back as 1, and values above 32767 come back negative.
    */
   private int status = 0;
   

   private short senderAddr = -32767;
   

   /**
    * Decodes at once. Throws RuntimeException for an unknown command or call type.
    */
   public TelephonyMessage(ChannelDataEvent ev) throws IOException
{
       loadEvent(ev);
   }
    /** General-purpose instantiation if none of the static factory methods will do. */
   public TelephonyMessage()
{
   }

   
   // CONNECT, DISCONNECT, RECONNECT, CANCEL_CONNECT,
   // DISCONNECT_CALL, CONNECTION_SUCCEEDED, ACCEPT_CONNECTION,
   // REJECT_CONNECTION, CANCEL_QUERY, ANNOUNCE, OUT_VOLUME_UP and OUT_VOLUME_DOWN
   protected TelephonyMessage(byte cmd)
   {
       // For commands with no payload. All other fields keep their defaults.
       this.cmd = cmd;
   }


   public static TelephonyMessage createConnectMsg()
   {
       return new TelephonyMessage((byte) 1);
   }

   public static TelephonyMessage createDisconnectMsg()
   {
       return new TelephonyMessage((byte) 3);
   }

   public static TelephonyMessage createReconnectMsg()
   {
       return new TelephonyMessage((byte) 6);
   }

   public static TelephonyMessage createCancelConnectMsg()
   {
       return new TelephonyMessage((byte) 7);
   }

   public static TelephonyMessage createDisconnectCallMsg()
   {
       return new TelephonyMessage((byte) 35);
   }

   public static TelephonyMessage createConnectionSucceededMsg()
   {
       return new TelephonyMessage((byte) 9);
   }

   public static TelephonyMessage createAcceptConnectionMsg()
   {
       return new TelephonyMessage((byte) 11);
   }

   public static TelephonyMessage createRejectConnectionMsg()
   {
       return new TelephonyMessage((byte) 12);
   }

   public static TelephonyMessage createAnnounceMsg()
   {
       return new TelephonyMessage((byte) 14);
   }

   public static TelephonyMessage createCancelQueryMsg()
   {
       return new TelephonyMessage((byte) 13);
   }

   public static TelephonyMessage createOutVolumeUpMsg()
   {
       return new TelephonyMessage((byte) 36);
   }

   public static TelephonyMessage createOutVolumeDownMsg()
   {
       return new TelephonyMessage((byte) 37);
   }

   
   protected TelephonyMessage(byte cmd, boolean accept, I18nMessage reason)
   {
       this.cmd = cmd;
       this.accept = accept;
       this.reason = reason;
   }

   
   // CONNECT_ACK
   public static TelephonyMessage createConnectAckMsg(boolean accept, I18nMessage reason)
   {
       return new TelephonyMessage((byte) 2, accept, reason);
   }

   
   // DISCONNECT_ACK
   public static TelephonyMessage createDisconnectAckMsg(boolean accept, I18nMessage reason)
   {
       return new TelephonyMessage((byte) 4, accept, reason);
   }

   
   protected TelephonyMessage(byte cmd, I18nMessage reason)
   {
       this.cmd = cmd;
       this.reason = reason;
   }

   
   //REMOTE_DISCONNECT
   public static TelephonyMessage createRemoteDisconnectMsg(I18nMessage reason)
   {
       return new TelephonyMessage((byte) 5, reason);
   }

   protected TelephonyMessage(byte cmd, short originator, I18nMessage reason)
   {
       this.cmd = cmd;
       this.originator = originator;
       this.reason = reason;
   }

   
   //CONNECTION_FAILED
   public static TelephonyMessage createConnectionFailedMsg(short origin, I18nMessage reason)
   {
       return new TelephonyMessage((byte) 10, origin, reason);
   }

   
   /**
    * Used for CALL_ACK and CONNECTION_STATUS. Only the low 16 bits of status survive the stream.
    */
   protected TelephonyMessage(byte cmd, int status, I18nMessage reason)
   {
       this.cmd = cmd;
       this.status = status;
       this.reason = reason;
   }

   
   // CALL_ACK
   public static TelephonyMessage createCallAckMsg(int status, I18nMessage reason)
   {
       return new TelephonyMessage((byte) 34, status, reason);
   }

   
   // CONNECTION_STATUS
   public static TelephonyMessage createConnectionStatusMsg(int status, I18nMessage reason)
   {
       return new TelephonyMessage((byte) 8, status, reason);
   }

   
   /**
    * Leaves gateway, user and password null, so only call types 1 and 5 can be written. The other
    * types write those strings, and writeUTF throws NullPointerException on null.
    */
   protected TelephonyMessage(byte cmd, int type, String call, String pin)
   {
       this.cmd = cmd;
       this.type = type;
       this.call = call;
       this.pin = pin;
   }

   
   protected TelephonyMessage(byte cmd, int type, String call, String pin,
                              String address, String userName, String password)
   {
       this.cmd = cmd;
       this.type = type;
       this.call = call;
       this.pin = pin;
       this.gateway = address;
       this.user = userName;
       this.password = password;
   }

   
   // PLACE_CALL
   public static TelephonyMessage createPlaceCallMsg(int type, String call, String pin)
   {
       // call and pin are always written, so both must be non-null.
       return new TelephonyMessage((byte) 33, type, call, pin);
   }

   
   // PLACE_CALL
   public static TelephonyMessage createPlaceCallMsg(int type, String call, String pin,
                                                     String address, String userName,
                                                     String password)
   {
       return new TelephonyMessage((byte) 33, type, call, pin,
                                   address, userName, password);
   }

   /**
    *  Get the command.
    *
    *  @return  The command value.
    */
   public byte getCommand()
   {
       return cmd;
   }


   /**
    *  Get the accept status for commands where that's a parameter.
    *
    *  @return  True or false, as specified for those that include
    *           an accept status; false in other cases.
    */
   public boolean getAccept()
   {
       return accept;
   }


   /**
    *  Get the call type.
    *
    *  @return  The type value.
    */
   public int getType()
   {
       return type;
   }


   /**
    *  Get the status, e.g. "busy" or "connected".
    *
    *  @return  The status value.
    */
   public int getStatus()
   {
       return status;
   }


   /**
    *  Get the reason for an accept status, if supplied.
    *
    *  @return  The reason; may be null if not given or not supplied.
    */
   public I18nMessage getReason()
   {
       return reason;
   }


   /**
    *  Get the originator address. Only used for connection failed messages.
    *
    *  @return  The originator's client ID.
    */
   public short getOriginator()
   {
       return originator;
   }


   /**
    *  Get the call address or phone number.
    *
    *  @return  The call string.
    */
   public String getCall()
   {
       return call;
   }


   /**
    *  Get the PIN.
    *
    *  @return  The PIN string, or null if not supplied.
    */
   public String getPIN()
   {
       return pin;
   }


   /**
    *  Get the gateway.
    *
    *  @return  The gateway; will be null if not part of the message.
    */
   public String getGateway()
   {
       return gateway;
   }


   /**
    *  Get the user name for the place call command. Only used with
    *  call types 2, 4 and 6.
    *
    *  @return  The user name as a string.
    */
   public String getUser()
   {
       return user;
   }


   /**
    *  Get the password for the place call command. Only used with
    *  call types 2, 4 and 6.
    *
    *  @return  The password string.
    */
   public String getPassword()
   {
       return password;
   }


   /**
    *  Get the sender address set from the event.
    *
    *  @return  The source address reported by the event that
    *           created this message; or -32767 if this message
    *           wasn't (yet) created from an event.
    */
   public short getSender()
   {
       return senderAddr;
   }


   /** Reset all fields to the defaults. */
   public void clear()
   {
       // Every field must be reset here. loadEvent relies on this so that a message decoded
       // earlier leaves nothing behind, such as an old reason.
       this.cmd = 0;
       this.accept = false;
       this.reason = null;
       this.originator = -32767;
       this.type = 0;
       this.call = null;
       this.pin = null;
       this.gateway = null;
       this.user = null;
       this.password = null;
       this.status = 0;
       this.senderAddr = -32767;
   }


   public String toString()
   {
       StringBuffer result = new StringBuffer(256);

       result.append("TelephonyMessage: ");
       result.append(TelephonyProtocol.getCommandName(cmd));

       switch (cmd)
       {
          case 2: // CONNECT_ACK
          case 4: // DISCONNECT_ACK
             result.append(" accept=" + accept);
             if (reason != null)
             {
                 result.append(" reason=" + reason);
             }
             break;

          case 5: // REMOTE_DISCONNECT
             if (reason != null)
             {
                 result.append(" reason=" + reason);
             }
             break;

          case 10: // CONNECTION_FAILED
             result.append(" originator=" + originator);
             if (reason != null)
             {
                 result.append(" reason=" + reason);
             }
             break;

          case 8: // CONNECTION_STATUS
             result.append(" status=" + status);
             if (reason != null)
             {
                 result.append(" reason=" + reason);
             }
             break;

          case 33: // PLACE_CALL
             result.append(" type=" + type);
             result.append(" call=" + call);
             result.append(" pin=" + pin);
             // Same field order as write, so the log shows what goes on the stream. An unknown
             // type throws even when only logging.
             switch (type)
             {
                case 1:
                case 5:
                   break;
                case 3:
                   result.append(" gateway=" + gateway);
                   break;
                case 2:
                case 6:
                   result.append(" user=" + user);
                   // The password is never printed; only whether one is present.
                   if (password != null)
                   {
                       result.append(" password=*****");
                   }
                   break;
                case 4:
                   result.append(" user=" + user);
                   if (password != null)
                   {
                       result.append(" password=*****");
                   }
                   result.append(" gateway=" + gateway);
                   break;

                default:
                   throw new RuntimeException("Invalid CALL type: " + type);
             }
             break;

          case 34: // CALL_ACK
             result.append(" status=" + status);
             if (reason != null)
             {
                 result.append(" reason=" + reason);
             }
             break;

          default:
             // handle the remaining commands that do nothing more
             break;
       }

       return result.toString();
   }


   /**
    *  Create a channel data event to reflect the current state
    *  of this message. This is a convenience method for that
    *  process, combining the obvious steps and providing suitable
    *  exception handling.
    *
    *  @param  src  The source of the event.
    *  @param  to   The recipient address.
    *
    *  @return      A channel data event carrying this message.
    *
    *  @throws IOException  On problems with obtaining the event or its
    *                       output stream.
    */
   public ChannelDataEvent createEventRec(Object src, short to)
      throws IOException
   {
       // The command byte travels with the event itself. The stream carries only the payload that
       // write adds.
       ChannelDataEvent ev = ChannelDataEvent.getInstance(src, to, cmd);

       // The declared IOException can only come from these calls before the try block.
       DataOutputStream s = ev.write();
       if (s == null)
       {
           throw new RuntimeException(
               "Failed to obtain output stream from ChannelDataEvent.");
       }

       try
       {
           write(s);
           s.close();
           return ev;
       }
       catch (Throwable t)
       {
           // Any failure from write is logged, the stream is closed, and the failure is rethrown
           // as a RuntimeException wrapping the cause, not as IOException.
           LogSupport.exception(this, "createEventRec", t, true);

           try
           {
               s.close();
           }
           catch (Throwable t2)
           {
               // never mind the close failure...
           }

           throw new RuntimeException("I/O error on channel data event stream.", t);
       }
   }


   /**
    *  Fill the message fields from a given channel data event.
    *  This is a convenience method that avoids the need to write
    *  repetitious setup code around calls to the basic decoder,
    *  and closes the stream.
    *
    *  @param  ev  The channel data event serving as source for
    *              the message fields. Must not be null.
    *
    *  @throws IOException  On problems with reading data off the stream.
    */
   public void loadEvent(ChannelDataEvent ev) throws IOException

   {
       DataInputStream s = null;

       try
       {
           // Clearing first means fields this command does not carry hold their defaults, not
           // values from an earlier decode.
           clear();

           this.senderAddr = ev.getSourceAddress();

           this.cmd = ev.getCommand();

           s = ev.read();

           switch (cmd)
           {
              case 2: // CONNECT_ACK
              case 4: // DISCONNECT_ACK
                 this.accept = s.readBoolean();
                 // The reason is read only on rejection with bytes left, matching write, which
                 // drops it when accept is true.
                 if (!accept && s.available() > 0)
                 {
                     this.reason = I18nMessage.read(s);
                 }
                 break;

              // An optional reason is detected by available() > 0. It must therefore be the last
              // item in every payload.
              case 5: // REMOTE_DISCONNECT
                 if (s.available() > 0)
                 {
                     this.reason = I18nMessage.read(s);
                 }
                 break;

              case 10: // CONNECTION_FAILED
                 this.originator = s.readShort();
                 if (s.available() > 0)
                 {
                     this.reason = I18nMessage.read(s);
                 }
                 break;

              case 8: // CONNECTION_STATUS
                 // Read as a short and widened to int, so a negative short stays negative.
                 this.status = s.readShort();
                 // Only status 5 carries a reason, as in write.
                 if (status == 5
                     && s.available() > 0)
                 {
                     this.reason = I18nMessage.read(s);
                 }
                 break;

              case 33: // PLACE_CALL
                 // The order is type, call, pin, then the type-specific strings. It must match
                 // write exactly, or every later field is misread.
                 this.type = s.readShort();
                 this.call = s.readUTF();
                 this.pin = s.readUTF();
                 switch (type)
                 {
                    case 1:
                    case 5:
                       break;
                    case 3:
                       this.gateway = s.readUTF();
                       break;
                    case 2:
                    case 6:
                       this.user = s.readUTF();
                       this.password = s.readUTF();
                       break;
                    case 4:
                       this.user = s.readUTF();
                       this.password = s.readUTF();
                       this.gateway = s.readUTF();
                       break;

                    default:
                       throw new RuntimeException("Invalid CALL type: " + type);
                 }
                 break;

              case 34: // CALL_ACK
                 this.status = s.readShort();
                 // Every status except 1 may carry a reason.
                 if (status != 1
                     && s.available() > 0)
                 {
                     this.reason = I18nMessage.read(s);
                 }
                 break;

              // handle the remaining commands that do nothing more
              case 1:
              case 3:
              case 6:
              case 7:
              case 9:
              case 11:
              case 12:
              case 13:
              case 14:
              case 35:
              case 36:
              case 37:
                 break;

              // Unknown commands throw RuntimeException. The finally block still closes the
              // stream.
              default:
                 throw new RuntimeException("Invalid Telephony command: " + cmd);
           }

           // Trailing bytes are reported only when MESSAGE_DECODE is on. Otherwise they are
           // ignored.
           if ((TelephonyFlags.MESSAGE_DECODE.show())
                && s != null
                && s.available() > 0)
           {
               LogSupport.message(this, "loadEvent",
                                  "Warning: message carries " + s.available() + " bytes extra data, ignored.\n"
                                  + "         " + toString());
           }
       }
       finally
       {
           if (s != null)
           {
               try
               {
                   // Close failures are swallowed so they cannot hide the decode result or an
                   // exception already thrown.
                   s.close();
               }
               catch (Throwable t2)
               {
                   // never mind the close failure...
               }
           }
       }
   }


   /**
    * Each case must stay byte-for-byte in step with loadEvent. A reason is written only where
    * loadEvent reads one, and always last.
    */
   private void write(DataOutputStream s) throws IOException
   {
       switch (cmd)
       {
          case 2: // CONNECT_ACK
          case 4: // DISCONNECT_ACK
             s.writeBoolean(accept);
             // A reason is dropped when accept is true, because the reader reads it only on
             // rejection.
             if (!accept && reason != null)
             {
                 reason.write(s);
             }
             break;

          case 5: // REMOTE_DISCONNECT
             if (reason != null)
             {
                 reason.write(s);
             }
             break;

          case 10: // CONNECTION_FAILED
             s.writeShort(originator);
             if (reason != null)
             {
                 reason.write(s);
             }
             break;

          case 8: // CONNECTION_STATUS
             s.writeShort(status);
             if (status == 5
                 && reason != null)
             {
                 reason.write(s);
             }
             break;

          case 33: // PLACE_CALL
             s.writeShort(type);
             // writeUTF allows at most 65535 encoded bytes per string and throws
             // UTFDataFormatException beyond that.
             s.writeUTF(call);
             s.writeUTF(pin);
             switch (type)
             {
                case 1:
                case 5:
                   break;
                case 3:
                   s.writeUTF(gateway);
                   break;
                case 2:
                case 6:
                   s.writeUTF(user);
                   s.writeUTF(password);
                   break;
                case 4:
                   s.writeUTF(user);
                   s.writeUTF(password);
                   s.writeUTF(gateway);
                   break;

              default:
                 throw new RuntimeException("Invalid CALL type: " + type);
             }
             break;

          case 34: // CALL_ACK
             // Narrowed to a short here, matching readShort in loadEvent.
             s.writeShort(status);
             if (status != 1
                 && reason != null)
             {
                 reason.write(s);
             }
             break;

          // handle the remaining commands that do nothing more
          case 1:
          case 3:
          case 6:
          case 7:
          case 9:
          case 11:
          case 12:
          case 13:
          case 14:
          case 35:
          case 36:
          case 37:
             break;

          default:
             throw new RuntimeException("Invalid Telephony command: " + cmd);
       }
   } // write
} // TelephonyMessage

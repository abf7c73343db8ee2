package com.dormelio.jinx;

import com.dormelio.util.Debug;
import com.dormelio.util.DebugFlag;

/**
 * DebugFlags - Just collects all the definitions of debug constants 
 * for the com/dormelio/jinx facility.
 * 
 */
public class DebugFlags
{
  /** Debug for responder activation and deactivation. */
  public static final DebugFlag ACTIVE_RESP = Debug.getDebugFlag("jinx.activeResponders");

  /** Debug for client bandwidth usage tracking. */
  public static final DebugFlag BANDWIDTH = Debug.getDebugFlag("jinx.bandwidth");

  /** Debug for asynchronous write queues. */
  public static final DebugFlag ASYNC_WRITES = Debug.getDebugFlag("jinx.asyncWrites");

  /** Debug for byte list instantiations and destructions. */
  public static final DebugFlag BYTELIST_INST = Debug.getDebugFlag("jinx.bytelist.instance");
  /** Debug for byte list consistency checking. */
  public static final DebugFlag BYTELIST_CHECK = Debug.getDebugFlag("jinx.bytelist.verify");

  /** Debug for caller messages. */
  public static final DebugFlag CALLER = Debug.getDebugFlag("jinx.caller");
  
  /** Debug for messages related to channel maintenence. */
  public static final DebugFlag CHANNELS = Debug.getDebugFlag("jinx.channels");
  
  /** Debug for encryption messages. */
  public static final DebugFlag CIPHER = Debug.getDebugFlag("jinx.cipher");

  /** Debug for client start up and shutdown. */
  public static final DebugFlag CLIENTS = Debug.getDebugFlag("jinx.clients");
  
  /** Debug for initial connection phase messages. */
  public static final DebugFlag CONNECTION = Debug.getDebugFlag("jinx.connection");
  
  /** Debug for disconnection messages. */
  public static final DebugFlag DISCONNECTION = Debug.getDebugFlag("jinx.disconnection");
  
  /** Debug for packet coding message display. */
  public static final DebugFlag FRAMES = Debug.getDebugFlag("jinx.frames");
  
  /** Debug for hangup and heart-beat checking messages. */
  public static final DebugFlag HANGUP = Debug.getDebugFlag("jinx.hangup");

  /** Debug for hello messages. */
  public static final DebugFlag HELLO = Debug.getDebugFlag("jinx.hello");

  /** Debug for locking and concurrency checking. */
  public static final DebugFlag LOCKS = Debug.getDebugFlag("jinx.locks");
  
  /** Debug for message processing messages. */
  public static final DebugFlag MESSAGES = Debug.getDebugFlag("jinx.messages");
  
  /** Debug for message packety encoding and decoding messages. */
  public static final DebugFlag PACKETS = Debug.getDebugFlag("jinx.packets");
  
  /** Debug messages related to playback client operations. */
  public static final DebugFlag PLAYBACK = Debug.getDebugFlag("jinx.playback");

  /** Debug messages related to property scheduling and processing. */
  public static final DebugFlag PROPERTIES = Debug.getDebugFlag("jinx.properties");
  
  /** Debug messages related to protocol negotiation issues. */
  public static final DebugFlag PROTOCOL = Debug.getDebugFlag("jinx.protocol");

  /** Debug messages related to protocol scheduling and messages. */
  public static final DebugFlag SCHEDULER = Debug.getDebugFlag("jinx.scheduler");

  /** Debug messages related to client shutdown issues. */
  public static final DebugFlag SHUTDOWN = Debug.getDebugFlag("jinx.shutdown");
  
  /** Debug messages related to the switch board operation. */
  public static final DebugFlag SWITCHBOARD = Debug.getDebugFlag("jinx.switchboard");

  /** Debug for SSL messages. */
  public static final DebugFlag SSL = Debug.getDebugFlag("jinx.ssl");

  /** Debug for thread related issues. */
  public static final DebugFlag THREADS = Debug.getDebugFlag("jinx.threads");

  /** Suppression of PINGs to the server on transmission inactivity. */
  public static final DebugFlag TX_NO_PING = Debug.getDebugFlag("jinx.tx.noPing");
  
  /** Debug flag for VCR files. */
  public static final DebugFlag VCR_FILE = Debug.getDebugFlag("jinx.vcrFile");

  /** Debug flag for VCR index files. */
  public static final DebugFlag VCR_INDEX = Debug.getDebugFlag("jinx.vcrIndex");

  /** Debug for VCR file parsing messages. */
  public static final DebugFlag VCR_PARSER = Debug.getDebugFlag("jinx.vcrParser");

  /** Debug for VCR file tracing messages. */
  public static final DebugFlag VCR_TRACE = Debug.getDebugFlag("jinx.vcrTrace");
}

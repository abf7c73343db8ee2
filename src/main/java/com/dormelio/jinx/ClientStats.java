/*
 * Keeps one client's connection time and traffic totals, and formats them as text or as string
 * arguments. connect() records the start time once; disconnect() then fixes the elapsed time,
 * after which neither call changes the timing again. The four counters are package-visible fields
 * that nothing here changes; the getters only read them.
 */
package com.dormelio.jinx;

import java.util.HashMap;

public class ClientStats
{
  long connectedTime = -1;
  long elapsed = -1;
  long bytesOut = 0;
  long bytesIn = 0;
  long packetsOut = 0;
  long packetsIn = 0;
  
  public void connect()
  {
    if (elapsed < 0 && connectedTime < 0)
      connectedTime = System.currentTimeMillis();
  }
  
  public void disconnect()
  {
    // Only the first disconnect after a connect stores a duration; elapsed then stays set, so
    // later connect calls do nothing.
    if (elapsed < 0 && connectedTime >= 0)
    {
      elapsed = System.currentTimeMillis() - connectedTime;
      connectedTime = -1;
    }
  }
  
  public long getElapsedTime()
  {
    if (elapsed >= 0)
      return elapsed;
    else
      return System.currentTimeMillis() - connectedTime;
  }
  
  public long getBytesOut()
  {
    return bytesOut;
  }
  
  public long getBytesIn()
  {
    return bytesIn;
  }
  
  public long getPacketsOut()
  {
    return packetsOut;
  }
  
  public long getPacketsIn()
  {
    return packetsIn;
  }

  public String toString()
  {
    // Worked example: 3725 seconds gives h=1, m=2, s=5, so "1:02:05"; under an hour the hour part
    // is left out, giving "02:05".
    long elapsed = getElapsedTime() / 1000;
    long kbIn = bytesIn / 1024;
    long kbOut = bytesOut / 1024;
    int h = (int)(elapsed / 3600);
    int m = (int)(elapsed / 60) % 60;
    int s = (int)(elapsed % 60);
    String time = (h > 0 ? (h + ":") : "") + (m/10) + (m%10) + ":"
                    + (s/10) + (s%10);
    
    return "elapsed " + time + "  "
       + "sent " + kbOut + "kb in " + packetsOut + " packets,  "
       + "recv " + kbIn + "kb in " + packetsIn + " packets";
  }

  public void toArgs(HashMap args)
  {
    args.put("elapsed", Long.toString(getElapsedTime() / 1000));
    args.put("kbIn", Long.toString(bytesIn / 1024));
    args.put("kbOut", Long.toString(bytesOut / 1024));
    args.put("pktIn", Long.toString(packetsIn));
    args.put("pktOut", Long.toString(packetsOut));
  }
}

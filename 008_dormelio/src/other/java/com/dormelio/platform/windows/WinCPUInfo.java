/*
 * Reports the CPU count and clock speeds from the registry. It counts CPUs by probing
 * CentralProcessor subkeys 0, 1, 2 and so on until one has no ~MHz value.
 */
package com.dormelio.platform.windows;

import com.dormelio.platform.WindowsPlatform;

/**
 * The windows-specific implementation of the CPUInfo interface.
 * 
 */
public class WinCPUInfo implements WindowsPlatform.CPUInfoAPI
{
   /**
    * {@inheritDoc}
    */
   public int getCPUCount()
   {
      int cpuCnt = 0;
      for (; getCPUFrequency(cpuCnt) != -1; cpuCnt++)
      {
      }
      // No subkey found means -1, not 0.
      return (cpuCnt < 1 ? -1 : cpuCnt);
   }

   /**
    * {@inheritDoc}
    */
   public long getCPUFrequency(int index)
   {
      Integer cpuFreq = WinRegistry.getRegKeyDWORDValue(
            "HKEY_LOCAL_MACHINE",
            "HARDWARE\\DESCRIPTION\\System\\CentralProcessor\\" + index,
            "~MHz");
      // MHz is scaled to Hz as a long, so 2400 becomes 2,400,000,000.
      return (cpuFreq == null ? -1 : cpuFreq.intValue() * 1000000L);
   }
}

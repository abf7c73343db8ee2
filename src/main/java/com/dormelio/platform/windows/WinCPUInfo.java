package com.dormelio.platform.windows;

import com.dormelio.platform.WindowsPlatform;

/**
 * Windows implementation of obtaining CPU info such as the number of CPUs
 * available to the kernel and the frequency of each CPU.
 */
public class WinCPUInfo implements WindowsPlatform.CPUInfoAPI
{
    public WinCPUInfo()
    {
    }

    /**
     * Returns the number of CPUs available to the kernel or -1 if unknown.
     * <p/>
     * On Windows this method uses the Registry subsystem to query the
     * CPUs until no more can be found.
     *
     * @return the number of CPUs available
     */
    public int getCPUCount()
    {
        // Probes CPU 0, 1, 2 and so on until one has no ~MHz value, so a gap in the numbering ends
        // the count early.
        int cpuCnt = 0;
        
        while (getCPUFrequency(cpuCnt) != -1L)
        {
            cpuCnt++;
        }
        
        // Not even CPU 0 could be read.
        if (cpuCnt < 1)
        {
            cpuCnt = -1;
        }
        
        return cpuCnt;
    }

    /**
     * Returns the instruction frequency in Hz for the specified CPU or -1 if
     * unknown.
     * <p/>
     * On Windows this method uses the Registry subsystem to query the value for
     * the CPU.
     *
     * @param index the index of the CPU to get the frequency of (starting
     *              with zero)
     * @return the frequency in Hz or -1 if disabled/not-present/unknown
     */
    public long getCPUFrequency(int index)
    {
        Integer cpuFreq =
            WinRegistry.getRegKeyDWORDValue("HKEY_LOCAL_MACHINE",
                "HARDWARE\\DESCRIPTION\\System\\CentralProcessor\\" + index,
                "~MHz");
        
        // The registry holds MHz. The multiply is done in long, so 2400 becomes 2,400,000,000 Hz
        // without int overflow.
        return (cpuFreq == null) ? -1L : (1000000L * cpuFreq.intValue());
    }
}

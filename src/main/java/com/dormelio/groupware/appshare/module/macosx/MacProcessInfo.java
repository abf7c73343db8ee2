/*
 * Holds a Mac process's name and serial number; equality and hashing use only the serial number,
 * and isRunning asks JDTileCapture's native code whether that process still runs.
 */
package com.dormelio.groupware.appshare.module.macosx;

/**
 * Identifies a Mac process by name and process serial number.
 */
public final class MacProcessInfo
{
	String name = null;
  long   psn  = 0;

	public long getPSN()
	{
		return psn;
	}

	public String getName()
	{
		return this.name;
	}

	public boolean isRunning()
	{
		return JDTileCapture.isAppRunning(this);
	}

	public boolean equals(Object obj)
	{
		if (obj == this)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof MacProcessInfo))
			return false;
		return (psn == ((MacProcessInfo)obj).psn);
  }

	public int hashCode()
	{
		// The int cast keeps the low 32 bits of psn, so equal serial numbers always hash alike.
		return (int)(psn & 0xFFFFFFFF);
	}

	public String toString()
	{
		return (name != null ? name : "Process " + psn);
	}
}
